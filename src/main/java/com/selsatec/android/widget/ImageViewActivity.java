/*
 * Displays one image given by the launching intent as a file path, a Uri or a URL, and lets the
 * user save the shown bitmap to the gallery. The intent is parsed in initDataFromIntent, views are
 * built and loading starts in initViews, and every load path ends in showImage, which hides the
 * progress bar and shows either the bitmap or a failure picture. A URL is first downloaded into
 * mSaveDir asynchronously, while file and Uri sources are decoded on the main thread.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.R;

import java.util.ArrayList;

/**
 * 查看一张图片的界面（本地文件、Uri或网络图片），可把图片存到相册.
 * <p>
 * 底部的功能栏默认隐藏；子类可显示它并在{@link #fireOpr()}中处理其按钮的点击.
 */
public class ImageViewActivity extends ActivityRoot
{
	/**
	 * 图片数据的类型.
	 */
	public interface ImageDataType
	{
		/** 本地文件的路径 */
		int FILE_PATH = 0;
		/** Uri */
		int URI = 1;
		/** 网址 */
		int URL = 2;
	}

	protected int mImageDataType = ImageDataType.FILE_PATH;
	protected String mImageDataSrc = null;
	protected String mSaveDir = null;
	protected String mExData1 = null;
	protected String mExData2 = null;
	/** 显示中的图片 */
	protected Bitmap mBmOriginalForView = null;

	protected ImageView mImageView = null;
	protected ProgressBar mProgressBar = null;
	protected Button mBtnSavePicToGalery = null;
	private View functionBarLayout = null;
	private Button functionButton1 = null;

	@Override
	protected void initDataFromIntent()
	{
		ArrayList<Object> data = IntentFactory.parseImageViewActivityIntent(getIntent());
		// The parsed list holds type, source, save directory and two extra strings at indexes 0 to
		// 4, in that order.
		mImageDataType = (Integer)data.get(0);
		mImageDataSrc = (String)data.get(1);
		mSaveDir = (String)data.get(2);
		mExData1 = (String)data.get(3);
		mExData2 = (String)data.get(4);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Set before setContentView so the base class can find the title bar; the setTitle call
		// afterwards also reaches the bar through onTitleChanged.
		customeTitleBarResId = R.id.fw_image_view_titleBar;
		setContentView(R.layout.fw_image_view_activity);
		setTitle($$(R.string.fw_image_view_title));

		mImageView = findViewById(R.id.fw_image_view_image);
		mProgressBar = findViewById(R.id.fw_image_view_progress);
		mBtnSavePicToGalery = findViewById(R.id.fw_image_view_btnSave);
		functionBarLayout = findViewById(R.id.fw_image_view_functionBar);
		functionButton1 = findViewById(R.id.fw_image_view_functionBtn1);

		loadImage();
	}

	@Override
	protected void initListeners()
	{
		mBtnSavePicToGalery.setOnClickListener(v -> {
			// Saving is attempted only when a bitmap is shown, so after a failed load the
			// save-failed toast appears.
			boolean ok = mBmOriginalForView != null && ToolKits.saveBmp2Gallery(this, mBmOriginalForView);
			WidgetUtils.showToast(this, $$(ok ? R.string.fw_image_view_saved : R.string.fw_image_view_save_failed)
					, ok ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
		});
		functionButton1.setOnClickListener(v -> fireOpr());
	}

	/**
	 * 底部功能栏（默认隐藏）.
	 */
	public View getFunctionBarLayout()
	{
		return functionBarLayout;
	}

	/**
	 * 底部功能栏中的按钮，点击时调用{@link #fireOpr()}.
	 */
	public Button getFunctionButton1()
	{
		return functionButton1;
	}

	/**
	 * 功能栏按钮被点击.
	 */
	protected void fireOpr()
	{
	}

	private void loadImage()
	{
		if(mImageDataSrc == null)
		{
			showImage(null);
			return;
		}
		switch(mImageDataType)
		{
			case ImageDataType.URI:
				showImage(BitmapHelper.decodeUriAsBitmap(this, Uri.parse(mImageDataSrc)));
				break;
			case ImageDataType.URL:
				new HttpFileDownloadHelper.DownloadAsyncRoot(this, mImageDataSrc, mSaveDir)
				{
					@Override
					protected void onPostExecute_onSucess(String localPath)
					{
						showImage(decodeFile(localPath));
					}

					@Override
					protected void onPostExecute_onException(Exception e)
					{
						showImage(null);
					}
				}.execute();
				break;
			// FILE_PATH and any unknown type are both treated as a local path.
			default:
				showImage(decodeFile(mImageDataSrc));
				break;
		}
	}

	private Bitmap decodeFile(String path)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Samples down relative to the screen size, e.g. 1080 by 1920 pixels, to bound memory; the
		// exact factor comes from BitmapHelper.
		return BitmapFactory.decodeFile(path, BitmapHelper.computeSampleSize2(path, dm.widthPixels, dm.heightPixels));
	}

	private void showImage(Bitmap bmp)
	{
		// The progress bar is hidden for both outcomes, so a null bitmap still ends the loading
		// state.
		mProgressBar.setVisibility(View.GONE);
		mBmOriginalForView = bmp;
		if(bmp != null)
			mImageView.setImageBitmap(bmp);
		else
			mImageView.setImageResource(R.drawable.fw_image_load_failed);
	}
}
