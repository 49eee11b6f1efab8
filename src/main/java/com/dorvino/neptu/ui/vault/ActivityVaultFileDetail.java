/*
 * Shows the vault file detail layout; onCreate only sets the content view.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

public class ActivityVaultFileDetail extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vault_file_detail);
    }


}
