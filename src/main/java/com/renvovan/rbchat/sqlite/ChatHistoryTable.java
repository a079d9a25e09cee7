/*
 * Stores one-to-one chat messages in the SQLite table chat_msg, keyed by the local account, and
 * reads them back as Message objects with display translation applied. Each public method opens
 * the shared database only if it was closed, and closes it in finally only in that case, so calls
 * can run inside a caller's already open session. Inserts and revoke updates go through
 * executeInTransaction. After a successful text insert, a background thread records the source and
 * translated text pair in MessageLanguageTable. The search methods read chat_msg, groupchat_msg
 * and chat_msg_private and return summary or detail DTOs for the local user read from
 * MyApplication.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.logic.search.model.MsgDetailContentDTO;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * Rows are partitioned by _acount_uid, and every query, update and delete in this class includes
 * that column in its condition, so history for several local accounts can share one table.
 */
public class ChatHistoryTable extends TableRoot implements QuoteFields // 1v1文本消息表“chat_msg”相关的访问操作封装
{
    // 数据表名称
    public static final String TABLE_NAME = "chat_msg";
    // 数据表中的字段名
    private static final String COLUMN_KEY_ID = "_id";
    /**
     * The column name is spelled as it stands, and the Java constant mirrors it; the '$' is only
     * part of the identifier.
     */
    private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
    public static final String COLUMN_KEY_UID = "_uid";
    public static final String COLUMN_KEY_SENDER_ID = "senderId";
    public static final String COLUMN_KEY_SENDER_DISPLAY_NAME = "senderDisplayName";
    public static final String COLUMN_KEY_DATE = "date";
    public static final String COLUMN_KEY_TEXT = "text";
    /**
     * insertHistory stores the type as TEXT via String.valueOf. In the searches' msgType=0
     * filters, SQLite applies the column's TEXT affinity to the literal 0, so they match the
     * stored '0'.
     */
    public static final String COLUMN_KEY_MSG$TYPE = "msgType";
    // 该字段的值是一个“fingerPrint”指纹码，该指纹码可在业务中用于消息的去重处理
    public static final String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal";
    /**
     * insertHistory never sets this column, so it always takes the local insert time from its
     * default. The 15-day window in findHistory and deleteOldHistory therefore measures age on
     * this device, not the message's own date.
     */
    public static final String COLUMN_KEY_UPDATE$TIME = "_update_time";

    // 数据库创建语句
    public static final String DB_CREATE = "CREATE TABLE chat_msg"
            + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "_acount_uid TEXT  ," // 一对一聊天关系中的操作者（即本地用户uid）
            + "_uid TEXT  ," // 一对一聊天关系中的聊天对象的"uid"
            + "senderId TEXT,"
            + "senderDisplayName TEXT,"
            + "date INTEGER,"
            + "msgType TEXT,"
            + "finger_print_of_protocal TEXT,"
            + "text TEXT,"

            // 引用消息，消息的引用状态（1:删除,其它表示正常）
            + "quote_fp TEXT,"
            + "quote_sender_uid TEXT,"
            + "quote_sender_nick TEXT,"
            + "quote_status INTEGER,"
            + "quote_content TEXT,"
            + "quote_type INTEGER,"

            + "_update_time TIMESTAMP default (datetime('now', 'localtime'))"
            + ")";

    // 表对象本身的实例引用
    private static ChatHistoryTable instance = null;
    /**
     * Guards only the first construction in getInstance; after that, reads skip the lock.
     */
    private static final Object INSTANCE_LOCK = new Object();
    private final static String TAG = ChatHistoryTable.class.getSimpleName();

    // 构造函数
    private ChatHistoryTable(Context context) {
        super(context);
    }

    // 本类的唯一实例访问接口
    public static ChatHistoryTable getInstance(Context context) {
        // Only the Context passed on the first successful call reaches TableRoot; later calls
        // ignore their context argument and get the same object.
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new ChatHistoryTable(context);
                }
            }
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * 查询与指定uid等聊天消息列表。
     *
     * @param localUid 本地用户的uid
     * @param whereWithoutWhereKey where条件（不带“where”子句的sql语句部分）
     * @return
     */
    private Cursor queryHistoryImpl(String localUid, String whereWithoutWhereKey) {
        // Produces _acount_uid='<escaped uid>' followed by " and <extra>" when extra is non-null.
        // For example, localUid "a'b" with extra "x=1" gives _acount_uid='a''b' and x=1. A
        // trailing "order by" inside extra stays valid only because it is appended last.
        StringBuilder strBuilder = new StringBuilder(COLUMN_KEY_ACOUNT$UID).append("='")
                .append(escapeSql(localUid))
                .append("'")
                .append(whereWithoutWhereKey == null ? "" : (" and " + whereWithoutWhereKey));

        // The order of this projection fixes the cursor indexes 0 to 11 read in findHistory, so
        // the two must change together.
        return query(new String[] { COLUMN_KEY_SENDER_ID, COLUMN_KEY_SENDER_DISPLAY_NAME, COLUMN_KEY_DATE,
                COLUMN_KEY_TEXT, COLUMN_FINGER$PRINT$OF$PROTOCAL, COLUMN_KEY_MSG$TYPE,"quote_fp","quote_sender_uid","quote_sender_nick","quote_status","quote_content","quote_type" },
                strBuilder.toString());
    }

    /**
     * 查询与指定uid等聊天消息列表。
     * @param localUid 本地用户的uid
     * @param friendUid 对方的uid
     * @param where 查询条件（不带“where”，可带order by）；为null时查与friendUid最近15天的消息，按时间倒序
     * @return 消息列表
     */
    public ArrayList<Message> findHistory(String localUid, String friendUid, String where){
        ArrayList<Message> oldMessages = new ArrayList<>();
        // Remembers whether the database was already open, so the finally block closes it only
        // when this call opened it.
        boolean db_openbyme = this.isOpen();
        try
        {
            if(db_openbyme == false)
                this.open();

            // The cutoff is 15 days before ToolKits.getDate(), compared against _update_time
            // rather than the message date. It is the exact complement of deleteOldHistory, which
            // removes rows at or before the same cutoff. A row is therefore either listed here or
            // eligible for deletion, never both. The trailing "order by" rides inside the where
            // string and sorts newest message first. A given where takes the place of all this.
            String whereWithoutWhereKey = where != null ? where : COLUMN_KEY_UID +"='"+escapeSql(friendUid)+"' and "+COLUMN_KEY_UPDATE$TIME+">datetime('"+ ToolKits.getDate()+"','-15 day') "+ " order by "+COLUMN_KEY_DATE+" desc";
            // With where null, localUid "me" and friendUid "u1", the final condition reads
            // _acount_uid='me' and _uid='u1' and _update_time>datetime(...,'-15 day') order by
            // date desc. If the date string is something SQLite cannot parse, datetime yields NULL
            // and no row matches.
            Cursor cursor = queryHistoryImpl(localUid, whereWithoutWhereKey);
            try {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped
                // and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Message m = new Message();
                    m.setSenderId(cursor.getString(0));
                    m.setSenderDisplayName(cursor.getString(1));
                    m.setDate(cursor.getLong(2));
                    // Read again for each row: a per-user preference stored under the local uid
                    // plus "msgTranslate". When it was never saved, it defaults to true only when
                    // the service setting's translate_state is 1.
                    boolean isTranslate = LocationSPUtils.getBoolean(context, getLocalUserUid() + "msgTranslate", MyApplication.serviceSetting.getTranslate_state() == 1);
                    // Rows sent by the local user are passed through translate only when that
                    // preference is on; rows from anyone else are always passed through translate.
                    if(cursor.getString(0).equals(getLocalUserUid())){
                        if(isTranslate){
                            m.setText(translate(cursor.getString(3)));
                        }else{
                            m.setText(cursor.getString(3));
                        }
                    }else{
                        m.setText(translate(cursor.getString(3)));
                    }
                    m.setFingerPrintOfProtocal(cursor.getString(4));
                    // The type is parsed back from its text column, falling back to -1 when
                    // unparsable. quote_status and quote_type fall back to 0.
                    m.setMsgType(CommonUtils.getIntValue(cursor.getString(5), -1));
                    m.setQuote_fp(cursor.getString(6));
                    m.setQuote_sender_uid(cursor.getString(7));
                    m.setQuote_sender_nick(cursor.getString(8));
                    // updateForRevoke sets quote_status to 1 on rows whose quoted message was
                    // revoked; that value is surfaced here.
                    m.setQuote_status(CommonUtils.getIntValue(cursor.getString(9), 0));
                    m.setQuote_content(cursor.getString(10));
                    m.setQuote_type(CommonUtils.getIntValue(cursor.getString(11), 0));
                    // 由于聊天记录是在数据库中，属于已经送达处理了的，所以设置为成功状态
                    m.setSendStatus(1);
                    m.setSendStatusSecondary(0);
                    // 表示文件类消息的下载状态（如果是非文件类消息，则当前属性恒等于默认的“未开始下载”）
                    m.getDownloadStatus().setStatus(0);

                    oldMessages.add(m);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Failures are only logged. The caller gets the rows collected before the failure,
            // possibly none, but never null.
            Log.e(TAG, "查询历史记录失败: " + e.getMessage(), e);
        }
        finally {
            if(db_openbyme == false)
                this.close();
        }
        return oldMessages;
    }

    /**
     * 插入一条消息记录（本方法内将自动判断消息数据的合法性）。
     *
     * @param localUid 本地用户的uid
     * @param friendUid 与本地用户聊天的好友uid
     * @param msgDTO 要插入的消息体
     * @return
     */
    public long insertHistory(String localUid, String friendUid, Message msgDTO) {

        // 首先判断msgDTO中数据的合法性
        if(msgDTO == null || (msgDTO.getText() != null &&!(msgDTO.getText() instanceof String))) {
            // A null DTO or non-String text is rejected with -1, the same value returned for a
            // failed insert.
            Log.w(ChatHistoryTable.TAG, "未知的text类型：" + (msgDTO == null ? null : msgDTO.getText()));
            return -1;
        }

        // 执行插入操作
        boolean db_openbyme = this.isOpen();
        try {
            if (db_openbyme == false)
                this.open();

            // The stored text column receives getOldText(), not getText(). The Message itself is
            // passed as the QuoteMeta supplying the quote columns, and later as the source for
            // translation. The transaction's return value, the insert result, is passed straight
            // back.
            return executeInTransaction(() -> insertHistory(localUid, friendUid, msgDTO.getSenderId(), msgDTO.getSenderDisplayName(),
                    msgDTO.getDate(), msgDTO.getOldText(), String.valueOf(msgDTO.getMsgType()),msgDTO.getFingerPrintOfProtocal(), msgDTO));
        } catch (Exception e) {
            Log.e(TAG, "插入聊天历史失败: " + e.getMessage(), e);
        } finally {
            if (db_openbyme == false)
                this.close();
        }
        // Reached only when opening or the transactional insert throws.
        return -1;
    }


    //插入消息
    private long insertHistory(String localUid, String friendUid, String senderId, String senderDisplayName,
                               long date, String text, String msgType, String fp, QuoteMeta dto) {
        // Every column is written explicitly except _id and _update_time, which SQLite fills from
        // AUTOINCREMENT and the column default.
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_KEY_ACOUNT$UID, localUid);
        initialValues.put(COLUMN_KEY_UID, friendUid);
        initialValues.put(COLUMN_KEY_SENDER_ID, senderId);
        initialValues.put(COLUMN_KEY_SENDER_DISPLAY_NAME, senderDisplayName);
        initialValues.put(COLUMN_KEY_DATE, date);
        initialValues.put(COLUMN_KEY_TEXT, text);
        initialValues.put(COLUMN_KEY_MSG$TYPE, msgType);
        initialValues.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, fp);
        initialValues.put("quote_fp", dto.getQuote_fp());
        initialValues.put("quote_sender_uid", dto.getQuote_sender_uid());
        initialValues.put("quote_sender_nick", dto.getQuote_sender_nick());
        initialValues.put("quote_status", dto.getQuote_status());
        initialValues.put("quote_content", dto.getQuote_content());
        initialValues.put("quote_type", dto.getQuote_type());
        //插入消息表
        long result = this.insert(TABLE_NAME, null, initialValues);
        // Only a positive insert result starts translation saving, so a failed row leaves
        // msg_language untouched.
        if (result > 0) {
            // The cast holds because the public insertHistory is the only caller, and it always
            // passes its Message.
            Message msg = (Message) dto;
            // 仅文本消息（msgType为0）保存翻译
            if (msg.getMsgType() == 0) {
                // 子线程中异步更新翻译信息
                new Thread(() -> {
                    try {
                        // Here content is the displayed text of the message, while the text
                        // column holds oldText.
                        saveTextMessageTranslation(msg, msg.getText());
                    } catch (Exception ex) {
                        // Translation failures stay inside the thread: they are logged and never
                        // change the id already returned. The thread is started before
                        // executeInTransaction returns, so its write is not part of this row's
                        // transaction.
                        Log.w(TAG, "异步保存翻译失败: " + ex.getMessage(), ex);
                    }
                }).start();
            }
        }
        return result;
    }

    //处理消息翻译：把消息和翻译保存到sqlite数据库中（通过Message.oldText和content来做判断）
    private void saveTextMessageTranslation(Message dto, String content) {
        // 处理文本消息：保存消息翻译信息到表msg_language备份(下次遇到同样内容就不用再次请求翻译)
        if(dto != null && !TextUtils.isEmpty(dto.getOldText()) && !TextUtils.isEmpty(content)) {
            // Nothing is saved unless the message is non-null and both the stored oldText and the
            // displayed content are non-empty.
            try {
                // 初始化语言表以便保存翻译信息
                MessageLanguageTable table = MessageLanguageTable.getInstance(context);
                // Fixed to false, so the language table is always opened here and, if still open,
                // closed in the finally block, including on the early return below.
                boolean db_openbyme = false;
                try {
                    if(db_openbyme == false)
                        table.open();

                    //如果数据库存在翻译语句则直接返回，不再保存
                    String result = table.findLanguage(dto.getOldText());
                    if (!TextUtils.isEmpty(result)) {
                        return;
                    }

                    ContentValues initialValues = new ContentValues();

                    // 解析文本
                    Map<String, String> map1 = null;
                    Map<String, String> map2 = null;
                    try {
                        // Both strings are expected to be JSON objects. If the first parse throws,
                        // map2 is never assigned. If only the second throws, map1 keeps its value,
                        // and the fallback below copies it. For example, valid oldText with
                        // non-JSON content gives map2 = map1, so text and text_tarn get the same
                        // source text.
                        map1 = new Gson().fromJson(dto.getOldText(), Map.class); // 原始文本
                        map2 = new Gson().fromJson(content, Map.class);          // 解析后的文本
                    } catch (Exception ex) {
                        Log.w(TAG, "解析JSON失败: " + ex.getMessage());
                        map2 = null;
                    }

                    // 其中一个解析失败时，用另一个代替
                    if (map1 == null) {
                        map1 = map2;
                    }
                    if (map2 == null) {
                        map2 = map1;
                    }
                    // 确保两个map都不为null
                    if (map1 != null && map2 != null) {
                        // The source comes from the original JSON, while the target text and its
                        // language come from the displayed JSON. A value that is not a JSON string
                        // fails the String assignment, and the outer catch logs it.
                        String sourceText = map1.get("text");
                        String targetText = map2.get("text");
                        String language = map2.get("language");  // 这里使用map2的语言

                        // 确保必要字段不为null或空
                        if (!TextUtils.isEmpty(sourceText) && !TextUtils.isEmpty(targetText)) {
                            // text, type and text_tarn are msg_language's column names as they
                            // stand. type holds the language, which may be null.
                            initialValues.put("text", sourceText);
                            initialValues.put("type", language);
                            initialValues.put("text_tarn", targetText);

                            // 保存翻译到数据库msg_language表中
                            table.insert("msg_language", null, initialValues);
                        }
                    }

                } finally {
                    if (db_openbyme == false && table != null && table.isOpen()){
                        table.close();
                    }
                }
            } catch (Exception e) {
                // 异常处理
                Log.w(TAG, "保存消息翻译失败: " + e.getMessage(), e);
            }
        }
    }



    /**
     * 删除过期的与指定uid等历史聊天消息记录（保留15天内的历史记录）。
     *
     * @param localUid 本地用户的uid
     * @param friendUid 对方的uid
     * @return 删除的记录数
     */
    public long deleteOldHistory(String localUid, String friendUid){
        // Boundary rows whose _update_time equals the cutoff are deleted here, because this uses
        // <= where findHistory uses >. An unparsable date makes datetime NULL, so nothing is
        // deleted and 0 is returned, not -1.
        boolean db_openbyme = this.isOpen();
        try
        {
            if(db_openbyme == false)
                this.open();

            // 只保留最近15天内的历史记录
            return super.delete(TABLE_NAME,COLUMN_KEY_ACOUNT$UID+"='"+escapeSql(localUid)+"' and "+COLUMN_KEY_UID+"='"+escapeSql(friendUid)+"' and "+
                    COLUMN_KEY_UPDATE$TIME+"<=datetime('"+ToolKits.getDate()+"','-15 day')");

        }
        catch (Exception e)
        {
            Log.e(TAG, "删除旧聊天记录失败: " + e.getMessage(), e);
        }
        finally {
            if(db_openbyme == false)
                this.close();
        }
        // -1 marks an exception, distinct from 0 rows deleted.
        return -1;
    }

    /**
     * 删除与指定uid等历史聊天消息记录（包括所有历史）。
     *
     * @param localUid 本地用户的uid
     * @param friendUid 对方的uid
     * @return 删除的记录数
     */
    public long deleteHistory(String localUid, String friendUid){
        boolean db_openbyme = this.isOpen();
        try
        {
            if(db_openbyme == false)
                this.open();

            // Removes every row for the account and friend pair regardless of age. quote_status on
            // other rows is left unchanged.
            return super.delete(TABLE_NAME,COLUMN_KEY_ACOUNT$UID+"='"+escapeSql(localUid)+"' and "+ COLUMN_KEY_UID + "='"+escapeSql(friendUid)+"'");
        }
        catch (Exception e)
        {
            Log.e(TAG, "删除聊天记录失败: " + e.getMessage(), e);
        }
        finally {
            if(db_openbyme == false)
                this.close();
        }
        return -1;
    }

    /**
     * Deletes by fingerprint within the local account across all conversations, so every row
     * sharing the fp is removed. Unlike updateForRevoke, this leaves quote_status of messages that
     * quote it unchanged.
     */
    public long deleteHistoryWithFp(String localUid, String fp){
        boolean db_openbyme = this.isOpen();
        try
        {
            if(db_openbyme == false)
                this.open();

            return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "' and " +
                    COLUMN_FINGER$PRINT$OF$PROTOCAL + "='" + escapeSql(fp) + "'");
        }
        catch (Exception e)
        {
            Log.e(TAG, "删除指定指纹消息失败: " + e.getMessage(), e);
        }
        finally {
            if(db_openbyme == false)
                this.close();
        }
        return -1;
    }

    /**
     * 更新消息为已撤回的数据值。
     *
     * @param localUid 本地用户的uid
     * @param fp 要撤回的消息的指纹id
     * @param revokeDTO {@link RevokedMeta}对象
     * @return
     */
    public long updateForRevoke(String localUid, String fp, RevokedMeta revokeDTO) {
        boolean db_openbyme = this.isOpen();
        try {
            if (db_openbyme == false)
                this.open();

            // Both updates run in one transaction, so the revoked row and the rows quoting it
            // change together.
            return executeInTransaction(() -> {
                // ** 1. 更新原消息的类型为“已撤回消息”，内容为撤回元数据 */
                ContentValues conMsg = new ContentValues();
                // 修改内容值
                conMsg.put(COLUMN_KEY_MSG$TYPE,
                        String.valueOf(91));
                // The original text is overwritten by the revoke metadata JSON, so the message
                // content no longer exists in this row.
                conMsg.put(COLUMN_KEY_TEXT, RevokedMeta.toJSON(revokeDTO));
                // 设置撤回消息指纹码作为发出了的消息记录被撤回的条件
                String whereWithoutWhereKey = COLUMN_FINGER$PRINT$OF$PROTOCAL+"='" + escapeSql(fp) + "'";
                String where = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "' and " + whereWithoutWhereKey;
                Log.i(TAG, "********************************** updateForRevoke-单聊 START");
                Log.i(TAG, "【消息撤回 1/2开始】updateForRevoke时where=" + where);
                // Matches every row in this account with the fingerprint, whichever conversation
                // it belongs to.
                long updateCount1 = this.update(TABLE_NAME, conMsg, where);
                Log.i(TAG, "【消息撤回 1/2完成】影响行数=" + updateCount1);

                // 2. 更新其他引用到此Message的消息的引用状态
                ContentValues conQmsg = new ContentValues();
                // 修改内容值
                conQmsg.put("quote_status", 1);
                // 设置消息指纹码作为更新引用了此消息对象的其他消息的引用消息被删除掉的条件
                String whereWithoutWhereKey2 = "quote_fp" + "='" + escapeSql(fp) + "'";
                String where2 = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "' and " + whereWithoutWhereKey2;
                Log.i(TAG, "【消息撤回 2/2开始】updateForRevoke时where=" + where2);
                // Rows quoting the revoked message keep their quote_content; only quote_status
                // changes to 1, which findHistory reads back.
                long updateCount2 = this.update(TABLE_NAME, conQmsg, where2);
                Log.i(TAG, "【消息撤回 2/2完成】影响行数=" + updateCount2);
                Log.i(TAG, "********************************** updateForRevoke-单聊 END");
                // Only the first update's count is returned. Revoking a message quoted by three
                // others returns 1, not 4.
                return updateCount1;
            });
        } catch (Exception e) {
            Log.e(TAG, "撤回消息更新失败: " + e.getMessage(), e);
        } finally {
            if (db_openbyme == false)
                this.close();
        }
        return -1;
    }


    /**
     * 全局搜索消息摘要（单聊chat_msg、群聊groupchat_msg、私密聊天chat_msg_private）
     */
    public ArrayList<MsgSummaryContentDTO> searchMessagesSummery(String keyword,int source) {
        ArrayList<MsgSummaryContentDTO> oldMessages = new ArrayList<>();
        boolean db_openbyme = this.isOpen();
        try {
            if (db_openbyme == false)
                this.open();

            //目前只支持文本
            String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
            // Empty input or no local uid is only logged, and an empty list is returned.
            if (CommonUtils.isStringEmpty(keyword, true) || localUid == null) {
                Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword=" + keyword + ", localUid=" + localUid);
            } else {
                String[] columnProjection = new String[]{
                        "chatType", "cnt", "dataId", "date", "text","fp"
                };

                // chatType 0 is one-to-one, 2 is group and 3 is private chat, with one row per
                // partner or group. cnt counts the matching text messages. In SQLite, the bare
                // date, text and fp columns of a grouped query come from one arbitrary row of the
                // group. The LIKE match runs on the raw stored column.
                String querySQL = "(" +
                        "\t\tSELECT 0 as chatType, count(_uid) AS cnt, _uid as dataId, date, text, finger_print_of_protocal as fp" +
                        "\t\tFROM chat_msg " +
                        "\t\tWHERE _acount_uid='" + escapeSql(localUid) + "' AND msgType=0 AND text like '%" + escapeSql(keyword) + "%' " +
                        "\t\tGROUP BY _uid " +
                        "\t\tUNION all " +
                        "\t\tSELECT 2 as chatType, count(_gid) AS cnt, _gid as dataId, date, text, finger_print_of_protocal as fp" +
                        "\t\tFROM groupchat_msg " +
                        "\t\tWHERE _acount_uid='" + escapeSql(localUid) + "' AND msgType=0 AND text like '%" + escapeSql(keyword) + "%' " +
                        "\t\tGROUP BY _gid " +
                        "\t\tUNION all " +
                        "\t\tSELECT 3 as chatType, count(_uid) AS cnt, _uid as dataId, date, text, finger_print_of_protocal as fp" +
                        "\t\tFROM chat_msg_private " +
                        "\t\tWHERE _acount_uid='" + escapeSql(localUid) + "' AND msgType=0 AND text like '%" + escapeSql(keyword) + "%' " +
                        "\t\tGROUP BY _uid " +
                        ")";

                // finalSQL is only logged. The query below passes the same subquery as its table,
                // with the same projection and ordering.
                String finalSQL = SQLiteQueryBuilder.buildQueryString(false,
                        querySQL, columnProjection, null, null, null,
                        COLUMN_KEY_DATE + " DESC", null);
                Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL=" + finalSQL);

                Cursor cursor = this.db.getDb(false)
                        .query(querySQL, columnProjection, null, null, null, null,COLUMN_KEY_DATE + " DESC");
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MsgSummaryContentDTO splitChatMessageDTO = new MsgSummaryContentDTO();
                        splitChatMessageDTO.setChatType(cursor.getInt(0));
                        splitChatMessageDTO.setResultCount(cursor.getInt(1));
                        splitChatMessageDTO.setDataId(cursor.getString(2));
                        splitChatMessageDTO.setDate(cursor.getLong(3));
                        // The stored column holds JSON, and only its text field is shown. It is
                        // replaced by a saved translation whenever findLanguage returns a
                        // non-empty string for it.
                        Map<String, String> map = new Gson().fromJson(cursor.getString(4), Map.class);
                        String text = "";
                        //文本不为空时，如已保存有翻译就取翻译
                        if (!map.get("text").isEmpty()){
                            text = map.get("text");
                            //判断数据库里面是否存在
                            String s = MessageLanguageTable.getInstance(context).findLanguage(text);
                            if (!s.isEmpty()){
                                text = s;
                            }
                        }
                        splitChatMessageDTO.setText(text);
                        splitChatMessageDTO.setFp(cursor.getString(5));
                        oldMessages.add(splitChatMessageDTO);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "搜索消息摘要失败: " + e.getMessage(), e);
        } finally {
            if (db_openbyme == false)
                this.close();
        }
        return oldMessages;
    }

    public ArrayList<MsgDetailContentDTO> searchMessagesDetail(int searchResultChatType, String uidOrGid, String keyword) {
        ArrayList<MsgDetailContentDTO> oldMessages = new ArrayList<>();
        boolean db_openbyme = this.isOpen();
        try {
            if(db_openbyme == false)
                this.open();

            String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();

            if(CommonUtils.isStringEmpty(keyword, true) || localUid == null) {
                Log.w(TAG, "searchSomeoneMessages()时，无效的参数：keyword="
                        +keyword+", uidOrGid="+uidOrGid+", localUid="+localUid);
            }
            else {

                final String tableName;
                final String[] columnProjection;
                final String selection;
                // At most the 100 newest text messages of the conversation are fetched and then
                // filtered in Java. Fewer than 100 results may come back, and older matches beyond
                // those 100 are never examined.
                final int selectCount = 100;
                // These chatType codes match the summary's chatType values, so a summary row's
                // chatType and dataId can be passed straight in. Any other code returns the empty
                // list; the finally block still closes the database.
                if(searchResultChatType == 0) {
                    tableName = ChatHistoryTable.TABLE_NAME;
                    columnProjection = new String[] {
                            ChatHistoryTable.COLUMN_KEY_UID, ChatHistoryTable.COLUMN_KEY_SENDER_ID,
                            ChatHistoryTable.COLUMN_KEY_SENDER_DISPLAY_NAME, ChatHistoryTable.COLUMN_KEY_DATE,
                            ChatHistoryTable.COLUMN_KEY_TEXT, ChatHistoryTable.COLUMN_FINGER$PRINT$OF$PROTOCAL
                    };
                    selection = ChatHistoryTable.COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "'" +
                            " and " + ChatHistoryTable.COLUMN_KEY_UID + "='" + escapeSql(uidOrGid) + "'" +
                            " AND "+ChatHistoryTable.COLUMN_KEY_MSG$TYPE+"="+0;
                }
                else if(searchResultChatType == 3){
                    tableName = "chat_msg_private";
                    columnProjection = new String[] {
                            "_uid", "senderId",
                            "senderDisplayName", "date",
                            "text", "finger_print_of_protocal"
                    };
                    selection = "_acount_uid" + "='" + escapeSql(localUid) + "'" +
                            " and " + "_uid" + "='" + escapeSql(uidOrGid) + "'" +
                            " AND "+"msgType"+"="+0;
                }
                else if(searchResultChatType == 2) {
                    tableName = "groupchat_msg";
                    columnProjection = new String[] {
                            "_gid", "senderId",
                            "senderDisplayName", "date",
                            "text", "finger_print_of_protocal"
                    };
                    selection = "_acount_uid" + "='" + escapeSql(localUid) + "'" +
                            " and " + "_gid" + "='" + escapeSql(uidOrGid) + "'" +
                            " AND "+"msgType"+"="+0;
                }
                else {
                    Log.w(TAG, "searchSomeoneMessages()时，无效的searchResultChatType="+searchResultChatType);
                    return oldMessages;
                }

                String finalSQL = SQLiteQueryBuilder.buildQueryString(false,
                        tableName, columnProjection, selection, null, null,
                        COLUMN_KEY_DATE + " DESC", String.valueOf(selectCount));
                Log.i(TAG, "searchSomeoneMessages()方法内组织完成的SQL=" + finalSQL);

                // Same table, projection, selection, order and limit as the logged finalSQL.
                Cursor cursor = this.db.getDb(false).query(tableName, columnProjection, selection, null, null, null,
                        COLUMN_KEY_DATE + " DESC", String.valueOf(selectCount));


                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MsgDetailContentDTO splitChatMessageDTO = new MsgDetailContentDTO();
                        splitChatMessageDTO.setChatType(searchResultChatType);
                        // Each detail row is one message, so its count is always 1.
                        splitChatMessageDTO.setResultCount(1);
                        splitChatMessageDTO.setDataId(cursor.getString(0));
                        splitChatMessageDTO.setSenderId(cursor.getString(1));
                        splitChatMessageDTO.setSenderDisplayName(cursor.getString(2));
                        splitChatMessageDTO.setDate(cursor.getLong(3));
                        Map<String, String> map = new Gson().fromJson(cursor.getString(4), Map.class);
                        String text = "";
                        if (!Objects.requireNonNull(map.get("text")).isEmpty()){
                            text = map.get("text");
                            //判断数据库里面是否存在
                            String s = MessageLanguageTable.getInstance(context).findLanguage(text);
                            if (!s.isEmpty()){
                                text = s;
                            }
                        }
                        splitChatMessageDTO.setText(text);
                        splitChatMessageDTO.setFp(cursor.getString(5));
                        // The keyword is matched against the displayed text, which may be a
                        // translation, using case-sensitive String.contains. The summary instead
                        // LIKE-matches the raw stored column. So a summary cnt of 3 can lead to
                        // fewer detail rows when a translation lacks the keyword.
                        if (splitChatMessageDTO.getText().contains(keyword)){
                            oldMessages.add(splitChatMessageDTO);
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "搜索聊天详情失败: " + e.getMessage(), e);
        } finally {
            if(db_openbyme == false)
                this.close();
        }
        return oldMessages;
    }

    /**
     * Doubles single quotes so values fit inside the '...' literals built above; for example,
     * O'Neil becomes O''Neil. A null value becomes the empty string, so the condition then
     * compares against ''.
     */
    private String escapeSql(String keyword) {
        if (keyword == null) return "";
        return keyword.replace("'", "''");
    }
}
