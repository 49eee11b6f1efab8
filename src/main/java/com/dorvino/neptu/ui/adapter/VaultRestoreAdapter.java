/*
 * Shows restore progress for each category that has at least one checked entry. The categories
 * come from SyncHandler.categories. Each getCount call rebuilds categoryIndexMap from row position
 * to category index. getCategoryAt, getView and the icon lookup all depend on that map matching
 * the current data. A row's layout depends on the category's recover status, and a recycled row is
 * re-inflated whenever its stored status differs.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.backup.SyncHandler;

import common.util.sortlist.AppLogger;

import java.util.HashMap;
import java.util.List;

public class VaultRestoreAdapter extends BaseAdapter{
    List<SyncCategory> categories;
    private Activity context;
    public int displayMode;
    /**
     * Row position to index in categories. It is rewritten on each getCount call, and stale higher
     * entries remain but are not reached.
     */
    private HashMap<Integer, Integer> categoryIndexMap=new HashMap<>();

    public VaultRestoreAdapter(Activity context){
        this.context=context;
        // Keeps the list object SyncHandler.categories refers to at construction, so later edits
        // to that list appear on refresh but a later reassignment of the field does not.
        categories=SyncHandler.categories;
        displayMode=2;
    }

    @Override
    public int getCount() {
        int validCount=0;
        // Example: checked counts [3,0,1] map row 0→0 and row 1→2, and getCount returns 2.
        for (int index=0;index<categories.size();index++){
            SyncCategory category=categories.get(index);
            int checkedCount=category.getCheckedCount();
            if (checkedCount>0) {
                validCount++;
                categoryIndexMap.put(validCount-1, index);
            }
        }
        return validCount;
    }

    @Override
    public Object getItem(int position) {
        return getCategoryAt(position);
    }

    public SyncCategory getCategoryAt(int position){
        // The position must be one the last getCount mapped; an absent key yields null, which
        // cannot unbox to int.
        int realIndex=categoryIndexMap.get(position);
        return categories.get(realIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SyncCategory category=getCategoryAt(position);
        RestoreViewHolder holder;
        // Waiting, running and done rows use different layouts, so a recycled view whose stored
        // status differs is replaced instead of rebound.
        if (convertView==null || category.getRecoverStatus()!=((RestoreViewHolder)convertView.getTag()).status) {
            holder = new RestoreViewHolder();
            switch (category.getRecoverStatus()) {
                case Waiting:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_vault_restore_waiting, null);
                    break;
                case Running:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_vault_restore_working, null);
                    // Only the running layout has a progress bar; in the other holders it stays
                    // null.
                    holder.progressBar =(ProgressBar) convertView.findViewById(R.id.progress_working);
                    break;
                case Completion:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_vault_restore_done, null);
                    break;
                default:
                    convertView = null;
                    break;
            }
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.infoText = (TextView) convertView.findViewById(R.id.text_info);
            holder.menuIcon = (ImageView) convertView.findViewById(R.id.icon_menu);
            holder.status=category.getRecoverStatus();
            convertView.setTag(holder);
        } else {
            holder = (RestoreViewHolder) convertView.getTag();
        }

        if (category.getCategory()== CategoryCode.FILE)
            holder.nameText.setText(R.string.others);
        else
            holder.nameText.setText(category.getName());
        AppLogger.debug("AdapterVaultRestoring","sync count:"+category.getSyncCount()+"total:"+category.getDownloadCount());
        // The text reads synced over total, e.g. "4/10"; PIM categories use their backup count as
        // the total and others their download count.
        holder.infoText.setText(String.valueOf(category.getSyncCount())+"/"+String.valueOf(category.isPimCategory()?category.getBackupCount():category.getDownloadCount()));
        // The icon uses the category's index in the full list, so ResourceIds.categoryIcons must
        // be ordered like SyncHandler.categories.
        holder.menuIcon.setImageResource(ResourceIds.categoryIcons[categoryIndexMap.get(position)]);
        return convertView;
    }

    class RestoreViewHolder{
        TextView nameText;
        ImageView menuIcon;
        TextView infoText;
        ProgressBar progressBar;
        RunStatus status;
    }
}
