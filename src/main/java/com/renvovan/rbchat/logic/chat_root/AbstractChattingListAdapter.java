/*
 * Binds the messages of one chat, held in an observable list, to rows of a ListView. Each row is
 * inflated by message type and direction, and its view holder is filled once. Every getView call
 * then rebinds the time, sender name, send, download and play state, content and avatar. For
 * ordinary rows the click listeners are made once and kept in the holder, and every bind resets
 * their position so a recycled row acts on the message it now shows. A scroll listener keeps the
 * lastItemVisible flag that selectionLastLine reads. Subclasses supply the list, resend, upload
 * follow-up and voip clicks, and call forParentDestraoy to release the voice player.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.lan.activity.wallet.PacketInfoActivity;
import com.renvovan.lan.view.PacketPopup;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.logic.chat_root.impl.VoicePlayerWrapper;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.RedPacket;
import com.renvovan.rbchat.logic.chat_root.model.RedPacketMeta;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;
import com.renvovan.rbchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rbchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 聊天消息UI端列表的数据Adapter。
 */
public abstract class AbstractChattingListAdapter extends AListAdapter2<Message> {
    private final static String TAG = "AbstractChattingListAdapter";

    /** Main ListView */
    protected ListView theListView = null;
    /** 标识或控制ListView“是否显示最后一行（即最后一行是否可视）”的变量 */
    private boolean lastItemVisible = true;

    /** 当前聊天消息Adapter所代表的聊天窗口的聊天类型（取ChatType中的常量值）*/
    protected int theChatType = -1;
    /** 当前聊天消息Adapter所代表的聊天窗口的聊天user_uid或group_gid动ID */
    protected String theToId = null;

    /** 加载头像、图片使用 */
    protected AsyncBitmapLoader asyncLoader = null;

    /** 语音消息播放辅助封装类对象 */
    private VoicePlayerWrapper voicePlayerWrapper = null;

    /** 当前正在语音播放的消息实体，否则返回null */
    private Message _currentVoicePlayingCME = null;

    /** 下载图片、播放语音时使用的参数 */
    private boolean needDump = false;

    /**
     * When true, tapping an incoming sender's avatar does nothing; tapping one's own avatar still
     * opens UserActivity.
     */
    private boolean onlyChat = false;

    /**
     * Replaced as a whole by setMapTag, which stores the caller's map reference as given.
     */
    private Map<String, Integer> mapTag = new HashMap<>();

    /**
     * Constructor。
     *
     * @param parentActivity
     * @param needDump       true表示需要dump到本地sd卡，否则不需要
     * @param theListView    显示聊天消息记录的{@link ListView}
     * @param theChatType    聊天类型值
     * @param theToId        目标对象id：如果是单聊则是对方的user_uid，如果是群聊则是对方的group_uid
     */
    public AbstractChattingListAdapter(Activity parentActivity, ListView theListView, int theChatType, String theToId, boolean needDump) {
        // Rows are inflated per message type in getView through AbstractChattingListAdapterExt,
        // not from one layout passed to the base class.
        super(parentActivity, -1);

        this.theListView = theListView;
        this.theChatType = theChatType;
        this.theToId = theToId;
        this.needDump = needDump;

        // 加载图片使用
        this.asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash());

        // 加载声音使用
        voicePlayerWrapper = new VoicePlayerWrapper(parentActivity, this) {
            // These two hooks keep the playing message in this adapter's field, so the wrapper,
            // the click listener and setupPlayStatusForVoiceView all see the same entity.
            @Override
            protected Message getCurrentVoicePlayingCME() {
                return _currentVoicePlayingCME;
            }

            @Override
            protected void setCurrentVoicePlayingCME(Message cme) {
                _currentVoicePlayingCME = cme;
            }
        };

        // listview滚动时监听最后一行是否可视
        if (this.theListView != null) {
            // A ListView holds only one OnScrollListener, so this replaces any listener set on it
            // before the adapter was built.
            this.theListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Example: with 50 rows, a first visible row of 40 and 10 visible rows, the
                    // sum is 50, so the last row counts as shown. With a first visible row of 39,
                    // the sum is 49 and the flag becomes false. An empty list (0 + 0 == 0) also
                    // counts as the bottom.
                    if (visibleItemCount + firstVisibleItem == totalItemCount) {//判断滚动到底部
                        AbstractChattingListAdapter.this.setLastItemVisible(true);

                        // 通知列表正滚动到底部
                        onScrollToBottom();
                    } else {
                        AbstractChattingListAdapter.this.setLastItemVisible(false);
                    }
                }
            });
        }
    }

    // 为true时点击他人头像不跳转到其用户信息页
    public void setOnlyChat(boolean onlyChat) {
        this.onlyChat = onlyChat;
    }

    /**
     * Takes the given map by reference; later changes the caller makes to it are seen through
     * mapTag.
     */
    public void setMapTag(Map<String, Integer> map) {
        this.mapTag = map;
    }
    /**
     * 标识或控制ListView“是否显示最后一行（即最后一行是否可视）”的变量。
     *
     * @return
     */
    public boolean isLastItemVisible() {
        // Reflects the last onScroll callback; it stays true (its initial value) until the first
        // scroll event says otherwise.
        return lastItemVisible;
    }

    /**
     * 标识或设置列表是否在始终显示在最底部。
     *
     * @param lastItemVisible <ul>
     *                        <li>true：列表的最后一行是可视的，即始终显示在最底部。</li>
     *                        <li>false：列表的最后一行是不可见的。</li>
     *                        </ul>
     */
    private void setLastItemVisible(boolean lastItemVisible) {
        // Private: only the scroll listener changes this flag, so it always mirrors what the
        // ListView last reported.
        this.lastItemVisible = lastItemVisible;
    }

    @Override
    public int getItemViewType(int position) {
        // The index depends on both the type and the direction. An incoming and an outgoing
        // message of the same type therefore get different layouts, and a convertView is only
        // reused for a row of the same kind.
        Message cme = getChattingDatas().get(position);
        int viewIndex = ChattingListItemTypeManager.getInstance().getItemViewType(cme.getMsgType(), cme.isOutgoing());
        return viewIndex;
    }

    @Override
    public int getViewTypeCount() {
        // Must be at least one more than any index getItemViewType can return, or ListView
        // recycling breaks.
        return ChattingListItemTypeManager.getInstance().getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // 取出当前行的消息对象
        Message cme = getChattingDatas().get(position);
        final int msgType = cme.getMsgType();
        final String from = cme.getSenderId();
        // Direction here is derived from the sender id, while the later binding and
        // getItemViewType use cme.isOutgoing().
        final boolean isOutgoing = Message.isOutgoing(from);

        Log.i(TAG, "getView: msgType: " + msgType + " ,text: " + cme.getText());
        Log.i(TAG, "getView: isOutgoing: " + isOutgoing + " ,senderId: " + from);

        // A non-null convertView comes from a row of the same view type, so its tag already holds
        // a holder built by the matching branch below.
        if (convertView == null) {
            // 通过父类做统一的inflate动作
            view = AbstractChattingListAdapterExt.inflateChattingListItemView(layoutInflater, msgType, isOutgoing);

            // When the inflater has no layout for this type and direction, no row is built for
            // this position.
            if (view == null)
                return null;

            ChattingListViewHolder viewHolder = null;
            // Rows of type 90 (system), 95 and 91 (revoked) only need the time and content views
            // and get no listeners. The binding below must touch only those two fields for them.
            if (msgType == 90) {//系统消息
                viewHolder = new ChattingListViewHolder();
                viewHolder.mvSendTime_v2020 = view.findViewById(R.id.mv_sendtime2020);
                viewHolder.mvContent = view.findViewById(R.id.mv_chatcontent);
            } else if (msgType == 95) {
                // 给消息元素中各视图对象赋值
                viewHolder = new ChattingListViewHolder();
                viewHolder.mvSendTime_v2020 = view.findViewById(R.id.mv_sendtime2020);// 消息发送时间显示
                viewHolder.mvContent = view.findViewById(R.id.mv_chatcontent);// 消息内容view(ex)
            } else if (msgType == 91) {
                //处理撤回消息
                viewHolder = new ChattingListViewHolder();
                viewHolder.mvSendTime_v2020 = view.findViewById(R.id.mv_sendtime2020);// 消息发送时间显示
                viewHolder.mvContent = view.findViewById(R.id.mv_chatcontent);// 消息内容view
            } else {
                // 给消息元素中各视图对象赋值
                viewHolder = new ChattingListViewHolder();
                // Stores the message type the holder was built for.
                viewHolder.isComMsg = msgType;
                viewHolder.mvSendTime_v2020 = view.findViewById(R.id.mv_sendtime2020);// 消息发送时间显示
                viewHolder.mvContentMainLayout = view.findViewById(R.id.mv_chatcontent_main_layout);
                viewHolder.mvContent = view.findViewById(R.id.mv_chatcontent);// 消息内容view(ex)
                viewHolder.mvContentIcon = view.findViewById(R.id.mv_chatcontent_icon);// 消息内容中的图标(专用于如显示“语音播放sound+图标”等功能)
                viewHolder.mvContentDesc = view.findViewById(R.id.mv_chatcontent_desc);// 消息内容中的描述(专用于如显示“语音播放XD秒”等功能)
                viewHolder.mvChatSendFaild = view.findViewById(R.id.mv_chat_send_faild);// 消息发送失败时的感叹号图标显示
                viewHolder.mvUserHead = view.findViewById(R.id.mv_userhead);// 头像view
                //群成员信息
                viewHolder.mvUserName = view.findViewById(R.id.mv_username);
                //客服标示
                viewHolder.tvIdentify = view.findViewById(R.id.tvIdentify);

                // 引用的消息内容view（无引用显示时可能为null）
                viewHolder.evQuoteLayout = view.findViewById(R.id.chatting_list_item_quote_ll);
                // 引用消息内容中的图标
                viewHolder.evQuoteContentTypeIcon = view.findViewById(R.id.mv_chatcontent_type_icon_forQuote);
                viewHolder.evQuoteContentIconLayout = view.findViewById(R.id.mv_chatcontent_icon_layout_forQuote);

                // “发送状态辅助视图”(比如显示图片或大文件上传进度等)
                viewHolder.evSendstatusSencondaryLayout = view.findViewById(R.id.ev_sendstatus_sencondary_ll);
                viewHolder.evSendstatusSencondaryHintView = view.findViewById(R.id.ev_sendstatus_sencondary_viewHint); // 专用于显示上传进度等辅助信息

                viewHolder.evGiftRotateEfectView = view.findViewById(R.id.ev_chatcontent_gift_rotate_efectView);

                viewHolder.ev_chatcontent_type_forContact = view.findViewById(R.id.ev_chatcontent_type_forContact);
                // 专用于语音消息的下载进度显示控件
                viewHolder.evProgressBar = view.findViewById(R.id.ev_chatcontent_Progress);

                // 红包消息
                viewHolder.tvRedPacket = view.findViewById(R.id.tvRedPacket);

                // 消息内容view的点击监听器
                ContentOnClickListener contentOnClickListener = new ContentOnClickListener(false, this.needDump);
                // The listener is attached once, when the row is created. The binding below sets
                // its position on every bind so that clicks follow recycling.
                viewHolder.mvContentMainLayout.setOnClickListener(contentOnClickListener);
                viewHolder.contentOnClickListener = contentOnClickListener;

                // Not every layout has a quote area; the null check here and the one at bind time
                // must match, or the later cast would hit a null listener.
                if (viewHolder.evQuoteLayout != null) {
                    ContentOnClickListener quoteContentOnClickListener = new ContentOnClickListener(true, this.needDump);
                    viewHolder.evQuoteLayout.setOnClickListener(quoteContentOnClickListener);
                    viewHolder.quoteContentOnClickListener = quoteContentOnClickListener;
                }

                // 头像点击监听器
                HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();
                // Every ordinary layout is expected to have a head view, since it is used without
                // a null check.
                viewHolder.mvUserHead.setOnClickListener(headIconOnClickListener);
                viewHolder.headIconOnClickListener = headIconOnClickListener;

                // 消息发送失败的提示图标点击监听器
                if (viewHolder.mvChatSendFaild != null) {
                    SendFailedImageOnClickListener sendFailedOnClickListener = new SendFailedImageOnClickListener();
                    viewHolder.mvChatSendFaild.setOnClickListener(sendFailedOnClickListener);
                    viewHolder.sendFialedOnClickListener = sendFailedOnClickListener;
                }
            }
            // The holder travels with the view, so a recycled convertView skips all the
            // findViewById work above.
            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        // Each of the three special types shares its view type only with itself, so this cast
        // always yields a holder built by the same branch.
        ChattingListViewHolder holder = (ChattingListViewHolder) view.getTag();

        if (msgType == 90) {
            holder.mvSendTime_v2020.setText(cme.getDateHuman());
            holder.mvSendTime_v2020.setVisibility(cme.isShowTopTime() ? View.VISIBLE : View.GONE);
            ((TextView) holder.mvContent).setText(cme.getText());
        } else if (msgType == 95) {
            holder.mvSendTime_v2020.setText(cme.getDateHuman());
            holder.mvSendTime_v2020.setVisibility(cme.isShowTopTime() ? View.VISIBLE : View.GONE);
            // The text of a type 95 message is RedPacket JSON. Gson maps it on every bind, and
            // src_user and dest_user must be present, since equals is called on them.
            RedPacket redPacket = new Gson().fromJson(cme.getText(), RedPacket.class);
            // Names are compared with the local user's nickname. If the sender's nickname equals
            // it, the notice shows the localized "you" string in its place, and likewise for the
            // receiver.
            if (redPacket.getSrc_user().equals(MyApplication.user.getNickname())) {
                redPacket.setSrc_user(context.getString(R.string.you));
            }
            if (redPacket.getDest_user().equals(MyApplication.user.getNickname())) {
                redPacket.setDest_user(context.getString(R.string.you));
            }
            ((TextView) holder.mvContent).setText(context.getString(R.string.packet_notify, redPacket.getSrc_user(), redPacket.getDest_user()));
        } else if (msgType == 91) {
            holder.mvSendTime_v2020.setText(cme.getDateHuman());
            holder.mvSendTime_v2020.setVisibility(cme.isShowTopTime() ?  View.VISIBLE : View.GONE);
            ((TextView) holder.mvContent).setText(MessageExt.getMessageContentPreviewForRevoked(context, RevokedMeta.fromJSON(cme.getText())));
        } else {
            // 更新消息点击事件参数
            ((ContentOnClickListener) holder.contentOnClickListener).setPosition(position);
            // Matches the guard used when the row was created; without the quote area no quote
            // listener exists.
            if (holder.evQuoteLayout != null) {
                ((ContentOnClickListener) holder.quoteContentOnClickListener).setPosition(position);
            }
            ((HeadIconOnClickListener) holder.headIconOnClickListener).setPosition(position);
            if (holder.mvChatSendFaild != null) {
                ((SendFailedImageOnClickListener) holder.sendFialedOnClickListener).setPosition(position);
            }

            // Every branch sets both the text and the visibility, so a recycled row never keeps
            // the previous message's time state.
            holder.mvSendTime_v2020.setText(cme.getDateHuman());
            // 根据消息的设置决定“时间是否显示”
            holder.mvSendTime_v2020.setVisibility(cme.isShowTopTime() ? View.VISIBLE : View.GONE);

            /** 【群聊消息情况下】有名称的情况下，显示发送者名称（好友昵称或群名片）。 */
            if (cme.isOutgoing()) {
                // Outgoing rows always hide the name, whatever isShowNickName returns.
                holder.mvUserName.setVisibility(View.GONE);
            } else {
                // Both an override returning true and a non-blank display name are needed;
                // otherwise the name view is hidden, which clears what a recycled row showed.
                if (isShowNickName() && !CommonUtils.isStringEmpty(cme.getSenderDisplayName(), true)) {
                    holder.mvUserName.setVisibility(View.VISIBLE);
                    holder.mvUserName.setText(cme.getSenderDisplayName());
                } else {
                    holder.mvUserName.setVisibility(View.GONE);
                }
            }

            // 设置消息发送状态：其中“正在发送”或“发送失败”等状态时，这个状态图标是显示的
            setupSendStatusForGetView(cme, holder.mvChatSendFaild);
            // 设置“语音播放状态”的图标（即“播放”+“停止”）
            setupPlayStatusForVoiceView(cme, holder.mvContentIcon);
            // 设置“语音下载状态”的进度：当前是“下载中”还是“下载成功”或者是“下载失败”
            setupDownloadStatusForVoiceView(cme, holder.evProgressBar);

            // 给消息内容赋值(将消息解码成指定的消息内容视图显示)
            AbstractChattingListAdapterExt.setChatMessageItemContentValue(
                    context, this, holder, this.theChatType, this.theToId, cme.getText()
                    , cme.getMsgType(), this.asyncLoader, cme.isOutgoing(), cme);

            // 处理发送状态辅助信息（如上传进度等）
            if (isOutgoing && (cme.getMsgType() == 1 || cme.getMsgType() == 2)) {
                // 处理图片和语音消息的“发送状态辅助信息显示区”显示
                AbstractChattingListAdapterExt.processImageOrVoiceMessageOfSentForGetView(context, cme
                        , holder.evSendstatusSencondaryLayout
                        , holder.evSendstatusSencondaryHintView
                        , this.createObserverForImageOrVoiceUploadProcessOK(cme.getMsgType())
                        , cme.getMsgType());
            }

            // 上大文件消息
            if (isOutgoing && cme.getMsgType() == 5) {
                // Only outgoing big-file messages (type 5) get their upload state rebound here;
                // incoming ones are handled by the content binding alone.
                AbstractChattingListAdapterExt.processBigFileMessageOfSentForGetView(cme, holder);
            }

            // 上短视频消息
            if (isOutgoing && cme.getMsgType() == 6) {
                // Same as above for outgoing short-video messages (type 6).
                AbstractChattingListAdapterExt.processShortVideoMessageOfSentForGetView(cme, holder);
            }
            // 头像（是与对方什么关系、好友还是陌生人的状态决定要显示哪个头像的逻辑在以下方法中）
            setupHeadIconForGetView(cme, holder.mvUserHead);

            //对于礼物消息，动画展示
            if (!isOutgoing && cme.getMsgType() == 30) {
                // The gift view's background must be an AnimationDrawable for this cast; the
                // animation is restarted on each bind of an incoming gift row.
                AnimationDrawable anim = (AnimationDrawable) holder.evGiftRotateEfectView.getBackground();
                // Outgoing gift rows never start the animation.
                anim.start();
            }

            // 高亮闪烁显示指定消息
            if (cme.isHighlightOnce())
                WidgetUtils.highlightOnceMessageItem(cme, view);
        }

        // Ordinary, system, 95 and revoked rows all return the same recycled or new view; only a
        // failed inflate takes the early return above.
        return view;
    }

    /**
     * 语音播放状态图标。
     *
     * @param cme
     * @param theIcon
     */
    protected void setupPlayStatusForVoiceView(Message cme, ImageView theIcon) {
        // Only voice messages (type 2) touch the icon; for other types theIcon keeps whatever it
        // already shows.
        boolean _isOutgoing = cme.isOutgoing();
        // The message type read here picks the branch; the direction read above picks the left or
        // right drawable.
        final int getItemType = cme.getMsgType();

        // 语音播放状态图标
        if (getItemType == 2) {
            // 如果当前正在播放此语音消息中的音频
            if (voicePlayerWrapper.isEntityVoicePlaying(cme)) {
                // The drawable follows the bubble side: outgoing rows use the _r drawables and
                // incoming rows the _l ones.
                int voiceAnimResId = 0;
                if (_isOutgoing) {
                    voiceAnimResId = R.drawable.chatting_voice_playing_anim_r;
                } else {
                    voiceAnimResId = R.drawable.chatting_voice_playing_anim_l;
                }
                // Both branches always assign a drawable, so this test passes whenever the message
                // is outgoing or incoming.
                if (voiceAnimResId != 0) {
                    theIcon.setImageResource(voiceAnimResId);
                    // setImageResource must come first: getDrawable then returns the newly set
                    // animation list, which is started so the frames play while the voice is
                    // playing.
                    AnimationDrawable voiceAnim = (AnimationDrawable) theIcon.getDrawable();
                    voiceAnim.start();
                }
            } else {
                // 正常显示喇叭图标信息
                int voiceNormalResId = 0;
                // 如果消息是自己发的
                if (_isOutgoing)
                    voiceNormalResId = R.drawable.chatting_voice_normal_r;
                else
                    voiceNormalResId = R.drawable.chatting_voice_normal_l;

                // Setting a still drawable replaces any running animation from an earlier bind of
                // this recycled row.
                if (voiceNormalResId != 0)
                    theIcon.setImageResource(voiceNormalResId);
            }
        }
    }

    /**
     * 语音下载状态进度条。
     *
     * @param cme
     * @param theProgressBar
     */
    protected void setupDownloadStatusForVoiceView(Message cme, ProgressBar theProgressBar) {
        // Voice messages the user sent are never downloaded, so only incoming type 2 rows use the
        // progress bar.
        boolean _isOutgoing = cme.isOutgoing();
        final int getItemType = cme.getMsgType();

        // 仅对收到的语音消息显示下载状态，自己发的语音无需下载
        if (!_isOutgoing && getItemType == 2) {
            // Status 1 shows the bar with the stored progress; 0, 2 and 3 hide it. Any other value
            // leaves the bar's visibility as the previous bind of this recycled row set it.
            switch (cme.getDownloadStatus().getStatus()) {
                case 1:
                    theProgressBar.setVisibility(View.VISIBLE);
                    theProgressBar.setProgress(cme.getDownloadStatus().getProgress());
                    break;
                case 0:
                case 2:
                case 3:
                    theProgressBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 图片或语音文件上传完成后，继续发送该消息的观察者。
     */
    protected Observer createObserverForImageOrVoiceUploadProcessOK(int msgType) {
        // The notified object must be an Object array. Index 0 is held as _md5 and index 1 as
        // _remoteUrl, and both are cast to String. They go on as pathOrSessionId and fileName with
        // originExist true, and the captured msgType decides which kind of message is sent.
        return (observable, obj) -> {
            Object[] _os = (Object[]) obj;
            String _md5 = (String) _os[0];
            String _remoteUrl = (String) _os[1];
            sendImageOrVoiceMessageAsyncImpl(msgType, true, _md5, _remoteUrl);
        };
    }

    /**
     * Implemented by the concrete chat screen; it is reached from the upload observer above once
     * an image or voice upload reports success.
     */
    protected abstract void sendImageOrVoiceMessageAsyncImpl(
            final int msgType, boolean originExist, String pathOrSessionId, String fileName);

    /**
     * 设置消息气泡的发送状态图标（是正在发送还是发送失败）。
     *
     * @param cme
     * @param sendStatusView
     */
    protected void setupSendStatusForGetView(Message cme, ImageView sendStatusView) {
        // Incoming messages leave the status view untouched; their layouts may not even have one.
        if (cme.isOutgoing()) {
            int status = cme.getSendStatus();
            // Status 2 shows the error icon and 1 hides the view and clears its drawable. Any
            // other value, including a fresh unsent one, shows the loading drawable.
            if (status == 2) {
                //发送失败图标
                sendStatusView.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                sendStatusView.setVisibility(View.VISIBLE);
            } else if (status == 1) {
                //发送成功图标
                sendStatusView.setImageDrawable(null);
                sendStatusView.setVisibility(View.GONE);
            } else {
                //发送中（等待发送结果）图标（loading animation）
                sendStatusView.setImageResource(R.drawable.common_loading_small1);
                sendStatusView.setVisibility(View.VISIBLE);
            }
            // Starts the loading animation only when the current drawable animates. After the
            // status 1 branch getDrawable is null, so nothing starts.
            if (sendStatusView.getDrawable() != null && sendStatusView.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) sendStatusView.getDrawable()).start();
        }
    }

    /**
     * 处理头像显示的逻辑：要显示哪个头像，是与对方什么关系、好友还是陌生人等
     *
     * @param cme               消息实体
     * @param theUserHeadImgIV  头像视图要显示到哪里
     */
    protected void setupHeadIconForGetView(Message cme, ImageView theUserHeadImgIV) {
        // Some layouts bind without a head view, so a missing view simply skips avatar loading.
        if (theUserHeadImgIV == null) {
            return;
        }

        int defaultAvatarResId = R.drawable.default_avatar_for_chattingui_40_3x;

        // Clearing any Glide request tied to this view keeps an earlier load, started for the
        // message a recycled row showed before, from landing here later. The default avatar then
        // shows until the new load is done.
        Glide.with(context).clear(theUserHeadImgIV);
        theUserHeadImgIV.setImageResource(defaultAvatarResId);

        UserEntity friend = null;
        String headName = null;
        String senderId = cme.getSenderId();
        boolean isVisitor = false;
        // Outgoing rows use the local user's avatar name; it stays null if the local user info is
        // not available.
        if (cme.isOutgoing()) {
            UserEntity user = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
            if (user != null) {
                headName = user.getUserAvatarFileName();
            }

        } else {
            // A sender found in the friends list gives its own avatar name. Anyone else is flagged
            // as a visitor, and the name comes from the alarms provider using key 8 and the sender
            // id.
            friend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(senderId);
            if (friend == null) {
                isVisitor = true;
                headName = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getExtra1String(8, senderId);
            } else {
                headName = friend.getUserAvatarFileName();
            }
        }

        // headName may be null here, for example for a sender with no stored extra value; the
        // loader gets the default resource and the visitor flag along with it.
        ImageCacheLoader.loadAvatarImgWithGlide(getContext(), senderId, headName, theUserHeadImgIV, 20, defaultAvatarResId, isVisitor, false);
    }

    /**
     * ListView自动刷到列表底部显示（当其在自动显示最后一行时）。
     */
    protected void selectionLastLine() {
        // Scrolls only if the scroll listener last saw the bottom row; when the user has scrolled
        // up, the current position is kept.
        if (this.isLastItemVisible()) {
            showLastItem();
        }
    }

    /**
     * 无脑刷到最后一行进行显示。
     */
    public void showLastItem() {
        // Ignores lastItemVisible and always selects the last index; theListView must be non-null
        // here, unlike the guarded setup in the constructor.
        this.theListView.setSelection(theListView.getCount() - 1);
    }

    /**
     * 如果是群，是否显示昵称
     *
     * @return
     */
    protected boolean isShowNickName() {
        // With false, every incoming row hides the sender name; subclasses return true to let
        // getView show display names.
        return false;
    }

    /**
     * 消息内容（或被引用内容）的点击事件监听器。
     */
    private class ContentOnClickListener implements View.OnClickListener {
        /**
         * Set by getView on each bind; clicks read the message at this index from the adapter.
         */
        private int position = 0;

        /**
         * Fixed at creation: true for the listener on the quote area, false for the one on the
         * main bubble. It decides whether the quoted fields or the message's own fields drive the
         * click.
         */
        private boolean clickedTheQuote = false;
        /**
         * A copy of the adapter's flag, passed on when playing voice and when building the image
         * download URL.
         */
        private boolean needDump = false;

        public ContentOnClickListener(boolean clickedTheQuote, boolean needDump) {
            this.clickedTheQuote = clickedTheQuote;
            this.needDump = needDump;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The message is looked up again at click time, so it reflects the list as it is now,
            // not as it was when the row was bound.
            Message entity = getItem(position);

            // A quote_status of 1 on a tapped quote stops here with a prompt, before any type
            // handling.
            if (clickedTheQuote && entity.getQuote_status() == 1) {
                WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt),
                        "原消息已被撤回，无法查看！");
                return;
            }

            // Example: a text message quoting a voice message gives 2 when the quote area is
            // tapped and the message's own type when the bubble is tapped.
            int msg_type = (clickedTheQuote ? entity.getQuote_type() : entity.getMsgType());
            // 语音消息
            if (msg_type == 2) {
                Message quoteEntity = null;
                // 点击的是引用内容时，从本地消息记录中找出被引用的原语音消息
                if (clickedTheQuote) {
                    // The quoted voice message is found by the quote fingerprint in the store that
                    // fits the chat type. Types 0 and 1 share the messages provider, 3 uses the
                    // private one, and 2 uses the group one, matched by parent fingerprint. Any
                    // other type leaves quoteEntity null and shows the prompt.
                    if (theChatType == 0 || theChatType == 1) {
                        quoteEntity = MyApplication.getInstance2().getIMClientManager().getMessagesProvider()
                                .findMessageByFingerPrint(theToId, entity.getQuote_fp());
                    } else if (theChatType == 3) {
                        quoteEntity = MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider()
                                .findMessageByFingerPrint(theToId, entity.getQuote_fp());
                    } else if (theChatType == 2) {
                        quoteEntity = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider()
                                .findMessageByParentFingerPrint(theToId, entity.getQuote_fp());
                    }
                    // Only a quote click can reach here with a null entity; the dialog keeps the
                    // null from reaching the voice player.
                    if (quoteEntity == null) {
                        WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt),
                                "原语音消息内容已不存在（可能被删除），无法查看！");
                        return;
                    }
                }

                // 检查当前消息的语音是否正在播放，如果是则立即停止之
                if (voicePlayerWrapper.isEntityVoicePlaying(clickedTheQuote ? quoteEntity : entity)) {
                    // 停止播放
                    voicePlayerWrapper.stopVoice();
                } else {
                    // The entity is marked as playing before the play call, so rows show the
                    // animation at once. If playVoice returns false, the state is cleared again.
                    voicePlayerWrapper.setPlayingStatus(clickedTheQuote ? quoteEntity : entity, true);
                    // 播放语音，失败时清除播放状态
                    boolean isOK = voicePlayerWrapper.playVoice((clickedTheQuote ? quoteEntity : entity), needDump);
                    if (!isOK)
                        voicePlayerWrapper.clearPlayingStatus(true);
                }
            }
            // 图片消息
            else if (msg_type == 1) {
                // Images are shown by file name: the quoted content for a quote click, the message
                // text otherwise.
                String _fileName = (clickedTheQuote ? entity.getQuote_content() : entity.getText());
                if (_fileName != null) {
                    // The name is joined to the picture directory and then checked. A name such as
                    // "../x.jpg" resolves outside that directory and is rejected before any
                    // activity starts.
                    File originImg = new File(SendImageHelper.getSendPicSavedDirHasSlash() + _fileName);
                    if (!isFileInsideDir(SendImageHelper.getSendPicSavedDirHasSlash(), originImg)) {
                        Log.w(TAG, "无效的图片文件名：" + _fileName);
                        return;
                    }
                    // A local copy is opened directly. Without one, the viewer gets the download
                    // URL built from the name and needDump, plus the directory to save into.
                    if (originImg.exists())
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context, originImg.getAbsolutePath()));
                    else
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(context, SendImageHelper.getImageDownloadURL(context, _fileName, needDump), SendImageHelper.getSendPicSavedDir()));
                }
            }
            // 大文件消息
            else if (msg_type == 5) {
                // The FileMeta comes from the quoted or the own content object, depending on which
                // area was tapped.
                FileMeta bfi = (FileMeta) (clickedTheQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                if (bfi != null) {
                    // Any exception in this block, such as a path with no parent directory, is
                    // logged and the tap then does nothing.
                    try {
                        // 解析出大文件信息
                        String fileName = bfi.getFileName();
                        String fileMd5 = bfi.getFileMd5();
                        long fileLength = bfi.getFileLength();

                        // 没有本地路径时，使用接收文件的默认保存目录
                        String filePath = bfi.getFilePath();
                        // A path stored in the meta is used as given; only a name joined to the
                        // received-files directory goes through the directory check.
                        if (CommonUtils.isStringEmpty(filePath, true)) {
                            filePath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + bfi.getFileName();
                            if (!isFileInsideDir(ReceivedFileHelper.getReceivedFileSavedDirHasSlash(), new File(filePath))) {
                                Log.w(TAG, "无效的文件名：" + fileName);
                                return;
                            }
                        }
                        // Logged at warning level on every big-file tap, with both the quote
                        // content and the resolved path.
                        Log.w(TAG, "getQuote_content=" + entity.getQuote_content() + ", filePath=" + filePath);

                        // The file is not opened here; only its parent folder, name, md5 and
                        // length go to the viewer activity.
                        File f = new File(filePath);

                        // The viewer receives the folder, not the full path, so the folder comes
                        // from the resolved path and the name from the meta.
                        String fileParentPath = f.getParentFile().getAbsolutePath();

                        // 启动查看大文件的activity
                        Intent intent = com.renvovan.rbchat.utils.IntentFactory.createBigFileViewerIntent(context,
                                fileName,
                                fileParentPath,
                                fileMd5,
                                fileLength, true);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }
            // 短视频消息
            else if (msg_type == 6) {
                // Same path resolution and directory check as for big files, but with the
                // short-video directory and download URL.
                FileMeta svi = (FileMeta) (clickedTheQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                if (svi != null) {
                    try {
                        // 解析出短视频文件信息
                        String fileName = svi.getFileName();
                        // The md5 is only used to build the download URL when the local file is
                        // missing or incomplete.
                        String fileMd5 = svi.getFileMd5();
                        // The expected length is compared with the local file size to decide
                        // between playing and downloading.
                        long fileLength = svi.getFileLength();

                        // 用短视频文件名拼接得到其http下载URL
                        String svURL = fileName;

                        // 没有本地路径时，使用接收短视频的默认保存目录
                        String filePath = svi.getFilePath();
                        // A name joined to the short-video directory must resolve inside it, or
                        // the tap is dropped with a warning.
                        if (CommonUtils.isStringEmpty(filePath, true)) {
                            filePath = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + svi.getFileName();
                            if (!isFileInsideDir(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash(), new File(filePath))) {
                                Log.w(TAG, "无效的短视频文件名：" + fileName);
                                return;
                            }
                        }

                        // 短视频文件对象
                        File f = new File(filePath);
                        // 短视频文件将要存在的本地文件夹路径
                        String fileParentPath = f.getParentFile().getAbsolutePath();

                        // 目标文件存在且已下载完全，则直接播放
                        if (f.exists() && f.length() == fileLength) {
                            // A file counts as complete only when its length equals fileLength.
                            // For example, 3 MB on disk for a 5 MB video goes to the download
                            // branch.
                            Log.d(TAG, "点击的视频文件：" + fileName + "已经存在，直接播放之！");

                            context.startActivity(IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath));
                        }
                        // 目标文件在本地不存在或者未下载完全，则先下载、再播放
                        else {
                            Log.d(TAG, "点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");

                            // 启动短视频播放activity
                            Intent intent = IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context, ReceivedShortVideoHelper.getShortVideoDownloadURL(context, svURL, fileMd5), fileParentPath);
                            // The player gets the download URL and the folder where the file is
                            // expected to be saved.
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }
            // 名片消息
            else if (msg_type == 7) {
                // A meta of type 0 opens that user's info. Any other type builds a join-group code
                // from the meta uid and this message's sender id, then opens the join screen.
                ContactMeta meta = (ContactMeta) (clickedTheQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                if (meta != null) {
                    if (meta.getType() == 0) {
                        //点击名片，查看用户信息
                        QueryFriendInfo.gotoWatchUserInfo((Activity) context, meta.getUid(), null); // null表示verify不需要
                    } else {
                        //点击群名片
                        String groupSubCode = QRCodeScheme.constructJoinGroupCodeSubStr(meta.getUid(), entity.getSenderId());
                        context.startActivity(com.renvovan.rbchat.utils.IntentFactory.createJoinGroupIntent(context, groupSubCode, 1));
                    }
                }
            }
            // 位置消息
            else if (msg_type == 8) {
                // The location meta is passed to the viewer unchanged.
                LocationMeta meta = (LocationMeta) (clickedTheQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                if (meta != null) {
                    context.startActivity(com.renvovan.rbchat.utils.IntentFactory.createViewLocationActivityIntent(context, meta));
                }
            }
            // 红包消息
            else if (entity.getMsgType() == 3) {
                // This branch tests the message's own type rather than msg_type, and its text is
                // parsed as RedPacketMeta JSON.
                Activity activity = (Activity) context;
                RedPacketMeta packetMeta = RedPacketMeta.fromJSON(entity.getText());
                // A status of 1, or an outgoing packet with chat_type 0, opens the packet details
                // by id. Anything else shows the opening popup, centred over the activity's
                // content view.
                if (packetMeta.getStatus() == 1
                        || (entity.isOutgoing() && packetMeta.getChat_type() == 0)) {
                    PacketInfoActivity.Companion.startActivity(context, packetMeta.getReb_packet_id());
                } else {
                    //弹出红包框，打开红包
                    PacketPopup pop = new PacketPopup((Activity) context, entity);
                    pop.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                }
            }
            // 视频通话记录
            else if (msg_type == 9) {
                // Voip records are handled by onClickVoipRecordImpl, which does nothing but log
                // unless a subclass overrides it.
                VoipRecordMeta meta = (VoipRecordMeta) (clickedTheQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                if (meta != null) {
                    onClickVoipRecordImpl(meta);
                }
            }
            // 被引用的文本消息内容：点击时弹出一个Dialog来显示
            else if (clickedTheQuote && msg_type == 0) {
                // Only a non-empty quoted text opens the dialog, with emoticons replaced by 50 by
                // 50 images.
                if (!CommonUtils.isStringEmpty(entity.getQuote_content())) {
                    SpannableString sc = EmojiUtil.replaceEmoticons(context, entity.getQuote_content(), 50, 50, 0);
                    WidgetUtils.showWithDialog(context, "被引用的消息内容", sc);
                }
            }
        }
    }

    /**
     * 处理“视频通话消息”类型的点击事件。
     *
     * @param meta 视频通话记录元数据，不可能为null值
     */
    protected void onClickVoipRecordImpl(VoipRecordMeta meta) {
        // The default only logs a warning, so voip record taps do nothing unless a subclass
        // overrides this.
        Log.w(TAG, "请子类实现本方法，默人什么也不做！");
        // 具体的消息内容点击处理，由子类重写实现之
    }

    /**
     * 判断文件是否位于指定目录之下。
     */
    private static boolean isFileInsideDir(String dir, File f) {
        // Both paths are made canonical, which resolves ".." and symbolic links, before the prefix
        // test.
        try {
            // A null dir becomes the canonical path of the empty path, which is the current
            // working directory.
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            String path = f.getCanonicalPath();
            // A separator is added to the base before the test, so "/data/pics" does not accept
            // "/data/pics2/a.jpg" while "/data/pics/a.jpg" passes.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            Log.w(TAG, e);
            // Any IOException while resolving counts as outside, so the caller rejects the file.
            return false;
        }
    }

    /**
     * 父界面销毁时调用，释放语音播放资源。
     */
    public void forParentDestraoy() {
        // Must be called when the parent screen is destroyed; nothing in the adapter calls it
        // itself.
        voicePlayerWrapper.release();
    }

    /**
     * The position is set on every bind, like the content listener. Tapping one's own avatar
     * always opens UserActivity, while an incoming sender's page opens only when onlyChat is
     * false.
     */
    private class HeadIconOnClickListener implements View.OnClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message entity = getItem(position);
            if (entity.isOutgoing()) {
                Intent userIntent = new Intent(context, UserActivity.class);
                context.startActivity(userIntent);
            } else {
                if (!onlyChat)
                // 跳转到对方的用户信息展示页面
                    QueryFriendInfo.gotoWatchUserInfo((Activity) context, entity.getSenderId(), null);
            }

        }
    }

    /**
     * 发送失败时的重新发送点击事件监听器。
     */
    private class SendFailedImageOnClickListener implements View.OnClickListener {
        /**
         * Updated by getView only when the row has a failure icon, since that is the only case
         * where this listener exists.
         */
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Nothing happens for a null entity (beyond a log line) or for an incoming message;
            // outgoing ones ask for confirmation first.
            final Message entity = getItem(position);
            if (entity != null) {
                if (entity.isOutgoing()) {
                    new com.selsatec.android.widget.alert.AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.chat_resend_prompt_title))
                            .setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
                            .setPositiveButton(context.getResources().getString(R.string.general_ok), (dialog, which) -> {
                                // Runs only after the user confirms; cancelling closes the dialog
                                // and leaves the message as it is.
                                reSendImpl(entity);
                            }).setNegativeButton(context.getResources().getString(R.string.general_cancel), null)
                            .show();
                }
            } else {
                Log.w(TAG, "entity是null，消息重发不能继续哦。");
            }
        }
    }

    /**
     * "重发"事件处理实现。
     * <p>
     * 用户在“消息发送失败”时点击失败图标并确认重发时，调用此方法。
     *
     * @param existedMessage 要重发的消息
     */
    protected abstract void reSendImpl(Message existedMessage);

    /**
     * 通知记录集合数据变化处理（重写父类方法）。
     */
    @Override
    public void notifyDataSetChanged() {
        //调用父类实现
        super.notifyDataSetChanged();
    }

    /**
     * 仅通知数据变化，不滚动列表。
     */
    public void notifyDataSetChangedNotSelectLastLine() {
        // 调用父类实现
        super.notifyDataSetChanged();
    }

    /**
     * Called on each onScroll callback that finds the last row visible, which can be many times
     * while the list stays at the bottom; the default does nothing.
     */
    protected void onScrollToBottom() {
        // 通知列表正滚动到底部
    }

    @Override
    protected ArrayList<Message> createListData() {
        // The base adapter's data comes from the same observable that getItemViewType and getView
        // read through getChattingDatas.
        return getChattingDatas().getDataList();
    }

    /**
     * Supplied by the subclass; every position passed to getView and the listeners indexes into
     * this list.
     */
    protected abstract ArrayListObservable<Message> getChattingDatas();
}
