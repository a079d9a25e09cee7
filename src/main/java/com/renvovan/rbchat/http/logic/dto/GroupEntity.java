/*
 * Describes one chat group as received from the server, plus a few values kept only on the client,
 * using strings for ids, counts and notice data. update copies the server-facing fields from
 * another instance. getCreate_time converts the stored UTC time to the local zone on each read.
 * myselfIsInGroup and isWorldChat turn the raw markers "1" and "-1" into booleans.
 */
package com.renvovan.rbchat.http.logic.dto;

import com.renvovan.lan.network.network.bean.TeamExtension;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GroupEntity implements Serializable
{
	protected String g_id;
	protected String g_status;
	protected String g_name;
	protected String g_owner_user_uid;
	protected String g_notice;
	protected String g_notice_updatetime;
	protected String g_notice_updateuid;
	protected String g_notice_updatenick;
	protected String max_member_count;
	/** 群成员数量。 */
	protected String g_member_count;
	/** 群主昵称。 */
	protected String g_owner_name;
	/** 自己的群内昵称。 */
	protected String nickname_ingroup;
	/**
	 * myselfIsInGroup counts only the exact string "1" as membership; null or any other value
	 * means not in the group.
	 */
	protected String imIsInGroup;
	/** 用于客户端显示群头像， 避免多次重复生成而做的缓存该文件名在本地，以提高效率. */
	protected String avatarFileName;

	/** 本地数据（非服务器端返回的数据） */
	protected transient long groupImageUpdateTimestamp = 0;

	/** 创建用户名. */
	protected String create_user_name;
	/** 创建时间. */
	protected String create_time;

	/**
	 * Starts as an empty TeamExtension, but update replaces it with the other group's reference,
	 * after which the two instances share one object.
	 */
	protected TeamExtension g_menus = new TeamExtension();
	/**
	 * is_muted and is_manager have no setters here, and within this class only update changes
	 * them.
	 */
	protected int is_muted;
	protected int is_manager;

	/** 注意：默认的群聊世界聊天的 g_id = "-1". */
	public final static String DEFAULT_GROUP_ID_FOR_BBS = "-1";

	/**
	 * Does nothing when given null. It copies every field except create_user_name, create_time,
	 * imIsInGroup and groupImageUpdateTimestamp, so those four keep this instance's values after a
	 * refresh.
	 */
	public void update(GroupEntity g)
	{
		if(g != null)
		{
			this.g_id = g.getG_id();
			this.g_status = g.getG_status();
			this.g_name = g.getG_name();
			this.g_owner_user_uid = g.getG_owner_user_uid();
			this.g_notice = g.getG_notice();
			this.max_member_count = g.getMax_member_count();
			this.g_member_count = g.getG_member_count();
			this.g_owner_name = g.getG_owner_name();
			this.nickname_ingroup = g.getNickname_ingroup();
			this.g_notice_updatetime = g.getG_notice_updatetime();
			this.g_notice_updateuid = g.getG_notice_updateuid();
			this.g_notice_updatenick = g.getG_notice_updatenick();

			g_menus = g.getG_menus();
			is_muted = g.getIs_muted();
			is_manager = g.getIs_manager();

			this.avatarFileName = g.getAvatarFileName();
		}
	}

	public String getAvatarFileName() {
		return avatarFileName;
	}
	
	public void setAvatarFileName(String avatarFileName) {
		this.avatarFileName = avatarFileName;
	}

	public int getIs_muted() {
		return is_muted;
	}
	
	public TeamExtension getG_menus() {
		return g_menus;
	}

	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getG_status() {
		return g_status;
	}

	public void setG_status(String g_status) {
		this.g_status = g_status;
	}


	public String getG_name() {
		return g_name;
	}

	public void setG_name(String g_name) {
		this.g_name = g_name;
	}

	public String getG_owner_user_uid() {
		return g_owner_user_uid;
	}

	public void setG_owner_user_uid(String g_owner_user_uid) {
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public String getG_notice() {
		return g_notice;
	}

	public void setG_notice(String g_notice) {
		this.g_notice = g_notice;
	}

	public String getMax_member_count() {
		return max_member_count;
	}

	public void setMax_member_count(String max_member_count) {
		this.max_member_count = max_member_count;
	}

	public String getG_member_count() {
		return g_member_count;
	}

	public void setG_member_count(String g_member_count) {
		this.g_member_count = g_member_count;
	}

	public String getG_owner_name() {
		return g_owner_name;
	}

	public void setG_owner_name(String g_owner_name) {
		this.g_owner_name = g_owner_name;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}

	public String getG_notice_updatetime() {
		return g_notice_updatetime;
	}

	public void setG_notice_updatetime(String g_notice_updatetime) {
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public String getG_notice_updateuid() {
		return g_notice_updateuid;
	}


	public void setG_notice_updateuid(String g_notice_updateuid) {
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public String getG_notice_updatenick() {
		return g_notice_updatenick;
	}

	public void setG_notice_updatenick(String g_notice_updatenick) {
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public String getCreate_user_name() {
		return create_user_name;
	}

	public void setCreate_user_name(String create_user_name) {
		this.create_user_name = create_user_name;
	}

	/**
	 * Parses the stored value as UTC with the pattern yyyy-MM-dd HH:mm and reformats it in the JVM
	 * default zone; for example, a stored 08:00 reads as 16:00 under a UTC+8 default. parse
	 * ignores any text after the minutes, so seconds are lost, and a value that fails to parse is
	 * returned unchanged.
	 */
	public String getCreate_time() {
		String result = create_time;
		if (result == null)
			return null;
		// 本地Java代码实现时间的UTC时区的准确转换
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 初始化为此类型
		// Both formatters are built on each call because SimpleDateFormat keeps mutable state and
		// is not thread-safe, so sharing one instance across threads could corrupt results.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));// 设置时区为UTC
		try {
			Date date = sdf.parse(create_time);// 按UTC时区解析为Date

			// 将Date值转为本地默认时区的时间
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf1.setTimeZone(TimeZone.getDefault());
			result = sdf1.format(date);
		} catch (ParseException e) {
			result = create_time;
		}
		return result;
	}
	public void setCreate_time(String c_createTime) {
		this.create_time = c_createTime;
	}

	/**
	 * 获取定义myselfIsInGroup时的参数.参考{@link #setImIsInGroup(String)}
	 * 
	 * @return "1"表示当前登录用户已是本群的成员
	 */
	public String getImIsInGroup() {
		return this.imIsInGroup;
	}

	/**
	 * 用来设置当前数据项的状态，表示当前
	 * 用户是否已经加入此群.
	 * 
	 * @param imIsInGroup "1"表示当前登录用户加入此群
	 */
	public void setImIsInGroup(String imIsInGroup) {
		this.imIsInGroup = imIsInGroup;
	}

	/**
	 * 定义当前登录用户是否已加入本群，true表示当前登录用户已加入了此群.
	 */
	public boolean myselfIsInGroup() {
		return "1".equals(this.imIsInGroup);
	}

	/**
	 * The backing field is transient, so Java serialization skips it and a deserialized copy reads
	 * 0.
	 */
	public long getGroupImageUpdateTimestamp() {
		return groupImageUpdateTimestamp;
	}

	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp) {
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}
	
	public int getIs_manager() {
		return is_manager;
	}

	/**
	 * World chat is identified only by g_id equal to "-1". The static form lets a caller test a
	 * bare id without an entity, and a null id gives false.
	 */
	public boolean isWorldChat() {
		return isWorldChat(this.g_id);
	}

	public static boolean isWorldChat(String group_id) {
		return DEFAULT_GROUP_ID_FOR_BBS.equals(group_id);
	}

}
