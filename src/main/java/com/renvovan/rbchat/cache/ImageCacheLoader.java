/*
 * Loads remote images into ImageViews through Glide. The Context and Fragment overloads get a
 * RequestManager from Glide and pass everything on to the RequestManager overload. That overload
 * builds one RequestOptions from the cache signature, the server-connection-dependent cache
 * bypass, the corner rounding and the placeholder and error images, then starts a cross-faded
 * load. The avatar helpers turn a user id into a URL first. The group helper derives the signature
 * and the cache policy from group data and connection state.
 */
package com.renvovan.rbchat.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rbchat.logic.sns_group.GroupsFragment;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 本类封装了对RBChat中所有图片本地缓存管理的使用，主要包括对Glide本地缓存管理的应用。
 *
 */
public class ImageCacheLoader
{
	/**
	 * Binds the request to the given Context's lifecycle via Glide.with, then delegates unchanged.
	 */
	@SuppressLint("ResourceType")
	public static void loadImgWithGlide(Context context, String url, String signatureMD5,
								  ImageView iv, int corners, int placeHolder, int defaultPlaceHolder,
								  boolean needOptionalDiskCacheStrategy, boolean isSkipMemoryCache)
	{
		loadImgWithGlide(Glide.with(context), url, signatureMD5, iv, corners, placeHolder
				, defaultPlaceHolder, needOptionalDiskCacheStrategy, isSkipMemoryCache);
	}

	/**
	 * Binds the request to the Fragment's lifecycle, so Glide can stop or clear it with the
	 * fragment.
	 */
	@SuppressLint("ResourceType")
	public static void loadImgWithGlide(Fragment fragment, String url, String signatureMD5,
										ImageView iv, int corners, int placeHolder, int defaultPlaceHolder,
										boolean needOptionalDiskCacheStrategy, boolean isSkipMemoryCache)
	{
		loadImgWithGlide(Glide.with(fragment), url, signatureMD5, iv, corners, placeHolder
				, defaultPlaceHolder, needOptionalDiskCacheStrategy, isSkipMemoryCache);
	}

	/**
	 * 使用传入的Glide RequestManager加载图片并显示到指定的ImageView中。
	 *
	 * @param requestManager 下载框架Glide的源参数
	 * @param url 要显示的图片地址
	 * @param signatureMD5 用作Glide缓存签名的标识（如文件MD5值），签名变化时会重新加载图片，不需要时可传入null
	 * @param iv 要显示图片的view对像
	 * @param corners 要显示图片的圆角大小，单位：dp（大于0时才有效）
	 * @param placeHolder 下载完成前显示的占位图资源id <p>可传入-1表示不指定，即下载过程中将不显示任何图片</p>
	 * @param defaultPlaceHolder 加载失败时显示的图片资源id，可传入-1表示不指定
	 * @param needOptionalDiskCacheStrategy 是否需要考虑关闭磁盘文件缓存（仅在已连接服务器时生效）
	 * @param isSkipMemoryCache 是否跳过内存缓存（仅在已连接服务器时生效）
	 */
	@SuppressLint("ResourceType")
	public static void loadImgWithGlide(RequestManager requestManager, String url, String signatureMD5,
										ImageView iv, int corners, int placeHolder, int defaultPlaceHolder,
										boolean needOptionalDiskCacheStrategy, boolean isSkipMemoryCache)
	{
		// 自定义的Glide请求配置
		RequestOptions glideRequestOptions = new RequestOptions();

		// 不指定缓存数据标识（如文件的md5值等）时，Glide会仅根据url地址来进行缓存，
		// 这样图片更新后仍可能命中旧缓存而看到旧图片
		if(signatureMD5 != null){
			// The signature becomes part of the cache key, so a changed MD5 misses both memory and
			// disk caches even for the same URL.
			glideRequestOptions = glideRequestOptions.signature(new ObjectKey(signatureMD5));
		}

		// Connection state is read once per load; when offline, both bypass flags are ignored so
		// cached images can still appear.
		boolean connectedToServer = ClientCoreSDK.getInstance().isConnectedToServer();
		// 已连接服务器时按需关闭磁盘缓存及跳过内存缓存，以便显示最新的图片
		if(needOptionalDiskCacheStrategy && connectedToServer){
			// NONE skips reading and writing the disk cache, forcing a network fetch for this load
			// only.
			glideRequestOptions = glideRequestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
		}
		if(isSkipMemoryCache && connectedToServer){
			glideRequestOptions = glideRequestOptions.skipMemoryCache(true);
		}

		// 圆角处理（先居中裁剪再做圆角）
		if(corners > 0) {
			// CenterCrop runs before RoundedCorners so the corners are cut on the final cropped
			// shape; corners is given in dp and converted to pixels with the application context.
			glideRequestOptions = glideRequestOptions.optionalTransform(new MultiTransformation(new CenterCrop()
					, new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance2(), corners))));
		}

		// 图片加载过程中的默认占位图显示：display a placeholder until an image is loaded
		if(placeHolder > 0) {
			// Any value that is not positive is skipped, so both -1 and 0 mean no placeholder
			// during loading.
			glideRequestOptions = glideRequestOptions.placeholder(placeHolder);
		}

		// 加载失败后的默认图显示
		if(defaultPlaceHolder > 0) {
			// Same rule as the placeholder: -1 or 0 leaves no error image, so a failed load shows
			// nothing set by this call.
			glideRequestOptions = glideRequestOptions.error(defaultPlaceHolder);
		}

		// 淡入动画
		DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

		// The transition is applied before the options, and into() starts the request, replacing
		// any earlier Glide request on this ImageView.
		requestManager.load(url)

				.transition(DrawableTransitionOptions.with(factory))

				// applied custom configure
				.apply(glideRequestOptions)

				.into(iv);
	}

	/**
	 * 加载用户头像。
	 *
	 * @see #loadImgWithGlide(RequestManager, String, String, ImageView, int, int, int, boolean, boolean)
	 */
	public static void loadAvatarImgWithGlide(RequestManager glide, String userId, String signatureMD5
			, ImageView iv, int corners, int defaultPlaceHolder, boolean needOptionalDiskCacheStrategy, boolean isSkipMemoryCache)
	{
		// Only the URL is derived from the user id; the signature and cache flags pass through
		// unchanged.
		String url = AvatarHelper.getUserAvatarDownloadURL2022(userId);
		// defaultPlaceHolder fills the loading-placeholder slot and -1 fills the error slot, so
		// avatars get no separate error image.
		loadImgWithGlide(glide, url, signatureMD5, iv, corners, defaultPlaceHolder, -1
				, needOptionalDiskCacheStrategy, isSkipMemoryCache);
	}

	/**
	 * 加载用户头像。
	 *
	 * @see #loadImgWithGlide(RequestManager, String, String, ImageView, int, int, int, boolean, boolean)
	 */
	public static void loadAvatarImgWithGlide(Context context, String userId, String signatureMD5
			, ImageView iv, int corners, int defaultPlaceHolder, boolean needOptionalDiskCacheStrategy, boolean isSkipMemoryCache)
	{
		// Resolves a RequestManager from the Context and delegates to the RequestManager avatar
		// overload.
		loadAvatarImgWithGlide(Glide.with(context), userId, signatureMD5, iv, corners
				, defaultPlaceHolder, needOptionalDiskCacheStrategy, isSkipMemoryCache);
	}

	/**
	 * 加载用户头像。
	 *
	 * @see #loadImgWithGlide(RequestManager, String, String, ImageView, int, int, int, boolean, boolean)
	 */
	public static void loadAvatarImgWithGlide(Fragment fragment, String userId, String signatureMD5
			, ImageView iv, int corners, int defaultPlaceHolder, boolean needOptionalDiskCacheStrategy, boolean isSkipMemoryCache)
	{
		// Same as the Context variant, but the request follows the Fragment's lifecycle.
		loadAvatarImgWithGlide(Glide.with(fragment), userId, signatureMD5, iv, corners
				, defaultPlaceHolder, needOptionalDiskCacheStrategy, isSkipMemoryCache);
	}

	/**
	 * defaultResId of -1 selects the built-in group icon. For example, -1 with isSkipMemoryCache
	 * true while offline passes the group icon as both placeholder and error image, disk caching
	 * on, and memory-cache skipping off.
	 */
	public static void loadGroupImgWithGlide(RequestManager glide, String gid
			, ImageView iv, int corners, boolean isSkipMemoryCache, int defaultResId)
	{
		// 已连接服务器时不使用磁盘缓存，以便及时显示最新的群头像
		boolean needOptionalDiskCacheStrategy = ClientCoreSDK.getInstance().isConnectedToServer();

		// Without a groups provider the signature stays null, and the cache key falls back to the
		// URL alone.
		String signature = null;
		// The group image update timestamp serves as the signature, so a group image change
		// invalidates earlier cached copies.
		GroupsProvider groupsProvider = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
		if(groupsProvider != null)
			signature = groupsProvider.getGroupImageUpdateTimestampS(gid);
		// Memory skipping is combined with the connection state read here, and the callee reads
		// the connection state again.
		loadImgWithGlide(glide, GroupsFragment.getGroupAvatarDownloadURL(gid), signature, iv, corners
				, defaultResId != -1 ? defaultResId : R.drawable.groupchat_groups_icon_default
				, defaultResId != -1 ? defaultResId : R.drawable.groupchat_groups_icon_default
				, needOptionalDiskCacheStrategy, isSkipMemoryCache && needOptionalDiskCacheStrategy);
	}
}
