/*
 * Callback for file list tasks: it reports each processed entry and the final or cancelled list of
 * entries.
 */
package com.dorvino.neptu.backup2;

import com.dorvino.charger.Charger;

import java.util.List;

public interface FileListCallback {

    void onTaskCompleted(List<Charger.FileEntry> files);

    void onTaskCanceled(List<Charger.FileEntry> entries);

    void onTaskProgress(Charger.FileEntry fileEntry);
}
