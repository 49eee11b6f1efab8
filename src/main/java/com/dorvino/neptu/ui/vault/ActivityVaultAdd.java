package com.dorvino.neptu.ui.vault;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.model.CategoryCode;

import java.util.List;

/**
 * Adds phone files to the vault: they are picked into the collection box as in
 * ActivityVaultAddFileToShareBox, and that box is then backed up to the device at once. Returns
 * RESULT_OK when the backup ends.
 */
public class ActivityVaultAdd extends ActivityVaultAddFileToShareBox {

    @Override
    protected void onFilesInBox() {
        backupCategory(CategoryManager.getInstance().getCategory(CategoryCode.FILE));
    }

    @Override
    protected void onFilesBackedUp(List<Charger.FileEntry> backupedFiles) {
        setResult(RESULT_OK);
        finish();
    }
}
