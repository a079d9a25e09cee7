/*
 * Runs the client's IM session: construction points the SDK's static ConfigEntity at the server
 * from Const, then initMobileIMSDK sets up the SDK core once. That setup wires three event
 * listeners into ClientCoreSDK, builds the caches, file managers, revoke manager, mall and call
 * manager, and sets `_init` so repeat calls only refresh the server address. releaseMobileIMSDK
 * shuts the core down, clears `_init`, detaches the listeners and drops the session state, so the
 * next initMobileIMSDK builds everything fresh. doLogoutIMServer sends a logout in the background,
 * then releases the core on the main thread and notifies an optional observer.
 */
package com.renvovan.rbchat;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.MallGlobalImpl;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.CollectDataProvider;
import com.renvovan.rbchat.cache.FaceDataProvider;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.cache.FriendsReqProvider;
import com.renvovan.rbchat.cache.GroupsMessagesProvider;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.cache.PrivateMessagesProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.nertc.CallManager;
import com.renvovan.rbchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rbchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rbchat.network.im.ChatBaseEventListener;
import com.renvovan.rbchat.network.im.ChatMessageEventListener;
import com.renvovan.rbchat.network.im.MessageQoSListener;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Observer;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;
import net.renvovan.mobileimsdk.android.conf.ConfigEntity;
import net.renvovan.mobileimsdk.android.core.LocalDataSender;

/**
 * 客户端业务和功能管理类。
 */
public class IMClientManager
		implements MallGlobal.RobotimeMallProvider
{	
	/**
	 * Also used by the static getTokenSafe and the anonymous AsyncTask in doLogoutIMServer, which
	 * is why it is static.
	 */
	private static String TAG = IMClientManager.class.getSimpleName();
	
	// 本类持有的对象
	private ChatBaseEventListener baseEventListener = null;
	/**
	 * Each of the three listeners is created inside the `_init` guard of initMobileIMSDK and
	 * registered with ClientCoreSDK there.
	 */
	private ChatMessageEventListener transDataListener = null;
	private MessageQoSListener messageQoSListener = null;
	/**
	 * Null until setLocalUserInfo is called; isLocalUser, getTokenSafe and doLogoutIMServer all
	 * treat null as "not logged in", and release resets it to null.
	 */
	private UserEntity localUserInfo = null;
	/**
	 * These caches are built in initMobileIMSDK and set to null by releaseMobileIMSDK, so their
	 * getters return null between a release and the next initialization.
	 */
	private MessagesProvider messagesProvider = null;// 离线消息缓存
	private PrivateMessagesProvider privateMessagesProvider = null; // 单聊消息缓存
	private GroupsMessagesProvider groupsMessagesProvider = null; // 群聊消息缓存
	private AlarmsProvider alarmsProvider = null;
	private FriendsListProvider friendsListProvider = null; // 好友列表
	private GroupsProvider groupsProvider = null; // 群组列表
	/**
	 * Not created during initialization: getFaceDataProvider builds it on first access, and
	 * release nulls it so the next access builds a new one.
	 */
	private FaceDataProvider faceDataProvider = null;
	private FriendsReqProvider friendsReqProvider = null; // 好友请求
	/**
	 * Also built lazily by its getter, but release never clears it, so one instance lasts as long
	 * as this manager.
	 */
	private CollectDataProvider collectDataProvider = null;
	private BigFileUploadManager bigFileUploadManager = null;
	private BigFileDownloadManager bigFileDownloadManager = null;
	/**
	 * Release only clears this manager's content; the reference is replaced by a new instance on
	 * the next initialization.
	 */
	private MessageRevokingManager messageRevokingManager = null;// 消息撤回
	// 罗宾商城
	private MallGlobal robotimeMall = null;

	/** 当前在前台显示的聊天界面对应的用户uid（聊天界面向前台显示时记为非null，不显示时记为null） */
	private String currentFrontChattingUserUID = null;
	/**
	 * As with the friend uid, the stranger uid and group id are null when no such chat screen is
	 * in front; release resets all three.
	 */
	private String currentFrontTempChattingUserUID = null;
	private String currentFrontGroupChattingGroupID = null;
	
	/*
	 * 相册更新标识
	 */
	private boolean needRefreshPhotoListForUpdate = false;

	// App运行的上下文
	private final Application applicationContext;

	// IM核心是否已经初始化过
	private boolean _init;

	// 静态初始化
	static
	{
		// 设置toast支持的类型
		WidgetUtils.toastTypeSurport = 31;
	}

	/**
	 * 构造方法。
	 * 
	 * @param applicationContext App运行的上下文
	 */
	public IMClientManager(Application applicationContext)
	{
		// Must be assigned before init(), because the listeners, the SDK core and several
		// providers are built from it.
		this.applicationContext = applicationContext;
		init();
	}

	private void init()
	{
		// 设置服务器地址和端口
		ConfigEntity.serverIP = Const.getServerIP();
		// ConfigEntity fields are static, so these values are shared with everything in the SDK
		// rather than held per instance.
		ConfigEntity.serverPort = Const.getIM_SERVER_PORT();

		initMobileIMSDK();
	}

	/**
	 * MobileIMSDK框架初始化。
	 */
	public void initMobileIMSDK()
	{
		Log.d(TAG,"initMobileIMSDK: "+MyApplication.s3Config.ip);
		// 设置服务器地址和端口 (on every call: the node config may just have changed)
		ConfigEntity.serverIP = Const.getServerIP();
		// These assignments sit outside the `_init` guard, so a repeat call skips the setup below
		// but still picks up a new server address.
		ConfigEntity.serverPort = Const.getIM_SERVER_PORT();
		// 避免被初始化多次
		if (!_init)
		{
			// 创建事件回调的监听者对象
			baseEventListener = new ChatBaseEventListener(applicationContext);
			// The listeners exist before ClientCoreSDK.init runs and are attached right after it.
			transDataListener = new ChatMessageEventListener(applicationContext);
			messageQoSListener = new MessageQoSListener(applicationContext);
			// 初始化MobileIMSDK核心框架
			ClientCoreSDK.getInstance().init(applicationContext);
			// 设置事件回调
			ClientCoreSDK.getInstance().setChatBaseEvent(baseEventListener);
			ClientCoreSDK.getInstance().setChatMessageEvent(transDataListener);
			ClientCoreSDK.getInstance().setMessageQoSEvent(messageQoSListener);
			// 设置心跳模式
			ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_5S);
			// 调试日志开关
			ClientCoreSDK.DEBUG = false;

			// 好友列表缓存
			friendsListProvider = new FriendsListProvider();
			// 群组列表缓存
			groupsProvider = new GroupsProvider();
			// 离线消息缓存
			messagesProvider = new MessagesProvider();
			// 单聊离线消息缓存
			privateMessagesProvider = new PrivateMessagesProvider();
			// 群聊离线消息缓存
			groupsMessagesProvider = new GroupsMessagesProvider();
			// 通知缓存
			alarmsProvider = new AlarmsProvider(applicationContext);
			// 好友请求缓存
			friendsReqProvider = new FriendsReqProvider();

			// 大文件上传管理类
			bigFileUploadManager = new BigFileUploadManager(applicationContext);
			// 大文件下载管理类
			bigFileDownloadManager = new BigFileDownloadManager(applicationContext);
			// 消息撤回和编辑管理类
			messageRevokingManager = new MessageRevokingManager();
			// 罗宾商城
			robotimeMall = new MallGlobalImpl(Const.getHTTP_COMMON_CONTROLLER_URL());
			// 音视频通话（通话信令随IM收发）
			CallManager.getInstance().initialize(applicationContext);

			// 初始化完成后就标记true，避免被再次初始化（注意：此标识位在释放IM核心方法内会被设为false）
			_init = true;
		}
	}

	/**
	 * Builds a client-side, one-way TLS context that checks the server certificate against the
	 * default trust store; it returns null when building throws, so callers must treat null as "no
	 * TLS context".
	 */
	public SslContext createSslContext()
	{
		SslContext sslContext = null;
		try
		{
				// SslContextBuilder.forClient()表示你构造的SslContext对象是用于客户端
				// 服务端证书由系统信任的证书校验
				sslContext = SslContextBuilder.forClient()
						.build();
				Log.d(TAG, "【IMCORE-TCP】"+"已开启SSL/TLS加密(单向认证)，且sslContext创建成功。");
		}
		catch (Exception e)
		{
			// The exception is logged and swallowed, which leaves sslContext null for the return
			// below.
			Log.w(TAG, "【IMCORE-TCP】"+"创建sslContext时出错，原因是："+e.getMessage(), e);
		}
		return sslContext;
	}

	/**
	 * IM核心中所有资源的释放。
	 */
	public void releaseMobileIMSDK()
	{
		// 关闭通信层
		ClientCoreSDK.getInstance().release();

		// 标识IM核心没初始化
		resetInitFlag();

		// 停止设置观察者
		ClientCoreSDK.getInstance().setChatBaseEvent(null);
		ClientCoreSDK.getInstance().setChatMessageEvent(null);
		ClientCoreSDK.getInstance().setMessageQoSEvent(null);

		// Clearing the user and the front-chat ids keeps a later login from inheriting the
		// previous session's state.
		localUserInfo = null;
		currentFrontGroupChattingGroupID = null;
		currentFrontTempChattingUserUID = null;
		currentFrontChattingUserUID = null;
		
		// Because `_init` is now false, the next initMobileIMSDK call recreates these; until then
		// their getters return null.
		friendsListProvider = null;
		groupsProvider = null;
		messagesProvider = null;
		privateMessagesProvider = null;
		groupsMessagesProvider = null;
		alarmsProvider = null;
		faceDataProvider = null;
		friendsReqProvider = null;

		// This singleton is not owned by this class but holds per-session data, so it is cleared
		// here so that data does not carry over into the next session.
		ProhibitSpeechCheckerProvider.getInstance().clear();

		messageRevokingManager.clear();
	}

	/**
	 * 重置IM核心已初始化标识位。
	 */
	private void resetInitFlag()
	{
		// Only releaseMobileIMSDK calls this, so only a release makes initMobileIMSDK redo the
		// full setup.
		_init = false;

	}

	/**
	 * Socket数据消息通知事件监听者。
	 * 
	 * @see ChatMessageEventListener
	 */
	public ChatMessageEventListener getTransDataListener()
	{
		return transDataListener;
	}
	
	/**
	 * 网络连接相关事件监听者。
	 * 
	 * @see ChatBaseEventListener
	 */
	public ChatBaseEventListener getBaseEventListener()
	{
		return baseEventListener;
	}

	/**
	 * 与消息有关的通知监听者。
	 * 
	 * @see MessageQoSListener
	 */
	public MessageQoSListener getMessageQoSListener()
	{
		return messageQoSListener;
	}

	public BigFileUploadManager getBigFileUploadManager()
	{
		return bigFileUploadManager;
	}

	public BigFileDownloadManager getBigFileDownloadManager()
	{
		return bigFileDownloadManager;
	}

	/**
	 * 获得消息撤回和编辑管理类。
	 *
	 * @return MessageRevokingManager 消息撤回和编辑管理类
	 */
	public MessageRevokingManager getMessageRevokingManager()
	{
		return messageRevokingManager;
	}

	/**
	 * 获得罗宾商城。
	 *
	 * @return MallGlobal 罗宾商城
	 * @see com.renvovan.mall.MallGlobalImpl
	 */
	@Override
	public MallGlobal getRobotimeMall()
	{
		return robotimeMall;
	}

	/**
	 * 当前正在与自已聊天的好友的user_uid。
	 * <p>
	 * 用于判定：有新消息时是否显示一条通知栏（如果当前正在聊天的是A人，那显示A的通知就没意义啦）。
	 *
	 * @return 当前正在与自已聊天的user_uid
	 */
	public String getCurrentFrontChattingUserUID()
	{
		return currentFrontChattingUserUID;
	}

	public void setCurrentFrontChattingUserUID(String currentFrontChattingUserUID)
	{
		this.currentFrontChattingUserUID = currentFrontChattingUserUID;
	}
	
	/**
	 * 当前正在聊天陌生人的user_uid。
	 * <p>
	 * 用于判定：有新消息时是否显示一条通知栏（如果当前正在聊天的是A人，那显示A的通知就没意义啦）。
	 *
	 * @return 当前正在与自已聊天的陌生人user_uid
	 */
	public String getCurrentFrontTempChattingUserUID()
	{
		return currentFrontTempChattingUserUID;
	}

	public void setCurrentFrontTempChattingUserUID(String currentFrontTempChattingUserUID)
	{
		this.currentFrontTempChattingUserUID = currentFrontTempChattingUserUID;
	}

	/**
	 * 当前正在与自已聊天的group_id。
	 * <p>
	 * 用于判定：有新消息时是否显示一条通知栏（如果当前正在聊天的是A群，那显示A的通知就没意义啦）。
	 *
	 * @return 当前正在与自已聊天的group_id
	 */
	public String getCurrentFrontGroupChattingGroupID()
	{
		return currentFrontGroupChattingGroupID;
	}

	public void setCurrentFrontGroupChattingGroupID(String currentFrontGroupChattingGroupID)
	{
		this.currentFrontGroupChattingGroupID = currentFrontGroupChattingGroupID;
	}

	/**
	 * The flag is only stored here; nothing in this class resets it, and release leaves it
	 * unchanged.
	 */
	public boolean isNeedRefreshPhotoListForUpdate()
	{
		return needRefreshPhotoListForUpdate;
	}

	public void setNeedRefreshPhotoListForUpdate(boolean needRefreshPhotoListForUpdate)
	{
		this.needRefreshPhotoListForUpdate = needRefreshPhotoListForUpdate;
	}

	/**
	 * 获得本地用户信息。
	 *
	 * @return 本地用户信息，未登录时为null
	 */
	public UserEntity getLocalUserInfo() {
		return localUserInfo;
	}

	/**
	 * 设置本地用户信息。
	 *
	 * @param info 本地用户信息
	 */
	public void setLocalUserInfo(UserEntity info) {
		// Passing null marks the user as logged out for isLocalUser, getTokenSafe and
		// doLogoutIMServer.
		this.localUserInfo = info;
	}

	/**
	 * 安全地获取本地用户登录token（获取过程中出现的异常会被捕获）。
	 *
	 * @return null表示未获的本地用户登录token
	 */
	public static String getTokenSafe()
	{
		// Reaches this manager through the application singleton; any exception on that path is
		// logged and turned into null, and null is also returned when no user is set.
		try
		{
			UserEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if(localUserInfo != null)
				return localUserInfo.getToken();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * 本地用户判断。
	 *
	 * @param user_uid 要检查的用户uid
	 * @return true表示用户uid对应的就是本地用户自已，否则不是
	 */
	public boolean isLocalUser(String user_uid) {
		UserEntity localUserInfo = this.getLocalUserInfo();
		// Null on either side gives false, so isLocalUser(null) is false even when logged in, and
		// any uid is false when logged out.
		return localUserInfo != null && user_uid != null && user_uid.equals(localUserInfo.getUser_uid());
	}
	
	public FriendsListProvider getFriendsListProvider()
	{
		return friendsListProvider;
	}

	public GroupsProvider getGroupsProvider()
	{
		return groupsProvider;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		return alarmsProvider;
	}

	/**
	 * @return 返回离线消息缓存
	 */
	public MessagesProvider getMessagesProvider()
	{
		return messagesProvider;
	}

	/**
	 * @return 返回好友消息缓存
	 */
	public PrivateMessagesProvider getPrivateMessagesProvider()
	{
		return privateMessagesProvider;
	}

	/**
	 * @return 返回群消息缓存
	 */
	public GroupsMessagesProvider getGroupsMessagesProvider()
	{
		return groupsMessagesProvider;
	}

	public FaceDataProvider getFaceDataProvider() {
		// Created on first use rather than during initialization, and created again after release
		// sets it to null.
		if (faceDataProvider == null)
			faceDataProvider = new FaceDataProvider(
					applicationContext);
		return faceDataProvider;
	}

	public CollectDataProvider getCollectDataProvider() {
		// Lazily created like the face provider, but release never resets it, so it survives
		// logouts.
		if (collectDataProvider == null)
			collectDataProvider = new CollectDataProvider(
					applicationContext);
		return collectDataProvider;
	}

	public FriendsReqProvider getFriendsReqProvider()
	{
		return friendsReqProvider;
	}

	/**
	 * 注销IM服务器。
	 * <p>
	 * 提示：因注销登录为后台耗时操作，所以本方法内使用了{@link AsyncTask}。
	 * 
	 * @param observer 注销请求发送给服务器后的消息回调通知观察者，本参数可以为null。
	 */
	public static void doLogoutIMServer(final Context context, final Observer observer)
	{
		// doInBackground runs off the main thread and onPostExecute runs on it, so the release
		// below happens on the main thread.
		new AsyncTask<Object, Integer, Integer>()
		{
			// Filled from execute's argument array, not from the captured parameter; execute(null)
			// still passes a one-element array holding null, so the cast then gives null.
			private Observer obsForSucess = null;
			
			@Override
			protected Integer doInBackground(Object... paramArrayOfParams)
			{
				// Stays -1 when no user is logged in or sending throws; onPostExecute logs 0 as
				// success.
				int code = -1;
				try
				{
					if(paramArrayOfParams != null)
						obsForSucess = (Observer) paramArrayOfParams[0];
					
					if (MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
					{
						code = LocalDataSender.getInstance().sendLoginout();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "错误发生于doLogout:sendLoginout时：" + e.getMessage(), e);
				}
				return code;
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				// Re-checks login at post time and only logs the result then; the release below
				// runs either way.
				if (MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
				{
					if (code == 0)
						Log.d("LoginActivity", "注销登陆请求已成功发出！");
					else
						Log.w("LoginActivity", "注销登陆请求发送失败。错误码是："+ code + "！");
				}

				// Release always runs, even when sending failed or no user was logged in; after it
				// the observer, if given, is called with two null arguments whatever the code was.
				try
				{
					MyApplication.getInstance(context).getIMClientManager().releaseMobileIMSDK();
				}
				catch (Exception e)
				{
					Log.e(TAG, "错误发生于logoutMobileIMSDK:onPostExecute:releaseMobileIMSDK()时：" + e.getMessage(), e);
				}

				// 通知调用方传入的观察者
				if(obsForSucess != null)
					obsForSucess.update(null, null);
			}
		}.execute(observer);
	}
}
