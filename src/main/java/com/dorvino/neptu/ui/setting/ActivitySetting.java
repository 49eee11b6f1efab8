/*
 * Shows the settings menu as a list built from paired icon and name resource arrays, and sends
 * each tap, by its position, to a page; most entries first check that the charger service is
 * connected and otherwise show an error toast. Entries that touch protected data go through
 * ActivityVerifySuperPassword, either with an intent extra or by placing a DoneCallback in its
 * static iHandler before opening it. The title bar's right button switches between sign-in and
 * sign-out, and sign-out clears the server user and the app's login token and status before
 * opening the login page. As a LogInListener it signs out on a successful response or on any
 * failure.
 */
package com.dorvino.neptu.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.filemodel.NamedItem;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityLoginThird;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.adapter.CommonMenuAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.NeptuPrefs;

import java.util.ArrayList;

public class ActivitySetting extends ActivityBase implements LogInListener {
    ListView settingsList;
    CommonMenuAdapter settingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_menu);
        initViews();
        initTitleViews();
        setTitle(getString(R.string.setting));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Makes the right button visible; its label and handler are set in onResume, which runs
        // after onCreate.
        showTitleRight();
    }

    /**
     * The title bar's right button signs in or out, as the user is now: it is set on every resume,
     * so a sign-in or sign-out made on the pages opened from here shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // An empty access token selects the sign-in action; any other token selects sign-out.
        if (UserServerHandler.getInstance().getAccessToken().isEmpty()) {
            setButtonTitleRightClick(R.string.sign_in, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPage(ActivityLoginThird.class);
                }
            });
        } else {
            setButtonTitleRightClick(R.string.sign_out, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogOutDialog();
                }
            });
        }
    }

    final void initViews() {
        settingsList = (ListView) findViewById(R.id.list_main);
        settingsList.setDividerHeight(0);
        settingsList.setOnItemClickListener(new SettingItemClickListener());

        ArrayList<NamedItem> arrayList = new ArrayList<>();
        // The loop runs over settingsIcons but takes names from settingsNames at the same index, so
        // settingsNames must be at least as long or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ResourceIds.settingsIcons.length; ++i) {
            NamedItem item = new NamedItem();
            item.iconRes = ResourceIds.settingsIcons[i];
            item.name = getString(ResourceIds.settingsNames[i]);
            arrayList.add(item);
        }
        // The adapter is built only once per instance; if this ran again, the list would keep the
        // first adapter and the newly built items would be discarded.
        if (settingsAdapter == null) {
            settingsAdapter = new CommonMenuAdapter(ActivitySetting.this, arrayList);
            settingsList.setAdapter(settingsAdapter);
        }
    }

    class SettingItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Positions follow the order of ResourceIds.settingsIcons, so reordering that array
            // without this switch sends taps to the wrong page. Positions 3 and 4 open without a
            // charger check, and any position above 5 does nothing.
            switch (i) {
                case 0:
                    openSuperPasswordMenu();
                    break;
                case 1:
                    openSecretEmail();
                    break;
                case 2:
                    openAutoBackupSettings();
                    break;
                case 3:
                    openPage(ActivityContactUs.class);
                    break;
                case 4:
                    openPage(ActivityAbout.class);
                    break;
                case 5:
                    if (chargerOperationService.isConnected()) {
                        openPage(ActivityLab.class);
                    } else {
                        UiHelper.showErrorToast(ActivitySetting.this, getString(R.string.error_open_charger));
                    }
                    break;
            }
        }
    }

    private void openSuperPasswordMenu() {
        if (chargerOperationService.isConnected()) {
            openPage(ActivitySuperPasswordMenu.class);
        } else {
            UiHelper.showErrorToast(ActivitySetting.this, getString(R.string.error_open_charger));
        }
    }


    /**
     * Passes the request to the verify page as the "jump2email" extra instead of setting iHandler.
     */
    private void openSecretEmail() {
        if (chargerOperationService.isConnected()) {
            NeptuPrefs np = new NeptuPrefs(activity);
            Intent intent = new Intent(ActivitySetting.this, ActivityVerifySuperPassword.class);
            intent.putExtra("jump2email", true);
            startActivity(intent);
        } else {
            UiHelper.showErrorToast(ActivitySetting.this, getString(R.string.error_open_charger));
        }
    }

    private void openAutoBackupSettings() {
        if (chargerOperationService.isConnected()) {
            // iHandler is static, so it is set just before the verify page opens; when onDone
            // runs, it sets ActivityAutoBackup.FROM to 1 before opening that page so the flag is
            // in place when it starts.
            ActivityVerifySuperPassword.iHandler = new DoneCallback() {
                @Override
                public void onDone() {
                    ActivityAutoBackup.FROM = 1;
                    openPage(ActivityAutoBackup.class);
                }
            };
            openPage(ActivityVerifySuperPassword.class);
        } else {
            UiHelper.showErrorToast(ActivitySetting.this, getString(R.string.error_open_charger));
        }
    }

    public void LogOutDialog() {
        // With a network the user confirms in a dialog first; offline, sign-out happens at once
        // with no dialog.
        if (CommonUtils.isNetworkConnected(ActivitySetting.this)) {
            DialogHelper.showSuccessTwoButtons(activity, getString(R.string.confirm_sign_out),
                    getString(R.string.sure), new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            confirmLogOut();
                        }
                    }, getString(R.string.cancel), null);
        } else {
            signOut();
        }
    }

    private void confirmLogOut() {
        signOut();
    }

    private void signOut() {
        // The server user and the application's token and status are cleared before this screen
        // finishes and the login page is opened through openPageClearOthers.
        UserServerHandler.getInstance().deleteUser();
        ((MyApplication) MyApplication.getMyContext()).setLoginToken("");
        ((MyApplication) MyApplication.getMyContext()).setLoginStatus(false);
        finish();
        openPageClearOthers(ActivityLoginThird.class);
    }

    @Override
    public void onLogInSuccess(LogInResponse response) {
        // An unsuccessful response is ignored here, while onFailed below signs out for any reason.
        if (response.isSuccessful()) {
            signOut();
        }
    }


    @Override
    public void onFailed(int reason, String info) {
        signOut();
    }
}
