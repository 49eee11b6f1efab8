/*
 * Groups messages with selection state. The count, selected count and selected size are stored
 * only through their setters, apart from the list itself. getSize sums the messages' own sizes.
 */
package com.dorvino.neptu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsThreadModel implements Serializable{
	private boolean selected;
	private int count;
	private int selected_count;
	private long selected_size;
	private boolean all_selected;
	private List<SmsModel> smses;
	public SmsThreadModel() {
		smses = new ArrayList<SmsModel>();
	}

	/**
	 * Adds up every message's size, whether or not it is selected.
	 */
	public long getSize() {
		long size = 0;
		for (SmsModel smsModel:smses) {
			size += smsModel.size;
		}
		return size;
	}
	public void setSelected_size(long selected_size) {
		this.selected_size = selected_size;
	}

	public long getSelected_size() {
		return selected_size;
	}

	public int getSelectedCount() {
		return selected_count;
	}

	public void setSelectedCount(int selectedCount) {
		this.selected_count = selectedCount;
	}

	public boolean isAllSelected() {
		return all_selected;
	}

	public void setAll_selected(boolean all_selected) {
		this.all_selected = all_selected;
	}

	public List<SmsModel> getSmses() {
		return smses;
	}
	
	public void addSms(SmsModel smsModel) {
		smses.add(smsModel);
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
	 * Sorts a copy, then clears and refills the same list object, so any reference returned by
	 * getSmses sees the new order.
	 */
	public void sortSms() {
		if (this.smses != null) {
			List<SmsModel> list = new ArrayList<SmsModel>();
			list.addAll(this.smses);
			this.smses.clear();
			this.smses.addAll(invertOrderList(list));
		}
	}
	/**
	 * Sorts the list in place, newest date first, by swapping the earliest-position item with any
	 * later one that is newer. Example: dates [1,3,2] become [3,1,2] and then [3,2,1].
	 */
	private List<SmsModel> invertOrderList(List<SmsModel> list) {
		int[] index = new int[2];
		for (int i = 0; i < list.size() - 1; i++) {
			int j = i + 1;
			index[0] = i;
			index[1] = j;
			for (int k = j; k < list.size(); k++) {
				Date date1 = new Date(list.get(index[0]).getDate());
				Date date2 = new Date(list.get(k).getDate());
				if (date1.before(date2)) {
					SmsModel smsModel = list.get(index[0]);
					list.set(index[0], list.get(k));
					list.set(k, smsModel);
				}
			}
		}
		return list;
	}

}
