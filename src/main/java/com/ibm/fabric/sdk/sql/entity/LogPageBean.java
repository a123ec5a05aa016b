package com.ibm.fabric.sdk.sql.entity;

/**
 * 交易记录分页查询条件
 */
public class LogPageBean {
	private String itemType;// 查询条件：业务类型，为空时不过滤
	private int pageNo = 1;// 当前页，从1开始
	private int pageSize = 10;// 每页条数

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 当前页第一条记录的偏移量
	 */
	public int getStart() {
		return (pageNo - 1) * pageSize;
	}

}
