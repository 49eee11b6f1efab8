/*
 * Shows and edits the user tags of the file held in the static fileEntry; if that field is unset,
 * the activity finishes at once. Two FlowLayouts are kept in step. One lists the known user labels
 * as toggle buttons. The other lists the tags on the file, with an add button in normal mode or
 * remove buttons in edit mode. Each change goes through the charger operation service: a name with
 * no user-type label is first written as a new label, then the file's user tag id list is changed
 * and written as a file property. Only a successful property write makes onFilePropertyWritten
 * flip pendingTagName in userTagSet and rebuild the views, so pendingTagName must be set before
 * each write starts.
 */
package com.dorvino.neptu.ui.vault;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.widget.FlowLayout;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityAddTag extends ActivityBase {
    private final String TAG = "ActivityAddTag";
    /**
     * Chooses whether file tags show remove buttons and common tags are greyed out, and tells
     * onFilePropertyWritten which rebuild to run.
     */
    private boolean editMode = false;

    /**
     * Shared label cache used for every name-to-id, id-to-name and label-type lookup, and for
     * building new label bytes.
     */
    private FileLabelHandler tagStore = FileLabelHandler.getInstance();
    /**
     * Holds every user label name from the last showCommonTags, including names the row limit kept
     * off screen, plus names prepended by onLabelWritten; showCommonTagsDisabled redraws from it
     * without reloading.
     */
    private String[] commonTags = new String[0];
    /**
     * Names of the user-type labels on the file, refreshed by refreshFileTags; its length enforces
     * the five-tag limit, and remove buttons index into it through their view ids.
     */
    private String[] fileTags = new String[0];
    /**
     * Names, not ids, of the tags on the file; it picks the selected style and the add-or-remove
     * choice, and changes only after a successful property write.
     */
    private Set<String> userTagSet = new HashSet<String>();

    /**
     * Name of the tag whose write is in flight; onFilePropertyWritten toggles it in userTagSet and
     * onLabelWritten prepends it to commonTags.
     */
    private String pendingTagName;
    /**
     * Latest text from the dialog's input listener, read again when the dialog is confirmed.
     */
    private String inputTagText;

    private ImageButton backButton;
    private FlowLayout commonTagsLayout;
    private FlowLayout addTagsLayout;
    private LayoutInflater layoutInflater;
    /**
     * Running row width and row count for fitsOnLine, shared across the calls of one
     * showCommonTags pass and reset to 0 and 1 after each pass.
     */
    private int lineWidth;
    private int lineCount;
    /**
     * Screen width in pixels, used as the full row width before commonTagsLayout's padding is
     * subtracted.
     */
    private int displayWidth;
    /**
     * Cleared when a common tag is clicked. It is set again when showCommonTags rebuilds the list,
     * when the five-tag limit rejects the click, or when the click ends without a rebuild.
     */
    private boolean clickEnabled = true; //防止重复点击

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.info(TAG, "ActivityAddTag:onCreate");
        super.onCreate(savedInstanceState);
        // fileEntry is static and must be set by the caller before launch; without it there is
        // nothing to show, so the activity ends before any layout is inflated.
        if (fileEntry == null) {
            AppLogger.info(TAG, "fileEntry is null");
            finish();
            return;
        }
        setContentView(R.layout.layout_add_tag);
        editMode = false;
        initTitleViews();
        WindowManager windowManager = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        // Starts a fresh row measurement for the first showCommonTags pass.
        lineWidth = 0;
        lineCount = 1;
        AppLogger.info(TAG, "displayWidth = " + displayWidth);
        initViews();
    }


    /**
     * Order matters here. userTagSet must be filled before showCommonTags picks the tag styles, and
     * layoutInflater must be set before either tag area is built.
     */
    final void initViews() {
        setTitle(getString(R.string.tag));
        initSelectTitle(getString(R.string.tag));
        backButton = (ImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // In the edit-mode title this button reads "confirm" and leaves edit mode.
        button_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityAddTag.this.exitEditMode();
            }
        });
        button_select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.info(TAG, "click button selected");
            }
        });
        // The edit image in the title switches between normal and edit mode.
        setButtonTitleRightImage2Click(R.drawable.button_edit, new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        loadUserTags();
        layoutInflater = LayoutInflater.from(this);
        commonTagsLayout = (FlowLayout) findViewById(R.id.common_tags);
        showCommonTags();
        addTagsLayout = (FlowLayout) findViewById(R.id.add_tags);
        refreshFileTags(false);
    }

    private void loadUserTags() {
        if (fileEntry == null) {
            AppLogger.info(TAG, "fileEntry is null");
        }
        // Each stored id is turned into its label name; two ids that map to the same name become
        // one set entry.
        for (Long tag : fileEntry.getUserTags()) {
            AppLogger.info(TAG, "user tag is " + tag);
            userTagSet.add(tagStore.getLabelById(tag.longValue()));
        }
    }

    /**
     * Rebuilds the file tag area from tagStore's user-type labels for fileEntry, reassigning
     * fileTags so each new view matches the array it indexes.
     */
    private void refreshFileTags(boolean textEditable) {
        addTagsLayout.removeAllViews();
        fileTags = tagStore.getLabelsByType(fileEntry, FileLabelHandler.userType).toArray(new String[]{});
        for (int i = 0; i < fileTags.length; i++) {
            if (textEditable) {
                RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.common_tag_tv_edit, addTagsLayout, false);
                TextView textView = (TextView) relativeLayout.findViewById(R.id.tag_text);
                ImageButton imageButton = (ImageButton) relativeLayout.findViewById(R.id.remove_icon);
                // The view id carries the array index so the shared listener can find the name,
                // e.g. the third tag's button gets id 2 and removes fileTags[2].
                imageButton.setId(i);
                imageButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long tagId = tagStore.getTagIdByLabel(fileTags[view.getId()]);
                        // Set before the write so onFilePropertyWritten removes this name from
                        // userTagSet on success.
                        pendingTagName = fileTags[view.getId()];
                        updateUserTag(tagId, false);
                    }
                });
                textView.setText(fileTags[i]);
                addTagsLayout.addView(relativeLayout);
            } else {
                TextView tagTextView = (TextView) layoutInflater.inflate(R.layout.common_tag_tv, addTagsLayout, false);
                tagTextView.setText(fileTags[i]);
                addTagsLayout.addView(tagTextView);
            }
        }
        // The add button shows only in normal mode and while the file has fewer than five tags, so
        // at five tags there is none.
        if (fileTags.length < 5 && textEditable == false) {
            ImageButton addButton = (ImageButton) layoutInflater.inflate(R.layout.common_tag_add, addTagsLayout, false);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.info(TAG, "button clicked");
                    showAddTagDialog();
                }
            });
            addTagsLayout.addView(addButton);
        }
    }

    private void showAddTagDialog() {
        inputTagText = "";
        DialogHelper.showWithInput(ActivityAddTag.this, getString(R.string.add_tag), getString(R.string.confirm), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before any toast or write.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                inputTagText = CommonUtils.trimSpaces(inputTagText);
                // The limit is 24 bytes of the trimmed text in the platform charset, which is
                // UTF-8 on Android: 24 ASCII letters pass, but nine three-byte characters make 27
                // bytes and are refused.
                if (inputTagText.getBytes().length > 24) {
                    UiHelper.showErrorToast(activity, getString(R.string.add_tag_failed) + "," + getString(R.string.over_tag_name_max_length));
                    return;
                }
                // Text that is empty after trimming gives a warning and no write.
                if (inputTagText.equals("")) {
                    AppLogger.info(TAG, "no input");
                    UiHelper.showWarningToast(ActivityAddTag.this.activity,getString(R.string.tag_label_null_tips));
                } else {
                    // A known user label is attached if the file lacks it. Any other name is first
                    // created on the device.
                    if (tagStore.labelExists(inputTagText)
                            && tagStore.getLabelTypeById(tagStore.getTagIdByLabel(inputTagText)) == FileLabelHandler.userType) {
                        AppLogger.info(TAG, "file label exist");

                        // Checked by name in userTagSet, so a label already on the file is never
                        // added twice from here.
                        if (userTagSet.contains(inputTagText)) {
                            // file already have this
                            AppLogger.info(TAG, "file already have this tag");
                            UiHelper.showWarningToast(ActivityAddTag.this.activity,getString(R.string.already_have_tag));
                        } else {
                            AppLogger.info(TAG, "file do not have this tag");

                            // The five-tag limit is not checked here; the add button that opens
                            // this dialog shows only while the file has fewer than five tags.
                            long tagId = tagStore.getTagIdByLabel(inputTagText);
                            pendingTagName = inputTagText;
                            updateUserTag(tagId, true);
                        }
                    } else {
                        AppLogger.info(TAG, "file not exist, create it");
                        // A null result ends the confirm with no write and no message.
                        byte[] labelDataBytes = tagStore.createLabelBytes(inputTagText, null, (byte) 12);
                        if (labelDataBytes != null) {
                            pendingTagName = inputTagText;
                            // This local FileEntry shadows the static field and only carries the
                            // label bytes and request code for writeOneFileLabel.
                            Charger.FileEntry fileEntry = new Charger.FileEntry(chargerRequestCode);
                            fileEntry.setRequestCode(chargerRequestCode);
                            fileEntry.setRawData(labelDataBytes);
                            ChargerOperationCallback.CallbackWriteOneFileLabel writeFileLabelCallback = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                                @Override
                                public void onWriteOneFileLabel(Bundle data) {
                                    AppLogger.info(TAG, "write file label ok");
                                    // Only "RESULT_OK" goes on; the returned entry is put into
                                    // tagStore before onLabelWritten so that getMaxTagId sees its
                                    // id.
                                    if ("RESULT_OK".equals(data.getString("ACTION_RESULT"))) {
                                        Charger.FileLabelEntry fileLabelEntry = ((Charger.FileLabelEntry[]) data.getParcelableArray("RESULT_DATA"))[0];
                                        tagStore.addLabelEntry(fileLabelEntry);
                                        onLabelWritten(null);
                                    }
                                }
                            };
                            chargerOperationService.writeOneFileLabel(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, writeFileLabelCallback));
                        }
                    }
                }

            }

        }, getString(R.string.cancel), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Cancel drops both pending values so a later confirm starts clean.
                pendingTagName = "";
                inputTagText = "";
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, null, new DialogHelper.InputListener() {
            @Override
            public void onInput(String input) {
                inputTagText = input;
                AppLogger.debug(TAG, "length = " + inputTagText.length()+",bytes len = " + inputTagText.getBytes().length);
                // This check only warns while typing; onConfirm trims and checks the length again
                // before any write.
                if (inputTagText.getBytes().length > 24) {
                    DialogHelper.setProgress(inputTagText.length() - 1);
                    UiHelper.showWarningToast(activity, getString(R.string.over_tag_name_max_length));
                } else {
                    DialogHelper.setProgress(24);
                }
            }
        });
    }

    /**
     * Adds the view's unspecified-size measured width plus its left and right margins to
     * lineWidth. Once the sum passes the width left after commonTagsLayout's padding, it starts a
     * new row with this view alone. Example: 1080 px screen, padding 30 and 30, lineWidth 900,
     * view 150 gives 1050 > 1020, so row 2 begins with lineWidth 150. It returns false once a view
     * would open row 8, giving at most seven rows.
     */
    private boolean fitsOnLine(TextView textView) {
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The cast needs MarginLayoutParams from inflating against commonTagsLayout; other params
        // would throw.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView
                .getLayoutParams();
        int viewWidth = textView.getMeasuredWidth() + lp.leftMargin
                + lp.rightMargin;
        AppLogger.info(TAG, "viewWidth = " + viewWidth + ",startWidth = " + lineWidth);
        AppLogger.info(TAG, "displayWidth = " + displayWidth + ",paddingLeft = " + commonTagsLayout.getPaddingLeft() + ",paddingRight = " + commonTagsLayout.getPaddingRight());
        if ((lineWidth + viewWidth) > (displayWidth - commonTagsLayout.getPaddingLeft() - commonTagsLayout.getPaddingRight())) {
            lineCount++;
            lineWidth = viewWidth;
            AppLogger.info(TAG, "viewSize = " + lineCount);
            return lineCount < 8 ? true : false;
        } else {
            lineWidth += viewWidth;
            return true;
        }
    }

    /**
     * Reloads all user labels and adds them until the row limit is hit, then appends fixed labels
     * and re-enables clicks.
     */
    private void showCommonTags() {
        List<String> tempTags = new ArrayList<String>();
        commonTags = new String[]{};
        commonTagsLayout.removeAllViews();
        commonTags = tagStore.getUserLabels(fileEntry).toArray(new String[]{});
        for (String tag : commonTags) {
            TextView tagTextView = (TextView) layoutInflater.inflate(R.layout.common_tag_tv, commonTagsLayout, false);
            // Tags already on the file get the selected background and white text.
            if (userTagSet.contains(tag)) {
                //change to select mode
                tagTextView.setBackgroundResource(R.drawable.bg_common_tag_selected);
                tagTextView.setTextColor(Color.WHITE);
            } else {
                tagTextView.setBackgroundResource(R.drawable.bg_common_tag_normal);
                tagTextView.setTextColor(0xff1371d0);
            }
            tagTextView.setText(tag);
            // Captured as final so each listener keeps its own name after the loop moves on.
            final String tagName = tagTextView.getText().toString();
            tagTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!clickEnabled) {
                        return;
                    }
                    clickEnabled = false;
                    pendingTagName = tagName;
                    // Only adding is blocked at five tags: with five on the file, an unselected
                    // tag shows a warning, while a selected one goes on to be removed.
                    if (!userTagSet.contains(tagName) && fileTags.length >= 5) {
                        UiHelper.showWarningToast(activity, getString(R.string.max_user_label));
                        clickEnabled = true;
                        return;
                    }
                    // An existing label of user type is toggled directly. A missing name, or one
                    // held by a label of another type, gets a new user label written to the device
                    // first, then attached in onLabelWritten.
                    if (tagStore.labelExists(tagName)) {
                        long tagId = tagStore.getTagIdByLabel(tagName);
                        if (tagStore.getLabelTypeById(tagId) == FileLabelHandler.userType) {
                            // clickEnabled stays false here until onFilePropertyWritten or
                            // applyUserTag's unconnected branch sets it again.
                            applyUserTag(tagName, tagId);
                            return;
                        }
                    }
                    // Reached when the name has no label or its label is of another type.
                    byte[] labelDataBytes = tagStore.createLabelBytes(tagName, null, (byte) 12);
                    if (labelDataBytes != null) {
                        Charger.FileEntry fileEntry = new Charger.FileEntry(chargerRequestCode);
                        fileEntry.setRequestCode(chargerRequestCode);
                        fileEntry.setRawData(labelDataBytes);
                        ChargerOperationCallback.CallbackWriteOneFileLabel writeFileLabelCallback = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                            @Override
                            public void onWriteOneFileLabel(Bundle data) {
                                AppLogger.info(TAG, "write file label ok");
                                if ("RESULT_OK".equals(data.getString("ACTION_RESULT"))) {
                                    Charger.FileLabelEntry fileLabelEntry = ((Charger.FileLabelEntry[]) data.getParcelableArray("RESULT_DATA"))[0];
                                    tagStore.addLabelEntry(fileLabelEntry);
                                    onLabelWritten(null);
                                } else {
                                    // A failed label write re-enables clicks, since no property
                                    // write follows.
                                    clickEnabled = true;
                                }

                            }
                        };
                        chargerOperationService.writeOneFileLabel(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, writeFileLabelCallback));
                    } else {
                        clickEnabled = true;
                    }
                    AppLogger.info(TAG, "text clicked:tag is " + tagName);
                }
            });
            // The first tag that would open an eighth row ends the loop, so later tags are skipped
            // even if shorter; tempTags holds only the names shown.
            if (!fitsOnLine(tagTextView)) {
                break;
            } else {
                commonTagsLayout.addView(tagTextView);
                tempTags.add(tag);
            }
        }
        // Reset so the next pass, here or after a write, measures from the first row again.
        lineWidth = 0;
        lineCount = 1;

        addMissingFixedLabels(tempTags);
        clickEnabled = true;
    }

    /**
     * Appends the fixed labels not already shown. They are not measured, so they appear even past
     * the seven-row limit. Clicks behave as in showCommonTags.
     */
    private void addMissingFixedLabels(List<String> tempTags) {
        // tagStore chooses the fixed labels to add from the names actually shown.
        List<String> missingLabels = tagStore.getMissingFixedLabels(tempTags);
        for (String tag : missingLabels) {
            TextView tagTextView = (TextView) layoutInflater.inflate(R.layout.common_tag_tv, commonTagsLayout, false);
            if (userTagSet.contains(tag)) {
                //change to select mode
                tagTextView.setBackgroundResource(R.drawable.bg_common_tag_selected);
                tagTextView.setTextColor(Color.WHITE);
            } else {
                tagTextView.setBackgroundResource(R.drawable.bg_common_tag_normal);
                tagTextView.setTextColor(0xff1371d0);
            }
            tagTextView.setText(tag);
            final String tagName = tagTextView.getText().toString();
            tagTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!clickEnabled) {
                        return;
                    }
                    clickEnabled = false;
                    pendingTagName = tagName;
                    if (!userTagSet.contains(tagName) && fileTags.length >= 5) {
                        UiHelper.showWarningToast(activity, getString(R.string.max_user_label));

                        clickEnabled = true;
                        return;
                    }
                    if (tagStore.labelExists(tagName)) {
                        long tagId = tagStore.getTagIdByLabel(tagName);
                        if (tagStore.getLabelTypeById(tagId) == FileLabelHandler.userType) {
                            applyUserTag(tagName, tagId);
                            return;
                        }
                    }
                    byte[] labelDataBytes = tagStore.createLabelBytes(tagName, null, (byte) 12);
                    if (labelDataBytes != null) {
                        Charger.FileEntry fileEntry = new Charger.FileEntry(chargerRequestCode);
                        fileEntry.setRequestCode(chargerRequestCode);
                        fileEntry.setRawData(labelDataBytes);
                        ChargerOperationCallback.CallbackWriteOneFileLabel writeFileLabelCallback = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                            @Override
                            public void onWriteOneFileLabel(Bundle data) {
                                AppLogger.info(TAG, "write file label ok");
                                if ("RESULT_OK".equals(data.getString("ACTION_RESULT"))) {
                                    Charger.FileLabelEntry fileLabelEntry = ((Charger.FileLabelEntry[]) data.getParcelableArray("RESULT_DATA"))[0];
                                    tagStore.addLabelEntry(fileLabelEntry);
                                    onLabelWritten(null);
                                } else {
                                    clickEnabled = true;
                                }

                            }
                        };
                        chargerOperationService.writeOneFileLabel(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, writeFileLabelCallback));
                    } else {
                        clickEnabled = true;
                    }
                    AppLogger.info(TAG, "text clicked:tag is " + tagName);
                }
            });
            // Added without fitsOnLine, so lineWidth and lineCount stay at their reset values.
            commonTagsLayout.addView(tagTextView);
        }
    }

    /**
     * Runs after the device has stored a new label. It relies on that label having the highest id
     * in tagStore, because that id is what gets attached to the file. The name prepended to
     * commonTags lasts only until showCommonTags reloads the list.
     */
    private void onLabelWritten(String msg) {
        AppLogger.info(TAG, "write file label ok");

        // Arrays.asList is fixed-size, so it is copied into an ArrayList before the insert at
        // index 0.
        List<String> tempTags = new ArrayList<String>(Arrays.asList(commonTags));
        tempTags.add(0, pendingTagName);
        commonTags = tempTags.toArray(new String[]{});

        // attach the newly created label to the file
        updateUserTag(tagStore.getMaxTagId(), true);
    }

    /**
     * Toggles the named tag on fileEntry according to userTagSet, then writes the file property.
     * Only re-enables common tag clicks when the service is missing or not connected.
     */
    private void applyUserTag(String s, long id) {
        if (chargerOperationService != null && chargerOperationService.isConnected()) {
            // Snapshot of the id list, restored if the device rejects the write.
            final List<Long> previousTags = new ArrayList<Long>(fileEntry.getUserTags());
            //write to file property
            if (userTagSet.contains(s)) {
                //remove tag
                int index = 0;
                for (int i = 0; i < fileEntry.getUserTags().size(); i++) {
                    if (fileEntry.getUserTags().get(i).longValue() == id) {
                        index = i + 1;
                        break;
                    }
                }
                if (index != 0) {
                    // remove(int) removes by position, not by the Long value.
                    fileEntry.getUserTags().remove(index - 1);

                }
            } else {
                //add tag
                fileEntry.getUserTags().add(id);

            }
            fileEntry.setRequestCode(chargerRequestCode);
            ChargerOperationCallback.CallbackWriteFileProperty writeFileCallback = new ChargerOperationCallback.CallbackWriteFileProperty() {
                @Override
                public void onChargerWriteFileProperty(boolean result) {
                    AppLogger.info(TAG, "onReadFileLabel ");
                    // Rolling back keeps fileEntry's list matching what the device holds.
                    if (!result) {
                        fileEntry.getUserTags().clear();
                        fileEntry.getUserTags().addAll(previousTags);
                    }
                    onFilePropertyWritten(result);
                }
            };
            chargerOperationService.writeFileProperty(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_FILE_PROPERTY, writeFileCallback));
        } else {
            clickEnabled = true;
        }

    }

    /**
     * Adds or removes the id as the add flag says, without checking the service connection, then
     * writes the file property. A removal of an id not in the list returns before any write.
     */
    private void updateUserTag(long id, boolean add) {
        AppLogger.info(TAG, "handle user tag:id = " + id + ",add = " + add);
        final List<Long> previousTags = new ArrayList<Long>(fileEntry.getUserTags());
        if (!add) {
            //remove tag
            int index = 0;
            for (int i = 0; i < fileEntry.getUserTags().size(); i++) {
                if (fileEntry.getUserTags().get(i).longValue() == id) {
                    index = i + 1;
                    break;
                }
            }
            if (index != 0) {
                // A positional removal, found the same way as in applyUserTag.
                fileEntry.getUserTags().remove(index - 1);
            } else {
                //tag not exist
                return;
            }
        } else {
            //add tag
            fileEntry.getUserTags().add(id);

        }
        fileEntry.setRequestCode(chargerRequestCode);
        ChargerOperationCallback.CallbackWriteFileProperty writeFileCallback = new ChargerOperationCallback.CallbackWriteFileProperty() {
            @Override
            public void onChargerWriteFileProperty(boolean result) {
                AppLogger.info(TAG, "onReadFileLabel ");
                // Restores the snapshot so a failed write leaves the file's tag list as it was.
                if (!result) {
                    fileEntry.getUserTags().clear();
                    fileEntry.getUserTags().addAll(previousTags);
                }
                onFilePropertyWritten(result);
            }
        };
        chargerOperationService.writeFileProperty(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_FILE_PROPERTY, writeFileCallback));
    }

    /**
     * Called after a property write. Rebuilds the views in the current mode; in normal mode this
     * also re-enables common tag clicks through showCommonTags.
     */
    protected void onFilePropertyWritten(boolean result) {
        AppLogger.info(TAG, "write file property ok");
        if (result) {
            // Flips membership: a name present is removed and a missing one is added, so
            // pendingTagName must name the tag just written.
            if (userTagSet.contains(pendingTagName)) {
                userTagSet.remove(pendingTagName);
            } else {
                userTagSet.add(pendingTagName);
            }
            // In normal mode both areas are rebuilt; in edit mode only the file tags are redrawn,
            // so the greyed common tags stay as they are.
            if (!editMode) {
                commonTagsLayout.removeAllViews();
                showCommonTags();
                addTagsLayout.removeAllViews();
                refreshFileTags(false);
            } else {
                addTagsLayout.removeAllViews();
                refreshFileTags(true);
            }
        } else {
            // On failure nothing is redrawn and clicks are allowed again.
            clickEnabled = true;
        }
    }

    private void toggleEditMode() {
        if (editMode) {
            exitEditMode();
        } else {
            enterEditMode();
        }

    }

    final void exitEditMode() {
        editMode = false;
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);

        // showCommonTags reloads names from tagStore, which drops any names onLabelWritten had
        // prepended.
        showCommonTags();
        refreshFileTags(false);
    }

    final void enterEditMode() {
        editMode = true;
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
        // In edit mode this button reads "confirm", and its listener from initViews leaves edit
        // mode.
        button_cancel.setText(R.string.confirm);
        setSelectedText(getString(R.string.tag));

        // Common tags are greyed and get no listeners, so edit mode only allows removals from the
        // file tag area.
        showCommonTagsDisabled();
        refreshFileTags(true);

    }

    /**
     * Draws every name in commonTags with no row limit; fixed labels that addMissingFixedLabels
     * added are left out unless they are also in commonTags.
     */
    private void showCommonTagsDisabled() {
        commonTagsLayout.removeAllViews();
        for (String tag : commonTags) {
            TextView tagTextView = (TextView) layoutInflater.inflate(R.layout.common_tag_tv, commonTagsLayout, false);
            tagTextView.setBackgroundResource(R.drawable.bg_common_tag_edit);
            tagTextView.setTextColor(0xffcccccc);
            tagTextView.setText(tag);
            commonTagsLayout.addView(tagTextView);
        }
    }

    /**
     * Set by the caller before launch and shared by all instances; its user tag list is changed in
     * place and rolled back after a failed write.
     */
    public static Charger.FileEntry fileEntry;
}
