/*
 * Shows a hint screen for a secret email and routes the user onward: if a validated email is
 * already stored it moves straight to ActivitySecretEmail, otherwise the title's setting button
 * leads to the verify-password page or to ActivityCreateSecretEmail. The static JumpToVault flag,
 * set from outside, chooses between these paths and decides whether the "content" password token
 * is forwarded; it is copied into the next activity's own static flag before that activity starts.
 * A counter in the "SecretEmail_setting" preferences counts cancels made on the vault path, and
 * once it is one or more the cancel and back controls are hidden.
 */
package com.dorvino.neptu.ui.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.vault.ActivityVaultHome;
import com.dorvino.neptu.util.EmailValidator;

import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

public class ActivitySecretEmailHint extends ActivityBase {
    TextView infoText;
    LinearLayout bottomLayout;
    Button cancelButton;

    public static boolean JumpToVault = false;
    public static boolean IS_FIRST = true;
    private String pwdToken;
    private boolean validToken;
    private SharedPreferences sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secret_email_hint);
        Intent intent = getIntent();
        validToken = intent.getBooleanExtra("valid_token", false);
        // The token is read when not on the vault path, or on the vault path when the caller
        // passed "valid_token" as true; otherwise pwdToken stays null.
        if(!JumpToVault || validToken) {
            pwdToken = intent.getStringExtra("content");
            AppLogger.debug("ActivitySecretEmailHint","pwdToken present: " + (pwdToken != null));
        }
        initTitleViews();
        // initViews runs checkUserEmail first; if that redirects, finish() does not return from
        // onCreate, so the rest of this method still runs.
        initViews();
        setTitle(getString(R.string.super_email));

        // A stored count of 1 or more, left by an earlier vault-path cancel, removes both ways of
        // leaving this screen without setting an email.
        if (getSecretEmailSettingParameter() >= 1) {
            cancelButton.setVisibility(View.GONE);
            hideTitleLeft();
        }

        setButtonTitleLeftClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }

        });

        setButtonTitleRightClick(R.string.setting, settingClickListener);
    }

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(JumpToVault){
                Intent intent = new Intent(ActivitySecretEmailHint.this, ActivityVerifySuperPassword.class);
                intent.putExtra("jumpToVault", true);
                startActivity(intent);
            }else {
                // checkUserEmail may itself start ActivitySecretEmail; the create page below is
                // started either way.
                checkUserEmail();
                Intent intent = new Intent(ActivitySecretEmailHint.this, ActivityCreateSecretEmail.class);
                ActivityCreateSecretEmail.JumpToVault = ActivitySecretEmailHint.JumpToVault;
                AppLogger.debug("ActivitySecretEmailHint", "pwdToken present: " + (pwdToken != null));
                if (!JumpToVault) {
                    intent.putExtra("content", pwdToken);
                }
                startActivity(intent);
            }
            finish();
        }
    };

    private void checkUserEmail() {
        AppLogger.info("ActivitySecretEmailHint", "checkUserEmail");
        NeptuPrefs prefs = new NeptuPrefs(this);
        boolean validEmail = prefs.getBoolean("valid_email", false);
        String email = prefs.getString("secret_email", "");
        // Both the stored "valid_email" flag and the format check must hold before the user is
        // sent on.
        if (validEmail && EmailValidator.isValid(email)) {
            ActivitySecretEmail.JumpToVault = JumpToVault;
            Intent intent = new Intent(ActivitySecretEmailHint.this, ActivitySecretEmail.class);
            if(!JumpToVault || validToken) {
                intent.putExtra("content", pwdToken);
            }
            startActivity(intent);
            finish();
        }
    }

    final void initViews() {
        checkUserEmail();
        infoText = (TextView) findViewById(R.id.text_info);
        infoText.setText(getString(R.string.none_super_email_tips3));
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        bottomLayout.setVisibility(View.VISIBLE);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(JumpToVault) {
                    // Passing the current count makes the setter store count + 1: a stored 0
                    // becomes 1, so the next onCreate hides the cancel and back controls.
                    int value = getSecretEmailSettingParameter();
                    setSecretEmailSettingParameter(value);
                    openPage(ActivityVaultHome.class);
                }
                activity.finish();
            }

        });
    }

    /**
     * Loads the preferences on first use and caches them in sp; returns 0 when no count has been
     * stored.
     */
    public int getSecretEmailSettingParameter() {
        if (sp == null) {
            sp = getSharedPreferences("SecretEmail_setting", MODE_PRIVATE);
        }
        return sp.getInt("SecretEmailCount", 0);
    }

    public void setSecretEmailSettingParameter(int parameter) {
        if (sp == null) {
            sp = getSharedPreferences("SecretEmail_setting", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sp.edit();
        // Stores parameter + 1, so passing the current count increments it: 2 becomes 3.
        editor.putInt("SecretEmailCount", parameter + 1);
        editor.commit();
    }
}
