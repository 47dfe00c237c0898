/*
 * Plain mutable holder for one user's card entry: the owning user name, a company database name, a
 * sector key and sector number, and the card number.
 */
package com.synotor.app.domain;

/**
 * 用户卡信息 (res_users_card 表的一行)
 */
public class UsersCardDom {
	private String username;
	private String dbname_company;
	private String section_key;
	private int section;
	/**
	 * The card number is a string, so leading zeros and length are kept exactly as set.
	 */
	private String cardno;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDbname_company() {
		return dbname_company;
	}

	public void setDbname_company(String dbname_company) {
		this.dbname_company = dbname_company;
	}

	public String getSection_key() {
		return section_key;
	}

	public void setSection_key(String section_key) {
		this.section_key = section_key;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
}
