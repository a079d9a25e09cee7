/*
 * Previews a chosen image full-screen, lets the user send it, and offers static helpers that
 * compress, rename and queue outgoing image messages. When the send button fires, fireOpr calls
 * decreaseAndRenameSize, which writes the bitmap to the source file at the given quality.
 * renameUseMD5 then hashes that file's bytes, renames the file after the hash, and reports the new
 * name through an Observer that fireOpr uses to set processedFileName. doSendLogic then builds an
 * outgoing message with a fresh fingerprint and adds it to the data of the matching chat type. The
 * activity closes whether or not this succeeds.
 */
package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.ImageViewActivity;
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

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 大图预览并发送图片的界面实现类及发送图片的通用方法集合。
 * 
 */
public class PreviewAndSendActivity extends ImageViewActivity {
	
	private static final String TAG = PreviewAndSendActivity.class.getSimpleName();
	
	/** 发送前对图片进行质量压缩时使用的压缩质量 */
	private final int COMPRESS_QUALITY = 75;
	
	/** 预览大图并点击"发送"按钮后，返回的最终发送出去的文件名字 */
	private String processedFileName = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		this.setTitle($$(R.string.chat_sendpic_preview_and_send_title));
		
		// 显示底部按钮区域（默认是隐藏的）
		this.getFunctionBarLayout().setVisibility(View.VISIBLE);
		
		// 显示发送大图就按钮
		this.getFunctionButton1().setVisibility(View.VISIBLE);
		this.getFunctionButton1().setText(getString(R.string.chat_sendpic_image_view_sendpic));
		// 发送图片前没有必要将大图保存到本地相册
		mBtnSavePicToGalery.setVisibility(View.GONE);
	}
	
	@Override
	protected void fireOpr() {
		
		// 用于实现后续压缩合重命名等用于对入参对象数据的修改
		// 说明：因为java没有指针机制，只能通过一种引用传递机制
		//      来实现数据修改，而本例中科可以用Observable机制来
		//      实现此目的，且是一种松耦合式的实现
		Observer checker = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Runs synchronously inside renameUseMD5, before decreaseAndRenameSize returns, so
				// the name is set by the time it is read below; if the rename fails this is never
				// called.
				processedFileName = (String)arg;
			}
		};
		
		// mImageDataType selects how mImageDataSrc is read (0 as a path, 1 as a URI), and
		// mBmOriginalForView is the bitmap written out at quality 75.
		if(decreaseAndRenameSize(this, mImageDataType, mImageDataSrc , mBmOriginalForView,
				COMPRESS_QUALITY, checker))
		{
			// The short overload passes isReSend false, so this only adds the message to the
			// chat's UI data; mExData1 serves as the friend name and mExData2 as the chat type.
			doSendLogic(this, mExData1, mExData2, processedFileName);
		} else {
			WidgetUtils.showToast(this
					, $$(R.string.chat_sendpic_preview_and_send_compressfailed)
					, WidgetUtils.ToastType.WARN);
		}
		
		// Reached in both branches, so the preview closes even after the failure toast.
		this.finish();
	}
	
	/**
	 * 发送图片消息的逻辑实现.
	 * 图片的压缩和重命名都完成后，即可送入本方法来进行消息的发送.
	 * 
	 * @param context
	 * @param friend_name
	 * @param chatType
	 * @param fileName 图片压缩和重命名都完成后的文件的名字（注意不是全路径）。
	 */
	public static void doSendLogic(Context context, String friend_name, String chatType, String fileName)
	{
		// No guest message text and no Observer, so only the UI entry is created.
		doSendLogic(context, false, friend_name, null, chatType, fileName, null);
	}
	
	/**
	 * 发送图片消息的逻辑实现.
	 * 图片的压缩和重命名都完成后，即可送入本方法来进行消息的发送.
	 * 
	 * @param context
	 * @param isReSend true表示在生成消息界面数据的同时将图片消息真实发送出去（并重置二级发送状态），
	 *        false表示仅生成消息界面数据
	 * @param friend_name 好友的登陆名
	 * @param message 仅在匿名聊天中发送时使用
	 * @param chatType 由于无论是好友聊天还是陌生人聊天界面都会调用此方法，所以有处理
	 *    必须要靠此参数来判断并加以区别
	 * @param fileName 图片压缩和重命名都完成后的文件的名字（注意不是全路径）。
	 * @param checker 不为null时，会以生成的消息对象回调
	 */
	public static void doSendLogic(Context context, boolean isReSend, String friend_name, String message, String chatType, String fileName, Observer checker)
	{
		// 消息的指纹
		String fingerPrint = Protocal.genFingerPrint();
		
		// 生成图片消息对象
		Message entity = MessageExt.createChatMsgEntity_OUTGO_IMAGE(fileName, fingerPrint);
		
		// 重发时重置二级发送状态
		if(isReSend)
			entity.setSendStatusSecondary(0);
		
		// 生成好友聊天界面的图片消息数据
		if (Const.CHAT_TYPE_FREIDN$CHAT.equals(chatType)) {
			// 填充到UI界面显示的数据集合里
			ChatDataHelper.addChatMessageData_outgoing(context, friend_name, entity);
			// 正式发送图片消息
			if(isReSend)
				MessageHelper.sendImageMessageAsync((Activity)context, friend_name, fileName, fingerPrint, null);
		}
		// 生成陌生人聊天界面的图片消息数据
		else if (Const.CHAT_TYPE_PRIVATE$CHAT.equals(chatType)) {
			// 填充到UI界面显示的数据集合里
			PrivateChatDataHelper.addChatMessageData_outgoing(context, friend_name, entity);
			// 正式发送图片消息
			if(isReSend)
				PrivateMessageHelper.sendImageMessageAsync((Activity)context, friend_name, fileName, fingerPrint, null);
		}
		// 生成匿名聊天界面的图片消息数据
		else if (Const.CHAT_TYPE_GUEST$CHAT.equals(chatType)) {
			// 填充到UI界面显示的数据集合里
			TChatDataHelper.addChatMessageData_outgoing(context, friend_name, entity);
			// 正式发送图片消息
			if(isReSend)
				TMessageHelper.sendImageMessageAsync((Activity)context, friend_name, message, fileName, fingerPrint, null);
		}
		// 生成群聊界面的图片消息数据
		else if (Const.CHAT_TYPE_GROUP$CHAT.equals(chatType)) {
			// 填充到UI界面显示的数据集合里
			GChatDataHelper.addChatMessageData_outgoing(context, friend_name, entity);
			// 正式发送图片消息
			if(isReSend)
				GMessageHelper.sendImageMessageAsync((Activity)context, friend_name, fileName, fingerPrint, null);
		}

		// Unlike the Observer given to decreaseAndRenameSize, which gets a String file name, this
		// one gets the Message itself. It is called even when chatType matches none of the four
		// constants and no message was added.
		if(checker != null)
		{
			checker.update(null, entity);
		}
	}
	
	/**
	 * 压缩要发送的图片，并用压缩后文件内容的MD5码对其重命名。
	 * <p>
	 * 重要须知：本方法一定不能放在主线程中执行，否则会阻塞UI哦^_^
	 */
	public static boolean decreaseAndRenameSize(Context context, int imageDataType, String imageDataSrc, Bitmap selectedBitmap, int compressQuality, Observer checker)
	{
		// Stays false unless both the quality compression and the MD5 rename succeed.
		boolean ok = false;
		
		// A null bitmap returns false before any file is touched.
		if(selectedBitmap == null)
			return false;
		
		try
		{
			File savedPath=null;
			
			// imageDataType为0时imageDataSrc是文件路径
            if(imageDataType == 0) {
            	savedPath = new File(imageDataSrc);
            }
            // imageDataType为1时imageDataSrc是URI，需先转换成文件
            else if(imageDataType == 1) {
            	// A URI source is first resolved to a File, which then receives the compressed
            	// output.
            	savedPath = UriToFileHelper.uri2File(context, Uri.parse(imageDataSrc));
            }
            else {
            	// Any other type leaves savedPath null, which is logged below and gives false.
            	Log.w(TAG, "无效的imageDataType="+imageDataType);
            }
			
			if(savedPath != null)
			{
				// The bitmap is written to savedPath itself at compressQuality, so the later
				// rename moves that same file.
				if(BitmapHelper.saveBitmapToFile(selectedBitmap, compressQuality, savedPath))
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为："+compressQuality+", 临时文件保存路径是："+savedPath);
					
					// The same Observer is passed on, so the caller learns the final name only
					// through this step.
					if(renameUseMD5(context, savedPath, checker))
					{
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
						
						ok = true;
					}
					else
					{
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
					}
				}
				else
				{
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为："+compressQuality+", 将要保存路径是："+savedPath);
				}
			}
			else
			{
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath="+savedPath);
			}
		}
		catch (Exception e)
		{
			// Any exception from conversion, saving or renaming ends up here, and false is
			// returned.
			Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
		}
		
		return ok;
	}
	
	/**
	 * 给临时文件重命名：使用文件内容的MD5码来命名。
	 * <p>
	 * 注意：本方法中会处理读取临时文件的过程，并对临时文件进行重命名，所以一定不要再主线程中
	 * 执行，否则会阻塞UI哦^_^
	 * 
	 * @param tempFile 本地临时缓存的压缩后的文件
	 * @return
	 */
	private static boolean renameUseMD5(Context context, File tempFile, Observer checker)
	{
		boolean ok = false;
		File newFile = null;
		String newFileMD5 = null;
		
		try
		{
			// The whole file is read into memory to hash it, which is why OutOfMemoryError is
			// caught below.
			byte[] tempFileBytes = FileHelper.readFileWithBytes(tempFile);
			if(tempFileBytes == null)
				return false;
		
			// 1.生成临时文件数据的MD5
			newFileMD5 = getTempFileMD5(tempFileBytes);
			// A null hash means getTempFileMD5 caught an error, so ok stays false and the file
			// keeps its old name.
			if(newFileMD5 != null)
			{
				// 2.拼接新的文件用于接收压缩处理后的图片
				String newFileName = SendImageHelper.constructImageFileName(newFileMD5);
				try
				{
					// The new file sits in the same directory as the old one, so the rename stays
					// within one directory, and identical compressed contents always yield the
					// same name.
					newFile = new File(tempFile.getParent()+"/"+newFileName);
					
					// If the rename fails, false is returned before the Observer hears anything.
					if(!tempFile.renameTo(newFile))
						return false;
					
					// Only the bare file name is reported, not the full path.
					if(checker != null)
						checker.update(null, newFile.getName());
					
					ok = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "【SendPic】将临时文件"+tempFile+"重命名失败了，上传将不能继续！", e);
					
					try
					{
						// Attempts to remove a partially created target so no stray file remains
						// after a failed rename.
						if(newFile != null)
							newFile.delete();
					}
					catch(Exception ee)
					{}
				}
			}
		}
		catch(OutOfMemoryError e2)
		{
			// Needs the Context to warn the user, since an out-of-memory read aborts the upload.
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom), WidgetUtils.ToastType.WARN);
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", e2);
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		}
		
		return ok;
	}
	
	/**
	 * 获得指定字节数组的MD5码。
	 * 
	 * @param tempFileBytes
	 * @return 出错时返回null
	 */
	private static String getTempFileMD5(byte[] tempFileBytes)
	{
		String fileMD5 = null;
		
		try
		{
			// Any exception while hashing is logged, and null is returned instead of being thrown.
			fileMD5 = FileHelper.getFileMD5(tempFileBytes);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，"+e.getMessage(), e);
		}
		
		return fileMD5;
	}
	
}
