/*
 * Builds and parses the intents for the image viewer and the short video player, using shared
 * extra keys so each parse method reads back what its create method wrote. The image viewer is
 * addressed by class, so callers can pass a subclass. The video player is addressed by a
 * class-name string, so nothing here refers to its class. Parse methods return the extras as a
 * list by position, with defaults for missing values.
 */
package com.selsatec.android;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.ImageViewActivity;

import java.util.ArrayList;

/**
 * 框架中各界面的Intent的创建和解析.
 */
public class IntentFactory
{
	/**
	 * Both screens use the first three keys; only image intents set the two extra-data keys.
	 */
	private static final String DATA_TYPE = "__dataType__";
	private static final String DATA_SRC = "__dataSrc__";
	private static final String SAVE_DIR = "__saveDir__";
	private static final String EX_DATA1 = "__exData1__";
	private static final String EX_DATA2 = "__exData2__";

	/** 短视频播放界面（其视频数据的类型同ShortVideoPlayerActivity.VideoDataType：0为本地文件，2为网址） */
	private static final String SHORT_VIDEO_PLAYER = "com.selsatec.android.shortvideo.ShortVideoPlayerActivity";
	private static final int VIDEO_FILE_PATH = 0;
	private static final int VIDEO_URL = 2;

	/**
	 * 查看本地图片文件的界面.
	 */
	public static Intent createImageViewActivityIntent_fromFile(Context context, String filePath)
	{
		// A local file needs no download folder, so saveDir and both extra values are null.
		return createImageViewActivityIntent(context, ImageViewActivity.class
				, ImageViewActivity.ImageDataType.FILE_PATH, filePath, null, null, null);
	}

	/**
	 * 查看网络图片的界面（图片先下载到saveDir）.
	 */
	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		return createImageViewActivityIntent(context, ImageViewActivity.class
				, ImageViewActivity.ImageDataType.URL, url, saveDir, null, null);
	}

	/**
	 * 查看图片的界面（ImageViewActivity或其子类）.
	 *
	 * @param imageDataType 图片数据的类型，见{@link ImageViewActivity.ImageDataType}
	 * @param imageDataSrc 图片数据：文件路径、Uri或网址
	 * @param saveDir 网络图片下载到的目录
	 * @param exData1 子类界面自用的数据1
	 * @param exData2 子类界面自用的数据2
	 */
	public static Intent createImageViewActivityIntent(Context context, Class<? extends ImageViewActivity> activityClass
			, int imageDataType, String imageDataSrc, String saveDir, String exData1, String exData2)
	{
		// Null strings are still stored, and the parse methods read them back as null.
		Intent intent = new Intent(context, activityClass);
		intent.putExtra(DATA_TYPE, imageDataType);
		intent.putExtra(DATA_SRC, imageDataSrc);
		intent.putExtra(SAVE_DIR, saveDir);
		intent.putExtra(EX_DATA1, exData1);
		intent.putExtra(EX_DATA2, exData2);
		return intent;
	}

	/**
	 * @return [Integer 图片数据的类型, String 图片数据, String 下载目录, String 数据1, String 数据2]
	 */
	public static ArrayList<Object> parseImageViewActivityIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// A missing type defaults to FILE_PATH. Callers cast by position, for example (Integer)
		// ret.get(0) for the type and (String) ret.get(1) for the source.
		ret.add(intent.getIntExtra(DATA_TYPE, ImageViewActivity.ImageDataType.FILE_PATH));
		ret.add(intent.getStringExtra(DATA_SRC));
		ret.add(intent.getStringExtra(SAVE_DIR));
		ret.add(intent.getStringExtra(EX_DATA1));
		ret.add(intent.getStringExtra(EX_DATA2));
		return ret;
	}

	/**
	 * 播放本地短视频文件的界面.
	 */
	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String filePath)
	{
		return createShortVideoPlayerActivityIntent(context, VIDEO_FILE_PATH, filePath, null);
	}

	/**
	 * 播放网络短视频的界面（视频先下载到saveDir）.
	 */
	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		return createShortVideoPlayerActivityIntent(context, VIDEO_URL, url, saveDir);
	}

	private static Intent createShortVideoPlayerActivityIntent(Context context, int videoDataType, String videoDataSrc, String saveDir)
	{
		// setClassName with the context's package looks the player up inside this app. If no such
		// activity exists, starting the intent fails later; this call does not.
		Intent intent = new Intent().setClassName(context, SHORT_VIDEO_PLAYER);
		intent.putExtra(DATA_TYPE, videoDataType);
		intent.putExtra(DATA_SRC, videoDataSrc);
		intent.putExtra(SAVE_DIR, saveDir);
		return intent;
	}

	/**
	 * @return [Integer 视频数据的类型, String 视频数据, String 下载目录]
	 */
	public static ArrayList<Object> parseShortVideoPlayerActivityIntent(Intent intent)
	{
		ArrayList<Object> ret = new ArrayList<Object>();
		// Defaults to the local-file type when the extra is missing, the same way the image parse
		// defaults to FILE_PATH.
		ret.add(intent.getIntExtra(DATA_TYPE, VIDEO_FILE_PATH));
		ret.add(intent.getStringExtra(DATA_SRC));
		ret.add(intent.getStringExtra(SAVE_DIR));
		return ret;
	}
}
