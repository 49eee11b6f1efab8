/*
 * Screen for writing a new note or editing an existing one in a rich text editor made of text runs
 * and images. The intent's "flag" extra selects new (0) or edit (1) mode; in edit mode the note
 * arrives serialized in the "data" bundle. Plain notes render straight from their HTML, while rich
 * notes are rebuilt from files read off the connected charger. Leaving through exitNote turns the
 * editor back into HTML and, if it changed, saves it to the charger when connected, or else to the
 * local database for plain notes.
 */
package com.dorvino.neptu.ui.notes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;
import rx.schedulers.Schedulers;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.db.NoteDatabase;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.NoteCategory;
import com.dorvino.neptu.note.NoteUploader;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.util.AppLockUtils;
import com.dorvino.neptu.util.BitmapUtils;
import com.dorvino.neptu.util.CameraLauncher;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.DisplayUtils;
import com.dorvino.neptu.util.HtmlCleaner;
import com.dorvino.neptu.util.HtmlUtils;
import com.dorvino.neptu.util.UiHelper;
import com.sendtion.xrichtext.RichTextEditor;

import common.util.CommonUtils;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the editor's delete-image callback so onDeleteImage can re-enable the add-image
 * button once the image count drops below three.
 */
public class ActivityNoteDetail extends AppCompatActivity implements RichTextEditor.OnDeleteImageListener {
    private RichTextEditor contentEditor;

    /**
     * Set true by exitNote so a second back press cannot start another save while one is running;
     * reset to false when a save fails, when a rich note cannot be saved offline, and in
     * finishEdit.
     */
    private boolean isExiting;

    /**
     * Local store used for plain notes: they are saved here when the charger is not connected and
     * deleted here once uploaded or deleted.
     */
    private NoteDatabase noteDbHelper;
    /**
     * URI handed to the camera: a file URI below Android N, and a FileProvider content URI from N
     * on.
     */
    private Uri photoUri;
    /**
     * Downscaled bitmaps created by insertImages on an IO thread; finishEdit recycles and clears
     * them, and onResume clears the list without recycling.
     */
    List<Bitmap> insertedBitmaps;
    /**
     * Shown while picked or captured images are decoded and inserted; onBackPressed is ignored
     * while it is showing.
     */
    private ProgressDialog insertDialog;
    /**
     * Shown in edit mode while the stored HTML is being rendered; showHtml dismisses it on
     * completion or error.
     */
    private ProgressDialog loadingDialog;

    // 0: new note, 1: editing an existing note
    private int editMode;
    /**
     * Position of this note's entry group in the NOTE category. Defaults to -1 when the intent has
     * no "index" extra, and stays 0 for new notes; loading, deleting and uploading all look
     * entries up by it.
     */
    private int noteIndex;
    /**
     * Note being edited. It starts as a fresh TYPE_PLAIN note and is replaced by the deserialized
     * note in edit mode; save paths fill in its content and metadata.
     */
    private NoteUploader note;

    /**
     * Entries of the note group, captured by uploadNote just before uploading, so they describe
     * the previous stored copy; deleteNote removes them after a rich note's successful re-upload.
     */
    private List<Charger.FileEntry> noteEntries = null;

    /**
     * HTML the note held when opened, or after being rebuilt from the charger; saveNoteData and
     * saveNote compare the editor's current HTML against it to detect changes.
     */
    private String noteContent;

    /**
     * The note's last sync time when opened; saveNote compares it with the note's create time to
     * decide whether an unchanged edit still needs saving.
     */
    private long noteModifiedTime;

    private ChargerOperationService chargerService;

    /**
     * Single fixed camera output file at the root of external storage, so each new photo
     * overwrites the previous one.
     */
    private File photoFile = new File(Environment.getExternalStorageDirectory(), "/photo.jpg");

    private FileLabelHandler phoneTagManager = FileLabelHandler.getInstance();
    /**
     * Per-instance code from RequestCode.next(), used to tag the label entry written to the
     * charger; onActivityResult's parameter of the same name shadows it.
     */
    protected final int requestCode = RequestCode.next();

    /**
     * May be absent from the layout; initContent only wires the take-photo click when the view is
     * found.
     */
    public RelativeLayout edit_take_picture;

    /**
     * The bitmap list is created here rather than in onCreate, so onResume and finishEdit can
     * always use it.
     */
    public ActivityNoteDetail() {
        insertedBitmaps = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The charger service comes from the application object, so this screen shares the app's
        // one connection rather than opening its own.
        chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
        setContentView(R.layout.activity_new);

        View view1 = findViewById(R.id.layout_title1);
        view1.setBackgroundResource(R.drawable.title_back_color);

        // initViews must run before initContent, because setHeader and the title-button setters it
        // calls use the fields initViews fills.
        initViews();
        // 加载编辑内容
        initContent();

        hideRightButton();
        // The title back button hides the keyboard and goes through exitNote, just as
        // onBackPressed does, so both ways out save the note.
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                exitNote();
            }
        });
    }

    /**
     * Looks up the title-bar views. Any of them may be null if the layout lacks it; every setter
     * except setButtonTitleLeftClick checks for that.
     */
    protected void initViews(){
        backButton = (ImageButton) findViewById(R.id.button_title_left);
        buttonTitleRight = (Button) findViewById(R.id.button_title_right);
        titleRightImageButton = (ImageButton) findViewById(R.id.button_title_right_image);
        titleRightButton2 = (ImageButton) findViewById(R.id.button_title_right2);
        selectCheckBox = (CheckBox) findViewById(R.id.check_select);
        textTitle = (TextView) findViewById(R.id.title);
    }

    /**
     * Wires the add-image button, dialogs, editor and optional take-photo view, then reads the
     * intent to load an existing note or title a new one. It ends by installing the undo and
     * delete title buttons, each behind a confirmation dialog.
     */
    private void initContent(){
        FloatingActionButton fab = findViewById(R.id.fab_new);
        fab.setBackgroundColor(getResources().getColor(R.color.dark_gray_color));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageFromGallery();
            }
        });

        noteDbHelper = new NoteDatabase(this);

        note = new NoteUploader();
        // New notes start as plain, so an offline save of a new note goes to the local database.
        note.setSortIndex(NoteUploader.TYPE_PLAIN);

        insertDialog = new ProgressDialog(this);
        insertDialog.setMessage("正在插入图片...");
        insertDialog.setCanceledOnTouchOutside(false);

        loadingDialog = new ProgressDialog( this );
        loadingDialog.setMessage( "图片解析中..." );
        loadingDialog.setCanceledOnTouchOutside( false );

        contentEditor = findViewById(R.id.et_new_content);

        edit_take_picture = findViewById(R.id.edit_take_picture);
        if (edit_take_picture != null) {
            edit_take_picture.setClickable(true);
            edit_take_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto();
                }
            });
        }

        Intent intent = getIntent();
        // A missing "flag" extra gives 0, so the screen defaults to creating a new note.
        editMode = intent.getIntExtra("flag", 0);
        if (editMode == 1) {
            loadingDialog.show();
            noteIndex = intent.getIntExtra("index", -1);
            Bundle bundle = intent.getBundleExtra("data");
            // The caller must put a serializable note under "note" in the "data" bundle; this
            // replaces the fresh note created above.
            note = (NoteUploader) bundle.getSerializable("note");

            AppLogger.debug("ActivityNoteDetail", "note location:" + note.getSortIndex());
            noteContent = note.getContent();
            AppLogger.debug("ActivityNoteDetail", "getContent:" + noteContent);

            noteModifiedTime = note.getLastSyncTime();

            setHeader(R.string.edit_note);
            // Rich notes are stored as a body file plus attachment files, so their HTML is rebuilt
            // from the charger first. Plain notes render directly, posted to the editor so they
            // run after layout; clearAllLayout removes the editor's default empty field first.
            if (note.getSortIndex() == NoteUploader.TYPE_RICH) {
                loadNoteFromCharger(noteIndex);
            } else {
                contentEditor.post(new Runnable() {
                    @Override
                    public void run() {
                        contentEditor.clearAllLayout();
                        showHtml(note.getContent());
                    }
                });
            }
        } else {
            setHeader(R.string.new_note);
        }

        // Undo asks for confirmation, then posts undoEdit to the editor's queue so its views are
        // rebuilt on the UI thread.
        setButtonTitleRightImageClick(R.mipmap.edit_undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showErrorTwoButtons(ActivityNoteDetail.this, getString(R.string.undo_note_edit),
                        getString(R.string.confirm), new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                contentEditor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        undoEdit();
                                    }
                                });

                            }
                        }, getString(R.string.cancel), null);
            }
        });

        // In edit mode, confirming deletes the stored note (locally or on the charger). For a new
        // note nothing is stored yet, so the screen just closes without saving.
        setButtonTitleRightImage2Click(R.mipmap.title_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showErrorTwoButtons(ActivityNoteDetail.this, getString(R.string.alert_delete_note),
                        getString(R.string.confirm), new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if (editMode == 1) {
                                    deleteNote(note, false, true);
                                } else {
                                    hideSoftInput();
                                    finish();
                                }
                            }
                        }, getString(R.string.cancel),null);
            }
        });
    }

    /**
     * For an existing note this reloads note.getContent(), which holds the HTML loaded at open;
     * for rich notes that is the rebuilt HTML with local image paths. Any unsaved edits are
     * discarded.
     */
    private void undoEdit() {
        if (editMode == 0) {
            contentEditor.resetForNewNote(this);
        } else {
            contentEditor.clearAllLayout();
            showHtml(note.getContent());
        }
    }

    /**
     * Asks the charger service to read every file of the group at the given index. The callback
     * turns them into HTML, stores it in both note and noteContent, then renders it on the UI
     * thread.
     */
    private void loadNoteFromCharger(int index) {
        // Get the entry list
        NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
        List<Charger.FileEntry> entries = category.getEntryAtIndex(index);

        ChargerOperationCallback.CallbackReadListFile callback = new ChargerOperationCallback.CallbackReadListFile() {
            @Override
            public void onChargerReadListFile(Charger.FileEntry[] entries) {
                AppLogger.debug("ActivityNoteDetail", "onChargerReadListFile");
                // noteContent is set from the rebuilt HTML, so opening a rich note and leaving
                // without changes compares equal in saveNoteData and triggers no save.
                note.setContent(buildNoteHtml(entries));
                noteContent = note.getContent();

                contentEditor.post(new Runnable() {
                    @Override
                    public void run() {
                        // The HTML is rebuilt again inside the runnable, which reads the body file
                        // a second time.
                        note.setContent(buildNoteHtml(entries));
                        contentEditor.clearAllLayout();
                        showHtml(note.getContent());
                    }
                });
            }
        };
        chargerService.readListFiles(entries, new ChargerOperationCallback(ChargerAction.READ_LIST_FILES, callback));
    }

    /**
     * Entry 0 is the note body file; entries 1 onward are attachments whose getData() value is
     * used as a local image path. Two body formats are handled, chosen by the high bit of entry
     * 0's header.
     */
    private String buildNoteHtml(Charger.FileEntry[] entryBytes) {
        String noteText = readFileUtf8(entryBytes[0].getData());
        // Masks bit 7 and shifts it down to 0 or 1, e.g. header 0x85 gives 0x80 and then 1, while
        // 0x05 gives 0.
        int osType = (entryBytes[0].getHeader() & 0x80) >> 7;
        String replacedString = "";

        AppLogger.debug("ActivityNoteDetail", "os type:" + osType + ",list size:" + entryBytes.length);
        // Format 1: tags are stripped, <br> turns into newlines, and the literal attachment
        // placeholders become img tags.
        if (osType == 1) {
            AppLogger.debug("ActivityNoteDetail", "original html:" + noteText);
            String result = HtmlCleaner.clearTags(noteText);
            AppLogger.debug("ActivityNoteDetail", "clear tag:" + result);

            result = result.replaceAll("<br>", "\n");
            AppLogger.debug("ActivityNoteDetail", "replace br:" + result);

            int replacedIndex = 1;
            int holderLength = "file:///Attachment.png".length();

            // Replace each attachment placeholder with the path of the next file entry
            while (replacedIndex < entryBytes.length) {
                // Each pass searches for the first placeholder that is still left. If there are
                // fewer placeholders than attachments, later passes find none and change nothing.
                // If there are more, the extra placeholders stay in the text.
                int index = result.indexOf("file:///Attachment.png");
                if (index != -1) {
                    replacedString = result.substring(0, index) + "<img src=\"" + entryBytes[replacedIndex].getData() + "\"/>\n" + result.substring(index + holderLength);
                    result = replacedString;
                }


                replacedIndex++;
            }
            replacedString = result;
        } else {
            // Other format: the HTML is split into pieces. Each image piece is replaced, in order,
            // by an img tag for the next attachment, and its original src is dropped; text pieces
            // are copied as they are. imgIndex starts at 1 because entry 0 is the body.
            List<String> imgList = HtmlUtils.splitHtml(noteText);
            AppLogger.debug("ActivityNoteDetail", "tag list size:" + imgList.size());
            int imgIndex = 1;
            for (int i = 0; i < imgList.size(); i++) {
                String text = imgList.get(i);

                if (text.contains("<img") && text.contains("src=")) {
                    replacedString = replacedString.concat("<img src=\"" + entryBytes[imgIndex].getData() + "\"/>");
                    imgIndex++;
                } else {
                    replacedString = replacedString.concat(text);
                }
            }

        }
        AppLogger.debug("ActivityNoteDetail", "replace holder:" + replacedString);
        return replacedString;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and decodes it as UTF-8. Any exception, such
     * as a missing file, is printed and null is returned instead.
     */
    private String readFileUtf8(String filePath) {
        try {
            InputStream inputStream = new FileInputStream(filePath);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            outputStream.close();

            byte[] data = outputStream.toByteArray();
            return new String(data, "utf-8");
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Plain notes are deleted from the local database and the screen finishes. Charger notes are
     * deleted only while the service is connected; otherwise nothing happens and the screen stays
     * open. richNote true deletes the group currently at noteIndex, and false deletes noteEntries
     * as captured before the last upload.
     */
    private void deleteNote(NoteUploader note, boolean noNeedToastToSave, Boolean richNote) {
        // Do local delete
        if(note.getSortIndex() == NoteUploader.TYPE_PLAIN) {
            // The note type field holds the database row id that saveNoteLocal assigned from
            // insertNote.
            noteDbHelper.deleteByType(note.getNoteType());

            // RESULT_OK is returned only in edit mode, telling the caller an existing note
            // changed.
            if (editMode == 1) {
                setResult(RESULT_OK, new Intent());
            }
            finishEdit();
            return;
        }

        // remote delete
        ChargerOperationService chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
        // Fetches the service from the application again; it is the same source as the field set
        // in onCreate.
        if (chargerService.isConnected()) {
            List<Charger.FileEntry> entryList;
            if (richNote) {
                NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
                entryList = category.getEntryAtIndex(noteIndex);
            } else {
                entryList = noteEntries;
            }


            CloudHandler cloudHandler = CloudHandler.getInstance();
            AppLogger.debug("ActivityNoteDetail", "delete note, entry size:" + entryList.size());
            // Both completion and cancellation finish the screen, returning RESULT_OK in edit
            // mode, so a cancelled delete still closes the editor.
            cloudHandler.deleteEntries(this, noNeedToastToSave, false,
                    getString(R.string.alert_delete_note), entryList, new FileListCallback() {
                        @Override
                        public void onTaskProgress(Charger.FileEntry fileEntry) {
                            AppLogger.debug("ActivityNoteDetail", "onTaskProgress");
                        }

                        @Override
                        public void onTaskCompleted(List<Charger.FileEntry> entries) {
                            if (editMode == 1) {
                                Intent resultIntent = new Intent();
                                setResult(RESULT_OK, resultIntent);
                            }
                            finishEdit();
                        }

                        @Override
                        public void onTaskCanceled(List<Charger.FileEntry> entries) {
                            AppLogger.debug("ActivityNoteDetail", "onTaskCanceled");
                            if (editMode == 1) {
                                Intent resultIntent = new Intent();
                                setResult(RESULT_OK, resultIntent);
                            }
                            finishEdit();
                        }
                    });
        }
    }

    /**
     * Uploading needs a label for this phone (device name plus device id) on the charger. If the
     * label exists, the note uploads at once. Otherwise label bytes are built and written, and
     * uploading waits for the write callback. If the bytes are null or the charger is
     * disconnected, nothing further happens here.
     */
    private void saveNoteToCharger(NoteUploader note, Boolean richNote) {
        if (phoneTagManager.isPhoneLabelExist(CommonUtils.getDeviceName(), CommonUtils.getDeviceId(this))) {
            uploadNote(note, richNote);
        } else {
            // create new label
            byte[] labelBytes = phoneTagManager.createLabelBytes(CommonUtils.getDeviceName(),
                    CommonUtils.getDeviceId(this), (byte) 1);
            if (labelBytes != null && chargerService.isConnected()) {
                final Charger.FileEntry labelEntry = new Charger.FileEntry(requestCode);
                labelEntry.setRawData(labelBytes);

                ChargerOperationCallback.CallbackWriteOneFileLabel callback = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                    @Override
                    public void onWriteOneFileLabel(Bundle resultData) {
                        String result = resultData.getString("ACTION_RESULT");
                        AppLogger.info("ActivityNoteDetail", "read file label result: " + result);
                        // Only a RESULT_OK write registers the returned label; any other result
                        // just logs.
                        if ("RESULT_OK".equals(result)) {
                            AppLogger.info("ActivityNoteDetail", "phoneTagId = " + phoneTagManager.getCurrentTagId()) ;
                            Charger.FileLabelEntry[] labelBytes = (Charger.FileLabelEntry[]) resultData.getParcelableArray("RESULT_DATA");
                            phoneTagManager.addLabelEntry(labelBytes[0]);

                            // The tag id must lie in 1..255 before uploading: 1 and 255 pass,
                            // while 0 and 256 go to onImageInserted instead.
                            if (phoneTagManager.getCurrentTagId() > 0 && phoneTagManager.getCurrentTagId() < 256) {
                                uploadNote(note, richNote);
                            } else {
                                onImageInserted(result);
                            }
                        }
                    }
                };
                chargerService.writeOneFileLabel(labelEntry, new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, callback));
            }
        }
    }

    /**
     * Runs on a new thread. It snapshots the current entries at noteIndex, then uploads. On
     * success it shows a toast, drops the local plain copy, and stores the group count under
     * "ARCHIVED_NOTES". Rich notes then delete the snapshotted old entries, which finishes the
     * screen; plain notes finish directly.
     */
    private void uploadNote(NoteUploader note, Boolean richNote) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
                // Taken before upload, so noteEntries refers to the previous stored version, which
                // deleteNote(note, false, false) removes after success.
                noteEntries = category.getEntryAtIndex(noteIndex);
                note.upload(new NoteUploader.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        AppLogger.info("ActivityNoteDetail", "onUploadCompleted");

                        UiHelper.showInfoToast(ActivityNoteDetail.this,
                                getString(R.string.save_note_success));

                        // Delete the local note
                        if(note.getSortIndex() == NoteUploader.TYPE_PLAIN) {
                            noteDbHelper.deleteByType(note.getNoteType());
                        }

                        // update the note count
                        NeptuPrefs prefs = new NeptuPrefs(ActivityNoteDetail.this);
                        // The count is read after upload, so the stored number includes the note
                        // just uploaded.
                        prefs.putInt("ARCHIVED_NOTES",
                                ((NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE)).getEntryGroupCnt());

                        if (richNote) {
                            deleteNote(note, false, false);
                        } else {
                            if (editMode == 1) {
                                Intent resultIntent = new Intent();
                                setResult(RESULT_OK, resultIntent);
                            }
                            finishEdit();
                        }
                    }

                    @Override
                    public void onFailure(String exceptionMessage) {
                        AppLogger.info("ActivityNoteDetail", "onUploadCancelled()");
                        // Only the exact message "Disk Full" gets a specific toast; other failures
                        // just close the loading dialog.
                        if (exceptionMessage != null && exceptionMessage.equals("Disk Full")) {
                            UiHelper.showErrorToast(ActivityNoteDetail.this,
                                    getString(R.string.error_no_enough_space));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoading();
                            }
                        });
                        // Cleared so the next back press can try the save again.
                        isExiting = false;
                    }

                });
            }

        }).start();
    }

    /**
     * Splits the HTML on an IO thread and builds the editor views on the main thread, appending
     * each piece at the editor's end in order. Completion and error both dismiss the loading
     * dialog.
     */
    @SuppressWarnings("deprecation")
    private void showHtml(final String html) {
        AppLogger.debug("ActivityNoteDetail", "show html:" + html);
        rx.Observable.create(new rx.Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> emitter) {
                emitTags(emitter, html);
            }
        }).onBackpressureBuffer().subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<String>() {
            @Override
            public void onCompleted() {
                AppLogger.debug("ActivityNoteDetail", "show data complete");
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // A trailing empty text field is added after the content so the user can type
                // after a final image.
                contentEditor.addEditTextAtIndex(contentEditor.getLastIndex(), (CharSequence) "");
                contentEditor.hideKeyBoard();

                // With three or more images the add-image button is greyed and made unclickable;
                // onDeleteImage re-enables it below three.
                int imageTagCount = countImageTags(html);
                if (imageTagCount >= 3) {
                    FloatingActionButton fab = findViewById(R.id.fab_new);
                    fab.getBackground().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.DARKEN);
                    fab.setClickable(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onNext(String text) {
                // Image pieces are preceded by an empty text field so text can be entered before
                // each image; the path comes from the tag's src.
                if (text.contains("<img") && text.contains("src=")) {
                    String imagePath = HtmlUtils.extractImagePath(text);
                    AppLogger.debug("ActivityNoteDetail", "text is " + text);
                    AppLogger.debug("ActivityNoteDetail", "imagePath is " + imagePath);

                    contentEditor.addEditTextAtIndex(contentEditor.getLastIndex(), (CharSequence) "");
                    contentEditor.addImageViewAtIndex(contentEditor.getLastIndex(), imagePath);

                } else {
                    contentEditor.addEditTextAtIndex(contentEditor.getLastIndex(), (CharSequence) text);
                }
            }
        });
    }

    /**
     * Emits each split piece in order and then completes. Any exception from splitting is passed
     * to onError so the subscriber can dismiss the loading dialog.
     */
    protected void emitTags(Subscriber<? super String> emitter, final String html) {
        try {
            List<String> imgList = HtmlUtils.splitHtml(html);
            AppLogger.debug("ActivityNoteDetail", "tag list size:" + imgList.size());
            for (int i = 0; i < imgList.size(); i++) {
                String text = imgList.get(i);
                AppLogger.debug("ActivityNoteDetail", "showEditData:" + text);
                emitter.onNext(text);
            }
            emitter.onCompleted();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }

    /**
     * 生成编辑内容的HTML
     */
    private String getContentHtml() {
        // Text items are appended raw and image items as self-closing img tags, in editor order;
        // items with neither are skipped. Example: text "Hi" then image /a.jpg gives Hi<img
        // src="/a.jpg"/>.
        List<RichTextEditor.EditData> contentList = contentEditor.buildEditData();
        StringBuffer html = new StringBuffer();
        for (RichTextEditor.EditData itemInfo : contentList) {
            if (itemInfo.inputStr != null) {
                html.append(itemInfo.inputStr);
            } else if (itemInfo.imagePath != null) {
                html.append("<img src=\"");
                html.append(itemInfo.imagePath);
                html.append("\"/>");
            }
        }
        AppLogger.debug("lds", "content is:" + html.toString());
        return html.toString();
    }

    /**
     * Counts split pieces containing both "<img" and "src=", the same test showHtml and
     * buildNoteHtml use to recognise images.
     */
    private int countImageTags(String html) {
        int imageCount = 0;
        List<String> imgList = HtmlUtils.splitHtml(html);
        for (int i = 0; i < imgList.size(); i++) {
            String text = imgList.get(i);

            if (text.contains("<img") && text.contains("src=")) {
                imageCount++;
            }
        }

        return imageCount;
    }

    /**
     * Uses the first split piece that is not an image as the title. Returns "" when the HTML is
     * empty or holds only images.
     */
    private String extractTitle(String html) {
        String title = "";

        List<String> imgList = HtmlUtils.splitHtml(html);

        for (int i = 0; i < imgList.size(); i++) {
            String text = imgList.get(i);


            if (!text.contains("<img") || !text.contains("src=")) {
                title = text;
                break;
            }
        }

        AppLogger.debug("ActivityNoteDetail", "getNoteTitleFromHtml" + ":title is " + title);
        return title;


    }

    /**
     * A new note is saved only when its HTML is not empty; an existing one only when its HTML
     * differs from noteContent. Otherwise the screen just finishes. finished is passed on as
     * saveNote's noNeedToastToSave; exitNote passes false, so the save paths finish the screen.
     * Metadata is set here, and the save runs on a background thread.
     */
    private void saveNoteData(final boolean finished) {
        String html = getContentHtml();
        AppLogger.debug("ActivityNoteDetail", "saveNoteData:" + html);
        boolean validNote = (editMode == 0 && html.length() > 0) ||
                (editMode == 1 && !html.equals(noteContent));
        if (validNote) {
            DialogHelper.showLoadingMessage(ActivityNoteDetail.this, getString(R.string.saving_note));
            note.setContent(html);


            note.setTitle(extractTitle(html));
            note.setSourceType(2);
            note.setSummary("#FFFFFF");
            note.setStatus(0);
            // Create time is stored in seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
            note.setCreateTime(System.currentTimeMillis() / 1000);
            // A last sync time of 0 means it was never set, so it takes the create time; existing
            // values are kept.
            if (note.getLastSyncTime() == 0) {
                 note.setLastSyncTime(note.getCreateTime());
            }
            AppLogger.debug("ActivityNoteDetail", "old content:" + noteContent + "note content：" +html +",byte value:" + html.getBytes());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveNote(note, finished);
                }
            }).start();
        } else {
            finishEdit();
        }
    }

    /**
     * Decides in this order: an empty note, then a connected charger, then local storage. A rich
     * note cannot be stored locally, so offline it just dismisses the dialog and clears isExiting,
     * leaving the screen open.
     */
    private void saveNoteLocal(NoteUploader note, boolean noNeedToastToSave, Boolean richNote) {
        // Empty title and empty content.
        if ((note.getTitle() == null || note.getTitle().length() == 0) && note.getContent().length() == 0) {
            if (!noNeedToastToSave) {
                setResult(RESULT_OK, new Intent());
                finishEdit();
            }
            return;
        }

        // Device connected: save the note to the charger
        if (chargerService.isConnected()) {
            saveNoteToCharger(note, richNote);
            // Switching to edit mode makes later saves treat this note as existing.
            editMode = 1;
            return;
        }

        // If the device is not connected, save the note locally
        if(note.getSortIndex() == NoteUploader.TYPE_PLAIN) {
            // The previous row is deleted before inserting, so saving the same note again replaces
            // it; the new row id is kept in the note type.
            noteDbHelper.deleteByType(note.getNoteType());
            int noteId = (int) noteDbHelper.insertNote(note);
            note.setNoteType(noteId);
            editMode = 1;

            if (!noNeedToastToSave) {
                setResult(RESULT_OK, new Intent());
                finishEdit();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissLoading();
                }
            });
            isExiting = false;
        }
    }

    /**
     * New notes go straight to saveNoteLocal with the caller's flag. Existing notes return early
     * only when both the content equals noteContent and the create time equals noteModifiedTime.
     * Otherwise they are saved as rich (richNote true), with finishing enabled.
     */
    private void saveNote(NoteUploader note, boolean noNeedToastToSave) {
        if (editMode == 0) {
            saveNoteLocal(note, noNeedToastToSave, false);
            return;
        }

        AppLogger.debug("ActivityNoteDetail", "old content:" + noteContent + ",new content is " + note.getContent());

        // Update case
        if (note.getContent().equals(noteContent) &&
                note.getCreateTime() == noteModifiedTime) {
            return;
        }

        saveNoteLocal(note, false, true);
    }

    /**
     * Empty hook, called from saveNoteToCharger when the written label's tag id is outside 1..255.
     */
    protected void onImageInserted(String result) {

    }

    /**
     * Request code 1 marks a gallery pick in onActivityResult. The application's
     * no-need-verify-password flag is set just before the picker opens.
     */
    private void pickImageFromGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
        ((MyApplication) MyApplication.getMyContext()).setNoNeedVerifyPassword(true);
    }

    @Override
    protected void onResume() {
        // The list is only cleared here, without recycling the bitmaps.
        super.onResume();
        // 清空图片
        insertedBitmaps.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground locks the app through AppLockUtils if it is not already locked.
        if (!AppLockUtils.isLocked(getApplicationContext())) {
            AppLockUtils.lock(getApplicationContext());
        }
    }

    private void exitNote() {
        AppLogger.debug("ActivityNoteDetail", "dealwithExit");

        // Only the first call starts a save; later calls do nothing until isExiting is cleared.
        if (!isExiting) {
            isExiting = true;
            saveNoteData(false);
        }
    }

    /**
     * Request code 161 marks a camera result in onActivityResult. The camera writes to photoFile,
     * whose path is then read back directly.
     */
    public void takePhoto() {
        //判断sd卡是否存在
        if (hasSdcard()) {
            photoUri = Uri.fromFile(photoFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                photoUri = FileProvider.getUriForFile(this, "com.dorvino.neptu.provider", photoFile);
            }
            AppLogger.debug("ActivityNoteDetail", "take photo, uri:" + photoUri);
            CameraLauncher.startCamera(this, photoUri, 161);
        } else {
            Toast.makeText(this, "设备没有SD卡！", Toast.LENGTH_SHORT).show();
            AppLogger.error("asd","设备没有SD卡");
        }
    }

    /**
     * True only when external storage is in the mounted state.
     */
    public static boolean hasSdcard(){
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("ActivityNoteDetail", "onActivityResult,result code:" + resultCode + "request code:" + requestCode +"data:" + data );
       // Results other than RESULT_OK are ignored. Code 1 resolves the picked image's file path
       // through MediaStore's DATA column; code 161 uses photoFile's path.
       if (resultCode == RESULT_OK) {

            if (requestCode == 1) {
                ArrayList<String> imgList = new ArrayList<>();
                Uri uri = data.getData();
                if (uri != null) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // 获得图片地址的游标
                    Cursor cursor = ActivityNoteDetail.this.getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    // The file path comes from the first row of the query result.
                    cursor.moveToFirst();
                    // 根据索引值获取图片路径
                    String path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    imgList.add(path);

                    insertImages(imgList);
                }
            } else if (requestCode == 161) {
                String photoPath = photoFile.getAbsolutePath();
                AppLogger.debug("ActivityNoteDetail", "photo url:" + photoUri + ",path:" + photoPath);
                ArrayList<String> imgList = new ArrayList<>();

                imgList.add(photoPath);

                insertImages(imgList);
            }
        }
    }

    /**
     * Measures the editor first so getMeasuredWidth can size the inserted images. Each path is
     * decoded to a screen-sized bitmap and saved to the SD card, and the saved path is inserted on
     * the main thread. After completion, three or more images disable the add-image button.
     */
    private void insertImages(final ArrayList<String> paths) {
        insertDialog.show();
        contentEditor.measure( 0, 0);
        rx.Observable.create(new rx.Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> emitter) {
                try {
                    int width = DisplayUtils.getScreenWidth(ActivityNoteDetail.this);
                    int height = DisplayUtils.getScreenHeight(ActivityNoteDetail.this);
                    for (String path : paths) {
                        Bitmap bitmap = BitmapUtils.getSmallBitmap(path, width, height);
                        // Bitmaps are added to this list from the IO thread and recycled in
                        // finishEdit.
                        insertedBitmaps.add(bitmap);

                        String imagePath = com.sendtion.xrichtext.SDCardUtil.saveToSdCard(bitmap);
                        emitter.onNext(imagePath);
                    }
                    emitter.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).onBackpressureBuffer().subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<String>() {
            @Override
            public void onCompleted() {
                insertDialog.dismiss();
                int imageTagCount = countImageTags(getContentHtml());
                if (imageTagCount >= 3) {
                    FloatingActionButton fab = findViewById(R.id.fab_new);
                    fab.getBackground().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.DARKEN);
                    fab.setClickable(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                insertDialog.dismiss();
            }

            @Override
            public void onNext(String imagePath) {
                // imagePath就是图片的地址，直接设置即可
                contentEditor.insertImage(imagePath, contentEditor.getMeasuredWidth());
            }

        });
    }



    @Override
    public void onBackPressed() {
        // Back is ignored while images are being inserted, so a save cannot start halfway through
        // an insert.
        if (insertDialog.isShowing()) {
            return;
        }

        hideSoftInput();
        exitNote();
    }

    @Override
    public void onDeleteImage(String imagePath) {
        // The count is taken from the editor's current HTML, so it reflects the image just
        // removed.
        int imageTagCount = countImageTags(getContentHtml());
        if (imageTagCount < 3) {
            FloatingActionButton fab = findViewById(R.id.fab_new);
            fab.getBackground().setColorFilter(getResources().getColor(R.color.float_button_bg), PorterDuff.Mode.DARKEN);
            fab.setClickable(true);
        }
    }

    private void hideSoftInput() {
        InputMethodManager manager = ((InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        // Hides the keyboard only when an input method is active and a focused view with a window
        // token exists; otherwise nothing happens.
        if (manager != null && manager.isActive() && this.getCurrentFocus() != null) {
            if (this.getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(
                        this.getCurrentFocus().getWindowToken(),
                        0);
            }
        }
    }

    /**
     * May be called from worker threads, so the loading dialog is dismissed through runOnUiThread.
     * Inserted bitmaps are recycled and the list cleared before the screen finishes.
     */
    private void finishEdit() {
        if(insertedBitmaps.size() > 0){
            for(Bitmap bitmap : insertedBitmaps){
                if(bitmap != null){
                    bitmap.recycle();
                }
            }
            System.gc();
            insertedBitmaps.clear();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.dismissLoading();
            }
        });
        finish();
        isExiting = false;
    }

    /**
     * Title-bar views filled by initViews; each may be null if the layout lacks it.
     */
    public TextView textTitle;
    public Button buttonTitleRight;
    ImageButton titleRightImageButton;


    CheckBox selectCheckBox;

    ImageButton titleRightButton2;

    protected ImageButton backButton;

    protected void hideRightButton() {
        // 隐藏右侧
        if (buttonTitleRight != null) {
            // Only the text button is hidden; the image buttons stay as the setters leave them.
            buttonTitleRight.setVisibility(View.GONE);
        }
    }


    public void setButtonTitleLeftClick(View.OnClickListener listener) {
        // backButton is used without a null check, so the layout must contain button_title_left.
        backButton.setOnClickListener(listener);
    }

    public void setButtonTitleRightImageClick(int drawable,
                                              View.OnClickListener listener) {
        // Showing the image button hides the text button in the same right-hand slot.
        if (titleRightImageButton != null) {
            titleRightImageButton.setImageResource(drawable);
            titleRightImageButton.setOnClickListener(listener);
            if (buttonTitleRight != null) {
                buttonTitleRight.setVisibility(View.GONE);
            }
            titleRightImageButton.setVisibility(View.VISIBLE);
        }
    }

    public void setButtonTitleRightImage2Click(int drawable, View.OnClickListener listener) {
        // Does nothing if the layout has no second right-hand button.
        if (titleRightButton2 == null) {
            return;
        }

        titleRightButton2.setImageResource(drawable);
        titleRightButton2.setOnClickListener(listener);

        titleRightButton2.setVisibility(View.VISIBLE);
    }

    public void setHeader(int resourceId) {
        // Does nothing if the layout has no title view.
        if(textTitle != null){
            textTitle.setText(resourceId);
        }
    }
}
