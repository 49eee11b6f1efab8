/*
 * Shows the files tagged with one smart label and lets the user rename or delete that label on the
 * connected charger. onCreate reads the label id, initViews wires the title bar, editor and list,
 * and loadLabelFiles gathers the label's items from the photo, audio, video and document
 * categories into cloudList, sorted, one row per item. Rename goes through onEditClicked or the
 * confirm button into renameLabel. Delete runs a chain of callbacks: charger delete, tag removal
 * on files, cloud update, local label removal, re-reading the labels, then finish. Row positions
 * index cloudList both directly and through messageHandler, so the row order and cloudList must
 * match.
 */
package com.dorvino.neptu.ui.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.FileLabelEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.backup2.UpdateFileTask;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileSelectAdapter;
import com.dorvino.neptu.ui.audio.ActivityAudioPlayer;
import com.dorvino.neptu.ui.video.VideoActivity;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.PinyinConverter;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActivityVaultSmartLabelManager extends ActivityBase {

    /**
     * Rows come from cloudList in the same order, so a click position is also an index into
     * cloudList.
     */
    ListView listMain;

    /**
     * Kept in a field so the update task stays referenced while it runs.
     */
    private UpdateFileTask cloudUpdater;

	/**
	 * Created on the first video click and reused for later videos until onDestroy stops it.
	 */
	httpInterface httpServer;

    /**
     * Zero means no label. With zero, loading shows an empty list, renaming does nothing and
     * deleting just finishes.
     */
    private Long labelId;

    private EditText labelNameEdit;

    private FileSelectAdapter adapter;

    LinearLayout layoutSetting;

    private FileLabelHandler labelStore = FileLabelHandler.getInstance();

    /**
     * sortByName replaces this list in loadLabelFiles. Afterwards it is the list that click
     * positions and LabelHandler messages index into.
     */
    private List<CloudItem> cloudList = new ArrayList<CloudItem>();

    protected final CloudHandler fileDownloader = CloudHandler.getInstance();

    /**
     * Chooses what the edit button does: false opens the editor, true validates and submits the
     * typed name.
     */
    private boolean editing = false;

    /**
     * Deletion goes through a yes/no confirmation. Only "yes" reaches deleteLabel, which
     * performs the delete.
     */
    View.OnClickListener deleteLabelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.debug(LOG_TAG, "delete label");
            DialogHelper.showErrorTwoButtons(activity, getString(R.string.delete_label_verify), getString(R.string.yes), new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteLabel();
                }
            }, getString(R.string.no), null);
        }
    };

	private static final String LOG_TAG = "AcSmartLabelManager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both a missing extras bundle and a missing "labelID" key give 0.
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if( b!=null ){
            labelId = b.getLong("labelID", 0);
        } else {
            labelId = 0L;
        }
        // The layout must be set before initViews looks up views, and initViews must run before
        // loadLabelFiles because loading fills listMain.
        setContentView(R.layout.valut_smart_label_manager);
        initViews();
        loadLabelFiles();
    }

    @Override
    protected void onDestroy()
    {
        // Stopping the local server here ends its serving when the activity goes away. Nulling it
        // keeps it from being reused.
        if( httpServer!=null ){
            httpServer.stop();
            httpServer = null;
        }
        super.onDestroy();
    }

    private void initViews(){
        editing = false;
        initEdit();
        initTitleViews();
        initSelectTitle(getString(R.string.smart_label));
        setTitle(R.string.smart_label);
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.info(LOG_TAG, "return:label name is " + labelNameEdit.getText().toString());
                finish();
            }
        });
        setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onEditClicked();
            }
        });
        // In edit mode this button acts as the confirm button and repeats the submit checks of
        // onEditClicked. An empty name warns. An unchanged name only closes the editor. A name
        // already used by a label of user type warns. Any other name, including one held by a
        // non-user label, goes to renameLabel.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !CommonUtils.isNullOrEmpty(labelNameEdit.getText().toString()) ){
                    if( labelStore.getLabelById(labelId).equals(labelNameEdit.getText().toString()) ){
                    	hideEdit();
                    } else {
                        if (labelStore.labelExists(labelNameEdit.getText().toString())
                                && labelStore.getLabelTypeById(labelStore.getTagIdByLabel(labelNameEdit.getText().toString())) == FileLabelHandler.userType ) {
                            UiHelper.showWarningToast(activity, getString(R.string.already_have_tag_name));
                        } else {
                            renameLabel(labelNameEdit.getText().toString());
                        }
                    }
                } else {
                    UiHelper.showWarningToast(activity, getString(R.string.tag_label_null_tips));
                }
            }
        });
        initTitleViews();

        labelNameEdit = (EditText)findViewById(R.id.label_name);
        // The field starts with the stored name and stays read-only until showEdit makes it
        // focusable.
        labelNameEdit.setText(labelStore.getLabelById(labelId));
        // Puts the cursor after the last character, so typing appends to the name.
        labelNameEdit.setSelection(labelNameEdit.getText().length());
        labelNameEdit.setFocusable(false);
        labelNameEdit.setFocusableInTouchMode(false);

        layoutSetting = (LinearLayout)findViewById(R.id.layout_setting);
        layoutSetting.setVisibility(View.GONE);

        listMain = (ListView) findViewById(R.id.list_main);

        listMain.setDividerHeight(0);
        listMain.setOnItemClickListener(new LabelItemClickListener());
        // Only logs. The check fires when the last row becomes visible and the list is not empty.
        listMain.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                AppLogger.debug(LOG_TAG, "first = " + firstVisibleItem + ",visible = " + visibleItemCount + ",total = " + totalItemCount);
                if( totalItemCount!=0 && (firstVisibleItem+visibleItemCount)==totalItemCount ){
                    AppLogger.debug(LOG_TAG, "all items displayed");
                }
            }
        });
    }

    /**
     * The first press opens the editor. The next press submits. Example: the name is unchanged, so
     * equals matches and hideEdit closes the editor without any charger call.
     */
    private void onEditClicked(){
    	if( editing ){
            if( !CommonUtils.isNullOrEmpty(labelNameEdit.getText().toString()) ){
                if( labelStore.getLabelById(labelId).equals(labelNameEdit.getText().toString()) ){
                	hideEdit();
                } else {
                    if (labelStore.labelExists(labelNameEdit.getText().toString())
                            && labelStore.getLabelTypeById(labelStore.getTagIdByLabel(labelNameEdit.getText().toString())) == FileLabelHandler.userType ) {
                        UiHelper.showWarningToast(ActivityVaultSmartLabelManager.this.activity, getString(R.string.already_have_tag_name));
                    } else {
                        renameLabel(labelNameEdit.getText().toString());
                    }
                }
            } else {
                UiHelper.showWarningToast(ActivityVaultSmartLabelManager.this, getString(R.string.tag_label_null_tips));
            }
        } else {
        	showEdit();
        }
    }
    
    private void showEdit(){
    	
    	editing = true;
    	
		AppLogger.debug(LOG_TAG, "show edit");
        // Switches to the second title bar, where button_cancel, relabelled "confirm", becomes the
        // submit button.
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
        hideSelectButton();
        button_cancel.setText(R.string.confirm);
        labelNameEdit.setFocusable(true);
        labelNameEdit.setFocusableInTouchMode(true);
        labelNameEdit.requestFocus();
        // toggleSoftInput brings up the keyboard for the field that just took focus.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Makes the name read-only again. Callers reach this for an unchanged name or after the
     * charger confirms a rename.
     */
    private void hideEdit(){
		editing = false;
        AppLogger.debug(LOG_TAG, "hide edit");
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
        labelNameEdit.setFocusable(false);
        labelNameEdit.setFocusableInTouchMode(false);
    }

    /**
     * 获取当前标签下的所有文件，填充列表
     */
    private void loadLabelFiles(){
        // Each category is cast to its concrete type, so the sync handler must hold these four
        // category types under these codes.
        PhotoCategory photoCategory = (PhotoCategory)SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
        MusicCategory musicCategory = (MusicCategory)SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
        VideoCategory videoCategory = (VideoCategory)SyncHandler.getInstance().getCategory(CategoryCode.VIDEO);
        WpsDocCategory documentCategory = (WpsDocCategory)SyncHandler.getInstance().getCategory(CategoryCode.DOCUMENT);
        // With label id 0 nothing is added, but sorting and adapter setup still run, so the screen
        // shows an empty list.
        if( labelId!=0 ){
            cloudList.addAll(photoCategory.getSmartLabelChildItems(labelId));
            cloudList.addAll(musicCategory.getSmartLabelChildItems(labelId));
            cloudList.addAll(videoCategory.getSmartLabelChildItems(labelId));
            cloudList.addAll(documentCategory.getSmartLabelChildItems(labelId));
        }
        // sortByName builds a new list, and cloudList is replaced with it before the rows are
        // built, which keeps row positions aligned with cloudList.
        cloudList = sortByName(cloudList);

        LinkedList<FileItem> mListData = new LinkedList<FileItem>();
        //遍历文件列表，生成列表项数据
        for(CloudItem entry : cloudList){
            FileItem fileItem = new FileItem();
            fileItem.mimeType = entry.getKey();
            fileItem.name = entry.getName();
            fileItem.id = entry.getId();
            // Photo, video and audio rows get fixed icons. Documents and any other tag get theirs
            // from setPath on the file name.
            if (entry.getEntry().getTag() == CategoryCode.PHOTO.getCode()){
                fileItem.iconRes = R.mipmap.image;
            } else if (entry.getEntry().getTag() == CategoryCode.VIDEO.getCode()){
                fileItem.iconRes = R.mipmap.video;
            } else if (entry.getEntry().getTag() == CategoryCode.AUDIO.getCode()){
                fileItem.iconRes = R.mipmap.audio_big;
            } else {
                fileItem.setPath(entry.getName(), 0);
            }
            // Only photo and video rows show a size and carry the thumbnail in title. Audio and
            // document rows leave both unset.
            if (entry.getEntry().getTag() == CategoryCode.PHOTO.getCode()
                    || entry.getEntry().getTag() == CategoryCode.VIDEO.getCode()){
                String sFileSize = formatSize(entry.getSize());
                fileItem.primaryText = sFileSize;
                fileItem.title = entry.getThumb();
            }
            fileItem.extension = entry.getSignature();
            mListData.add(fileItem);
        }

        // The adapter takes the rows in cloudList order. Re-setting the click listener keeps
        // clicks mapped to cloudList after the reload.
        adapter = new FileSelectAdapter(this, mListData);

        listMain.setAdapter(adapter);
        listMain.setOnItemClickListener(new LabelItemClickListener());
    }

    /////////////////////////////////////////////////////////////////////////////////
    /**
     * 对列表排序
     * @return
     */
    private List<CloudItem> sortByName(List<CloudItem> files){
        AppLogger.info(LOG_TAG, "sortByName");
        // One bucket per entry of CloudItem.KEYS. Every item's key must be one of these, because
        // an unknown key finds no bucket.
        Map<String, LinkedList<CloudItem>> fileSet = new HashMap<String, LinkedList<CloudItem>>(CloudItem.KEYS.length);

        for( String key : CloudItem.KEYS )
            fileSet.put(key, new LinkedList<CloudItem>());

        AppLogger.info(LOG_TAG, "build pinyin");
        for( CloudItem file : files ){
            String key = file.getKey();
            LinkedList<CloudItem> l = fileSet.get(key);
            l.add(file);
        }
        AppLogger.info(LOG_TAG, "sort list");
        // Each non-empty bucket is sorted by CloudItem's natural order before the buckets are
        // joined.
        for( LinkedList<CloudItem> files0 : fileSet.values() ){
            if( files0.size()>0  )
                Collections.sort(files0);
        }
        AppLogger.info(LOG_TAG, "marshal result");
        LinkedList<CloudItem> result = new LinkedList<CloudItem>();
        // Buckets are joined in the order of CloudItem.KEYS, not in the HashMap's iteration order.
        for( String key : CloudItem.KEYS ){
            LinkedList<CloudItem> files0 = fileSet.get(key);
            // Within the "#" bucket, items whose pinyin starts with a digit keep their sorted
            // order at the end. Every other item, including one with empty pinyin, is pushed to
            // the front, which reverses their order. Example: sorted [s1, d1, s2] where d1 starts
            // with a digit gives [s1], then [s1, d1], then [s2, s1, d1].
            if(key.equals("#")){
                LinkedList<CloudItem> symbolList = new LinkedList<CloudItem>();
                for( CloudItem file0 : files0 ) {
                    String pinyin = PinyinConverter.toPinyin(file0.getName());
                    if(pinyin.isEmpty()) {
                        symbolList.addFirst(file0);
                        continue;
                    }
                    char ch = pinyin.charAt(0);
                    if(ch >= '0' && ch <= '9')
                        symbolList.add(file0);
                    else
                        symbolList.addFirst(file0);
                }
                files0.clear();
                files0.addAll(symbolList);
            }// end if 0-9 #
            if(files0.size()>0)
                result.addAll(files0);
        }
        return  result;
    }

    /////////////////////////////////////////////////////
    /**
     * 重命名标签，发送命令到链接着的充电外壳
     * @param label
     */
    private void renameLabel(String label){
    	// Nothing is sent when the label id is 0, when encoding returns null or when the charger
    	// is disconnected. In those cases the editor stays open, because hideEdit only runs in the
    	// charger's callback.
    	if( labelId!=0 ){

    		// The label store encodes the id and new name into the raw request bytes the charger
    		// expects.
    		byte[] buffer = labelStore.encodeLabelBytesById(labelId, label);
    		if(buffer!=null && chargerOperationService.isConnected()){
    			FileEntry entry = new FileEntry();
		        entry.setRawData(buffer);
		        entry.setRequestCode(chargerRequestCode);
				ChargerOperationCallback.CallbackChangeFileLabel callback = new ChargerOperationCallback.CallbackChangeFileLabel() {
					@Override
					public void onChangeFileLabel(String info) {
						AppLogger.debug(LOG_TAG, "change file label result :" + info );
	                    hideEdit();
	                }
				};
		        chargerOperationService.changeFileLabel(entry, new ChargerOperationCallback(ChargerAction.CHANGE_FILE_LABEL, callback) );
    		}
    	}
    }

    /**
     * 从文件的用户标签中移除当前标签，返回需要更新的条目
     * @return
     */
    private List<FileEntry> removeLabelFromFiles(){
        // Collects only the entries that carried the label. Their tag lists are changed in place,
        // so the caller gets the already-edited entries for uploading.
        List<FileEntry> entries = new ArrayList<FileEntry>();
        if(labelId!=0) {
            for( CloudItem f : cloudList){
                FileEntry entry = f.getEntry();
                // index holds the match position plus one, so 0 can mean "not found". Example:
                // tags [7, 12, 5] and label 12 give i = 1, index = 2, and remove(1) leaves [7, 5].
                // Only the first occurrence is removed.
                int index = 0;
                for(int i=0; i<entry.getUserTags().size(); i++ ){
                    AppLogger.debug(LOG_TAG, "user tag id =" + entry.getUserTags().get(i) + ",label id = " + labelId);
                    if(entry.getUserTags().get(i).equals(labelId)){
                        index = i + 1;
                        break;
                    }
                }
                if( index!=0 ){
                    // index - 1 is an int, so this removes by position rather than looking up an
                    // equal object.
                    entry.getUserTags().remove(index-1);
                    entries.add(entry);
                }
            }
        }
        AppLogger.debug(LOG_TAG, "getUpdatedEntryList:size = " + entries.size());
        return entries;
    }
    
    /**
     * The label leaves labelStore only after the cloud update finishes, or at once when no entry
     * carried it. readFileLabelFromCharger then re-reads the labels and finishes the activity.
     */
    private void syncEntries( List<FileEntry> entries ){
    	
    	// Only entries that actually carried the label go to the cloud update. With none, the
    	// local removal happens at once.
    	if(entries.size() > 0) {
            cloudUpdater = new UpdateFileTask(entries);
            cloudUpdater.setListener(new UpdateFileTask.UpdateListener() {
                @Override
                public void onUpdateFinished() {
                    AppLogger.debug(LOG_TAG, "update cloud items finished");
                    labelStore.deleteLabel(labelId);
                    readFileLabelFromCharger();
                }
            });
            cloudUpdater.start();
        } else {
            labelStore.deleteLabel(labelId);
            readFileLabelFromCharger();
        }
    }
    
    /**
     * Steps run in order. The charger deletes the label first. Its callback strips the tag from
     * the loaded files, syncs them, and finally re-reads the label list. A disconnected charger, a
     * zero id or an unknown label just closes the screen.
     */
    private void deleteLabel(){
    	if (labelId != 0){
    		if( !chargerOperationService.isConnected() ){
    			finish();
    			return;
    		}
            FileEntry entry = new FileEntry();
            // A 512-byte request that is zero except for two ints at its end: the label's block id
            // at offset 504 (length - 8) and the value 1 at offset 508 (length - 4).
            byte[] buffer = new byte[512];
            FileLabelEntry st = labelStore.getEntryById(labelId);
            if( st!=null ){
                CommonUtils.intToBytes(st.getBlockId(), buffer, buffer.length-8);
                CommonUtils.intToBytes(1, buffer, buffer.length-4);
                entry.setRawData(buffer);
                entry.setRequestCode(chargerRequestCode);
            	ChargerOperationCallback.CallbackDeleteFileLabel callback = new ChargerOperationCallback.CallbackDeleteFileLabel() {
					@Override
					public void onDeleteFileLabel(String info) {
		                AppLogger.debug(LOG_TAG, "delete file label result : " + info);
		                // Runs only after the charger answers, so tags are removed from files only
		                // once the charger has handled the delete request.
		                syncEntries(removeLabelFromFiles());
					}
            	};
                chargerOperationService.deleteFileLabel(entry, new ChargerOperationCallback(ChargerAction.DELETE_FILE_LABEL, callback));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){

            // Back closes the screen at once and consumes the key. A name still being edited is
            // not submitted.
            case KeyEvent.KEYCODE_BACK:
                AppLogger.info(LOG_TAG, "onKeyDown:label name is " + labelNameEdit.getText().toString());
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);

    }
    
    /**
     * Posts document-opening work back to the activity after a delay. The static class with a weak
     * reference keeps a pending message from holding the activity alive.
     */
    private final Handler messageHandler = new LabelHandler(this);

    private static class LabelHandler extends android.os.Handler {
        protected WeakReference<Activity> activityRef;
        public LabelHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected before the delayed message arrives, the message
            // is dropped.
            ActivityVaultSmartLabelManager activity = (ActivityVaultSmartLabelManager)activityRef.get();
            if(activity == null)
                return;

            // what is a row position from the document click, used to index cloudList. The value
            // -1 starts the adapter's current animation instead.
            if(msg.what != -1)
                activity.openFile(activity.getCloudList().get(msg.what));
            else {
                FileSelectAdapter adapter = activity.getAdapter();
                adapter.currentAnimation.start();
                adapter.animationRunning = true;
            }
        }
    }

    /**
     * Uses integer division, so values are truncated and sizes of 1024 bytes or less, 0 included,
     * show as "1K". Example: 1,572,864 gives "1M", 2,048 gives "2K", and exactly 1,048,576 is not
     * greater than the limit, so it gives "1024K".
     */
    private String formatSize(long unit) {
        String sFileSize = "";
        if(unit > 1048576L){
            sFileSize = (unit/1048576L) + "M";
        } else if(unit > 1024L){
            sFileSize = (unit/1024L) + "K";
        } else {
            sFileSize = "1K";
        }
        return sFileSize;
    }


    /**
     * One httpServer per activity. Later videos retarget it with changeFile, and onDestroy stops
     * it. On a start failure the server is dropped and the player is not launched.
     */
    private void playVideo(CloudItem h){
		FileEntry entry = h.getEntry();
		if(httpServer == null){
			httpServer = new httpInterface(true, entry);
			try {
				httpServer.start(5000, false);
			} catch (IOException ioe) {
				AppLogger.info("httpI","Couldn't startBackup server");
				httpServer = null;
				return;
			}
		} else {
			httpServer.changeFile(entry);
		}

		// The entry name is URL-encoded, so spaces and other special characters form a valid path
		// segment.
		String address = "http://localhost:10567/" + URLEncoder.encode(entry.getName());
		// The video type is only logged. VideoActivity receives just the path and the title.
		String type = "video/" + h.getType().getName();
		AppLogger.info(LOG_TAG, "Open server for video address:"+address+" type"+type);

		Intent intent = new Intent();
		intent.setClass(this, VideoActivity.class);
		intent.putExtra("path", address);
		intent.putExtra("title", entry.getName());
		startActivity(intent);
	}
    
    /**
     * Opens the downloaded copy whose path the document click stored in the entry's data. It uses
     * ACTION_VIEW with a file Uri, and NEW_TASK starts the viewer in a new task.
     */
    private void openFile(CloudItem item) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);

        File file = new File(item.getEntry().getData());

        Uri raw = Uri.fromFile(file);
        // Known document type codes get fixed MIME types. Any other code falls back to a lookup by
        // file name.
        if (item.getTypeCode() == ShareFileCode.FileCodeWord.getCode())
            intent.setDataAndType(raw, "application/msword");
        else if (item.getTypeCode() == ShareFileCode.FileCodeXLS.getCode())
            intent.setDataAndType(raw, "application/vnd.ms-excel");
        else if (item.getTypeCode() == ShareFileCode.FileCodePPT.getCode())
            intent.setDataAndType(raw, "application/vnd.ms-powerpoint");
        else if (item.getTypeCode() == ShareFileCode.FileCodePDF.getCode())
            intent.setDataAndType(raw, "application/pdf");
        else if (item.getTypeCode() == ShareFileCode.FileCodeText.getCode())
            intent.setDataAndType(raw, "text/plain");
        else if (item.getTypeCode() == ShareFileCode.FileCodeZip.getCode())
            intent.setDataAndType(raw, "application/x-zip-compressed");
        else {
            AppLogger.info(LOG_TAG, "mimeType size = " + MimeTypeUtil.MIME_TYPES.size());
            // The MIME table is parsed lazily, on the first lookup that finds it empty.
            if (MimeTypeUtil.MIME_TYPES.size() == 0)
                MimeTypeUtil.parseMimeType();
            String mimeType = MimeTypeUtil.getMimeTypeForFile(item.getName());
            AppLogger.info(LOG_TAG, "mimeType is " + mimeType);

            if (mimeType.equals("*/*")) {
                UiHelper.showWarningToast(activity, getString(R.string.unknow_file_type));
                return;
            }
            intent.setDataAndType(raw, mimeType);
        }
        startActivity(intent);
    }
    
    /**
     * Read by LabelHandler to turn a posted row position into an item.
     */
    public List<CloudItem> getCloudList(){
    	return cloudList;
    }
    
    public FileSelectAdapter getAdapter(){
    	return adapter;
    }
    
    /**
     * Sends a clicked row to the viewer for its category tag. Items with any other tag are
     * ignored.
     */
    class LabelItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            final CloudItem item = cloudList.get(position);
            if( item.getEntry().getTag() == CategoryCode.PHOTO.getCode() ){
                // The photo browser is configured through static fields before it opens. It shows
                // this label's photos and starts at gridPosition.
                ActivityVaultTimeLinePhotoBrowser.listType = ActivityVaultTimeLinePhotoBrowser.FROM_lABLE;

                ActivityVaultTimeLinePhotoBrowser.CurrentLabelID = labelId;
                PhotoCategory photoCategory = (PhotoCategory)SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
                LinkedList<CloudItem> entries = photoCategory.getSmartLabelChildItems(labelId);
                // The grid position must be the index within the label's photo-only list.
                // cloudList mixes categories and is re-sorted, so its index differs. The match is
                // by id.
                for(int i=0; i<entries.size(); i++){
                    if(entries.get(i).getId() == item.getId()){
                        ActivityVaultTimeLinePhotoBrowser.gridPosition = i;
                        break;
                    }
                }
                openPage(ActivityVaultTimeLinePhotoBrowser.class);

            } else if( item.getEntry().getTag() == CategoryCode.VIDEO.getCode() ){
                playVideo(item);
            } else if( item.getEntry().getTag() == CategoryCode.AUDIO.getCode() ){
                MediaCategory musicCategory = (MediaCategory)SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
                LinkedList<CloudItem> entries = musicCategory.getSmartLabelChildItems(labelId);
                int i=0;
                // Audio is matched by name against the label's audio-only list, because the player
                // receives a position in that list.
                for(i=0; i<entries.size(); i++){
                    if(entries.get(i).getName().equals(item.getName())){
                        break;
                    }
                }
                // 未找到时从第一首开始播放
                if(i >= entries.size())
                    i = 0;
                Intent it = new Intent(ActivityVaultSmartLabelManager.this, ActivityAudioPlayer.class);
                // "from" = 3, together with the label id as currentId, tells the player which list
                // "position" refers to.
                it.putExtra("from", 3);
                it.putExtra("position", i);
                it.putExtra("currentId", labelId);
                startActivity(it);
            } else if( item.getEntry().getTag() == CategoryCode.DOCUMENT.getCode() ){
                // Documents are downloaded only after the user confirms.
                DialogHelper.showErrorTwoButtons(activity, activity.getString(R.string.download_verify), getString(R.string.yes), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Names that resolve outside the download directory are refused before
                        // anything is written.
                        if (!isInsideDownloadDir(item.getName())) {
                            AppLogger.info(LOG_TAG, "file name outside download dir: " + item.getName());
                            return;
                        }
                        // Stores the target path in the entry's data. The later openFile reads the
                        // file from this same path.
                        item.getEntry().setData(CacheConfig.CacheDirs.getDownloadDir().getAbsolutePath() + "/" + item.getName());
                        fileDownloader.openCloudItem(activity, item, new FileTaskListener() {
                            @Override
                            public void onTaskCompleted() {
                                String dirName0 = CacheConfig.CacheDirs.getDownloadDir().getName();
                                String info = String.format(getString(R.string.open_dir), dirName0);
                                UiHelper.showInfoToast(activity, info);
                                Message msg = Message.obtain();
                                // The row position is posted with a one-second delay. LabelHandler
                                // then looks up the item in cloudList and opens it.
                                msg.what = position;
                                messageHandler.sendMessageDelayed(msg, 1000);
                            }

                            @Override
                            public void onTaskCanceled() {

                            }

                            @Override
                            public void onFileProcessed(FileEntry entry) {

                            }
                        }, true, null);
                    }
                }, getString(R.string.no), null);
            }
        }
    }
    
    /**
     * Canonical paths resolve "." and ".." segments, so only real children of the download
     * directory pass. Example: with base /d, "sub/a.pdf" gives /d/sub/a.pdf and passes, while
     * "../a.pdf" gives /a.pdf and fails. The added separator stops a sibling such as /dl2 from
     * matching a base of /dl. A null name or an unresolvable path returns false.
     */
    private boolean isInsideDownloadDir(String name) {
        if (name == null)
            return false;
        File dir = CacheConfig.CacheDirs.getDownloadDir();
        try {
            String base = dir.getCanonicalPath();
            String path = new File(dir, name).getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            AppLogger.info(LOG_TAG, "cannot resolve path for " + name);
            return false;
        }
    }

    private void readFileLabelFromCharger(){
		AppLogger.info(LOG_TAG, "readFileLabelFromCharge");
        // The request is sent only when the charger is connected. The reply filters the labels
        // into the shared store and then closes the screen.
        if( chargerOperationService.isConnected() ){
			ChargerOperationCallback.CallbackReadFileLabel callback = new ChargerOperationCallback.CallbackReadFileLabel() {
				@Override
				public void onReadFileLabel(FileLabelEntry[] entries) {
			    	AppLogger.debug(LOG_TAG, "onReadFileLabel ");
			    	FileLabelHandler labelStore = FileLabelHandler.getInstance();
			    	// A null reply leaves the stored labels as they are, but the screen still
			    	// closes.
			    	if(entries!=null)
			    		labelStore.resetLabels(filterValidLabels(entries));
	                finish();
	            }
    		};
		    chargerOperationService.readFileLabel(new FileEntry(chargerRequestCode), new ChargerOperationCallback(ChargerAction.READ_FILE_LABEL, callback));
    	}
	}
    
    /**
     * Keeps labels whose type is 1, 2, 3, 10, 11 or 12 and that have a non-zero length and a
     * non-null label. The array is sized to the kept count, so an input with no valid labels gives
     * an empty array, and resetLabels receives that.
     */
    private FileLabelEntry[] filterValidLabels( FileLabelEntry[] array0 ){
		List<FileLabelEntry> list = new ArrayList<FileLabelEntry>();
		for (FileLabelEntry tagLabel : array0) {
			AppLogger.debug(LOG_TAG, "tag id = " + tagLabel.getTagId() + ",type is " + tagLabel.getType() + ",label is " + tagLabel.getLabel());
			if((tagLabel.getType() == 1 || tagLabel.getType() == 2 
					|| tagLabel.getType() == 3 || tagLabel.getType() == 10
					|| tagLabel.getType() == 11 || tagLabel.getType() == 12)
					&& tagLabel.getLabelLen() != 0 && tagLabel.getLabel() != null) {
				list.add(tagLabel);
			}
		}
		AppLogger.debug(LOG_TAG, "valid list size = " + list.size());
		FileLabelEntry[] array1 =  list.toArray( new FileLabelEntry[list.size()] );
		AppLogger.debug(LOG_TAG, "valid array size = " + array1.length);
		return array1;
	}
}
