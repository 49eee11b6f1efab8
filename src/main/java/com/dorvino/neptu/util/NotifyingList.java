/*
 * LinkedList that reports element changes to two optional listeners before carrying them out.
 * addListener hears add, addFirst and add(index) along with the configured listType.
 * changeListener hears add and addFirst as type 0, remove as 1, set as 2, and clear as 3 with a
 * null element.
 */
package com.dorvino.neptu.util;

import java.util.LinkedList;

import common.util.sortlist.AppLogger;

public class NotifyingList<E> extends LinkedList<E> {

	public void setAddListener(AddListener addListener) {
		this.addListener = addListener;
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	private AddListener addListener        = null;

	private ChangeListener changeListener = null;
	/**
	 * Passed unchanged to addListener. It is 0 unless setListType changes it.
	 */
	private int listType = 0;


	public NotifyingList() {
		super();
	}

	public boolean add(E object) {
		if (addListener != null) {
			// Listeners run before the insert, so they still see the list as it was.
			addListener.onListChanged(object, listType);
		}
		if (changeListener != null) {
			changeListener.onListChanged(object, 0);
		}
		return super.add(object);
	}

	@Override
	public void addFirst(E object) {
		if (addListener != null) {
			addListener.onListChanged(object, listType);
		}
		if (changeListener != null) {
			changeListener.onListChanged(object, 0);
		}
		super.addFirst(object);
	}

	@Override
	public E set(int location, E object) {
		if (changeListener != null) {
			changeListener.onListChanged(object, 2);
		}
		return super.set(location, object);
	}

	@Override
	public boolean remove(Object object) {
		if (changeListener != null) {
			AppLogger.debug("MediaListWithNotification", "media list remove");
			// Fires even when the object is absent and nothing gets removed.
			changeListener.onListChanged(object, 1);
		}
		return super.remove(object);
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	@Override
	public void clear() {
		if (changeListener != null) {
			// Fires with a null element even when the list is already empty.
			changeListener.onListChanged(null, 3);
		}
		super.clear();
	}

	@Override
	public void add(int index, E object) {
		// Unlike add and addFirst, this indexed insert does not notify changeListener.
		if (addListener != null) {
			addListener.onListChanged(object, listType);
		}
		super.add(index, object);
	}

	public interface AddListener<E> {
		void onListChanged(E e, int listType);
	}

	public interface ChangeListener<E> {
		void onListChanged(E e, int type);
	}

}
