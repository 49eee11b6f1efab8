/*
 * Checks, under Robolectric, that each layout in TABLE exists and inflates, that its root is of
 * the listed class when one is given, and that every listed id is found as an instance of its
 * listed class. Each row is split into a head and id entries. Names are resolved through
 * Resources.getIdentifier, and class names through load, which tries a few packages in turn.
 * Mismatches go into one list that is compared with an empty list at the end, so a single run
 * reports every broken row.
 */
package com.dorvino.neptu.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The list item and pager page layouts hold every view their adapters look up, as the class the code casts to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemLayoutsTest {

    /** A layout, "=Class" when the caller casts its root, then each id the code looks up with the class it casts to. */
    private static final String[] TABLE = {
        "common_tag_add=ImageButton",
        "common_tag_tv=TextView",
        "common_tag_tv_edit=RelativeLayout tag_text:TextView remove_icon:ImageButton",
        "item_backup_select text_name:TextView text_info:TextView icon_menu:ImageView check_select:CheckBox",
        "item_backup_photo_select text_name:TextView text_info:TextView icon_menu:ImageView check_select:CheckBox",
        "item_backup_waiting text_name:TextView text_info:TextView icon_menu:ImageView",
        "item_backup_scan_waiting text_name:TextView text_info:TextView icon_menu:ImageView",
        "item_backup_working text_name:TextView text_info:TextView icon_menu:ImageView",
        "item_backup_done text_name:TextView text_info:TextView icon_menu:ImageView",
        "item_call_record text_name:TextView text_info:TextView text_date:TextView icon_menu:ImageView check_select:CheckBox",
        "item_chat_left text_content:TextView icon_menu:ImageView check_select:CheckBox",
        "item_chat_right text_content:TextView icon_menu:ImageView check_select:CheckBox",
        "item_chat_time text_date:TextView",
        "item_contact text_name:TextView text_code:TextView icon_menu:ImageView check_select:CheckBox",
        "item_contact_detail text_name:TextView text_value:TextView check_select:CheckBox",
        "item_contact_edit text_name:TextView text_value:EditText button_delete:ImageButton",
        "item_contact_label text_name:TextView",
        "item_country title:TextView catalog:TextView",
        "item_detail_add_tag add_tag:Button",
        "item_file_detail item_tag:TextView item_value:TextView",
        "item_file_grid_restore text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView check_select:CheckBox",
        "item_file_list_restore text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView check_select:CheckBox",
        "item_file_grid_waiting text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView",
        "item_file_list_waiting text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView",
        "item_file_grid_working text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView progress_working:ProgressBar",
        "item_file_list_working text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView progress_working:ProgressBar",
        "item_file_grid_done text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView",
        "item_file_list_done text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView",
        "item_file_grid_select text_name:TextView text_info:TextView image_icon:ImageView check_select:CheckBox",
        "item_file_list_select text_name:TextView text_info:TextView image_icon:ImageView image_play:ImageView check_select:CheckBox",
        "item_function text_name:TextView",
        "item_home title_home:TextView icon_home:ImageButton",
        "item_image_select image_show:ImageView text_info:TextView check_select:CheckBox",
        "item_image_select_photogrid image_show:ImageView check_select:CheckBox",
        "item_menu text_name:TextView text_info:TextView text_date:TextView icon_menu:ImageView",
        "item_menu_about text_name:TextView text_content:TextView",
        "item_menu_audio text_name:TextView icon_menu:ImageView image_play:ImageView check_select:CheckBox item_divider:View",
        "item_menu_backup text_name:TextView text_content:TextView icon_menu:ImageView check_select:CheckBox",
        "item_menu_common text_name:TextView icon_menu:ImageView",
        "item_phone_name text_name:TextView icon_menu:ImageView",
        "item_popup_more layout_add_new_folder:LinearLayout layout_move:LinearLayout edit_icon_move:ImageView move_text:TextView"
            + " layout_share:LinearLayout edit_icon_share:ImageView share_text:TextView",
        "item_popup_more_file layout_detail:LinearLayout edit_icon_detail:ImageView detail_text:TextView"
            + " layout_share:LinearLayout edit_icon_share:ImageView share_text:TextView",
        "item_popup_phones popup_phones_bg:LinearLayout list_phones:ListView",
        "item_popup_vault layout_resource_phone:LinearLayout layout_restore:LinearLayout layout_add:LinearLayout"
            + " layout_search:LinearLayout layout_smart_label:LinearLayout",
        "item_popup_view_by_phone layout_restore:LinearLayout",
        "item_popup_view_note_list layout_edit:LinearLayout layout_by_phone:LinearLayout icon_by_phone:ImageView text_by_phone:TextView",
        "item_record_detail text_date:TextView text_time:TextView text_call_type:TextView text_duration:TextView"
            + " text_call_number:TextView icon_menu:ImageView check_select:CheckBox",
        "item_reset_warning_grid text_name:TextView image_icon:ImageView",
        "item_smart_label label_name:TextView label_count:TextView check_select:CheckBox",
        "item_time_line_combo time_line_title:LinearLayout text_time:TextView weekday:TextView grid_main:common.util.MyGridView",
        "item_vault_log_title text_date:TextView",
        "item_vault_log_content text_name:TextView text_info:TextView text_time:TextView",
        "item_vault_restore text_name:TextView text_info:TextView icon_menu:ImageView check_select:CheckBox",
        "item_vault_restore_waiting text_name:TextView text_info:TextView icon_menu:ImageView",
        "item_vault_restore_working text_name:TextView text_info:TextView icon_menu:ImageView progress_working:ProgressBar",
        "item_vault_restore_done text_name:TextView text_info:TextView icon_menu:ImageView",
        "list_item_note note_item_title:TextView note_item_time:TextView note_item_image:ImageView check_select:CheckBox"
            + " item_info_layout:LinearLayout note_item_status:TextView",
        "matrix_image image_show:common.util.image.TouchImageView",
    };

    /**
     * Resolves a class name from the table to a Class, or returns null when no prefix yields a
     * class.
     */
    private static Class<?> load(String name) {
        // The bare name is tried first so dotted names such as common.util.MyGridView are taken as
        // written. "TextView" fails bare and resolves as android.widget.TextView. "View" fails
        // bare and under android.widget, then resolves as android.view.View.
        for (String prefix : new String[] {"", "android.widget.", "android.view."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    @Test
    public void everyItemLayoutHoldsTheViewsItsCodeLooksUp() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Faults are collected instead of asserted one by one, so a single failure lists every
        // broken layout and view.
        List<String> faults = new ArrayList<>();
        for (String row : TABLE) {
            // Rows are split on single spaces: part 0 is the layout name with an optional
            // "=Class", and the rest are "id:Class". For example,
            // "common_tag_tv_edit=RelativeLayout tag_text:TextView remove_icon:ImageButton" gives
            // the head ["common_tag_tv_edit", "RelativeLayout"] and two id entries.
            String[] parts = row.split(" ");
            String[] head = parts[0].split("=");
            // getIdentifier returns 0 for a name with no layout resource. There is nothing to
            // inflate then, so the row is recorded and skipped.
            int layout = context.getResources().getIdentifier(head[0], "layout", context.getPackageName());
            if (layout == 0) {
                faults.add(head[0] + " is missing");
                continue;
            }
            // Inflating with a null parent returns the layout's own root, not a wrapper, so the
            // root class check below sees the layout's outer view.
            View root = inflater.inflate(layout, null);
            // The root is checked only for rows whose head carries "=Class".
            // "common_tag_add=ImageButton" requires the root itself to be an ImageButton, while
            // "item_contact ..." skips this step.
            if (head.length > 1 && !load(head[1]).isInstance(root)) {
                faults.add(head[0] + " root is " + root.getClass().getName());
            }
            // The loop starts at 1 because parts[0] is the head, not an id entry.
            for (int i = 1; i < parts.length; i++) {
                String[] idAndClass = parts[i].split(":");
                View view = root.findViewById(context.getResources().getIdentifier(idAndClass[0], "id", context.getPackageName()));
                // isInstance(null) is false, so a view that findViewById did not find falls into
                // this branch and is reported as missing. A view of the wrong class is reported
                // with its actual class name.
                if (!load(idAndClass[1]).isInstance(view)) {
                    // Produces entries such as "item_contact/text_code is missing" or
                    // "item_contact/text_code is android.widget.EditText".
                    faults.add(head[0] + "/" + idAndClass[0] + " is " + (view == null ? "missing" : view.getClass().getName()));
                }
            }
        }
        // Comparing against an empty list, rather than asserting isEmpty, puts the full list of
        // faults in the failure message.
        assertEquals(new ArrayList<String>(), faults);
    }
}
