/*
 * A message shown to the user, with id, title, body, kind, read flag and creation date as strings.
 * Only the read flag has a setter, so marking a message read changes this object in place.
 * Serializable lets it be put in an Intent or Bundle extra.
 */
package com.solverel.perfectpower.model;

import java.io.Serializable;

/**
 * 消息
 */
public class MsgModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String messageId;
	private String title;
	private String info;
	/** 1：功能通知 其他：官方消息 */
	private String type;
	/** 0：未读 1：已读 */
	private String isRead;
	private String createDate;

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public String getInfo() {
		return info;
	}

	public String getType() {
		return type;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getCreateDate() {
		return createDate;
	}
}
