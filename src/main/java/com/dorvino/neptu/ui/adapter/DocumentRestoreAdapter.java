/*
 * Lists the cloud document entries of the document category held by SyncHandler, one row per
 * CloudItem with a name, a file-type icon and, in mode 0, a working check box. Selection lives on
 * the CloudItem objects themselves. Both selectAllItems and the per-row check box call setSelected
 * on them. Each single box change is also reported to the hosting ActivityDocRestore, with +1 for
 * checked and -1 for unchecked. refreshCloudItems can swap the rows back to the full cloud list
 * before redrawing.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.vault.ActivityDocRestore;

import java.util.LinkedList;
import java.util.List;

public class DocumentRestoreAdapter extends BaseAdapter {

    /**
     * Zero turns on the check box handling in getView; with any other value the box gets no
     * listener and no checked state from this adapter.
     */
    private int mode;
    private WpsDocCategory docCategory;
    private List<FileModel> fileList;
    /**
     * Either the category's full cloud list or, when a keyword was given, the list
     * getKeywordChildItems returns for it; the rows and the selection flags both come from this
     * list.
     */
    protected LinkedList<CloudItem> cloudItems;
    private Activity activity;

    public DocumentRestoreAdapter(int mode, Activity activity, String keyword){
        this.mode = mode;
        docCategory = (WpsDocCategory) SyncHandler.getInstance().getCategory(CategoryCode.DOCUMENT);
        docCategory.resetListChangedStatus();
        // A null keyword selects the full cloud list; any non-null keyword, even an empty one,
        // goes through getKeywordChildItems.
        cloudItems = keyword == null ? docCategory.getCloudItems() : docCategory.getKeywordChildItems(keyword);

        this.activity=activity;
    }

    /**
     * Only listType 1 replaces the rows with the full cloud list, dropping any keyword list; every
     * call still redraws, so other values just rebind the current list.
     */
    public void refreshCloudItems(int listType){
        if (listType == 1){
            this.cloudItems=docCategory.getCloudItems();
        }
        notifyDataSetChanged();
    }

    /**
     * Writes the flag into every CloudItem, so the state outlives view recycling; unlike a single
     * box change, the activity is not notified here.
     */
    public final void selectAllItems(boolean selectAll) {

        if (cloudItems != null &&  cloudItems != null) {
            if (cloudItems.size() > 0) {
                for (int i = 0; i < cloudItems.size(); i++) {
                    cloudItems.get(i).setSelected(selectAll);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With fileList null the count and items come from cloudItems, which must then be
        // non-null.
        return fileList == null ? cloudItems.size() : fileList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return fileList == null ? cloudItems.get(arg0)
                : fileList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View arg1, ViewGroup arg2) {
        View view = null;

        RestoreViewHolder viewHolder;

        // A recycled row already carries its RestoreViewHolder as tag, so the view lookups run
        // only once per inflated row.
        if (arg1 != null) {
            view = arg1;
            viewHolder = (RestoreViewHolder) view.getTag();
        } else {
            LayoutInflater inflater0 = LayoutInflater.from(activity);
            view = inflater0.inflate(R.layout.item_menu_audio, null);
            viewHolder= new RestoreViewHolder();
            viewHolder.nameView = (TextView) view
                    .findViewById(R.id.text_name);

            viewHolder.checkBox= (CheckBox) view.findViewById(R.id.check_select);

            viewHolder.iconView = (ImageView) view
                    .findViewById(R.id.icon_menu);
            view.setTag(viewHolder);
        }



        // The cast assumes getItem took the cloudItems branch.
        CloudItem cloudItem = (CloudItem) getItem(position);

        boolean isSelected=cloudItem.isSelected();

        String name = cloudItem.getName();

        viewHolder.nameView.setText(name);

        // The second argument is fixed at 1 here; a name that maps to the generic others icon gets
        // the doc icon instead.
        int fileTypeIcon = FileItem.getFileIcon(name, 1);

        if (fileTypeIcon == R.mipmap.others) {
            fileTypeIcon = R.mipmap.doc;
        }

        viewHolder.iconView.setImageResource(fileTypeIcon);

        if (mode==0){
            // The old listener is removed first because a recycled box still holds the listener of
            // its previous row; setChecked would otherwise fire it, changing that row's item and
            // notifying the activity.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(isSelected);
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Looks the item up by the position captured when this row was bound.
                        CloudItem cloudItem = cloudItems.get(position) ;
                        cloudItem.setSelected(isChecked);
                        ( (ActivityDocRestore)activity).onCloudItemCheckedStatusChanged(isChecked?1:-1, cloudItem);

                }
            });
        }


        return view;
    }

    class RestoreViewHolder {
        TextView nameView;
        CheckBox checkBox;
        ImageView iconView;

    }
}
