/*
 * Serializable profile record for a user or a friend, holding string fields plus online status,
 * last-read values and a token. Several setters return this for chaining. setLiveStatus and
 * setLastRead also notify static observer lists that every instance shares, so a change on any
 * instance reaches every registered Observer. doClone copies this object's fields into another
 * instance, and updata copies another instance's fields into this one; both go through the
 * setters, so both fire those notifications.
 */
package com.renvovan.rbchat.http.logic.dto;

import com.selsatec.epc.common.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class UserEntity implements Serializable
{
	/**
	 * isOnline tests only for LIVE_STATUS_ONLINE, so any other number stored in liveStatus counts
	 * as offline.
	 */
	public static final int LIVE_STATUS_OFFLINE = 0;
	public static final int LIVE_STATUS_ONLINE = 1;

	/**
	 * 无效的值（通常用来表达无参数传递或传递参数不正确的情况）
	 */
	public static final String DEFAULT_INVALID_UID_VALUE = "-1";

	/**
	 * 性别的定义："0"表示女，"1"表示男。
	 */
	public static final String SEX_WOMAN = "0";
	public static final String SEX_MAN = "1";

	/**
	 * 强制升级版本号
	 */
	protected String mustVersion4A;
	/**
	 * 强制升级版本说明
	 */
	protected String mustVersionDesc4A;
	
	
	// save the user uid
	protected String user_uid;
	// user mail, also be a login account
	protected String user_mail;
	// user nickname
	protected String nickname;
	// user sex,'1' = man
	protected String user_sex;
	// user register time
	protected String register_time;
	// user login time
	protected String latest_login_time;

	//user avatar md5 filename
	protected String userAvatarFileName;
	//user's what's up
	protected String whatsUp;

	//the maximum num of friends
	protected String maxFriend;

	//the user description
	protected String userDesc;
	//user type
	protected String userType;

	//the user's latest login ip
	protected String latest_login_ip;

	//extern field 1
	protected String ex1;

	protected long logout_time = 0;

	/**
	 * New instances start offline, with lastRead, lastReadTime and logout_time at zero.
	 */
	protected int liveStatus = LIVE_STATUS_OFFLINE;
	/**
	 * Setting lastRead through its setter notifies observers; lastReadTime is a separate value
	 * whose setter notifies no one.
	 */
	protected long lastRead = 0;

	//好友的备注
	protected String friendRemark;
	//好友的手机号
	protected String friendMobileNum;
	//好友的更多描述
	protected String friendMoreDesc;
	protected String friendPicFileName; //朋友的图片文件名


	//用户的 token
	protected String token = null;

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	protected long lastReadTime = 0;

	//在线状态改变及 lastRead 改变事件的观察者
	protected static transient List<Observer> liveStatusChangeObss = new ArrayList<>();
	/**
	 * Static, so these lists belong to the class rather than to any instance and never form part
	 * of the serialized state.
	 */
	protected static transient List<Observer> lastReadChangeObss = new ArrayList<>();


	public long getLastRead()
	{
		return this.lastRead;
	}

	public long getLogout_time()
	{
		return this.logout_time;
	}

	public void setLastRead(long lastRead)
	{
		this.lastRead = lastRead;

		if(getLastReadChangeObss().size() > 0)
		{
			// Each observer gets a null Observable and the new value boxed as a Long. The list is
			// a plain ArrayList, so an observer must not add or remove observers from inside
			// update during this loop, or the iteration throws ConcurrentModificationException.
			for(Observer obs : getLastReadChangeObss())
				obs.update(null, lastRead);
		}
	}



	public String getUser_uid()
	{
		return this.user_uid;
	}

	public UserEntity setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
		return this;
	}

	public String getUser_mail()
	{
		return this.user_mail;
	}

	public UserEntity setUser_mail(String user_mail)
	{
		this.user_mail = user_mail;
		return this;
	}

	public String getNickname()
	{
		return this.nickname;
	}


	/**
	 * 返回用户的昵称，但如果有备注则优先返回备注信息。
	 * @return 备注或昵称
	 */
	public String getNickNameWithRemark()
	{
		// Falls back to nickname whenever CommonUtils.isStringEmpty reports the remark as empty.
		return CommonUtils.isStringEmpty(this.friendRemark, true) ?this.nickname:this.friendRemark;
	}

	public UserEntity setNickname(String nickname)
	{
		this.nickname = nickname;
		return this;
	}

	public String getUser_sex()
	{
		return this.user_sex;
	}

	public UserEntity setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
		return this;
	}

	public String getRegister_time()
	{
		return this.register_time;
	}

	public void setRegister_time(String register_time)
	{
		this.register_time = register_time;
	}

	public String getLatest_login_time()
	{
		return this.latest_login_time;
	}

	public void setLatest_login_time(String latest_login_time)
	{
		this.latest_login_time = latest_login_time;
	}

	public int getLiveStatus()
	{
		return this.liveStatus;
	}

	public UserEntity setLiveStatus(int liveStatus)
	{
		this.liveStatus = liveStatus;
		if(getLiveStatusChangeObss().size() > 0)
		{
			// Observers get a String array of nickname, status as text and uid, read from this
			// object at call time, so nickname and user_uid must be set before the status for
			// observers to see them.
			for(Observer obs : getLiveStatusChangeObss())
				obs.update(null, new String[]{this.nickname, liveStatus+"", this.user_uid});
		}
		return this;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public boolean isOnline()
	{
		return this.liveStatus == LIVE_STATUS_ONLINE;
	}
	/**
	 * Both go through setLiveStatus, so they notify observers even when the status is unchanged.
	 */
	public void online()
	{
		setLiveStatus(LIVE_STATUS_ONLINE);
	}
	public void offline()
	{
		setLiveStatus(LIVE_STATUS_OFFLINE);
	}

	/**
	 * Calling equals on the constant means a null user_sex gives false rather than an exception.
	 */
	public boolean isMan()
	{
		return SEX_MAN.equals(this.user_sex);
	}

	@Override
	public String toString()
	{
		// Returns null when no nickname has been set.
		return this.nickname;
	}

	public String getEx1()
	{
		return ex1;
	}

	public void setEx1(String ex1)
	{
		this.ex1 = ex1;
	}


	public String getMustVersion4A() {
		return mustVersion4A;
	}

	public void setMustVersion4A(String mustVersion4A) {
		this.mustVersion4A = mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A) {
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}


	public String getWhatsUp() {
		return whatsUp;
	}

	public void setWhatsUp(String whatsUp) {
		this.whatsUp = whatsUp;
	}

	public String getMaxFriend() {
		return maxFriend;
	}

	public void setMaxFriend(String maxFriend) {
		this.maxFriend = maxFriend;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}


	public String getLatest_login_ip() {
		return latest_login_ip;
	}

	public void setLatest_login_ip(String latest_login_ip) {
		this.latest_login_ip = latest_login_ip;
	}


	protected String ex10;
	public String getEx10() {
		return ex10;
	}

	public void setEx10(String ex10) {
		this.ex10 = ex10;
	}

	public Object getEx11() {
		return ex11;
	}

	public void setEx11(String ex11) {
		this.ex11 = ex11;
	}


	protected String ex11;

	public String getEx12() {
		return ex12;
	}

	public void setEx12(String ex12) {
		this.ex12 = ex12;
	}

	protected String ex12;

	public String getEx13() {
		return ex13;
	}

	public void setEx13(String ex13) {
		this.ex13 = ex13;
	}

	protected String ex13;

	public String getEx14() {
		return ex14;
	}

	public void setEx14(String ex14) {
		this.ex14 = ex14;
	}

	protected String ex14;


	public String getEx15() {
		return ex15;
	}

	public void setEx15(String ex15) {
		this.ex15 = ex15;
	}

	protected String ex15;

	public String getFriendRemark() {
		return friendRemark;
	}

	public void setFriendRemark(String friendRemark) {
		this.friendRemark = friendRemark;
	}

	public String getFriendMobileNum() {
		return friendMobileNum;
	}

	public void setFriendMobileNum(String friendMobileNum) {
		this.friendMobileNum = friendMobileNum;
	}

	public String getFriendMoreDesc() {
		return friendMoreDesc;
	}

	public void setFriendMoreDesc(String friendMoreDesc) {
		this.friendMoreDesc = friendMoreDesc;
	}


	public String getFriendPicFileName() {
		return friendPicFileName;
	}

	public void setFriendPicFileName(String friendPicFileName) {
		this.friendPicFileName = friendPicFileName;
	}

	/**
	 * Copies every field into the given instance and returns it; a null argument is returned
	 * unchanged. The copied Strings are the same references, which is harmless because Strings are
	 * immutable.
	 */
	public UserEntity doClone(UserEntity user) {
		if(user != null)
		{
			user.setEx1(this.ex1);
			user.setEx10(this.ex10);
			user.setEx11(this.ex11);
			user.setEx12(this.ex12);
			user.setEx13(this.ex13);
			user.setEx14(this.ex14);
			user.setEx15(this.ex15);
			user.setMustVersion4A(this.mustVersion4A);
			user.setMustVersionDesc4A(this.mustVersionDesc4A);
			user.setUserAvatarFileName(this.userAvatarFileName);
			user.setWhatsUp(this.whatsUp);
			user.setMaxFriend(this.maxFriend);
			user.setUserDesc(this.userDesc);
			user.setUserType(this.userType);
			user.setUser_uid(this.user_uid);
			user.setUser_mail(this.user_mail);
			user.setNickname(this.nickname);
			user.setUser_sex(this.user_sex);
			user.setRegister_time(this.register_time);
			user.setLatest_login_time(this.latest_login_time);
			user.setLatest_login_ip(this.latest_login_ip);
			user.setLogout_time(this.logout_time);
			// Status is copied after nickname and uid so the live-status observers fired here see
			// the copied values; setLastRead on the next line fires the last-read observers too.
			user.setLiveStatus(this.liveStatus);
			user.setLastRead(this.lastRead);
			user.setLastReadTime(this.lastReadTime);
			user.setToken(this.token);

			user.setFriendRemark(this.friendRemark);
			user.setFriendMobileNum(this.friendMobileNum);
			user.setFriendMoreDesc(this.friendMoreDesc);
			user.setFriendPicFileName(this.friendPicFileName);

		}
		return user;
	}

	/**
	 * Reverse of doClone: copies the given user's fields into this object and ignores null.
	 * latest_login_ip and lastReadTime are not copied, so this object keeps its own values for
	 * them.
	 */
	public void updata(UserEntity user) {
		if(user != null)
		{
			this.setEx1(user.ex1);
			this.setEx10(user.ex10);
			this.setEx11(user.ex11);
			this.setEx12(user.ex12);
			this.setEx13(user.ex13);
			this.setEx14(user.ex14);
			this.setEx15(user.ex15);
			this.setMustVersion4A(user.mustVersion4A);
			this.setMustVersionDesc4A(user.mustVersionDesc4A);
			this.setUserAvatarFileName(user.userAvatarFileName);
			this.setWhatsUp(user.whatsUp);
			this.setMaxFriend(user.maxFriend);
			this.setUserDesc(user.userDesc);
			this.setUserType(user.userType);
			this.setUser_uid(user.user_uid);
			this.setUser_mail(user.user_mail);
			this.setNickname(user.nickname);
			this.setUser_sex(user.user_sex);
			this.setRegister_time(user.register_time);
			this.setLatest_login_time(user.latest_login_time);
			// Comes after nickname and uid so the notification carries the incoming values.
			this.setLiveStatus(user.liveStatus);
			this.setLastRead(user.lastRead);
			this.setLogout_time(user.logout_time);
			this.setToken(user.token);

			this.setFriendRemark(user.friendRemark);
			this.setFriendMobileNum(user.friendMobileNum);
			this.setFriendMoreDesc(user.friendMoreDesc);
			this.setFriendPicFileName(user.friendPicFileName);
		}
	}

	public void setLogout_time(long logoutTime)
	{
		this.logout_time = logoutTime;
	}

	//返回本对象的一份拷贝
	@Override
	public Object clone(){
		// Builds the copy through doClone on a fresh instance instead of calling super.clone, so
		// no CloneNotSupportedException can arise.
		return doClone(new UserEntity());
	}

	public static void addLiveStatusChangeObs(Observer obs)
	{
		// Null observers are ignored.
		if(obs != null)
			liveStatusChangeObss.add(obs);
	}

	public static void removeLiveStatusChangeObs(Observer obs)
	{
		if(obs != null)
			liveStatusChangeObss.remove(obs);
	}

	public static void addLastReadChangeObs(Observer obs)
	{
		if(lastReadChangeObss != null)
			lastReadChangeObss.add(obs);
	}

	public static void removeLastReadChangeObs(Observer obs)
	{
		if(obs != null)
			lastReadChangeObss.remove(obs);
	}

	/**
	 * Returns the shared list itself, so changes made through it affect what every instance
	 * notifies.
	 */
	public static List<Observer> getLiveStatusChangeObss()
	{
		return liveStatusChangeObss;
	}

	public static  List<Observer> getLastReadChangeObss()
	{
		return lastReadChangeObss;
	}
}
