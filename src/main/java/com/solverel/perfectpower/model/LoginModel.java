/*
 * User profile sent by the server after log-in: ids, display names, sex, picture URL and address,
 * all as strings. Every field except sex has both a getter and a setter, so code can build or
 * change a profile itself, while sex arrives only through deserialization. A field missing from a
 * reply stays null, so callers should check before use.
 */
package com.solverel.perfectpower.model;

/**
 * 用户信息（服务器返回的data）
 */
public class LoginModel {

	private String userId;
	private String userName;
	private String name;
	private String firstName;
	private String lastName;
	private String sex;
	private String url;
	private String address;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSex() {
		return sex;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
