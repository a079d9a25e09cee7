package com.renvovan.rbchat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.ActivityRoot;
import com.king.zxing.CameraScan;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.service.GeniusService;
import com.renvovan.rbchat.utils.ActivityRequestCode;

/**
 * 程序主界面的基类，负责与Service的绑定/解绑、扫码结果回调及APP异常现场检查等。
 */
public class AbstractMainActivity extends ActivityRoot
{
	private static final String TAG = AbstractMainActivity.class.getSimpleName();

	/**
	 * 本地绑定Service的引用。
	 */
	private GeniusService boundService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		/** APP异常现场监测器拦截：如果当前已知APP异常现场，则马上进入异常现场重启逻辑！*/
		if(appHearthCheckInvalid())
		{
			// An early return skips AppManager registration and service binding. The check has
			// already called finish(), so onDestroy still runs and tries to unbind a connection
			// that was never bound.
			return;
		}

		AppManager.getAppManager().addActivity(this);

		doBindService();
	}

	@Override
	protected void onResume()
	{
		initObservers();

		super.onResume();
	}

	/**
	 * 自定义的界面Result回调机制。
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 返回码OK（说明有可能需要处理回调结果）
		if(resultCode == RESULT_OK)
		{
			// 如果intent为null则什么也不必处理
			if(data == null)
				return;

			// Only request code 1018 is handled. Other codes with RESULT_OK and non-null data are
			// ignored.
			switch(requestCode)
			{
				// 2维码扫码处理：
				case ActivityRequestCode.REQUEST_CODE_FOR_QRCODE_SCAN:
					// 从Intent中取得解码结果
					String dataFromScanResult = CameraScan.parseScanResult(data);
					Log.v(TAG, "2维码扫码结果：" + dataFromScanResult);

					// 处理扫码结果的具体业务逻辑（显示给用户、根据使用约定自动从中分析出扫码的意图）
					QRCodeScanActivity.processQRCodeScanResult(this, dataFromScanResult);
					break;
			}
		}
	}

	/**
	 * 清理所有之前注册过的观察者监听器。
	 */
	private void clearObservers()
	{
		// 注销音视频聊天通知消息接口
		imc().getTransDataListener().setViodeoChatRequestObserver(null);
		imc().getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(null);
	}

	private void initObservers()
	{
	};

	/**
	 * APP异常现场监测器检查APP是否已处于异常现场.
	 *
	 * @return true表示检测到处于异常现场，false表示一切正常未处于异常现场状态
	 */
	private boolean appHearthCheckInvalid()
	{
		// Any exception during the check is logged and treated as a normal state, so onCreate goes
		// on to register and bind.
		try
		{
			String clazzName = getClass().getSimpleName();
			// Only -1 counts as an abnormal state. Every other flag value lets the activity start
			// normally.
			if(MyApplication.appHearthCheckFlag == -1)
			{
				Log.w(TAG, "【APP异常现场检查-主】已在"+clazzName+"中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				Context ctx = MyApplication.getInstance2();

				// 接力跳转到闪屏界面
				Intent mStartActivity = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
				// NEW_TASK is required because the start comes from the application context, not
				// an Activity. CLEAR_TOP drops activities above the launch entry in the task.
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(mStartActivity);

				// 接力跳转登录页面的实际退出动作
				LoginActivity.systemExit(ctx, false);

				// 页面销毁
				this.finish();

				return true;
			}
			else
			{
				Log.d(TAG, "【APP异常现场检查-主】在"+clazzName+"中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag="+MyApplication.appHearthCheckFlag+"）");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		return false;
	}

	/**
	 * 使用Application上下文绑定Service。
	 */
	protected void doBindService()
	{
		// Binding goes through the application context, so unbinding must use the same context,
		// which doUnbindService does.
		getApplicationContext().bindService(new Intent(getApplicationContext(), GeniusService.class)
				, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 解绑定Service。
	 */
	protected void doUnbindService()
	{
		try
		{
			// Unbinding a connection that is not registered throws. The catch lets onDestroy
			// finish after an early return from onCreate.
			getApplicationContext().unbindService(serviceConnection);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * Activity界面销毁时用的方法，用于清理不需要了的资源。
	 */
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy？");

		// 清理所有之前注册过的观察者监听器
		clearObservers();

		// 解绑定Service
		doUnbindService();

		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}


	/**
	 * 与Service之间的连接（用于获取Service实例）。
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			boundService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// 通过绑定服务传递过来的IBinder对象，强制类型转换为自定义的Binder，从而可以获取到Service实例对象
			boundService = ((GeniusService.LocalBinder) service).getService();
		}
	};
}
