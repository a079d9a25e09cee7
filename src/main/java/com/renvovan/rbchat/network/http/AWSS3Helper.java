package com.renvovan.rbchat.network.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * The app's object store (S3, path-style, bucket {@link #BUCKET}) through the AWS Android SDK, and
 * the AES that the node configs and the chat texts use. The store's address is the setting
 * R.string.s3_endpoint.
 */
public class AWSS3Helper
{
	private static final String TAG = AWSS3Helper.class.getSimpleName();

	/** The AES key (16 UTF-8 bytes) of the node configs and the chat texts. */
	public static final String AES_KEY = "rbchatnodeconfig";

	public static final String BUCKET = "rbchat";

	private static final String ACCESS_KEY = "rbchat";
	private static final String SECRET_KEY = "rbchat";

	/**
	 * What an object holds; each kind lives under its own folder of the bucket.
	 */
	public enum MediaType
	{
		CONFIG("config/"),
		USER_AVATAR("user_avatar/"),
		GROUP_AVATAR("group_avatar/"),
		USER_VOICE_INTRO("user_voice_intro/"),
		VOICE_MESSAGE("voice_message/"),
		IMAGE_MESSAGE("image_message/"),
		VIDEO_MESSAGE("video_message/"),
		LARGE_FILE("large_file/");

		private final String folder;

		MediaType(String folder)
		{
			this.folder = folder;
		}
	}

	public interface Callback
	{
		void onSuccess();
		void onFailure();
		/** @param progress the part done, from 0 to 1 */
		void onProgress(double progress);
	}

	public interface FolderListCallback
	{
		void onSuccess(String[] folderNames);
		void onFailure(String error);
	}

	public static String getS3KeyWithType(MediaType type, String fileName)
	{
		return type.folder + fileName;
	}

	public static String getDownloadFileUrl(MediaType type, String fileName)
	{
		return getEndpoint() + "/" + BUCKET + "/" + getS3KeyWithType(type, fileName);
	}

	public static AWSCredentials getAWSCredentials()
	{
		return new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY);
	}

	private static String getEndpoint()
	{
		return MyApplication.getInstance2().getString(R.string.s3_endpoint);
	}

	private static AmazonS3Client createS3Client()
	{
		AmazonS3Client s3 = new AmazonS3Client(getAWSCredentials(), Region.getRegion(Regions.US_EAST_1));
		s3.setEndpoint(getEndpoint());
		s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		return s3;
	}

	private static TransferUtility createTransferUtility(Context context)
	{
		// pauses transfers while the network is lost and resumes them when it is back
		TransferNetworkLossHandler.getInstance(context.getApplicationContext());
		return TransferUtility.builder().context(context.getApplicationContext())
				.s3Client(createS3Client()).defaultBucket(BUCKET).build();
	}

	/**
	 * Downloads the object under key into toFile; the callback runs on the main thread.
	 *
	 * @return the TransferUtility doing it (to cancel it)
	 */
	public static TransferUtility downloadFile(Context context, String key, File toFile, Callback callback)
	{
		File dir = toFile.getParentFile();
		if(dir != null && !dir.exists())
			dir.mkdirs();
		TransferUtility transferUtility = createTransferUtility(context);
		listen(transferUtility.download(BUCKET, key, toFile), callback);
		return transferUtility;
	}

	/**
	 * Uploads file as the object under key; the callback runs on the main thread.
	 */
	public static void uploadFile(Context context, File file, String key, Callback callback)
	{
		listen(createTransferUtility(context).upload(BUCKET, key, file), callback);
	}

	private static void listen(TransferObserver observer, Callback callback)
	{
		observer.setTransferListener(new TransferListener()
		{
			@Override
			public void onStateChanged(int id, TransferState state)
			{
				if(state == TransferState.COMPLETED)
					callback.onSuccess();
				else if(state == TransferState.FAILED)
					callback.onFailure();
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
			{
				if(bytesTotal > 0)
					callback.onProgress((double) bytesCurrent / bytesTotal);
			}

			@Override
			public void onError(int id, Exception ex)
			{
				Log.w(TAG, "transfer " + id + " failed", ex);
			}
		});
	}

	/**
	 * Lists the names of the folders right under prefix (e.g. "config/" gives the node codes); the
	 * callback runs on the main thread.
	 */
	public static void listFoldersInPath(String prefix, FolderListCallback callback)
	{
		MBThreadPoolExecutor.runInBackground(() -> {
			try
			{
				ObjectListing listing = createS3Client().listObjects(new ListObjectsRequest()
						.withBucketName(BUCKET).withPrefix(prefix).withDelimiter("/"));
				List<String> names = new ArrayList<>();
				for(String folder : listing.getCommonPrefixes())
					names.add(folder.substring(prefix.length(), folder.length() - 1));
				MBThreadPoolExecutor.runOnMainThread(() -> callback.onSuccess(names.toArray(new String[0])));
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
				MBThreadPoolExecutor.runOnMainThread(() -> callback.onFailure(e.getMessage()));
			}
		});
	}

	/** AES/ECB/PKCS5Padding with {@link #AES_KEY}, given as Base64. */
	public static String aesEncrypt(String content) throws Exception
	{
		return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String aesDecrypt(String base64) throws Exception
	{
		return new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
	}

	private static Cipher aes(int mode) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
