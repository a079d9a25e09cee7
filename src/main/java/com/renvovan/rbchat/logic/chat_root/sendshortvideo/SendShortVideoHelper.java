/*
 * Uploads a recorded short video through AWSS3Helper and keeps the chat Message's send status in
 * step with it. processShortVideoUpload first builds a listener. It then checks the upload
 * manager, a running upload for the same md5, null arguments and the local user, and fails through
 * the listener's onError when any check fails. Upload callbacks are routed into the listener,
 * which sets the message's secondary status and progress and notifies the file-status observer.
 * Once the video succeeds, the listener's hook uploads the first-frame thumbnail, updates the
 * message and then updates observerForFileUploadProcessOK.
 */
package com.renvovan.rbchat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rbchat.network.http.bigfile.BigFileUploadTaskListener;

import java.io.File;
import java.util.Observer;

/**
 * 发送短视频功能的辅助类。
 *
 */
public class SendShortVideoHelper
{
	public static final String TAG = SendShortVideoHelper.class.getSimpleName(); 
	
	public static void processShortVideoUpload(final Context context
            , final String videoFileName , final String videoFilePath , final String videoFileMd5
            , final Message entityInChatListView
            , final Observer observerForFileUploadProcessOK)
	{
		//************* 1、先创建出上传文件“视频”类型所需的接口监听对象
		final BigFileUploadTaskListener utl = new ShortVideoUploadTaskListenerForChat(context, entityInChatListView) 
		{
			// Runs after the video upload succeeds. The thumbnail has to exist already in the
			// preview directory, named like the video but with a .jpg extension, and it is
			// uploaded under a key built from that local name.
			@Override
			protected void notificateFileUploaedSucessObserver()
			{
				// 只有首帧上传真正开始后，状态更新才交由上传回调处理
				boolean willContinue = false;
				// willContinue becomes true just before the thumbnail upload starts, and from then
				// on the upload callbacks set secondary status 3 and notify. Otherwise the finally
				// block does so, which means a missing file, a missing user or an earlier
				// exception still leaves the message at status 3. After the finally block, the
				// optional done observer is updated with null arguments without waiting for the
				// thumbnail callbacks.
				try
				{
					//== 【1】开始上传首帧缩略图
					ReceivedShortVideoHelper.constructShortVideoThumbName_toServer(videoFileMd5);
                    String fileNameOfImg_Local = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoFileName);
                    File thumbFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + fileNameOfImg_Local);
					if(thumbFile.exists())
					{
						Log.i(TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（文件位置："
								+ thumbFile.getAbsolutePath() + "）");

                        if(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() == null)
                        {
                            Log.w(TAG, "【短视频上传-上传首帧预览图】localUser==null，本次上传没有继续【NO】!");
                        }
                        else
                        {
                            willContinue = true;
                            String keyToS3 = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.VIDEO_MESSAGE, fileNameOfImg_Local);
                            AWSS3Helper.uploadFile(context, thumbFile, keyToS3, new AWSS3Helper.Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（"+thumbFile.getAbsolutePath()+"）");
                                    // Thumbnail success and failure are handled alike, both
                                    // setting status 3, so a thumbnail failure never marks the
                                    // video message as failed.
                                    entityInChatListView.setSendStatusSecondary(3);
                                    notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
                                }

                                @Override
                                public void onFailure() {
                                    Log.w(TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（"+thumbFile.getAbsolutePath()+"）");
                                    entityInChatListView.setSendStatusSecondary(3);
                                    notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
                                }

                                @Override
                                public void onProgress(double progress) {

                                }
                            });
                        }
					}
					else
					{
						Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有继续【NO】!");
					}
				}
				catch(Exception e)
				{
					Log.w(TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因："+e.getMessage(), e);
				}
				finally
				{
					if(!willContinue)
					{
                        entityInChatListView.setSendStatusSecondary(3);
                        notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
					}
				}
				
				// 通知已上传成功消息的UI任务执行者（UI将在收到此通知消息后进行相关UI刷新，
				// 让用户知道本次上传任务已完成）
				if(observerForFileUploadProcessOK != null)
					observerForFileUploadProcessOK.update(null, null);
			}
		};
		
		//************* 2、开始实际的上传逻辑
		BigFileUploadManager fum = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
		if(fum != null)
		{
			// 防止短视频的发送按钮被重复点击，在此做一个“文件已经在上传”的判断，防止重复上传！
			if(fum.isUploading(videoFileMd5))
			{
				// The duplicate guard runs before the null checks and is keyed on the md5, so a
				// repeated send of the same file fails at once through onError.
				Log.w(TAG, "【短视频上传】要上传大文件："+videoFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
				utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
				return;
			}
			else
			{
				// All three identifiers are required; each rejection here reports -1 as error
				// code, chunk and chunks.
				if(videoFilePath == null || videoFileName == null || videoFileMd5 == null)
				{
					Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）!");
					utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
					return;
				}

				if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null)
				{
					Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");
					utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
					return;
				}

                // The video is stored under a key built from its file name rather than its md5.
                String keyToS3 = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.VIDEO_MESSAGE, videoFileName);
                AWSS3Helper.uploadFile(context, new File(videoFilePath), keyToS3, new AWSS3Helper.Callback() {
                    @Override
                    public void onSuccess() {
                        utl.onUploadSuccess(videoFileName, videoFileMd5, videoFilePath, -1, -1);
                    }

                    @Override
                    public void onFailure() {
                        utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                    }

                    @Override
                    public void onProgress(double progress) {
                        // Callback progress is scaled and truncated to a whole percent, so 0.456
                        // becomes 45; chunk values are always -1 in this file.
                        utl.onUploading(videoFileName, videoFileMd5, videoFilePath,(int)(progress*100), -1, -1);
                    }
                });
			}
		}
		else
		{
			// With no upload manager, the message is marked failed and a dialog asks the user to
			// restart the app.
			utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
			WidgetUtils.showWithDialog(context, "提示", "短视频上传失败，请重启APP后再试！");
		}
	}
	
	/**
	 * 聊天界面-短视频消息上传监听器逻辑实现类。<br>
	 *
	 *
	 */
	private static abstract class ShortVideoUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		/**
		 * The base listener keeps the context used to reach the status observer and the Message
		 * whose status fields it writes; subclasses supply only the success hook.
		 */
		protected Context context = null;
		protected Message entityInChatListView = null;
		
		public ShortVideoUploadTaskListenerForChat(Context context, Message entityInChatListView)
		{
			this.context = context;
			this.entityInChatListView = entityInChatListView;
		}
		
		@Override 
		public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks)
		{
            // With the -1 chunk values passed in this file, the log shows -2/-1.
            Log.d(TAG, "【短视频上传-onUploading-["+(chunk-1)+"/"+chunks+"]-%"+progress+"】"+fileName+",上传进度："+progress);

			entityInChatListView.setSendStatusSecondary(2);
			entityInChatListView.setSendStatusSecondaryProgress(progress);
			notificateStatusChangedObserver(fileName, fileMd5, filePath);	
		}

		@Override
		public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks)
		{
			Log.i(TAG, "【短视频上传-onUploadSuccess】"+fileName+", chunk/chunks="+(chunk-1)+"/"+chunks);

			// Progress is forced to 100 and observers are notified before the hook runs, so the UI
			// sees a finished video upload while the thumbnail step is still to come.
			entityInChatListView.setSendStatusSecondaryProgress(100);
			notificateStatusChangedObserver(fileName, fileMd5, filePath);
			notificateFileUploaedSucessObserver();
		}

		@Override
		public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks)
		{
            Log.w(TAG, "【短视频上传-onError】errorCode="+errorCode+",file="+fileName+", chunk/chunks="+(chunk-1)+"/"+chunks);
			
			// Unlike progress updates, an error also changes the main send status, to 2, alongside
			// secondary status 4.
			entityInChatListView.setSendStatusSecondary(4);
			entityInChatListView.setSendStatus(2);
			notificateStatusChangedObserver(fileName, fileMd5, filePath);
		}

		@Override
		public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks)
		{
            Log.i(TAG, "【短视频上传-onPause】"+fileName+", chunk/chunks="+(chunk-1)+"/"+chunks);
		}
		
		/**
		 * 文件状态发生改变（上传中、成功、失败等）时，通知观察者（一般是界面UI）。
		 *
		 */
		protected void notificateStatusChangedObserver(String fileName, String fileMd5, String filePath)
		{
			// The observer is fetched on every call, so whichever one is registered at that moment
			// receives an array of file name, md5 and path; with none registered, the change is
			// dropped.
			Observer o = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager().getFileStatusChangedObserver();
			if(o != null)
				o.update(null, new Object[]{fileName, fileMd5, filePath});
		}
		
		/**
		 * 所上传的文件真正上传成功（指从客户端角度看文件已完全上传完成）后，通知观察者。<br>
		 * 本方法由本类中的{@link #onUploadSuccess(String, String, String, int, int)}方法来调用。
		 *
		 * @see #onUploadSuccess(String, String, String, int, int)
		 */
		protected abstract void notificateFileUploaedSucessObserver();
	}
}
