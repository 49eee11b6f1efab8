/*
 * Serializes requests to a USB charger through one background queue and advances a connection
 * state machine before running each request. Public methods wrap an action, an entry and an
 * optional callback in a CHARGER_OPERAND and append it to operandList; CommandLoop takes operands
 * one by one, and ActionInState picks either the next step of the CONNECTED, OPENED, CRYPTO_READY,
 * COMMAND_READY chain or the requested action itself. doNextAction starts a response timer, marks
 * the state COMMAND_PROCESSING and calls the charger. The charger answers through
 * onChargerActionPerformed, which updates state and SyncHandler caches. Answers tagged with the
 * service's own request code continue the chain, and all others go to the caller's callback on the
 * main thread.
 */
package com.dorvino.neptu.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorvino.charger.Charger;
import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.MetaEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.SyncHandler;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChargerOperationService implements Charger.ActionListener {

	private final static String TAG = "ChargerOperationService";

	/**
	 * Request code for commands the service sends itself, such as open, key exchange and automatic
	 * meta reads. onChargerActionPerformed compares each response's REQUEST_CODE with it to decide
	 * whether to continue the chain or to notify the caller.
	 */
	protected final int REQUEST_CODE_CHARGER = RequestCode.next();

	private Charger mCharger = Charger.getDefaultCharger();

	// charger meta info
	private Charger.MetaEntry meta = null;

	// current entry
	private Charger.FileEntry mCurrentEntry = null;
	
	/**
	 * Recorded in closeByType so that a later DISCONNECTED can be turned into CHARGE_ONLY when the
	 * close was asked for by the service.
	 */
	public static int CLOSE_BY_INACTIVE = 1;
	public static int CLOSE_BY_DETACHED = 0;

	/**
	 * True after every transition to OPENED and after a CLEAR response. While it is false, a
	 * READ_FILE_LIST request is answered from the cached list without a charger command.
	 */
	private boolean isFileListDirty = true;
	private Context context = MyApplication.getMyContext();
	private int closeByType = CLOSE_BY_DETACHED;
	/**
	 * Starts at Integer.MAX_VALUE, and onChargerConnected resets it to that value, so the first
	 * real reading always counts as a change and can raise the low battery broadcast.
	 */
	private int batteryLevel = Integer.MAX_VALUE;
	/**
	 * Set by readMeta and cleared when READ_META is sent. It decides whether that command carries
	 * the caller's entry or an internal one.
	 */
	private boolean readMetaByUser = false;
	/**
	 * Set through setReadFileListStatus to force one real file list read even when the cache is
	 * clean. It is cleared once that read has been sent.
	 */
	private boolean readFileListByUser = false;

	// charger state
	public static enum CHARGER_STATE {
		/**
		 * getNextAction compares the numeric values. The chain climbs from CONNECTED(1) through
		 * OPENED(2) and CRYPTO_READY(3) to COMMAND_READY(4). The negative states and DISCONNECTED
		 * have no step out of them, so requests made there yield no action.
		 */
		CHARGE_ONLY(-2), TIMEOUT(-1), DISCONNECTED(0), CONNECTED(1), OPENED(2), CRYPTO_READY(3), COMMAND_READY(4), COMMAND_PROCESSING(
				5);
		private int value;

		private CHARGER_STATE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Written from the dispatch path (doNextAction, getNextAction), from responses
	 * (onChargerActionPerformed) and from readMeta callers. No lock guards it.
	 */
	private CHARGER_STATE mCurrentState = CHARGER_STATE.DISCONNECTED;
	/**
	 * Action and target of the operand being worked on. onChargerActionPerformed reads
	 * chargerAction to resume the chain after an internal step finishes.
	 */
	private ChargerAction chargerAction;
	private CHARGER_STATE targetState;
	private CHARGER_OPERAND mCurrentOperand;

	/**
	 * SystemClock.uptimeMillis() at the last transition to OPENED. delayFirstCommand reads it.
	 */
	private long chargerOpenTime;

	/**
	 * Returns the current state machine value, including the transient COMMAND_PROCESSING.
	 */
	public CHARGER_STATE getUsbNonActiveState() {
		return mCurrentState;
	}
	/**
	 * One queued request. entry is a FileEntry for most actions, a List of FileEntry for
	 * READ_LIST_FILES and a MetaEntry for WRITE_META, and doNextAction casts it to match.
	 * targetState defaults to COMMAND_READY, so the chain is run up to full readiness first;
	 * readMeta lowers it to OPENED.
	 */
	public class CHARGER_OPERAND 
	{
		ChargerAction action;
		Object entry;
		CHARGER_STATE targetState;
		ActionCallback actionCallback;
		public CHARGER_OPERAND(ChargerAction action, Object entry)
		{
			this.action = action;
			this.entry = entry;
			this.targetState = CHARGER_STATE.COMMAND_READY;
			this.actionCallback = null;
		}
		public CHARGER_OPERAND(ChargerAction action, Object entry, ActionCallback callback)
		{
			this.action = action;
			this.entry = entry;
			this.targetState = CHARGER_STATE.COMMAND_READY;
			this.actionCallback = callback;
		}
	}
	
	/**
	 * FIFO queue of pending operands, guarded by this object's monitor. addChargerOperand and
	 * getChargerOperandItem hold the monitor through their synchronized methods, and
	 * onChargerConnected takes it for the clear.
	 */
	private 	List<CHARGER_OPERAND> operandList = new ArrayList<CHARGER_OPERAND>();

	/**
	 * Registers this instance as the charger's listener, then starts one CommandLoop thread for
	 * this instance. The thread runs for the life of the process.
	 */
	public ChargerOperationService() {
		mCharger.setActionListener(this);
		uiHandler = new Handler(Looper.getMainLooper());	
		new Thread(new CommandLoop()).start();
	}
	
	private class CommandLoop implements Runnable {
		@Override
		public void run() {
			AppLogger.info(TAG, "MD5CalculateTask run");
			// ActionInState returns as soon as the command is handed to the charger, so the next
			// operand is taken without waiting for the previous response.
			while (true) {
				CHARGER_OPERAND operand = getChargerOperandItem();
				ActionInState(operand);
			} 
		}

	}
	    
	/**
	 * Blocks on this object's monitor until addChargerOperand notifies. Keeps waiting while the
	 * list is still empty. Operands are taken in FIFO order.
	 */
	synchronized private CHARGER_OPERAND getChargerOperandItem() {
		CHARGER_OPERAND operand = null;
		while(operandList.size()<=0)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if(operandList.size()>0)
		{
			// The wait loop has already ensured the list is non-empty under the same lock, so the
			// head is taken in FIFO order.
			operand = operandList.remove(0);
		}
		return operand;     
	}
    // ChargerActionCallback
	public interface ActionCallback {
		/**
		 * Receives the original action and the result bundle. notifyActionListener posts it to the
		 * main looper, except for READ_FILE_FOR_STREAMING, which runs on the thread that delivered
		 * the response.
		 */
		public void onChargerActionPerformed(final ChargerAction action,
				Bundle bundle);
	}

	/**
	 * Chooses one step. If the target is above the current state, it returns the step for the
	 * current rung. For example, a READ_FILE_LIST from CONNECTED yields OPEN_CHARGER, then after
	 * each internal response EXCHANGE_SHARE_KEY (or READ_META), then READ_META. Once COMMAND_READY
	 * equals the target, the requested action itself is returned.
	 */
	private ChargerAction getNextAction(ChargerAction action)
	{
		ChargerAction nextAction =null;

		if(targetState.getValue()>mCurrentState.getValue())
		{
			if(mCurrentState == CHARGER_STATE.CONNECTED)//connect -> open
			{
				nextAction = ChargerAction.OPEN_CHARGER;
			}
			else 
			if(mCurrentState == CHARGER_STATE.OPENED)
			{
				if(MyApplication.isEnctryptionEnabled()==true)
				{
					nextAction = ChargerAction.EXCHANGE_SHARE_KEY;
				}
				else
				{
					nextAction = ChargerAction.READ_META;// skip authentication step
					// With encryption off, the state jumps to CRYPTO_READY before READ_META is
					// sent, so the READ_META response resumes from the usual state.
					mCurrentState = CHARGER_STATE.CRYPTO_READY;
				}
			}
			else if(mCurrentState == CHARGER_STATE.CRYPTO_READY)
			{
				// exchange key -> read meta
				nextAction = ChargerAction.READ_META;
			}
			else 
			{
				AppLogger.debug(TAG, "abnormal state!");
			}
		}
		else if(targetState.getValue() == mCurrentState.getValue())// an action, no state pattern
		{
			// Only reached when the chain is complete, so the caller's action is now sent.
			nextAction = action;
		}
		else
		{
			// A target below the current state gives null. For example, an operand taken while
			// COMMAND_PROCESSING(5) is in progress with target COMMAND_READY(4) is dropped by
			// ActionInState.
			AppLogger.debug(TAG, "abnormal state!");
		}
		AppLogger.debug(TAG, "get next action, actiton:"+action + 
				",next action:"+nextAction+ 
				",targetState:"+targetState+ ",currentState:"+mCurrentState); 
		return nextAction;
	}

	/**
	 * Sleeps 250 ms on the calling thread if the charger was opened less than 500 ms ago. Opened
	 * at 1000 and now 1300 sleeps; now 1600 does not.
	 */
	private void delayFirstCommand()
	{
		if (SystemClock.uptimeMillis() - chargerOpenTime < 500) {
			AppLogger.debug(TAG, "delay first command");
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one command. The timer must start before the call, since the charger may answer before
	 * the call returns.
	 */
	private void doNextAction(ChargerAction nextAction)
	{
		startActionResponseTimer(nextAction);
		// Marks the charger busy. The response handler sets COMMAND_READY again. Internal battery
		// reads are skipped while this state holds.
		changeChargerState(CHARGER_STATE.COMMAND_PROCESSING);
		AppLogger.debug(TAG, "do action:"+nextAction);
		
		if (nextAction == ChargerAction.OPEN_CHARGER) {
			mCharger.open(context, new Charger.FileEntry(REQUEST_CODE_CHARGER));
		} else if (nextAction == ChargerAction.EXCHANGE_SHARE_KEY) {
			// delay the command if the charger was opened just now
			delayFirstCommand();
			// Uses the caller's entry only when the queued request was the key exchange itself.
			// Chain steps get an internal entry, so their responses stay internal.
			mCharger.exchangeShareKey(mCurrentOperand.action == ChargerAction.EXCHANGE_SHARE_KEY
					? (Charger.FileEntry)mCurrentOperand.entry : new Charger.FileEntry(REQUEST_CODE_CHARGER));

		} else if (nextAction == ChargerAction.READ_META) {
			delayFirstCommand();
			if(readMetaByUser == true)
			{
				// The caller's entry carries its request code, so the response goes to the caller
				// and the chain is not resumed.
				mCharger.readMeta((Charger.FileEntry) mCurrentOperand.entry);
			}
			else
			{
				mCharger.readMeta(new Charger.FileEntry(REQUEST_CODE_CHARGER));
			}
			readMetaByUser = false;
		} else if (nextAction == ChargerAction.READ_FILE_LIST) {
			// meta is set only by a successful READ_META response, which the chain performs before
			// reaching COMMAND_READY. Copying the caller's request code into it makes the list
			// response carry that code.
			meta.setRequestCode(((Charger.FileEntry) mCurrentOperand.entry).getRequestCode());
			// When the list is still clean and the caller has not forced a refresh, the request is
			// answered at once with the caller's code and no charger command is sent. The pending
			// response timer is stopped here.
			if (isFileListDirty==false && readFileListByUser == false) 
			{
				 stopActionResponseTimer(nextAction);
				 Bundle bundle = new Bundle(); 
				 bundle.putInt("REQUEST_CODE", ((Charger.FileEntry) mCurrentOperand.entry).getRequestCode());
				changeChargerState(CHARGER_STATE.COMMAND_READY);
				notifyActionListener(nextAction, bundle);
			}
			else
			{
				// Reads the list from the charger. The response handler loads it into SyncHandler
				// only while the list is dirty.
				mCharger.readFileListInfo(meta);
				readFileListByUser = false;
			}
		}

		else if (nextAction == ChargerAction.READ_PROPERTY) {
			mCharger.readProperty((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.DELETE_FILE) {
			mCharger.deleteFile((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.READ_BATTERY_LEVEL) {
			mCharger.readBatteryLevel((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.VERIFY_DATA_SAFE_PASSWORD) {
			mCharger.verifyDateSafePassword((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.WRITE_DATA_SAFE_PASSWORD) {
			mCharger.writeDateSafePassword((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.UPGRADE) {
			mCharger.upgrade((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.CLEAR) {
			mCharger.clearData((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.READ_THUMBNAIL) {
			mCharger.readThumbnailFromCloud((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.WRITE_FILE_PROPERTY) {
			mCharger.writeFileProperty((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.READ_FILE) {
			// Both chunk helpers pass the entry straight to the charger's single-file calls.
			readFileWithChunks((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.READ_FILE_FOR_STREAMING) {
			mCharger.readStreamingPartialFile((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.READ_FILE_LABEL) {
			mCharger.readFileLabel((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.WRITE_FILE_LABEL) {
			mCharger.writeFileLabel((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.WRITE_ONE_FILE_LABEL) {
			mCharger.writeOneFileLabel((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.DELETE_FILE_LABEL) {
			mCharger.deleteFileLabel((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.CHANGE_FILE_LABEL) {
			mCharger.changeFileLabel((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.SET_ADK_DESCRIPTION) {
			mCharger.setAdkDescription((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.CLEAR_FILE_LABEL_HEAD) {
			mCharger.clearFilelabelHead((Charger.FileEntry) mCurrentOperand.entry);
		}

		else if (nextAction == ChargerAction.CLOSE_CHARGER) {
			// Tells changeChargerState that the coming DISCONNECTED was asked for, so the state
			// becomes CHARGE_ONLY.
			closeByType = CLOSE_BY_INACTIVE;
			mCharger.close();
		}
		else if(nextAction == ChargerAction.WRITE_FILE)
		{
			writeFileWithChunks((Charger.FileEntry) mCurrentOperand.entry);
		} else if (nextAction == ChargerAction.READ_LIST_FILES) {
			// READ_LIST_FILES is the one action whose entry is a List.
			mCharger.readListFiles((List<Charger.FileEntry>) mCurrentOperand.entry);
		} else if (nextAction == ChargerAction.WRITE_META) {
			mCharger.writeMeta((Charger.MetaEntry)mCurrentOperand.entry);
		} else if (nextAction == ChargerAction.EXCHANGE_SHARE_KEY) {
			mCharger.exchangeShareKey(mCurrentEntry);
		}
	}
	public int getSignatureType(){
		return mCharger.getSignatureType(context);
	}
	
	private void writeFileWithChunks(Charger.FileEntry entry)
	{
		mCharger.writeSingleFile(entry);
	}
	private void readFileWithChunks(Charger.FileEntry entry)
	{
		mCharger.readSingleFile(entry);
	}
		
	/**
	 * Runs on the CommandLoop thread. It stores the operand and its target in fields so that the
	 * response handler can resume the same request after each internal chain step.
	 */
	private void ActionInState(CHARGER_OPERAND operand)
	{
		this.mCurrentOperand = operand;
		ChargerAction action = operand.action;
 		CHARGER_STATE targetState = operand.targetState;
		chargerAction = action;
		this.targetState = targetState;
		ChargerAction nextAction = getNextAction(action);
		AppLogger.debug(TAG, "current:" + mCurrentState + ",target:" + operand.targetState
				+ ",action:" + operand.action + ",next action:" + nextAction);		
		if (nextAction != null) {
			doNextAction(nextAction);
		}
	}

	/**
	 * Created with the Looper of the thread that constructs the service, so the timeout runnable
	 * runs on that thread.
	 */
	final Handler handler = new Handler();

	private Runnable actionTimeoutRunnable = null;

	/**
	 * start a action response timer
	 * 
	 * @param action
	 */
	private void startActionResponseTimer(ChargerAction action) {
		AppLogger.debug(TAG, "action timer:" + action + " start");
		// Timeout is 5000 ms, or 15000 ms for CLEAR.
		long timeout = 5000;
		if(action == ChargerAction.CLEAR)
		{
			timeout = 15*1000;
		}
		// transfers that updated the operation time since then are not timed out
		final long operationTime = mCharger.getOperationTime();
		// A runnable is built only when none is pending. If one is still pending, it is posted
		// again with the action and operation time it captured when created.
		if (actionTimeoutRunnable == null) {
			actionTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					AppLogger.debug(TAG,
							"action timer out,action:" + String.valueOf(action));
					boolean timeFlag = true;
					// For list and file transfers, progress since the timer started (a later
					// charger operation time) cancels the timeout, and no further check is
					// scheduled.
					if ((action == ChargerAction.READ_FILE_LIST	|| action == ChargerAction.WRITE_FILE	|| action == ChargerAction.READ_FILE) 
							&& mCharger.getOperationTime() > operationTime)// check time stamp
					{
						timeFlag = false;
					}
					if (timeFlag == true) {
						// Clears the runnable so the next command builds a fresh one, then moves
						// to TIMEOUT. changeChargerState broadcasts a disconnect if the charger
						// was not already down.
						stopActionResponseTimer(null);
						changeChargerState(CHARGER_STATE.TIMEOUT);
					}
				}
			};
		}
		handler.postDelayed(actionTimeoutRunnable, timeout);
	}

	private void stopActionResponseTimer(ChargerAction action) {
		if (actionTimeoutRunnable != null) {
			handler.removeCallbacks(actionTimeoutRunnable);
			actionTimeoutRunnable = null;
		}
	}

	public void closeCharger(FileEntry file)
	{
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CLOSE_CHARGER, file));
	}
	/**
	 * CHARGE_ONLY(-2) and TIMEOUT(-1) sit below CONNECTED, so both count as not connected.
	 */
	public boolean isConnected() {
		return mCurrentState.getValue() >= CHARGER_STATE.CONNECTED.getValue();
	}

	/**
	 * Set true to make the next READ_FILE_LIST query the charger even when the cache is clean.
	 */
	public void setReadFileListStatus(boolean status) {
		readFileListByUser = status;
	}

	public void readFileList(FileEntry file) {
		AppLogger.debug(TAG, "read file list");
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE_LIST, file));
	}

	public void readFileList(FileEntry file, ActionCallback callback) {
		AppLogger.debug(TAG, "read file list");
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE_LIST, file, callback));
	}

	 
	public void clearData(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CLEAR, file));
	}

	public void clearData(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CLEAR, file, callback));
	}

	public void writeMeta(MetaEntry meta) {
		AppLogger.debug(TAG, "write meta, id:" + meta.getId());
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_META, meta));
	}

	public void writeMeta(MetaEntry meta, ActionCallback callback) {
		AppLogger.debug(TAG, "write meta, id:" + meta.getId());
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_META, meta, callback));
	}
	

	public void writeFileProperty(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_FILE_PROPERTY, file));
	}

	public void writeFileProperty(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_FILE_PROPERTY, file, callback));
	}



	 

	 
	public void readProperty(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_PROPERTY, file));
	}

	public void readProperty(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_PROPERTY, file, callback));
	}


	 

	 

	public void verifyDateSafePassword(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.VERIFY_DATA_SAFE_PASSWORD, file));
	}

	public void verifyDateSafePassword(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(	ChargerAction.VERIFY_DATA_SAFE_PASSWORD, file, callback));
	}

	public void writeDateSafePassword(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_DATA_SAFE_PASSWORD, file));
	}

	public void writeDateSafePassword(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_DATA_SAFE_PASSWORD, file, callback));
	}

	public void upgrade(final FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.UPGRADE,file));
	}

	public void upgrade(final FileEntry file, final ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.UPGRADE,file, callback));
	}


	 

	public synchronized void readStreamingPartialFile(final FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE_FOR_STREAMING,file));
	}

	public synchronized void readStreamingPartialFile(final FileEntry file,
			final ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE_FOR_STREAMING,file, callback));
	}

	public void readThumbnail(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_THUMBNAIL,file));
	}

	public void readThumbnail(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_THUMBNAIL,file, callback));
	}


	public void deleteFile(final Charger.FileEntry fileEntry) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.DELETE_FILE,fileEntry));
	}

	public void deleteFile(final Charger.FileEntry fileEntry,
			final ActionCallback actionCallback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.DELETE_FILE,fileEntry,actionCallback));
	}



	/**
	 * Target OPENED means the read runs as a chain step only from CONNECTED. From OPENED or
	 * higher, getNextAction finds the current state at or above the target and no command is sent.
	 */
	public void readMeta(FileEntry file) {
		this.readMetaByUser = true;
		CHARGER_OPERAND action = new CHARGER_OPERAND(ChargerAction.READ_META,file);
		action.targetState = CHARGER_STATE.OPENED;
		addChargerOperand(action);
	}

	public void readMeta(FileEntry file, ActionCallback callback) {
		// Both overloads set the flag at enqueue time. A queued internal READ_META sent first
		// would use this caller's entry.
		this.readMetaByUser = true;
		CHARGER_OPERAND action = new CHARGER_OPERAND(ChargerAction.READ_META,file,callback);
		// When the charger is open and idle, forces the current state to OPENED, so with the default
		// COMMAND_READY target the chain redoes the key exchange or goes straight to READ_META.
		if (mCurrentState.getValue() >= CHARGER_STATE.OPENED.getValue()
				&& mCurrentState.getValue() <= CHARGER_STATE.COMMAND_READY.getValue())
			mCurrentState = CHARGER_STATE.OPENED;
		addChargerOperand(action);
	}



	  

	public void readFileLabel(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE_LABEL,file));
	}

	public void readFileLabel(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE_LABEL,file,callback));
	}

	public void writeFileLabel(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_FILE_LABEL,file));
	}

	public void writeFileLabel(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_FILE_LABEL,file,callback));
	}

	public void writeOneFileLabel(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_ONE_FILE_LABEL,file));
	}

	public void writeOneFileLabel(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_ONE_FILE_LABEL,file,callback));
	}

	public void deleteFileLabel(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.DELETE_FILE_LABEL,file));
	}

	public void deleteFileLabel(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.DELETE_FILE_LABEL,file,callback));
	}

	public void changeFileLabel(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CHANGE_FILE_LABEL,file));
	}

	public void changeFileLabel(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CHANGE_FILE_LABEL,file,callback));
	}

	public void setAdkDescription(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.SET_ADK_DESCRIPTION,file));
	}

	public void setAdkDescription(FileEntry file, final ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.SET_ADK_DESCRIPTION,file,callback));
	}

	public void clearFilelabelHead(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CLEAR_FILE_LABEL_HEAD,file));
	}

	public void clearFilelabelHead(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.CLEAR_FILE_LABEL_HEAD,file,callback));
	}

	 

	/**
	 * A null entry means an internal poll. The poll is not queued while a command is processing,
	 * and its response neither refreshes the operation time nor resumes the chain.
	 */
	public void readBatteryLevel(FileEntry file) {
		boolean isAdded = true;
		if (file == null) {
			file = new Charger.FileEntry(REQUEST_CODE_CHARGER);			
			if(mCurrentState == CHARGER_STATE.COMMAND_PROCESSING)
			{
				isAdded = false;
			}
		}

		if (isAdded)
			addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_BATTERY_LEVEL,file));

	}

	public void readBatteryLevel(FileEntry file, ActionCallback callback) {
		boolean isAdded = true;
		if (file == null) {
			file = new Charger.FileEntry(REQUEST_CODE_CHARGER);
			if(mCurrentState == CHARGER_STATE.COMMAND_PROCESSING)
			{
				isAdded = false;
			}
		}

		if (isAdded)
			addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_BATTERY_LEVEL,file,callback));
	}

	/**
	 * A null entry becomes an internal one, so the response resumes the chain rather than calling
	 * back.
	 */
	public void exchangePublicKey(FileEntry file) {
		if (file == null)
			file = new Charger.FileEntry(REQUEST_CODE_CHARGER);

		addChargerOperand(new CHARGER_OPERAND(ChargerAction.EXCHANGE_SHARE_KEY,file));
	}

	public boolean peerAuthentication(byte[] peerPublicKey)
	{
		return mCharger.peerAuthentication(peerPublicKey);
	}
	public void exchangePublicKey(FileEntry file, ActionCallback callback) {
		if (file == null)
			file = new Charger.FileEntry(REQUEST_CODE_CHARGER);

		addChargerOperand(new CHARGER_OPERAND(ChargerAction.EXCHANGE_SHARE_KEY,file,callback));
	}

	/**
	 * Goes straight to the charger and is not queued, so it can reach an operation already in
	 * progress.
	 */
	public void cancelOperation() {
		AppLogger.debug(TAG, "cancel Operation");
		mCharger.cancelOperation();
	}
	
	public void resetCancelOperation()
	{
		mCharger.resetCancelStatus();
	}
	
	 
	public void writeSingleFile(final Charger.FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_FILE,file));
	}

	public void writeSingleFile(final Charger.FileEntry file,
			final ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.WRITE_FILE,file, callback));
	}

	 
	public void readSingleFile(FileEntry file) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE,file));
	}

	public void readListFiles(List<FileEntry> files, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_LIST_FILES,files, callback));
	}

	public void readSingleFile(FileEntry file, ActionCallback callback) {
		addChargerOperand(new CHARGER_OPERAND(ChargerAction.READ_FILE,file, callback));
	}


	public boolean isPinMatch(int pin) {
		return mCharger.isPinMatch(pin);
	}

	/**
	 * Appends at the tail and wakes the waiting CommandLoop. After the add, the size check is
	 * always true.
	 */
	synchronized private void addChargerOperand(CHARGER_OPERAND operand)
	{
		operandList.add(operand);
		if(operandList.size()>0)
		{
			notifyAll();
		}
	}

	public FileInputStream getUsbInputStream() {
		return mCharger.getUsbInputStream();
	}

	/**
	 * Resets the session. It clears the digest cache, moves to CONNECTED (starting the heartbeat),
	 * registers the listener again, discards queued operands and forgets the last battery level.
	 */
	public void onChargerConnected() {
		SyncHandler.getInstance().clearDigestCache();
		changeChargerState(CHARGER_STATE.CONNECTED);
		mCharger.setActionListener(this);
		synchronized (this) {
			operandList.clear();
		}
		batteryLevel = Integer.MAX_VALUE;
	}

	/**
	 * Central state transition with side effects. Some callers set mCurrentState directly, which
	 * skips these effects.
	 */
	private void changeChargerState(CHARGER_STATE targetState) {
		// state machine
		if (targetState == CHARGER_STATE.CONNECTED) {
			mCharger.setConnected(true);
			// Records the connection as activity.
			mCharger.setOperationTime(System.currentTimeMillis());
			((MyApplication) context).startHeartbeatTask();
		} else if (targetState == CHARGER_STATE.DISCONNECTED) {
			// The side effects run only on the first DISCONNECTED. A repeated one just reassigns
			// the state.
			if (targetState != mCurrentState) {
				((MyApplication) context).stopHeatbeatTask();
				if(closeByType == CLOSE_BY_INACTIVE)
				{
					// A close asked for by the service ends in CHARGE_ONLY, and the flag is reset
					// for the next session.
					targetState = CHARGER_STATE.CHARGE_ONLY;
					closeByType = CLOSE_BY_DETACHED;
				}
				sendUSBDisconnectMsg();
			}
		} else if (targetState == CHARGER_STATE.TIMEOUT) {
			AppLogger.debug(TAG, "time out state");
			// The first timeout from a live state stops the heartbeat and broadcasts a disconnect.
			// A timeout while already TIMEOUT or DISCONNECTED keeps the current state.
			if (targetState != mCurrentState
					&& mCurrentState != CHARGER_STATE.DISCONNECTED) {
				((MyApplication) context).stopHeatbeatTask();
				sendUSBDisconnectMsg();
			} else
				targetState = mCurrentState;
		} else if (targetState == CHARGER_STATE.OPENED) {
			// Each open restarts the first-command delay window and invalidates the cached file
			// list.
			chargerOpenTime = SystemClock.uptimeMillis();
			isFileListDirty = true;
		}
		mCurrentState = targetState;
 	}
	
	/**
	 * Calls back only if the response is for the operand now being worked on. The callback is
	 * posted to the main thread, except for streaming reads, which call back at once on the
	 * delivering thread.
	 */
	private void notifyActionListener(final ChargerAction action,final Bundle bundle) {
		AppLogger.debug(TAG, "notifyActionListener,action:" + action
				+ "current action:" + mCurrentOperand.action + ",action callback:"
				+ mCurrentOperand.actionCallback);
		if (action == mCurrentOperand.action) {
			final CHARGER_OPERAND operand = mCurrentOperand;
			if (operand.actionCallback != null) {
				if (action != ChargerAction.READ_FILE_FOR_STREAMING) {
					AppLogger.debug(TAG, "call action callback");
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							operand.actionCallback.onChargerActionPerformed(operand.action,bundle);
						}
					});
				} else {
					operand.actionCallback.onChargerActionPerformed(operand.action,bundle);
				}
			}
		}

	}

	public long getOperationTime() {
		return mCharger.getOperationTime();
	}

	public void setOperationTime(long timestamp) {
		mCharger.setOperationTime(timestamp);
	}

	private void sendUSBDisconnectMsg() {
		AppLogger.debug(TAG, "sendUSBDisconnectMsg");
		Intent intent = new Intent();
		intent.setAction("com.dorvino.usb.disconnect");
		MyApplication.getMyContext().sendBroadcast(intent);
	}

	private void sendLowBatteryMsg() {
		AppLogger.debug(TAG, "sendLowBatteryMsg");
		Intent intent = new Intent();
		intent.setAction("com.dorvino.charger.battery.low");
		MyApplication.getMyContext().sendBroadcast(intent);
	}

	/**
	 * Internal battery polls do not refresh the operation time. Every other response counts as
	 * charger activity.
	 */
	private void updateOperationTimeIfNeeded(final ChargerAction action,
			boolean isInternalCommand) {
		boolean shouldUpdate = true;
		if (action == ChargerAction.READ_BATTERY_LEVEL && isInternalCommand) {
			shouldUpdate = false;
		}
		if (shouldUpdate) {
			mCharger.setOperationTime(System.currentTimeMillis());
		}
	}

	// one action maybe initiated externally or issued internally
	@Override
	public void onChargerActionPerformed(final ChargerAction action,
			Bundle bundle) {
		// Any response cancels the pending timeout before it is handled.
		stopActionResponseTimer(action);

		// charger disconnect
		if (ChargerAction.CLOSE_CHARGER == action) {
			// A close response only updates state. No callback is made and the chain is not
			// resumed.
			AppLogger.debug(TAG, "charger disconnect");
			changeChargerState(CHARGER_STATE.DISCONNECTED);
			return;
		}
		// check request code
		boolean isInternalCommand = false;
		// A response carrying this service's own request code is treated as a chain step, not as a
		// caller's request.
		if (bundle.getInt("REQUEST_CODE") == REQUEST_CODE_CHARGER) {
			isInternalCommand = true;
		}

		updateOperationTimeIfNeeded(action, isInternalCommand);

		// Default state after any response. The branches below may replace it, for example with
		// OPENED after a successful open.
		changeChargerState(CHARGER_STATE.COMMAND_READY);

		AppLogger.debug(TAG, "service got action response, requestid:"	+ bundle.getInt("REQUEST_CODE") + ", service request id:" + REQUEST_CODE_CHARGER);
		// process action
		if (ChargerAction.OPEN_CHARGER == action) {
			String ret = bundle.getString("ACTION_RESULT");
			AppLogger.info(TAG, "open charger result: " + ret);
			// Any open result other than RESULT_OK counts as disconnected.
			changeChargerState("RESULT_OK".equals(ret) ? CHARGER_STATE.OPENED: CHARGER_STATE.DISCONNECTED);
		} else if (ChargerAction.EXCHANGE_SHARE_KEY == action) {
			// Set directly, so the internal resume below moves on to READ_META.
			mCurrentState = CHARGER_STATE.CRYPTO_READY;
		} else if (ChargerAction.READ_META == action) {
			String metaProList = bundle.getString("ACTION_RESULT");
			AppLogger.info(TAG, "read meta result: " + metaProList);
			if ("RESULT_OK".equals(metaProList)) {
				mCurrentState = CHARGER_STATE.COMMAND_READY;
				AppLogger.debug(TAG, "command ready");
				// The first element becomes the meta used by later file list reads, and the whole
				// array goes to SyncHandler.
				Charger.MetaEntry[] metaArray = (Charger.MetaEntry[]) bundle.getParcelableArray("RESULT_DATA");
				meta = metaArray[0];
				SyncHandler.getInstance().loadMeta(metaArray);
			} else {
				AppLogger.debug(TAG, "read meta error");
				// Falling back to OPENED lets an internal resume send the key exchange or the meta
				// read again.
				changeChargerState(CHARGER_STATE.OPENED);
			}
		} else if (ChargerAction.READ_FILE_LIST == action) {
			// A clean cache is not reloaded, so repeated reads leave SyncHandler unchanged.
			if (isFileListDirty) {
				Charger.FileEntry[] fileList = (Charger.FileEntry[]) bundle.getParcelableArray("RESULT_DATA");
				SyncHandler.getInstance().loadEntries(Arrays.asList(fileList));
				isFileListDirty = false;
			}
		} else if (ChargerAction.WRITE_FILE == action) {
			AppLogger.debug(TAG, "on write file");
			if (bundle.getString("ACTION_RESULT").equals(
					"RESULT_DISK_FULL"))
				AppLogger.debug(TAG, "Write file error, disk full");
			else if (bundle.getString("ACTION_RESULT").equals(
					"RESULT_CANCEL")) {
				AppLogger.info(TAG, "Write file canceled");
			} else {
				// On success the written entry from the result is added to the SyncHandler cache.
				Charger.FileEntry entry = (Charger.FileEntry) bundle.get("RESULT_DATA");
				SyncHandler.getInstance().addEntry(entry);
			}
		} else if (ChargerAction.READ_FILE == action) {
			AppLogger.debug(TAG, "on read file");
			if (bundle.getString("ACTION_RESULT").equals(
					"RESULT_DISK_FULL"))
				AppLogger.debug(TAG, "read file error, disk full");
			else if (bundle.getString("ACTION_RESULT").equals(
					"RESULT_CANCEL")) {
				((MyApplication) MyApplication.getMyContext())
						.setCancelStatus(true);
				// A cancelled read removes the partial "<data>.download" file.
				AppLogger.info(TAG, "read file canceled");
				// delete file
				File sourceFile = new File(((FileEntry) mCurrentOperand.entry).getData() + ".download");
				if (sourceFile.exists())
					sourceFile.delete();
			} else {
				// A finished read renames "<data>.download" to the target path held in the entry's
				// data.
				File sourceFile = new File(((FileEntry) mCurrentOperand.entry).getData() + ".download");
				if (sourceFile.exists())
					sourceFile.renameTo(new File(((FileEntry) mCurrentOperand.entry)
									.getData()));
			}
		} else if (ChargerAction.READ_FILE_FOR_STREAMING == action) {
			AppLogger.debug(TAG, "on read file streaming");
		}

		else if (ChargerAction.DELETE_FILE == action) {
		}

		else if (ChargerAction.WRITE_FILE_PROPERTY == action) {
			// The entry sent with the request, not the response data, replaces the cached entry.
			SyncHandler.getInstance().replaceEntry((FileEntry) mCurrentOperand.entry);
		} else if (ChargerAction.CLEAR == action) {
			// After a clear, the next file list read must go to the charger.
			isFileListDirty = true;
		} else if (ChargerAction.READ_BATTERY_LEVEL == action) {
			if (bundle.getString("ACTION_RESULT").equals(
					"RESULT_OK")) {
				int batteryLevelIcon = bundle.getInt("RESULT_BATTERY_LEVEL");
				if (batteryLevel != batteryLevelIcon) {
					batteryLevel = batteryLevelIcon;
					// Broadcasts only when the level changes and is 1 or lower. Readings 3, 1, 1
					// broadcast once, at the first 1.
					if (batteryLevel <= 1)
					{
						sendLowBatteryMsg();
					}
				}
			}
		}

		// Caller requests end here with the callback. Internal steps resume the stored request
		// instead.
		if (!isInternalCommand) {
			AppLogger.debug(TAG, "not service command");
			notifyActionListener(action, bundle);
		} else// internal command
		{
			// skip internal battery command
			if (ChargerAction.READ_BATTERY_LEVEL != action) {
				// Resumes with the action of the operand stored by ActionInState, so the chain
				// climbs one rung per internal response until that action is sent.
				ChargerAction nextAction = getNextAction(chargerAction);
				if (nextAction != null) {
					AppLogger.debug(TAG, "internal, next command:"	+ nextAction);
					doNextAction(nextAction);
				}
				else
					AppLogger.debug(TAG, "internal command,command finish");
			}
		}
	}

	/**
	 * Main-looper handler made in the constructor, which notifyActionListener uses to deliver
	 * callbacks on the main thread.
	 */
	private Handler uiHandler;

	/**
	 * The transaction size accessors pass straight through to the charger and keep no copy here.
	 */
	public void setTotalTransactionSize(long size) {
		mCharger.setTotalTransactionSize(size);
	}

	public long getTotalTransactionSize() {
		return mCharger.getTotalTransactionSize();
	}

	public void setTotalHeaderTransactionSize(long size) {
		mCharger.setTotalHeaderTransactionSize(size);
	}

	public long getTotalHeaderTransactionSize() {
		return mCharger.getTotalHeaderTransactionSize();
	}

}
