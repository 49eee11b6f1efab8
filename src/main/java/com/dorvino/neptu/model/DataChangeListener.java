/*
 * Callback with one no-argument method, onDataChanged, for data-change notification.
 */
package com.dorvino.neptu.model;

public interface DataChangeListener {

	public void onDataChanged();

}
