/*
 * One pending upload kept in the local database; setId stores the whole payload text.
 */
package com.solverel.perfectpower.model;

/**
 * 本地保存的未上传历史记录，id为整条上传内容
 */
public class DB_BLE_DataModel {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
