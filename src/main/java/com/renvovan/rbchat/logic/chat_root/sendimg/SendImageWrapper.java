/*
 * Drives sending an image from the chat screen. Choosing or taking a photo first hides the
 * keyboard and asks for the needed permission, then starts the picker or the camera with its own
 * request code. onParantActivityResult then routes each result. A picked photo is copied into a
 * temp file, and both picked and taken photos go to PhotoEditActivity. The edited path then opens
 * the preview-and-send screen with toId and usedFor. takePhotoFileLocation is set in doTakePhoto
 * and read when TAKE_PHOTO returns, so the result must reach this same instance.
 */
package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.selsatec.android.FileHelperQ;
import com.selsatec.android.OpenFileUtil;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.utils.IntentFactory;

import java.io.File;

/**
 * 聊天界面中发送图片的入口：从相册选图或拍照（1001、1002），再进入图片编辑（1021），
 * 编辑保存后进入大图预览，在预览界面中压缩并发送.
 * <p>
 * 聊天界面须把这三个请求码的onActivityResult交给{@link #onParantActivityResult(int, int, Intent)}.
 */
public class SendImageWrapper
{
	private static final String TAG = SendImageWrapper.class.getSimpleName();

	/**
	 * The parent's results are matched by value only, so these codes must not clash with other
	 * request codes the chat screen uses.
	 */
	private static final int CHOOSE_PHOTO = 1001;
	private static final int TAKE_PHOTO = 1002;
	private static final int EDIT_PHOTO = 1021;

	private Activity parentActivity = null;
	/** 聊天界面的根布局（选图前先收起其中的输入法） */
	private View layoutChattingRoot = null;
	/** 发给谁 */
	private String toId = null;
	/** 用于哪种聊天，详见Const.CHAT_TYPE_FREIDN$CHAT等 */
	private String usedFor = null;

	/** 拍照时照片存放的临时文件 */
	private String takePhotoFileLocation = null;

	public SendImageWrapper(Activity parentActivity, View layoutChattingRoot, String toId, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.layoutChattingRoot = layoutChattingRoot;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/**
	 * 图片消息目录中新的临时图片文件的完整路径（目录不存在时先创建），取不到目录时为null.
	 */
	public static String createTempImageFileLocation()
	{
		String dir = SendImageHelper.getSendPicSavedDir();
		if(dir == null)
			return null;
		new File(dir).mkdirs();
		// nanoTime keeps names from repeating across calls, for example dir +
		// "/temp_123456789.jpg". The file sits in the image-message folder.
		return dir + "/temp_" + System.nanoTime() + ".jpg";
	}

	/**
	 * 从相册选一张图片.
	 */
	public void doChoosePhoto()
	{
		ToolKits.hideInputMethod(parentActivity, layoutChattingRoot);
		PermissionManager.requestPermission_STORAGE(parentActivity
				, (o, arg) -> PictureHelper.choosePhoto2(parentActivity, CHOOSE_PHOTO), null, true);
	}

	/**
	 * 拍一张照片.
	 */
	public void doTakePhoto()
	{
		ToolKits.hideInputMethod(parentActivity, layoutChattingRoot);
		PermissionManager.requestPermission_CARMERA(parentActivity, (o, arg) -> {
			// The path is created only after the permission is granted. When it is null there is
			// no cache directory, so the user gets a toast and the camera is not opened.
			takePhotoFileLocation = createTempImageFileLocation();
			if(takePhotoFileLocation == null)
				showSdcardError();
			else
				PictureHelper.takePhoto(parentActivity, TAKE_PHOTO, OpenFileUtil.getUri(parentActivity, new File(takePhotoFileLocation)));
		}, null);
	}

	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancel for any code stops here. A requestCode that matches no case below is also
		// ignored.
		if(resultCode != Activity.RESULT_OK)
		{
			Log.d(TAG, "【SendPic】requestCode=" + requestCode + "，resultCode=" + resultCode);
			return;
		}

		switch(requestCode)
		{
			case CHOOSE_PHOTO:
				// 先复制到临时文件：预览发送时压缩后的图片会覆盖原文件
				String tempPath = createTempImageFileLocation();
				// The order of these checks matters: data.getData() is read only after data is
				// known to be non-null, and the copy runs only when a temp path exists.
				if(tempPath == null || data == null || !FileHelperQ.copyFile(data.getData(), new File(tempPath)))
					showSdcardError();
				else
					PhotoEditActivity.startForResult(parentActivity, tempPath, EDIT_PHOTO);
				break;
			case TAKE_PHOTO:
				// This uses the path stored by doTakePhoto on this instance. If that call never
				// happened here, the path is null.
				PhotoEditActivity.startForResult(parentActivity, takePhotoFileLocation, EDIT_PHOTO);
				break;
			case EDIT_PHOTO:
				// When the editor returns no output path, no preview opens.
				String editedPath = data == null ? null : data.getStringExtra(PhotoEditActivity.EXTRA_OUTPUT_PATH);
				if(editedPath != null)
					parentActivity.startActivity(IntentFactory.createPreviewAndSendActivityIntent(parentActivity, 0, editedPath, toId, usedFor));
				break;
		}
	}

	private void showSdcardError()
	{
		WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
	}
}
