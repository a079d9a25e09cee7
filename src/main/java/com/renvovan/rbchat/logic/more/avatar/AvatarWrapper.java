/*
 * Drives the avatar change flow for one activity. A tap on the shown image opens a popup with
 * camera and gallery choices, each gated by a runtime permission, and the host activity must
 * forward its results to onParantActivityResult. A photo or gallery pick goes to a 640x640 crop
 * screen, and the crop result is decoded, re-saved, shown circle-cropped and stored as the view's
 * tag. processAvatarUpload compresses a given bitmap, checks a 2 MB limit and an MD5, then uploads
 * to S3 under uid + ".jpg". Every step reads and writes the single temp file whose path is cached
 * in __tempImageFileLocation.
 */
package com.renvovan.rbchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.selsatec.android.AndriodVersion;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.FileHelperQ;
import com.selsatec.android.OpenFileUtil;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.permission2.PermissionManager;

import java.io.File;

/**
 * 头像更新（选择、更新等）小功能工具封装类。
 */
public class AvatarWrapper {
	private final static String TAG = AvatarWrapper.class.getSimpleName() + AndriodVersion.QFlag();

	/**
	 * These request codes are the cases onParantActivityResult switches on, so each one must stay
	 * distinct.
	 */
	private final static int TAKE_BIG_PICTURE = 991; // 处理结果常量，表示拍摄界面处理结束并返回
	private final static int CROP_BIG_PICTURE = 993; // 处理结果常量，表示裁剪界面处理结束并返回
	private final static int CHOOSE_BIG_PICTURE2 = 996;// 处理结果常量，表示图库选择界面处理结束并返回
	private final static String HINT_FOR_SDCARD_ERROR = "Your sdcard has problems, please try again!";
	/**
	 * Passed as both crop width and height, so crops come out square.
	 */
	private final static int AVATAR_SIZE = 640;// 裁剪后头像图像的大小

	/**
	 * 父Activity引用.
	 */
	private Activity parentActivity;
	/**
	 * 外层显示头像的全局视图（并用来触发头像编辑事件）.
	 */
	private ImageView parentViewForShow;

	/**
	 * 供用户选择用户头像来源对话框的父Layout.
	 */
	private ViewGroup layoutOfAvatar = null;
	/**
	 * 供用户选择用户头像来源对话框的PopupWindow.
	 */
	private ProfileAvatarChangePopWindow menuWindow = null;

	/**
	 * 本地头像图像显示控件的引用.
	 */
	private ImageView viewLocalAvatar = null;

	/**
	 * 待处理图像的本地临时存储文件位置（用来存放拍照、选图、裁剪图像时的本地缓存文件）.
	 */
	private String __tempImageFileLocation = null;

	public AvatarWrapper(Activity parentActivity, ImageView parentViewForShow) {
		this.parentActivity = parentActivity;
		this.parentViewForShow = parentViewForShow;

		// Installing the listener here means tapping the shown avatar is what opens the source
		// menu.
		this.parentViewForShow.setOnClickListener(view -> {
			showAvatarChangeDialog();
		});
	}

	/**
	 * 弹出头像来源（拍照或从相册选择）的选择菜单.
	 */
	public void showAvatarChangeDialog() {
		// The camera writes straight to the temp file URI, while the gallery returns its own URI
		// in the result Intent, which is why the two result cases differ.
		View.OnClickListener itemsOnClick = v -> {
			// 关闭窗口
			menuWindow.dismiss();

			switch (v.getId()) {
			case R.id.main_more_change_avatar_dialog_btn_take_photo:
				// The capture starts only in the permission-granted callback; no denied callback
				// is passed.
				PermissionManager.requestPermission_CARMERA(parentActivity, (obj, arg) -> {
					PictureHelper.takePhoto(parentActivity, TAKE_BIG_PICTURE, getTempImageFileUri());
				}, null);
				break;

			case R.id.main_more_change_avatar_dialog_btn_pick_photo:
				PermissionManager.requestPermission_STORAGE(parentActivity, (obj, arg) -> {
					PictureHelper.choosePhoto2(parentActivity, CHOOSE_BIG_PICTURE2);
				}, null, false);
				break;
			}
		};

		// 隐藏键盘（如果正在弹出的话）
		LanUtil.hide_keyboard_from(parentActivity, parentViewForShow);
		// A new popup is built on every call, and menuWindow must be assigned before it is shown
		// because the item listener dismisses it through this field.
		menuWindow = new ProfileAvatarChangePopWindow(parentActivity, itemsOnClick);
		menuWindow.showAtLocation(parentViewForShow, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void onParantActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancelled camera, is only logged.
		if (resultCode == Activity.RESULT_OK) {
			Uri tempImageFileUri = getTempImageFileUri();
			String tempImageFileLocation = getTempImageFileLocation();
			File tempImageFile = tempImageFileLocation != null ? new File(tempImageFileLocation) : null;

			// A null location also follows from a missing cache root: the temp-path getter then
			// catches the failure and keeps null, so the flow stops with a warning.
			if (tempImageFileUri == null || tempImageFileLocation == null) {
				WidgetUtils.showToast(parentActivity, HINT_FOR_SDCARD_ERROR, WidgetUtils.ToastType.WARN);
				return;
			}
			switch (requestCode) {
			case TAKE_BIG_PICTURE:// 拍照成功
				Log.d(TAG, "【ChangeAvatar】TAKE_BIG_PICTURE: data = " + data + ",data.getdata="
						+ (data != null ? data.getData() : "null"));
				// The crop reads the photo from the temp file and writes its output back to that
				// same file.
				PictureHelper.cropImageUri(parentActivity, tempImageFileUri, tempImageFileLocation, AVATAR_SIZE, AVATAR_SIZE, CROP_BIG_PICTURE);// 拍摄完照片进入的是详细裁剪界面
				break;
			case CROP_BIG_PICTURE:// 裁剪完成直接赋值到当前界面头像
				Log.d(TAG, "【ChangeAvatar】CROP_BIG_PICTURE: data = " + data + ",uri==" + tempImageFileUri);
				// Re-saving the cropped image over the temp file at quality 75 recompresses it; if
				// saving throws, the trace is printed and the bitmap is still shown.
				Bitmap bitmapOfAvatar = BitmapHelper.decodeUriAsBitmap(parentActivity, tempImageFileUri);
				try {
					BitmapHelper.saveBitmapToFile(bitmapOfAvatar, 75, tempImageFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				RequestManager manager = Glide.with(parentActivity);
				RequestBuilder<Drawable> builder =  manager.load(bitmapOfAvatar).circleCrop();
				builder.into(parentViewForShow);
				// Storing the cropped bitmap as the view's tag keeps it reachable from the view
				// after this method returns.
				parentViewForShow.setTag(bitmapOfAvatar);
				break;
			case CHOOSE_BIG_PICTURE2:// 从图库选择图片后先复制到临时文件再进入裁剪
				// A gallery result without a URI is ignored without a message.
				if (data != null && data.getData() != null) {
					Uri originalUriForCopy = data.getData();
					boolean res = false;
					if(originalUriForCopy!=null) {
						try {
							// On Android 10 and later the copy reads the content URI directly, and
							// earlier versions first resolve it to a file; any exception leaves
							// res false, which shows the "[2]" warning.
							if (AndriodVersion.isAndroidQ_greater$equal()) {
								res = FileHelperQ.copyFile(originalUriForCopy, tempImageFile);
							} else {
								res = FileHelper.copyFile(UriToFileHelper.uri2File(parentActivity,originalUriForCopy), tempImageFile);
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
						
						if(res){
							Log.d(TAG, "【ChangeAvatar】CHOOSE_BIG_PICTURE2: data = " + data + ",originalPhotoForChoose="
									+ originalUriForCopy);
							// The crop gets the gallery URI as input and the temp file as output.
							PictureHelper.cropImageUri(parentActivity, originalUriForCopy,
									tempImageFile.getAbsolutePath(), AVATAR_SIZE, AVATAR_SIZE, CROP_BIG_PICTURE);// 选择图片后跳转裁剪功能
						} else {
							WidgetUtils.showToast(parentActivity, HINT_FOR_SDCARD_ERROR+"[2]", WidgetUtils.ToastType.WARN);
						}
					} else {
						WidgetUtils.showToast(parentActivity, HINT_FOR_SDCARD_ERROR+"[3]", WidgetUtils.ToastType.WARN);
					} 
				} 
				break;
			}
		} else {
			Log.d(TAG, "【ChangeAvatar】requestCode = " + requestCode);
			Log.d(TAG, "【ChangeAvatar】resultCode = " + resultCode);
			Log.d(TAG, "【ChangeAvatar】data = " + data);
		}
	}

	/**
	 * 更新头像时的图像处理方法。
	 *
	 * @param uid
	 * @param bitmap
	 */
	public void processAvatarUpload(String uid, final Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		// The bitmap is written over the same temp file the crop used; if that save fails,
		// whatever the file already holds is what gets size-checked and uploaded.
		File viewLocalAvatarTempFile = new File(getTempImageFileLocation());
		if (bitmap != null) {
			try {
				BitmapHelper.saveBitmapToFile(bitmap, 75, viewLocalAvatarTempFile);

				Log.d(TAG, "【ChangeAvatar】尝试压缩本地用户头像临时文件已成功完成.");
			} catch (Exception e) {
				Log.e(TAG, "【ChangeAvatar】要更新的本地用户头像在尝试压缩临时文件时出错了，" + e.getMessage() + "，压缩将不能继续，但不影响继续上传处理！", e);
			}
		}

		// 读取头像临时文件数据
		byte[] tempHeadImgFileData = null;
		try {
			// 本次文件大小是否不超过允许的最大限制（2MB）
			boolean isRightFileLength = viewLocalAvatarTempFile.length() <= 2097152L;
			// 如果选择用户头像不符合要求则结束本方法
			if (!isRightFileLength) {
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild2), WidgetUtils.ToastType.WARN);
				Log.e(TAG, "【ChangeAvatar】要上传的用户头像文件大小大于2097152字节，上传没有继续！");
				return;
			}
			tempHeadImgFileData = FileHelper.readFileWithBytes(viewLocalAvatarTempFile);

		} catch (OutOfMemoryError oom) {
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild3), WidgetUtils.ToastType.WARN);
			Log.e(TAG, "【ChangeAvatar】将头像文件数据读取到内存时内存溢出了，上传没有继续！", oom);
			return;
		} catch (Exception e) {
			Log.e(TAG, "【ChangeAvatar】尝试将本地头像临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
			return;
		}
		if (tempHeadImgFileData == null) {
			return;
		}

		// 计算图片文件的MD5值
		String fileMd5 = getTempFileMD5(tempHeadImgFileData);
		Log.i("", "【ChangeAvatar】========================fileMd5=" + fileMd5 + ", fileLength=" + tempHeadImgFileData.length);

		if (fileMd5 != null) {
			String fileName = uid+".jpg";
			String key = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.USER_AVATAR, fileName);
			// The upload sends the temp file rather than the byte array read above; only failure
			// gives feedback here, and progress and success do nothing.
			AWSS3Helper.uploadFile(parentActivity, viewLocalAvatarTempFile, key, new AWSS3Helper.Callback() {
				@Override
				public void onProgress(double progress) {

				}

				@Override
				public void onSuccess() {

				}

				@Override
				public void onFailure() {
					WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_faild4), WidgetUtils.ToastType.WARN);
				}
			});
		}

	}

	/**
	 * 获取拍照等功能产生的最终图像数据的URI.
	 *
	 * @return
	 */
	private Uri getTempImageFileUri() {
		String tempImageFileLocation = getTempImageFileLocation();
		// Turns the cached temp path into a URI through OpenFileUtil, or gives null when there is
		// no path.
		return tempImageFileLocation == null ? null : OpenFileUtil.getUri(parentActivity, new File(tempImageFileLocation));
	}

	/**
	 * 读取本地图像存储路径.
	 *
	 * @return
	 */
	private String getTempImageFileLocation() {
		try {
			// The path is computed once and cached; the directory is created on the way. If the
			// computation throws, the field stays null and the next call tries again.
			if (__tempImageFileLocation == null) {
				String filePath = AvatarHelper.getUserAvatarSavedDir(parentActivity);
				File dest = new File(filePath);
				if (!dest.exists()) {
					dest.mkdirs();
				}
				__tempImageFileLocation = dest.getAbsolutePath() + "/local_avatar_temp.jpg";
			}
		} catch (Exception e) {
			Log.e(TAG, "【ChangeAvatar】读取本地用户的头像临时存储路径时出错了，" + e.getMessage(), e);
		}

		Log.d(TAG, "【ChangeAvatar】正在获取本地用户的头像临时存储路径：" + __tempImageFileLocation);
		return __tempImageFileLocation;
	}

	/**
	 * 计算图片文件数据的MD5值。
	 *
	 * @param bArray
	 *            要获得MD5的字节数组数据
	 */
	private String getTempFileMD5(byte[] bArray) {
		// Any exception gives null, which makes processAvatarUpload skip the upload.
		try {
			return FileHelper.getFileMD5(bArray);
		} catch (Exception e) {
			Log.w(TAG, "【ChangeAvatar】计算MD5码时出错了，" + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * The take and pick buttons share the listener passed from showAvatarChangeDialog, which
	 * branches on the button id, while cancel uses the base popup's own listener.
	 */
	private class ProfileAvatarChangePopWindow extends ChoiceItemPopWindow {
		private Button btn_cancel = null;
		private Button btn_take_photo = null;
		private Button btn_pick_photo = null;

		public ProfileAvatarChangePopWindow(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick, R.layout.main_more_change_avatar_dialog, R.id.main_more_change_avatar_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View layout) {
			btn_take_photo = (Button) layout.findViewById(R.id.main_more_change_avatar_dialog_btn_take_photo);
			btn_pick_photo = (Button) layout.findViewById(R.id.main_more_change_avatar_dialog_btn_pick_photo);
			btn_cancel = (Button) layout.findViewById(R.id.main_more_change_avatar_dialog_btn_cancel);
			// 取消按钮
			btn_cancel.setOnClickListener(this.createCancelClickListener());
			// 设置按钮监听
			btn_pick_photo.setOnClickListener(mItemsOnClick);
			btn_take_photo.setOnClickListener(mItemsOnClick);
		}
	}

}
