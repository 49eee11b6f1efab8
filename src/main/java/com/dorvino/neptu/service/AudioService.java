/*
 * Plays one audio file per start as a started service. Callers use startPlay, which stops any
 * running instance first, passes the path as an intent extra and sets the shared isServiceRunning
 * flag; stopPlay stops the service and clears the flag. Each onStartCommand creates a new
 * MediaPlayer and prepares it asynchronously. Playback starts in onPrepared, and the service stops
 * itself on completion or when preparation fails. onDestroy stops and releases the player.
 */
package com.dorvino.neptu.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import common.util.sortlist.AppLogger;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {
	private final static String TAG = "AudioService";
	MediaPlayer player;
	/**
	 * Set by startPlay and cleared by stopPlay or when preparing playback fails.
	 */
	public static boolean isServiceRunning;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stopping the service here leads to onDestroy, which releases the player.
		this.stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Preparation finishes later in onPrepared. An exception while setting the stream type or
	 * source, or while calling prepareAsync, ends the service through failPrepare.
	 */
	public void prepareMediaPlayer(String path) {
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AppLogger.debug(TAG, "setAudiotStreamType");
			player.setDataSource(path);
			AppLogger.debug(TAG, "setDataSource");
			player.prepareAsync();
			AppLogger.debug(TAG, "prepareAsync");
		} catch (IOException e) {
			failPrepare(e);
		} catch (IllegalArgumentException e) {
			failPrepare(e);
		} catch (IllegalStateException e) {
			failPrepare(e);
		}
	}

	private void failPrepare(Exception e) {
		AppLogger.debug(TAG, "prepare failed: " + e);
		isServiceRunning = false;
		this.stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		player.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The player is built and given its listeners before the null-intent check, so onDestroy
		// still finds a player to release when stopSelf runs right away.
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);

		if (intent == null) {
			this.stopSelf();
			return Service.START_NOT_STICKY;
		}
		String path = intent.getStringExtra("path");
		prepareMediaPlayer(path);
		AppLogger.debug(TAG, "startBackup play:" + path);
		// Here we will return STICKY, so, when the service is killed, will stay
		// in 'limbo' until a new intent arrives so we can 'restore' its state.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player.isPlaying())
			player.stop();

		// safely release the player
		player.release();
	}

	public static void startPlay(Context context, String path) {
		// A second startPlay while one is playing stops the running service first, so the new
		// intent starts a fresh playback.
		if (isServiceRunning) {
			stopPlay(context);
		}

		Intent intent = new Intent(context, AudioService.class);
		intent.putExtra("path", path);
		context.startService(intent);
		isServiceRunning = true;
	}

	public static void stopPlay(Context context) {
		if (isServiceRunning) {
			context.stopService(new Intent(context, AudioService.class));
			isServiceRunning = false;
		}
	}
}
