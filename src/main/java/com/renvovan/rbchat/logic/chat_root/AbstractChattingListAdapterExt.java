/*
 * Static helpers behind the chat list adapter: they pick a layout for each message content-type
 * code, fill that item's views from the message text, show quoted-message previews, and reflect
 * the secondary (file upload) send status. Plain content is shown as-is or after unwrapping a JSON
 * "text" field. Other types are parsed from JSON metadata (location, file, short video, contact
 * card, call record, red packet) or looked up as gift identifiers. Images load either through the
 * caller's AsyncBitmapLoader, whose completion callbacks call notifyDataSetChanged on the passed
 * adapter, or through Glide. The upload callbacks write new status codes back into the Message
 * entity, so the next bind of that row reads the updated state.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.RoundedBitmapDrawableUtility;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.leon.lfilepickerlibrary.utils.StringUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.logic.chat_root.impl.Quote4InputWrapper;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.RedPacketMeta;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;
import com.renvovan.rbchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.renvovan.rbchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 扩展了AbstractChattingListAdapter的相关功能提供的内部工具类。
 */
public class AbstractChattingListAdapterExt {
	/**
	 * Log tag shared by every warning and debug line in these helpers.
	 */
	private final static String TAG = "AbstractChattingListAdapterExt";

	/**
	 * 显示指定类型且是别人或是自己的消息View的预留方法。
	 *
	 * @param inflater  inflater对象
	 * @param contentType 需要显示的消息类型
	 * @param isMe 是自己（true）还是别人（false）的消息
	 * @return 显示对应的消息类型的View
	 */
	static View inflateChattingListItemView(LayoutInflater inflater, int contentType, boolean isMe)
	{
		// Any exception thrown while inflating is logged and turns into a null return, the same
		// result as an unknown type code.
		try
		{
			// Each content-type code maps to a pair of layouts where isMe picks the right-hand
			// (own) or left-hand variant, e.g. contentType 1 with isMe true gives the right image
			// layout; codes 90, 91 and 95 ignore isMe.
			switch (contentType)
			{
				// 文本消息
				case 0:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_text:R.layout.chatting_list_item_left_text, null);
				// 图片消息
				case 1:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_image:R.layout.chatting_list_item_left_image, null);
				// 语音消息
				case 2:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_voice:R.layout.chatting_list_item_left_voice, null);
				// 名片消息
				case 7:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_contact:R.layout.chatting_list_item_left_contact, null);
				// 文件消息
				case 5:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_file:R.layout.chatting_list_item_left_file, null);
				// 位置消息
				case 8:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_location:R.layout.chatting_list_item_left_location, null);
				// 短视频消息
				case 6:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_shortvideo:R.layout.chatting_list_item_left_shortvideo, null);
				// 音视频通话记录消息
				case 9:
					int layoutId = isMe?R.layout.chatting_list_item_right_voip:R.layout.chatting_list_item_left_voip;
					return inflater.inflate(layoutId, null);
				// Codes 90 and 95 share the same system-info layout.
				case 90:
					return inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
				// 已撤回的消息
				case 91:
					return inflater.inflate(R.layout.chatting_list_item_revoked, null);
				case 95:
					return inflater.inflate(R.layout.chatting_list_item_systeminfo, null);

				// 收礼物消息
				case 4: return inflater.inflate(isMe?R.layout.chatting_list_item_right_gift4get:R.layout.chatting_list_item_left_gift4get, null);
				// 送礼物消息
				case 30: return inflater.inflate(isMe?R.layout.chatting_list_item_right_gift4send:R.layout.chatting_list_item_left_gift4send, null);
				// 红包消息
				case 3:
					return inflater.inflate(isMe?R.layout.chatting_list_item_right_packet:R.layout.chatting_list_item_left_packet, null);
				// Unlisted codes fall out of the switch and return null, so the caller has to cope
				// with a null view.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * 根据已发出的图片或语音消息的二级发送状态（文件上传状态）刷新UI显示，
	 * 待上传的文件会在此处启动上传。
	 *
	 * @param context
	 * @param entity
	 * @param tvSendstatusSencondaryLayout
	 * @param tvSendstatusSencondaryHintView
	 * @param observerForImageAndVoiceUploadProcessOK
	 * @param msgType
	 */
	static void processImageOrVoiceMessageOfSentForGetView(final Context context,
														   final Message entity, final View tvSendstatusSencondaryLayout
			, final TextView tvSendstatusSencondaryHintView
			, final Observer observerForImageAndVoiceUploadProcessOK
			, final int msgType)
	{
		// Secondary status codes as handled here: 0 hides the progress area, 1 shows "pending" and
		// starts the upload, 2 shows "sending", 3 hides it, 4 shows "failed"; other values change
		// nothing.
		int ss2 = entity.getSendStatusSecondary();

		switch (ss2)
		{
			case 0:
				setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
				break;
			// Until the upload helper calls processing(), the status stays 1, so every bind of
			// this row in that window calls the upload helper again.
			case 1:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
						, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));

				// 文件名
				final String imageOrVoiceFileName = entity.getText();
				// 指纹码
				final String fingerPring = entity.getFingerPrintOfProtocal();
				// With no file name the pending hint is still shown, but no upload is started.
				if(imageOrVoiceFileName != null)
				{
					Message.SendStatusSecondaryResult callback = new Message.SendStatusSecondaryResult()
					{
						// Moving to status 2 here is what stops later binds from re-entering case
						// 1.
						@Override
						public void processing()
						{
							entity.setSendStatusSecondary(2);
							setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
									, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
						}
						// On success, status becomes 3, the hint area is hidden, and the observer
						// (if any) receives a null Observable and an Object[] of {file name,
						// fingerprint}.
						@Override
						public void processOk()
						{
							entity.setSendStatusSecondary(3);
							setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);

							// 图片或语音消息：原始文件已上传完成，通知观察者
							if(observerForImageAndVoiceUploadProcessOK != null)
								observerForImageAndVoiceUploadProcessOK.update(null, new Object[]{imageOrVoiceFileName, fingerPring});
						}
						// Failure writes secondary status 4 and main send status 2 but touches no
						// view; the failed hint appears when the row is next bound through case 4.
						@Override
						public void processFaild()
						{
							entity.setSendStatusSecondary(4);
							entity.setSendStatus(2);
						}
					};
					// 图片消息：上传图片文件
					if(msgType == 1)
					{
						// msgType 1 uploads through the image helper and 2 through the voice
						// helper; any other msgType builds the callback but starts nothing.
						SendImageHelper.processImageUpload(context, imageOrVoiceFileName, callback, false);
					}
					// 语音消息：上传语音文件
					else if(msgType == 2)
					{
						SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName, callback, false);
					}
				}
				break;
			// Already uploading: only the "sending" hint is shown, no new upload.
			case 2:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
						, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;
			case 3:
				setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
				break;
			case 4:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
						, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));
				break;
		}

	}

	/**
	 * Large-file variant driven by a progress bar instead of hint text; the progress value itself
	 * is kept on the entity.
	 */
	static void processBigFileMessageOfSentForGetView(final Message entity, final ChattingListViewHolder holder)
	{
		int ss2 = entity.getSendStatusSecondary();

		switch (ss2)
		{
			// Resetting progress to 0 here means a later upload of this entity starts the bar from
			// zero.
			case 0:
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			case 1:
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				break;
			// Shows the progress area and copies the entity's current progress into the bar.
			case 2:
				// 显示"发送中"
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// 显示进度
				holder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				break;
			// The final progress is written first, then the area is hidden and the stored progress
			// reset to 0.
			case 3:
				// 显示进度
				holder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				// 隐藏"已发送"
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			// Failure only hides the progress area; no failed text is set here.
			case 4:
				// 隐藏"发送失败"
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Short-video variant that reports progress as text in the hint view.
	 */
	static void processShortVideoMessageOfSentForGetView(final Message entity, final ChattingListViewHolder holder)
	{
		int ss2 = entity.getSendStatusSecondary();

		switch (ss2)
		{
			case 0:
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				holder.evSendstatusSencondaryHintView.setText("");
				break;
			case 1:
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// Pending shows "%0" before any progress arrives.
				holder.evSendstatusSencondaryHintView.setText("%0");
				break;
			case 2:
				// 显示"发送中"
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// 显示进度
				holder.evSendstatusSencondaryHintView.setText("%" + entity.getSendStatusSecondaryProgress());
				break;
			case 3:
				// 隐藏"已发送"
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				// Clearing the text keeps a stale percentage from showing when this row is reused.
				holder.evSendstatusSencondaryHintView.setText("");
				break;
			case 4:
				// 隐藏"发送失败"
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Passes a null hint, so only the layout visibility changes and the hint text is left as it
	 * was.
	 */
	static void setVisibleForImageAndVoiceMessageSecondaryProgress(View tvSendstatusSencondaryLayout, TextView tvSendstatusSencondaryHintView, boolean show)
	{
		setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, show, null);
	}

	/**
	 * Both views may be null and are then skipped; a null hint leaves the existing hint text in
	 * place.
	 */
	static void setVisibleForImageMessageSecondaryProgress(View tvSendstatusSencondaryLayout, TextView tvSendstatusSencondaryHintView, boolean show, String hint)
	{
		if(tvSendstatusSencondaryLayout != null)
		{
			if(show)
			{
				tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				tvSendstatusSencondaryLayout.setVisibility(View.GONE);
			}
		}

		if(tvSendstatusSencondaryHintView != null && hint != null)
		{
			tvSendstatusSencondaryHintView.setText(hint);
		}
	}

	/**
	 * 设置聊天消息item条目中的消息内容（对应类型为JSON的，则先转成contact等对象后再取相应的内容显示）。
	 *
	 * 注：此方法为了给AbstractChattingListAdapter使用，故设定为包访问权限。
	 *
	 * @param ctx 上下文对象
	 * @param myAdapter 对象，主要用于当如果是“图片消息”等多媒体内容时，异步加载数据时能够刷新列表以便显示加载的数据之用
	 * @param holder message item对应的对象view对象（相当于Adapter中的ViewHolder）
	 * @param chatType 聊天类型
	 * @param msgUid 对用户聊天而言，是对端用户的用户id；如果是群聊，则是群id。本参数目前只因“引用”要用到
	 * @param contentText 消息内容
	 * @param contentType 消息内容类型
	 * @param asyncBitmapLoader 异步加载Bitmap所需要使用到的对象，默认情况下can't be null
	 * @param isMe 该条消息是自己的还是对方的
	 * @param meta 被引用消息的元数据
	 */
	static void setChatMessageItemContentValue(Context ctx, BaseAdapter myAdapter
			, ChattingListViewHolder holder, int chatType, String msgUid
			, String contentText, int contentType, AsyncBitmapLoader asyncBitmapLoader
			, boolean isMe, QuoteMeta meta)
	{
		// 礼物消息（收礼物、送礼物）
		if(contentType == 4 || contentType == 30) {
			// Gift content is a gift identifier looked up in the gift catalogue;
			// getGiftsMeta(false) returns it whether or not it is loaded yet.
			GiftsMeta gm = GiftsProvider.getIntance().getGiftsMeta(false);

			if (gm.isHasLoaded()) { // 数据已加载，直接显示
				// When the catalogue is ready, the gift is rendered at once: code 4 (received)
				// shows its dialogue and code 30 (sent) its price, e.g. price 10 shows "10".
				final Gift gift = gm.getGift(contentText);

				if (gift != null) {
					GiftsMeta.showGiftDrawable(ctx, holder.mvContentIcon, gift.getRes_drawable_id());

					if (holder.mvContentDesc != null && contentType == 4) {
						holder.mvContentDesc.setText(gift.getRes_dialogue());
					}

					// Send:显示价格
					if (holder.mvContentDesc != null && contentType == 30) {
						holder.mvContentDesc.setText(String.valueOf(gift.getPrice()));
					}
				}

			} else { // 数据未被加载，异步加载完成后再显示
				// If the catalogue is not loaded, an async task loads it without a progress dialog
				// and the observer repeats the same rendering once it gets the loaded GiftsMeta as
				// arg.
				new GiftsProvider.LoadGiftsMetaAsyncTask(ctx).setShowProgress(false).execute(gm, new Observer() {

					@Override
					public void update(Observable o, Object arg) {
						GiftsMeta gm = (GiftsMeta) arg;
						final Gift gift = gm.getGift(contentText);

						if (gift != null) {

							GiftsMeta.showGiftDrawable(ctx, holder.mvContentIcon, gift.getRes_drawable_id());

							if (holder.mvContentDesc != null && contentType == 4) {
								holder.mvContentDesc.setText(gift.getRes_dialogue());
							}

							// Send:显示价格
							if (holder.mvContentDesc != null && contentType == 30) {
								holder.mvContentDesc.setText(String.valueOf(gift.getPrice()));
							}
						} else {
							// An identifier not found in the loaded catalogue only logs a warning;
							// the icon and description keep what they showed.
							Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
						}
					}
				});
			}
		}


		// Gifts were rendered before this switch; the cases below handle every other content type.
		switch (contentType)
		{
			// 文本消息：不用异步加载数据哦
			case 0:
				// Text content that parses as JSON with a non-empty "text" entry is shown as that
				// entry, e.g. {"text":"hi"} shows "hi"; non-JSON text or JSON without "text" is
				// shown raw.
				String tempContent3 = contentText;
				if (!TextUtils.isEmpty(tempContent3) && StringUtils.isJson(tempContent3)) {
					Map<String,String> modals = new Gson().fromJson(tempContent3,Map.class);
					if (null != modals && !TextUtils.isEmpty(modals.get("text"))) {
						tempContent3 = modals.get("text");
					}
				}
				//将消息内容中的表情字符串转换成表情图片之用哦
				SpannableString span = EmojiUtil.replaceEmoticons(ctx, tempContent3, 50, 50, 0);
				((TextView)holder.mvContent).setText(span);

				// Only text messages and the default case render a quote block.
				setChatMessageQuoteItemContentValue(ctx, holder, chatType, msgUid, meta);
				break;

				// 图片消息：异步加载数据哦
			case 1:
				// Image content is the image file name; the download URL is built from it and the
				// loader shows a cached bitmap or a default while fetching.
				if (contentText != null)// 内容可能为空
				{
					// 原始图片的下载URL
					String httpImageURL = SendImageHelper.getImageDownloadURL(ctx, contentText, false);
					// 加载图片（若已有bitmap的缓存则直接从该缓存显示之，否则新建异步任务来下载图片）
					loadImageForMessage(ctx, myAdapter, holder.mvContentIcon, httpImageURL, contentText, asyncBitmapLoader);
				}
				break;
				// 语音消息：不用异步加载数据哦
			case 2:
				// 在聊天消息的UI界面上显示时长（时长从语音文件名中解析得到）
				if (contentText != null)// 内容可能为空
				{
					// 从语音文件名中分解出时长
					int duration = SendVoiceHelper.getDurationFromVoiceFileName(contentText);
					((TextView) holder.mvContent).setText(String.valueOf(duration) + "''");
				}
				break;
				// 位置消息：异步加载数据哦
			case 8:
				// Location content is JSON; a null parse result leaves every view untouched.
				LocationMeta meta2 = LocationMeta.fromJSON(contentText);
				if (meta2 != null) {
					String servalLocationTitle = meta2.getLocationTitle();// 取位置标题
					String serverLocationDatetime = meta2.getLocationContent();// 取位置详细内容
					String servalPrewviewImgFileName = meta2.getPrewviewImgFileName();// 取位置预览图片文件名
					double servalLongitude = meta2.getLongitude();// 取位置的经度
					double servalLatitude = meta2.getLatitude();// 取位置的纬度
					// 给holder【设置】相应的UI显示内容
					((TextView) (TextView) holder.mvContent).setText(CommonUtils.isStringEmpty(servalLocationTitle, true) ? ctx.getResources().getString(R.string.general_location_desc) : servalLocationTitle);//
					// An empty detail text falls back to coordinates, e.g. longitude 116.4 and
					// latitude 39.9 give "经度:116.4 纬度:39.9".
					holder.mvContentDesc.setText(CommonUtils.isStringEmpty(serverLocationDatetime, true) ? "经度:" + servalLongitude + " 纬度:" + servalLatitude : serverLocationDatetime);

					String httpURL = null;// 用于“位置”消息类型的图片实际下载地址
					// A preview image file name, when present, gives the preview URL; otherwise
					// the URL is built from the coordinates.
					if (!CommonUtils.isStringEmpty(servalPrewviewImgFileName))
						httpURL = LocationUtils.getPreviewImageDownloadURL(ctx, servalPrewviewImgFileName, false);
					else
						httpURL = LocationUtils.getPreviewImageDownloadURL2(ctx, servalLongitude, servalLatitude);
					// 【图片】预览图真实下载（URL）地址
					Log.d(TAG, "[AAAAAAAAAAAA]httpURL=" + httpURL);

					// send
					if(isMe)
					{
						// 在“位置”UI中显示预览图
						loadPreviewImgForLocation(ctx, myAdapter, holder.mvContentIcon, httpURL, servalPrewviewImgFileName, asyncBitmapLoader);
					}
					// receive
					else
					{
						Glide.with(ctx).load(httpURL).placeholder(R.drawable.chatting_location_preview_default).into(holder.mvContentIcon);
					}
				}
				break;
				// "短视频"消息：预览图异步加载
			case 6:
				// Short-video content is JSON file metadata; a null parse result leaves the views
				// untouched.
				FileMeta meta4 = FileMeta.fromJSON(contentText);
				if(meta4 != null) {
					// 服务器端生成的"小视频"文件名
					String fileName = meta4.getFileName();

					// 文件md5码
					String fileMd5 = meta4.getFileMd5();
					// 显示时长（从文件名中解析得到）
					if(fileName != null)
						((TextView) holder.mvContent).setText(TimeToolKit.getMMSSFromSS(SendVoiceHelper.getDurationFromVoiceFileName(fileName)));
					// 小视频预览图文件名（本地SDK小视频预览图缓存文件夹中所用）
					String thumbImgName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
					// 图片预览图实际预览（URL）地址
					String httpImageThumbURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(ctx, thumbImgName, fileMd5);

					// The thumbnail is shown rounded with a 14dp radius and a white 1-pixel-wide
					// border value passed to the rounding utility.
					loadThumbImageForShortVideo(ctx, myAdapter, holder.mvContentIcon, httpImageThumbURL, thumbImgName, asyncBitmapLoader);
				}
				break;
			case 5:
				// File content is JSON metadata; the name is shown as the main text, the length as
				// a readable size (2 is passed as the precision argument), and the icon is chosen
				// from the file name.
				FileMeta meta3 = FileMeta.fromJSON(contentText);
				if(meta3 != null) {
					// 服务器端生成的"文件"文件名
					String fileName = meta3.getFileName();
					//文件md5码
					String fileMd5 = meta3.getFileMd5();
					// 文件长度
					long fileLength = meta3.getFileLength();

					((TextView) (TextView) holder.mvContent).setText(fileName);
					holder.mvContentDesc.setText(CommonUtils.getConvenientFileSize(fileLength, 2));
					holder.mvContentIcon.setImageDrawable(ctx.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));
				}
				break;

			// Contact-card content is JSON metadata; an empty nickname shows "未定义".
			case 7:
				// "名片"消息
				ContactMeta meta5 = ContactMeta.fromJSON(contentText);

				if (meta5 != null) {
					((TextView) (TextView) holder.mvContent).setText(CommonUtils.isStringEmpty(meta5.getNickName()) ? "未定义" : meta5.getNickName());// 消息内容摘要
					holder.mvContentDesc.setText("");// 直接隐藏之
					// 显示消息内容类型
					holder.ev_chatcontent_type_forContact.setText(
							meta5.getType()== 0?R.string.general_card_user_desc:R.string.general_card_group_desc);
					// Radius 0 and -1 make the head icon use the default resource for the card's
					// type.
					loadHeadIconForContact(ctx, meta5.getType(), meta5.getUid(), holder.mvContentIcon, 0, -1);
				}

				break;

			// Call-record content is JSON; voipType 0 uses the voice icon and any other value the
			// video icon.
			case 9:
				VoipRecordMeta meta6 = VoipRecordMeta.fromJSON(contentText);
				if(meta6 != null)
				{
					// 根据语音还是视频显示此消息的图标
					int iconId = meta6.getVoipType() == 0?R.drawable.chatting_voip_record_voice:R.drawable.chatting_voip_record_video;
					String note = null;
					int recordType = meta6.getRecordType();
					switch (recordType)
					{
						// 取消通话（根据isMe反向显示）
						case 0:
							// For received records the text is prefixed with "对方"; own records
							// show the plain cancel text.
							note = (isMe?"":"对方")+ctx.getResources().getString(R.string.voip_record_cancel_common);
							break;
						// 拒绝通话（根据isMe反向显示）
						case 1:
							note = (isMe?"":"对方")+ctx.getResources().getString(R.string.voip_record_reject_common);
							break;
						// 呼叫超时
						case 2:
							// Timeout reads the other way: own records prefix "对方" to the timeout
							// text, received ones use the second timeout text.
							note = isMe?"对方"+ctx.getResources().getString(R.string.voip_record_timeout_common):""+ctx.getResources().getString(R.string.voip_record_timeout2_common);
							break;
						// 通话时长
						case 3:
							// A zero or negative duration, like an unknown recordType, leaves note
							// null, so the content text is cleared.
							if(meta6.getDuration() > 0)
								note = MessageFormat.format(ctx.getResources().getString(R.string.voip_record_duration_common), TimeToolKit.getMMSSFromSS(meta6.getDuration()));
							break;
						default:
							// 未处理(也不应该出现在这里)
							break;
					}
					((TextView) (TextView) holder.mvContent).setText(note);
					holder.mvContentIcon.setImageDrawable(ctx.getResources().getDrawable(iconId));
				}
				break;

			// Red-packet content is JSON; only its notes are shown.
			case 3:
				RedPacketMeta meta7 = RedPacketMeta.fromJSON(contentText);
				if (meta7 != null) {
					Log.e("XX", "setChatMessageItemContentValue: redPacketMeta"+meta7.getNotes() );

					holder.tvRedPacket.setText(meta7.getNotes());
				}
				break;

			// Gift types were rendered before the switch, so here they only stop the default text
			// handling.
			case 4:
			case 30:
				// 礼物消息已在上方处理
				break;
			// Any other type is treated like text: a JSON "text" entry is unwrapped, emoticons are
			// converted, and the quote block is rendered.
			default:
				String content = contentText;
				if (!TextUtils.isEmpty(content) && StringUtils.isJson(content)) {

					Map<String,String> modals = new Gson().fromJson(content,Map.class);
					if (null != modals && !TextUtils.isEmpty(modals.get("text"))) {
						content = modals.get("text");
					}
				}
				SpannableString span1 = EmojiUtil.replaceEmoticons(ctx, content, 50, 50, 0);//将消息内容中的表情字符串转换成表情图片之用哦
				((TextView)holder.mvContent).setText(span1);


				setChatMessageQuoteItemContentValue(ctx, holder, chatType, msgUid, meta);
				break;

		}
	}

	/**
	 * 对于quote的聊天消息内容内容显示。
	 *
	 * @param ctx
	 * @param holder
	 * @param chatType
	 * @param msgUid
	 * @param meta
	 */
	static void setChatMessageQuoteItemContentValue(Context ctx, ChattingListViewHolder holder, int chatType, String msgUid, QuoteMeta meta){
		// Renders the quoted-message block; all its views are shared holder fields that may still
		// show a previous message, so every path sets visibility and text explicitly.
		try{
			// No quote or empty quoted content hides the block and clears the description.
			if(meta == null || CommonUtils.isStringEmpty(meta.getQuote_content())){
				holder.evQuoteLayout.setVisibility(View.GONE);
				// 清空被引用的消息的缩略内容显示，因为ListView在滚动时，View是可重复使用的哦
				holder.mvContentDesc.setText(null);
			}
			else{
				// 显示"quote"消息回顾
				holder.evQuoteLayout.setVisibility(View.VISIBLE);

				// 如果已撤回
				if(meta.getQuote_status() == 1){
					String note = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_revoked);

					holder.evQuoteContentIconLayout.setVisibility(View.GONE);
					holder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
					holder.mvContentDesc.setText(note);

					return;
				}


				// 消息内容的文本预览
				String rawText = MessageExt.parseMessageContentPreview(ctx,meta.getQuote_content(), meta.getQuote_type());
					// 如果被引用的消息不支持文本描述时，则用默认的
				if(CommonUtils.isStringEmpty(rawText))
					rawText = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unknow);

				// 被引用消息发送者的昵称（带冒号）
				String nickNameWithColon = Quote4InputWrapper.getQuoteNick(ctx, chatType, msgUid, meta.getQuote_sender_uid(), meta.getQuote_sender_nick());
				// A nickname gets ": " appended and prefixes the preview, e.g. nick "Ann" and
				// preview "hi" give "Ann: hi"; an empty nickname gives just "hi".
				nickNameWithColon = !CommonUtils.isStringEmpty(nickNameWithColon) ? (nickNameWithColon+": "):"";
				String finalContentText = nickNameWithColon+rawText;

				// 避免Holder重用时显示上一次的图片问题
				Glide.with(ctx).clear(holder.mvContentIcon);

				// Image and short-video quotes show only the nickname as text, since the thumbnail
				// carries the content; the other types show nickname plus preview.
				switch (meta.getQuote_type())
				{
					// 图片
					case 1:
						holder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
						// 显示缺省图片
						holder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
						// “视频逻辑类型”时才会显示此图标
						holder.evQuoteContentTypeIcon.setVisibility(View.GONE);
						// 显示消息内容
						holder.mvContentDesc.setText(nickNameWithColon);

						// ** 显示消息中携带的图片
						String content_image = meta.getQuote_content();
						// The quoted content is the image file name; Glide loads it with radius 5
						// and the default image as placeholder and error image.
						if(content_image != null) {
							// 原始图片的下载URL
							String httpImageURL = SendImageHelper.getImageDownloadURL(ctx, content_image, false);
							ImageCacheLoader.loadImgWithGlide(ctx, httpImageURL, content_image, holder.mvContentIcon
									, 5, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
						}

						break;
					// 语音
					case 2:
						holder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
						holder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_voice);
						// “视频逻辑类型”时才会显示此图标
						holder.evQuoteContentTypeIcon.setVisibility(View.GONE);
						// 显示消息内容
						holder.mvContentDesc.setText(finalContentText);
						break;
					// 短视频
					case 6:
						holder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
						holder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
						// “视频逻辑类型”的图标
						holder.evQuoteContentTypeIcon.setVisibility(View.VISIBLE);
						holder.evQuoteContentTypeIcon.setImageResource(R.drawable.chatting_msg_item_quote_shortvideo_play_icon);
						// 显示消息内容
						holder.mvContentDesc.setText(nickNameWithColon);

						// ** 显示视频预览图
						FileMeta meta4 = FileMeta.fromJSON(meta.getQuote_content());
						// Thumbnail name and URL are derived exactly as for a short-video message
						// row.
						if(meta4 != null) {
							// 服务器端生成的"文件"文件名
							String fileName = meta4.getFileName();
							//文件md5码
							String fileMd5 = meta4.getFileMd5();

							// 图片预览图文件名
							String thumbImgName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
							// 图片预览图实际预览（URL）地址
							String httpImageThumbURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(ctx, thumbImgName, fileMd5);

							ImageCacheLoader.loadImgWithGlide(ctx, httpImageThumbURL, thumbImgName, holder.mvContentIcon
									, 5, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
						}
						break;
					// 位置
					case 8:
						holder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
						holder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_location);
						// “视频逻辑类型”时才会显示此图标
						holder.evQuoteContentTypeIcon.setVisibility(View.GONE);
						// 显示消息内容
						holder.mvContentDesc.setText(finalContentText);
						break;
					// 文件
					case 5:
						holder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
						// “视频逻辑类型”时才会显示此图标
						holder.evQuoteContentTypeIcon.setVisibility(View.GONE);
						// 显示消息内容
						String fileName = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_filebad);
						// The file name defaults to the "bad file" text and is replaced from the
						// metadata when that parses; it is used only to choose the icon.
						FileMeta meta3 = FileMeta.fromJSON(meta.getQuote_content());
						if(meta3 != null) {
							// 服务器端生成的"文件"文件名
							fileName = meta3.getFileName();
						}

						holder.mvContentDesc.setText(finalContentText);
						holder.mvContentIcon.setImageDrawable(ctx.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));

						break;
					// 名片
					case 7:
						holder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
						// 头像显示缺省图片
						holder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
						// “视频逻辑类型”时才会显示此图标
						holder.evQuoteContentTypeIcon.setVisibility(View.GONE);
						// 显示消息内容
						holder.mvContentDesc.setText(finalContentText +" 未知用户");

						// The text starts as preview plus " 未知用户" and is replaced with the card's
						// nickname when one is present.
						ContactMeta meta5 = ContactMeta.fromJSON(meta.getQuote_content());
						if (meta5 != null) {
							String uid = meta5.getUid();
							String nick = meta5.getNickName();
							if(!CommonUtils.isStringEmpty(nick)) {
								holder.mvContentDesc.setText(finalContentText +" "+nick);
							}

							// Head icon radius 5 with the quote default image as fallback.
							loadHeadIconForContact(ctx, meta5.getType(), uid, holder.mvContentIcon, 5, R.drawable.chatting_msg_item_quote_default);
						}
						break;
					// 礼物
					case 4:
					case 30:
						// Gift quotes show text only.
						holder.evQuoteContentIconLayout.setVisibility(View.GONE);
						// 显示消息内容
						holder.mvContentDesc.setText(finalContentText);
						break;
					// 音视频通话记录
					case 9:
						// Call-record quotes show the "unsupported" text instead of a preview.
						holder.evQuoteContentIconLayout.setVisibility(View.GONE);
						holder.mvContentDesc.setText(ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported));
						Log.w(TAG, "不支持实时音视频聊天记录消息的引用和显示！");
						break;
					default:
						holder.evQuoteContentIconLayout.setVisibility(View.GONE);
						// 显示消息内容
						SpannableString span = EmojiUtil.replaceEmoticons(ctx, finalContentText, 50, 50, 0);//将消息内容中的表情字符串转换成表情图片之用哦
						// Remaining types show the preview with emoticons converted.
						holder.mvContentDesc.setText(span);
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception hides the whole quote block and clears its text, the same as having no
			// quote.
			holder.evQuoteLayout.setVisibility(View.GONE);
			// 清空被引用的消息的缩略内容显示，因为ListView在滚动时，View是可重复使用的哦
			holder.mvContentDesc.setText(null);

			Log.w(TAG, e);
		}
	}

	/**
	 * 【图片消息】异构图片对加载（即：本地图片与网络图片同时异步加载）。
	 * @param ctx 上下文对象
	 * @param myAdapter 对象，主要用于异步加载数据完成时能够刷新列表以便显示加载的数据之用
	 * @param imageView 图片显示对应的ImageView对象
	 * @param fileURLFromServer 文件将要从服务端下载的图片url（只在
	 *            本地文件不在时用到哦）
	 * @param fileNameFromLocal 文件在本地的文件名（可以据此在本地文件目录下找到预览/缩略图文件）
	 * @param asyncBitmapLoader 异步加载Bitmap所需要使用到的对象，默认情况下can't be null
	 */
	private static void loadImageForMessage(final Context ctx, final BaseAdapter myAdapter, final ImageView imageView, String fileURLFromServer, String fileNameFromLocal, final AsyncBitmapLoader asyncBitmapLoader)
	{
		// 【同步】加载之：
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, fileURLFromServer, fileNameFromLocal
				// 如果本地不存在图片，则采取imageview传来的url来下载该图片之用
				, new AsyncBitmapLoader.ImageCallBack()
				{
					// 当把图片从网络上异步加载完成时被回调
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						// 圆角显示图片
						toRound4ImageMessage(ctx, bitmap, imageView);

						// After the bitmap is set, the adapter is told to redraw so the row
						// reflects the loaded image.
						myAdapter.notifyDataSetChanged();
					}

					// A failed load shows the failure drawable in the same rounded style.
					@Override
					public void imageLoadFaild(ImageView imageView)
					{
						// 圆角显示图片
						toRound4ImageMessage(ctx, R.drawable.chatting_send_pic_faild ,imageView);
					}
				}, 450, 450);

		// 如果本地有预览图的异步加载缓存，则直接显示之
		if (bitmap != null)
			// 圆角显示图片
			toRound4ImageMessage(ctx, bitmap, imageView);
		else
			// 圆角显示图片
			toRound4ImageMessage(ctx, R.drawable.chatting_send_pic_defalt, imageView);
	}


	/**
	 * 加载ImageView中的本地图片显示
	 * @param context 上下文
	 * @param imageView 需要显示图片的控件
	 * @param gifUrl 网络图片的url
	 * @param imageName 本地缓存图片的文件名
	 */
	public static void loadImageForMessage(Context context, ImageView imageView, String gifUrl,String imageName){
		// Public variant that uses Glide only: a cached copy in the send-picture directory takes
		// priority over the network URL.
		String url = gifUrl;
		File cacheFile = new File(SendImageHelper.getSendPicSavedDirHasSlash() + imageName);
		// 从本地加载 缓冲图片
		if (cacheFile.exists()){
			// The local path replaces the URL, so the GIF check below runs against the file path.
			url = cacheFile.getPath();
		}
		// 判断是否是gif
		if (url.toUpperCase(Locale.ROOT).contains(".GIF"))
		{
			// Paths containing ".GIF" in any case load as animated GIF with every "th_" removed,
			// e.g. ".../th_a.gif" becomes ".../a.gif"; both branches request 450x450.
			Glide.with(context)
					.asGif()
					.load(url.replace("th_",""))
					.override(450, 450)
					.into(imageView);
		}else{
			Glide.with(context).load(url).override(450, 450).into(imageView);
		}


	}

	/**
	 * 加载图片消息的图片（本地存在缓存文件时优先使用本地文件）。
	 *
	 * @param context 上下文对象
	 * @param imageView 需要显示加载好的图片的ImageView对象
	 * @param message 图片消息
	 */
	public static void loadImage(Context context, ImageView imageView, Message message){
		// The message text is the image file name, used both for the download URL and the local
		// cache lookup.
		boolean isSender = message.isOutgoing();
		String imgName = message.getText();

		String httpUrl = SendImageHelper.getImageDownloadURL(context, imgName, false);
		loadImageForMessage(context, imageView, httpUrl, imgName);
	}

	public static void loadVideoThumb(Context context, ImageView imageView, Message message){
		// Video thumbnails always load from the derived URL through Glide, with the default
		// short-video thumbnail as the error image; unparseable metadata leaves the view
		// unchanged.
		FileMeta meta3 = FileMeta.fromJSON(message.getText());
		if(meta3 != null) {
			// 服务器端生成的"文件"文件名
			String fileName = meta3.getFileName();
			//文件md5码
			String fileMd5 = meta3.getFileMd5();

			// 图片预览图文件名
			String thumbImgName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
			// 图片预览图实际预览（URL）地址
			String httpImageThumbURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, thumbImgName, fileMd5);

			Glide.with(context)
					.load(httpImageThumbURL)
					.override(450, 450)
					.error(R.drawable.common_default_short_video_thumb_120dp_3x)
					.into(imageView);
		}
	}

	/**
	 * 加载短视频消息的预览图并显示出来（圆角显示）。
	 */
	private static void loadThumbImageForShortVideo(final Context ctx, final BaseAdapter myAdapter, final ImageView imageView, String fileURLFromServer, String fileNameFromLocal, final AsyncBitmapLoader asyncBitmapLoader)
	{
		// Short-video thumbnails use the same default image while loading and on failure, a 14dp
		// radius, a border width of 1 and the white colour resource.
		loadImageForCommon(ctx, myAdapter, imageView, fileURLFromServer, fileNameFromLocal, asyncBitmapLoader
				, R.drawable.common_default_short_video_thumb_120dp_3x, R.drawable.common_default_short_video_thumb_120dp_3x
				, 14, 1, R.color.white);
	}

	/**
	 * 从WWW上加载地址预览图资源并显示出来。
	 *
	 */
	private static void loadPreviewImgForLocation(final Context ctx, final BaseAdapter myAdapter, final ImageView imageView, String fileURLFromServer, String fileNameFromLocal, final AsyncBitmapLoader asyncBitmapLoader)
	{
		// Passing -1 for radius, border width and colour turns off rounding, so bitmaps are set
		// directly.
		loadImageForCommon(ctx, myAdapter, imageView, fileURLFromServer, fileNameFromLocal, asyncBitmapLoader
				, R.drawable.chatting_location_preview_default, R.drawable.chatting_location_preview_default, -1, -1, -1);
	}

	/**
	 * Shared loader: the synchronous result from the AsyncBitmapLoader is shown at once, and the
	 * callbacks handle a later network result; corners is in dp and converted to pixels before
	 * rounding.
	 */
	private static void loadImageForCommon( final Context ctx, final BaseAdapter myAdapter, final ImageView imageView
			, String fileURLFromServer, String fileNameFromLocal, final AsyncBitmapLoader asyncBitmapLoader
			, int defaultImageRes, int imgForFial, final int corners, final int borderWidth, final int borderColor)
	{
		// 【同步】加载之：
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, fileURLFromServer, fileNameFromLocal
				, new AsyncBitmapLoader.ImageCallBack()
				{
					// 当把图片从网络上异步加载完成时被回调
					@Override
					public void imageLoad(ImageView _imageView, Bitmap _bitmap)
					{
						// 如果"圆角大小"有指定，则显示圆角图片，否则直接设置图片Bitmap
						if(corners > 0)
							// 设置圆角图片
							RoundedBitmapDrawableUtility.toRound(ctx, _bitmap
								, _imageView, WidgetUtils.dip2px(ctx, corners)
								, borderWidth, borderColor);
						else
							_imageView.setImageBitmap(_bitmap);

						// The adapter redraw runs only after a successful asynchronous load.
						myAdapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView _imageView)
					{
						// imgForFial of -1 leaves the view as it is when a load fails.
						if(imgForFial != -1)
							// 圆角显示图片
							if(corners > 0)
								RoundedBitmapDrawableUtility.toRound(ctx
										, imgForFial, _imageView, WidgetUtils.dip2px(ctx, corners)
										, borderWidth, borderColor);
							else
								_imageView.setImageResource(imgForFial);
					}
				}
		);

		// 如果本地有预览图的异步加载缓存，则直接显示之
		if (bitmap != null)
		{
			// 如果"圆角大小"有指定，则显示圆角图片，否则直接设置图片Bitmap
			if(corners > 0)
				// 设置圆角图片
				RoundedBitmapDrawableUtility.toRound(ctx, bitmap
						, imageView, WidgetUtils.dip2px(ctx, corners)
						, borderWidth, borderColor);
			else
				imageView.setImageBitmap(bitmap);
		}
		else
		{
			// defaultImageRes of -1 leaves the view untouched while loading; with rounding on, the
			// rounded image is drawn from imgForFial, which both callers set equal to
			// defaultImageRes.
			if(defaultImageRes != -1) {
					// 圆角显示图片
					if(corners > 0)
						RoundedBitmapDrawableUtility.toRound(ctx
							, imgForFial, imageView, WidgetUtils.dip2px(ctx, corners)
							, borderWidth, borderColor);
					else
						imageView.setImageResource(defaultImageRes);
			}
		}
	}

	/**
	 * 名片消息中用户或群头像的显示（封装，统一当前界面中的头像显示风格哦）。
	 *
	 * @param ctx 上下文对象
	 * @param contactType 要显示的头像类型（0表示用户，其它表示群）
	 * @param imageName
	 *            用户或群的id
	 * @param imageView
	 *            在哪个view中显示头像
	 * @param iconRadiousSize 头像圆角大小
	 * @param customerDefaultHeadRes 默认头像资源，为-1时使用缺省资源
	 */
	private static void loadHeadIconForContact(Context ctx, int contactType, String imageName, ImageView imageView, int iconRadiousSize, int customerDefaultHeadRes)
	{
		// 清除老Contact头像（防止图片重绘bug）
		if(imageView != null){
			// Clearing first cancels any pending Glide load on this ImageView so it cannot
			// overwrite the new head icon.
			Glide.with(ctx).clear(imageView);
			if(contactType == 0){
				// Type 0 is a user avatar; -1 selects the chat-message default icon, and the
				// chosen default is shown immediately and used as the Glide fallback.
				int imageRes = customerDefaultHeadRes == -1?R.drawable.main_alarms_chat_message_icon:customerDefaultHeadRes;
				imageView.setImageResource(imageRes);
				// A null id keeps only the default icon and loads nothing.
				if(imageName != null)
					ImageCacheLoader.loadAvatarImgWithGlide(ctx,imageName, null,imageView, iconRadiousSize,imageRes,true,false);
			}
			else{
				// Any non-zero type is treated as a group; -1 selects the default group icon.
				int imageRes = customerDefaultHeadRes == -1?R.drawable.groupchat_groups_icon_default:customerDefaultHeadRes;

				imageView.setImageResource(imageRes);

				// The group image is loaded with the requested radius and the chosen default.
				if(imageName != null)
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(ctx),imageName,imageView,iconRadiousSize,false,imageRes);
			}
		}
	}

	/**
	 * 将图片呈现为《圆角缩略图》的style显示出来。
	 *
	 * @param ctx
	 * @param res
	 * @param imageView
	 */
	private static void toRound4ImageMessage(final Context ctx, final int res, final ImageView imageView)
	{
		// The drawable resource is converted to a Bitmap first; a null result leaves the view
		// unchanged.
		Bitmap icon = BitmapHelper.drawableToBitmap(ctx, res);
		if (icon != null)
			toRound4ImageMessage(ctx, icon, imageView);
	}

	/**
	 * 将图片呈现为《圆角缩略图》的style显示出来。
	 *
	 * @param ctx
	 * @param icon
	 * @param imageView
	 */
	private static void toRound4ImageMessage(final Context ctx, final Bitmap icon, final ImageView imageView)
	{
		// 设置圆角图片
		RoundedBitmapDrawableUtility.toRound(ctx, icon, imageView
				, WidgetUtils.dip2px(ctx, 14.0f)
				, 1
				, R.color.white);
	}


}
