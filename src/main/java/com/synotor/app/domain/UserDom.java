/*
 * Plain mutable holder for one user account: client id, user name, nickname, password and
 * identity, each stored and returned unchanged by its setter and getter.
 */
package com.synotor.app.domain;

/**
 * 用户信息 (user_info 表的一行)
 */
public class UserDom {
	/** Extra key under which the user's identity is handed to the device layer. */
	public static final String USER_IDENTITY = "com.synotor.app.domain.UserDom.USER_IDENTITY";

	/**
	 * USER_IDENTITY above is only the extra key name; the identity value itself is kept in the
	 * identity field below.
	 */
	private String clientID;
	private String userName;
	private String nickName;
	private String passWord;
	private String identity;

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}
}
