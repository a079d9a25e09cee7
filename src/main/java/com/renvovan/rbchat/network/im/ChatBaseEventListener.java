/*
 * Reacts to the IM SDK's connection events: link closed, login response and kick-out. Link-close
 * and login events notify an optional network-status observer. A successful login also fires a
 * one-shot launch observer and then starts a post-login sync, limited to once per 10 seconds. The
 * sync refreshes friends and groups and pulls their offline messages. Only when both parts finish
 * within 300 seconds is the sync start time saved per user, as the starting point for the next
 * pull.
 */
package com.renvovan.rbchat.network.im;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.network.http.async.QueryOfflineFriendsReqAsync;
import com.renvovan.rbchat.network.http.async.QueryOfflineGroupMsgAsync;
import com.renvovan.rbchat.network.http.async.QueryOfflineMessage;
import com.renvovan.rbchat.network.http.async.RefreshGroupsAsync;
import com.renvovan.rbchat.network.http.async.RefreshRosterAsync;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;
import net.renvovan.mobileimsdk.android.event.ChatBaseEvent;
import net.renvovan.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * IM连接行为侦听类。通过此类的回调，app可以方便的知道 IM 的实时网络连接状态。
 */
public class ChatBaseEventListener implements ChatBaseEvent {

	/** 本类的log tag.  */
	private static final String TAG = "ChatBaseEventListener";

	/** 此对象只负责IM登陆成功后，马上启动IM主界面时的观察者，
	 * 且其实例在使用后会被销毁。 */
	private Observer loginOkForLaunchObserver = null;
	/**
	 * Updated with null arguments on link close and on every login response, so it gets no code
	 * and must read connection state itself.
	 */
	private Observer networkStatusObserver = null;

	private Context context = null;

	public ChatBaseEventListener(Context context) {
		this.context = context;
	}

	@Override
	public void onLinkClose(int code) {
		// The code is only logged; observers are notified and all friends are marked offline
		// whatever the code is.
		Log.e(TAG, "服务器连接已断开，error：" + code);

		// 观察者界面刷新
		if(this.networkStatusObserver != null)
			this.networkStatusObserver.update(null, null);

		// 连接断开后将所有好友置为离线状态
		MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().offlineAll();
	}

	@Override
	public void onLoginResponse(int code) {

		// 登录成功
		if(code == 0) {
			Log.i(TAG, "连接IM服务器成功！服务端响应码="+code);

			if(this.loginOkForLaunchObserver != null) {
				// Passes the response code, always 0 here, then clears the field so that later
				// reconnects do not trigger the launch again.
				this.loginOkForLaunchObserver.update(null, code);
				// 只使用一次的observer
				this.loginOkForLaunchObserver = null;
			}
			// Runs only for code 0; failed logins never start a sync.
			afterLinkSucess();
		}
		else{
			Context context = this.context;
			// Shown for every nonzero code, including 1025, before its extra handling.
			WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), code), WidgetUtils.ToastType.ERROR);
			Log.e(TAG, "与IM服务器连接失败，错误代码："+code);

			// token校验失败，提示用户并进入登录页
			if(code == 1025){
				// For 1025 the SDK is released before the alert leads the user back to the login
				// screen.
				Log.e(TAG, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");

				// 与IM服务器连接也顺便退出掉
				ClientCoreSDK.getInstance().release();

				// 要提示用户的内容
				String token_check_faild_prompt = context.getString(R.string.token_invalid_title);
				String token_check_faild_content = context.getString(R.string.token_invalid_content_for_socket);
				ToolKits.showAlertAndGotoLogin(context, token_check_faild_prompt, token_check_faild_content);
			}
		}
		// Runs after both branches, so the status observer sees successes and failures alike.
		if(this.networkStatusObserver != null)
			this.networkStatusObserver.update(null, null);
	}

	@Override
	public void onKickout(PKickoutInfo kickoutInfo) {
		Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code：" + kickoutInfo.getCode());
		String message = null;
		// Codes 1 and 2 both use the duplicate-login text; any other code formats the server's
		// reason into the generic kick-out text.
		if(kickoutInfo.getCode() == 1) {
			// 服务端告之：因用户正在其它地方重复登陆，被踢
			message = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
		} else if(kickoutInfo.getCode() == 2) {
			message = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
		} else {
			// 其它理由的踢
			message = MessageFormat.format(context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());
		}

		Activity curr = AppManager.currentActivity();
		if( curr != null) {// 当前有界面处于活动状态

			// Auto-login is switched off only on this branch; when no activity is current, only a
			// toast appears and the preference is left as it is.
			PreferencesToolkits.setAutoLogin(context, false);
			// The dialog cannot be dismissed by touching outside it, so its single button, which
			// exits to login, is the way out.
			new AlertDialog.Builder(curr)
					.setTitle(context.getString(R.string.general_tip))
					.setMessage(message)
					.setPositiveButton(context.getString(R.string.general_got_it),
							(dialog, which) -> {
								// 强制退出并显示登陆界面
								ToolKits.exitAndGotoLogin(context);
							})
					.show()
					.setCanceledOnTouchOutside(false);
		} else {// 否则仅以（toast) 提示形式告之用户本次登陆被挤掉了

			// 仅以toast形式提示用户
			WidgetUtils.showToast(context, message, WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * In milliseconds, compared against the time of the last sync that actually ran.
	 */
	private static final long DELAY = 10000;//10s，小于这个时间间隔的重连就不再刷新聊天数据
	/**
	 * Starts at 0, so the first successful login always syncs; it also becomes the timestamp saved
	 * after a complete sync.
	 */
	private long lastCallTime = 0;
	/**
	 * 登录成功后的通用初始化任务。
	 */
	private void afterLinkSucess() {
		long nowTime = System.currentTimeMillis();
		// Example: a sync runs at 100000 ms. A reconnect at 105000 gives 5000 < 10000 and is
		// skipped, and one at 112000 proceeds. Skipped calls do not move lastCallTime.
		if(nowTime - lastCallTime  < DELAY) {
			Log.d(TAG, "连接过于频繁，此次连接不刷新聊天数据");
			return;
		}
		lastCallTime = nowTime;
		// The saved pull time lives under the user id plus "LastTime", and -1 means it is absent.
		// In that case it is seeded 7 days back, 7*24*3600*1000 = 604800000 ms, which still fits
		// in int arithmetic.
		final IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

		// 每次拉取时 记录上次的拉取时间，从时间戳重新开始拉取离线消息
		// (1、时间戳未存在存n天前
		// 2、存在时用时间戳拉取
		// 3、成功后更新时间戳）
		if(LocationSPUtils.getLong(context.getApplicationContext(),imClientManager.getLocalUserInfo().getUser_uid() + "LastTime") == -1 ){
			// 记录下一次拉取聊天记录，提前7天
			LocationSPUtils.putLong(context.getApplicationContext(),imClientManager.getLocalUserInfo().getUser_uid() + "LastTime",lastCallTime-7*24*3600*1000);
		}

		imClientManager.getAlarmsProvider().loadDatasOnce();

		refreshHistoryData(context,imClientManager,lastCallTime);

		// Started on its own and not counted by the latch, so it has no effect on whether the pull
		// time is saved.
		new QueryOfflineFriendsReqAsync(context).execute();


	}

	public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
		this.loginOkForLaunchObserver = loginOkForLaunchObserver;
	}

	public void setNetworkStatusObserver(Observer networkStatusObserver) {
		this.networkStatusObserver = networkStatusObserver;
	}

	/**
	 * The latch needs one count from the friend branch and one from the group branch. If the
	 * friend message query fails it never counts down, so the watchdog times out and the
	 * previously saved pull time stays in place.
	 */
	public void refreshHistoryData(Context context, IMClientManager imClientManager,long lastCallTime){
		// 确保两个任务都完成后，再执行后续操作
		final CountDownLatch latch = new CountDownLatch(2);

		// 第一个任务：刷新好友列表并拉取好友消息
		new RefreshRosterAsync(context) {
			@Override
			protected void postData(ArrayList<UserEntity> users) {
				// 将最新的好友列表放入内存中
				imClientManager.getFriendsListProvider().putFriends(users);

				// 第二步：拉取好友消息
				new QueryOfflineMessage(context) {
					@Override
					protected void onPostExecute(DataFromServer dataFromServer) {
						super.onPostExecute(dataFromServer);
						// 拉取成功时，减少计数器
						if (dataFromServer.isSuccess()) {
							latch.countDown();  // 好友信息任务完成
						}
					}
				}.execute();
			}
		}.execute();

// 第二个任务：刷新群信息并逐个拉取群消息
		new RefreshGroupsAsync(context) {
			@Override
			protected void postData(ArrayList<GroupEntity> groups) {
				// 将最新的群列表放入内存
				imClientManager.getGroupsProvider().putGroups(groups);

				// 第二步：逐个拉取群消息
				CountDownLatch groupLatch = new CountDownLatch(groups.size()); // 创建计数器

				// groupLatch holds one count per group. Example: 23 groups form batches of 10, 10
				// and 3, run as three tasks on the pool. With no groups the count is 0 and the
				// await below returns at once.
				final int BATCH_SIZE = 10; // 设置每批拉取的群消息数量
				// 创建线程池，线程数量与每批数量相同
				ExecutorService executorService = Executors.newFixedThreadPool(BATCH_SIZE);

				// 分批次拉取群消息
				for (int i = 0; i < groups.size(); i += BATCH_SIZE) {
					// subList is a view over groups, read by the pool task.
					final List<GroupEntity> batch = groups.subList(i, Math.min(i + BATCH_SIZE, groups.size()));
					// Each task only starts the asynchronous queries; counting down happens later
					// in onPostExecute.
					executorService.submit(() -> {
						for (GroupEntity group : batch) {
							// 为每个群拉取消息
							new QueryOfflineGroupMsgAsync(context) {
								@Override
								protected void onPostExecute(DataFromServer dataFromServer) {
									super.onPostExecute(dataFromServer);
									// 处理群消息拉取结果
									if (!dataFromServer.isSuccess()) {
										// A failed group is only logged and still counts down, so
										// it does not block the group branch from completing.
										Log.d("GroupMessageFetch", "失败：" + group.getG_id());
									}

									// 每个请求完成时，减少计数器
									groupLatch.countDown();
								}
							}.execute(group.getG_id()); // 拉取群消息
						}
					});
				}
				// Already-submitted batches still run; no new tasks are accepted.
				executorService.shutdown(); // 关闭线程池

				// 启动一个线程来监控群消息拉取任务的完成情况
				new Thread(() -> {
					try {
						// On timeout the outer latch never reaches zero, so no pull time is saved.
						if (groupLatch.await(300, TimeUnit.SECONDS)) { // 等待所有批次请求完成（可调整超时时间）
							// 所有群消息拉取任务完成 通知群任务完成
							latch.countDown();
						} else {
							Log.d("RefreshHistoryData", "拉取群历史消息任务超时，未完成所有请求！");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}).start();
			}
		}.execute();


		// 启动一个线程来监控任务的完成情况
		new Thread(() -> {
			try {
				// This 300-second wait starts when refreshHistoryData is called, before the group
				// wait begins, so it can expire while group queries are still running.
				if (latch.await(300, TimeUnit.SECONDS)) { // 等待所有任务完成，超时时间为300秒
					Log.d(TAG, "afterLinkSucess: 设置最后拉取时间---" + lastCallTime);
					// Saves the sync start time rather than the finish time, so the next pull
					// begins from when this sync started.
					LocationSPUtils.putLong(context.getApplicationContext(),imClientManager.getLocalUserInfo().getUser_uid() + "LastTime",lastCallTime);
				} else {
					Log.d("RefreshHistoryData", "任务超时，未完成所有请求！");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
	}
}
