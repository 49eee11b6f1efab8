/*
 * Listener for per-file progress and for the end of a file task, with no lists passed.
 */
package com.dorvino.neptu.backup2;

import com.dorvino.charger.Charger;

public interface FileTaskListener {
    void onFileProcessed(Charger.FileEntry fileEntry);
    void onTaskCanceled();
    void onTaskCompleted();
}
