/*
 * Plays a list of cloud audio items on an Android screen, picking the list from the launching
 * intent's source type and keywords, and streaming each item through a local HTTP server object
 * pointed at that item's file entry. onCreate resolves the playlist, wires the views and calls
 * play(); playNext and playPrevious move position according to playMode and then call play()
 * again. A background ProgressThread posts a message every 50 ms while playing is true.
 * progressHandler then advances the disc image's drawable level on the UI thread, refreshes the
 * time labels and seek bar, and moves to the next track when isAtEnd reports the end. The playing
 * flag, position, playlist and playMode are shared by all of these paths.
 */
package com.dorvino.neptu.ui.audio;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.R;
import com.dorvino.neptu.STEMedu.category.StemEduCategory;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileDetailAdapter;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import tv.danmaku.ijk.media.example.widget.media.ijkAudioPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ActivityAudioPlayer extends ActivityBase implements IMediaPlayer.OnInfoListener {

    private static final String TAG = "ActivityAudioPlayer";

    /**
     * Search text from the intent for sources 1 and 2; for source 1 a null or empty value means
     * the whole audio category is played.
     */
    private String keywords;
    /**
     * Index into playlist of the current item; play() requires it to be within range, so an empty
     * playlist makes playlist.get throw IndexOutOfBoundsException.
     */
    private int position;

    private SyncCategory category;

    /**
     * Items in play order; built once in onCreate, and sorted by name only for source 4.
     */
    private LinkedList<CloudItem> playlist;

    private ijkAudioPlayer player;

    private List<String> detailValues = new ArrayList<String>();

    private List<String> detailLabels = new ArrayList<String>();

    private RelativeLayout detailLayout;
    private ListView detailList;

    private FileDetailAdapter detailAdapter;

    private boolean playing = false;

    private ImageView playPauseButton;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView bufferingText;
    private ImageView discImage;
    private ImageView modeButton;
    private TextView singerText;

    // 1 = loop list, 2 = repeat one, 3 = shuffle, 4 = play list once
    private int playMode;

    /**
     * Stack of positions left in shuffle mode; playPrevious pops from its end to step back through
     * shuffled tracks.
     */
    private List<Integer> playHistory = new ArrayList<Integer>();

    /**
     * Duration in milliseconds last written to durationText; play() resets it to 0 so the handler
     * refreshes the label for the new track.
     */
    private long lastDuration = 0;

    private TextView musicNameText;

    private FileLabelHandler tagLookup = FileLabelHandler.getInstance();

    /**
     * Smart label id read from the intent's "currentId" extra, used only when sourceType is 3.
     */
    private Long currentId;
    /**
     * Id read from the long "keywords" extra for sourceType 4, used to fetch that STEM group's
     * children.
     */
    private long stemId;

    /**
     * Created on the first buildPlayUrl call and reused afterwards by switching its file; stopped
     * and cleared in onDestroy.
     */
    private httpInterface localServer;

    private ProgressThread progressThread;

    // 1 = music, 2 = shared files, 3 = smart label, 4 = STEM edu
    int sourceType;

    /**
     * On natural end of a track, clears playing so the progress handler stops acting, then
     * advances with completion=true so repeat-one mode replays the same item.
     */
    private IMediaPlayer.OnCompletionListener completionListener = mp -> {
        AppLogger.debug(TAG, "Compete: ");
        playing = false;
        playNext(true);
    };

    /**
     * Returning true marks the error as handled; the failing item is skipped by moving on as if it
     * had completed.
     */
    private IMediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> {
        AppLogger.debug(TAG, "Error: " + what + "," + extra);
        playNext(true);
        return true;
    };

    /**
     * Opens the detail panel and makes a tap anywhere on the panel hide it again.
     */
    private View.OnClickListener infoClickListener = v -> {
        AppLogger.debug(TAG, "call info");
        showDetails();
        detailLayout.setClickable(true);
        detailLayout.setOnClickListener(v1 -> {
            if (detailLayout.getVisibility() == View.VISIBLE) {
                detailLayout.setVisibility(View.INVISIBLE);
            }
        });
    };

    private View.OnClickListener prevClickListener = v -> {
        AppLogger.debug(TAG, "call pre");
        playPrevious();
    };

    /**
     * Toggles on the shared playing flag, which play(), resume(), pause() and the completion paths
     * all keep up to date.
     */
    private View.OnClickListener playPauseClickListener = v -> {
        if (playing) {
            pause();
        } else {
            resume();
        }
    };

    private View.OnClickListener nextClickListener = v -> {
        AppLogger.debug(TAG, "call next");
        playNext(false);
    };

    private View.OnClickListener modeClickListener = v -> switchPlayMode();

    /**
     * Sleeps 50 ms per loop and posts a tick only while playing, so the disc and time labels
     * freeze during pause. An interrupt arriving during sleep throws InterruptedException and ends
     * the loop; onDestroy relies on this.
     */
    class ProgressThread extends Thread {
        public void run() {
            super.run();
            while (true) {
                try {
                    Thread.sleep(50);
                    if (playing) {
                        progressHandler.sendMessage(new Message());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that builds the activity, so each tick runs on the UI
     * thread and may touch views.
     */
    private Handler progressHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drawable levels run from 0 to 10000; stepping 100 per tick gives a full cycle in 100
            // ticks, about 5 s. From 9900 the level goes to 10000, which is kept, and the next
            // step to 10100 wraps to 100.
            int level = discImage.getDrawable().getLevel() + 100;
            if (level > 10000) {
                level = level - 10000;
            }
            discImage.getDrawable().setLevel(level);

            // Labels update on every tenth tick, about every 0.5 s, and the duration is re-read
            // only on every twentieth tick (level 2000, 4000, ...), and only once the player
            // reports a nonzero duration that differs from the one shown.
            if (level % 1000 == 0) {
                if (player.getDuration() != 0 && (lastDuration != player.getDuration())) {
                    if (level % 2000 == 0) {
                        lastDuration = player.getDuration();
                        durationText.setText(CommonUtils.formatDuration((int) lastDuration / 1000));
                        progressBar.setMax((int) lastDuration / 1000);
                    }
                }
                // Times are converted from milliseconds to whole seconds, the unit the seek bar
                // uses; the check keeps the shown position from passing the duration.
                if (player.getCurrentPosition() / 1000 <= player.getDuration() / 1000) {
                    currentTimeText.setText(CommonUtils.formatDuration((int) player.getCurrentPosition() / 1000));
                    // The animated setProgress overload exists only from API 24, so older devices
                    // use the plain call.
                    if (Build.VERSION.SDK_INT >= 24) {
                        progressBar.setProgress((int) player.getCurrentPosition() / 1000, true);
                    } else {
                        progressBar.setProgress((int) player.getCurrentPosition() / 1000);
                    }
                }
            }
            // Checked on every tick, so the next track starts within about 50 ms of reaching the
            // final second.
            if (isAtEnd()) {
                playing = false;
                playNext(true);
            }
        }
    };

    @Override
    protected void onDestroy() {
        myApplication.setAudioPlayerStatus(false);
        if (progressThread != null) {
            progressThread.interrupt();
        }
        progressHandler.removeCallbacksAndMessages(null);
        player.stop();
        if (localServer != null) {
            localServer.stop();
            localServer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras: "from" selects the source (default 1), "keywords" is a String for sources
        // 1 and 2 but a long for source 4, and "position" is the starting index (default 0).
        sourceType = this.getIntent().getIntExtra("from", 1);

        if (sourceType == 1 || sourceType == 2
        ) {
            keywords = this.getIntent().getStringExtra("keywords");
        }
        if (sourceType == 4) {
            stemId = this.getIntent().getLongExtra("keywords", 0);
        }

        position = this.getIntent().getIntExtra("position", 0);
        if (sourceType == 3) {
            currentId = this.getIntent().getLongExtra("currentId", 0);
        }
        if (keywords != null) {
            AppLogger.debug(TAG, "keyWords is " + keywords + ",position is " + position);
        } else {
            AppLogger.debug(TAG, "keyWords is null,position is " + position);
        }
        setContentView(R.layout.layout_audio_player);
        initViews();

        player = ijkAudioPlayer.getInstance();
        player.setContext(this);
        player.setErrorListener(errorListener);
        player.setCompletionListener(completionListener);

        if (sourceType == 1) {
            category = SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
            if (keywords == null || keywords.equals("")) {
                playlist = category.getCloudItems();
            } else {
                MusicCategory musicCategory = (MusicCategory) category;
                playlist = musicCategory.getKeywordChildItems(keywords);
            }
        } else if (sourceType == 2) {
            category = SyncHandler.getInstance().getCategory(CategoryCode.FILE);
            ShareFileCategory shareFileCategory = (ShareFileCategory) category;
            playlist = shareFileCategory.getChildItemsByType(ShareFileCode.FileCodeAudio.getCode());
            // A non-null keyword, even an empty one, further filters the audio-type file list.
            if (keywords != null) {
                playlist = shareFileCategory.getKeywordChildAllItems(playlist, keywords);
            }
        } else if (sourceType == 3) {
            category = SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
            MusicCategory musicCategory = (MusicCategory) category;
            playlist = musicCategory.getSmartLabelChildItems(currentId);
        } else if (sourceType == 4) {
            category = SyncHandler.getInstance().getCategory(CategoryCode.STEMEDU);
            StemEduCategory eduCategory = (StemEduCategory) category;
            playlist = eduCategory.getChildItems(stemId);
            playlist = sortByName(playlist);
        }
        for (CloudItem item : playlist) {
            AppLogger.debug(TAG, "name is " + item.getName());
        }
        // Always starts in loop-list mode with the first play() call; the mode icon is only
        // changed in switchPlayMode.
        playing = false;
        playMode = 1;
        play();
    }

    private void initViews() {
        initTitleViews();
        setTitle(R.string.audio);

        // The title's left button first closes an open detail panel; only when the panel is hidden
        // does it mark the player inactive and finish the activity.
        setButtonTitleLeftClick(v -> {
            if (detailLayout.getVisibility() == View.VISIBLE) {
                detailLayout.setVisibility(View.INVISIBLE);
            } else {
                myApplication.setAudioPlayerStatus(false);
                activity.finish();
            }
        });

        RelativeLayout infoLayout = findViewById(R.id.layout_info);
        infoLayout.setOnClickListener(infoClickListener);

        RelativeLayout prevLayout = findViewById(R.id.layout_pre);
        prevLayout.setOnClickListener(prevClickListener);

        RelativeLayout playPauseLayout = findViewById(R.id.layout_pause_play);
        playPauseButton = findViewById(R.id.player_pause_play);
        playPauseLayout.setOnClickListener(playPauseClickListener);

        RelativeLayout nextLayout = findViewById(R.id.layout_next);
        nextLayout.setOnClickListener(nextClickListener);

        RelativeLayout modeLayout = findViewById(R.id.layout_mode);
        modeButton = findViewById(R.id.player_mode);
        modeLayout.setOnClickListener(modeClickListener);

        discImage = findViewById(R.id.disc);
        // Starts the disc at level 0 and launches the tick thread before the other views exist;
        // ticks only post once play() has set playing to true.
        discImage.getDrawable().setLevel(0);
        progressThread = new ProgressThread();
        progressThread.start();

        progressBar = findViewById(R.id.player_progress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setPadding(0, 0, 0, 0);
        // The bar works in seconds. While dragging, only the time label follows the thumb; the
        // seek itself, in milliseconds (seconds * 1000), happens once on release.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    currentTimeText.setText(CommonUtils.formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AppLogger.debug(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLogger.debug(TAG, "onStopTrackingTouch:progress = " + seekBar.getProgress());
                currentTimeText.setText(CommonUtils.formatDuration(seekBar.getProgress()));
                player.seekTo(seekBar.getProgress() * 1000);
            }
        });

        currentTimeText = findViewById(R.id.text_current);
        currentTimeText.setText(this.getString(R.string.default_time));

        durationText = findViewById(R.id.text_duration);
        durationText.setText(this.getString(R.string.default_time));

        bufferingText = findViewById(R.id.text_buffering);
        bufferingText.setText(R.string.data_buffering);
        bufferingText.setVisibility(View.INVISIBLE);

        singerText = findViewById(R.id.singer);
        musicNameText = findViewById(R.id.music_name);
        musicNameText.setSelected(true);

        detailLayout = findViewById(R.id.layout_detail);
        detailLayout.setVisibility(View.INVISIBLE);

        detailList = detailLayout.findViewById(R.id.list_main);
    }

    /**
     * Builds eight values in the same order as the eight labels below, so an entry's label and
     * value share an index in the two lists. Label-based duration, album and artist are used only
     * for entries above version 2 that are not tagged as FILE; otherwise the player's duration and
     * "unknown" fill in.
     */
    private void showDetails() {
        CloudItem item = playlist.get(position);

        SyncCategory category;
        if (sourceType == 2) {
            category =  SyncHandler.getInstance().getCategory(CategoryCode.FILE);
        } else {
            category =  SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
        }

        detailValues.clear();

        if (item.getEntry().getVersion() > 2 && item.getEntry().getTag() != CategoryCode.FILE.getCode()) {
            MusicCategory musicCategory = (MusicCategory) category;
            detailValues.add(CommonUtils.formatDuration(musicCategory.getDurationFromLabel(item.getEntry().getLabel())));
            detailValues.add(musicCategory.getAlbumFromLabel(item.getEntry().getLabel()));
            detailValues.add(musicCategory.getArtistFromLabel(item.getEntry().getLabel()));
        } else {
            detailValues.add(CommonUtils.formatDuration((int) player.getDuration() / 1000));
            detailValues.add(getString(R.string.unknown));
            detailValues.add(getString(R.string.unknown));
        }
        // Create and modified times are multiplied by 1000, turning seconds into the milliseconds
        // formatDateTime receives.
        detailValues.add(CommonUtils.formatDateTime(item.getCreateTime() * 1000L));
        detailValues.add(CommonUtils.formatDateTime(item.getModifiedTime() * 1000L));
        if (item.getEntry().getVersion() > 2 && item.getEntry().getPhoneTagId() != 0) {
            detailValues.add(tagLookup.getPhoneTagName(item.getEntry().getPhoneTagId()));
        } else {
            detailValues.add(getString(R.string.unknown));
        }
        if (item.getEntry().getTag() != CategoryCode.FILE.getCode()) {
            detailValues.add(tagLookup.getFileLabelText(item.getEntry()));
        } else {
            detailValues.add(getString(R.string.unknown));
        }
        detailValues.add(item.getName());

        detailLabels.clear();
        detailLabels.add(getString(R.string.duration));
        detailLabels.add(getString(R.string.audio_album));
        detailLabels.add(getString(R.string.singer));
        detailLabels.add(getString(R.string.create_time));
        detailLabels.add(getString(R.string.backup_time));
        detailLabels.add(getString(R.string.backup_from));
        detailLabels.add(getString(R.string.tag));
        detailLabels.add(getString(R.string.file_name));

        TextView nameView = findViewById(R.id.detail_name);
        TextView sizeView = findViewById(R.id.detail_size);

        nameView.setText(this.getString(R.string.audio));
        sizeView.setText(CommonUtils.formatFileSize(item.getSize()));

        // The adapter is built only on the first call with that call's entry; later calls refill
        // the same two list objects it was given.
        if (detailAdapter == null) {
            detailAdapter = new FileDetailAdapter(item.getEntry(), activity, detailValues, detailLabels);
        }

        detailList.setAdapter(detailAdapter);
        detailAdapter.fitListHeight(detailList);
        detailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * completion is true for natural ends and errors and false for the Next button. Shuffle picks
     * any other index and pushes the old one on playHistory; with one item the same item replays.
     * Repeat-one replays only on completion. Otherwise the index advances: with 5 items at
     * position 4, loop mode wraps to 0, while other modes fill the bar to the full duration and
     * stop.
     */
    private void playNext(boolean completion) {

        AppLogger.debug(TAG, "play next");
        player.stop();
        if (playMode == 3) {

            if (playlist.size() > 1) {
                Random random = new Random();
                int nextPosition = random.nextInt(playlist.size());
                // Redraws until the index differs from the current one; this terminates only
                // because the size is above 1.
                while (nextPosition == position) {
                    nextPosition = random.nextInt(playlist.size());
                }
                playHistory.add(position);
                position = nextPosition;
            }
            play();
        } else if (playMode == 2 && completion) {
            play();
        } else {
            if (position == playlist.size() - 1) {
                if (playMode == 1) {
                    position = 0;
                } else {
                    currentTimeText.setText(CommonUtils.formatDuration((int) player.getDuration() / 1000));
                    if (Build.VERSION.SDK_INT >= 24) {
                        progressBar.setProgress((int) player.getDuration() / 1000, true);
                    } else {
                        progressBar.setProgress((int) player.getDuration() / 1000);
                    }
                    myApplication.setAudioPlayerStatus(false);
                    return;
                }
            } else {
                position = position + 1;
            }
            play();
        }
    }

    /**
     * In shuffle mode, steps back through playHistory, or picks a random other index when it is
     * empty. In other modes it moves back one and wraps from 0 to the last index, so with 5 items
     * position 0 goes to 4.
     */
    private void playPrevious() {
        player.stop();
        if (playMode == 3) {
            if (playHistory.size() == 0) {
                if (playlist.size() > 1) {
                    Random random = new Random();
                    int nextPosition = random.nextInt(playlist.size());
                    while (nextPosition == position) {
                        nextPosition = random.nextInt(playlist.size());
                    }
                    position = nextPosition;
                }
                play();
            } else {
                position = playHistory.get(playHistory.size() - 1);
                playHistory.remove(playHistory.size() - 1);
                play();
            }
        } else {
            if (position == 0) {
                position = playlist.size() - 1;
            } else {
                position = position - 1;
            }
            play();
        }
    }

    /**
     * Starts the item at position: points the server at its file and hands the resulting URL to
     * the player, then sets playing and the application's player status to true and resets the
     * time label and lastDuration.
     */
    private void play() {
        AppLogger.debug(TAG, "play");
        CloudItem item = playlist.get(position);
        playPauseButton.setBackgroundResource(R.drawable.audio_player_pause);
        String uri = buildPlayUrl(item);
        player.setAuidoPath(uri);
        playing = true;
        myApplication.setAudioPlayerStatus(true);
        currentTimeText.setText(this.getString(R.string.default_time));
        lastDuration = 0;

        // Files with entry version above 2, outside shared files and STEM edu, carry duration and artist in
        // their label, so the seek bar gets its real maximum in seconds. Other files get a
        // placeholder maximum of 300 until the progress handler reads the real duration.
        if (item.getEntry().getVersion() > 2 && sourceType != 2 && sourceType != 4) {
            MusicCategory musicCategory = (MusicCategory) category;
            int duration = musicCategory.getDurationFromLabel(item.getEntry().getLabel());

            singerText.setText(musicCategory.getArtistFromLabel(item.getEntry().getLabel()));
            progressBar.setMax(duration);
        } else {
            durationText.setText(CommonUtils.formatDuration((int) player.getDuration() / 1000));
            singerText.setText("");
            progressBar.setMax(300);
        }
        musicNameText.setText(item.getName());

    }

    /**
     * Continues the current item from where pause() left it and restarts the ticks by setting
     * playing.
     */
    private void resume() {
        AppLogger.debug(TAG, "resume");
        playing = true;
        myApplication.setAudioPlayerStatus(true);
        playPauseButton.setBackgroundResource(R.drawable.audio_player_pause);
        player.play();
    }

    /**
     * Clearing playing stops the ticks, so the disc and time labels hold still until resume().
     */
    private void pause() {
        AppLogger.debug(TAG, "pause");
        playing = false;
        myApplication.setAudioPlayerStatus(false);
        playPauseButton.setBackgroundResource(R.drawable.audio_player_play);
        player.pause();
    }

    // Cycles the play mode: 4 -> 1 -> 2 -> 3 -> 4
    private void switchPlayMode() {
        if (playMode == 4) {
            playMode = 1;
            modeButton.setBackgroundResource(R.drawable.audio_player_cycle);
        } else if (playMode == 1) {
            playMode = 2;
            modeButton.setBackgroundResource(R.drawable.audio_player_cycle_one);
        } else if (playMode == 2) {
            playMode = 3;
            modeButton.setBackgroundResource(R.drawable.audio_player_shuffle);
        } else if (playMode == 3) {
            playMode = 4;
            modeButton.setBackgroundResource(R.drawable.audio_player_list);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes an open detail panel and consumes the key. For every other key, and for back
        // with the panel hidden, the application's player status is cleared before default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (detailLayout.getVisibility() == View.VISIBLE) {
                detailLayout.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        myApplication.setAudioPlayerStatus(false);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first call creates and starts the server for this entry; if starting fails, the server
     * is cleared so the next call tries again. Later calls only switch the served file. The file
     * name is URL-encoded into the path, and the type string is built only for the log line.
     */
    private String buildPlayUrl(CloudItem item) {
        Charger.FileEntry file = item.getEntry();
        String url;

        if (localServer == null) {
            localServer = new httpInterface(true, file);
            try {
                localServer.start(5000, false);
            } catch (IOException e) {
                AppLogger.info(TAG, "Couldn't startBackup server");
                localServer = null;
            }
        } else {
            localServer.changeFile(file);
        }
        url = "http://localhost:10567/" + URLEncoder.encode(file.getName());
        String type = "audio/" + item.getType().getName();
        AppLogger.info(TAG, "Open server for video audio:" + url + " type" + type);
        return url;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            bufferingText.setVisibility(View.VISIBLE);
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            bufferingText.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Counts as ended once the position reaches the final whole second of the duration, for
     * example 184 s of 185 s. Both values must be above zero, so a stream still reporting zero
     * never counts as ended.
     */
    private boolean isAtEnd() {
        if ((player.getCurrentPosition() / 1000 > 0) && (player.getDuration() / 1000 > 0) && (player.getCurrentPosition() / 1000 >= player.getDuration() / 1000 - 1)) {
            AppLogger.debug(TAG, "return true");
            return true;
        }
        return false;
    }

    /**
     * Puts items into one bucket per entry of CloudItem.KEYS by their key, sorts each bucket by
     * CloudItem's natural order, and joins the buckets in KEYS order. Every item's key must be one
     * of KEYS, since maps.get returns null for any other key.
     */
    private LinkedList<CloudItem> sortByName(LinkedList<CloudItem> items) {
        AppLogger.info(TAG, "sortByName");

        Map<String, LinkedList<CloudItem>> maps = new HashMap<String, LinkedList<CloudItem>>(CloudItem.KEYS.length);
        for (String key : CloudItem.KEYS) {
            maps.put(key, new LinkedList<CloudItem>());
        }

        AppLogger.info(TAG, "build pinyin");

        for (CloudItem item : items) {
            LinkedList<CloudItem> list = maps.get(item.getKey());
            list.add(item);
        }

        AppLogger.info(TAG, "sort list");

        for (LinkedList<CloudItem> list : maps.values()) {
            if (list.size() > 0) {
                Collections.sort(list);
            }
        }

        AppLogger.info(TAG, "marshal result");

        LinkedList<CloudItem> result = new LinkedList<CloudItem>();
        for (String key : CloudItem.KEYS) {
            LinkedList<CloudItem> list = maps.get(key);
            if (list.size() > 0) {
                result.addAll(list);
            }
        }
        return result;
    }
}
