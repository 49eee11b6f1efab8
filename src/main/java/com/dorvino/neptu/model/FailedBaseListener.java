/*
 * Shared failure callback taking a response code and message; the device listeners extend it.
 */
package com.dorvino.neptu.model;

public interface FailedBaseListener {

	public void onFailed(int responseCode, String msg);

}
