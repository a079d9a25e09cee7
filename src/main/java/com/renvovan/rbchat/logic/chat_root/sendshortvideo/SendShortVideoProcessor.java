/*
 * Sends a recorded short video as a chat message. A caller builds SendShortVideoProcessor with the
 * recording's path, duration and target chat, then calls doSend, which may first ask the user to
 * confirm. doSendImpl then validates the file with beforeSend, hashes it off the main thread,
 * renames it by MD5 and duration, saves a first-frame thumbnail and hands off to doSendLogic.
 * doSendLogic stores the outgoing message locally for one of four chat types, then either uploads
 * the file before sending or, for forwards, sends the message at once. The static methods can also
 * be called without an instance.
 */
package com.renvovan.rbchat.logic.chat_root.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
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
 * Holds the parameters of one send; the fields are assigned only in the constructor, so each
 * recording needs its own processor.
 */
public class SendShortVideoProcessor
{
	/**
	 * Log tag shared by every log line in this class, including those in the anonymous task.
	 */
	private static final String TAG = SendShortVideoProcessor.class.getSimpleName();

    // 发送所需的参数
    private Context context = null;
    /**
     * Chat type; doSendLogic compares it against the four CHAT_TYPE constants in Const, and a
     * value matching none of them leaves the message entity null.
     */
    private String usedFor = null;
    private String toId = null;
    private String toName = null;
    /**
     * Path of the recorded file; the file is renamed in place after hashing, so this path no
     * longer exists once renameUseMD5 succeeds.
     */
    private String originalPath = null;
    /**
     * Duration in milliseconds; beforeSend rejects values under 1000, and renameUseMD5 builds it
     * into the new file name.
     */
    private long originalDuration = 0L;
    /**
     * When true, doSend shows a confirmation dialog first; the seven-argument constructor always
     * sets it to true.
     */
    private boolean needConfirm = true;
    /**
     * Chooses which of the two recording-complete messages the dialog shows.
     */
    private boolean reachedMaxRecordTime = false;

    public SendShortVideoProcessor(Context context, String usedFor, String toId, String toName, String originalPath, long originalDuration
            , boolean reachedMaxRecordTime)
    {
        // Defaults needConfirm to true, so callers of this form always get the confirmation
        // dialog.
        this(context, usedFor, toId, toName, originalPath, originalDuration, reachedMaxRecordTime, true);
    }

    public SendShortVideoProcessor(Context context, String usedFor, String toId, String toName, String originalPath, long originalDuration
            , boolean reachedMaxRecordTime, boolean needConfirm)
    {
        this.context = context;

        this.usedFor = usedFor;
        this.toId = toId;
        this.toName = toName;

        this.originalPath = originalPath;
        this.originalDuration = originalDuration;
        this.reachedMaxRecordTime = reachedMaxRecordTime;

        this.needConfirm = needConfirm;
    }

    /**
     * Entry point for an instance. It only checks that the path names an existing regular file,
     * then either prompts or sends directly; the size and duration checks happen later in
     * beforeSend.
     */
    public void doSend()
    {
        // ## 代码的健壮性检查及保护
        if (this.originalPath == null)
        {
            WidgetUtils.showWithDialog(context
                    , "友情提示"
                    , "无效的参数，短视频发送没有继续！");
            return;
        }

        File videoFile = new File(originalPath);

        // > 视频文件不存在或是一个文件夹
        if (!videoFile.exists() || videoFile.isDirectory())
        {
            WidgetUtils.showWithDialog(context
                    , "友情提示"
                    , "要发送的短视频不存在，请稍后再试！");
            return;
        }

        // Size text with two decimals, computed once before branching so that both message
        // variants can use it.
        String sizeDesc1 = CommonUtils.getConvenientFileSize(videoFile.length(), 2);
        // 最终的显示内容
        String resultInfo = reachedMaxRecordTime
                ?context.getString(R.string.the_current_recording,
                "10", sizeDesc1)
                :context.getString(R.string.the_current_recording2, sizeDesc1);

        // Without confirmation, the message text built above is never shown.
        if(needConfirm)
        {
            // Cancelling deletes the recording, and setCancelable(false) blocks dismissal by back
            // press, so the user must pick a button and the file is either sent or removed.
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.short_video_recording_complete_alert_title))
                    .setMessage(resultInfo)

                            // 单击确定按钮发送短视频！
                    .setPositiveButton(context.getResources().getString(R.string.general_ok), (dialog, which) -> {

                        // Runs from the dialog callback on the main thread; doSendImpl starts its
                        // own background task for the slow work.
                        doSendImpl();
                    })

                            // 取消
                    .setNeutralButton(context.getResources().getString(R.string.general_cancel), (dialog, which) -> {

                        // 取消时把录制的本地短视频文件也删除
                        FileHelper.deleteFile(originalPath);
                    })
                    .setCancelable(false)
                    .show();
        }
        else
        {
            doSendImpl();
        }

    }

    /**
     * Runs beforeSend first; when a check fails, beforeSend has already shown a message, so this
     * method simply does nothing.
     */
    private void doSendImpl()
    {
        if(beforeSend())
        {
            // 异步获取短视频文件的MD5值
            new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中，请稍候..")
            {
                @Override
                protected String doInBackground(String... args)
                {
                    try
                    {
                        // Hashing the whole file can be slow for large videos, which is why it
                        // runs in doInBackground while the loading dialog shows.
                        String md5 = ToolKits.getFileMD5(originalPath);
                        return md5;
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                        // Returning null sends onPostExecuteImpl down the MD5-failure branch.
                        return null;
                    }
                }

                @Override
                protected void onPostExecuteImpl(Object result)
                {
                    // result is null when hashing threw, so this test separates the success path
                    // from the failure path.
                    if(result != null && result instanceof String)
                    {
                        // The MD5 becomes part of the new file name and is also the upload-task
                        // key checked below, so a repeated send of the same content is detected by
                        // its content rather than its path.
                        String md5String = (String)result;

                        // 将待发送的临时文件按MD5码和时长重命名
                        File renamedFile = renameUseMD5(new File(originalPath), md5String, originalDuration);
                        // A null result means there was no MD5, the target name could not be
                        // built or the rename failed. Nothing has been stored or uploaded yet.
                        if(renamedFile == null)
                        {
                            Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");

                            WidgetUtils.showToast(context,
                                    "短视频文件重命名失败，请检查SD卡，发送已被取消！",
                                    WidgetUtils.ToastType.INFO);

                            return;
                        }

                        // 重命名OK后
                        Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

                        // 要发送的短视频文件解析出一些必要信息
                        String _destFileName = renamedFile.getName(); // 文件名处理
                        String _destFileFullNamePath = renamedFile.getAbsolutePath(); // 要发送的文件的目标路径
                        // From here on, the renamed path is the one used for the thumbnail, the
                        // upload and the message.
                        String sendFilePathAndName = _destFileFullNamePath;

                        // 已存在相同的上传任务时不再继续发送
                        BigFileUploadManager bigFileUploadManager = MyApplication.getInstance2().getIMClientManager()
                                .getBigFileUploadManager();
                        // A missing upload manager counts as no duplicate, so sending goes on.
                        boolean hasSameTask = bigFileUploadManager != null && bigFileUploadManager.isUploading(md5String);
                        if (hasSameTask)
                        {
                            Log.d(TAG, "【短视频上传】要上传的短视频：" + sendFilePathAndName + "，"
                                    + " 已存在相同的上传任务，本次任务没有继续！");

                            WidgetUtils.showToast(context,
                                    "文件" + _destFileName + "已经在发送中，无需重复发送！",
                                    WidgetUtils.ToastType.INFO);
                            // Returning here leaves the file under its renamed name and creates no
                            // message.
                            return;
                        }


                        // -------------------- 短视频预览图保存 --------------------
                        try
                        {
                            // -------------------- 短视频首帧预览图本地保存 --------------------
                            // 先对要录制的视频文件保存其首帧的预览图（后续如果该短视频文件正在接收中，
                            // 则预览图显示时，就显示该首帧，目的是让用户有正在接收的体验）
                            Bitmap srcImg = ToolKits.getFirstFrameForVideo(sendFilePathAndName);
                            // Thumbnail failures are only logged; the send below goes ahead in
                            // every case.
                            if (srcImg != null)
                            {
                                // 首帧获取成功，正式保存首帧的预览图
                                float decreaseToPercent = BitmapHelper.calculateBitmapDecreasePercent(srcImg, WidgetUtils.dip2px(MyApplication.getInstance2(), 160), WidgetUtils.dip2px(MyApplication.getInstance2(), 160));
                                Log.d(TAG, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> " + decreaseToPercent);
                                Bitmap bitmapThumbnail = BitmapHelper.decreaseBitmapSize(srcImg, decreaseToPercent, true);
                                if (bitmapThumbnail != null)
                                {
                                    // 正式保存本地短视频的首帧预览图哦
                                    String previewImgNameThumbNamed = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(_destFileName);
                                    // The thumbnail name is derived from the renamed video's name,
                                    // which ties the preview to that file.
                                    File smallTargetFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + previewImgNameThumbNamed);
                                    // Creates the preview directory on first use so that
                                    // saveBitmapToFile has somewhere to write.
                                    if (!smallTargetFile.getParentFile().exists())
                                        smallTargetFile.getParentFile().mkdirs();

                                    // Saved at quality 90; a false result is not logged and does
                                    // not stop the send.
                                    boolean OK = BitmapHelper.saveBitmapToFile(bitmapThumbnail, 90, smallTargetFile);
                                    if (OK)
                                        Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置：" + smallTargetFile.getAbsolutePath() + "）");
                                }
                                else
                                    Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + sendFilePathAndName + "的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
                            }
                            else
                                Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + sendFilePathAndName + "的首帧预览图保存失败！");
                        }
                        catch (OutOfMemoryError e)
                        {
                            // OutOfMemoryError is an Error, not an Exception, so it needs its own
                            // catch to keep a large frame from aborting the send.
                            Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + sendFilePathAndName + "的首帧图片尺寸压缩时OOM了", e);
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + sendFilePathAndName + "的首帧生成过程中出错了，原因：" + e.getMessage(), e);
                        }
                        // -------------------- 短视频首帧预览图本地保存 --------------------

                        // 实际的发送
                        doSendLogic(context, false, toId, toName, usedFor, sendFilePathAndName, md5String);
                    }
                    else
                    {
                        // Reached only when hashing failed; nothing has been renamed or stored at
                        // this point.
                        WidgetUtils.showToast(context,
                                "短视频的MD5码计算失败，发送已被取消！",
                                WidgetUtils.ToastType.WARN);
                    }
                }
            }.execute();
        }
    }

    /**
     * 发送一条短视频消息（真正的发送底层逻辑哦）.
     *
     * @param context 上下文
     * @param forward  true表示无需上传、直接发送消息，否则先上传文件
     * @param toId 接收方id
     * @param toName 接收方名称
     * @param usedFor 聊天类型
     * @param filePath 短视频文件路径
     * @param fileMd5 短视频文件的MD5码
     */
    public static void doSendLogic(Context context, boolean forward, String toId, String toName, String usedFor, String filePath, String fileMd5)
    {
        // Same as the eight-argument form, with no result observer.
        doSendLogic(context, forward, toId, toName, usedFor, filePath, fileMd5, null);
    }

    /**
     * 发送一条短视频消息（真正的发送底层逻辑哦）.
     *
     * @param context 上下文
     * @param forward  true表示无需上传、直接发送消息，否则先上传文件
     * @param toId 接收方id
     * @param toName 接收方名称
     * @param usedFor 聊天类型
     * @param filePath 短视频文件路径
     * @param fileMd5 短视频文件的MD5码
     * @param observer 消息发送结果的观察者
     */
    public static void doSendLogic(Context context, boolean forward, String toId, String toName, String usedFor, String filePath, String fileMd5, Observer observer)
    {
        // Name and size are read from the file on disk here, so filePath must already point at the
        // final, renamed file.
        File f = new File(filePath);
        final String _fileName = f.getName();
        final long _fileSize = f.length();
        // One fingerprint is shared by the locally stored entity and the network message, so the
        // later send result can be matched to the row shown in the chat.
        final String _fp = Protocal.genFingerPrint();

        // This FileMeta keeps the local path for the stored entity; the one sent over the network
        // inside sendObserver has a null path.
        FileMeta fm = new FileMeta(_fileName, fileMd5, _fileSize, filePath);

        // 生成消息实体
        Message chatEntity = null;
        // Each chat type has its own local store; the entity returned here is the one handed to
        // the upload and changed on the forward path.
        if (Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
        {
            // 本地存储并显示之
            chatEntity = ChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, _fp));
        }
        else if (Const.CHAT_TYPE_PRIVATE$CHAT.equals(usedFor))
        {
            // 本地存储并显示之
            chatEntity = PrivateChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, _fp));
        }
        else if (Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
        {
            // 本地存储并显示之
            chatEntity = TChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, _fp));
        }
        else if (Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
        {
            // 本地存储并显示之
            chatEntity = GChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, _fp));
        }


        // Effectively final copy, so the lambda and the branches below can use it.
        final Message finalChatEntity = chatEntity;
        // 消息发送后的后续处理
        Observer sendObserver = (observable, data) -> {

            // 提交给IM服务器发送

            // 加上MD5码
            FileMeta _fm = new FileMeta(_fileName, fileMd5, _fileSize, null);

            // The context is cast to Activity, so callers must pass an Activity; the guest branch
            // is the only one that also passes toName.
            if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
                MessageHelper.sendShortVideoMessageAsync((Activity)context, toId, _fm, _fp, observer);
            else if(Const.CHAT_TYPE_PRIVATE$CHAT.equals(usedFor))
                PrivateMessageHelper.sendShortVideoMessageAsync((Activity)context, toId, _fm, _fp, observer);
            else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
                TMessageHelper.sendShortVideoMessageAsync((Activity)context, toId, toName, _fm, _fp, observer);
            else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
                GMessageHelper.sendShortVideoMessageAsync((Activity)context, toId, _fm, _fp, observer);
        };

        // Normal sends upload first and let processShortVideoUpload trigger sendObserver; when
        // forward is true, the upload is skipped, as the parameter doc describes.
        if (!forward)
        {
            // 先上传短视频文件，再通过sendObserver发送消息
            SendShortVideoHelper.processShortVideoUpload(context, _fileName, filePath, fileMd5, finalChatEntity, sendObserver);
        }
        else
        {
            // 重置为发送中状态
            finalChatEntity.setSendStatusSecondary(3); // 发送中
            // On a forward, this code itself sets the secondary status to 3 (marked as sending)
            // and the forward flag, then calls sendObserver synchronously.
            finalChatEntity.setForwardOutgoing(true);

            // 直接发送消息
            sendObserver.update(null, null);
        }
    }

    /**
     * 发送前的检查处理.
     *
     * @return true表示检查通过，否则不通过
     */
    public boolean beforeSend()
    {
        // Each rejecting branch shows its own message and returns false; only the final else sets
        // this to true.
        boolean isValide = false;
        try
        {
            // > 视频文件不存在
            File videoFile = new File(originalPath);
            // The checks run in a fixed order (existence, directory, size, duration), so the first
            // failing rule decides which message the user sees.
            if (originalPath == null || !videoFile.exists())
            {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"不存在，本地发送没有继续！");

                // 给个提示
                WidgetUtils.showToast(context,
                        "短视频文件不存在，发送已被取消！",
                        WidgetUtils.ToastType.WARN);
                return false;
            }
            // > 视频文件是一个文件夹(乱秀的吧！)
            else if(videoFile.isDirectory())
            {
                Log.w(TAG, "【SendShortVideo】要发送的"+originalPath+"不是文件，本地发送没有继续！");

                // 给个提示
                WidgetUtils.showToast(context,
                        "不是文件，发送已被取消！",
                        WidgetUtils.ToastType.WARN);
                return false;
            }
            else if(videoFile.length() > 209715200L || videoFile.length() <= 0)
            {
                // 209715200 bytes is 200 × 1024 × 1024; a zero-length file also fails this test.
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"大小非法，(MAX=209715200"
                        +"字节)，本地发送没有继续！");

                // 提示：文件过大！
                WidgetUtils.showWithDialog(context
                        , "文件超限提示"
                        , "文件过大，当前允许最大发送"
                        + CommonUtils.getConvenientFileSize(209715200.0, 0)+"的短视频，本次发送已取消！");

                return false;
            }
            else if(originalDuration / 1000 < 1)
            {
                // Integer division means 999 ms gives 0 and is rejected, while 1000 ms gives 1 and
                // passes.
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"时长太短duration="+originalDuration
                        + "毫秒(MIN=1秒)，本地发送没有继续！");

                // 给个提示
                WidgetUtils.showToast(context,
                        "视频时间太短，发送已被取消！",
                        WidgetUtils.ToastType.INFO);
                return false;
            }
            else
            {
                // OK
                isValide = true;
            }
        }
        catch (Exception e)
        {
            // Any exception raised during the checks is reported as a generic failure and blocks
            // the send.
            Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);

            // 错误提示
            WidgetUtils.showToast(context,
                    "短视频文件发送失败，请重试！",
                    WidgetUtils.ToastType.INFO);
            return false;
        }

        return isValide;
    }

    /**
     * 将给定的File根据其MD5和时长信息进行重命名.
     *
     * @param originalFile 原文件
     * @param md5String 文件的MD5码
     * @param originDuration 视频时长（毫秒）
     * @return 重命名后的新File对象实例，md5String为null时返回null
     */
    public static File renameUseMD5(File originalFile, String md5String, long originDuration)
    {
        // Returns null on every failure: a null MD5, a failed rename, or an exception in either
        // try block.
        File oldFile = originalFile;
        File newFile = null;

        if(md5String != null)
        {
            try
            {
                // 使用MD5码和视频时长构造标准化的文件名
                String targetFileName = ReceivedShortVideoHelper.constructShortVideoFileName(
                        originDuration, md5String);

                try
                {
                    // The target stays in the original's directory, so renameTo only changes the
                    // name within one folder.
                    newFile = new File(originalFile.getParent() + "/" + targetFileName);
                    // If renameTo reports failure, null is returned; otherwise the target File.
                    if (!oldFile.renameTo(newFile))
                        return null;
                    // On success the caller must use this File, because the original path no
                    // longer exists.
                    return newFile;
                }
                catch (Exception e)
                {
                    // After this log entry, control falls through to the cleanup below, which
                    // deletes both the original and the target file before returning null.
                    Log.e(TAG, "【SendShortVideo】将临时文件" + oldFile
                            +"重命名失败了，上传将不能继续！", e);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，" + e.getMessage() + "，上传将不能继续！", e);
                // newFile is still null here because the name could not be built, so null is
                // returned and no file is deleted.
                return newFile;
            }

            // Reachable only after an exception in the inner try, since both of its normal paths
            // return.
            try
            {
                // 重命名失败了也要删除临时创建的文件
                newFile.delete();
                oldFile.delete();
            }
            catch (Exception e){}
            return null;
        }

        // Reached only when md5String is null, and newFile is still null at that point.
        return newFile;
    }



}
