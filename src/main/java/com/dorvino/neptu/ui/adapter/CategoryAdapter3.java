/*
 * Lists sync categories in one of several display modes held in the public mode field. Mode 0
 * shows a checkbox per category for choosing what to back up, mode 1 picks each row's layout from
 * the category's backup status, and other modes pick it from the scan status. getView decides
 * whether a recycled row can be reused and inflates a layout for the mode and status if not. It
 * then fills the name and icon through bindView and sets the mode's count text. A checkbox change
 * updates the SyncCategory, is passed to CategoryHandler, and makes the host activity refresh its
 * selected-size text.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter3 extends BaseAdapter{

    private List<SyncCategory> categories;
    private Activity activity;
    /**
     * Public, so it can be read or written directly; setMode also redraws the list. getView treats
     * the values 0, 1 and 3 specially.
     */
    public int mode;

    public CategoryAdapter3(Activity activity, List<SyncCategory> categories) {
        this.activity = activity;
        this.categories = categories;
        // Configures the shared Universal Image Loader singleton with debug logging, once per
        // adapter constructed.
        initImageLoader(activity);
    }

    final void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Sets only the in-memory flags and redraws; CategoryHandler is not called here, unlike in the
     * checkbox listener.
     */
    public final void selectAll(boolean selected) {
        if (null != categories && 0 < categories.size()) {
            for (int i = 0; i < categories.size(); i++) {
                categories.get(i).setSelected(selected);
            }
        }

        notifyDataSetChanged();
    }

    public final void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public final int getMode() {
        return this.mode;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    public SyncCategory getCategory(int position) {
        return categories.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SyncCategory category = getCategory(position);
        CategoryViewHolder viewHolder = null;

        if (null != convertView) {
            viewHolder = (CategoryViewHolder) convertView.getTag();
            // reuse only when the recycled view was built for the same mode and status
            boolean reusable = viewHolder.viewMode == mode
                    && (mode == 0
                    || (mode == 1 && viewHolder.backupStatus == category.getBackupStatus())
                    || (mode == 3 && viewHolder.scanStatus == category.getScanStatus()));
            // Dropping both forces a new holder and a new inflation below. For example, a row
            // built while a category was Waiting is discarded once its backup status becomes
            // Running, since each status has its own layout. Modes other than 0, 1 and 3 never
            // pass this test, so they always inflate.
            if (!reusable) {
                viewHolder = null;
                convertView = null;
            }
        }

        if (null == viewHolder) {
            viewHolder = new CategoryViewHolder();
        }

        // Maps each run status to the row layout for it and is filled per branch. A status with no
        // entry makes map.get return null, which cannot be unboxed into the layout id that inflate
        // needs.
        Map<RunStatus, Integer> map = new HashMap<RunStatus, Integer>();
        if (mode == 0) {
            if (null == convertView) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_backup_select, null);
                convertView.setTag(viewHolder);
            }

            // bindView looks the child views up again on every call, so a reused row still gets
            // current references.
            this.bindView(convertView, viewHolder, category.getName(), ResourceIds.categoryIcons[categoryIconIndex(category)]);

            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            // The old listener is detached before setChecked, so restoring the state does not fire
            // a listener from an earlier binding that captured another position.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(category.isSelected());
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the category by the captured position and stores the choice through
                    // CategoryHandler. The host activity must be an ActivityBackupHome for the
                    // cast below to work.
                    SyncCategory category = categories.get(position);
                    category.setSelected(isChecked);
                    CategoryHandler.setCategorySelected(category, isChecked);
                    ((ActivityBackupHome) activity).updateTextForSelectedSize();
                }
            });
        } else if (mode == 1) {
            map.put(RunStatus.Waiting, R.layout.item_backup_waiting);
            map.put(RunStatus.Running, R.layout.item_backup_working);
            map.put(RunStatus.Completion, R.layout.item_backup_done);
            if (null == convertView) {
                RunStatus status = category.getBackupStatus();
                convertView = LayoutInflater.from(activity).inflate(map.get(status), null);
                convertView.setTag(viewHolder);

            }

            this.bindView(convertView, viewHolder, category.getName(), ResourceIds.categoryIcons[categoryIconIndex(category)]);

            // Recorded so the reuse test can compare it with the category's status on the next
            // bind.
            viewHolder.backupStatus = category.getBackupStatus();
        } else {
            map.put(RunStatus.Waiting, R.layout.item_backup_scan_waiting);
            map.put(RunStatus.Running, R.layout.item_backup_working);
            map.put(RunStatus.Completion, R.layout.item_backup_done);
            if (null == convertView) {
                RunStatus status = category.getScanStatus();
                convertView = LayoutInflater.from(activity).inflate(map.get(status), null);
                convertView.setTag(viewHolder);
            }

            this.bindView(convertView, viewHolder, category.getName(), ResourceIds.categoryIcons[categoryIconIndex(category)]);

            viewHolder.scanStatus = category.getScanStatus();
        }

        // Text per mode: mode 3 shows the scanning count. Mode 0 shows the selected count when the
        // category is selected and its total count otherwise. Other modes show sync count over
        // backup count, e.g. 3/10.
        if (3 == mode) {
            viewHolder.infoText.setText(String.valueOf(category.getCountScanning()));
        } else if (mode == 0) {
            viewHolder.infoText.setText(String.valueOf(category.isSelected() ? category.getSelectedCount() : category.getCount()));
        } else {
            viewHolder.infoText.setText("" + String.valueOf(category.getSyncCount()) + "/" + String.valueOf(category.getBackupCount()));
        }

        return convertView;
    }

    /**
     * Refreshes the holder's view references from convertView and stamps it with the current mode
     * for the reuse test. Sets the name from a string resource id and the icon from a drawable id.
     */
    private void bindView(View convertView, CategoryViewHolder viewHolder, int name, int resId) {
        viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
        viewHolder.infoText = (TextView) convertView.findViewById(R.id.text_info);
        viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.icon_menu);
        viewHolder.viewMode = mode;

        viewHolder.nameText.setText(name);
        viewHolder.iconImage.setImageResource(resId);
    }

    /**
     * Maps the category's code to its slot in ResourceIds.categoryIcons, e.g. PHOTO to 3. The map
     * is rebuilt on every call. A code outside the eight listed gives null, and unboxing that into
     * index throws NullPointerException.
     */
    private int categoryIconIndex(SyncCategory category) {
        int index = 0;

        HashMap<Integer, Integer> categoryIndex = new HashMap<Integer, Integer>() {
            {
                //@formatter:off
                put(CategoryCode.CONTACTS.getCode(), 0);
                put(CategoryCode.SMS.getCode(), 1);
                put(CategoryCode.CALL_LOG.getCode(), 2);
                put(CategoryCode.PHOTO.getCode(), 3);
                put(CategoryCode.AUDIO.getCode(), 4);
                put(CategoryCode.VIDEO.getCode(), 5);
                put(CategoryCode.DOCUMENT.getCode(), 6);
                put(CategoryCode.FILE.getCode(), 7);
                //@formatter:on
            }
        };

        index = categoryIndex.get(category.getCategory().getCode());
        return index;
    }

    /**
     * Row state kept in the view's tag: child view references plus the mode and status the row was
     * inflated for.
     */
    class CategoryViewHolder {
        TextView nameText;
        TextView infoText;
        CheckBox checkBox;
        ImageView iconImage;
        int viewMode;
        RunStatus scanStatus;
        RunStatus backupStatus;
    }

}
