/*
 * Lists one user's album photos or voice introductions from the server's list of file names, one
 * view per name. A photo shows as a thumbnail that opens the full image, and a voice intro as a
 * button that streams the clip. When the viewer may manage the list, a title bar button either
 * picks a photo to copy and upload or starts recording a voice intro. Both paths end in
 * loadData(), which reloads the list through queryData and refreshToView, and finish() hands the
 * shown count back to the opener.
 */
package com.renvovan.rbchat.logic.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.selsatec.android.FileHelperQ;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rbchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rbchat.logic.profile.voice.UploadPVoiceWrapper;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个用户的相册照片或个人语音介绍（服务端列出的文件）：照片点开看大图，语音点了播放；
 * 看自己的时可添加（从相册选一张照片上传，或录一段语音介绍上传）。
 * 关闭时把现有的个数（"__current_count_"）交回给打开者.
 */
public class ProfileBinaryActivity extends DataLoadableActivity
{
	private final static String TAG = ProfileBinaryActivity.class.getSimpleName();

	/** 资源类型（服务端的res_type） */
	public final static int RES_TYPE_PHOTO = 0, RES_TYPE_PVOICE = 1;

	/**
	 * Request code for the photo picker; onActivityResult reacts only to this code.
	 */
	private final static int REQUEST_CODE_CHOOSE_PHOTO = 1019;

	private int resType;
	private String uid;
	private boolean canManage;

	private ViewGroup listLayout;
	private TextView emptyView;
	/**
	 * Created only for a managing viewer of voice intros, which is also the only case in which the
	 * add button uses it.
	 */
	private UploadPVoiceWrapper pvoiceWrapper;
	/**
	 * The clip being played; starting another clip or destroying the activity releases it.
	 */
	private MediaPlayer player;
	/**
	 * Number of files last shown; it stays 0 until a list arrives and is the value finish()
	 * returns.
	 */
	private int count = 0;

	public static Intent createIntent(Context context, int resType, String uid, boolean canManage)
	{
		Intent intent = new Intent(context, ProfileBinaryActivity.class);
		intent.putExtra("__resType__", resType);
		intent.putExtra("__uid__", uid);
		intent.putExtra("__canManage__", canManage);
		return intent;
	}

	@Override
	protected void initDataFromIntent()
	{
		resType = getIntent().getIntExtra("__resType__", RES_TYPE_PHOTO);
		uid = getIntent().getStringExtra("__uid__");
		canManage = getIntent().getBooleanExtra("__canManage__", false);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.profile_binary_titleBar;
		setContentView(R.layout.profile_binary_activity);
		setTitle(resType == RES_TYPE_PHOTO ? R.string.profile_binary_photos_title : R.string.profile_binary_pvoices_title);
		listLayout = findViewById(R.id.profile_binary_listLL);
		emptyView = findViewById(R.id.profile_binary_emptyView);

		if(canManage)
		{
			Button add = getCustomeTitleBar().getRightGeneralButton();
			add.setText(resType == RES_TYPE_PHOTO ? R.string.profile_binary_add_photo : R.string.profile_binary_record_pvoice);
			add.setVisibility(View.VISIBLE);
			add.setOnClickListener(v -> {
				if(resType == RES_TYPE_PHOTO)
					PictureHelper.choosePhoto3(this, REQUEST_CODE_CHOOSE_PHOTO);
				else
					pvoiceWrapper.start();
			});
			// The recorder's closeUI does nothing, so this activity stays open. Its views are
			// looked up in this activity's layout, and a finished upload reloads the list so the
			// new clip appears.
			if(resType == RES_TYPE_PVOICE)
				pvoiceWrapper = new UploadPVoiceWrapper(this)
				{
					@Override
					public void closeUI()
					{
					}

					@Override
					protected View findViewById(int id)
					{
						return ProfileBinaryActivity.this.findViewById(id);
					}

					@Override
					protected void processUploadImpl(String urlString)
					{
						loadData();
					}
				};
		}
	}

	@Override
	protected DataFromServer queryData(String... parameters)
	{
		// Runs on the loader's background task; a successful answer's return value is read as a
		// JSON array of file names.
		return HttpRestHelper.queryPhotosOrVoicesListFromServer(uid, resType);
	}

	@Override
	protected void noSucessOnPostExecuteImpl(Object gotReturnValue)
	{
		// the list stays as it was
	}

	@Override
	protected void refreshToView(Object data)
	{
		// the task hands on the return value of a successful answer (null when it failed)
		if(data == null)
			return;
		// A return value of ["a.jpg","b.jpg"] gives count 2 and hides the empty view. An empty
		// array, or a parse that yields null, gives count 0 and shows it.
		List<String> fileNames = JSON.parseArray((String)data, String.class);
		if(fileNames == null)
			fileNames = new ArrayList<>();
		count = fileNames.size();
		// Views are rebuilt from scratch, so a reload after an upload does not duplicate entries.
		listLayout.removeAllViews();
		emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
		for(String fileName : fileNames)
			listLayout.addView(resType == RES_TYPE_PHOTO ? createPhotoView(fileName) : createPVoiceView(fileName));
	}

	private View createPhotoView(String fileName)
	{
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtils.dip2px(this, 160)));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The row loads the thumbnail, named with the th_ prefix; a click opens the full-size
		// file.
		Glide.with(this).load(UploadPhotoHelper.getPhotoDownloadURL(this, "th_" + fileName)).into(iv);
		iv.setOnClickListener(v -> startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(
				this, UploadPhotoHelper.getPhotoDownloadURL(this, fileName), getCacheDir().getAbsolutePath())));
		return iv;
	}

	private View createPVoiceView(String fileName)
	{
		Button b = new Button(this);
		b.setText(getString(R.string.profile_binary_pvoice_item, SendVoiceHelper.getDurationFromVoiceFileName(fileName)));
		// Voice intros are streamed from the object store's user_voice_intro folder, not from the
		// HTTP server.
		b.setOnClickListener(v -> play(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.USER_VOICE_INTRO, fileName)));
		return b;
	}

	private void play(String url)
	{
		// Releasing the previous player first keeps at most one clip playing.
		stopPlaying();
		try
		{
			player = new MediaPlayer();
			player.setDataSource(url);
			// Playback starts only after asynchronous preparation finishes, so the UI thread never
			// waits on the network.
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			Log.w(TAG, "Playing " + url + " failed", e);
		}
	}

	private void stopPlaying()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick carrying a content URI goes on; a cancelled picker or an empty
		// result is ignored.
		if(requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
		{
			// The uid plus millisecond timestamp keeps successive picks from colliding in the
			// cache directory. The same name is the file name sent to the server.
			File photo = new File(getCacheDir(), uid + "_" + System.currentTimeMillis() + ".jpg");
			new AsyncTask<Object, Integer, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Object... params)
				{
					try
					{
						// The copy must succeed before the upload runs, and any exception counts
						// as a failure.
						return FileHelperQ.copyFile(data.getData(), photo) && UploadPhotoHelper.uploadPhoto(uid, photo);
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean ok)
				{
					photo.delete();
					if(ok)
						loadData();
					else
						WidgetUtils.showToast(ProfileBinaryActivity.this, getString(R.string.profile_binary_upload_failed), WidgetUtils.ToastType.WARN);
				}
			}.execute();
		}
	}

	@Override
	protected void onDestroy()
	{
		stopPlaying();
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		Intent result = new Intent();
		// Sets RESULT_OK with the count even when the user just backs out, so the opener can
		// always update its counter.
		result.putExtra("__current_count_", count);
		setResult(Activity.RESULT_OK, result);
		super.finish();
	}
}
