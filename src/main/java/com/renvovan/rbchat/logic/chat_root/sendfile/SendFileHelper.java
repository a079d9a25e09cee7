/*
 * Lets a chat screen pick one local file, turn the picker's result into a local path, and pass
 * that path to video, image or plain-file sending; it also uploads large files to S3 and shows the
 * upload state on a chat message. openFileChooser starts the picker. The host's onActivityResult
 * then hands the result to onParantActivityResult, which either takes a path list or copies a
 * content Uri into private storage on a background task. Both routes end in sendFileImpl, which
 * chooses the sender by file extension. processBigFileUpload wraps a Message in a listener that
 * updates its status fields and notifies the upload manager's observer.
 */
package com.renvovan.rbchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selsatec.android.AndriodVersion;
import com.selsatec.android.FileHelperQ;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rbchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rbchat.network.http.bigfile.BigFileUploadTaskListener;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observer;

/**
 * 聊天中，选择本地文件并发送的助手类。
 */
public class SendFileHelper
{
    /**
     * Log tag shared by every method here and by the nested listener; the suffix from
     * AndriodVersion.QFlag() is fixed once, when the class loads.
     */
    public static final String TAG = "SendFileHelper"+AndriodVersion.QFlag();

    /**
     * 弹出文件选择对话框。
     *
     * @param parentActivity 父Activity
     */
    public static void openFileChooser(Activity parentActivity)
    {
        // Single-select picker that opens in the received-file folder; the host must pass this
        // same request code back into onParantActivityResult.
        new LFilePicker()
                .withActivity(parentActivity)
                .withRequestCode(ActivityRequestCode.CHOOSE_FILE_RESULT_FROM_ACTIVITY)
                .withMutilyMode(false)
                .withMyDefualtDir(ReceivedFileHelper.getReceivedFileSavedDir())
                .start();

    }

    /**
     * 父Activity中选择文件后的回调处理实现。
     * <p>
     * 重要说明：本方法在宿主Activity的onActivityResult()中进行调用，
     * 由此方法来进行用户选择的文件数据的处理，包括与Android Q及更高版本的适配。
     *
     * @param parentActivity 父Activity
     * @param requestCode 申请时传入的请求码
     * @param resultCode resultCode
     * @param data 由onActivityResult()回调方法原样传入
     * @param usedFor 文件发送的用途
     */
    public static void onParantActivityResult(Activity parentActivity, int requestCode, int resultCode, Intent data
            , String usedFor, String toId, String toName)
    {
        // A non-OK result, such as the user backing out of the picker, is only logged and nothing
        // is sent.
        if(resultCode != Activity.RESULT_OK)
        {
            Log.d(TAG, "【SendFile】requestCode = "+requestCode);
            Log.d(TAG, "【SendFile】resultCode = "+resultCode);
            Log.d(TAG, "【SendFile】data = "+data);
            return;
        }

        // "used"为"1"时表示返回的是Uri形式的文件，否则为文件选择器直接返回的文件路径
        if(data == null || !"1".equals(data.getStringExtra("used")))
        {
            // The outer branch is also entered when data is null, so that case is split off here
            // and only logged.
            if(data != null)
            {
                // Only the first path is used because the picker runs in single-select mode; a
                // missing or empty list ends the method without any message to the user.
                List<String> paths = data.getStringArrayListExtra("paths");
                if (paths != null && paths.size() > 0)
                {
                    String filePath = paths.get(0);
                    Log.i(TAG, "【文件选择(<Android Q)】选中了发送的文件"+filePath);

                    // A blank path stops the send with an error dialog before any file checks are
                    // made.
                    if (CommonUtils.isStringEmpty(filePath, true))
                    {
                        WidgetUtils.showWithDialog(parentActivity, parentActivity.getResources().getString(R.string.general_error)
                                , "无效的文件路径，本次发送未能继续！");
                        return;
                    }

                    // 检查需要发送的文件是否是图片：是，则按图片逻辑进行
                    if(isImageFile(FileHelper.getFileName(filePath)))
                    {
                        // 将原始文件拷贝到图片消息的临时处理目录
                        final String tempFilePath = SendImageWrapper.createTempImageFileLocation();
                        // A null temp location ends the send with the storage warning toast, and
                        // the original file is left untouched.
                        if (tempFilePath == null)
                        {
                            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error)
                                    , WidgetUtils.ToastType.WARN);
                            return;
                        }

                        // Starts as false so that an exception thrown by copyFile is handled as a
                        // failed copy and reaches the toast branch below.
                        boolean isCopyFinished = false;
                        try
                        {
                            isCopyFinished = FileHelper.copyFile(new File(filePath), new File(tempFilePath));
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        if(isCopyFinished)
                        {
                            Log.i(TAG, "【文件选择(<Android Q)】此次选择的文件是图片，它的原始路径是："+filePath+"，已成功复制到图片消息的临时处理路径："+tempFilePath+"。"
                                    +"即将进入图片消息的完整处理和发送逻辑。。。。");
                            // The image is sent from the temp copy, so later image processing
                            // works on the copy and not on the user's original file.
                            sendFileImpl(parentActivity, usedFor, toId, toName, tempFilePath);
                        }
                        else
                        {
                            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error)+"[copy faild!]",
                                    WidgetUtils.ToastType.WARN);
                        }
                    }
                    else
                    {
                        // Non-image files are sent straight from the path the picker returned,
                        // with no copy made.
                        sendFileImpl(parentActivity, usedFor, toId, toName, filePath);
                    }
                }
            }
            else
            {
                Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
            }
        }
        else if(data != null && data.getData() != null)
        {
            Uri uri;
            // Android 4.4及以后版本需获取持久化的Uri访问权限
            if (AndriodVersion.isAndroidKitKat_greater$equal())
            {
                uri = data.getData();
                // Only the read and write grant bits that the returned intent actually carries are
                // kept. For example, an intent granting only read gives takeFlags equal to
                // FLAG_GRANT_READ_URI_PERMISSION. takePersistableUriPermission throws a
                // SecurityException when the Uri offers no persistable grant.
                final int takeFlags = data.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                parentActivity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } else {
                // Below KitKat the Uri is used as it is, with no persistable permission taken.
                uri = data.getData();
            }

            // Name, type, size and modified time come from the Uri's metadata; a null result is
            // only logged.
            FileHelperQ.FileInfo fileInfo = FileHelperQ.getFileInfoByUri(parentActivity, uri);
            if(fileInfo != null)
            {
                Log.i(TAG, "通过Uri获取到了文件信息了，name="+fileInfo.getName()+"、type="+fileInfo.getType()
                        +"、size="+fileInfo.getSize()+"、lastModified="+fileInfo.getLastModified());

                // An empty name or a non-positive size is rejected with a dialog before the size
                // limit is checked.
                if(CommonUtils.isStringEmpty(fileInfo.getName(), true) || fileInfo.getSize() <= 0)
                {
                    WidgetUtils.showWithDialog(parentActivity, parentActivity.getResources().getString(R.string.general_error)
                            , "无效的文件名或大小，本次发送未能继续！");
                    return;
                }

                // The limit is 1024*1024*25 = 26,214,400 bytes. A 30,000,000-byte file is refused
                // here with a dialog that shows the limit in readable form.
                if(fileInfo.getSize() > 1024 * 1024 * 25 || fileInfo.getSize() <= 0)
                {
                    Log.w(TAG, "【SendFile】要发送的文件["+uri+"]大小非法，"
                            +"(MAX="+1024 * 1024 * 25+"字节)"
                            +"，本地发送没有继续！");
                    WidgetUtils.showWithDialog(parentActivity, "文件超限提示", "Uri指向的文件过大，当前允许最大发送"
                            + CommonUtils.getConvenientFileSize(1024 * 1024 * 25, 0)
                            + "，本次发送已取消！");
                    return;
                }

                // 文件可能较大，通过异步的方式将Uri文件复制到本地私有目录后再走后续的发送流程
                try
                {
                    // The copy runs on a DataLoadingAsyncTask2 that shows the loading text.
                    // doInBackground returns the target path, or null on any failure, and that
                    // value reaches onPostExecuteImpl.
                    new DataLoadingAsyncTask2<Uri, Integer, String> (parentActivity, "文件读取中，请稍候..")
                    {
                        @Override
                        protected String doInBackground(Uri... uris)
                        {
                            try
                            {
                                // Keeps only the last segment of the name reported by the
                                // provider, so "a/b/report.pdf" becomes "report.pdf".
                                String fileName = new File(fileInfo.getName()).getName();

                                // 本地应用私有存储目录中的复制目标路径
                                String receivedDir = ReceivedFileHelper.getReceivedFileSavedDirHasSlash();
                                // Plain files go into the same received-file folder the picker
                                // opens in; two files with the same name map to the same target
                                // path.
                                String copyToPath = receivedDir + fileName;

                                // 图片消息使用专用的临时处理目录
                                if (isImageFile(fileName)) {
                                    // Images get a fresh temp location instead, and the
                                    // containment check below is not applied to them.
                                    copyToPath = SendImageWrapper.createTempImageFileLocation();
                                }
                                else if (!isInsideDir(new File(receivedDir), new File(copyToPath)))
                                {
                                    // Reached when the target's canonical path falls outside the
                                    // received folder. For example, a name of ".." gives "dir/..",
                                    // which resolves to the parent folder; the send then stops
                                    // with only a log line.
                                    Log.w(TAG, "Uri文件的文件名["+fileInfo.getName()+"]无效，本次发送没有继续！");
                                    return null;
                                }

                                // Only the image branch can leave this null, when no temp image
                                // location could be created.
                                if(copyToPath == null)
                                {
                                    WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error)
                                            , WidgetUtils.ToastType.WARN);
                                    return null;
                                }

                                File copyToFile = new File(copyToPath);

                                // 私有目录中已存在同名且大小相同的文件时无需再次复制
                                boolean needCopy = !(copyToFile.isFile() && copyToFile.exists()
                                        && fileInfo.getSize() == copyToFile.length());
                                // needCopy is false only when a regular file already exists at the
                                // target and its length equals the reported size. For example, a
                                // 1,000-byte report.pdf already stored as 1,000 bytes is reused,
                                // while any size difference overwrites it. Modified times are
                                // logged but never compared.
                                Log.i(TAG, "Uri文件["+uris[0]+"]的是否已存在于私有目录？【"
                                        +(!needCopy) +"】，fileInfo.getSize()="+fileInfo.getSize()
                                        +"/copyToFile.length()="+copyToFile.length()+"、"
                                        +"fileInfo.getLastModified()="+fileInfo.getLastModified()
                                        +"/copyToFile.lastModified()="+copyToFile.lastModified());

                                if(needCopy)
                                {
                                    Log.i(TAG, "Uri文件["+uris[0]+"]需要复制，复制马上开始。。。。");

                                    // The start time is used only to log how long the copy took.
                                    long begin = System.currentTimeMillis();
                                    // Streams the Uri's content into the target file; a false
                                    // return becomes a null result, which leads to the failure
                                    // toast in onPostExecuteImpl.
                                    boolean copyResult = FileHelperQ.copyFile(uris[0], copyToFile);
                                    if(copyResult)
                                    {
                                        Log.i(TAG, "Uri文件["+uris[0]+"]复制到私有目录完成【成功】，"
                                                +"总耗时"+(System.currentTimeMillis() - begin)+"毫秒"
                                                +"，复制后的位置是：" + copyToPath);
                                        return copyToPath;
                                    }
                                    else
                                    {
                                        Log.i(TAG, "Uri文件["+uris[0]+"]复制到私有目录完成【失败】!");
                                        return null;
                                    }
                                }
                                else
                                {
                                    Log.i(TAG, "Uri文件["+uris[0]+"]无需复制，直接进入发送流程！");
                                    // The existing file is reused as is, and its path goes
                                    // straight to the send step.
                                    return copyToPath;
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception, including an IOException from resolving canonical
                                // paths in isInsideDir, is logged and gives a null result.
                                Log.w(TAG, e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecuteImpl(Object result)
                        {
                            // Receives what doInBackground returned: a String starts the send, and
                            // anything else shows a failure toast.
                            if(parentActivity != null)
                            {
                                if(result != null && result instanceof String)
                                {
                                    // 文件复制成功后发起发送
                                    String copyToPath = (String)result;
                                    sendFileImpl(parentActivity, usedFor, toId, toName, copyToPath);
                                }
                                else
                                {
                                    Log.w(TAG, "文件复制完成，但完成后的copyToPath==null，有可能是复制失败了！");
                                    WidgetUtils.showToast(context, "Uri文件数据读取失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                                }
                            }
                        }
                    }.execute(uri);
                }
                catch (Exception e)
                {
                    // Only failures in creating or starting the task land here; copy failures come
                    // back as a null result instead.
                    Log.w(TAG, e);
                    WidgetUtils.showWithDialog(parentActivity, parentActivity.getResources().getString(R.string.general_error)
                            , "Uri文件数据准备时出现异常，本次发送已取消！");
                    return;
                }
            }
            else
            {
                Log.w(TAG, "通过Uri获取到的Uri信息为null，发送没有继续！");
            }
        }
    }

    /**
     * Both paths are made canonical, so ".." parts and symbolic links are resolved before the
     * prefix comparison; an IOException from that step reaches the caller. The folder itself does
     * not count as inside, because its canonical path lacks the added separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling from matching: with base "/data/recv/", the path
        // "/data/recv2/x" fails the prefix test, while "/data/recv/x" passes.
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 执行实际的文件发送逻辑（按视频、图片或普通文件分别处理）。
     *
     * @param parentActivity 父Activity
     * @param filePath 要处理的文件完整路径
     */
    private static void sendFileImpl(Activity parentActivity, String useType, String toId, String nickName, String filePath)
    {
        // A null path is only logged and nothing is sent.
        if(filePath != null)
        {
            // 如果是视频文件，则使用短视频消息处理逻辑来处理
            String fileName = FileHelper.getFileName(filePath);
            // The type is decided by extension alone, and the video check runs first, so
            // "clip.MP4" goes to the short-video route.
            if (isVideoFile(fileName))
            {
                // The duration is read from the file itself and passed to the short-video
                // processor together with the path.
                long videoTimeMillis = ToolKits.getVideoDuration(filePath);
                new SendShortVideoProcessor(parentActivity, useType, toId, nickName, filePath, videoTimeMillis, false, false)
                        .doSend();
            }
            // 如果是图片文件，则按图片消息逻辑来处理
            else if (isImageFile(fileName))
            {
                // Images are not sent at once; a preview-and-send screen is opened for the file
                // instead.
                parentActivity.startActivity(
                        IntentFactory.createPreviewAndSendActivityIntent(parentActivity, 0, filePath, toId, useType));
            }
            // 其它文件类型则按普通文件消息处理流程来进行
            else
            {
                // Every other extension is sent as a plain file message through SendFileProcessor.
                new SendFileProcessor(parentActivity, useType, toId, nickName, filePath).doSend();
            }
        }
        else
        {
            Log.w(TAG, "无效的参数，filePath==null！");
        }
    }
    
    /**
     * 本地文件发送前需要处理的大文件上传实现。
     * 
     * <p>
     * 上传进度通过对应文件消息的状态来反映，并通知观察者以便实现对应的界面呈现。
     * 文件上传成功后，将通知observerForFileUploadProcessOK。
     * 
     * @param fileName 准备进行上传的文件的文件名
     * @param filePath 准备进行上传的文件的本地路径
     * @param fileMd5 上传文件的MD5字符串
     * @param message 本次上传对应的聊天消息实体对象
     * @param observerForFileUploadProcessOK 文件上传成功后需要通知的观察者
     */
    public static void processBigFileUpload(Context context, String fileName, String filePath, String fileMd5
            , Message message, Observer observerForFileUploadProcessOK)
    {
        // 构造大文件上传状态监听器
        BigFileUploadTaskListenerForChat utl = new BigFileUploadTaskListenerForChat(context, message)
        {
            // The only hook this subclass supplies: success is passed to the given observer with
            // null arguments, and a null observer is skipped.
            @Override
            protected void notificateFileUploadedSucessObserver()
            {
                if(observerForFileUploadProcessOK != null)
                    observerForFileUploadProcessOK.update(null,  null);
            }
        };

        // The manager comes from the app's IM client. When it is null, the message is marked
        // failed and a dialog asks the user to restart.
        BigFileUploadManager bfum = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
        if(bfum != null)
        {
            // 已存在相同文件的上传任务时不再重复上传
            if(bfum.isUploading(fileMd5))
            {
                // Uploads are de-duplicated by MD5: if the manager reports a running upload for
                // this MD5, the message is failed and no second upload starts.
                Log.w(TAG, "【大文件上传】要上传大文件："+filePath+"， "
                        +"已存在相同的上传任务，本次任务没有继续！");

                // The -1 values fill in errorCode, chunk and chunks because no chunk data exists
                // here; the listener logs chunk-1, so its log reads "-2/-1".
                utl.onError(fileName, fileMd5, filePath
                        , -1, -1, -1);
                return;
            }
            else
            {
                // All three values are needed: the path to read the file, and the name and MD5 to
                // build the remote key.
                if(filePath != null && fileName != null && fileMd5 != null)
                {
                    // An upload only starts when local user info is present; otherwise the message
                    // is marked failed.
                    if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
                    {
                        // The key is built from the MD5, an underscore and the file name under the
                        // LARGE_FILE type. For example, MD5 "abc" and name "a.zip" pass
                        // "abc_a.zip", so the same content under the same name always maps to the
                        // same key.
                        String remoteName = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.LARGE_FILE, fileMd5 + "_" + fileName);

                        // Each S3 callback maps to one listener method. Progress is a fraction
                        // that is multiplied by 100 and truncated, so 0.456 reports 45, and chunk
                        // values are always -1.
                        AWSS3Helper.uploadFile(context, new File(filePath), remoteName, new AWSS3Helper.Callback() {
                            @Override
                            public void onSuccess() {
                                utl.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
                            }

                            @Override
                            public void onFailure() {
                                utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
                            }

                            @Override
                            public void onProgress(double progress) {
                                utl.onUploading(fileName, fileMd5, filePath, (int) (progress*100), -1, -1);
                            }
                        });
                    }
                    else
                    {
                        Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
                        utl.onError(fileName, fileMd5, filePath
                                , -1, -1, -1);
                    }
                }
                else
                {
                    Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消（filePath="+filePath+", fileName="+fileName
                            +", fileMd5="+fileMd5+"）!");
                    utl.onError(fileName, fileMd5, filePath
                            ,  -1, -1, -1);
                }
            }
        }
        else
        {
            utl.onError(fileName, fileMd5, filePath
                    , -1, -1, -1);

            // The restart dialog appears only when the manager is missing, not for the other
            // failure paths.
            WidgetUtils.showWithDialog(context, "提示", "文件上传失败，请重启APP后再试！");
        }
    }

    /**
     * 根据文件名获得默认的文件图标资源。
     * 
     * @param fileName 文件名
     * @return 没找到此格式的默认文件图标时返回R.drawable.file_type_unknow
     */
    public static int getFileIconDrawableId(String fileName)
    {
        // The extension may be null here; that case falls through to the unknown icon.
        String exName = FileHelper.getFileExName(fileName);

        if(exName != null)
        {
            // Lowercased, so "Report.PDF" matches "pdf" and gets the PDF icon.
            exName = exName.toLowerCase();

            if ("xls".equals(exName) || "xlsx".equals(exName))
                return R.drawable.file_type_excel;
            else if ("gif".equals(exName))
                return R.drawable.file_type_gif;
            else if ("html".equals(exName) || "htm".equals(exName))
                return R.drawable.file_type_html;
            else if ("jpg".equals(exName) || "jpeg".equals(exName))
                return R.drawable.file_type_jpg;
            else if ("mp4".equals(exName))
                return R.drawable.file_type_mp4;
            else if ("pdf".equals(exName))
                return R.drawable.file_type_pdf;
            else if ("png".equals(exName))
                return R.drawable.file_type_png;
            else if ("ppt".equals(exName) || "pptx".equals(exName))
                return R.drawable.file_type_ppt;
            else if ("rar".equals(exName))
                return R.drawable.file_type_rar;
            else if ("txt".equals(exName))
                return R.drawable.file_type_txt;
            else if ("apk".equals(exName))
                return R.drawable.file_type_apk;
            else if ("doc".equals(exName) || "docx".equals(exName))
                return R.drawable.file_type_word;
            else if ("zip".equals(exName) || "7z".equals(exName) || "gz".equals(exName) || "tar".equals(exName))
                return R.drawable.file_type_zip;
        }

        // Any extension not listed above, and any missing extension, gets the generic unknown-file
        // icon.
        return R.drawable.file_type_unknow;
    }
    
    /**
     * 判断给定文件是否属于图片类文件。
     * 
     * @param fileName 待判断的文件名称
     * @return 是则返回true，否则返回false
     */
    public static boolean isImageFile(String fileName)
    {
        if(fileName != null)
        {
            // The match ignores case, so "Photo.JPG" counts as an image, while names such as .bmp
            // or .webp return false.
            String exName = FileHelper.getFileExName(fileName).toLowerCase().toLowerCase();
            
            return "gif".equals(exName)|| "jpg".equals(exName)
                || "jpeg".equals(exName) || "png".equals(exName);
        }
        
        return false;
    }
    
    /**
     * 判断给定文件是否属于视频类文件。
     * 
     * @param fileName 待判断的文件名称
     * @return 是则返回true，否则返回false
     */
    public static boolean isVideoFile(String fileName)
    {
        if(fileName != null)
        {
            // Only these six extensions count as video; "clip.MOV", for example, returns false and
            // is sent as a plain file.
            final String exName = FileHelper.getFileExName(fileName).toLowerCase();
            
            return "mpg".equals(exName) || "mpeg".equals(exName)
                || "3gp".equals(exName) || "mp4".equals(exName)
                || "avi".equals(exName) || "mpe".equals(exName);
        }
        
        return false;
    }
    
    /**
     * 聊天文件上传的任务监听器。
     */
    private static abstract class BigFileUploadTaskListenerForChat implements BigFileUploadTaskListener
    {
        /**
         * Used only to reach the application when looking up the upload manager for status
         * notices.
         */
        private Context context = null;
        /** 本次上传对应的聊天消息实体对象 */
        private Message entityInChatListView;

        public BigFileUploadTaskListenerForChat(Context context, Message entityInChatListView)
        {
            this.context = context;
            this.entityInChatListView = entityInChatListView;
        }

        /**
         * Each progress callback changes the message in place and then notifies; no thread switch
         * happens here, so the observer runs on the thread that made the callback.
         */
        @Override
        public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks)
        {
            // The chunk values shown here come from the caller; processBigFileUpload always passes
            // -1.
            Log.w(TAG, "【大文件上传-onUploading-["+(chunk - 1)+"/"+chunks+"]-%"+progress +"】"+fileName+",上传进度："+progress);

            // 变更本聊天消息的显示状态为“上传中”
            entityInChatListView.setSendStatusSecondary(2);
            // Progress is stored as the 0–100 value from the callback, so the message list can
            // show a percentage.
            entityInChatListView.setSendStatusSecondaryProgress(progress);

            this.notificateStatusChangedObserver(fileName, fileMd5, filePath);
        }

        @Override
        public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks)
        {
            Log.w(TAG, "【大文件上传-onUploadSuccess】"+fileName+", chunk/chunks="+(chunk - 1)+"/"+chunks);

            // 变更本聊天消息的显示状态为“上传成功”
            entityInChatListView.setSendStatusSecondary(3);
            // Progress is set to 100 on success whatever the last reported value was.
            entityInChatListView.setSendStatusSecondaryProgress(100);

            // The status observer runs before the success observer, so the list already shows
            // status 3 when the caller's follow-up starts.
            this.notificateStatusChangedObserver(fileName, fileMd5, filePath);

            this.notificateFileUploadedSucessObserver();

            Log.e(TAG, "TODO 【大文件上传成功了，该向对方发送文件消息了！！！！！！】");
        }

        @Override
        public void onError(String fileName, String fileMd5, String sourcePath, int errorCode, int chunk, int chunks)
        {
            Log.w(TAG, "【大文件上传-onError】errorCode="+errorCode+",file="+fileName+", chunk/chunks="+(chunk - 1)+"/"+chunks);

            // 变更本聊天消息的显示状态为“上传失败”
            entityInChatListView.setSendStatusSecondary(4);
            // 上传失败，将本消息的发送状态标识为发送失败
            entityInChatListView.setSendStatus(2);

            // Progress is not reset on error, so the last value stays on the message next to the
            // failed status.
            this.notificateStatusChangedObserver(fileName, fileMd5, sourcePath);
        }

        @Override
        public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks)
        {
            // A pause is only logged; the message's status and progress stay as they were.
            Log.w(TAG, "【大文件上传-onPause】"+fileName+", chunk/chunks="+(chunk - 1)+"/"+chunks);
        }
        
        /**
         * 文件上传状态变化通知。
         * 
         * @param fileName 文件名
         * @param fileMd5 文件MD5
         * @param sourcePath 文件本地路径
         */
        private void notificateStatusChangedObserver(String fileName, String fileMd5, String sourcePath)
        {
            // Notification is skipped when there is no upload manager or no status observer is
            // registered. The payload is {fileName, fileMd5, sourcePath}.
            final BigFileUploadManager bfum = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
            // The observer is looked up again on each call, so one set on the manager after an
            // upload starts still receives later updates.
            final Observer o = bfum != null ? bfum.getFileStatusChangedObserver() : null;
            if (o != null)
                o.update(null, new Object[]{fileName, fileMd5, sourcePath});
        }

        /**
         * 文件上传成功后的通知。
         */
        protected abstract void notificateFileUploadedSucessObserver();
    }
}
