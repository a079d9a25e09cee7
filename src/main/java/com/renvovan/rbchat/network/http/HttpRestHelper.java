/*
 * Turns chat-app operations into requests for one HTTP endpoint, and turns reply bodies back into
 * entity objects. Each submit or query method serializes its arguments to JSON with Gson or
 * fastjson. It wraps that text in a DataFromClient whose processor id, job dispatch id and action
 * id together pick the server-side handler. It then hands the request to sendObjToServer, which
 * posts it through the default service of the HttpServiceFactory4AJASONImpl singleton and sends
 * the user to login when the reply fails with code 1. Each parse method maps a reply body string
 * to a type. All methods are static and keep no state between calls.
 */
package com.renvovan.rbchat.network.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.selsatec.framework.dto.LoginInfo2;
import com.selsatec.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.common.dto.cnst.AutoUpdateInfoFromServer;
import com.renvovan.rbchat.common.dto.cnst.MyProcessorConst;
import com.renvovan.rbchat.http.logic.dto.GiftProcessResult;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.http.logic.dto.JobDispatchConst;
import com.renvovan.rbchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpRestHelper {
	public static DataFromServer submitLoginToServer(LoginInfo2 loginInfo)
	{
		// Login is routed by processor id alone, with no job dispatch or action id. The whole
		// LoginInfo2 is serialized by fastjson, unlike most requests below, which use Gson. The
		// reply still passes through the token check in sendObjToServer.
		DataFromClient dfc = DataFromClient.n()
			.setProcessorId(MyProcessorConst.PROCESSOR_LOGIN$CHECKUPDATE_4A).setNewData(JSON.toJSONString(loginInfo));

		return sendObjToServer(dfc);
	}

	/**
	 * Gson fills the UserEntity fields whose names match keys in the body. Keys with no matching
	 * field are ignored, and missing keys leave fields at their defaults, so a partial reply still
	 * yields an object.
	 */
	public static UserEntity parseLoginFromServer(String responseBody) {
		Gson gson = new Gson();
		UserEntity ue = gson.fromJson(responseBody, UserEntity.class);
		return ue;
	}

	/**
	 * Visitor login calls the default service directly instead of going through sendObjToServer. A
	 * failed reply with code 1 here therefore shows no alert and does not jump to the login
	 * screen.
	 */
	public static DataFromServer visitorLoginToServer(String channel) {
		HashMap<String,String> protocolFromMap = new HashMap<String, String>();
		protocolFromMap.put("osType", "0");// 0代表android,1代表ios
		// The channel argument is sent as the username, while the channel key carries the
		// application-wide MyApplication.channel value.
		protocolFromMap.put("username", channel);
		protocolFromMap.put("channel", MyApplication.channel);

		Gson gson = new Gson();
		String body = gson.toJson(protocolFromMap);

		// Action 48 under LOGIC_REGISTER is used for visitor login. The same processor and
		// dispatch pair is used below with actions 7, 8, 9, 22 and 24 for register, base info,
		// password, whats-up and caption requests.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_REGISTER).setActionId(48).setNewData(body);
		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dfc);
	}

	/**
	 * 发起退出登陆请求（向后端服务器发起的）.
	 *
	 * @param logoutInfo 退出登陆的封装信息
	 * @return {@link DataFromServer}
	 * @see LogoutInfo
	 */
	public static DataFromServer submitLogoutToServer(LogoutInfo logoutInfo) {
		// Logout uses the literal processor id -2 rather than a MyProcessorConst value, has no
		// dispatch or action id, and serializes the LogoutInfo with fastjson.
		DataFromClient dfc = DataFromClient.n().setProcessorId(-2)
				.setNewData(JSON.toJSONString(logoutInfo));
		return sendObjToServer(dfc);
	}

	/**
	 * jsonFromClient is forwarded unchanged, so the caller must pass text the server can already
	 * parse. The same holds for the roster, offline add-friend, group list and group member
	 * requests that take a raw JSON string.
	 */
	public static DataFromServer submitCheckUpdateToServer(String jsonFromClient) {
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_CHECK_UPDATE_4A)
				.setNewData(jsonFromClient);
		return sendObjToServer(dfc);
	}

	public static AutoUpdateInfoFromServer parseCheckUpdateFromServer(String responseBody) {
		Gson gson = new Gson();
		AutoUpdateInfoFromServer value = gson.fromJson(responseBody, AutoUpdateInfoFromServer.class);
		return value;
	}

	/**
	 * 从服务器端彻底删除好友
	 */
	public static DataFromServer submitDeleteFriendToServer(String local_uid, String friend_uid) {
		// Keys go into a HashMap, whose iteration order is not insertion order, so the JSON key
		// order is arbitrary and the server has to read fields by name.
		HashMap<String,String> protocolFromMap = new HashMap<String, String>();
		protocolFromMap.put("local_uid", local_uid);
		protocolFromMap.put("friend_uid", friend_uid);
		protocolFromMap.put("osType", "0");// 0代表android,1代表ios
		Gson gson = new Gson();
		String body = gson.toJson(protocolFromMap);

		// Deleting a friend uses its own LOGIC_DELETE$FRIEND dispatch id. Action 7 here therefore
		// reaches a different handler than action 7 under LOGIC_REGISTER or LOGIC_ROSTER.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_DELETE$FRIEND).setActionId(7).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitRegisterToServer(UserRegisterDTO data) {
		Gson gson = new Gson();
		String body = gson.toJson(data);

		// Example of routing: this request goes out as PROCESSOR_LOGIC, LOGIC_REGISTER, action 7.
		// Changing only the action id to 9 would send the body to the handler that
		// submitUserPasswordModifiyToServer uses.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_REGISTER).setActionId(7).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static String parseRegisterFromServer(String responseBody) {
		// Only the new_uid field of the reply is read. fastjson's getString returns null when that
		// key is absent, so callers should check the result before using it as an id.
		JSONObject jaCmd = JSONObject.parseObject(responseBody);
		return jaCmd.getString("new_uid");
	}

	public static DataFromServer submitUserBaseInfoModifiyToServer(String nickName, String gender, String uid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("nickName", nickName).p("sex", gender).p("uid", uid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_REGISTER).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitUserPasswordModifiyToServer(String oldPassword, String newPassword, String uid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("uid", uid).p("old_psw", oldPassword).p("psw", newPassword));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_REGISTER).setActionId(9).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitUserWhatsUpModifiyToServer(String whatsUp, String uid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("uid", uid).p("whats_up", whatsUp));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_REGISTER).setActionId(22).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitUserOtherCaptionModifiyToServer(String otherCaption, String uid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("uid", uid).p("user_desc", otherCaption));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_REGISTER).setActionId(24).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitGetRosterToServer(String jsonFromClient) {
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_ROSTER).setActionId(7).setNewData(jsonFromClient);
		return sendObjToServer(dfc);
	}

	public static ArrayList<UserEntity> parseGetRosterFromServer(String responseBody) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic ArrayList<UserEntity> type at run
		// time. Passing ArrayList.class instead would make Gson fill the list with maps rather
		// than UserEntity objects.
		ArrayList<UserEntity> ues = gson.fromJson(responseBody,new TypeToken<ArrayList<UserEntity>>(){}.getType());
		return ues;
	}

	public static DataFromServer submitRosterRemarkModifiyToServer(String remark, String mobileNum,String desc, String localUid, String friendUid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("remark", remark).p("mobile_num", mobileNum).p("more_desc", desc).p("user_uid", localUid).p("osType", 0).p("friend_user_uid", friendUid));// 0代表android,1代表ios

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_ROSTER).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitInviteFriendToServer(String receiverEmail, String localNickName, String localEmail, String local_uid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("receiver_mail", receiverEmail)
				.p("local_nickname", localNickName)
				.p("local_mail", localEmail)
				.p("local_uid", local_uid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_SNS).setActionId(7)
				.setNewData(body);

		// doInput is set to false only here and in submitForgotPasswordToServer. Every other
		// request leaves the DataFromClient default in place.
		dfc.setDoInput(false);

		return sendObjToServer(dfc);
	}

	public static DataFromServer submitGetFriendInfoToServer(boolean useMail, String friendMail, String friendUid) {
		String myUid = null;
		MyApplication als = MyApplication.getInstance2();
		// getLocalUserInfo is read twice. myUid stays null when it returns null, and the request
		// is still sent without a local uid value.
		if(als.getIMClientManager().getLocalUserInfo() != null)
			myUid = als.getIMClientManager().getLocalUserInfo().getUser_uid();

		Gson gson = new Gson();
		// useMail is turned into the string "1" or "0" rather than a JSON boolean. friendMail and
		// friendUid are both passed whichever way the flag is set.
		String body = gson.toJson(RestHashMap.n().p("use_mail",(useMail?"1":"0")).p("friend_mail",friendMail).p("friend_uid",friendUid).p("my_uid",myUid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_SNS).setActionId(8)
				.setNewData(body);

		return sendObjToServer(dfc);
	}

	public static UserEntity parseGetFriendInfoFromServer(String responseBody) {
		Gson gson = new Gson();
		UserEntity ue = gson.fromJson(responseBody, UserEntity.class);
		return ue;
	}

	public static DataFromServer submitForgotPasswordToServer(String mail) {
		// The mail address is the whole payload as plain text, not wrapped in a JSON object like
		// the other requests.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_SNS).setActionId(9)
				.setNewData(mail);

		dfc.setDoInput(false);

		return sendObjToServer(dfc);
	}

	public static DataFromServer submitGetRandomFindFriendsToServer(String localUid, String sexCondition, String onlineCondition) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("local_uid",localUid).p("sex_condition",sexCondition).p("online_condition",onlineCondition));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_SNS).setActionId(23)
				.setNewData(body);
		return sendObjToServer(dfc);
	}

	public static ArrayList<UserEntity> parseGetRandomFindFriendsFromServer(String responseBody) {
		Gson gson = new Gson();
		ArrayList<UserEntity> ues = gson.fromJson(responseBody,new TypeToken<ArrayList<UserEntity>>(){}.getType());
		return ues;
	}

	public static DataFromServer submitGetOfflineAddFriendsReqToServer(String jsonFromClient) {
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_MESSAGES).setActionId(7).setNewData(jsonFromClient);
		return sendObjToServer(dfc);
	}

	public static ArrayList<UserEntity> parseGetOfflineAddFriendsReqFromServer(String responseBody) {
		Gson gson = new Gson();
		ArrayList<UserEntity> ues = gson.fromJson(responseBody, new TypeToken<ArrayList<UserEntity>>() {
		}.getType());
		return ues;
	}

	public static DataFromServer submitGetOfflineChatMessagesToServer(String userUid, String fromUserUid) {
		Gson gson = new Gson();
		// The "1" given for include_fp is a literal and does not depend on any argument.
		String body = gson.toJson(RestHashMap.n().p("user_uid", userUid).p("from_user_uid", fromUserUid).p("include_fp","1"));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_MESSAGES).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static ArrayList<OfflineMsgDTO> parseGetOfflineChatMessagesFromServer(String responseBody) {
		Gson gson = new Gson();
		// Uses the same TypeToken pattern as the roster parser, so the list holds OfflineMsgDTO
		// elements rather than maps.
		ArrayList<OfflineMsgDTO> dtos = gson.fromJson(responseBody,new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
		return dtos;
	}

	public static DataFromServer submitDeleteProfileBinaryToServer(String resourceId, String fileName, String resType) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("resourceId",resourceId).p("fileName", fileName).p("resType", resType));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE).setActionId(7).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryPhotosOrVoicesCountFromServer(String userUid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("user_uid", userUid));

		// Under LOGIC_MGR$PROFILE the four methods here use actions 7, 8, 9 and 22. Action 9 is
		// the only one that also takes an int, resType.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC).setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryPhotosOrVoicesListFromServer(String userUid, int resType) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("user_uid", userUid).p("res_type", resType));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE).setActionId(9).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryPhotosPreviewListFromServer(String userUid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("user_uid", userUid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_MGR$PROFILE).setActionId(22).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryUserScoreFromServer(String uid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("user_uid", uid));

		// Gift and score calls go to PROCESSOR_GIFT with LOGIC_GIFTANDSCORE. Actions 7, 8, 9, 22,
		// 23 and 24 each belong to exactly one method below.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GIFT).setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE).setActionId(7).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitSendGifToFriendFromServer(String src_uid, String dest_uid, String gift_id) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("src_uid", src_uid).p("dest_uid", dest_uid).p("gift_ident", gift_id));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GIFT).setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static GiftProcessResult parseSendGifToFriendFromServer(String responseBody) {

		Gson gson = new Gson();
		// Both gift parse methods decode the body into a single GiftProcessResult object in the
		// same way.
		GiftProcessResult entities = gson.fromJson(responseBody, GiftProcessResult.class);
		return entities;
	}

	public static DataFromServer submitGiftToJifenFromServer(String src_uid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("src_uid", src_uid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GIFT).setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE).setActionId(9).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static GiftProcessResult parseGiftToJifenFromServer(String responseBody) {

		Gson gson = new Gson();
		GiftProcessResult entities = gson.fromJson(responseBody, GiftProcessResult.class);
		return entities;
	}

	public static DataFromServer queryUserGifHistoryFromServer(String userUid, String gift_id) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("local_uid", userUid).p("gif_ident", gift_id));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GIFT).setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE).setActionId(22).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryUserGifsFromServer(String userUid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("local_uid", userUid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GIFT).setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE).setActionId(23).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryGifsFromServer()
	{
		// No setNewData call is made, so this request carries whatever payload DataFromClient
		// holds by default, and the routing ids alone select the handler.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GIFT).setJobDispatchId(JobDispatchConst.LOGIC_GIFTANDSCORE).setActionId(24);
		return sendObjToServer(dfc);
	}

	public static DataFromServer queryBigFileInfoFromServer(String fileMd5, String localUid, int fileType) {

		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("file_md5", fileMd5).p("user_uid", localUid).p("file_type", fileType));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_FILE).setJobDispatchId(JobDispatchConst.LOGIC_FILE_MGR).setActionId(7).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static JSONObject parseBigFileInfoFromServer(String responseBody) {

		// Returns the raw fastjson object instead of a typed DTO, leaving the caller to read
		// fields by key.
		JSONObject fileNameInfoObj = JSONObject.parseObject(responseBody);
		return fileNameInfoObj;
	}

	public static DataFromServer submitGetGroupsListFromServer(String jsonFromClient) {
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR).setActionId(7).setNewData(jsonFromClient);
		return sendObjToServer(dfc);
	}

	public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String responseBody) {
		Gson gson = new Gson();
		ArrayList<GroupEntity> ues = gson.fromJson(responseBody,new TypeToken<ArrayList<GroupEntity>>(){}.getType());
		return ues;
	}

	public static DataFromServer submitCreateGroupToServer(String ownerUid,String ownerNickName,ArrayList<GroupMemberEntity> entities) {
		Gson gson = new Gson();
		// entities is serialized to a JSON string first and then placed in the outer map. The body
		// therefore carries a nested JSON text rather than an array, and the server must parse
		// that value a second time.
		String body = gson.toJson(RestHashMap.n().p("owner_uid", ownerUid).p("osType", 0).p("owner_nickname", ownerNickName).p("members", gson.toJson(entities)));// 0代表android,1代表ios

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(7).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static GroupEntity parseCreateGroupFromServer(String responseBody) {
		// A body of exactly "0" is treated as no group and yields null before Gson runs, so
		// callers must check for null.
		if("0".equals(responseBody)) {
			return null;
		}

		Gson gson = new Gson();
		GroupEntity ge = gson.fromJson(responseBody, GroupEntity.class);
		return ge;
	}

	public static DataFromServer submitGetGroupInfoToServer(String gid,String myUserId) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("gid", gid).p("my_user_id", myUserId));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static GroupEntity parseGetGroupInfoFromServer(String responseBody) {

		Gson gson = new Gson();
		GroupEntity ge = gson.fromJson(responseBody, GroupEntity.class);
		return ge;
	}

	public static DataFromServer submitGroupNameModifiyToServer(String groupName,String gid,String modifyByUid,String modifyByNickName) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("group_name", groupName).p("gid", gid).p("osType", 0).p("modify_by_uid", modifyByUid).p("modify_by_nickname", modifyByNickName));// 0代表android,1代表ios

		// Within LOGIC_GROUP_BASE_MGR the methods here use actions 7 create, 8 rename, 9 in-group
		// nickname, 22 notice, 23 delete or quit, 24 invite, 25 transfer and 26 dismiss. A new
		// action needs an id outside these.
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(8).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitGroupNickNameModifiyToServer(String nickName,String gid,String userUid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("nickname_ingroup", nickName).p("gid", gid).p("osType", 0).p("user_uid", userUid));// 0代表android,1代表ios

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(9).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitGroupNoticeModifiyToServer(String groupNotice,String updateUid,String gid) {
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("g_notice", groupNotice).p("g_notice_updateuid", updateUid).p("g_id", gid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(22).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitGetGroupMembersListFromServer(String jsonFromClient) {
		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
				.setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR).setActionId(9).setNewData(jsonFromClient);
		return sendObjToServer(dfc);
	}

	public static ArrayList<GroupMemberEntity> parseGetGroupMembersListFromServer(String responseBody) {
		Gson gson = new Gson();
		ArrayList<GroupMemberEntity> ues = gson.fromJson(responseBody,new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
		return ues;
	}

	public static DataFromServer submitDeleteOrQuitGroupToServer(String uid,String nickName,String gid,ArrayList<ArrayList> members)
	{
		Gson gson = new Gson();
		// members is a raw list of lists, which Gson writes as an array of arrays. As in
		// submitCreateGroupToServer, that text is embedded as a string value inside the body.
		String body = gson.toJson(RestHashMap.n().p("del_opr_uid", uid).p("del_opr_nickname", nickName).p("gid", gid).p("osType", 0).p("members", gson.toJson(members)));// 0代表android,1代表iOS

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(23).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitInviteToGroupToServer(String srcFrom,String uid,String nickName,String gid,ArrayList<ArrayList> members)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("src_from", srcFrom).p("invite_uid", uid).p("osType", 0).p("invite_nickname", nickName).p("invite_to_gid", gid).p("members", gson.toJson(members)));// 0代表android,1代表ios

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(24).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitDismissGroupToServer(String uid,String nickName,String gid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("owner_uid", uid).p("owner_nickname", nickName).p("g_id", gid).p("osType", 0));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(26).setNewData(body);
		return sendObjToServer(dfc);
	}

	public static DataFromServer submitTransferGroupToServer(String oldOwnerUid,String newOwnerUid,String newOwnerNickName,String gid)
	{
		Gson gson = new Gson();
		String body = gson.toJson(RestHashMap.n().p("old_owner_uid", oldOwnerUid).p("new_owner_uid", newOwnerUid).p("osType", 0).p("new_owner_nickname", newOwnerNickName).p("g_id", gid));

		DataFromClient dfc = DataFromClient.n().setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT).setJobDispatchId(JobDispatchConst.LOGIC_GROUP_BASE_MGR).setActionId(25).setNewData(body);
		return sendObjToServer(dfc);
	}


	/**
	 * dfc数据将被Post到HTTP SERVER，若服务端返回失败且code为1（token失效），则提示用户并转到登陆界面.
	 *
	 * @param dfc 要提交的数据
	 * @return 服务端的返回结果
	 */
	private static DataFromServer sendObjToServer(DataFromClient dfc) {

		// Every request in this class except visitor login passes through here, so this is the
		// only place the token check applies.
		final DataFromServer dfs = HttpServiceFactory4AJASONImpl.getInstance().getDefaultService()
				.sendObjToServer(dfc);

		// 简单处理用户token失效问题
		if(!dfs.isSuccess() && dfs.getCode() == 1){
			MyApplication app = MyApplication.getInstance2();
			// The alert is raised, but dfs is still returned unchanged. Callers receive the failed
			// result too and must not treat it as success. The application object serves as the
			// context for the alert and for the string lookups.
			ToolKits.showAlertAndGotoLogin(app
					, MyApplication.getInstance2().getString(R.string.token_invalid_title)
					, MyApplication.getInstance2().getString(R.string.token_invalid_content_for_http)
			);
		}

		return dfs;
	}
}
