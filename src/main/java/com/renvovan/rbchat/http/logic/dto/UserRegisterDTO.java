/*
 * Registration form that the screens fill in. Sex, invitation code and uid have setters only, so
 * this class never reads them back. The phone fields exist only for SMS registration.
 */
package com.renvovan.rbchat.http.logic.dto;

import java.io.Serializable;

/**
 * 用户注册时提交到服务端的表单数据（Gson 字段名即 JSON 键名）。
 */
public class UserRegisterDTO implements Serializable
{
	private String nickname;
	private String user_mail;
	private String user_psw;
	private String user_sex;
	private String invitation_code;
	private String user_uid;

	// 短信验证注册时（PhoneActivity）才有的字段
	private String phone;
	/**
	 * These stay null in any registration that does not set them.
	 */
	private String nation_code;
	private String verify_code;

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getUser_mail()
	{
		return user_mail;
	}

	public void setUser_mail(String user_mail)
	{
		this.user_mail = user_mail;
	}

	public String getUser_psw()
	{
		return user_psw;
	}

	public void setUser_psw(String user_psw)
	{
		this.user_psw = user_psw;
	}

	/**
	 * Setter only; the value is read only by whatever serializes the object.
	 */
	public void setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
	}

	public void setInvitation_code(String invitation_code)
	{
		this.invitation_code = invitation_code;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getNation_code()
	{
		return nation_code;
	}

	public void setNation_code(String nation_code)
	{
		this.nation_code = nation_code;
	}

	public String getVerify_code()
	{
		return verify_code;
	}

	public void setVerify_code(String verify_code)
	{
		this.verify_code = verify_code;
	}
}
