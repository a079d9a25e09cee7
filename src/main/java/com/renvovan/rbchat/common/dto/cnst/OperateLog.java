/*
 * Carries one operation-log record as strings, and the OPERATE_LOG_TYPE constants supply the
 * values "1" to "5" that go into opr_type. The three-argument constructor fills only the type, the
 * user and the content. log_id, opr_desc, opr_bz and opr_time stay null until their setters run.
 */
package com.renvovan.rbchat.common.dto.cnst;

/**
 * 操作日志的DTO类。
 * 
 */
public class OperateLog
{
	/** 用户需要更新软件版本时 */
	public static final String OPERATE_LOG_TYPE_NEED_UPDATE = "1";
	/** 客户端登录失败时（服务器拒绝登录）  */
	public static final String OPERATE_LOG_TYPE_LOGIN_FALIURE = "2";
	/** 客户端登录成功时 */
	public static final String OPERATE_LOG_TYPE_LOGIN_SUCCESS = "3";
	/** 客户端从IM服务器注销时 */
	public static final String OPERATE_LOG_TYPE_LOGOUT_IM_SERVER = "4";
	/** 客户端从HTTP登录注销时 */
	public static final String OPERATE_LOG_TYPE_LOGOUT_HTTP_LOGIN = "5";

	
	private String log_id;
	private String user_uid;
	private String opr_type;
	private String opr_desc;
	private String opr_bz;	
	private String opr_content;
	private String opr_time;
	
	public OperateLog()
	{
	}
	
	/**
	 * The arguments come as type, then user uid, then content, which is not the field order, so
	 * passing the first two strings the other way round still compiles but stores the uid as the
	 * type.
	 */
	public OperateLog(String opr_type, String user_uid, String opr_content)
	{
		this.user_uid = user_uid;
		this.opr_type = opr_type;
		this.opr_content = opr_content;
	}
	public String getLog_id() {
		return log_id;
	}
	public void setLog_id(String log_id) {
		this.log_id = log_id;
	}
	public String getUser_uid() {
		return user_uid;
	}
	public void setUser_uid(String user_id) {
		this.user_uid = user_id;
	}
	public String getOpr_type() {
		return opr_type;
	}
	public void setOpr_type(String opr_type) {
		this.opr_type = opr_type;
	}
	public String getOpr_desc() {
		return opr_desc;
	}
	public void setOpr_desc(String opr_desc) {
		this.opr_desc = opr_desc;
	}
	public String getOpr_bz() {
		return opr_bz;
	}
	public void setOpr_bz(String opr_bz) {
		this.opr_bz = opr_bz;
	}
	public String getOpr_content() {
		return opr_content;
	}
	public void setOpr_content(String opr_content) {
		this.opr_content = opr_content;
	}
	public String getOpr_time() {
		return opr_time;
	}
	public void setOpr_time(String opr_time) {
		this.opr_time = opr_time;
	}
}
