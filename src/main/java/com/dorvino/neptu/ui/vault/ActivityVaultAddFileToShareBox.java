package com.dorvino.neptu.ui.vault;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHandleShare;

import java.util.ArrayList;

/**
 * Picks files on the phone and puts them into the collection box: the system file picker
 * chooses them, and ActivityHandleShare copies them in as it does for files shared from other
 * apps. Returns RESULT_OK once that screen closes; a cancelled pick closes with nothing added.
 */
public class ActivityVaultAddFileToShareBox extends ActivityBase {

    private static final int REQUEST_PICK_FILES = 1;
    private static final int REQUEST_SHARE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vault_add);
        initTitleViews();
        setTitle(R.string.adding_files);

        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_PICK_FILES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            onFilesInBox();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            finish();
            return;
        }
        Intent share = new Intent(this, ActivityHandleShare.class);
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.setType("*/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivityForResult(share, REQUEST_SHARE);
    }

    /** The picked files are in the collection box. */
    protected void onFilesInBox() {
        setResult(RESULT_OK);
        finish();
    }
}
