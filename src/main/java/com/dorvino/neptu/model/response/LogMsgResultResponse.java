/*
 * Jackson bean that pairs a page number with that page's log entries.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.LogListDetailModel;
import java.util.ArrayList;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One page of a device's logs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMsgResultResponse {
	private int page;
	/**
	 * Stays null when the JSON has no list key, because the setter is then never called.
	 */
	private ArrayList<LogListDetailModel> list;

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public void setList(ArrayList<LogListDetailModel> list) {
		this.list = list;
	}

	public ArrayList<LogListDetailModel> getList() {
		return list;
	}
}
