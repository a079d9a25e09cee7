/*
 * Starts system activities for taking a photo, picking an image from the media store or from any
 * openable provider, and cropping. Each uses startActivityForResult, so the caller receives the
 * outcome under its requestCode in onActivityResult. Capture writes to a given uri and crop writes
 * to a FileProvider uri built from a given path; both grant the target read and write access.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照、从相册选图和裁剪图片（交给系统的相机、相册和裁剪界面，结果在onActivityResult中返回）.
 */
public class PictureHelper
{
	/**
	 * 拍照，照片存到output.
	 */
	public static void takePhoto(Activity activity, int requestCode, Uri output)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT, the camera saves the full photo to output instead of returning a
		// thumbnail in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从系统相册中选一张图片（结果的getData()为其Uri）.
	 */
	public static void choosePhoto2(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从任意提供图片的应用中选一张图片（结果的getData()为其Uri）.
	 */
	public static void choosePhoto3(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, so the
		// returned uri works with openInputStream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 裁剪图片，裁出的outputX x outputY图片存到outputPath.
	 */
	public static void cropImageUri(Activity activity, Uri src, String outputPath, int outputX, int outputY, int requestCode)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		// Equal aspect values fix a square crop box; outputX and outputY set the size of the saved
		// image.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// false asks for the image to be written to EXTRA_OUTPUT rather than returned inside the
		// result intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		// outputPath must lie under a folder the FileProvider shares; otherwise getUriForFile
		// throws IllegalArgumentException.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, OpenFileUtil.getUri(activity, new File(outputPath)));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}
}
