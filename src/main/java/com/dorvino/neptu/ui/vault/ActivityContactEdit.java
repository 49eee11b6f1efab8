/*
 * Edits a list of label-and-value entries for one contact; the caller puts the contact's name and
 * entries in the static CONTACT_NAME and listData before starting the activity. The list shows
 * listData through a ContactEditAdapter. The add button opens a dialog listing the labels in
 * LABEL_CONTACT, and picking one appends an entry with that label and an empty value. Leaving by
 * the title button or the back key calls commit, which hides the keyboard.
 */
package com.dorvino.neptu.ui.vault;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.Setting;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ContactEditAdapter;

import common.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityContactEdit extends ActivityBase 
{
	ListView listView;
	ContactEditAdapter adapter;
	/**
	 * Shown as the title; set by the caller before launch.
	 */
	public static String CONTACT_NAME ="";
	/**
	 * Shared with the caller; the adapter is built over this list.
	 */
	public static ArrayList<Setting> listData;
    Dialog labelDialog;
    List<Map<String, Object>> labelData;
    /**
     * Label string resources. Dialog rows are built in this order, so a clicked index maps
     * straight back here.
     */
    public static int[] LABEL_CONTACT = new int[]{
    	R.string.label_home,
    	R.string.mobile_phone,
    	R.string.label_work,
    	R.string.label_email
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);
		initViews();
		initTitleViews();
        setTitle(CONTACT_NAME);
		setButtonTitleLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
				finish();
			}
		});
		
        setButtonTitleRightImageClick(R.drawable.button_add, new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	showLabelPicker();
            }
        });
      
	}
	
    final void showLabelPicker() 
    {
    	// A new dialog and label list are built on each tap of the add button.
    	labelDialog = new Dialog(activity);
    	labelDialog.setContentView(R.layout.vault_contact_add);
        labelDialog.setTitle(getString(R.string.text_select_label));
        ListView listSelect = (ListView) labelDialog.findViewById(R.id.list_main);
        labelData = new ArrayList<Map<String,Object>>();
        for(int i=0; i<LABEL_CONTACT.length; i++) 
        {
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("name", getString(LABEL_CONTACT[i]));
        	labelData.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(activity, labelData, R.layout.item_contact_label, new String[] { "name" }, new int[] { R.id.text_name });
        listSelect.setAdapter(adapter);
        listSelect.setOnItemClickListener(new LabelItemClickListener());
        labelDialog.show();
    }

    class LabelItemClickListener implements AdapterView.OnItemClickListener 
    {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) 
        {
        	labelDialog.dismiss();
        	// index is the dialog row, in the same order as LABEL_CONTACT. The new entry's key is
        	// the label text and its value starts empty.
        	String name = getString(LABEL_CONTACT[index]);
        	Setting setting = new Setting();
        	setting.key = name;
        	setting.value = "";
        	adapter.addItem(setting);
        }
    }
    
    public final void commit()
    {
    	// Hiding the keyboard here runs before the screen closes, whether by the title button or
    	// the back key.
    	CommonUtils.hideKeyboard(activity, listView);
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK) 
        {
        	commit();
        }
        return super.onKeyDown(keyCode, event);
    }

    final void initViews()
    {
        listView = (ListView) findViewById(R.id.list_main);
        // The adapter is created once, over listData.
        if (adapter == null) 
        {
            adapter = new ContactEditAdapter(activity, listData);
            listView.setAdapter(adapter);
        }
    }  
}
