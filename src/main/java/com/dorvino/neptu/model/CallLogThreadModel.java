/*
 * Holds one group of call log models with selection flags and counts that callers set; count and
 * SelectedCount are stored values and are not derived from the list. getSize sums per-entry sizes,
 * and sortCallLog reorders the list newest first.
 */
package com.dorvino.neptu.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogThreadModel {
	
	private boolean selected;
	private int count;
	private int SelectedCount;
	private boolean all_selected;
	private List<CallLogModel> callLogs = new ArrayList<CallLogModel>();
	
	/**
	 * Sums the size each entry got at scan time, which is its JSON length.
	 */
	public long getSize() {
		long size = 0;
		for (CallLogModel callLogModel : callLogs) {
			size += callLogModel.size;
		}
		return size;
	}
	
	public int getSelectedCount() {
		return SelectedCount;
	}
	public void setSelectedCount(int selectedCount) {
		SelectedCount = selectedCount;
	}
	public boolean isAllSelected() {
		return all_selected;
	}
	public void setAll_selected(boolean all_selected) {
		this.all_selected = all_selected;
	}
	public List<CallLogModel> getCallLogs() {
		return callLogs;
	}
	public void addCallLog(CallLogModel callLog) {
		this.callLogs.add(callLog);
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Sorts a copy and writes it back into the same list object, so callers holding the list from
	 * getCallLogs see the new order.
	 */
	public void sortCallLog() {
		if(callLogs != null) {
			List<CallLogModel> originList = new ArrayList<CallLogModel>();
			originList.addAll(callLogs);
			callLogs.clear();
			callLogs.addAll(invertOrderList(originList));
		}	
	}
	
	// Sorts the list by date, newest first
	private List<CallLogModel> invertOrderList(List<CallLogModel> data) {
		CallLogModel callLog = new CallLogModel();
		// Exchange sort in place: for dates [1, 3, 2] it swaps to [3, 1, 2], then to [3, 2, 1].
		for(int i = 0; i < data.size() - 1; i++) {
			for(int j = i + 1; j < data.size(); j++) {					
				Date dt1 = new Date(data.get(i).getDate());
				Date dt2 = new Date(data.get(j).getDate());
				if(dt1.before(dt2)) {
					callLog = data.get(i);
					data.set(i, data.get(j));
					data.set(j, callLog);
				}
			}
		}
		
		return data;
	}
}
