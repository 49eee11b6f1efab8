/*
 * Shows the stored secret email and opens ActivityCreateSecretEmail to change it. The shown
 * address is read from preferences on each resume, so a change made on the next screen appears on
 * return; the intent's content extra is only passed on. The static JumpToVault flag is copied to
 * the next screen and decides whether the extra is read and passed on.
 */
package com.dorvino.neptu.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.NeptuPrefs;

public class ActivitySecretEmail extends ActivityBase {

    TextView emailText;
    public static boolean JumpToVault = false;//为true时无需把secretEmail传入

    private String secretEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secret_email);


        Intent intent = getIntent();
        if (!JumpToVault) {
            secretEmail = intent.getStringExtra("content");
        }

        initTitleViews();
        setTitle(getString(R.string.super_email));

        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        setButtonTitleRightClick(R.string.change, onChangeClickListener);
    }


    public void onResume() {
        super.onResume();
        refreshEmailText();
    }

    /**
     * Reads preferences rather than the content extra, so the text shown can differ from
     * secretEmail.
     */
    void refreshEmailText() {
        emailText = (TextView) findViewById(R.id.text_email);
        NeptuPrefs neptuPrefs = new NeptuPrefs(this);
        String stringEmail = neptuPrefs.getString("secret_email", "");
        emailText.setText(stringEmail);
    }

    View.OnClickListener onChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copied before the next screen starts, so that screen works in the same mode as this
            // one.
            ActivityCreateSecretEmail.JumpToVault = JumpToVault;
            Intent intent = new Intent(ActivitySecretEmail.this, ActivityCreateSecretEmail.class);
            if (!JumpToVault)
                intent.putExtra("content", secretEmail);
            startActivity(intent);
        }
    };
}
