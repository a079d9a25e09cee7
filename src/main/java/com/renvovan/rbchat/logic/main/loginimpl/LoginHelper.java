package com.renvovan.rbchat.logic.main.loginimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.selsatec.framework.dto.LoginInfo2;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.bean.User;
import com.renvovan.lan.network.network.request.BaseRequest;
import com.renvovan.lan.network.network.response.BaseResponse;
import com.renvovan.rbchat.BuildConfig;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.util.Observer;

import net.renvovan.mobileimsdk.android.core.LocalDataSender;
import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * The login: the HTTP login (account and password, or visitor) gives the user and a token, with
 * which the IM link logs in; the IM login's answer reaches the caller's observer.
 */
public class LoginHelper
{
	private static final String TAG = LoginHelper.class.getSimpleName();

	public static LoginInfo2 constructLoginInfo(Context context, String loginName, String loginPsw)
	{
		LoginInfo2 loginInfo = new LoginInfo2();
		loginInfo.setLoginName(loginName);
		loginInfo.setLoginPsw(loginPsw);
		loginInfo.setClientVersion(String.valueOf(getAPKVersionCode()));
		loginInfo.setOsType("0");
		loginInfo.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL);
		return loginInfo;
	}

	public static String getAPKVersionName()
	{
		return BuildConfig.VERSION_NAME;
	}

	public static int getAPKVersionCode()
	{
		return BuildConfig.VERSION_CODE;
	}

	/**
	 * Opens the main screen in place of the given one, once the IM link has logged in.
	 */
	public static void afterLoginIMServerSucess(Activity activity)
	{
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.finish();
	}

	/**
	 * Logs in with account and password.
	 */
	public static class Login$CheckUpdateAsyc extends LoginAsync
	{
		private final LoginInfo2 loginInfo;

		/**
		 * @param onFail told when the HTTP login fails (may be null)
		 * @param onSuccess told when the IM link has logged in
		 */
		public Login$CheckUpdateAsyc(Activity activity, LoginInfo2 loginInfo, Observer onFail, Observer onSuccess)
		{
			super(activity, onFail, onSuccess);
			this.loginInfo = loginInfo;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return login(HttpRestHelper.submitLoginToServer(loginInfo));
		}

		@Override
		protected LoginInfoToSave toSave(UserEntity ue)
		{
			return new LoginInfoToSave(loginInfo.getLoginName(), loginInfo.getLoginPsw(), true);
		}
	}

	/**
	 * Logs in as a visitor: with an empty name the server makes a new visitor account, else it
	 * logs in the named one.
	 */
	public static class visitorLogin extends LoginAsync
	{
		private final String loginName;

		public visitorLogin(Activity activity, String loginName, Observer onFail, Observer onSuccess)
		{
			super(activity, onFail, onSuccess);
			this.loginName = loginName;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return login(HttpRestHelper.visitorLoginToServer(loginName));
		}

		@Override
		protected LoginInfoToSave toSave(UserEntity ue)
		{
			return new LoginInfoToSave(ue.getUser_mail(), "", true);
		}
	}

	private static abstract class LoginAsync extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private final Observer onFail;
		private final Observer onSuccess;

		LoginAsync(Activity activity, Observer onFail, Observer onSuccess)
		{
			super(activity, activity.getString(R.string.general_submitting));
			this.onFail = onFail;
			this.onSuccess = onSuccess;
		}

		/** The login kept for the next start. */
		protected abstract LoginInfoToSave toSave(UserEntity ue);

		/**
		 * After a successful HTTP login: takes the token and fetches the user's lan profile.
		 */
		protected DataFromServer login(DataFromServer dfs)
		{
			UserEntity ue = dfs.isSuccess() ? HttpRestHelper.parseLoginFromServer((String) dfs.getReturnValue()) : null;
			if(ue != null)
			{
				MyApplication.token = ue.getToken();
				try
				{
					BaseResponse<User> userInfo = HttpClient.getApi().getUserInfo(new BaseRequest()).blockingFirst();
					if(userInfo.getCode() == 0)
						MyApplication.user = userInfo.getData();
				}
				catch (Exception e)
				{
					Log.w(TAG, "user info not fetched", e);
				}
			}
			return dfs;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			UserEntity ue = HttpRestHelper.parseLoginFromServer((String) result);
			// No user: the server refused the account and password.
			if(ue == null)
			{
				WidgetUtils.showToast(context, context.getString(R.string.login_form_error_login), WidgetUtils.ToastType.ERROR);
				onPostExecuteFailImpl(null);
				return;
			}
			PreferencesToolkits.saveDefaultLoginName(context, toSave(ue));

			IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
			imc.setLocalUserInfo(ue);
			imc.getBaseEventListener().setLoginOkForLaunchObserver(onSuccess);
			MBThreadPoolExecutor.runInBackground(() -> {
				int code = LocalDataSender.getInstance().sendLogin(ue.getUser_uid(), ue.getToken());
				if(code != 0)
					Log.w(TAG, "IM login not sent, code " + code);
			});
		}

		@Override
		protected void onPostExecuteFailImpl(Object result)
		{
			if(onFail != null)
				onFail.update(null, result);
		}
	}
}
