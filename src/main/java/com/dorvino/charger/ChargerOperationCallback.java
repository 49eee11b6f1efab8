/*
 * Adapts the generic result callback of ChargerOperationService into typed, per-operation
 * listeners. An instance is built with one listener, through the constructor overload that matches
 * that listener's interface, and every other listener field stays null. When the service reports a
 * finished action with a result Bundle, onChargerActionPerformed picks the branch for that action.
 * The branch reads a status from "ACTION_RESULT", a payload from "RESULT_DATA" or a code from
 * "REQUEST_CODE", then hands a typed value or the whole Bundle to the stored listener. The action
 * passed in must therefore be one whose listener this instance holds.
 */
package com.dorvino.charger;

import android.os.Bundle;
import android.os.Parcelable;

import com.dorvino.neptu.service.ChargerOperationService;

import common.util.sortlist.AppLogger;

public class ChargerOperationCallback implements ChargerOperationService.ActionCallback{
	private static final String TAG = "ChargerOperationCallback";
	/**
	 * There is one slot per listener interface below, and the constructor that built this instance
	 * fills exactly one of them. Dispatch calls the slot without a null check, so an action whose
	 * slot is empty ends in NullPointerException.
	 */
	private CallbackOpenCharger mCallbackOpenCharger; 
	private CallbackReadMeta mCallbackReadMeta;
	private CallbackReadFileList mCallbackReadFileList;
	private CallbackReadFile mCallbackReadFile;
	private CallbackClearData mCallbackClearData;
	private CallbackReadProperty mCallbackReadProperty;
	private CallbackVerifySafePassword mCallbackVerifySafePassword;
	private CallbackWriteSafePassword mCallbackWriteSafePassword;
	private CallbackCheckPasswordIsSet mCallbackCheckPasswordIsSet;
	private CallbackWriteFileLabel mCallbackWriteFileLabel;
	private CallbackReadFileLabel mCallbackReadFileLabel;
	private CallbackWriteOneFileLabel mCallbackWriteOneFileLabel;
	private CallbackChangeFileLabel mCallbackChangeFileLabel;
	private CallbackDeleteFileLabel mCallbackDeleteFileLabel;
	private CallbackReadThumb mCallbackReadThumb;
	private CallbackWriteMeta mCallbackWriteMeta;
	private CallbackWriteFileProperty mCallbackWriteFileProperty;
	private CallbackReadFileStreaming mCallbackReadFileStreaming;
	private CallbackDeleteFile mCallbackDeleteFile;
	private CallbackWriteFile mCallbackWriteFile;
	private CallbackExchangeShareKey mCallbackExchangeShareKey;
	private CallbackFirmwareUpgrade mCallbackFirmwareUpgrade;
	private CallbackClearFileLabelHead mCallbackClearFileLabelHead;
	private CallbackSetAdkDescription mCallbackSetAdkDescription;
	private CallbackReadListFile mCallbackReadListFile;
	private CallbackReadBatteryLevel mCallbackReadBatteryLevel;
	
	/**
	 * Builds an adapter for READ_BATTERY_LEVEL results, which reach the listener as the raw
	 * Bundle.
	 */
	public ChargerOperationCallback(ChargerAction action, CallbackReadBatteryLevel mCallbackReadBatteryLevel) {
		super();
		// The this. prefix is required because the parameter has the same name as the field.
		this.mCallbackReadBatteryLevel = mCallbackReadBatteryLevel;
	}

	/**
	 * Dispatches through one if-else chain that compares enum constants by identity. Actions with
	 * no branch, such as CLOSE_CHARGER, DELETE_META, RESTART or WRITE_APK, are dropped silently.
	 * Branches that read a key from result need it to be non-null.
	 */
	@Override
	public void onChargerActionPerformed(ChargerAction action, Bundle result) {
		if (ChargerAction.OPEN_CHARGER == action) {
			String r = result.getString("ACTION_RESULT");
			AppLogger.info(TAG, "open charger result: " + r);
			// The status string is forwarded as it is, and is null if the key is absent, so the
			// listener decides what counts as success.
			mCallbackOpenCharger.onChargerOpenStatus(r);
		} else if (ChargerAction.READ_PROPERTY == action) {
			AppLogger.debug(TAG, "read property");
			mCallbackReadProperty.onChargerReadProperty(result);
		} else if (ChargerAction.READ_META == action) {
			String r = result.getString("ACTION_RESULT");
			AppLogger.info(TAG, "read meta result: " + r);
			// Only the exact string RESULT_OK counts as success. Any other status, including a
			// missing one, reports null to the listener instead of an array.
			if ("RESULT_OK".equals(r)) {
				Parcelable[] m = result.getParcelableArray("RESULT_DATA");
				// The cast succeeds only when the stored array's runtime type is
				// Charger.MetaEntry[]. An array created as Parcelable[] would throw
				// ClassCastException here, and the same holds for the other array casts in this
				// method.
				mCallbackReadMeta.onChargerReadMetaStatus((Charger.MetaEntry[])m);
			} else {
				mCallbackReadMeta.onChargerReadMetaStatus(null);
			}
		} else if (ChargerAction.VERIFY_DATA_SAFE_PASSWORD == action) {
			String r = result.getString("ACTION_RESULT");
			// The request code lets the caller match this reply to the request it sent.
			// Bundle.getInt gives 0 when the key is absent.
			int c = result.getInt("REQUEST_CODE");
			mCallbackVerifySafePassword.onVerifySafePassword(r, c);
		} else if (ChargerAction.WRITE_DATA_SAFE_PASSWORD == action) {
			String r = result.getString("ACTION_RESULT");
			int c = result.getInt("REQUEST_CODE");
			mCallbackWriteSafePassword.onWriteSafePassword(r, c);
		} else if(ChargerAction.CHECK_PASSWORD_IS_SET == action){
			String r = result.getString("ACTION_RESULT");
			int c = result.getInt("REQUEST_CODE");
			mCallbackCheckPasswordIsSet.onCheckPasswordIsSet(r, c);
		} else if (ChargerAction.READ_FILE_LIST == action) {
			// Unlike READ_META, success here depends only on whether RESULT_DATA holds an array;
			// ACTION_RESULT is not consulted. An empty array therefore reaches the listener as an
			// empty list, not as null.
			Parcelable[] m = result.getParcelableArray("RESULT_DATA");
			if (m != null) {
				mCallbackReadFileList.onChargerReadFileList((Charger.FileEntry[])m);
			} else {
				mCallbackReadFileList.onChargerReadFileList(null);
			}
		} else if (ChargerAction.READ_FILE == action) {
			// The status is checked before the payload is read. On RESULT_OK the entry is fetched
			// with the untyped Bundle.get and cast, so the stored value must be a
			// Charger.FileEntry or null.
			boolean r = "RESULT_OK".equals(result.getString("ACTION_RESULT"));
			if (r) {
				Charger.FileEntry m = (Charger.FileEntry) result.get("RESULT_DATA");
				mCallbackReadFile.onChargerReadFile(m);
			} else {
				mCallbackReadFile.onChargerReadFile(null);
			}
		} else if (ChargerAction.WRITE_FILE == action) {
			// Hands over the whole Bundle and leaves the listener to read the status and data
			// keys.
			mCallbackWriteFile.onChargerWriteFile(result);
		}else if(ChargerAction.READ_THUMBNAIL == action){
			mCallbackReadThumb.onChargerReadThumb(result);
		}else if(ChargerAction.READ_FILE_LABEL == action){
			String r = result.getString("ACTION_RESULT");
			AppLogger.info(TAG, "read file label result: " + r);
			// Uses the same RESULT_OK gate as READ_META: the label array is read only on success,
			// and otherwise the listener gets null.
			if ("RESULT_OK".equals(r)) {
				Parcelable[] m = result.getParcelableArray("RESULT_DATA");
				mCallbackReadFileLabel.onReadFileLabel((Charger.FileLabelEntry[])m);
			} else {
				mCallbackReadFileLabel.onReadFileLabel(null);
			}
		}else if(ChargerAction.WRITE_FILE_LABEL == action){
			mCallbackWriteFileLabel.onWriteFileLabel(result);
		}else if(ChargerAction.WRITE_ONE_FILE_LABEL == action){
			mCallbackWriteOneFileLabel.onWriteOneFileLabel(result);
		}else if(ChargerAction.DELETE_FILE_LABEL == action){
			// Deleting and changing a label report only the status string, which may be null.
			String r = result.getString("ACTION_RESULT");
			mCallbackDeleteFileLabel.onDeleteFileLabel(r);
		}else if(ChargerAction.CHANGE_FILE_LABEL == action){
			String r = result.getString("ACTION_RESULT");
			mCallbackChangeFileLabel.onChangeFileLabel(r);
		} else if (ChargerAction.CLEAR == action) {
			AppLogger.debug(TAG, "clear data");
			// equals is called on the fetched status, so this branch needs ACTION_RESULT to be
			// present. The listener then gets a plain success flag.
			mCallbackClearData.onChargerClearData(result.getString("ACTION_RESULT").equals("RESULT_OK"));
		} else if (ChargerAction.READ_FILE_FOR_STREAMING == action) {
			AppLogger.debug(TAG, "read file for streaming");
			mCallbackReadFileStreaming.onChargerReadFileStreaming(result);
		} else if (ChargerAction.EXCHANGE_SHARE_KEY == action) {
			AppLogger.debug(TAG, "exchange share data");
			mCallbackExchangeShareKey.onChargerExchageShareKey(result);
		} else if (ChargerAction.WRITE_META == action) {
			mCallbackWriteMeta.onChargerWriteMeta(result);
		} else if (ChargerAction.WRITE_FILE_PROPERTY == action) {
			// Like CLEAR, this needs a non-null ACTION_RESULT and reduces it to true only for
			// RESULT_OK.
			boolean r = result.getString("ACTION_RESULT").equals("RESULT_OK");
			mCallbackWriteFileProperty.onChargerWriteFileProperty(r);
		} else if (ChargerAction.DELETE_FILE == action) {
			mCallbackDeleteFile.onChargerDeleteFile(result);
		} else if (ChargerAction.WRITE_FILE == action) {
			mCallbackWriteFile.onChargerWriteFile(result);
		} else if (ChargerAction.UPGRADE == action) {
			mCallbackFirmwareUpgrade.onFirmwareUpgrade(result);
		} else if (ChargerAction.CLEAR_FILE_LABEL_HEAD == action) {
			mCallbackClearFileLabelHead.onClearFileLabelHead(result);
		} else if (ChargerAction.SET_ADK_DESCRIPTION == action) {
			mCallbackSetAdkDescription.onSetAdkDescription(result);
		} else if (ChargerAction.READ_LIST_FILES == action) {
			// There is no status or null check here. A missing RESULT_DATA reaches the listener as
			// null, because casting null to Charger.FileEntry[] succeeds.
			Parcelable[] m = result.getParcelableArray("RESULT_DATA");
			mCallbackReadListFile.onChargerReadListFile((Charger.FileEntry[])m);
		}else if(ChargerAction.READ_BATTERY_LEVEL == action) {
			// The battery level arrives as the raw Bundle, and reading its keys is left to the
			// listener.
			mCallbackReadBatteryLevel.onReadBatteryLevel(result);
		}
		
	}
	
	/**
	 * Each of these overloads stores only its listener argument. Java picks the overload from the
	 * callback's static type, so an object that implements several of these interfaces needs a
	 * cast to choose one.
	 */
	public ChargerOperationCallback(ChargerAction action, CallbackReadFileLabel callback) {
		super();
		mCallbackReadFileLabel = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadProperty callback) {
		super();
		mCallbackReadProperty = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackOpenCharger callback) {
		super();
		mCallbackOpenCharger = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadMeta callback) {
		super();
		mCallbackReadMeta = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadFileList callback) {
		super();
		mCallbackReadFileList = callback;
	}

	public ChargerOperationCallback(ChargerAction action, CallbackClearData callback) {
		super();
		mCallbackClearData = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadFile callback) {
		super();
		mCallbackReadFile = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadListFile callback) {
		super();
		mCallbackReadListFile = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackVerifySafePassword callback) {
		super();
		mCallbackVerifySafePassword = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackWriteSafePassword callback) {
		super();
		mCallbackWriteSafePassword = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackCheckPasswordIsSet callback) {
	    super();
	    mCallbackCheckPasswordIsSet = callback;
	}
	public ChargerOperationCallback(ChargerAction action, CallbackWriteFileLabel callback){
		super();
		mCallbackWriteFileLabel = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackWriteOneFileLabel callback){
		super();
		mCallbackWriteOneFileLabel = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackChangeFileLabel callback){
		super();
		mCallbackChangeFileLabel = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackDeleteFileLabel callback){
		super();
		mCallbackDeleteFileLabel = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadThumb callback){
		super();
		mCallbackReadThumb = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackWriteMeta callback) {
		super();
		mCallbackWriteMeta = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackWriteFileProperty callback) {
		super();
		mCallbackWriteFileProperty = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackReadFileStreaming callback) {
		super();
		mCallbackReadFileStreaming = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackDeleteFile callback) {
		super();
		mCallbackDeleteFile = callback;
	}

	public ChargerOperationCallback(ChargerAction action, CallbackWriteFile callback) {
		super();
		mCallbackWriteFile = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackExchangeShareKey callback) {
		super();
		mCallbackExchangeShareKey = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackFirmwareUpgrade callback) {
        super();
        mCallbackFirmwareUpgrade = callback;
    }
	
	public ChargerOperationCallback(ChargerAction action, CallbackSetAdkDescription callback) {
		super();
		mCallbackSetAdkDescription = callback;
	}
	
	public ChargerOperationCallback(ChargerAction action, CallbackClearFileLabelHead callback) {
		super();
		mCallbackClearFileLabelHead = callback;
	}

	/**
	 * Receives the unmodified result Bundle of WRITE_META.
	 */
	public static interface CallbackWriteMeta {
		public void onChargerWriteMeta(Bundle results);
	}
	
	public static interface CallbackReadFileStreaming {
		public void onChargerReadFileStreaming(Bundle result);
	}
	
	/**
	 * Gets true only when ACTION_RESULT equals RESULT_OK; the raw status is not passed on.
	 */
	public static interface CallbackWriteFileProperty {
		public void onChargerWriteFileProperty(boolean result);
	}
	
	public static interface CallbackOpenCharger {
		public void onChargerOpenStatus(String result);
	}
	
	/**
	 * Gets null for any status other than RESULT_OK, so null means failure rather than an empty
	 * set of entries.
	 */
	public static interface CallbackReadMeta {
		public void onChargerReadMetaStatus(Charger.MetaEntry[] m);
	}
	
	/**
	 * Gets null only when RESULT_DATA holds no array; the status string is never checked for this
	 * listener.
	 */
	public static interface CallbackReadFileList {
		public void onChargerReadFileList(Charger.FileEntry[] m);
	}
	
	/**
	 * Gets the success flag derived from ACTION_RESULT; the Bundle itself is not passed.
	 */
	public static interface CallbackClearData {
		public void onChargerClearData(boolean result);
	}
	
	/**
	 * Gets the single file entry on RESULT_OK, and null otherwise.
	 */
	public static interface CallbackReadFile {
		public void onChargerReadFile(Charger.FileEntry m);
	}
	
	/**
	 * May receive null when RESULT_DATA is missing, whatever the status.
	 */
	public static interface CallbackReadListFile {
		public void onChargerReadListFile(Charger.FileEntry[] m);
	}
	
	public static interface CallbackReadProperty {
		public void onChargerReadProperty(Bundle result);
	}
	
	/**
	 * Receives the raw status, possibly null, and the request code, which is 0 if none was set.
	 */
	public static interface CallbackVerifySafePassword {
		public void onVerifySafePassword(String result, int requestCode);
	}
	
	public static interface CallbackWriteSafePassword {
		public void onWriteSafePassword(String result, int requestCode);
	}
	
	public static interface CallbackCheckPasswordIsSet {
        public void onCheckPasswordIsSet(String result, int requestCode);
    }
	
	public static interface CallbackWriteFileLabel{
		public void onWriteFileLabel(Bundle results);
	}
	
	public static interface CallbackWriteOneFileLabel{
		public void onWriteOneFileLabel(Bundle results);
	} 
	
	/**
	 * Receives only the status string of CHANGE_FILE_LABEL.
	 */
	public static interface CallbackChangeFileLabel{
		public void onChangeFileLabel(String r);
	}
	
	/**
	 * Receives only the status string of DELETE_FILE_LABEL.
	 */
	public static interface CallbackDeleteFileLabel{
		public void onDeleteFileLabel(String r);
	}
	
	/**
	 * Gets null unless the status is RESULT_OK.
	 */
	public static interface CallbackReadFileLabel{
		public void onReadFileLabel(Charger.FileLabelEntry[] labels);
	}
	
	public static interface CallbackReadThumb{
		public void onChargerReadThumb(Bundle results);
	}
	
	public static interface CallbackDeleteFile {
		public void onChargerDeleteFile(Bundle results);
	}
	
	public static interface CallbackWriteFile {
		public void onChargerWriteFile(Bundle results);
	}
	
	/**
	 * Receives the whole result Bundle of EXCHANGE_SHARE_KEY.
	 */
	public static interface CallbackExchangeShareKey {
		public void onChargerExchageShareKey(Bundle results);
	}
	
	public static interface CallbackFirmwareUpgrade{
	    public void onFirmwareUpgrade(Bundle results);
	}
	
	public static interface CallbackClearFileLabelHead{
		public void onClearFileLabelHead(Bundle results);
	}
	
	public static interface CallbackSetAdkDescription{
		public void onSetAdkDescription(Bundle results);
	}
	
	public static interface CallbackReadBatteryLevel{
		public void onReadBatteryLevel(Bundle results);
	}
}
