/*
 * Shows one home menu page, a title and icon chosen by the INDEX_NAME argument, and routes taps on
 * it to a feature screen. The first entry depends on APP_MODE. A tap first meets the auto backup
 * check, which can send it to the auto backup screen instead; then the charger connection check;
 * then, when the app requires it, password verification. The verification step is given its
 * follow-up action through a static callback field set just before the verify screen starts.
 */
package com.dorvino.neptu.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.STEMedu.ui.ActivitySTEMeduFileList;
import com.dorvino.neptu.util.EmailValidator;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;
import com.dorvino.neptu.ui.notes.ActivityNoteList;
import com.dorvino.neptu.ui.security.ActivitySecurityHome;
import com.dorvino.neptu.ui.setting.ActivitySecretEmailHint;
import com.dorvino.neptu.ui.vault.ActivityVaultHome;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class HomeMenuFragment extends BaseHomeFragment {

    private final String tag = "FragmentHomeMenu";
    /**
     * Static, so all menu fragments share these lists; each bindView rebuilds them, so they
     * reflect the appMode of the most recent bind.
     */
    public static final List<Integer> titles = new ArrayList<Integer>();
    public static final List<Integer> icons = new ArrayList<Integer>();
    protected final int requestId = RequestCode.next();

    TextView titleView;
    ImageButton iconView;

    public int menuIndex;
    private int appMode;
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_home, null);
        Bundle bundle = getArguments();
        menuIndex = bundle.getInt("INDEX_NAME");
        appMode = bundle.getInt("APP_MODE");
        bindView(rootView);
        return rootView;
    }

    public void bindView(View view) {
        buildMenuItems();

        titleView = (TextView) view.findViewById(R.id.title_home);
        iconView = (ImageButton) view.findViewById(R.id.icon_home);
        // menuIndex must be below the list size: five entries for app modes 1 to 4, four for any
        // other mode.
        titleView.setText(titles.get(menuIndex));
        iconView.setImageResource(icons.get(menuIndex));

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // lastClickTime moves on every tap, even an ignored one, so only a tap more than
                // 800 ms after the previous tap counts. E.g. taps at 0, 500, 1000 and 2000 ms: the
                // first and last open the feature.
                long tempTime = lastClickTime;
                lastClickTime = System.currentTimeMillis();
                if (lastClickTime - tempTime > 800) {
                    onMenuItemClick(menuIndex);
                }
            }
        };
        view.setOnClickListener(listener);
        iconView.setOnClickListener(listener);
    }

    private void buildMenuItems(){
        titles.clear();
        icons.clear();

        // Modes 1 to 4 put a mode-specific entry first; other modes start with backup.
        if (appMode == 1) {
            titles.add(R.string.lessons);
            icons.add(R.mipmap.home_stemedu);
        } else if (appMode == 2 || appMode == 3) {
            titles.add(R.string.featured_content);
            icons.add(R.mipmap.home_photodamei);
        } else if (appMode == 4) {
            titles.add(R.string.vidyadhara_home);
            icons.add(R.mipmap.home_chiming);
        }
        titles.add(R.string.backup);
        titles.add(R.string.secure_note);
        titles.add(R.string.vault);
        titles.add(R.string.security);
        icons.add(R.mipmap.home_backup);
        icons.add(R.mipmap.home_note);
        icons.add(R.mipmap.home_vault);
        icons.add(R.mipmap.home_security);
    }

    public void openActivity(Class<?> clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        startActivity(intent);
    }

    public void openActivityWithFlag(String flag, Class<?> clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        intent.putExtra(flag, true);
        startActivity(intent);
    }

    public void onMenuItemClick(final int index) {

        // Maps the page index to the feature index used below: 0 mode content, 1 backup, 2 notes,
        // 3 vault, 4 security. Mode 0 has no mode entry, so its page 0 (backup) becomes 1.
        int realIndex = index;
        if (appMode == 0) {
            realIndex = index + 1;
        }

        handleAutoBackupItem(realIndex);
    }

    // handle the auto backup item
    private void handleAutoBackupItem(int realIndex) {
        NeptuPrefs prefs = new NeptuPrefs(getActivity());
        boolean autobackup = prefs.getBoolean("mast_set_autobackup", true);
        if (autobackup) {
            if (((MyApplication) MyApplication.getMyContext()).getChargerService().isConnected()) {
                // password verification
                ActivityVerifySuperPassword.iHandler = new DoneCallback() {
                    @Override
                    public void onDone() {
                        ActivityAutoBackup.FROM = 0;
                        openActivity(ActivityAutoBackup.class);
                    }
                };
                openActivity(ActivityVerifySuperPassword.class);
            } else {
                if (realIndex != 2) {
                    UiHelper.showErrorToast(getActivity(), getString(R.string.error_open_charger));
                } else {
                    handleItemWithCharger(realIndex);
                }
            }
        } else {
            handleItemWithCharger(realIndex);
        }
    }

    // handle the password
    private void handleItemWithPassword(final int index) {
        if (((MyApplication) MyApplication.getMyContext()).isNeedVerifyPassword()) {
            ActivityVerifySuperPassword.iHandler = new DoneCallback() {
                @Override
                public void onDone() {
                    if (index == 3) {
                        openVaultWithEmailCheck();
                    } else if (index == 2) {
                        openActivity(ActivityNoteList.class);
                    } else if (index == 0) {
                        openSteamEduHome();
                    } else if (index == 1) {
                        openActivity(ActivityBackupHome.class);
                    } else if (index == 4) {
                        openActivity(ActivitySecurityHome.class);
                    }
                }
            };

            if (index == 3) {
                openActivityWithFlag("ISVAULT", ActivityVerifySuperPassword.class);
            } else {
                openActivity(ActivityVerifySuperPassword.class);
            }
        } else {
            if (index == 3) {
                openVaultWithEmailCheck();
            } else if (index == 2) {
                openActivity(ActivityNoteList.class);
            } else if (index == 0) {
                openSteamEduHome();
            } else if (index == 1) {
                openActivity(ActivityBackupHome.class);
            } else if (index == 4) {
                openActivity(ActivitySecurityHome.class);
            }
        }
    }

    // handle the charger
    private void handleItemWithCharger(int index) {
        // Notes opens without the charger and without password verification; every other feature
        // needs the charger.
        if (((MyApplication) MyApplication.getMyContext()).getChargerService().isConnected()) {
            AppLogger.debug(tag, "is connected");
            handleItemWithPassword(index);
        } else {
            if (index != 2) {
                UiHelper.showErrorToast(getActivity(), getString(R.string.error_open_charger));
            } else {
                openActivity(ActivityNoteList.class);
            }
        }
    }

    /**
     * Open STEMedu home activity
     */
    private void openSteamEduHome(){
        // The connection is checked again because this can run later, from the password callback.
        if (((MyApplication) MyApplication.getMyContext()).getChargerService().isConnected()) {
            AppLogger.debug(tag, "is connected,open STEMedu home");
            Intent intent = new Intent(getActivity(), ActivitySTEMeduFileList.class);
            intent.putExtra("app_mode",appMode);
            startActivity(intent);
        } else {
            UiHelper.showErrorToast(getActivity(), getString(R.string.error_open_charger));
        }
    }

    /**
     * Open Vault home activity with email check
     */
    private void openVaultWithEmailCheck(){
        AppLogger.info(tag, "checkUserEmail");
        NeptuPrefs prefs = new NeptuPrefs(getActivity());
        boolean isValidEmail = prefs.getBoolean("valid_email", false);
        boolean isMail = prefs.getBoolean("receive_email", false);
        String sEmail = prefs.getString("secret_email", "");
        // When the user chose to receive email but the saved address is unverified, empty or
        // malformed, the email hint screen opens with JumpToVault set instead of the vault.
        if(isMail){
            //yes
            if(!isValidEmail || CommonUtils.isNullOrEmpty(sEmail) || !EmailValidator.isValid(sEmail)){
                ActivitySecretEmailHint.JumpToVault = true;
                openActivity(ActivitySecretEmailHint.class);
            }else{
                openActivity(ActivityVaultHome.class);
            }
        }else{
            //no
            openActivity(ActivityVaultHome.class);
        }
    }
}
