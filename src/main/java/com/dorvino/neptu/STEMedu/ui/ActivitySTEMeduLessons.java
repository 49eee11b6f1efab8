/*
 * An Android screen that browses a folder tree of STEM lesson items held by the STEMEDU category
 * and opens whatever the user taps. onCreate reads the starting folder from the intent extras,
 * then loadLessons lists that folder's direct children, grouped and sorted for the list adapter.
 * parentStack records the folders to return to: a folder tap pushes onto it, and the title button
 * or the back key pops it until one entry is left. Taps are dispatched by file type code to a
 * photo browser, a local HTTP server for video, an audio player, or a download into the preview
 * cache followed by a document preview.
 */
package com.dorvino.neptu.STEMedu.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.STEMedu.adapter.FileTypeAdapter;
import com.dorvino.neptu.STEMedu.category.StemEduCategory;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.util.NotifyingList;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.audio.ActivityAudioPlayer;
import com.dorvino.neptu.ui.vault.ActivityVaultFilePreview;
import com.dorvino.neptu.ui.vault.ActivityVaultTimeLinePhotoBrowser;
import com.dorvino.neptu.ui.video.VideoActivity;

import common.util.FileUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ActivitySTEMeduLessons extends ActivityBase {

	/**
	 * Source of every listed item: the full item list, lookups by id for titles, and the photo
	 * list for the browser.
	 */
	private StemEduCategory dataManager;
	
	/**
	 * Folder ids to return to, newest first. A size of one means the user is at the starting
	 * level, and that bottom entry is never popped.
	 */
	private LinkedList<Long> parentStack = new LinkedList<Long>();
	/**
	 * Id of the folder whose children are shown. loadLessons overwrites it on every call.
	 */
	private long parentId;
	
	private String lessonName;
	
	private ListView listView;
	
	private LinkedList<CloudItem> currentItems = new NotifyingList<CloudItem>();
	
	private LinearLayout settingLayout;
	private Button okButton;

	/**
	 * Sent to the preview both as a bundle extra and as the startActivityForResult request code.
	 */
	public final static int REQUEST_CODE_PREVIEW = 6389;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Modes 2 and 3 share one layout, mode 4 has its own, and every other mode uses the
		// default STEM layout.
		if(myApplication.getAppMode() == 2 || myApplication.getAppMode() == 3) {
			setContentView(R.layout.layout_photodamai);
		} else if (myApplication.getAppMode() == 4) {
			 setContentView(R.layout.layout_chiming_lessons);
		} else {
			setContentView(R.layout.layout_stemedu_lessons);
		}
		
		dataManager = (StemEduCategory) SyncHandler.getInstance().getCategory(CategoryCode.STEMEDU);
		Bundle bundle = getIntent().getExtras();
		parentStack.clear();
		if(bundle != null) {
			// The bottom entry is the caller's parent. With no extras the else branch pushes one too.
			parentStack.addFirst(bundle.getLong("lastParentId"));
			parentId = bundle.getLong("parentId");
			lessonName = bundle.getString("lessonName");
			AppLogger.debug("ActivitySTEMeduLessons", "last_parent_id = " + parentStack + ",parent_id = " + parentId + ",lesson_name is " + lessonName);
		} else {
			parentId = 0;
			parentStack.addFirst(parentId);
			lessonName = getString(R.string.unknown);
		}
		
		// In the shown code this is only read by the title-button log line.
		rootParentId = parentId;
		
		AppLogger.debug("ActivitySTEMeduLessons", "parent id = " + parentId + ",lesson name is " + lessonName);
		
		initTitleViews();
		
		setTitle(lessonName);
		findViewById(R.id.layout_title).setSelected(true);
		
		setButtonTitleLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogger.debug("ActivitySTEMeduLessons", "button left click:parent id = " + parentId + ",root Parent id = " + rootParentId );
				// Does the same step as the back key in onKeyDown. With only the bottom entry
				// left, the screen closes instead.
				if(parentStack.size() > 1) {
					loadLessons(parentStack.get(0));
					CloudItem lessons = dataManager.findById(parentStack.get(0));
					setTitle(lessons.getName());
					// Removed only after loading, so both get(0) calls above read the folder being
					// returned to.
					parentStack.remove(0);
				} else {
					finish();
				}
			}
		});
		
		initViews();
		loadLessons(parentId);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key steps up one folder level while one remains.
		if(keyCode == KeyEvent.KEYCODE_BACK && parentStack.size() > 1) {
			loadLessons(parentStack.get(0));
			CloudItem lessons = dataManager.findById(parentStack.get(0));
			setTitle(lessons.getName());
			parentStack.remove(0);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created lazily by playVideo and reused for later videos; onDestroy stops it.
	 */
	httpInterface server;
	
	private long rootParentId;
	
	@Override
	protected void onDestroy() {
		// Stopping here keeps the server from running after the screen is gone.
		if(server != null) {
			server.stop();
			server = null;
		}
		super.onDestroy();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.list_main);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new LessonItemClickListener());
		// Only mode 1 wires the setting row and OK button. In other modes both fields stay null.
		if(myApplication.getAppMode() == 1) {
		settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
		settingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openLearningSite();
			}
		});
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openLearningSite();
			}
		});
		}
		// A single snapshot taken here that loadLessons filters, so initViews must run before the
		// first loadLessons call, as onCreate does.
		cloudItems = dataManager.getCloudItems();
	}
	
	private LinkedList<CloudItem> cloudItems;
	
	private FileTypeAdapter adapter;
	/**
	 * Keeps the items whose entry parent equals id, sorts them, and hands them to the adapter. An
	 * id with no children gives an empty list.
	 */
	private void loadLessons(long id) {
		parentId = id;
		currentItems.clear();

		for(CloudItem item : cloudItems) {
			if(item.getEntry().getParent() == id) {
				currentItems.add(item);
			}
		}

		// currentItems now refers to the list returned by sortByName. The click listener indexes
		// this same list by position, so it has to match what the adapter shows.
		currentItems = sortByName(currentItems);
		AppLogger.debug("ActivitySTEMeduLessons", "list size = " + currentItems.size());
		// The adapter is built once, on the first load. Later loads only swap its items.
		if(adapter == null) {
			adapter = new FileTypeAdapter(this, currentItems,myApplication.getAppMode());
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(currentItems);
		}
		
	}
	
	// Groups the items by their index key, sorts each group and joins the groups in key order.
	private LinkedList<CloudItem> sortByName(LinkedList<CloudItem> items) {
		AppLogger.info("ActivitySTEMeduLessons", "sortByName");
		Map<String, LinkedList<CloudItem>> map = new HashMap<String, LinkedList<CloudItem>>(CloudItem.KEYS.length);
		for (String key : CloudItem.KEYS) {
			map.put(key, new LinkedList<CloudItem>());
		}
		AppLogger.info("ActivitySTEMeduLessons", "build pinyin");
		for (CloudItem item : items) {
			// Every item's key must be one of CloudItem.KEYS, because a key without a bucket has
			// no list to add to.
			map.get(item.getKey()).add(item);
		}

		AppLogger.info("ActivitySTEMeduLessons", "sort list");
		for (LinkedList<CloudItem> value : map.values()) {
			if (value.size() > 0) {
				// Sorts by CloudItem's own natural ordering within each bucket.
				Collections.sort(value);
			}
		}

		AppLogger.info("ActivitySTEMeduLessons", "marshal result");
		LinkedList<CloudItem> result = new LinkedList<CloudItem>();
		// Walking KEYS rather than the HashMap gives a fixed bucket order. For example, with KEYS
		// A, B and items keyed B, A, B, the result is the A item followed by the two B items in
		// sorted order.
		for (String key : CloudItem.KEYS) {
			LinkedList<CloudItem> value = map.get(key);
			if (value.size() > 0) {
				result.addAll(value);
			}
		}
		return result;
	}
	
	
	class LessonItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppLogger.debug("ActivitySTEMeduLessons", "position = " + position);
			// position maps straight into currentItems, which is the list the adapter was last
			// given.
			CloudItem item = currentItems.get(position);
			if (item.getEntry().getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
				// Pushes the folder being left, which is the tapped folder's parent, so back
				// returns to it.
				parentStack.addFirst(item.getParent());
				loadLessons(item.getId());
				setTitle(item.getName());
			} else if (item.getEntry().getTypeCode() == ShareFileCode.FileCodePhoto.getCode()) {
				LinkedList<CloudItem> list = dataManager.getPhotoItems();
				// The browser reads these static fields on open. If several photos share the name,
				// the last match sets gridPosition.
				for(int i = 0;i<list.size();i++) {
					if((list.get(i)).getName().equals(item.getName())) {
						ActivityVaultTimeLinePhotoBrowser.gridPosition = i;
					}
				}
				ActivityVaultTimeLinePhotoBrowser.listType = ActivityVaultTimeLinePhotoBrowser.FROM_EDU;
				openPage(ActivityVaultTimeLinePhotoBrowser.class);
			} else if(item.getEntry().getTypeCode() == ShareFileCode.FileCodeVideo.getCode()){
				playVideo(item);
			} else if(item.getEntry().getTypeCode() == ShareFileCode.FileCodeAudio.getCode()){
				Intent intent = new Intent(ActivitySTEMeduLessons.this, ActivityAudioPlayer.class);
				// The audio player gets the current folder id as "keywords" and the tap position
				// within this folder's sorted list.
				intent.putExtra("from", 4);
				intent.putExtra("keywords", parentId);
				intent.putExtra("position", position);
				startActivity(intent);
			} else if(item.getEntry().getTypeCode() == ShareFileCode.FileCodePDF.getCode() ||
					item.getEntry().getTypeCode() == ShareFileCode.FileCodePPT.getCode() ||
					item.getEntry().getTypeCode() == ShareFileCode.FileCodeText.getCode() ||
					item.getEntry().getTypeCode() == ShareFileCode.FileCodeWord.getCode() ||
					item.getEntry().getTypeCode() == ShareFileCode.FileCodeXLS.getCode()
					) {
				final String previewDir = CacheConfig.CacheDirs.getPreviewDir().getPath();
				final String destPath = previewDir
						+ "/" + item.getEntry().getName();
				
				// Entry names that resolve outside the preview directory, for example "../x.pdf",
				// are logged and skipped without opening anything.
				if (!isInsideDir(previewDir, destPath)) {
					AppLogger.info("ActivitySTEMeduLessons", "invalid file name " + item.getEntry().getName());
					return;
				}
				
				// Set before opening, so onTaskCompleted can tell whether the file ended up
				// somewhere other than destPath.
				item.getEntry().setData(destPath);
				
				AppLogger.info("ActivitySTEMeduLessons", "stored in path " + destPath);
				
				CloudHandler.getInstance().openCloudItem(activity, item, new FileTaskListener() {
					
					@Override
					public void onTaskCanceled() {
						
					}
					
					@Override
					public void onTaskCompleted() {
						// When the file landed at a different path, it is copied to destPath and
						// the original is deleted.
						if (!item.getEntry().getData().equals(destPath)) {
							try {
								FileUtils.copyFile(
										item.getEntry().getData(),
										destPath);
								new File(item.getEntry()
										.getData()).delete();
							} catch (Exception e) {
								AppLogger.info("ActivitySTEMeduLessons", "copy file failed");
								// A failed copy or delete ends here, and no preview is started.
								return;
							}
						} else {
							AppLogger.info("ActivitySTEMeduLessons", "do not need copy file");
						}
						
						// Only known document types are opened in the preview
						if (!WpsDocCategory.getMIMEType(FileUtils.getExtension(destPath)).equals("unknown")) {
							Intent intent = new Intent(activity, ActivityVaultFilePreview.class);
							Bundle bundle = new Bundle();
							bundle.putString("filepath", destPath);
							bundle.putInt("requestCode", REQUEST_CODE_PREVIEW);
							intent.putExtras(bundle);
							startActivityForResult(intent, REQUEST_CODE_PREVIEW);
						}
					}

					@Override
					public void onFileProcessed(Charger.FileEntry entry) {
						
					}

				}, true, getString(R.string.file_loading));
			}
		}
		
	}

	private void playVideo(CloudItem cloudItem) {
		Charger.FileEntry downloadedEntry = cloudItem.getEntry();
			// One server is kept per activity. Later videos only swap its file. If start throws,
			// the server is dropped, so the next video starts it again.
			if(server == null) {
				server = new httpInterface(true, downloadedEntry);
				try {
					server.start(5000,false);
				} catch (IOException e) {
					AppLogger.info("httpI", "Couldn't startBackup server");
					server = null;
					return;
				}
			}else {
				server.changeFile(downloadedEntry);
			}
		// The URL names the file by its URL-encoded entry name. VideoActivity receives it as
		// "path".
		String address = "http://localhost:10567/"+URLEncoder.encode(downloadedEntry.getName());
		// Only used in the log lines below.
		String format = "video/"+cloudItem.getType().getName();
			AppLogger.debug("ActivitySTEMeduLessons", "type:" + format);
		AppLogger.info("ActivitySTEMeduLessons", "Open server for video address:"+address+" type"+format);
		Intent intent = new Intent();
		intent.setClass(this, VideoActivity.class);
		intent.putExtra("path", address);
		intent.putExtra("title", downloadedEntry.getName());
		startActivity(intent);
	}

	/**
	 * Compares canonical paths against the base with a trailing separator, so a base of /c/preview
	 * does not accept /c/preview2/f. An IOException during resolution counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens the fixed learning site URL with ACTION_VIEW. Only the mode 1 setting row and OK
	 * button call it.
	 */
	private void openLearningSite() {
		Intent intent= new Intent();   
        intent.setAction("android.intent.action.VIEW");   
        Uri content_url = Uri.parse("http://learning.example/mobile/home/index");   
        intent.setData(content_url);   
        startActivity(intent);  
	}
	
}
