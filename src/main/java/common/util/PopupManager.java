/*
 * Builds and shows the app's dropdown popups: a vault menu, a phone list, a view-by-phone menu, a
 * note-list menu, a multi-selection "more" menu and a single-file "more" menu. Each is built from
 * an inflated layout whose rows are wired to click listeners supplied by the caller. Each show
 * method stores its new PopupWindow in a static field, which is the only state shared between
 * calls. The matching dismiss method dismisses that window and nulls the field, so a second call
 * does nothing. Most menus size themselves from CommonUtils.WIDTH_SCREEN and, when dismissed, hide
 * a background layout passed in by the caller; these methods never make that layout visible
 * themselves.
 */
package common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.TransferStats;
import com.dorvino.neptu.ui.adapter.PhoneNameAdapter;
import common.util.sortlist.AppLogger;

import java.util.List;

public class PopupManager {

	/**
	 * Each field holds the window most recently created by its show method, and becomes null once
	 * its dismiss method has run; being static, it is shared by every caller and screen.
	 */
	public static PopupWindow vaultPopup;
	public static PopupWindow morePopup;
	public static PopupWindow phonesPopup;
	public static PopupWindow viewByPhonePopup;
	public static PopupWindow moreFilePopup;
	public static PopupWindow noteListPopup;

	//show vault popup
	public static void showVaultPopup(final Context context, View locationView, final View.OnClickListener onClickListenerPhoneLayout, final View.OnClickListener onClickListenerRestoreLayout,
			final View.OnClickListener onClickListenerAddLayout, final View.OnClickListener onClickListenerSearchLayout,
			final View.OnClickListener onClickListenerSmartLabelLayout, final LinearLayout bgLayout) {

		// A new window replaces whatever the field held, so the dismiss methods only reach the
		// most recent vault popup.
		vaultPopup = new PopupWindow(context);
		int width = CommonUtils.WIDTH_SCREEN;
		int height = CommonUtils.HEIGHT_SCREEN;
		// Integer division on the screen width: with a 1080 px screen the menu is 540 - 54 = 486
		// px wide, a little under half the screen.
		vaultPopup.setWidth(width/2 - width/20);
		vaultPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable lets a tap outside the menu, or the back key, close it,
		// which then runs the dismiss listener below.
		vaultPopup.setFocusable(true);
		vaultPopup.setTouchable(true);
		vaultPopup.setOutsideTouchable(true);

		// A fully transparent background, so only the inflated layout's own drawing is visible
		// around the rows.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		vaultPopup.setBackgroundDrawable(dw);

		// Runs on every dismissal, whether from an outside tap or from dismissVaultPopup, so the
		// caller's background layout is always hidden again.
		vaultPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				bgLayout.setVisibility(View.INVISIBLE);
			}
		});

		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Inflated with no parent, so the root's layout size attributes are not applied; the
		// popup's size comes from setWidth and setHeight above.
		View mPopupLayout = mLayoutInflater.inflate(R.layout.item_popup_vault, null);
		LinearLayout resourcePhoneLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_resource_phone);
		resourcePhoneLayout.setOnClickListener(onClickListenerPhoneLayout);

		LinearLayout itemRestoreLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_restore);
		itemRestoreLayout.setOnClickListener(onClickListenerRestoreLayout);

		LinearLayout itemAddLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_add);
		itemAddLayout.setOnClickListener(onClickListenerAddLayout);

		LinearLayout itemSearchLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_search);
		itemSearchLayout.setOnClickListener(onClickListenerSearchLayout);

		LinearLayout itemSmartLabelLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_smart_label);
		itemSmartLabelLayout.setOnClickListener(onClickListenerSmartLabelLayout);

		vaultPopup.setContentView(mPopupLayout);
		// The x offset is measured from the anchor's left edge: with a 1080 px screen it is 1080 -
		// 540 + 27 = 567 px. The y offset is 40 px below the anchor's bottom edge.
		vaultPopup.showAsDropDown(locationView, CommonUtils.WIDTH_SCREEN - (width /2) + (width/40), 40);

	}

	//show phone list popup
	public static void showPhonesPopup(Context context, Activity activity, View locationView, AdapterView.OnItemClickListener listener, List<TransferStats> resources) {

		phonesPopup = new PopupWindow(context);
		int width = CommonUtils.WIDTH_SCREEN;
		int height = CommonUtils.HEIGHT_SCREEN;
		// The window fills the screen so that the inner background layout can catch taps anywhere
		// outside the list.
		phonesPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		phonesPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		phonesPopup.setFocusable(true);
		phonesPopup.setTouchable(true);
		phonesPopup.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		phonesPopup.setBackgroundDrawable(dw);

		// Nothing needs undoing here, because this popup's background layout lives inside the
		// popup itself.
		phonesPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View mPopupLayout = mLayoutInflater.inflate(R.layout.item_popup_phones, null);

		//click on background closes popup
		LinearLayout bgLayout = (LinearLayout)mPopupLayout.findViewById(R.id.popup_phones_bg);
		// Unlike the other menus, this background belongs to the popup's own layout, and tapping
		// it closes the window.
		bgLayout.setVisibility(View.VISIBLE);
		bgLayout.setClickable(true);
		bgLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				phonesPopup.dismiss();
			}
		});

		ListView phoneList = (ListView) mPopupLayout.findViewById(R.id.list_phones);
		// Padding of 10 px on every side, which fitListHeight adds to the list height it computes.
		phoneList.setPadding(10, 10, 10, 10);
		phoneList.setDividerHeight(0);
		phoneList.setOnItemClickListener(listener);
		PhoneNameAdapter phoneAdapter = new PhoneNameAdapter(activity, resources);
		phoneList.setAdapter(phoneAdapter);
		// Fixes the list height before the content is shown, so that at most four rows are visible
		// and the rest scroll.
		fitListHeight(phoneAdapter,phoneList);
		phonesPopup.setContentView(mPopupLayout);
		// Offsets from the anchor's lower-left corner: x by the full screen width, and y by -150
		// px, which places the window above the anchor's bottom edge.
		phonesPopup.showAsDropDown(locationView, width, -150);
	}

	//show view by phone popup
	public static void showViewByPhonePopup(Context context, View locationView, View.OnClickListener onClickListenerShowPhone, final LinearLayout bgLayout) {

		viewByPhonePopup = new PopupWindow(context);
		int width = CommonUtils.WIDTH_SCREEN;
		int height = CommonUtils.HEIGHT_SCREEN;
		viewByPhonePopup.setWidth(width/2 - width/20);
		viewByPhonePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		viewByPhonePopup.setFocusable(true);
		viewByPhonePopup.setTouchable(true);
		viewByPhonePopup.setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable(0x00000000);
		viewByPhonePopup.setBackgroundDrawable(dw);

		viewByPhonePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				bgLayout.setVisibility(View.INVISIBLE);
			}
		});

		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View mPopupLayout = mLayoutInflater.inflate(R.layout.item_popup_view_by_phone, null);
		// The single clickable row is looked up by the restore row's id in this layout and
		// receives the show-phone listener.
		LinearLayout resourcePhoneLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_restore);
		resourcePhoneLayout.setOnClickListener(onClickListenerShowPhone);

		viewByPhonePopup.setContentView(mPopupLayout);
		viewByPhonePopup.showAsDropDown(locationView, CommonUtils.WIDTH_SCREEN - (width /2) + (width/40), 40);
	}

	//show popup on noteList screen
	public static void showNoteListPopup(Context context, View locationView, View.OnClickListener onClickListenerEdit, View.OnClickListener onClickListenerByPhone,
			final LinearLayout bgLayout, Boolean showByPhone) {

		noteListPopup = new PopupWindow(context);
		int width = CommonUtils.WIDTH_SCREEN;
		int height = CommonUtils.HEIGHT_SCREEN;
		noteListPopup.setWidth(width/2 - width/20);
		noteListPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		noteListPopup.setFocusable(true);
		noteListPopup.setTouchable(true);
		noteListPopup.setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable(0x00000000);
		noteListPopup.setBackgroundDrawable(dw);

		noteListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				bgLayout.setVisibility(View.INVISIBLE);
			}
		});

		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View mPopupLayout = mLayoutInflater.inflate(R.layout.item_popup_view_note_list, null);
		LinearLayout resourcePhoneLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_edit);
		resourcePhoneLayout.setOnClickListener(onClickListenerEdit);

		LinearLayout resourceByPhoneLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_by_phone);
		// showByPhone is a boxed Boolean and is unboxed here, so a null value throws
		// NullPointerException.
		if (showByPhone) {
			resourceByPhoneLayout.setOnClickListener(onClickListenerByPhone);
			resourceByPhoneLayout.setClickable(true);
		} else {
			// When disabled, the by-phone row never gets a listener and is drawn with a dimmed
			// icon and gray text.
			ImageView phoneIcon = (ImageView)mPopupLayout.findViewById(R.id.icon_by_phone);
			phoneIcon.setImageResource(R.mipmap.from_phone_d);
			TextView byPhoneText = (TextView)mPopupLayout.findViewById(R.id.text_by_phone);
			byPhoneText.setTextColor(context.getResources().getColor(R.color.gray));
			resourceByPhoneLayout.setClickable(false);
		}

		noteListPopup.setContentView(mPopupLayout);
		noteListPopup.showAsDropDown(locationView, CommonUtils.WIDTH_SCREEN - (width /2) + (width/40), 40);
	}

	/**
	 * Sets the list height to the summed measured heights of at most the first four rows plus the
	 * list's top and bottom padding, so a longer list scrolls within that height. Every row is still
	 * inflated and measured, but rows from the fifth on add nothing. An empty adapter gives just the
	 * padding. Example: with no padding, three rows of 120 px give 360 px, and six such rows give 480 px.
	 */
	private static void fitListHeight(PhoneNameAdapter adapter, ListView listView) {
		int totalH = 0;
		// getView is called with a null convertView, so every row, even past the fourth, is
		// inflated afresh just to be measured.
		int count = adapter.getCount();
		for (int i = 0; i < count; i ++) {
			View item = adapter.getView(i, null, listView);
			// Passing 0 for both specs is an UNSPECIFIED MeasureSpec, so each row reports its
			// natural size without any width constraint.
			item.measure(0, 0);
			//limit height is 4 item
			int itemHeight = 0;
			if (i < 4) {
				itemHeight = item.getMeasuredHeight();
				totalH += itemHeight;
			}
		}
		// These are the params the list received from its inflated parent; the height is changed
		// on that same object and then reapplied.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		AppLogger.info("PopupManager", "list width = " +params.width);
		AppLogger.info("PopupManager", "list height = " +totalH);

		params.height = totalH + listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);

	}

	//close vault popup
	public static void dismissVaultPopup() {
		if (vaultPopup != null) {
			vaultPopup.dismiss();
			vaultPopup = null;
		}
	}

	public static void dismissNoteListPopup() {
		if (noteListPopup != null) {
			noteListPopup.dismiss();
			noteListPopup = null;
		}
	}

	/**
	 * Closes only the phones, vault and note-list popups; the view-by-phone, more and more-file
	 * popups keep their windows and fields.
	 */
	public static void dismissAllPopups() {
		if (phonesPopup != null) {
			phonesPopup.dismiss();
			phonesPopup = null;
		}
		dismissVaultPopup();
		dismissNoteListPopup();
	}

	//close view by phone popup
	public static void dismissViewByPhonePopup() {
		if (viewByPhonePopup != null) {
			viewByPhonePopup.dismiss();
			viewByPhonePopup = null;
		}
	}

	//show more popup
	public static void showMorePopup(Context context, View locationView, View.OnClickListener onClickListenerAddNewFolderLayout, View.OnClickListener onClickListenerDelLayout,
			View.OnClickListener onClickListenerMoveLayout, View.OnClickListener onClickListenerShareLayout, int selectedCount, final LinearLayout bgLayout) {

		// selectedCount decides which rows are enabled: 0 disables move and share, 1 enables both,
		// and any other value (2 or more, or a negative number) enables move only.
		AppLogger.info("PopManager", "showPopupMore: selectedCount = " + selectedCount );
		morePopup = new PopupWindow(context);
		int width = CommonUtils.WIDTH_SCREEN;
		int height = CommonUtils.HEIGHT_SCREEN;
		morePopup.setWidth(width/2 - width/20);
		morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		morePopup.setFocusable(true);
		morePopup.setTouchable(true);
		morePopup.setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable(0x00000000);
		morePopup.setBackgroundDrawable(dw);

		morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				bgLayout.setVisibility(View.INVISIBLE);

			}
		});

		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View mPopupLayout = mLayoutInflater.inflate(R.layout.item_popup_more, null);

		LinearLayout addNewFolderLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_add_new_folder);
		// Add-new-folder is always enabled; only move and share depend on selectedCount.
		addNewFolderLayout.setOnClickListener(onClickListenerAddNewFolderLayout);

		LinearLayout editLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_move);
		editLayout.setOnClickListener(onClickListenerMoveLayout);
		ImageView editIcon = (ImageView)mPopupLayout.findViewById(R.id.edit_icon_move);
		TextView editText = (TextView)mPopupLayout.findViewById(R.id.move_text);
		LinearLayout shareLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_share);
		shareLayout.setOnClickListener(onClickListenerShareLayout);
		ImageView shareIcon = (ImageView)mPopupLayout.findViewById(R.id.edit_icon_share);
		TextView shareText = (TextView)mPopupLayout.findViewById(R.id.share_text);

		//init icon and text color by selected count
		if (selectedCount == 0) {
			// setOnClickListener above has already made these rows clickable, so
			// setClickable(false) is what actually disables them; their listeners stay attached.
			editLayout.setClickable(false);
			shareLayout.setClickable(false);
			editIcon.setImageResource(R.mipmap.edit_move_d);
			shareIcon.setImageResource(R.mipmap.edit_share_d);
			editText.setTextColor(context.getResources().getColor(R.color.edit_text_normal_color));
			shareText.setTextColor(context.getResources().getColor(R.color.edit_text_normal_color));
		} else if (selectedCount == 1){
			editLayout.setClickable(true);
			shareLayout.setClickable(true);
			editIcon.setImageResource(R.drawable.edit_move);
			shareIcon.setImageResource(R.drawable.edit_share);
			editText.setTextColor(context.getResources().getColor(R.color.edit_text_active_color));
			shareText.setTextColor(context.getResources().getColor(R.color.edit_text_active_color));
		} else {
			// Example: with 3 items selected, move is clickable and drawn active, while share is
			// clickable=false and drawn with the dimmed icon and normal text color.
			editLayout.setClickable(true);
			shareLayout.setClickable(false);
			editIcon.setImageResource(R.drawable.edit_move);
			shareIcon.setImageResource(R.mipmap.edit_share_d);
			editText.setTextColor(context.getResources().getColor(R.color.edit_text_active_color));
			shareText.setTextColor(context.getResources().getColor(R.color.edit_text_normal_color));
		}

		morePopup.setContentView(mPopupLayout);
		// Same x offset as the other menus, e.g. 567 px on a 1080 px screen. The y offset comes
		// from CommonUtils.dpToPx with -210.
		morePopup.showAsDropDown(locationView, CommonUtils.WIDTH_SCREEN - (width /2) + (width/40), CommonUtils.dpToPx(context, -210.0F));
	}

	public static void dismissMorePopup() {
		if (morePopup != null) {
			morePopup.dismiss();
			morePopup = null;
		}
	}

	//show more popup for a file
	public static void showMoreFilePopup(Context context, View locationView, View.OnClickListener onClickListenerDetailLayout, View.OnClickListener onClickListenerShareLayout,
			int selectedCount, final LinearLayout bgLayout) {

		// Detail and share are enabled only when exactly one item is selected; 0, 2 or more all
		// disable both.
		AppLogger.info("PopManager", "showPopupMore: selectedCount = " + selectedCount );
		moreFilePopup = new PopupWindow(context);
		int width = CommonUtils.WIDTH_SCREEN;
		int height = CommonUtils.HEIGHT_SCREEN;
		moreFilePopup.setWidth(width/2 - width/20);
		moreFilePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		moreFilePopup.setFocusable(true);
		moreFilePopup.setTouchable(true);
		moreFilePopup.setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable(0x00000000);
		moreFilePopup.setBackgroundDrawable(dw);

		moreFilePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				bgLayout.setVisibility(View.INVISIBLE);
			}
		});

		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View mPopupLayout = mLayoutInflater.inflate(R.layout.item_popup_more_file, null);

		//init detail button
		LinearLayout detailLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_detail);
		detailLayout.setOnClickListener(onClickListenerDetailLayout);
		ImageView detailIcon = (ImageView)mPopupLayout.findViewById(R.id.edit_icon_detail);
		TextView detailText = (TextView)mPopupLayout.findViewById(R.id.detail_text);

		LinearLayout shareLayout = (LinearLayout)mPopupLayout.findViewById(R.id.layout_share);
		shareLayout.setOnClickListener(onClickListenerShareLayout);
		ImageView shareIcon = (ImageView)mPopupLayout.findViewById(R.id.edit_icon_share);
		TextView shareText = (TextView)mPopupLayout.findViewById(R.id.share_text);

		//init icon and text color by selected count
		if (selectedCount == 1) {
			shareLayout.setClickable(true);
			shareIcon.setImageResource(R.drawable.edit_share);
			shareText.setTextColor(context.getResources().getColor(R.color.edit_text_active_color));
			detailLayout.setClickable(true);
			detailIcon.setImageResource(R.drawable.edit_detail);
			detailText.setTextColor(context.getResources().getColor(R.color.edit_text_active_color));
		} else {
			// As in showMorePopup, this overrides the clickable state that setOnClickListener set,
			// while the listeners stay attached.
			shareLayout.setClickable(false);
			detailLayout.setClickable(false);
			shareIcon.setImageResource(R.mipmap.edit_share_d);
			shareText.setTextColor(context.getResources().getColor(R.color.edit_text_normal_color));
			detailIcon.setImageResource(R.mipmap.edit_detail_d);
			detailText.setTextColor(context.getResources().getColor(R.color.edit_text_normal_color));
		}

		moreFilePopup.setContentView(mPopupLayout);
		// The y offset comes from CommonUtils.dpToPx with -160, smaller than the more menu's -210;
		// the x offset is the same as the other menus.
		moreFilePopup.showAsDropDown(locationView, CommonUtils.WIDTH_SCREEN - (width /2) + (width/40), CommonUtils.dpToPx(context, -160.0F));
	}

	public static void dismissMoreFilePopup() {
		if (moreFilePopup != null) {
			moreFilePopup.dismiss();
			moreFilePopup = null;
		}
	}
}
