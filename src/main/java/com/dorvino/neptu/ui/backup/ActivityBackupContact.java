/*
 * Shows contacts in a list with a header row before each run of contacts that share a key, and
 * lets the user either pick contacts for backup (type 0 or 2) or manage stored contacts (type 1:
 * edit, delete, restore, add and search). A background thread fills contacts from the category or
 * the contact manager, then builds allItems with header rows and positionMap from list row to
 * contact index. It then hands over to the UI thread, which copies allItems into the adapter's
 * list. Selection changes go through onCheckedStatusChanged, which keeps the category's selected
 * count, size and flag in step. The static type must be set before construction, because the
 * constructor picks the category from it.
 */
package com.dorvino.neptu.ui.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.filemodel.UrlItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ContactBackupMenuAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityBackupContact extends ActivityBase implements
		DataChangeListener {

	ListView contactList;
	ContactBackupMenuAdapter adapter;
	Button okButton;
	LinearLayout settingLayout;
	TextView selectedText;
	/**
	 * Built on the loading thread and guarded by locking on itself; displayItems is the adapter's
	 * list and is only rewritten on the UI thread.
	 */
	ArrayList<UrlItem> allItems = new ArrayList<UrlItem>();
	ArrayList<UrlItem> displayItems = new ArrayList<UrlItem>();
	private ContactManager backupManager = ContactManager.getInstance();
	private boolean editing = false;
	private boolean reloading = false;
	private String keyword = null;
	private int tagId;
	/**
	 * Static, so it is shared by every instance. It maps a list row index (headers included) to an
	 * index in contacts, and is cleared and rebuilt on every load.
	 */
	private static Map<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
	int lastVisiblePos = 0;
	/**
	 * Static flag that picks the first select-all label and, for type 0, whether a reload starts
	 * with everything checked.
	 */
	public static boolean all_check;

	private boolean searching = false;

	public static final int REQUEST_CODE_ADD = 6384;

	private RelativeLayout emptyLayout;

	int visibleCount;

	private List<ContactModel> contacts;

	/**
	 * Static mode read by the constructor, onCreate, the listeners and the loader. 0 and 2 use the
	 * backup layout with a bottom OK button, 1 uses the vault layout with edit, add and search;
	 * onFilesBackedUp switches it to 1.
	 */
	public static int type;

	/**
	 * Shared by loadContacts and onDataChanged, which each run it on a new thread so loading stays
	 * off the UI thread.
	 */
	Runnable loadTask = new Runnable() {
		public void run() {
			loadContactData();
		}
	};

	/**
	 * In the selection modes, commits the choice by marking the category checked only if something
	 * is selected. It then unregisters from the manager before finishing.
	 */
	View.OnClickListener bottomClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (type == 0
					|| type == 2) {

				// Casts to PimCategory, so these modes expect the contacts category to be one.
				AppLogger.info("ActivityBackupContact", "getBeforMergeCount = "+((PimCategory)syncCategory).getBeforMergeCount());
				syncCategory.setChecked(syncCategory.isSelected());
			}
			backupManager.removeDataChangeListener(ActivityBackupContact.this);
			activity.finish();
		}
	};

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView arg0, int first, int visible, int total) {
			visibleCount = visible;
			// Index of the last row on screen, e.g. first 10 with 8 visible gives 17.
			lastVisiblePos = first + visible - 1;
		}

		public void onScrollStateChanged(AbsListView arg0, int state) {
			if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int lst = lastVisiblePos;
				int cnt = adapter.getCount();

			}

		}

	};

	public ActivityBackupContact() {

		// Reads the static type at construction time: type 0 takes the contacts category from
		// CategoryManager, every other value takes it from SyncHandler.
		if (type == 0) {
			syncCategory = CategoryManager.getInstance().getCategory(
					CategoryCode.CONTACTS);
		} else
			syncCategory = SyncHandler.getInstance()
					.getCategory(CategoryCode.CONTACTS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle mBundle = this.getIntent().getExtras();
		// With onePhone set, the keyword comes from "keywords" and the tag from "TagId"; otherwise
		// the tag is -1, meaning no tag filter.
		if (mBundle != null) {
			boolean onePhone = mBundle.getBoolean("onePhone");
			if (onePhone) {
				keyword = mBundle.getString("keywords");
				tagId = mBundle.getInt("TagId");
			} else {
				keyword = mBundle.getString("keyword");
				tagId = -1;
			}
		} else {
			keyword = this.getIntent().getStringExtra("keyword");
			tagId = -1;
		}

		if (type == 0 || type == 2) {
			setContentView(R.layout.backup_contact);
			initViews();
			initTitleViews();
		} else {
			setContentView(R.layout.vault_contact);
			initViews();
			initTitleViews();
			setButtonTitleRightImage2Click(R.drawable.button_edit,
					new View.OnClickListener() {

						public void onClick(View v) {
							toggleEditMode();
						}
					});
			setButtonTitleRightImageClick(R.drawable.button_add,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(activity,
									ActivityBackupContactAdd.class);
							startActivityForResult(intent, REQUEST_CODE_ADD);
						}
					});
			// Hides the add and edit images for a tag other than the current one, and also when
			// the screen opens already filtered by a keyword.
			if (tagId != FileLabelHandler.getInstance().getCurrentTagId()
					&& tagId != -1) {
				hideTitleRightImage();
			}
			if (tagId != -1) {
				View layout = findViewById(R.id.vault_contact_layout);
				layout.setBackgroundResource(R.mipmap.by_phone_bg);
			}
			if (keyword != null) {
				hideTitleRightImage();
				hideSearchLayout();
			}
		}

		setButtonTitleRightClick(
				all_check ? R.string.cancel_select_all : R.string.select_all,
				new View.OnClickListener() {

					public void onClick(View v) {
						toggleSelectAll();
					}
				});

		setTitle(getString(R.string.contact));

		setButtonTitleLeftClick(new View.OnClickListener() {

			public void onClick(View v) {
				// For type 1 it resets ContactModel.nextId; while a search is active, this button
				// leaves the search and reloads the full list instead of finishing.
				if (type == 1) {
					ContactModel.nextId = 0;
					if (searching) {
						keyword = null;
						searching = false;
						clearSearch();
						loadContacts();
						return;
					}
				}
				backupManager.removeDataChangeListener(ActivityBackupContact.this);
				activity.finish();
			}
		});
		// Registered before the first load so that changes arriving during it also cause a reload.
		backupManager.addDataChangeListener(this);

		loadContacts();

		if (type != 0) {
			setSensitivePage();
		}
	}

	private void loadContacts() {
		new Thread(loadTask).start();
	}

	/**
	 * Joins the display name, each phone number and each email address with "|" and matches the
	 * keyword as a case-insensitive substring. For example, name "Ann", phone "555" and email
	 * "a@x" give "Ann|555|a@x|", so "ANN" or "555" both match. The parameter shadows the field and
	 * must not be null.
	 */
	private List<ContactModel> filterByKeyword(String keyword) {
		List<ContactModel> result = new ArrayList<ContactModel>();

		for (ContactModel cm : contacts) {
			String mic = cm.getDisplayName() == null ? "" : cm.getDisplayName();
			if (cm.getPhones() != null && cm.getPhones().size() != 0) {
				if (!mic.equals("")) {
					mic += "|";
				}
				for (ContactModel.Phone ph : cm.getPhones()) {
					mic += ph.getNumber();
					mic += "|";
				}
			}

			if (cm.getEmails() != null && cm.getEmails().size() != 0) {
				// The phone loop already leaves a trailing "|", so a separator is added only when
				// the string is non-empty and lacks one.
				if (!mic.equals("") && !mic.endsWith("|")) {
					mic += "|";
				}
				for (ContactModel.Email em : cm.getEmails()) {
					mic += em.getAddress();
					mic += "|";
				}
			}

			if (mic.toLowerCase().contains(keyword.toLowerCase())) {
				result.add(cm);
			}
		}

		return result;
	}

	public void onDataChanged() {
		// reloading is set here and cleared in refreshAdapter, so notifications that arrive while
		// a load is in flight are dropped. Edit mode is left first because its per-contact
		// selection flags are reset. The manager then reapplies the tag filter before the reload.
		if (!reloading) {
			AppLogger.info("ActivityBackupContact", "onDataChanged");
			reloading = true;
			if (editing) {
				exitEditMode();
			}
			backupManager.filterContacts(this.tagId);
			new Thread(loadTask).start();
		}

	}

	/**
	 * Touches a view, so it must run on the UI thread; only types 1 and 2 call it.
	 */
	private void updateEmptyView() {
		emptyLayout
				.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Synchronized so two load threads cannot interleave writes to contacts and positionMap.
	 */
	private synchronized void loadContactData() {
		if (type == 0) {
			ContactCategory cat = (ContactCategory) CategoryManager
					.getInstance().getCategory(CategoryCode.CONTACTS);
			contacts = cat.getContacts();
			AppLogger.info("ActivityBackupContact", "size: " + contacts.size()
					+ " | " + syncCategory.getGroup());
		} else if (type == 1 || type == 2) {
			contacts = backupManager.getContactsByGroup(syncCategory.getGroup());
			if (keyword != null) {
				contacts = filterByKeyword(keyword);
			}
			AppLogger.info("ActivityBackupContact", "size: " + contacts.size()
					+ " | " + syncCategory.getGroup());
			ActivityBackupContact.this.runOnUiThread(new Runnable() {

				public void run() {
					updateEmptyView();
				}
			});
		}
		// Expects contacts to be sorted by key, since a header is added only when the key changes.
		// step counts the headers so far, so contact i sits at row i + step. For keys A, A, B the
		// rows are header, c0, c1, header, c2, and the map becomes {1→0, 2→1, 4→2}.
		synchronized (allItems) {
			positionMap.clear();
			allItems.clear();
			int step = 0;
			for (int i = 0; i < contacts.size(); i++) {
				if (i == 0 || !contacts.get(i).getKey().equals(contacts.get(i - 1).getKey())) {
					UrlItem header = new UrlItem();
					header.url = contacts.get(i).getKey();
					allItems.add(header);
					step++;
				}
				if (!positionMap.containsValue(i)) {
					positionMap.put(i + step, i);
				}

				UrlItem ui = new UrlItem();
				ui.name = contacts.get(i).getDisplayName();
				ui.url = null;
				// Each row's check mark starts from whether the whole category is checked.
				ui.visible = syncCategory.isChecked();
				ui.iconRes = R.mipmap.contact;
				allItems.add(ui);

			}
		}

		// Back on the UI thread, this closes the loading dialog opened by initViews or
		// onSearchSubmit and publishes the new rows.
		ActivityBackupContact.this.runOnUiThread(new Runnable() {

			public void run() {
				DialogHelper.dismissLoading();
				refreshAdapter();
			}
		});

	}

	/**
	 * @param checkCnt
	 *            can be positive or negative
	 */
	public void onCheckedStatusChanged(int checkCnt, ContactModel scrItem) {
		// A null scrItem means an absolute count from select all or none. The count becomes
		// checkCnt, and the size becomes the full category size or 0, with all-selected set only
		// when checkCnt equals the category count. Otherwise checkCnt is a delta of +1 or -1, and
		// the size moves by the contact's JSON byte length. For example, 1000 bytes selected minus
		// a 120-byte contact gives 880.
		int cnt = syncCategory.getSelectedCount();
		AppLogger.info("ActivityBackupContact", "before cnt:" + cnt + ",cnt:"
				+ checkCnt);
		if (scrItem == null) {
			boolean checkAll = false;
			cnt = checkCnt;
			AppLogger.info("ActivityBackupContact", "mCategory count = "
					+ syncCategory.getCount());
			if (checkCnt == syncCategory.getCount())
				checkAll = true;
			syncCategory.setSelectedCount(cnt);
			syncCategory.setSelectedSize(cnt == 0 ? 0 : syncCategory
					.getSize());
			((PimCategory) syncCategory).setSelectAllPimItems(checkAll);

			adapter.setAllChecked(checkAll);
			adapter.notifyDataSetChanged();
		} else {
			cnt += checkCnt;
			long originSize = syncCategory.getSelectedSize();
			long itemSize = JsonUtils.toJsonBytes(scrItem).length;
			syncCategory.setSelectedSize(originSize + checkCnt * itemSize);
			syncCategory.setSelectedCount(cnt);
			updateSelectAllButton();
			AppLogger.info("ActivityBackupContact", "current cnt:" + cnt);
		}
		// The category counts as selected exactly when its selected count is above zero.
		syncCategory.setSelected(syncCategory.getSelectedCount() > 0);
		AppLogger.info("ActivityBackupContact", "select cnt:"
				+ syncCategory.getSelectedCount() + " select size = " + syncCategory.getSelectedSize());

		if ((type == 0 || type == 2) && selectedText != null) {
			// Only the selection layouts have this label; it shows the selected size.
			String format = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
			selectedText.setText("(" + format + ")");
		}

	}

	private void updateSelectAllButton() {
		// The listener is cleared, the button state is set from whether every item is selected,
		// and then the toggle listener is attached again.
		setButtonTitleRightClick(R.string.select_all, null);
		setButtonTitleRightStatus(syncCategory
				.getCount() == syncCategory
				.getSelectedCount());
		setButtonTitleRightClick(R.string.select_all,
				new View.OnClickListener() {

					public void onClick(View v) {
						toggleSelectAll();
					}
				});
	}

	private void refreshAdapter() {
		// Copies under the same lock the loader holds, so a half-built list is never shown.
		synchronized (allItems) {
			displayItems.clear();
			displayItems.addAll(allItems);
		}
		// Type 0 reapplies all_check on every reload, while type 2 always resets to nothing
		// selected. Both go through onCheckedStatusChanged so the count and size match.
		if (type == 0) {
			adapter.setAllChecked(all_check);
			setButtonTitleRightStatus(syncCategory.isChecked());
			onCheckedStatusChanged(all_check ? syncCategory.getCount()
					: 0, null);
		} else if (type == 2) {
			adapter.setAllChecked(false);
			setButtonTitleRightStatus(false);
			onCheckedStatusChanged(0, null);
		}
		DialogHelper.dismissLoading();
		adapter.notifyDataSetChanged();
		// Clearing the flag here lets onDataChanged start the next reload.
		reloading = false;
	}

	final void toggleSelectAll() {
		// Decides the direction from the current button label, then flips the label. Types 1 and 2
		// also push the choice into the contact manager and the adapter.
		boolean selectAll = buttonTitleRight.getText().toString()
				.equals(getString(R.string.select_all));
		buttonTitleRight.setText(getString(selectAll ? R.string.cancel_select_all
				: R.string.select_all));
		if (type == 0) {
			onCheckedStatusChanged(selectAll ? syncCategory.getCount() : 0, null);
		} else if (type == 2 || type == 1) {
			onCheckedStatusChanged(selectAll ? syncCategory.getCount() : 0, null);
			backupManager.selectAll(selectAll);
			adapter.setAllChecked(selectAll);
		}
	}

	final void exitEditMode() {
		// Clears every contact's flags and zeroes the count before switching the adapter to mode 1
		// and restoring the normal title.
		for (ContactModel model : contacts) {
			model.setSelected(false);
			model.setChecked(false);
		}
		onCheckedStatusChanged(0, null);

		adapter.setMode(1);
		button_select.setText(getString(R.string.select_all));

		layout_edit.setVisibility(View.GONE);
		layout_title1.setVisibility(View.VISIBLE);
		layout_title2.setVisibility(View.GONE);
		editing = false;
	}

	final void enterEditMode() {
		// Starts edit mode with no contact selected and the adapter in mode 0, with the delete and
		// restore actions disabled until something is picked.
		for (ContactModel model : contacts) {
			model.setSelected(false);
			model.setChecked(false);
		}
		if (adapter != null) {
			adapter.setMode(0);
		}
		setEditStatus(false);
		editing = true;

		layout_edit.setVisibility(View.VISIBLE);
		layout_title1.setVisibility(View.GONE);
		layout_title2.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes edit mode first, then an active search; only after both does it unregister
		// and fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (type == 1) {
				ContactModel.nextId = 0;
			}
			if (type == 1
					&& layout_edit.getVisibility() == View.VISIBLE) {
				exitEditMode();
				return true;
			} else if (searching) {
				keyword = null;
				searching = false;
				clearSearch();
				loadContacts();
				return true;
			}
			backupManager.removeDataChangeListener(this);
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSearchSubmit(String keyword) {
		// An empty keyword only shows a hint. Otherwise the keyword is stored and the list reloads
		// through filterByKeyword, and the loading dialog stays until the loader dismisses it.
		if (CommonUtils.isNullOrEmpty(keyword)) {
			UiHelper.showErrorToast(this.activity,
					getString(R.string.hint_search));
		} else {
			searching = true;
			AppLogger.debug("ActivityBackupContact", "startBackup search,keyword:" + keyword);
			this.keyword = keyword;
			DialogHelper.showLoadingMessage(this,
					getString(R.string.searching));
			loadContacts();
		}
	}

	class ContactItemClickListener implements AdapterView.OnItemClickListener {

		/**
		 * pos is a list row that counts header rows, so positionMap turns it into the contact's
		 * index.
		 */
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
								long arg3) {
			if (type == 1) {
				if (editing) {
					// In edit mode the manager's selection is toggled by scan id, and the row's
					// visible flag is flipped so its check mark follows.
					final ContactModel model = contacts.get(positionMap.get(pos));
					backupManager.toggleSelectionByScanId(model.getScanId());
					setEditStatus(backupManager.getSelectedContacts().size() != 0);
					UrlItem docItem = (adapter.items.get(pos));
					docItem.visible = !docItem.visible;
					adapter.notifyDataSetChanged();
				} else {
					// Otherwise opens the detail screen with the contact index, keyword and tag.
					ActivityContactDetail.CONTACT_NAME = adapter.getItemAt(pos).name;
					Intent intent = new Intent(activity, ActivityContactDetail.class);
					Bundle mBundle = new Bundle();
					mBundle.putInt("select_position", positionMap.get(pos));
					mBundle.putString("key_words", keyword);
					mBundle.putInt("TagId", tagId);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			} else {
				// In the selection modes a tap flips the row and, for type 0, the contact in the
				// PimCategory. The count then moves by +1 or -1 with the contact's size.
				final ContactModel model = contacts.get(positionMap.get(pos));
				AppLogger.info("ActivityBackupContact", "contact scan id = "
						+ model.getScanId() + " name is "
						+ model.getDisplayName());
				UrlItem docItem = adapter.items.get(pos);
				AppLogger.info("ActivityBackupContact", "info name is " + docItem.name);
				docItem.visible = !docItem.visible;
				if (type == 0) {
					((PimCategory) syncCategory).toggleSelectForSingleContact(model);
				}
				onCheckedStatusChanged(docItem.visible ? 1 : -1, model);
				adapter.notifyDataSetChanged();
			}
		}
	}

	class ContactItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		/**
		 * A long press toggles edit mode and counts the pressed contact as one more selected.
		 */
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int pos, long arg3) {
			toggleEditMode();
			onCheckedStatusChanged(1, contacts.get(positionMap.get(pos)));
			setEditStatus(backupManager.getSelectedContacts().size() != 0);
			adapter.notifyDataSetChanged();
			return false;
		}
	}

	/**
	 * Wires the list and then the controls for the current type. Types 0 and 2 get the bottom OK
	 * and settings handlers, and type 1 gets edit, search and long press. It ends by opening the
	 * loading dialog that the loader closes.
	 */
	final void initViews() {
		contactList = (ListView) this.findViewById(R.id.list_main);
		contactList.setDividerHeight(0);
		contactList
				.setOnItemClickListener(new ActivityBackupContact.ContactItemClickListener());
		contactList.setOnScrollListener(scrollListener);
		emptyLayout = (RelativeLayout) this.findViewById(R.id.nullList);
		if (type == 0
				|| type == 2) {
			okButton = (Button) this.findViewById(R.id.button_ok);
			okButton.setOnClickListener(bottomClickListener);
			settingLayout = (LinearLayout) this
					.findViewById(R.id.layout_setting);
			settingLayout.setOnClickListener(bottomClickListener);
			selectedText = (TextView) this.findViewById(R.id.text_selected);
		} else {
			initEdit();
			initSearch();

			contactList
					.setOnItemLongClickListener(new ContactItemLongClickListener());
			initSelectTitle(getString(R.string.contact));

			button_cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					exitEditMode();
				}
			});

			button_select.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					boolean selectAll = button_select.getText().toString()
							.equals(getString(R.string.select_all));
					button_select
							.setText(getString(selectAll ? R.string.cancel_select_all
									: R.string.select_all));
					// Selection is pushed into the manager first, because the enabled state of the
					// edit actions is read back from it.
					backupManager.selectAll(selectAll);
					setEditStatus(backupManager.getSelectedContacts().size() != 0);
					adapter.setAllChecked(selectAll);
				}
			});

			edit_delete.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					DialogHelper.showSuccessTwoButtons(activity,
							getString(R.string.confirm_delete_from_charger),
							getString(R.string.confirm),
							new DialogHelper.ConfirmListener() {

								public void onConfirm() {
									DialogHelper.showLoadingMessage(activity,
											activity.getString(R.string.default_hud_tips));
									// Deletion runs on a separate thread while the loading dialog
									// is shown.
									new Thread(new Runnable() {
										public void run() {
											backupManager
													.deleteContacts(activity);
										}
									}).start();
								}
							}, getString(R.string.cancel), null);
				}
			});

			edit_move.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
				}
			});

			edit_paste.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DialogHelper.showErrorTwoButtons(activity, getString(R.string.confirm_restore_to_phone),
							getString(R.string.confirm), new DialogHelper.ConfirmListener() {
						public void onConfirm() {
							// The Stoppable passed here leaves edit mode when the manager calls
							// stop.
							backupManager.restoreContacts(ActivityBackupContact.this,
									new Stoppable() {
										public void stop() {
											exitEditMode();
										}
									}
							);
						}
					}, getString(R.string.cancel), null);
				}

			});

			// These popup actions only dismiss the popup.
			listenerShare = new View.OnClickListener() {

				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			listenerDetail = new View.OnClickListener() {

				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			listenerCut = new View.OnClickListener() {

				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			listenerPaste = new View.OnClickListener() {

				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			layout_edit.setVisibility(View.GONE);

		}

		// The adapter is created only once and wraps displayItems. Type 1 gets mode 1 and the
		// selection types get mode 0.
		displayItems.clear();
		if (adapter == null) {
			if (type == 0)
				adapter = new ContactBackupMenuAdapter(
						0, this, displayItems);
			else if (type == 1)
				adapter = new ContactBackupMenuAdapter(
						1, this,
						displayItems);
			else if (type == 2)
				adapter = new ContactBackupMenuAdapter(
						0, this, displayItems);
		}
		contactList.setAdapter(adapter);

		DialogHelper.showLoadingMessage(this,
					getString(R.string.default_hud_tips));
	}

	private void toggleEditMode() {
		if (layout_edit.getVisibility() == View.VISIBLE) {
			exitEditMode();
		} else {
			enterEditMode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.info("ActivityBackupContact", "onActivityResult: " + requestCode + " | "
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful add triggers a backup, and only while the contacts category is
		// selected.
		if (requestCode == REQUEST_CODE_ADD && resultCode == Activity.RESULT_OK) {
			SyncCategory contact = CategoryManager.getInstance().getCategory(
					CategoryCode.CONTACTS);
			if (contact.isSelected()) {
				backupCategory(contact);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters so the manager no longer calls back into a destroyed activity.
		backupManager.removeDataChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onFilesBackedUp(List<Charger.FileEntry> files) {
		AppLogger.debug("ActivityBackupContact", "onChargerDataChanged");
		// Sets the static type to 1, which also affects later instances. It then reloads the
		// stored contacts, reapplies this screen's tag filter and rebuilds the list.
		type = 1;
		backupManager.loadBackupContacts();
		backupManager.filterContacts(tagId);
		loadContacts();
	}
}
