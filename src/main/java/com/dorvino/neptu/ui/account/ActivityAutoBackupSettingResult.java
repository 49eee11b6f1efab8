/*
 * Confirmation page shown after auto-backup setup. It opens ActivityHome with "first" set to true
 * and then closes, either when OK is tapped or when a two-second CountDownTimer runs out. A
 * non-null autoExitTimer marks the automatic exit as still pending; OK and onDestroy cancel it and
 * set it to null.
 */
package com.dorvino.neptu.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;

public class ActivityAutoBackupSettingResult extends ActivityBase {

    Button okButton;
    private CountDownTimer autoExitTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
         setContentView(R.layout.auto_backup_setting_result);
         initViews();
         // Total and tick are both 2000 ms, so onFinish is the only callback that does work.
         autoExitTimer = new CountDownTimer(2000, 2000) {

             @Override
             public void onTick(long millisUntilFinished) {

             }

             @Override
             public void onFinish() {
                 // Skips the exit if the timer was already cleared by OK or onDestroy.
                 if (autoExitTimer != null) {
                    openHome();
                     finish();
                     // Cleared after use so that onDestroy does not cancel a timer that has
                     // already finished.
                     autoExitTimer = null;
                 }
             }
         };
         autoExitTimer.start();
    }

    @Override
    protected void onDestroy() {
        if (autoExitTimer != null) {
            autoExitTimer.cancel();
            autoExitTimer = null;
        }
        super.onDestroy();
    }
    
    final void initViews() {
    	okButton=(Button)findViewById(R.id.button_ok);
    	okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(autoExitTimer != null){
					autoExitTimer.cancel();
					autoExitTimer = null;
				}
				openHome();
				finish();
			}
		});
    }
    
    private void openHome(){
    	Intent intent = new Intent();
    	intent.setClass(ActivityAutoBackupSettingResult.this, ActivityHome.class);
    	Bundle bundle=new Bundle();
    	bundle.putBoolean("first", true);
    	intent.putExtras(bundle);
    	startActivity(intent);
    }
}
