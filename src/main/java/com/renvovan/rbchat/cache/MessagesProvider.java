/*
 * Keeps an in-memory list of chat messages for each friend, backed by the local chat history
 * table, and tracks sent messages that are still waiting for an acknowledgement.
 * getMessages(context, uid) loads a friend's list from the table on first access, after pruning
 * expired rows. Lookups and removals read only lists that are already cached and never trigger a
 * load. Adds append to the list and write the same messages to the table, and removals take a
 * doSql flag to delete from the table too. A second map, keyed by protocol fingerprint, holds each
 * accepted message until an acknowledgement or a timeout removes it, and the history helpers log
 * and swallow database errors.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地聊天消息缓存：按好友uid分组保存聊天消息，并与本地聊天历史记录同步。
 */
public class MessagesProvider {

    private final static String TAG = "MessagesProvider";


    /**
     * 按好友uid分组缓存的聊天消息
     */
    protected ConcurrentHashMap<String, ArrayListObservable<Message>> allFriendsMessages = new ConcurrentHashMap<>();


    /**
     * 本地已发送的消息QoS机制用的缓存的消息列表，以便发送质量保证机制用的（当发现应答包
     * 中有当前本条指纹ID的内容时，就从此列表中清除之）
     *
     * 有正式发送进行QoS机制保证的消息由于成功或超重发次数而无需再保证时，就会从此列表
     * 中被清除
     *
     * 目前，此列表中的消息为全部消息类型（即本列表也包含有如提示类型消息）
     *
     */
    protected ConcurrentHashMap<String, Message> allFriendsMessagesGhostForNoReceived = new ConcurrentHashMap<>();// 未收到过应答的消息


    // 将一批消息加入缓存并保存到本地历史记录
    public void putMessages(Context context, String friendUid, List<Message> msgs) {
        // The cache is extended before anything is written, so if saving fails the messages stay
        // in memory without being in the table; if getMessages or addAll throws, nothing is saved.
        // Unlike putMessage, this applies no show-time flag, duplicate check or ghost entry.
        try {
            getMessages(context, friendUid).getDataList().addAll(msgs);
            saveHistorys(context, friendUid, msgs);
        } catch (Exception e) {
            Log.e(TAG, "putMessages: ", e);
        }
    }

    // 加入单条消息：在应用上下文中会先检查最近的消息，指纹相同的消息不再重复加入
    public boolean putMessage(Context context, String friendUid, Message msg) {
        // The show-time flag is set against the current last message before the duplicate check,
        // so a rejected message may already have had its flag changed. A false return means
        // nothing was added, put in the ghost map or saved.
        ArrayListObservable<Message> messages = getMessages(context, friendUid);
        if(messages != null){
            int total = messages.getDataList().size();
            Message lastMsg = total > 0 ? messages.get(total - 1) : null;
            setMessageShowTopTime(msg, lastMsg);
            // The duplicate scan runs only when the list is non-empty and context is the same
            // object getInstance2 returns; any other context appends without checking.
            if (messages.getDataList().isEmpty() || context != MyApplication.getInstance2()) {
                messages.add(msg);
            } else {
                // 从最后一条往前查，直到遇到显示时间的消息或与本条间隔超过2分钟的消息为止
                ListIterator<Message> it = messages.getDataList().listIterator(messages.getDataList().size());

                // Walks back from the newest message, comparing each one before the stop test, so
                // the message that ends the scan is itself checked. Example: for a new message at
                // 10:05:00, a message at 10:04:10 without the flag is 50000 ms older, so the scan
                // goes on; one at 10:02:30 is 150000 ms older, which exceeds 120000, so it is
                // compared and then the scan stops.
                while(it.hasPrevious()) {
                    Message message = it.previous();

                    if ((message.getFingerPrintOfProtocal() != null && message.getFingerPrintOfProtocal().equals(msg.getFingerPrintOfProtocal()))
                            || (message.getFingerPrintOfParent() != null && message.getFingerPrintOfParent().equals(msg.getFingerPrintOfParent()))) {
                        // 如果指纹ID相同【或者“父指纹”】，则说明本消息已经存在，无需再加入了
                        return false;
                    }

                    // 距离前一条消息时长已超出2分钟，不再往前查
                    if(message.isShowTopTime() || (msg.getDate() - message.getDate()) > 2 * 60 *(long) 1000){
                        break;
                    }
                }

                messages.add(msg);
            }
        }

        // Each accepted message with a protocol fingerprint is recorded as unacknowledged,
        // whatever its type, until friendReceivedMessage or sendToFriendFaild removes it.
        if(msg.getFingerPrintOfProtocal() != null) {
            allFriendsMessagesGhostForNoReceived.put(msg.getFingerPrintOfProtocal(), msg);
            Log.w(TAG, "【QoS------------A0】fingerPrint=" + msg.getFingerPrintOfProtocal() + "已发出，正在放入ghost列表中哦."+allFriendsMessagesGhostForNoReceived.size());
        }

        saveHistory(context, friendUid, msg);

        return true;
    }


    public ArrayListObservable<Message> getMessages(Context context, String friendUid) {
        // Check, then putIfAbsent: two threads may both load history, but only the first list
        // stored is kept and both return that one, so callers share one list per friend.
        if(allFriendsMessages.get(friendUid) == null) {
            // 构造
            ArrayListObservable<Message> array = new ArrayListObservable<>();
            // 本地聊天记录加载出来并add到array中
            loadHistory(context, array, friendUid);
            // 将本地的聊天记录填充到此键-值对中
            allFriendsMessages.putIfAbsent(friendUid, array);
        }
        return allFriendsMessages.get(friendUid);
    }


    /**
     * The messages that where (an SQL condition without "where", which may end with an order by)
     * selects from the database, in its order. The list cached for friendUid is left as it is.
     */
    public ArrayListObservable<Message> getMessages(Context context, String friendUid, String where) {
        // Unlike loadHistory, this does not prune expired rows, set show-time flags or skip type
        // 90 rows, and the returned list is not cached.
        ArrayListObservable<Message> array = new ArrayListObservable<>();
        // 本地聊天记录加载出来并add到array中
        array.getDataList().addAll(ChatHistoryTable.getInstance(context).findHistory(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid(), friendUid, where));

        return array;
    }

    public Message findMessageByFingerPrint(String friendUid, String fingerPrint) {
        FindResult rs = findMessageByFingerPrintX(friendUid, fingerPrint);
        // A null result here becomes null, and -1 in findIndexByFingerPrint, which callers use as
        // "not found".
        if(rs != null) {
            return rs.getMessage();
        }
        return null;
    }

    public int findIndexByFingerPrint(String friendUid, String fingerPrint) {
        FindResult rs = findMessageByFingerPrintX(friendUid, fingerPrint);
        if(rs != null) {
            return rs.getIndex();
        }
        return -1;
    }

    public FindResult findMessageByFingerPrintX(String friendUid, String fingerPrint) {
        // Linear scan from index 0 that returns the first match on protocol fingerprint together
        // with its index. It returns null when fingerPrint is null, the friend has no cached list,
        // or nothing matches. The index is valid only until the list next changes.
        if(fingerPrint != null ) {
            ArrayListObservable<Message> chatMsgs = allFriendsMessages.get(friendUid);
            if(chatMsgs != null && chatMsgs.getDataList().size() > 0){
                for (int i = 0; i < chatMsgs.getDataList().size(); i++) {
                    Message msg = (Message)chatMsgs.getDataList().get(i);
                    if(fingerPrint.equals(msg.getFingerPrintOfProtocal())) {
                        return new FindResult(msg, i);//"找到了";
                    }
                }
            }
        }
        return null;//"未找到";
    }

    public ArrayList<Message> findMessagesByQuoteFingerPrint(String friendUid, String quoteFingerPrint) {
        // Holds every cached message whose quote fingerprint equals quoteFingerPrint, in list
        // order; it is empty, never null, when nothing matches or quoteFingerPrint is null.
        ArrayList<Message> rs = new ArrayList<>();

        if(quoteFingerPrint != null ) {
            ArrayListObservable<Message> chatMsgs = allFriendsMessages.get(friendUid);
            if(chatMsgs != null && chatMsgs.getDataList().size() > 0){
                for (Message msg : chatMsgs.getDataList()) {
                    if(quoteFingerPrint.equals(msg.getQuote_fp())) {//查找所有回应过本消息的内容
                        rs.add(msg);
                    }
                }
            }
        }

        return rs;
    }

    public RemoveResult removeMessage(Context context, String fromUid, String fingerPrint, boolean doSql) {
        // 根据指纹ID，找出在聊天列表中的位置
        RemoveResult rr = removeMessage(fromUid, findIndexByFingerPrint(fromUid, fingerPrint));
        if(rr.isDeletedSucess()) {
            if(doSql){
                // 本地的聊天历史记录中删除之
                deleteHistoryWithFp(context, fingerPrint);
            }
        } else {
            Log.w(TAG, "removeMessage时，removeResult.isDeletedSucess()?"+rr.isDeletedSucess()+".");
        }
        return rr;
    }

    public synchronized RemoveResult removeMessage(String fromUid, int targetIndex) {
        RemoveResult rr = new RemoveResult();
        // Any exception here is logged and yields a result whose deletedSucess stays false.
        try {
            if(targetIndex >= 0) {
                ArrayListObservable<Message> chatMsgs = allFriendsMessages.get(fromUid);
                int total = chatMsgs.getDataList().size();
                // Valid indices run from 0 to total - 1; anything larger leaves the result as a
                // failure.
                if(chatMsgs != null && total > 0 && targetIndex <= total -1) {
                    boolean isLastDeleted = targetIndex == total - 1;
                    // 删除最后一条时记下“上面”那条数据，否则记下“下面”那条数据
                    Message previousDeletedMessage = null;
                    Message behindDeletedMessage = null;
                    // Records the neighbour the caller needs. Deleting index 4 of five is the
                    // last, so index 3 is kept as previous; deleting index 2 keeps index 3 as
                    // behind; deleting the only entry gives previous null.
                    if(isLastDeleted) {
                        previousDeletedMessage = (targetIndex - 1) >= 0 ? chatMsgs.get(targetIndex - 1) : null;
                    } else {
                        behindDeletedMessage = (targetIndex + 1) <= total - 1 ? chatMsgs.get(targetIndex + 1) : null;
                    }

                    // 删除成功将成功的删除数据放到removeResult中
                    Message deletedMsg = chatMsgs.remove(targetIndex, true);
                    if(deletedMsg != null) {
                        // setBehindDeletedMessage returns void, so it has to stay the last call in
                        // this chain.
                        rr.setDeletedSucess(true).setDeletedMessage(deletedMsg)
                                .setLast(isLastDeleted).setPreviousDeletedMessage(previousDeletedMessage)
                                .setBehindDeletedMessage(behindDeletedMessage);
                    }
                }
            } else {
                Log.w(TAG, "removeMessage时，无效的index="+targetIndex+"，无法完成删除操作！");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return rr;
    }

    public void removeMessages(Context context, String fromUid, boolean doSql, boolean needNotify) {
        // The table delete below runs whether or not a cached list existed for fromUid.
        ArrayListObservable<Message> chatMsgs = allFriendsMessages.get(fromUid);
        if(chatMsgs != null){
            chatMsgs.clear(needNotify);
        }

        if(doSql) {
            // 本地的聊天历史记录中删除之
            deleteHistory(context, fromUid);
        }
    }

    public void removeAllMessage() {
        // Only cached lists are dropped; the ghost map and the table keep their contents.
        allFriendsMessages.clear();
    }

    public void notifyAllObserver() {
        for(String uid : allFriendsMessages.keySet()) {
            ArrayListObservable<Message> chatMsgs = allFriendsMessages.get(uid);
            if(chatMsgs != null ){
                // Every cached list's observers get an update of type unknow with null data,
                // whether or not that list changed.
                chatMsgs.notifyObservers(new ArrayListObservable.UpdateDataToObserver<Message>(ArrayListObservable.UpdateTypeToObserver.unknow, null));
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////// utils

    public static void setMessageShowTopTime(Message currentMsg, Message lastMsg) {// 没有上一条或与上一条间隔超过2分钟时显示时间
        // Only ever sets the flag to true, so a message already flagged stays flagged. The gap
        // must exceed 120000 ms: two messages exactly two minutes apart do not show a time.
        if(currentMsg != null) {
            if(lastMsg == null) {
                currentMsg.setShowTopTime(true);
            } else {
                boolean status = (currentMsg.getDate() - lastMsg.getDate()) > 2 * 60 * (long) 1000;
                if(status) {
                    currentMsg.setShowTopTime(true);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////// 本地聊天历史记录相关
    protected void saveHistory(Context context, String friendUid, Message msg) {
        // Nothing is saved when no local user is set; the table is opened and closed for this
        // single insert, and errors are only logged.
        UserEntity ui_u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        if(ui_u == null)
            return;

        ChatHistoryTable cht = null;
        try {
            cht = ChatHistoryTable.getInstance(context);
            cht.open();
            cht.insertHistory(ui_u.getUser_uid(), friendUid, msg);
        }
        catch (Exception e) {
            Log.e(TAG, "数据库操作错误"+e);
        } finally {
            if(cht!=null) {
                try {
                    cht.close();
                } catch (Exception e) {
                    Log.e(TAG, "数据库操作错误"+e);
                }
            }
        }
    }


    public void saveHistorys(Context context, String friendUid, List<Message> msgs) {
        UserEntity ui_u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        if(ui_u == null)
            return;

        ChatHistoryTable cht = null;
        try {
            cht = ChatHistoryTable.getInstance(context);
            cht.open();
            // All inserts share one transaction. If any insert throws, setTransactionSuccessful is
            // skipped and endTransaction runs without it, so none of the batch is committed; the
            // outer catch then logs the exception.
            cht.getDb().beginTransaction();
            try {
                for (Message msg :msgs) {
                    cht.insertHistory(ui_u.getUser_uid(), friendUid, msg);
                }
                cht.getDb().setTransactionSuccessful();
            } finally {
                cht.getDb().endTransaction();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "数据库操作错误"+e);
        } finally {
            if(cht!=null) {
                try {
                    cht.close();
                } catch (Exception e) {
                    Log.w(TAG, "数据库操作错误"+e);
                }
            }
        }
    }

    protected void loadHistory(Context context, ArrayListObservable<Message> messagesObservable, String friendUid) {
        if(messagesObservable == null)
            return;

        // The local user comes from getInstance2, not from the passed context. Without one, the
        // list stays empty, and getMessages still caches it, so there is no reload later.
        UserEntity LocalUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        if(LocalUserInfo == null){
            return;
        }

        ChatHistoryTable cht = null;
        try {
            cht = ChatHistoryTable.getInstance(context);
            cht.open();

            // 把超出保存期限的历史纪录清理掉
            long deleteRows = cht.deleteOldHistory(LocalUserInfo.getUser_uid(), friendUid);
            Log.i(TAG, "删除与uid:"+friendUid+"的超出存储期限的老聊天消息完成，影响的行数为："+deleteRows);

            List<Message> historyList = cht.findHistory(LocalUserInfo.getUser_uid(), friendUid, null);
            if (historyList != null && historyList.size() > 0) {
                // Entry i + 1 is treated as the message before entry i, and the add(0, ...) loop
                // below reverses the list so that entry ends up before it in the cache. Example:
                // rows [c, b, a] flag a against nothing, b against a and c against b, and
                // inserting each at 0 gives [a, b, c].
                for (int i = historyList.size() - 1; i >= 0; i--) {
                    Message msg = i == (historyList.size() - 1) ? null : historyList.get(i + 1);
                    setMessageShowTopTime(historyList.get(i), msg);
                }
                for (Message entity : historyList) {
                    // 类型为90的消息不显示
                    if (entity.getMsgType() != 90) {
                        messagesObservable.add(0, entity, false);
                    }
                }
                Log.i(TAG, "与uid:"+friendUid+"本地历史记录读取完成，读取的行数为："+historyList.size());
            } else {
                Log.i(TAG, "与uid:"+friendUid+"本地历史记录读取完成，但没有数据记录.");
            }
        }
        catch (Exception e) {
            Log.w(TAG, "数据库操作错误"+e);
        } finally {
            if(cht!=null) {
                try {
                    cht.close();
                } catch (Exception e) {
                    Log.w(TAG, "数据库操作错误"+e);
                }
            }
        }
    }

    protected void deleteHistory(Context context, String friendUid) {
        UserEntity LocalUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        // Nothing is deleted when there is no local user or friendUid is null.
        if(LocalUserInfo == null || friendUid == null){
            return;
        }

        ChatHistoryTable cht = null;
        try {
            cht = ChatHistoryTable.getInstance(context);
            cht.open();

            cht.deleteHistory(LocalUserInfo.getUser_uid(), friendUid);

        } catch (Exception e) {
            Log.w(TAG, "数据库操作错误" + e);
        } finally {
            if (cht != null) {
                try {
                    cht.close();
                } catch (Exception e) {
                    Log.w(TAG, "数据库操作错误" + e);
                }
            }
        }
    }

    protected void deleteHistoryWithFp(Context context, String fingerPrint) {
        UserEntity LocalUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        if(LocalUserInfo == null || fingerPrint == null){
            return;
        }

        ChatHistoryTable cht = null;
        try {
            cht = ChatHistoryTable.getInstance(context);
            cht.open();

            // Deletes by local user and fingerprint only, not by friend.
            cht.deleteHistoryWithFp(LocalUserInfo.getUser_uid(), fingerPrint);

        } catch (Exception e) {
            Log.w(TAG, "数据库操作错误"+e);
        } finally {
            if(cht!=null) {
                try {
                    cht.close();
                } catch (Exception e) {
                    Log.w(TAG, "数据库操作错误"+e);
                }
            }
        }
    }

    /**
     * 收到消息应答后，将该消息从ghost列表中移除
     * @param fingerPrint 消息指纹
     */
    public void friendReceivedMessage(String fingerPrint) {
        if(fingerPrint != null) {
            Message sensitiveMessage = allFriendsMessagesGhostForNoReceived.remove(fingerPrint);
            // The log line is written only when an entry actually existed for the fingerprint.
            if(sensitiveMessage != null){
                Log.w(TAG, "【QoS------------R1】fingerPrint="+fingerPrint+"已收到应答，已从ghost中删除！"+allFriendsMessagesGhostForNoReceived.size());
            }
        }
    }

    /**
     * 消息发送超时且未收到应答时，将该消息从ghost列表中移除
     * @param fingerPrint 消息指纹
     */
    public void sendToFriendFaild(String fingerPrint) {
        if(fingerPrint != null) {
            // Unlike friendReceivedMessage, this logs even when no entry existed.
            allFriendsMessagesGhostForNoReceived.remove(fingerPrint);
            Log.w(TAG, "【QoS------------R2】fingerPrint="+fingerPrint+"未收到应答且超时了，已从ghost中删除！"+allFriendsMessagesGhostForNoReceived.size());
        }
    }

    public ConcurrentHashMap<String, Message> getAllFriendsMessagesGhostForNoReceived() {
        // Returns the live map itself, so changes made by a caller change the unacknowledged set
        // directly.
        return allFriendsMessagesGhostForNoReceived;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////

    public static class FindResult {
        /**
         * A null message with index -1 is the unset state; findMessageByFingerPrintX creates
         * results only for a real match.
         */
        private Message message = null;
        private int index = -1;

        public FindResult(Message message, int index) {
            this.message = message;
            this.index = index;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    public static class RemoveResult {
        /**
         * deletedMessage is set only when deletedSucess is true. At most one of
         * previousDeletedMessage and behindDeletedMessage is set, and last decides which one.
         */
        private boolean deletedSucess = false;
        private Message deletedMessage = null;
        private Message previousDeletedMessage = null;
        private Message behindDeletedMessage = null;
        private boolean last = false;

        public boolean isDeletedSucess() {
            return deletedSucess;
        }

        public RemoveResult setDeletedSucess(boolean deletedSucess) {
            this.deletedSucess = deletedSucess;
            return this;
        }

        public Message getDeletedMessage() {
            return deletedMessage;
        }

        public RemoveResult setDeletedMessage(Message deletedMessage) {
            this.deletedMessage = deletedMessage;
            return this;
        }

        public Message getPreviousDeletedMessage() {
            return previousDeletedMessage;
        }

        public RemoveResult setPreviousDeletedMessage(Message previousDeletedMessage) {
            this.previousDeletedMessage = previousDeletedMessage;
            return this;
        }

        public Message getBehindDeletedMessage() {
            return behindDeletedMessage;
        }

        public void setBehindDeletedMessage(Message behindDeletedMessage) {
            this.behindDeletedMessage = behindDeletedMessage;
        }

        public boolean isLast() {
            return last;
        }

        public RemoveResult setLast(boolean last) {
            this.last = last;
            return this;
        }
    }

}
