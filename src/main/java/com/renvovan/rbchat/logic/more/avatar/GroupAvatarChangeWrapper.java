/*
 * Lets a user replace a group's avatar by taking a photo or picking one from the gallery, cropping
 * it, uploading it to S3 and then registering it with the app server. A tap on the avatar panel
 * opens a bottom popup menu. The camera or picker result comes back through
 * onParantActivityResult, which the host activity must forward, and that result starts a crop into
 * one shared temp file. The crop result is compressed, size-checked, hashed and uploaded. After
 * the server confirms, the observer is notified and the temp file is moved into the avatar cache
 * under an MD5-based name.
 */
package com.renvovan.rbchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selsatec.android.AndriodVersion;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.FileHelperQ;
import com.selsatec.android.OpenFileUtil;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.AWSS3Helper;

import java.io.File;
import java.io.IOException;
import java.util.Observer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 更换群头像的包装类：
 * 从相机拍照或从相册选择图片，裁剪后上传。
 */
public class GroupAvatarChangeWrapper {
    /**
     * The tag carries the Android Q flag, so log lines from the Q and pre-Q copy paths can be told
     * apart.
     */
    private static final String TAG = GroupAvatarChangeWrapper.class.getSimpleName() + AndriodVersion.QFlag();

    /**
     * Shown when no temp path could be built; the "[2]" and "[3]" suffixes added later mark which
     * gallery-copy step failed.
     */
    private static final String HINT_FOR_SDCARD_ERROR = "Your sdcard has problems, please try again!";

    // 头像最终被要求的大小像素宽度
    private static final int AVATAR_SIZE = 640;

    /**
     * These three request codes are matched in onParantActivityResult's switch, so they must not
     * clash with other codes the host activity forwards there.
     */
    private static final int TAKE_BIG_PICTURE = 991;    // 调用系统照相机 // 拍照获取图片
    private static final int CHOOSE_BIG_PICTURE2 = 996; // 调用系统相册 // 选择图片
    private static final int CROP_BIG_PICTURE = 993;        // 调用系统切图

    // 更换头像的弹出菜单界面UI与逻辑实现类
    private ProfileAvatarChangePopWindow menuWindow = null;

    /**
     * The host activity is used to look up views, launch the camera, picker and crop intents, and
     * show toasts.
     */
    private DataLoadableActivity parentActivity;
    /**
     * The id is sent as user_uid in the server form, names the S3 object and keys the local avatar
     * cache.
     */
    private String id;
    private View parentViewForShow;
    /**
     * Its update(null, null) call is made only after the server accepts the new avatar.
     */
    private Observer observer;

    // 头像显示View
    private ImageView viewLocalAvatar = null;
    // 头像更新缓存文件路径，
    // 实时指向要上传的头像缓存的路径，所有要更新的图片要更新到该路径区域即可正确上传到服务端
    private String __tempImageFileLocation = null;


    /**
     * The parent activity's layout must contain both avatar views, because initListeners
     * dereferences the panel without a null check.
     */
    public GroupAvatarChangeWrapper(
            DataLoadableActivity parentActivity, String id, View parentViewForShow, Observer observer) {
        this.parentActivity = parentActivity;
        this.id = id;
        this.parentViewForShow = parentViewForShow;
        this.observer = observer;

        initViews();
        initListeners();
    }


    private ViewGroup layoutOfAvatar = null;           // 头像控制面板父面板（用于捕捉tap事件）

    private void initViews() {
        // Both views are looked up in the activity's own content, not in parentViewForShow.
        layoutOfAvatar = (ViewGroup) parentActivity.findViewById(R.id.user_info_avatarRL);
        viewLocalAvatar = (ImageView) parentActivity.findViewById(R.id.main_more_settings_avatarView);
    }

    private void initListeners() {
        // A tap anywhere on the avatar panel builds a new popup each time.
        layoutOfAvatar.setOnClickListener(view -> showAvatarChangeDialog());
    }

    /**
     * 显示更换头像的弹出菜单（拍照或从相册选择）。
     */
    public void showAvatarChangeDialog() {
        // The lambda reads menuWindow when it runs, which is always after the assignment below has
        // set it, so dismiss never sees the earlier null.
        View.OnClickListener itemsOnClick = view -> {
            menuWindow.dismiss();
            // 处理结果逻辑见onParantActivityResult
            switch (view.getId()) {
                case R.id.main_more_change_avatar_dialog_btn_take_photo:
                    // The camera writes straight into the shared temp file, so the
                    // TAKE_BIG_PICTURE branch can crop from that same Uri.
                    PictureHelper.takePhoto(parentActivity, TAKE_BIG_PICTURE, getTempImageFileUri());
                    break;
                case R.id.main_more_change_avatar_dialog_btn_pick_photo:
                    // The picker returns its own Uri in the result Intent, not the temp file, so
                    // that branch has to copy the image first.
                    PictureHelper.choosePhoto2(parentActivity, CHOOSE_BIG_PICTURE2);
                    break;
                default:
                    break;
            }
        };
        // A fresh window is created per call, and the shared listener is passed in so both photo
        // buttons route through the switch above.
        menuWindow = new ProfileAvatarChangePopWindow(parentActivity, itemsOnClick);
        // 显示窗口
        menuWindow.showAtLocation(this.parentViewForShow, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
    }

    /**
     * 弹出层的实现类（拍照、选择图片等）。
     */
    private class ProfileAvatarChangePopWindow extends ChoiceItemPopWindow {
        private Button btn_take_photo, btn_pick_photo, btn_cancel;

        /**
         * 每个单元都同处理tap的处理事件
         *
         * @param context
         * @param itemsOnClick
         */
        public ProfileAvatarChangePopWindow(Activity context, View.OnClickListener itemsOnClick) {
            // Passes the menu layout and the id of its pop layout to the base popup, which
            // inflates them and keeps the listener as mItemsOnClick.
            super(context, itemsOnClick
                    , R.layout.main_more_change_avatar_dialog
                    , R.id.main_more_change_avatar_dialog_pop_layout);
        }

        @Override
        protected void initContentViewComponents(View mMenuView) {
            // The take and pick buttons share one listener that switches on view id, while cancel
            // uses the base class's own dismiss listener.
            btn_take_photo = mMenuView.findViewById(R.id.main_more_change_avatar_dialog_btn_take_photo);
            btn_pick_photo = mMenuView.findViewById(R.id.main_more_change_avatar_dialog_btn_pick_photo);
            btn_cancel = mMenuView.findViewById(R.id.main_more_change_avatar_dialog_btn_cancel);

            // 取消按钮
            btn_cancel.setOnClickListener(super.createCancelClickListener());
            // 设置按钮监听
            btn_pick_photo.setOnClickListener(mItemsOnClick);
            btn_take_photo.setOnClickListener(mItemsOnClick);
        }
    }

    //////////////////////////////////////////////////////////////////////////


    public void onParantActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results only log the three values and do nothing else. The host must
        // call this from its onActivityResult for every step of the camera, picker and crop chain.
        if (resultCode == Activity.RESULT_OK) {
            // This Uri is always the temp file's, never data's; only the gallery branch reads
            // data.
            final Uri uri = getTempImageFileUri();
            String uriPath = getTempImageFileLocation();
            // A null here means getTempImageFileLocation hit an exception while building the cache
            // directory path.
            if (uri == null || uriPath == null) {
                WidgetUtils.showToast(parentActivity, HINT_FOR_SDCARD_ERROR, WidgetUtils.ToastType.WARN);
                return;
            }

            switch (requestCode) {
                case CHOOSE_BIG_PICTURE2:
                    // A picker closed without a selection returns quietly, with no toast.
                    if (data == null || data.getData() == null) {
                        return;
                    } else {
                        // 从图片选择器返回的Uri
                        Uri originalPhotoForChoose = data.getData();
                        // 将从图片选择器上得到的选中图片拷贝到应用专用的存储空间对应的位置中
                        File mTempPhotoFile = new File(uriPath);

                        // 存图片到应用临时目录
                        boolean copySuccess = true;

                        // 目标由外部的（下载、图库、相册等）选择器返回Uri时
                        if (originalPhotoForChoose != null) {
                            try {
                                // Android Q及以上直接通过Uri拷贝，以下版本先将Uri转为文件再拷贝
                                if (AndriodVersion.isAndroidQ_greater$equal()) {
                                    // On Q and later the content Uri is copied directly. Earlier
                                    // versions first resolve it to a real File, and a null or
                                    // failed resolution is caught below as a copy failure.
                                    copySuccess = FileHelperQ.copyFile(originalPhotoForChoose, mTempPhotoFile);
                                } else {
                                    File photoFileFormChoose = UriToFileHelper.uri2File(parentActivity, originalPhotoForChoose);
                                    copySuccess = FileHelper.copyFile(photoFileFormChoose, mTempPhotoFile);
                                }
                            } catch (Exception e) {
                                // 把复制相册图片到应用私有文件夹失败也视为拍照失败
                                copySuccess = false;
                                Log.e(TAG, e.getMessage(), e);
                            }

                            // 把复制相册图片到应用私有文件夹成功后再接着做裁剪和上传处理
                            if (copySuccess) {
                                Log.d(TAG, "【ChangeAvatar】CHOOSE_BIG_PICTURE2: data = " + data + ",originalPhotoForChoose=" + originalPhotoForChoose);
                                // The crop reads from the picker's Uri and writes its output to
                                // the temp file path, so the crop result replaces the copy just
                                // made. Both dimensions are AVATAR_SIZE, giving 640 by 640.
                                PictureHelper.cropImageUri(parentActivity, originalPhotoForChoose, mTempPhotoFile.getAbsolutePath(), AVATAR_SIZE, AVATAR_SIZE, CROP_BIG_PICTURE);
                            } else {
                                WidgetUtils.showToast(parentActivity, HINT_FOR_SDCARD_ERROR + "[2]", WidgetUtils.ToastType.WARN);
                            }
                        } else {
                            WidgetUtils.showToast(parentActivity, HINT_FOR_SDCARD_ERROR + "[3]", WidgetUtils.ToastType.WARN);
                        }
                    }
                    break;

                case TAKE_BIG_PICTURE:
                    Log.d(TAG, "【ChangeAvatar】TAKE_BIG_PICTURE: data = " + data + ",data.getdata=" + (data != null ? data.getData() : "null"));
                    // For the camera case the crop input and output are the same temp file.
                    PictureHelper.cropImageUri(parentActivity, uri, uriPath, AVATAR_SIZE, AVATAR_SIZE, CROP_BIG_PICTURE);
                    break;

                case CROP_BIG_PICTURE:
                    Log.d(TAG, "【ChangeAvatar】CROP_BIG_PICTURE: data = " + data + ",uri==" + uri);
                    if (uri != null) {
                        // The crop has written into the temp file, so the upload always starts
                        // from the temp Uri.
                        this.processAvatarUpload(uri);//将该url处理成byte[]再执行upload
                    }
                    break;

                default:
                    break;
            }
        } else {
            Log.d(TAG, "【ChangeAvatar】requestCode = " + requestCode);
            Log.d(TAG, "【ChangeAvatar】resultCode = " + resultCode);
            Log.d(TAG, "【ChangeAvatar】data = " + data);
        }
    }

    /**
     * 处理头像的上传并更新本地缓存。
     *
     * @param uri
     */
    private void processAvatarUpload(Uri uri) {
        // ========= 第1步：先把uri指向的图片文件转成一个bitmap对象
        Bitmap bitmap;
        try {
            // A decode OutOfMemoryError shows one toast, then sets bitmap to null, so the null
            // check below shows a second toast as well.
            bitmap = BitmapHelper.decodeUriAsBitmap(parentActivity, uri);
        } catch (OutOfMemoryError e) {
            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild3), WidgetUtils.ToastType.WARN);
            Log.e(TAG, "【ChangeAvatar】将头像文件数据decodeUriAsBitmap到内存时内存溢出了，上传没有继续！", e);
            bitmap = null;
        }
        if (bitmap == null) {
            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild1), WidgetUtils.ToastType.WARN);
            return;
        }

        // ========= 第2步：保存压缩过的bitmap对象到头像临时缓存文件中
        File fileOfTempAvatar = new File(this.getTempImageFileLocation());
        //*** 尝试对头像缓存文件进行压缩处理
        if (bitmap != null) {
            try {
                // Overwrites the cropped file in place, passing 75 as the compression setting. If
                // this throws, the uncompressed crop stays on disk and is what gets size-checked
                // and uploaded.
                BitmapHelper.saveBitmapToFile(bitmap, 75, fileOfTempAvatar);
                Log.d(TAG, "【ChangeAvatar】尝试压缩本地用户头像临时文件已成功完成.");
            } catch (Exception e) {
                Log.e(TAG, "【ChangeAvatar】要更新的本地用户头像在尝试压缩临时文件时出错了，" + e.getMessage()
                        + "，压缩将不能继续，但不影响继续上传处理！", e);
            }
        }

        byte[] bytesTempFile = null;
        try {
            // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, checked on the file as it is on
            // disk. For example, a 2,100,000-byte file stops here with a toast.
            if (fileOfTempAvatar.length() > 2 * 1024 * 1024) {
                WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild2), WidgetUtils.ToastType.WARN);
                Log.e(TAG, "【ChangeAvatar】要上传的用户头像文件大小大于2097152字节，上传没有继续！");
                return;
            }
            // The bytes are read only to compute the MD5; the upload itself streams the File.
            bytesTempFile = FileHelper.readFileWithBytes(fileOfTempAvatar);
        } catch (OutOfMemoryError e) {
            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild3), WidgetUtils.ToastType.WARN);
            Log.e(TAG, "【ChangeAvatar】将头像文件数据读取到内存时内存溢出了，上传没有继续！", e);
        } catch (Exception e) {
            Log.e(TAG, "【ChangeAvatar】尝试将本地头像临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
        }
        // Reached after either catch; only the out-of-memory case has shown the user a toast.
        if (bytesTempFile == null) {
            return;
        }

        // A null MD5 means hashing failed, and the upload below is then skipped with no message to
        // the user.
        final String fileMd5 = this.getTempFileMD5(bytesTempFile);
        // The cache file name is fixed now, so the copy made after a successful upload uses the
        // hash of exactly the bytes that were uploaded.
        final String fileNameUsedMd5 = AvatarHelper.getUserCachedAvatarFileName(this.id, fileMd5);

        // 本地用户信息
        MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();

        System.out.println("【ChangeAvatar】========================fileMd5=" + fileMd5 + ", fileLength=" + bytesTempFile.length);

        // The S3 object name comes from the id alone, for example "g42.jpg" for id "g42". Each new
        // avatar for a group is therefore given the same name, while the server receives the
        // MD5-based name.
        if (fileMd5 != null) {
            // with S3
            final String s3FileName = this.id + ".jpg";
            String s3Key = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.GROUP_AVATAR, s3FileName);
            AWSS3Helper.uploadFile(this.parentActivity, fileOfTempAvatar, s3Key, new AWSS3Helper.Callback() {

                        @Override
                        public void onSuccess() {
                            // S3上传成功后，再把头像文件信息提交到服务端
                            OkHttpClient client = new OkHttpClient();
                            // fileSize is read from the file again at send time, and s3=1 marks
                            // the avatar as already stored in S3.
                            FormBody formBody = new FormBody.Builder()
                                    .add("user_uid", id)// add()是添加键值对形式add(String name,String value)
                                    .add("file_name", fileNameUsedMd5)
                                    .add("s3", "1")
                                    .add("fileSize", "" + fileOfTempAvatar.length())
                                    .build();
                            // 请求体，由上方创建而成
                            Request request = new Request.Builder().url(Const.getGROUP_AVATAR_UPLOAD_CONTROLLER_URL_ROOT())
                                    .post(formBody)// 调用post表示此请求为post请求，若内有请求体，则调用post(请求体)
                                    .build();
                            Call call = client.newCall(request);
                            // The server call runs asynchronously. Its failure path leaves the
                            // temp file and cache unchanged, just like an S3 failure.
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    //请求失败，在这里编写要执行的代码

                                    //OKHTTP3的callback取出来的数据在子线程，如果要更新UI，需切回主线程
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The temp file is kept and the cache is left as it is.
                                            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild4), WidgetUtils.ToastType.WARN);
                                        }
                                    });
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    //请求成功后，在这里编写要执行的代码
                                    final boolean ok = response.isSuccessful();
                                    // Only the success flag is kept, so the response is closed
                                    // here on the worker thread before switching threads.
                                    response.close();
                                    //OKHTTP3的callback取出来的数据在子线程，如果要更新UI，需切回主线程
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A non-2xx reply counts as a failure and uses the
                                            // same toast as a network or S3 failure.
                                            if (!ok) {
                                                WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild4), WidgetUtils.ToastType.WARN);
                                                return;
                                            }
                                            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_sucess), WidgetUtils.ToastType.OK);
                                            // 发送头像发生了变化的通知
                                            observer.update(null, null);

                                            try {
                                                // The order matters. First the cached avatar for
                                                // this id is cleared, then the temp file is copied
                                                // under the MD5 name into the same folder, and only
                                                // then is the temp file removed. Any error along the
                                                // way is only logged, because the upload has already
                                                // succeeded.
                                                if (fileOfTempAvatar != null && fileOfTempAvatar.exists()) {
                                                    // 删除缓存目录中的旧头像文件
                                                    AvatarHelper.deleteUserAvatar(parentActivity, id, null);

                                                    // 以当前图片的md5为文件名重新保存到缓存目录中
                                                    FileHelper.copyFile(fileOfTempAvatar, new File(fileOfTempAvatar.getParent() + "/" + fileNameUsedMd5));

                                                    // 同时，删除临时缓存文件
                                                    FileHelper.deleteFile(getTempImageFileLocation());
                                                }
                                            }
                                            catch (Exception e) {
                                                Log.e(TAG, "【ChangeAvatar】成功上传本地用户头像后，转换本地缓存文件时出错了，" + e.getMessage(), e);
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // Shows the same failure toast as a server error and leaves the temp
                            // file in place.
                            WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild4), WidgetUtils.ToastType.WARN);
                        }

                        @Override
                        public void onProgress(double percentage) {
                        }
                    }
            );
        }
    }

    /**
     * 获得一个通用临时路径Uri，所有选择图片/拍照/裁剪………都应该是把处理结果图片存到本临时路径文件中的。
     *
     * @return
     */
    private Uri getTempImageFileUri() {
        String filePath = this.getTempImageFileLocation();
        // Returns null when the path could not be built, and onParantActivityResult turns that
        // into the sdcard warning.
        return (filePath != null) ? OpenFileUtil.getUri(parentActivity, new File(filePath)) : null;
    }

    /**
     * 读取头像临时缓存文件存储路径。
     *
     * @return
     */
    private String getTempImageFileLocation() {
        try {
            // 如果路径还没有建立过，就现在建立这个路径
            if (this.__tempImageFileLocation == null) {
                // （头像缓存目录存在时是不用重新创建的）
                String savePath = AvatarHelper.getUserAvatarSavedDir(this.parentActivity);
                File folder = new File(savePath);
                if (!folder.exists())
                    folder.mkdirs();

                // The file name is fixed, so every change reuses and overwrites the single temp
                // file in the avatar cache directory.
                this.__tempImageFileLocation = folder.getAbsolutePath() + "/local_avatar_temp.jpg";
            }
        } catch (Exception e) {
            Log.e(TAG, "【ChangeAvatar】读取本地用户的头像临时存储路径时出错了，" + e.getMessage(), e);
        }

        Log.d(TAG, "【ChangeAvatar】正在获取本地用户的头像临时存储路径：" + this.__tempImageFileLocation);
        return this.__tempImageFileLocation;
    }

    /**
     * 计算头像临时缓存文件的MD5码。
     *
     * @param bytesOfFile 文件数据字节数组
     * @return
     */
    private String getTempFileMD5(byte[] bytesOfFile) {
        try {
            // The hash covers the in-memory bytes, so it matches the file only if nothing has
            // written to the file since those bytes were read.
            return FileHelper.getFileMD5(bytesOfFile);
        } catch (Exception e) {
            Log.w(TAG, "【ChangeAvatar】计算MD5码时出错了，" + e.getMessage(), e);
            // A null result tells processAvatarUpload to skip the upload.
            return null;
        }
    }

}
