package com.dorvino.neptu.backup2;

import com.dorvino.charger.Charger;

import java.util.List;

public interface FileListCallback {

    void onListLoaded(List<Charger.FileEntry> files);

    void onListChanged(List<Charger.FileEntry> stringFileMap);

    void onFileLoaded(Charger.FileEntry fileEntry);
}
