/*
 * Settings page with four toggles: deleting files after backup, debug logging, a security debug
 * flag, and a link flag stored on the connected charger. The delete, log and security toggles each
 * save their state in a private SharedPreferences file through a getter/saver pair that opens the
 * file on first use. onCreate loads the log and security toggles only after initViews has found
 * them. The link toggle is filled in only while the charger service is connected. It writes a
 * 512-byte entry to the charger and stores the new flag locally only after an OK reply. Five taps
 * on the remove-original label within one second open a PIN dialog. A PIN the charger accepts
 * reveals the log and encryption rows.
 */
package com.dorvino.neptu.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.test.ActivityFunctionTest;
import com.dorvino.neptu.ui.ActivityBase;

import java.util.regex.Pattern;

import common.util.sortlist.AppLogger;

public class ActivityLab  extends ActivityBase {
    /**
     * Static, so it outlives this page. It ends up holding the value last passed to
     * applyAdkDescription, and the charger reply reads it to choose the flag that gets stored.
     */
    private static boolean adkEnabled=true;
    Button testButton;
    ToggleButton hintToggle;
    ToggleButton logToggle;
    ToggleButton linkToggle;
    ToggleButton encryptionToggle;
    TextView deleteWarning;
    TextView removeOriginal;
    RelativeLayout logLayout;
    RelativeLayout encryptionLayout;
    RelativeLayout linkLayout;
    RelativeLayout txBufferLayout;
    RelativeLayout rxBufferLayout;

    /**
     * Each of these is opened on first use by its getter or saver and then reused.
     */
    private SharedPreferences logPrefs = null;
    private SharedPreferences secPrefs = null;
    private SharedPreferences settingsPrefs = null;
    private SharedPreferences deletePrefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lab);

        AppLogger.info("ActivityLab","RESULT_ADK_FLAG:"+getIntDevicePropertyPreference("RESULT_ADK_FLAG"));
        initViews();
        initTitleViews();
        setTitle(getString(R.string.lab));
        // load the saved log and encryption settings
        updateLogToggle();
        updateEncryptionToggle();
        setButtonTitleLeftClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
                finish();
            }
        });
    }
    final void initViews() {
        hintToggle = (ToggleButton)findViewById(R.id.toggle_hint);
        // Shows the delete warning only while checked, and saves the choice. setChecked two lines
        // below fires this listener, so deleteWarning must be found before that call.
        hintToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                deleteWarning.setText(isChecked?getString(R.string.delete_original_file_warning):"");
                saveDeleteAfterBackup(isChecked);
            }
        });
        // Found after the listener is attached but before setChecked. When the saved value is
        // true, setChecked fires the listener, which needs this view.
        deleteWarning = (TextView)findViewById(R.id.delete_file_warning);
        hintToggle.setChecked(isDeleteAfterBackup());

        logToggle = (ToggleButton)findViewById(R.id.toggle_log);
        encryptionToggle = (ToggleButton)findViewById(R.id.toggle_encryption);
        logToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateLogToggle sets the toggle to the value just saved, so its state does not
                // change and this listener is not entered again. It also switches AppLogger's
                // debug and remote logging.
                saveLogDebug(isChecked);
                updateLogToggle();
            }
        });

        encryptionToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSecDebug(isChecked);
            }
        });

        linkLayout = (RelativeLayout) findViewById(R.id.layout_for_toggle_link);
        linkToggle = (ToggleButton)findViewById(R.id.toggle_link);
        // When there is no connection, the link row keeps its layout visibility and the toggle
        // keeps its default state. A stored flag of 1 shows the toggle off; any other value shows
        // it on.
        if (chargerOperationService.isConnected()) {
            linkLayout.setVisibility(View.VISIBLE);
            // Called before the listener below is attached, so restoring the saved state sends
            // nothing to the charger.
            linkToggle.setChecked(getIntDevicePropertyPreference("RESULT_ADK_FLAG")!=1);
        }

        linkToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is inverted before use: checked means flag 0, and unchecked
                // means flag 1 and shows the close-link warning. applyAdkDescription then
                // overwrites adkEnabled with the inverted value.
                adkEnabled = isChecked;
                deleteWarning.setText(!isChecked?getString(R.string.close_down_link_warning):"");
                applyAdkDescription(!isChecked);
            }
        });

        removeOriginal = (TextView)findViewById(R.id.remove_original);
        removeOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countTitleTaps();
            }
        });
        logLayout = (RelativeLayout) findViewById(R.id.layout_for_toggle_log);
        encryptionLayout = (RelativeLayout)findViewById(R.id.layout_for_toggle_encryption);
        txBufferLayout = (RelativeLayout)findViewById(R.id.layout_tx_buffer_size);
        rxBufferLayout = (RelativeLayout)findViewById(R.id.layout_rx_buffer_size);

        testButton = (Button)findViewById(R.id.testButton);
        // Hidden from the start, so it takes no clicks while it stays hidden.
        testButton.setVisibility(View.GONE);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent testIntent = new Intent(ActivityLab.this, ActivityFunctionTest.class);
                startActivity(testIntent);
            }
        });
    }

    /**
     * Builds a 512-byte entry that is all zeros except the last byte, which is 1 for true and 0
     * for false, and sends it with this page's request code. On a RESULT_OK reply, RESULT_ADK_FLAG
     * is set to 1 or 0 from adkEnabled, so the next opening of this page shows the toggle off for
     * 1. Any other reply changes nothing that is stored. Without a charger connection only an
     * error toast appears.
     */
    private void applyAdkDescription(boolean isAdkDescription) {
        AppLogger.info("ActivityLab","setAdkDescription");
        adkEnabled=isAdkDescription;
        if (chargerOperationService.isConnected()) {
            Charger.FileEntry fileEntry = new Charger.FileEntry();
            byte[] byte_data = new byte[512];
            // the last byte carries the ADK flag
            if(isAdkDescription) {
                byte_data[511]=1;
            }else{
                byte_data[511]=0;
            }
            fileEntry.setRawData(byte_data);
            fileEntry.setRequestCode(chargerRequestCode);
            ChargerOperationCallback.CallbackSetAdkDescription callbackSetAdkDescription = new ChargerOperationCallback.CallbackSetAdkDescription() {
                @Override
                public void onSetAdkDescription(Bundle result) {
                    AppLogger.info("ActivityLab","onSetAdkDescription ");
                    if (result.getString("ACTION_RESULT").equals("RESULT_OK")) {
                        updateIntDevicePropertyPreference("RESULT_ADK_FLAG",adkEnabled?1:0);
                        AppLogger.info("ActivityLab", "OK");
                        UiHelper.showInfoToast(ActivityLab.this, getString(R.string.setting_success));
                    }
                }
            };
            chargerOperationService.setAdkDescription(fileEntry,new ChargerOperationCallback(ChargerAction.SET_ADK_DESCRIPTION,callbackSetAdkDescription));
        }else {
            UiHelper.showErrorToast(ActivityLab.this, getString(R.string.error_open_charger));
        }
    }

    /**
     * The preference file name includes the current client id, so each user has a separate
     * setting. The file is cached after the first call, and commit() writes synchronously before
     * returning.
     */
    private void saveDeleteAfterBackup(boolean isChecked){
        String userId = UserServerHandler.getInstance().getClientId();
        if(deletePrefs==null) {
            deletePrefs = getSharedPreferences(userId+"_delete_after_backup", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor sharedPreferencesEditor = deletePrefs.edit();
        sharedPreferencesEditor.putBoolean("delete_after_backup_enable", isChecked);
        sharedPreferencesEditor.commit();
    }

    /**
     * Returns false when nothing has been saved for this client id.
     */
    private boolean isDeleteAfterBackup(){
        String userId = UserServerHandler.getInstance().getClientId();
        if(deletePrefs==null) {
            deletePrefs = getSharedPreferences(userId+"_delete_after_backup", Context.MODE_PRIVATE);
        }
        return deletePrefs.getBoolean("delete_after_backup_enable", false);
    }

    /**
     * tapTimes holds the last five tap times, oldest first; each tap shifts them left and adds the
     * current time at the end. The dialog opens when the oldest of the five is at most 1000 ms
     * old. For example, taps at 10000, 10200, 10400, 10600 and 10800 give 10800 - 10000 = 800,
     * which opens it. A sixth quick tap opens it again because the window slides.
     */
    private void countTitleTaps() {
        System.arraycopy(tapTimes,1,tapTimes,0,tapTimes.length-1);
        tapTimes[tapTimes.length-1]= SystemClock.uptimeMillis();
        if(SystemClock.uptimeMillis() - tapTimes[0]<= 1000){
            showPinDialog();
        }
    }

    /**
     * Starts as zeros, so once uptime is past one second, fewer than five taps can never open the
     * dialog.
     */
    long[] tapTimes = new long[5];//five times are required in one second

    private void showPinDialog() {
        final EditText input = new EditText(ActivityLab.this);

        new AlertDialog.Builder(ActivityLab.this)
                .setTitle("验证")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        String input2 = input.getText().toString();
                        // Empty input only shows a toast and leaves the rows hidden.
                        if (input2.equals("")) {
                            Toast.makeText(getApplicationContext(), "输入不能为空！" + input2, Toast.LENGTH_LONG).show();
                        } else {
                            boolean pinMatch;
                            try {
                                // isNumeric also accepts signs and decimals such as 1.5. parseInt
                                // rejects those, and values beyond int range, with
                                // NumberFormatException, which is caught and counted as a
                                // mismatch.
                                pinMatch = isNumeric(input2) && chargerOperationService.isPinMatch(Integer.parseInt(input2));
                            } catch (NumberFormatException e) {
                                pinMatch = false;
                            }
                            if (pinMatch) {
                                // A match only makes the two rows visible. Their visibility is not
                                // saved anywhere.
                                logLayout.setVisibility(View.VISIBLE);
                                encryptionLayout.setVisibility(View.VISIBLE);

                            } else {
                                Toast.makeText(ActivityLab.this, "输入错误" + input2, Toast.LENGTH_LONG).show();
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Closes the keyboard that was opened for the input field.
                            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);

                        }
                    }

                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }).show();

    }

    private void hideSoftInput() {
        // peekDecorView returns null before the window's decor exists. In that case there is no
        // window token and nothing to hide.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isNumeric(String str) {
        // Matches an optional sign followed by digits with an optional fraction, or a bare
        // fraction such as .5. The whole second alternative is optional, so the empty string also
        // matches.
        Pattern pattern = Pattern.compile("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
        return pattern.matcher(str).matches();
    }

    /**
     * The log and security flags use fixed file names that do not depend on the client id, and
     * both default to false.
     */
    private boolean isLogDebug() {
        if(logPrefs == null) {
            logPrefs = getSharedPreferences("Log_setting", Context.MODE_PRIVATE);
        }
        return logPrefs.getBoolean("LogDebug", false);
    }
    private void saveLogDebug(boolean isDebug){
        if(logPrefs == null) {
            logPrefs = getSharedPreferences("Log_setting", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor sharedPreferencesEditor = logPrefs.edit();
        sharedPreferencesEditor.putBoolean("LogDebug", isDebug);
        sharedPreferencesEditor.commit();
    }

    private void updateLogToggle() {
        logToggle.setChecked(isLogDebug());
        // Both AppLogger switches follow the saved flag, so turning the toggle on enables debug
        // and remote logging together.
        AppLogger.debugLogging = isLogDebug();
        AppLogger.remoteLogging = isLogDebug();
    }

    private void updateEncryptionToggle() {
        AppLogger.debug("ActivityLab", "sec setting:" + isSecDebug());
        // When the saved value is true, this fires the encryption listener, which saves the same
        // value again.
        encryptionToggle.setChecked(isSecDebug());
    }
    private boolean isSecDebug() {
        if(secPrefs == null) {
            secPrefs = getSharedPreferences("Sec_setting", Context.MODE_PRIVATE);
        }
        return secPrefs.getBoolean("SecDebug", false);
    }

    private void saveSecDebug(boolean isDebug){
        if(secPrefs == null) {
            secPrefs = getSharedPreferences("Sec_setting", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor sharedPreferencesEditor = secPrefs.edit();
        sharedPreferencesEditor.putBoolean("SecDebug", isDebug);
        sharedPreferencesEditor.commit();
    }

}
