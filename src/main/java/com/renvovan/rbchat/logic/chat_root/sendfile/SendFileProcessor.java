/*
 * Sends a local file as a chat message to a friend, private, guest or group chat. doSend checks
 * the file, computes its MD5 off the UI thread behind a loading dialog, and then hands over to the
 * static doSendLogic. Callers may also use doSendLogic directly, for instance to forward a file.
 * doSendLogic refuses a file whose MD5 is already uploading and adds an outgoing file message to
 * the local chat list under a fresh fingerprint. It then either uploads the file and sends the
 * message from the upload's final callback, or, when forwarding, sends the message at once without
 * uploading.
 */
package com.renvovan.rbchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.network.http.bigfile.BigFileUploadManager;

import java.io.File;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 发送文件的处理器（封装发送时的业务逻辑，方便调用）。
 * 如果要发送文件消息，只需要new一个本类的对象，并调用doSend()方法即可。
 * .<br>
 * 主要解决的业务逻辑包括： （1）发送前的文件检查、（2）要发送的文件md5计算、
 * （3）将文件消息塞入本地聊天记录列表、（4）上传文件，（5）上传完成后发送文件消息给接收方。
 *
 */
public class SendFileProcessor {

	private final static String TAG = SendFileProcessor.class.getSimpleName();

	/**
	 * Used for the toasts and, through doSendLogic, as the Activity that sends the message, so it
	 * must be an Activity instance.
	 */
	private Context context;
	/**
	 * Compared against the Const.CHAT_TYPE_* values to pick which helpers record and send the
	 * message.
	 */
	protected String usedFor;
	protected String toId;
	protected String toName;
	private String filePath;
	
	/**
	 * 构造方法。
	 * 
	 * @param context 需要发送文件消息的目标聊天界面对应的activity实例
	 * @param usedFor 文件发送目标聊天类型，可用于这么几种
	 *            {@link Const#CHAT_TYPE_GROUP$CHAT}、
	 *            {@link Const#CHAT_TYPE_FREIDN$CHAT}、
	 *            {@link Const#CHAT_TYPE_GUEST$CHAT}、
	 *            {@link Const#CHAT_TYPE_PRIVATE$CHAT}
	 * @param toId 接收本处发送的目标ID
	 * @param toName 接收本处发送的目标name
	 * @param filePath 要发送文件的完整路径
	 */
	public SendFileProcessor(Context context, String usedFor, String toId, String toName, String filePath) {
		this.context = context;
		this.usedFor = usedFor;
		this.toId = toId;
		this.toName = toName;
		this.filePath = filePath;
	}

	/**
	 * 发送文件。
	 */
	public void doSend() {
		// The checks run synchronously on the caller's thread. Each failure has already shown its
		// own toast or dialog, so nothing more happens when this is false.
		boolean checkOk = beforeSend();
		if (checkOk) {
			final File fileToSend = new File(filePath);

			new DataLoadingAsyncTask<String, Integer, String>(context, "文件准备中，请稍候..") {
				@Override
				protected String doInBackground(String... params) {
					try {
						// Hashing reads every byte of the file, so it runs in the background. The
						// MD5 becomes the key for spotting a duplicate upload.
						return ToolKits.getFileMD5(filePath);
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					return null;
				}

				@Override
				protected void onPostExecuteImpl(Object result) {
					// A null result means hashing threw. The send is then cancelled with a warning
					// instead of going ahead without an MD5.
					if ((result != null) && (result instanceof String)) {
						String fileMD5 = (String) result;
						// 开始发送文件
						doSendLogic(context, false, toId, toName, usedFor, filePath, fileMD5);
					} else {
						WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
		}
	}

	/**
	 * 发送文件前的检查工作。例如文件是否存在、大小是否超限等，这些都是发送前的必要检查，放到本方法里。
	 * 
	 * @return true表示发送前的检测成功，否则失败
	 */
	public boolean beforeSend() {
		// Stays false unless every check passes, and also when an exception is caught.
		boolean validated = false;
		try {
			File fileToSend = new File(filePath);

			if (filePath == null || !fileToSend.exists()) {
				Log.w(TAG, "【SendFile】要发送的文件" + filePath + "不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
			} else if (fileToSend.isDirectory()) {
				Log.w(TAG, "【SendFile】要发送的" + filePath + "不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
			} else if (fileToSend.length() > 26214400L || fileToSend.length() <= 0) {
				Log.w(TAG, "【SendFile】要发送的文件" + filePath + "大小非法，(MAX=26214400字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送"
						+ CommonUtils.getConvenientFileSize(26214400.0, 0) + "的文件，本次发送已取消！");
			} else {
				validated = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}
		return validated;
	}

	/**
	 * 经过检查并获得MD5值有效的文件的发送处理逻辑。
	 * 
	 * @param context 需要发送文件消息的目标聊天界面对应的activity实例
	 * @param isForward 本文件是否为转发文件，转发文件无需上传
	 * @param toId 接收本处发送的目标ID
	 * @param toName 接收本处发送的目标name
	 * @param usedFor 文件发送目标聊天类型，可用于这么几种
	 *            {@link Const#CHAT_TYPE_GROUP$CHAT}、
	 *            {@link Const#CHAT_TYPE_FREIDN$CHAT}、
	 *            {@link Const#CHAT_TYPE_GUEST$CHAT}、
	 *            {@link Const#CHAT_TYPE_PRIVATE$CHAT}
	 * @param filePath 要发送文件的完整路径
	 * @param fileMd5 文件的MD5码
	 */
	public static void doSendLogic(Context context, boolean isForward, String toId, String toName, String usedFor,
			String filePath, String fileMd5) {
		// Passes a size of 0, so the size always comes from the file itself, and no observer.
		doSendLogic(context, isForward, toId, toName, usedFor, filePath, fileMd5, 0, null);
	}

	/**
	 * <b>通常需要过程状态回调被调用者、或需要自定义发送（或上传）逻辑时，请使用本方法。</b>
	 * <p>
	 * 经过检查并获得MD5值有效的文件的发送处理逻辑。
	 * 
	 * @param context 需要发送文件消息的目标聊天界面对应的activity实例
	 * @param isForward 本文件是否为转发文件，转发文件无需上传
	 * @param toId 接收本处发送的目标ID
	 * @param toName 接收本处发送的目标name
	 * @param usedFor 文件发送目标聊天类型，可用于这么几种
	 *            {@link Const#CHAT_TYPE_GROUP$CHAT}、
	 *            {@link Const#CHAT_TYPE_FREIDN$CHAT}、
	 *            {@link Const#CHAT_TYPE_GUEST$CHAT}、
	 *            {@link Const#CHAT_TYPE_PRIVATE$CHAT}
	 * @param filePath 要发送文件的完整路径
	 * @param fileMd5 文件的MD5码
	 * @param fileSize 文件大小（单位：字节），仅在无法从文件本身获得大小时使用
	 * @param observer 本次消息发送的过程（包括上传和发送）的被调用者，不需要监听过程状态时可传递null
	 */
	public static void doSendLogic(Context context, boolean isForward, String toId, String toName, String usedFor,
			String filePath, String fileMd5, long fileSize, Observer observer) {
		File file = new File(filePath);
		String fileName = file.getName();
		// For example, an existing 1000-byte file gives 1000 whatever was passed in. A path whose
		// file is missing or empty has length 0 and keeps the caller's fileSize, so a forwarded
		// file can still carry its size.
		fileSize = file.length() != 0 ? file.length() : fileSize;// 强制重新获取此文件的大小
		// Copied into a final local so the lambda below can capture it.
		final long finalFileSize = fileSize;

		// ************ 判断是否已有相同文件的上传任务
		if (!isForward) {
			// ** 以MD5码判断相同文件是否正在上传中，是则本次不再重复发送
			BigFileUploadManager fum = MyApplication.getInstance(context).getIMClientManager()
					.getBigFileUploadManager();
			// Duplicates are found by MD5, not by path, so the same content under another path is
			// also refused while its upload runs. Forwards skip this check because they upload
			// nothing.
			if ((fum != null) && (fum.isUploading(fileMd5))) {
				Log.d(TAG, "【大文件上传】要上传的大文件：" + filePath + "， 已存在相同的上传任务，本次任务没有继续！");
				WidgetUtils.showToast(context, "文件" + fileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
				return;
			}
		}

		// 本条消息的指纹码（消息唯一ID）
		String fingerPrint = Protocal.genFingerPrint();

		// ************ 首先将要发送的文件消息实体加入到聊天列表中
		FileMeta fm = new FileMeta(fileName, fileMd5, fileSize, filePath);
		// Stays null when usedFor matches none of the four chat types.
		Message mcd = null;

		if (Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
			mcd = ChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fingerPrint));
		if (Const.CHAT_TYPE_PRIVATE$CHAT.equals(usedFor))
			mcd = PrivateChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fingerPrint));
		else if (Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
			mcd = TChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fingerPrint));
		else if (Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
			mcd = GChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fingerPrint));

		// ************ 然后就是真正的“发送”逻辑了
		// 文件“发送”最终回调观察者（此观察者用于发送文件消息给接收方）
		final Observer finalSendObserver = (o, arg) -> {
			// 发送给接收方的FileMeta对象不带本地路径
			FileMeta fm1 = new FileMeta(fileName, fileMd5, finalFileSize, null);
			// Runs immediately for a forward, and otherwise from the upload's final callback. The
			// caller's observer is passed on to follow the message send, and context is cast to
			// Activity here.
			if (Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
				MessageHelper.sendFileMessageAsync((Activity) context, toId, fm1, fingerPrint, observer);
			else if (Const.CHAT_TYPE_PRIVATE$CHAT.equals(usedFor))
				PrivateMessageHelper.sendFileMessageAsync((Activity) context, toId, fm1, fingerPrint, observer);
			else if (Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
				TMessageHelper.sendFileMessageAsync((Activity) context, toId, toName, fm1, fingerPrint, observer);
			else if (Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
				GMessageHelper.sendFileMessageAsync((Activity) context, toId, fm1, fingerPrint, observer);
		};

		// ** 转发文件进入此分支
		if (isForward) {
			// No upload happens for a forward. The record gets secondary send status 3 and is
			// flagged as a forwarded outgoing message, and then the send observer is called
			// directly with null arguments, which its body does not read.
			mcd.setSendStatusSecondary(3);
			mcd.setForwardOutgoing(true);
			finalSendObserver.update(null, null);
		}
		// ** 上传文件，发送文件消息将在其最终的回调方法里去执行
		else {
			// SendFileHelper receives the local record and the send observer. The message reaches
			// the receiver only when the upload ends by calling that observer.
			SendFileHelper.processBigFileUpload(context, fileName, filePath, fileMd5, mcd, finalSendObserver);
		}
	}
}
