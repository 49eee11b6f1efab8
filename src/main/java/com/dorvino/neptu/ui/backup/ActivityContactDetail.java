/*
 * Shows one contact's phone numbers and email addresses as a list and lets the user either tap a
 * phone row to dial it or switch to an edit mode to select rows and copy one value to the
 * clipboard. onCreate resolves the contact from the intent extras, initContactList turns its
 * phones and emails into Setting rows, and the listeners switch between browse mode (adapter mode
 * 1) and select mode (mode 2). While selecting, each row's visible flag serves as its selected
 * flag, and selectedCount is kept in step with those flags so setEditCopyItem can enable copy for
 * exactly one selection and flip the select-all label.
 */
package com.dorvino.neptu.ui.backup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.Setting;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ContactDetailAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityContactDetail extends ActivityBase {
	/**
	 * Static text used both as the screen title and as the select-bar title; it is read in
	 * onCreate and initContactList, so it has to hold the name before the activity is created.
	 */
	public static String CONTACT_NAME = "";
	  private ContactManager contactStore = ContactManager.getInstance();
	  private ContactModel contact;
	  private int tagId;
	  private int selectedCount = 0;
	  ListView detailList;
	  ArrayList<Setting> entries;
	  ContactDetailAdapter adapter;

	  public ActivityContactDetail()
	  {
	    // syncCategory is set here, before onCreate runs, because findContact and the no-extras
	    // branch both read its group.
	    this.syncCategory = SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS);
	  }

	  @Override
	  protected void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.contact_detail);
	    hideTitleRightImage();
	    hideTitleRight();

	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	      // select_position is a position among contacts that match key_words when key_words is
	      // present, otherwise among the whole group.
	      this.contact = findContact(extras.getInt("select_position"), extras.getString("key_words"));
	      this.tagId = extras.getInt("TagId", -1);
	    } else {
	      // With no extras the screen falls back to the first contact of the group, so the group
	      // must not be empty.
	      this.contact = ((ContactModel)this.contactStore.getContactsByGroup(this.syncCategory.getGroup()).get(0));
	      this.tagId = -1;
	    }

	  
	    if (this.tagId != -1) {
	      findViewById(R.id.contact_detail_layout).setBackgroundResource(R.mipmap.by_phone_bg);
	    }

	    initContactList();

	    initTitleViews();

	    this.setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener(){

	      @Override
	      public void onClick(View v) {
	        // The edit bar's visibility is the only record of the current mode, so this one button
	        // both enters and leaves select mode.
	        if (layout_edit.getVisibility() == View.VISIBLE) {
	          cancelEdit();
	        } else {
	          startEdit();
	        }
	      }
	    });
	    this.setTitle(CONTACT_NAME);
	    this.setButtonTitleLeftClick(new View.OnClickListener(){

	      @Override
	      public void onClick(View v) {
	        ActivityContactDetail.this.finish();
	      }
	    });
	  }
	  final void cancelEdit()
	  {
	    // Clearing every visible flag drops the selection, which keeps it in step with
	    // selectedCount being reset to 0 below.
	    for (Setting e : this.entries) {
	      e.visible = false;
	    }
	    this.adapter.setMode(1);
	    this.layout_edit.setVisibility(View.GONE);
	    hideTitleRight();
	    showTitleRight2();
	    this.layout_title1.setVisibility(View.VISIBLE);
	    this.layout_title2.setVisibility(View.GONE);
	    this.button_select.setText(getString(R.string.select_all));
	    this.selectedCount = 0;
	  }

	  final void startEdit()
	  {
	    // The adapter is null-checked here because startEdit can be reached before initContactList
	    // has created it.
	    if (this.adapter != null) {
	      this.adapter.setMode(2);
	    }
	    this.layout_edit.setVisibility(View.VISIBLE);
	    hideTitleRight2();
	    showTitleRight();
	    this.layout_title1.setVisibility(View.GONE);
	    this.layout_title2.setVisibility(View.VISIBLE);
	    initEditBar();
	  }

	  private void initEditBar()
	  {
	    // Only the copy action is offered, and it starts disabled with the grey icon until exactly
	    // one row is selected.
	    this.edit_delete.setVisibility(View.GONE);
	    this.edit_paste.setVisibility(View.GONE);
	    this.edit_copy.setVisibility(View.VISIBLE);
	    this.edit_copy.setClickable(false);
	    ((ImageView)findViewById(R.id.image_icon9)).setImageResource(R.mipmap.icon_edit_copy_d);
	  }

	  public void setEditCopyItem()
	  {
	    ImageView imageView = (ImageView)findViewById(R.id.image_icon9);
	    TextView textView = (TextView)findViewById(R.id.copy_text);

	    // Copy works on a single value, so it is enabled only when the count is exactly 1; 0 or 2
	    // selected rows both grey it out.
	    if (this.selectedCount == 1) {
	      this.edit_copy.setClickable(true);
	      imageView.setImageResource(R.drawable.edit_copy);
	      textView.setTextColor(getResources().getColor(R.color.edit_text_active_color));
	    } else {
	      this.edit_copy.setClickable(false);
	      imageView.setImageResource(R.mipmap.icon_edit_copy_d);
	      textView.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
	    }
	    // The label shows the next action: with 3 rows and all 3 selected it offers
	    // cancel-select-all, otherwise select-all.
	    if (this.selectedCount != this.entries.size())
	      this.button_select.setText(getString(R.string.select_all));
	    else
	      this.button_select.setText(getString(R.string.cancel_select_all));
	  }

	  private ContactModel findContact(int index, String keyWords)
	  {
	    // Returns contactModels[index] directly, or when keyWords is set, the index-th contact
	    // whose joined text contains keyWords case-insensitively.
	    List<ContactModel> contactModels = this.contactStore.getContactsByGroup(this.syncCategory.getGroup());
	    if (keyWords != null) {
	      List ContactSearch = new ArrayList();
	      for (ContactModel model : contactModels) {
	        // TempStr joins the name, every phone number and every email address with "|" so a
	        // single contains() search covers all of them.
	        String TempStr = "";

	        if (model.getDisplayName() == null)
	          TempStr = "";
	        else {
	          TempStr = model.getDisplayName();
	        }
	        if ((model.getPhones() != null) && (model.getPhones().size() != 0)) {
	          if (!TempStr.equals("")) {
	            TempStr += "|";
	          }
	          for (ContactModel.Phone phone : model.getPhones()) {
	            TempStr += phone.getNumber();
	            TempStr += "|";
	          }
	        }
	        if ((model.getEmails() != null) && (model.getEmails().size() != 0)) {
	          if (!TempStr.equals("") && !TempStr.endsWith("|")) {
	            TempStr += "|";
	          }
	          for (ContactModel.Email email : model.getEmails()) {
	            TempStr += email.getAddress();
	            TempStr += "|";
	          }
	        }
	        if (TempStr.toLowerCase().contains(keyWords.toLowerCase())) {
	          ContactSearch.add(model);
	        }
	      }

	      // index is counted among matching contacts only, so it must come from a list filtered by
	      // the same rule.
	      return (ContactModel)ContactSearch.get(index);
	    }
	    return (ContactModel)contactModels.get(index);
	  }

	  final void initContactList()
	  {
	    initEdit();
	    this.layout_edit.setVisibility(View.GONE);
	    initSelectTitle(CONTACT_NAME);
	    this.detailList = ((ListView)findViewById(R.id.list_main));
	    this.detailList.setDividerHeight(0);
	    this.detailList.setOnItemClickListener(new ContactItemClickListener());
	    this.detailList.setOnItemLongClickListener(new ContactItemLongClickListener());
	    this.entries = new ArrayList();
	    Setting entry;
	    // Phone rows are enabled and email rows are not; the click listener uses enabled to decide
	    // which rows offer a call.
	    if (this.contact.getPhones() != null)
	      for (ContactModel.Phone phone : this.contact.getPhones()) {
	        entry = new Setting();
	        entry.key = phoneTypeLabel(phone.getType());
	        entry.value = phone.getNumber();
	        entry.enabled = true;
	        entry.visible = false;
	        this.entries.add(entry);
	      }
	    if (this.contact.getEmails() != null) {
	      for (ContactModel.Email email : this.contact.getEmails()) {
	        entry = new Setting();
	        entry.key = emailTypeLabel(email.getType());
	        entry.value = email.getAddress();
	        entry.enabled = false;
	        entry.visible = false;
	        this.entries.add(entry);
	      }
	    }

	    // The adapter is created only once, in browse mode 1, and shares the entries list, so
	    // later changes to the flags show after notifyDataSetChanged.
	    if (this.adapter == null) {
	      this.adapter = new ContactDetailAdapter(this.activity, this.entries, 1);
	      this.detailList.setAdapter(this.adapter);
	    }
	    
	    this.button_cancel.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        cancelEdit();
	      }
	    });
	    
	    this.button_select.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        boolean isChecked = false;

	        // Which way the toggle goes is read from the button's current label: select-all marks
	        // every row and sets the count to the full size, and the other label clears both.
	        if (ActivityContactDetail.this.button_select.getText().toString()
	          .equals(ActivityContactDetail.this.getString(R.string.select_all))) {
	          ActivityContactDetail.this.button_select.setText(ActivityContactDetail.this.getString(R.string.cancel_select_all));
	          isChecked = true;
	          ActivityContactDetail.this.selectedCount = ActivityContactDetail.this.entries.size();
	        } else {
	          ActivityContactDetail.this.button_select.setText(ActivityContactDetail.this.getString(R.string.select_all));
	          isChecked = false;
	          ActivityContactDetail.this.selectedCount = 0;
	        }

	        for (Setting ContactParam : ActivityContactDetail.this.entries) {
	          ContactParam.visible = isChecked;
	        }
	        ActivityContactDetail.this.adapter.notifyDataSetChanged();
	        ActivityContactDetail.this.setEditCopyItem();
	      }
	    });
	    
	    edit_copy.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	          // first selected entry, or the first entry if none is selected
	          int i = 0;
	          for (int index = 0; index < ActivityContactDetail.this.entries.size(); index++) {
	            Setting ContactParam = ActivityContactDetail.this.entries.get(index);
	            if (ContactParam.visible) {
	              i = index;
	        	  break;
	            }
	          }
	          
	          Setting ContactParam = ActivityContactDetail.this.entries.get(i);
	          ClipboardManager cmb = (ClipboardManager)ActivityContactDetail.this.getSystemService(Context.CLIPBOARD_SERVICE);
	          cmb.setPrimaryClip(ClipData.newPlainText("info", ContactParam.value));
	          UiHelper.showInfoToast(ActivityContactDetail.this, ActivityContactDetail.this.getString(R.string.copy_to_board));
	        
	          // Copying ends select mode, which clears the selection and count.
	          ActivityContactDetail.this.cancelEdit();
	        }
	    });
	  }

	  /**
	   * Changes one row's flag and moves the count by one, so callers must pass the opposite of
	   * the row's current state or the count drifts from the flags.
	   */
	  public void setSelectItem(int position, boolean isChecked)
	  {
	    Setting ContactParam = (Setting)this.entries.get(position);
	    ContactParam.visible = isChecked;
	    if (isChecked)
	      this.selectedCount++;
	    else
	      this.selectedCount--;
	    setEditCopyItem();
	  }

		private String phoneTypeLabel(int type) {
			// Phone type codes 1, 2 and 3 map to home, mobile and work; any other value is
			// labelled other.
			switch (type) {
			case 1:
				return getString(R.string.home_phone);
			case 2:
				return getString(R.string.mobile_phone);
			case 3:
				return getString(R.string.work_phone);
			default:
				return getString(R.string.other_phone);
			}
		}

		private String emailTypeLabel(int type) {
			// Email codes 3 and any unknown value both map to the other-email label, and 4 maps to
			// mobile.
			switch (type) {
			case 1:
				return getString(R.string.home_email);
			case 2:
				return getString(R.string.work_email);
			case 3:
				return getString(R.string.other_email);
			case 4:
				return getString(R.string.mobile_email);
			default:
				return getString(R.string.other_email);
			}
		}

		private void dialNumber(String number) {
			// ACTION_DIAL opens the dialer with the number filled in rather than placing the call,
			// so the user still confirms it there.
			Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"+ number));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		class ContactItemClickListener implements AdapterView.OnItemClickListener {
			ContactItemClickListener() {
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A null adapter is treated like browse mode, so a tap shows the call prompt only
				// for enabled (phone) rows and does nothing on email rows.
				if ((ActivityContactDetail.this.adapter == null)
						|| (ActivityContactDetail.this.adapter.getMode() == 1)) {
					final Setting ContactParam = (Setting) ActivityContactDetail.this.entries.get(position);
					if (ContactParam.enabled) {
						DialogHelper.showErrorTwoButtons(ActivityContactDetail.this.activity,
										ActivityContactDetail.this.getString(R.string.confirm_call)+ ContactParam.value,
										ActivityContactDetail.this.getString(R.string.yes),
										new DialogHelper.ConfirmListener() {
											@Override
											public void onConfirm() {
												ActivityContactDetail.this.dialNumber(ContactParam.value);
											}
										},
										ActivityContactDetail.this.getString(R.string.no), null);

					}

				} else {
					((Setting)ActivityContactDetail.this.entries.get(position)).visible = (!((Setting)ActivityContactDetail.this.entries.get(position)).visible);
					// In select mode a tap flips the row's flag, redraws the list, and then moves
					// selectedCount by one in the direction of the new state.
					ActivityContactDetail.this.adapter.notifyDataSetChanged();

					if (((Setting)ActivityContactDetail.this.entries.get(position)).visible)
						ActivityContactDetail.this.selectedCount += 1;
					else {
						ActivityContactDetail.this.selectedCount -= 1;
					}
					ActivityContactDetail.this.setEditCopyItem();
				}
			}
		}

		class ContactItemLongClickListener implements
				AdapterView.OnItemLongClickListener {
			ContactItemLongClickListener() {
			}

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press only enters select mode from browse mode, and returning false
				// reports the press as not consumed.
				if (ActivityContactDetail.this.adapter.getMode() == 1) {
					ActivityContactDetail.this.startEdit();
				}
				return false;
			}
		}

}
