/*
 * Prepares a recorded voice file for sending and puts the outgoing voice message into the chat it
 * belongs to. beforeSend checks that the temp file exists and is long enough, then renameUseMD5
 * renames it in place to duration_md5.amr and reports the new name through an Observer. doSend
 * keeps that name in a field and passes it to doSendLogic. doSendLogic plays the send prompt,
 * builds the message with a fresh fingerprint, stores it through the data helper for the chat
 * type, and, when asked, also starts the network send.
 */
package com.renvovan.rbchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.utils.PromtHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 本类封装了录音发送前(如md5计算及新文件名计算)和发送（含界面刷新处理）的业务逻辑，以便于各个调用入口都能直接使用.
 * <p>
 * 之所以要封装出来此类，是因为有多个界面都可以发送录音，且这属于“声音留言”消息的发送公用（或者说通用）的业务逻辑。
 */
public class SendVoiceProcessor
{
	/** for debug usage */
	private static final String TAG = "SendVoiceProcessor";
	
	private Context context = null;
	private String usedFor = null;
	private String friendUid = null;
	private String tempVoicePath = null;
	private long duration = 0L;

	/**
	 * Filled by the observer inside beforeSend, so it is set only when the rename succeeded;
	 * doSend reads it straight after.
	 */
	private String processedFileName = null;
	
	public SendVoiceProcessor(Context context, String usedFor, String friendUid, String tempVoicePath, long duration)
	{
		this.context = context;
		this.usedFor = usedFor;
		this.friendUid = friendUid;
		this.tempVoicePath = tempVoicePath;
		this.duration = duration;
	}

	/**
	 * 提交要处理的语音发送任务，调用本方法相当于语音发送操作生效 .
	 */
	public void doSend()
	{
		// 如果发送前的处理失败，就不继续了
		if(beforeSend(context, tempVoicePath, duration, SendVoiceHelper.MIN_DURATION_FOR_SEND, new Observer()
		{
			@Override
			public void update(Observable o, Object attachedFileName)
			{
				processedFileName = (String)attachedFileName;
			}
		}))
		{
			// The shorter overload is used, so the message is only stored and shown locally; no
			// network send starts here.
			doSendLogic(context, friendUid, usedFor, processedFileName);
		}
	}
	
	/**
	 * 【本方法为通用业务逻辑】如：录音在更改音频文件名后，调用本方法本地发送并调用发接口把文件真正发送出去。
	 * <p>
	 *
	 * @param context 用于本地化目中的sdcard目录路径时用
	 * @param usedFor 发送的语音留言消息是用于哪种功能？详见{@link Const#CHAT_TYPE_FREIDN$CHAT}等
	 * @param voiceFileName 要发送出去的文件名（除文件名外无路径）
	 */
	public static void doSendLogic(Context context, String friendUid, String usedFor, String voiceFileName)
	{
		// Same as the full overload with sendNow false, no guest uid and no observer.
		doSendLogic(context, false, friendUid, null, usedFor, voiceFileName, null);
	}
	
	/**
	 * 【本方法为通用业务逻辑】如：录音在更改音频文件名后，调用本方法本地发送并调用发接口把文件真正发送出去。
	 * <p>
	 *
	 * @param sendNow true表示要立即开发送（发到服务器），否则仅仅做本地界面上呈线，服务器实际发送在另一个地方后续触发
	 * @param context 用于本地化目中的sdcard目录路径时用
	 * @param usedFor 发送的语音留言消息是用于哪种功能？详见{@link Const#CHAT_TYPE_FREIDN$CHAT}等
	 * @param voiceFileName 要发送出去的文件名（除文件名外无路径）
	 */
	public static void doSendLogic(Context context, boolean sendNow, String friendUid, String guestUid, String usedFor, String voiceFileName,  Observer sendProcessedAndUploadBeginedObserver)
	{
		// 发送后的提示音
		PromtHelper.voiceSendPromt(context);

		// 本地发送并在界面上显示线消息
		String fingerPring = Protocal.genFingerPrint();
		// The local message and any network send are given the same fingerprint.
		Message cme = MessageExt.createChatMsgEntity_OUTGO_VOICE(voiceFileName, fingerPring);

		// Secondary send status 0 is set only when the send starts now; otherwise the message
		// keeps the status it was created with.
		if(sendNow)
			cme.setSendStatusSecondary(0);

		// usedFor picks one of four chat types; an unknown value leaves the message unstored and
		// unsent, though the prompt has played and the observer is still called.
		if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
		{
			ChatDataHelper.addChatMessageData_outgoing(context, friendUid, cme);

			// With sendNow, the context is cast to Activity, so callers passing true must pass an
			// Activity.
			if(sendNow)
				MessageHelper.sendVoiceMessageAsync((Activity)context, friendUid, voiceFileName, fingerPring, null);
		}
		else if(Const.CHAT_TYPE_PRIVATE$CHAT.equals(usedFor))
		{
			PrivateChatDataHelper.addChatMessageData_outgoing(context, friendUid, cme);

			if(sendNow)
				PrivateMessageHelper.sendVoiceMessageAsync((Activity)context, friendUid, voiceFileName, fingerPring, null);
		}
		else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
		{
			TChatDataHelper.addChatMessageData_outgoing(context, friendUid, cme);

			// Guest chat is the only branch that also passes guestUid.
			if(sendNow)
				TMessageHelper.sendVoiceMessageAsync((Activity)context, friendUid, guestUid, voiceFileName, fingerPring, null);
		}
		else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
		{
			GChatDataHelper.addChatMessageData_outgoing(context, friendUid, cme);

			if(sendNow)
				GMessageHelper.sendVoiceMessageAsync((Activity)context, friendUid, voiceFileName, fingerPring, null);
		}

		// The observer receives the Message entity itself, not the file name as in beforeSend.
		if(sendProcessedAndUploadBeginedObserver != null)
			sendProcessedAndUploadBeginedObserver.update(null, cme);
	}

	/**
	 * 本方法封装了录音留言发送前的md5文件名计算及新文件名计算的处理.
	 * 
	 * @param context 用于定位sdcard目中
	 * @param tempVoicePath 录音生成的临时文件路径
	 * @param duration 录音的时长，单位：毫秒
	 * @param minDuration 最短可发状态时长，单位为：秒。此默认值是：{@link SendVoiceHelper#MIN_DURATION_FOR_SEND}
	 * @param observer 携带结果数据（比如新的文件名）的回调接口，{@link Observer#update(java.util.Observable, Object)}的第二个参击会自动被调用，其中的第2个值（即：update的第2个参数）就保存了具体的数据（比如新文件名）
	 */
	public static boolean beforeSend(Context context, String tempVoicePath, long duration, long minDuration, Observer observer)
	{
		boolean ret = false;
		
		try
		{
			// A missing file and a too-short recording each show a toast and return false before
			// any renaming.
			if(tempVoicePath == null || !new File(tempVoicePath).exists())
			{
				Log.w(TAG, "【SendVoice】要发送的声音文件"+tempVoicePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists), WidgetUtils.ToastType.INFO);
				return false;
			}
			
			// duration值越大说明留言时长越长（单位：毫秒）
			if(duration / 1000 < minDuration)
			{
				// Integer division decides the check: 999 ms gives 0, below a minimum of 1, and is
				// rejected; 1500 ms gives 1 and passes.
				Log.w(TAG, "【SendVoice】要发送的声音文件"+tempVoicePath+"时长太短duration="+duration+"毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small), WidgetUtils.ToastType.INFO);
				return false;
			}
			
			 // 用文件的MD5加上语音的播放时长即可作为语音消息的文件名（这样即可保证最终文的唯一性，又能解决IM消息要包含语时的问题）
			ret = renameUseMD5(new File(tempVoicePath), duration, observer);
			
			// The rename result is the result of the whole method.
			if(ret)
			{
				Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
			}
			else
			{
				Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild), WidgetUtils.ToastType.INFO);
			}
		}
		catch(Exception e)
		{
			// Any exception becomes a failure toast and false.
			Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.INFO);
		}
		
		return ret;
	}
	
	/**
	 * 语音临时文件名MD5计算及新文件名计算的相关处理.
	 * 
	 * @param oldFileObj 录音生成的文件的File对像
	 * @param duration 录音的持续时长
	 * @param observer 携带结果数据（比如新的文件名）的回调接口，{@link Observer#update(java.util.Observable, Object)}的第二个参击会自动被调用，其中的第2个值（即：update的第2个参数）就保存了具体的数据（比如新文件名）
	 * @return true表示重命名成功，否则失败
	 */
	public static boolean renameUseMD5(File oldFileObj, long duration, Observer observer)
	{
		Throwable error = null;
		byte[] oleFileBytes = null;
		
		try
		{
			// 读取文件全部内容到内存，可能会有OOM
			oleFileBytes = FileHelper.readFileWithBytes(oldFileObj);
			// The whole file is read into memory to hash it; null contents stop the rename.
			if(oleFileBytes == null)
				return false;
			
			String md5 = getTempFileMD5(oleFileBytes);
			if(md5 == null) return false;
			
			// The name joins the duration in milliseconds and the MD5 of the content, e.g.
			// 3200_<md5>.amr, so identical recordings of the same length get the same name.
			String finalName = SendVoiceHelper.constructVoiceFileName(duration, md5);
			
			File newFile = null;
			try
			{
				// The new file stays in the temp file's directory; only the name changes.
				newFile = new File(oldFileObj.getParent()+"/"+finalName);
				if(!oldFileObj.renameTo(newFile))
					return false;

				// The observer is told only after a successful rename, and gets the bare file name
				// without a path.
				if(observer != null)
				{
					// 通知处理结果数据回调哪些相关方
					observer.update(null, newFile.getName());
				}
				return true;
			}
			catch(Exception e2)
			{
				Log.e(TAG, "【SendVoice】将临时文件"+oldFileObj+"重命名失败了，上传将不能继续！", e2);
			}

			// 重命名失败后，删除目标文件
			try
			{newFile.delete();}
			catch(Exception ee)
			{}
		}
		catch(Exception e)
		{
			error = e;
			Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", error);
		}
		catch(OutOfMemoryError oom)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
			// logged and turned into false.
			error = oom;
			Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", error);
		}
		
		return false;
	}
	
	/**
	 * 计算语音临时文件内容的MD5码.
	 * 
	 * @param fileBytes 文件byte内容
	 * @return MD5码，出错时返回null
	 */
	private static String getTempFileMD5(byte[] fileBytes)
	{
		try
		{
			// Any exception from the hash is logged and becomes null, which renameUseMD5 treats as
			// failure.
			String md5 = FileHelper.getFileMD5(fileBytes);
			return md5;
		}
		catch(Exception e)
		{
			Log.w(TAG, "【SendVoice】计算MD5码时出错了，"+e.getMessage(), e);
		}
		return null;
	}
}
