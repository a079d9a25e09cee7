package com.renvovan.rbchat;

import com.renvovan.rbchat.network.http.AWSS3Helper;

/**
 * The app's server addresses and shared constants. The server IP is the one of the node config in
 * use ({@link MyApplication#s3Config}), so every address follows a change of node.
 */
public class Const
{
	/**
	 * Chat types (the chatType of the chat screens, search and revoke), as the senders of images,
	 * voices and files compare them with String.valueOf(chatType).
	 */
	public static final String CHAT_TYPE_FREIDN$CHAT = "0";
	public static final String CHAT_TYPE_GUEST$CHAT = "1";
	public static final String CHAT_TYPE_GROUP$CHAT = "2";
	public static final String CHAT_TYPE_PRIVATE$CHAT = "3";

	private static final int IM_SERVER_PORT = 7901;
	private static final int HTTP_SERVER_PORT = 8080;

	/** The Q&amp;A pages of the conversation list's Q&amp;A row (static pages in the object store). */
	public static final String RBCHAT_QNA_CN_URL = qnaPage("qna_cn.html");
	public static final String RBCHAT_QNA_EN_URL = qnaPage("qna_en.html");

	public static String getServerIP()
	{
		return MyApplication.s3Config.ip;
	}

	public static int getIM_SERVER_PORT()
	{
		return IM_SERVER_PORT;
	}

	/** The web server's root, ending with "/". */
	public static String getHTTP_SERVER_ROOT_URL()
	{
		return "http://" + getServerIP() + ":" + HTTP_SERVER_PORT + "/";
	}

	/** The URL that takes the REST envelope (DataFromClient). */
	public static String getHTTP_COMMON_CONTROLLER_URL()
	{
		return getHTTP_SERVER_ROOT_URL() + "rest_post";
	}

	private static String qnaPage(String page)
	{
		return MyApplication.getInstance2().getString(R.string.s3_endpoint) + "/" + AWSS3Helper.BUCKET + "/qna/" + page;
	}

	/** Where a group's new avatar (already in the object store) is made known (form: user_uid = the gid, file_name, s3, fileSize). */
	public static String getGROUP_AVATAR_UPLOAD_CONTROLLER_URL_ROOT()
	{
		return getHTTP_SERVER_ROOT_URL() + "group_avatar_upload";
	}

	/** Where a new voice intro of the user's profile (already in the object store) is made known (form: user_uid, file_name, s3, fileSize). */
	public static String getMY$VOICE_UPLOAD_CONTROLLER_URL_ROOT()
	{
		return getHTTP_SERVER_ROOT_URL() + "user_voice_upload";
	}
}
