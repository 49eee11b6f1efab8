// Stand-in for XRichText's RichTextEditor (com.sendtion.xrichtext, served by no registry here):
// a scrolling column of EditTexts and ImageViews. Text is typed in the EditTexts, pictures are
// inserted at the cursor, a tap on a picture removes it (and tells the OnDeleteImageListener),
// and buildEditData returns the content in order.
package com.sendtion.xrichtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RichTextEditor extends ScrollView {
    private final LinearLayout layout;
    private OnDeleteImageListener deleteImageListener;

    public RichTextEditor(Context context) {
        this(context, null);
    }

    /**
     * A host that implements OnDeleteImageListener is told when a picture is removed. The editor
     * starts with one empty input.
     */
    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (context instanceof OnDeleteImageListener) {
            deleteImageListener = (OnDeleteImageListener) context;
        }
        addEditTextAtIndex(0, "");
    }

    /**
     * Back to the state of a new note: one empty input, with listener told of removed pictures.
     */
    public void resetForNewNote(OnDeleteImageListener listener) {
        deleteImageListener = listener;
        clearAllLayout();
        addEditTextAtIndex(0, "");
    }

    public void clearAllLayout() {
        layout.removeAllViews();
    }

    /**
     * The index a view added now goes to: after every view there is.
     */
    public int getLastIndex() {
        return layout.getChildCount();
    }

    public void addEditTextAtIndex(int index, CharSequence text) {
        EditText editText = new EditText(getContext());
        editText.setText(text);
        layout.addView(editText, index);
    }

    public void addImageViewAtIndex(int index, String imagePath) {
        addImage(index, imagePath, 0);
    }

    /**
     * Splits the input that has the cursor (or the last input) at the cursor and puts the picture,
     * scaled to width, between the two parts.
     */
    public void insertImage(String imagePath, int width) {
        EditText editText = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof EditText) {
                editText = (EditText) child;
                if (child.hasFocus()) break;
            }
        }
        if (editText == null) {
            addEditTextAtIndex(getLastIndex(), "");
            editText = (EditText) layout.getChildAt(getLastIndex() - 1);
        }
        String text = editText.getText().toString();
        int cursor = editText.hasFocus() ? Math.max(0, editText.getSelectionStart()) : text.length();
        editText.setText(text.substring(0, cursor));
        int index = layout.indexOfChild(editText) + 1;
        addImage(index, imagePath, width);
        addEditTextAtIndex(index + 1, text.substring(cursor));
    }

    private void addImage(int index, final String imagePath, int width) {
        final ImageView imageView = new ImageView(getContext());
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        int height = LayoutParams.WRAP_CONTENT;
        if (width > 0 && bitmap != null && bitmap.getWidth() > 0) {
            height = width * bitmap.getHeight() / bitmap.getWidth();
        }
        imageView.setTag(imagePath);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.removeView(imageView);
                if (deleteImageListener != null) {
                    deleteImageListener.onDeleteImage(imagePath);
                }
            }
        });
        layout.addView(imageView, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public List<EditData> buildEditData() {
        List<EditData> list = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            EditData data = new EditData();
            if (child instanceof EditText) {
                data.inputStr = ((EditText) child).getText().toString();
            } else {
                data.imagePath = (String) child.getTag();
            }
            list.add(data);
        }
        return list;
    }

    public void hideKeyBoard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public interface OnDeleteImageListener {
        void onDeleteImage(String imagePath);
    }

    public static class EditData {
        public String inputStr;
        public String imagePath;
    }
}
