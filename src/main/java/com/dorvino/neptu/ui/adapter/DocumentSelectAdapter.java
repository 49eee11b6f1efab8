/*
 * Backs a document picker that shows either the local documents of the CategoryManager document
 * category (listType 0) or the cloud entries of the SyncHandler one (any other listType). Rows use
 * a grid or a list layout, chosen by displayMode. The constructor fills one of fileList and
 * cloudItems and leaves the other null, and getCount, getItem, getItems and the check box listener
 * all branch on which one is set. Checking a local file updates its FileModel and reports +1 or -1
 * to the hosting backup activity. Checking a cloud entry only updates the CloudItem.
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
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.backup.ActivityBackupDoc;
import com.dorvino.neptu.ui.backup.ActivityBackupDocAdd;
import common.util.sortlist.AppLogger;

import java.util.LinkedList;
import java.util.List;

public class DocumentSelectAdapter extends BaseAdapter {

    /**
     * 0 means local files; reloadFileList acts only for 1; rows get a check box for 0 or 2.
     */
    private int listType;
    /**
     * 0 inflates the grid row layout and 1 the list row layout; the value is also passed to
     * FileItem.getFileIcon.
     */
    public int displayMode;
    private WpsDocCategory docCategory;
    private List<FileModel> fileList;
    protected LinkedList<CloudItem> cloudItems;
    /**
     * Only stored and redrawn by setSelectAll; the flags on the items themselves are set by
     * selectAllItems.
     */
    public boolean selectAll;
    private Activity activity;

    /**
     * Passed to readFileEntriesToCurrentList on reload, or -1 when the caller said there is no
     * entry type.
     */
    int fileEntryType;

    public DocumentSelectAdapter(int listType,Activity activity,String keyword,int fileEntryType,boolean hasFileEntryType){
        this.listType=listType;
        if (hasFileEntryType){
            this.fileEntryType=fileEntryType;
        }else {
            this.fileEntryType=-1;
        }

        if (listType==0){
            // Local mode: the category's document list is used directly and cloudItems stays null.
            docCategory = (WpsDocCategory) CategoryManager.getInstance().getCategory(CategoryCode.DOCUMENT);
            fileList=docCategory.getDocList();
            cloudItems=null;
        }else {
            docCategory = (WpsDocCategory) SyncHandler.getInstance().getCategory(CategoryCode.DOCUMENT);
            docCategory.resetListChangedStatus();
            // A null keyword takes the full cloud list; any non-null keyword goes through
            // getKeywordChildItems.
            cloudItems = keyword == null ? docCategory.getCloudItems() : docCategory.getKeywordChildItems(keyword);
            fileList=null;
        }

        this.activity=activity;
    }

    /**
     * Only changes how getView reads and marks rows; which list backs the adapter stays as the
     * constructor set it.
     */
    public final void setListType(int listType){
        this.listType=listType;
        notifyDataSetChanged();
    }

    public final void setDisplayMode(int displayMode){
        this.displayMode = displayMode;
        notifyDataSetChanged();
    }

    public final void setSelectAll(boolean selectAll){
        this.selectAll=selectAll;
        notifyDataSetChanged();
    }

    public final int getDisplayMode(){
        return displayMode;
    }

    /**
     * Returns whichever list the constructor filled, the local one cast to LinkedList, or null if
     * neither is set.
     */
    public LinkedList<? extends Object> getItems() {
        if (fileList!=null){
            return (LinkedList) fileList;
        }else if (cloudItems!=null){
            return cloudItems;
        }else {
            return null;
        }
    }

    /**
     * Does not redraw; callers need notifyDataSetChanged afterwards.
     */
    public void setCloudItems(LinkedList<CloudItem> cloudItems){
        this.cloudItems=cloudItems;
    }

    /**
     * Only listType 1 rereads the category's file entries for fileEntryType and takes its fresh
     * cloud list; nothing is redrawn here, so the caller must notify.
     */
    public void reloadFileList(int listType){
        if (listType == 1){
            docCategory.resetListChangedStatus();
            docCategory.readFileEntriesToCurrentList(fileEntryType);
            this.cloudItems=docCategory.getCloudItems();
            AppLogger.debug("AdapterDoc","onFileListChanged:mCloudItems size = "+cloudItems.size());
        }
    }

    /**
     * Only cloud items get the flag; in local mode, where cloudItems is null, this just redraws.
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
        // Rows are not recycled for display mode 0 or 1: a fresh view is inflated on every call,
        // so no holder or listener carries over from another row.
        View view = arg1;


        switch (displayMode) {
            case 0:
                LayoutInflater inflater0 = LayoutInflater.from(activity);
                view = inflater0.inflate(R.layout.item_file_grid_select, null);
                break;
            case 1:
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(R.layout.item_file_list_select, null);
                break;

            default:
                break;
        }

        // The holder is built and stored each time because the view is new.
        DocumentViewHolder viewHolder = new DocumentViewHolder();
        viewHolder.nameView = (TextView) view
                .findViewById(R.id.text_name);

        viewHolder.checkBox= (CheckBox) view.findViewById(R.id.check_select);

        viewHolder.iconView = (ImageView) view
                .findViewById(R.id.image_icon);
        view.setTag(viewHolder);

        String name = null;
        boolean isSelected=false;

        // listType 0 reads a FileModel and any other value a CloudItem; the cast must match the
        // list the constructor chose.
        if (listType == 0){
            FileModel fileModel = (FileModel) getItem(position);
            name = fileModel.getName();
            isSelected=fileModel.isSelected();
        }else {
            CloudItem cloudItem = (CloudItem) getItem(position);
            isSelected=cloudItem.isSelected();
            name = cloudItem.getName();
        }

        viewHolder.nameView.setText(name);

        // The icon depends on both the name and displayMode; a name that maps to the generic
        // others icon is shown with the doc icon instead.
        int fileTypeIcon = FileItem.getFileIcon(name, displayMode);

        if (fileTypeIcon == R.mipmap.others) {
            fileTypeIcon = R.mipmap.doc;
        }

        viewHolder.iconView.setImageResource(fileTypeIcon);

        if (listType == 0||listType == 2){
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The box ignores direct taps; its state changes only through setChecked calls made
            // after this bind, which fire the listener below.
            viewHolder.checkBox.setClickable(false);
            if (listType == 0){
                viewHolder.checkBox.setChecked(isSelected);
            }

            if (listType == 2){
                viewHolder.checkBox.setChecked(isSelected);
            }

            // Attached after setChecked, so binding the row does not fire it.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppLogger.info("AdapterDoc","set checkout doc list exist ="+(fileList!=null)+" position "+position+" ischecked "+isChecked);
                    // Local mode: the host must be ActivityBackupDoc or ActivityBackupDocAdd,
                    // since any other activity reaches the second cast; it gets +1 for checked and
                    // -1 for unchecked.
                    if (fileList!=null){
                        FileModel fileModel = (FileModel) getItem(position);
                        fileModel.setSelected(isChecked);
                        if (activity instanceof ActivityBackupDoc) {
                            (( ActivityBackupDoc) activity).onCheckedStatusChanged(isChecked?1:-1, fileModel);
                        } else {
                            (( ActivityBackupDocAdd)activity).onCheckedStatusChanged(isChecked?1:-1, fileModel);
                        }

                    }else {
                        // Cloud mode only flags the item; no activity is notified.
                        CloudItem cloudItem = (CloudItem) getItem(position);
                        cloudItem.setSelected(isChecked);
                    }
                }
            });
        }else {
            // INVISIBLE rather than GONE keeps the space the box takes in the layout.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    class DocumentViewHolder {
        TextView nameView;
        CheckBox checkBox;
        ImageView iconView;

    }
}
