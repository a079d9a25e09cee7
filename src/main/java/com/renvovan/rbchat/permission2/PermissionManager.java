/*
 * Runs runtime permission requests through XXPermissions. Each per-feature helper builds a
 * permission array; some also add a default denial toast. All of them except the
 * OnPermissionListener overload hand off to requestPermission. That method adds
 * PermissionInterceptor and converts results to labels via PermissionNameConvert. It calls
 * Observer.update(null, labels) only when every permission is granted, or on denial. If a
 * permission is denied with "never ask again", showSettingIfNever is set and the context is an
 * Activity, showSettingDialog offers a jump to system settings. The OnPermissionListener overload
 * calls XXPermissions directly, with no interceptor and no settings dialog.
 */
package com.renvovan.rbchat.permission2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.renvovan.rbchat.R;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

/**
 * 动态权限申请管理类
 *
 */
public class PermissionManager
{
	private final static String TAG = "PermissionManager";

	/** 录音、拍照等涉及相关联的权限 */
	public static final String[] CAMERA_AND_RECORD_AUDIO_PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO};


	/**
	 * Coarse and fine location are requested together, so onGranted runs only if both are granted.
	 */
	public static void requestPermission_LOCATION(final Activity context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

		// 申请权限的回调监听器
		Observer onDeniedReal;
		// Without a caller observer, denial falls back to a log line plus a long warning toast.
		if(onDenied == null) {// null时给一个默认提示
			onDeniedReal = (observable, arg) -> {
				// arg is the label list that requestPermission passes to update. A List is not an
				// Object[], so it fills {0} as one value, e.g. "[Camera, Microphone]".
				String tipMsg = MessageFormat.format(context.getResources().getString(R.string.rb_permission_fail_to_cancel), (List<String>)arg);
				Log.w(TAG, "[动态权限onDenied]"+tipMsg);
				WidgetUtils.showToastLong(context, tipMsg, WidgetUtils.ToastType.WARN);
			};
		} else {
			onDeniedReal = onDenied;
		}

		// showSettingIfNever is fixed to true here, so a permanent denial from an Activity also
		// opens the settings dialog.
		requestPermission(context, onGranted, onDeniedReal, true, permissionToRequest);
	}


	/***
	 * 请求POST_NOTIFICATIONS权限.
	 *
	 * @param context 上下文对象
	 * @param onGranted 用户允许权限时的回调监听器
	 * @param onDenied  用户拒绝权限时的回调监听器
	 */
	public static void requestPermission_POST_NOTIFICATIONS(final Context context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{
				Manifest.permission.POST_NOTIFICATIONS
		};

		// 申请权限的回调监听器
		Observer onDeniedReal;
		// This helper takes a plain Context, so the settings dialog appears only if the caller
		// actually passes an Activity; otherwise requestPermission just logs an error.
		if(onDenied == null) {// null时给一个默认提示
			onDeniedReal = (observable, arg) -> {
				String tipMsg = MessageFormat.format(context.getResources().getString(R.string.rb_permission_fail_to_cancel), (List<String>)arg);
				Log.w(TAG, "[动态权限onDenied]"+tipMsg);
				WidgetUtils.showToastLong(context, tipMsg, WidgetUtils.ToastType.WARN);
			};
		} else {
			onDeniedReal = onDenied;
		}

		requestPermission(context, onGranted, onDeniedReal, true, permissionToRequest);
	}

	/**
	 * 请求STORAGE权限（同时申请所有媒体文件类型的读取权限）.
	 *
	 * @param context 上下文对象
	 * @param onGranted 用户允许权限时的回调监听器
	 * @param onDenied  用户拒绝权限时的回调监听器
	 */
	public static void requestPermission_STORAGE(final Activity context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
			, boolean showSettingDlg
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{
				// 同时申请所有媒体文件类型的读取权限
				Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
		};

		// onDenied is passed unchanged, so a null observer gives no toast, only logging.
		requestPermission(context, onGranted, onDenied, showSettingDlg, permissionToRequest);
	}

	/**
	 * 申请Post Notification权限.
	 *
	 * @param context 上下文对象
	 * @param onGranted 用户允许权限时的回调监听器
	 * @param onDenied  用户拒绝权限时的回调监听器
	 */
	public static void requestPermission_STORAGE_$_POST_NOTIFICATIONS(final Activity context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
			, boolean showSettingDlg
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{
				// 通知告警弹窗的权限
				Manifest.permission.POST_NOTIFICATIONS
		};

		// Only POST_NOTIFICATIONS is requested; no storage permission is included.
		requestPermission(context, onGranted, onDenied, showSettingDlg, permissionToRequest);
	}

	/**
	 * 判断全部的目标权限列表是否都已得到用户授权.
	 *
	 * @param context 上下文对象
	 * @param permissions 目标权限列表
	 * @return true表示用户已全部允许这些权限，否则表示用户拒绝了部分或全部这些权限
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		// Returns true only when every entry in the array is granted.
		return XXPermissions.isGranted(context, permissions);
	}

	/**
	 * 申请音视频要求用到的相机和麦克风权限（不会主动弹出APP的通知提示对话框）.
	 */
	public static void requestPermission_CAMERA_$_RECORD_AUDIO(final Activity context, final OnPermissionListener onPermissionListener) {
		// 动态权限申请并监听回调
		XXPermissions.with(context)
				.permission(CAMERA_AND_RECORD_AUDIO_PERMISSIONS)
				.request(new OnPermissionCallback() {

					@Override
					public void onGranted(List<String> permissions, boolean all) {
						// A partial grant calls no listener method from this callback.
						if(all) {
							// 全部权限都已被允许
							if(onPermissionListener != null) onPermissionListener.onPermissionGranted();
						}
						else {
							// 忽略部分权限已允许的情况，视为未被用户允许
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						// The never flag is ignored, so no settings dialog is offered on this
						// path.
						if(onPermissionListener != null) {
							onPermissionListener.onPermissionDenied();
						}
					}
				});
	}



	/**
	 * 申请CAMEAR和RECORD_AUDIO权限，通常用于视频时通话.
	 *
	 * @param context 上下文对象
	 * @param onGranted 用户允许权限时的回调监听器
	 * @param onDenied  用户拒绝权限时的回调监听器
	 */
	public static void requestPermission_CAMERA_$_RECORD_AUDIO(final Activity context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{
				// android版本的音视频通话对讲、拍照所需要的权限
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO
		};

		// 申请权限的回调监听器
		Observer onDeniedReal;
		// Same default-toast fallback as the location helper, applied to camera plus microphone.
		if(onDenied == null) {// null时给一个默认提示
			onDeniedReal = (observable, arg) -> {
				String tipMsg = MessageFormat.format(context.getResources().getString(R.string.rb_permission_fail_to_cancel), (List<String>)arg);
				Log.w(TAG, "[动态权限onDenied]"+tipMsg);
				WidgetUtils.showToastLong(context, tipMsg, WidgetUtils.ToastType.WARN);
			};
		} else {
			onDeniedReal = onDenied;
		}

		requestPermission(context, onGranted, onDeniedReal, true, permissionToRequest);
	}

	/**
	 * 申请CAMEAR权限.
	 *
	 * @param context 上下文对象
	 * @param onGranted 用户允许权限时的回调监听器
	 * @param onDenied  用户拒绝权限时的回调监听器
	 */
	public static void requestPermission_CARMERA(final Activity context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{
				// android版本的拍照所需要的权限
				Manifest.permission.CAMERA
		};

		// 申请权限的回调监听器
		Observer onDeniedReal;
		// Same default-toast fallback, for the single camera permission.
		if(onDenied == null) {// null时给一个默认提示
			onDeniedReal = (observable, arg) -> {
				String tipMsg = MessageFormat.format(context.getResources().getString(R.string.rb_permission_fail_to_cancel), (List<String>)arg);
				Log.w(TAG, "[动态权限onDenied]"+tipMsg);
				WidgetUtils.showToastLong(context, tipMsg, WidgetUtils.ToastType.WARN);
			};
		} else {
			onDeniedReal = onDenied;
		}

		requestPermission(context, onGranted, onDeniedReal, true, permissionToRequest);
	}

	/**
	 * 申请RECORD_AUDIO权限.
	 *
	 * @param context 上下文对象
	 * @param onGranted 用户允许权限时的回调监听器
	 * @param onDenied  用户拒绝权限时的回调监听器
	 */
	public static void requestPermission_RECORD_AUDIO(final Activity context
			, @Nullable Observer onGranted
			, @Nullable Observer onDenied
	) {
		// 要申请的权限数组
		final String[] permissionToRequest = new String[]{
				// android版本的音频视频录制所需要的权限
				Manifest.permission.RECORD_AUDIO
		};

		// 申请权限的回调监听器
		Observer onDeniedReal;
		// Same default-toast fallback, for the single microphone permission.
		if(onDenied == null) {// null时给一个默认提示
			onDeniedReal = (observable, arg) -> {
				String tipMsg = MessageFormat.format(context.getResources().getString(R.string.rb_permission_fail_to_cancel), (List<String>)arg);
				Log.w(TAG, "[动态权限onDenied]"+tipMsg);
				WidgetUtils.showToastLong(context, tipMsg, WidgetUtils.ToastType.WARN);
			};
		} else {
			onDeniedReal = onDenied;
		}

		requestPermission(context, onGranted, onDeniedReal, true, permissionToRequest);
	}


	/**
	 * 按需申请权限.
	 *
	 * @param context 上下文对象
	 * @param obsOnGranted 用户允许权限时的回调监听器
	 * @param obsOnDenied  用户拒绝权限时的回调监听器
	 * @param showSettingIfNever true：当用户选择"拒绝并不再询问"时，弹出引导用户到系统设置页打开权限的对话框（仅当上下文是Activity时）。<br>
	 *                           false：当用户选择"拒绝并不再询问"时，不弹出引导对话框<br>
	 * @param permissions 要申请的目标权限列表
	 */
	public static void requestPermission(Context context
			, Observer obsOnGranted
			, Observer obsOnDenied
			, boolean showSettingIfNever
			, final String... permissions
	){
		// These converted labels are used only for the log line below.
		List<String> names = PermissionNameConvert.permissionsToNames(context, Arrays.asList(permissions));
		Log.i(TAG, "[动态权限requestPermission]权限"+Arrays.toString(names.toArray())+"正在请求中。。。");

		XXPermissions.with(context)
				// 声明要获取的权限
				.permission(permissions)
				// 拦截操作
				.interceptor(new PermissionInterceptor())
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean all) {
						// A partial grant is only logged; obsOnGranted fires only when all is
						// true.
						if(!all) {
							// 忽略部分权限已允许的情况，视为未被用户允许
							Log.i(TAG, "[动态权限onGranted]【部分】权限"+Arrays.toString(permissions.toArray())+"获取成功，本次将忽略且不通知应用层的obsOnGranted！");
						} else {
							Log.i(TAG, "[动态权限onGranted]【全部】权限"+Arrays.toString(permissions.toArray())+"获取成功。");
							// Observers receive converted labels rather than raw permission
							// strings, and a null Observable argument.
							List<String> permissionNames = PermissionNameConvert.permissionsToNames(context, permissions);

							// 回调应用层的监听，将权限申请结果告知应用层
							if (obsOnGranted != null)
								obsOnGranted.update(null, permissionNames);
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						Log.e(TAG, "[动态权限onDenied]权限"+Arrays.toString(permissions.toArray())+"获取失败！");
						// obsOnDenied runs before any settings dialog, so its toast and the dialog
						// can appear together.
						List<String> permissionNames = PermissionNameConvert.permissionsToNames(context, permissions);

						// 回调应用层的监听，将权限申请结果告知应用层
						if (obsOnDenied != null)
							obsOnDenied.update(null, permissionNames);

						// The settings dialog needs both a "never ask again" denial and the
						// caller's flag; an ordinary denial only notifies the observer.
						if (never && showSettingIfNever) {
							// 尝试帮用户去开启系统权限
							if (context instanceof Activity) {
								showSettingDialog((Activity) context, permissions);
							}else{
								// A non-Activity context cannot host the dialog, so this path only
								// logs.
								Log.e(TAG, "[动态权限onDenied]权限"+Arrays.toString(permissions.toArray())+"获取失败，且显示系统权限设置对话框也失败了，原因是上下文对象不是Activity！！");
							}
						}
					}
				});
	}

	/**
	 * Shows the permission labels in a dialog. The positive button opens the system permission
	 * page for exactly these permissions; the negative button has a null listener and only closes
	 * the dialog.
	 */
	public static void showSettingDialog(Activity activity, List<String> permissions) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.common_permission_alert)
				.setMessage(PermissionNameConvert.getPermissionNames(activity, permissions))
				.setPositiveButton(R.string.rb_permission_setting_btn_go,
						(dialog, which) -> {
							// The dialog is dismissed before leaving for settings, so it is not
							// still open when the user returns.
							dialog.dismiss();
							// 跳转到系统设置权限页面，让用户手动授权
							XXPermissions.startPermissionActivity(activity, permissions);
						})
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}

	/**
	 * APP动态权限申请框架回调监听类.
	 */
	public interface OnPermissionListener {
		/**
		 * 用户已授权指定权限完毕的回调方法.
		 */
		void onPermissionGranted();

		/**
		 * 用户拒绝指定权限的回调方法.
		 */
		void onPermissionDenied();
	}

}
