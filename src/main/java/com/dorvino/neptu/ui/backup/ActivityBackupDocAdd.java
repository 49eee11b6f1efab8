/*
 * Lets the user choose documents for the backup from the document category. On create it reads an
 * optional requestCode extra, clears the category's checked and all-files flags, and builds a
 * DocumentSelectAdapter once the background scan has finished. A tap flips one file's selected
 * flag and moves the category's selected count and size by that file. The title button selects or
 * clears all. Confirm copies the selected count, size and flag into the checked fields, setting
 * RESULT_OK only for a nonzero requestCode; the left title button and back clear the selection
 * instead.
 */
package com.dorvino.neptu.ui.backup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.DocumentSelectAdapter;
import com.dorvino.neptu.util.DialogHelper;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

public class ActivityBackupDocAdd extends ActivityBase implements DataChangeListener {

    ListView listView;

    DocumentSelectAdapter adapter;
    Button okButton;
    LinearLayout settingLayout;
    TextView selectedText;
    private WpsDocCategory docCategory;


    /**
     * Stays 0 when no extra is passed; confirm sets a result only when it is nonzero.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug("ActivityBackupDocAdd", "onCreate");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            requestCode = extras.getInt("requestCode", 0);
        }

        // Must be assigned before initViews, which reads the category's selected size to fill the
        // size label.
        docCategory = (WpsDocCategory) CategoryManager.getInstance().getCategory(CategoryCode.DOCUMENT);
        docCategory.setChecked(false);
        docCategory.setAllFilesSelected(false);

        setContentView(R.layout.backup_audio_menu);

        initViews();
        initTitleViews();

        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();

            }
        });
        AppLogger.info("ActivityBackupDocAdd", "set button click listener");
        setTitle(getString(R.string.document_on_phone));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the left button drops the pending selection but leaves the
                // checked fields alone, so choices confirmed earlier survive.
                ActivityBackupDocAdd.this.docCategory.setSelectedCount(0);

                ActivityBackupDocAdd.this.docCategory.setSelectedSize(0);
                ActivityBackupDocAdd.this.docCategory.setAllFilesSelected(false);

                ActivityBackupDocAdd.this.docCategory.setSelected(false);
                finish();
            }
        });

        // Builds the list now if the scan has ended; otherwise it shows loading and waits as the
        // scan listener.
        if (backgroundScanService.isScanFinished()) {
            onScanCompleted();
        } else {
            DialogHelper.showLoading(activity);
            backgroundScanService.setScanListener(this);
        }
    }

    @Override
    public void onScanCompleted() {
        DialogHelper.dismissLoading();
        setupAdapter();
    }

    private void setupAdapter() {

        // The adapter is built only once, so a second scan callback does not reset the list.
        if (adapter == null) {
            adapter = new DocumentSelectAdapter(0, activity, null, 0, false);
            adapter.setDisplayMode(1);
            // The initial select-all follows the checked flag, which onCreate has just cleared.
            boolean is_all_be_selected = docCategory.isChecked();
            adapter.selectAllItems(is_all_be_selected);
            setButtonTitleRightStatus(is_all_be_selected);

            listView.setAdapter(adapter);
        }
    }

    final void toggleSelectAll() {
        boolean isCurrentAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(isCurrentAll ? R.string.cancel_select_all : R.string.select_all));
        // Select-all sends the adapter's row count, and onCheckedStatusChanged turns on all-files
        // only if that equals the category count.
        onCheckedStatusChanged(isCurrentAll ? adapter.getCount() : 0, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back clears the selection through the absolute path with 0, which zeroes the
                // count and size and unselects every row.
                onCheckedStatusChanged(0, null);
                return super.onKeyDown(keyCode, event);
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    final void initViews() {

        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(confirmClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        okButton.setText(getString(R.string.confirm));
        settingLayout.setOnClickListener(confirmClickListener);
        selectedText = (TextView) findViewById(R.id.text_selected);
        if (selectedText != null) {
            String selectedSize = StorageUtils.formatGigabytes(docCategory.getSelectedSize());
            selectedText.setText("(" + selectedSize + ")");
        }

        listView = (ListView) findViewById(R.id.list_main);
        listView.setOnItemClickListener(new DocItemClickListener());
        listView.setDividerHeight(0);
    }

    class DocItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            FileModel docModel1 = (FileModel) adapter.getItem(position);
            FileModel docModel2 = (FileModel) adapter.getItem(position);


            // Flips the tapped file's selected flag; the new value decides whether the delta
            // reported is +1 or -1.
            docModel2.setSelected(!docModel2.isSelected());
            docModel1.setSelected(docModel2.isSelected());


            ActivityBackupDocAdd.this.onCheckedStatusChanged(docModel2.isSelected() ? 1 : -1, docModel2);
            adapter.notifyDataSetChanged();
        }
    }


    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Confirm copies count, flag and size from the selected fields into the checked
            // fields.
            docCategory.setCheckedCount(docCategory.getSelectedCount());
            AppLogger.info("ActivityBackupDocAdd", "music checked count  = " + docCategory.getCheckedCount());

            docCategory.setChecked(docCategory.isSelected());
            docCategory.setCheckedSize(docCategory.getSelectedSize());


            AppLogger.debug("ActivityBackupDocAdd", "set result:" + RESULT_OK);
            if (requestCode != 0) {
                setResult(RESULT_OK);
            }
            ActivityBackupDocAdd.this.finish();
        }
    };

    /**
     * A null model means cnt is an absolute count (0 or the total). A model means cnt is a +1 or
     * -1 delta for that file.
     */
    public void onCheckedStatusChanged(int cnt, FileModel mUrlModel) {
        boolean is_select_all;

        int currentCnt = docCategory.getSelectedCount();
        AppLogger.info("ActivityBackupDocAdd", "before cnt:" + currentCnt + ",cnt:" + cnt);

        if (mUrlModel == null) {
            is_select_all = cnt == docCategory.getCount();

            docCategory.setSelectedCount(cnt);
            docCategory.setSelectedSize(cnt == 0 ? 0 : docCategory.getSize());
            docCategory.setAllFilesSelected(is_select_all);
            adapter.selectAllItems(is_select_all);
            adapter.notifyDataSetChanged();
        } else {
            currentCnt += cnt;
            long size = docCategory.getSelectedSize();

            // The selected size moves by the file's own size: deselecting a 2 MB file lowers it by
            // 2 MB.
            if (cnt > 0)
                docCategory.setSelectedSize(size + mUrlModel.getSize());
            else
                docCategory.setSelectedSize(size - mUrlModel.getSize());

            docCategory.setSelectedCount(currentCnt);

            AppLogger.debug("ActivityBackupDocAdd", "current cnt:" + currentCnt);

        }
        // The category is selected whenever at least one document is selected.
        docCategory.setSelected(docCategory.getSelectedCount() > 0);
        AppLogger.info("ActivityBackupDocAdd", "select cnt:" + docCategory.getSelectedCount());

        if (selectedText != null) {
            String selectedSize = StorageUtils.formatGigabytes(docCategory.getSelectedSize());
            selectedText.setText("(" + selectedSize + ")");
        }
    }

    @Override
    public void onDataChanged() {

    }
}
