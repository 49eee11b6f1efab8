/*
 * Runs on-device checks against the charger through ChargerOperationService, one test case at a
 * time, and reports a pass or fail for each case to a TestListener. startTest records the current
 * case and dispatches to a runner. Each runner sends one request with a callback, and many
 * callbacks chain into a further request, such as a write followed by a re-read, before calling
 * reportResult. The read callbacks for properties, the file list, metadata and labels are shared,
 * and each branches on currentTest to judge the case that started it. State carries between cases:
 * the auto-write case fills entries and fileStates, which the thumbnail, read, partial-read,
 * update and delete cases use, and the label cases build on counts and lists left by earlier label
 * cases.
 */
package com.dorvino.neptu.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.ChargerOperationCallback.CallbackChangeFileLabel;
import com.dorvino.charger.ChargerOperationCallback.CallbackClearData;
import com.dorvino.charger.ChargerOperationCallback.CallbackDeleteFile;
import com.dorvino.charger.ChargerOperationCallback.CallbackDeleteFileLabel;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadBatteryLevel;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFile;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFileLabel;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFileList;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFileStreaming;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadMeta;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadProperty;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadThumb;
import com.dorvino.charger.ChargerOperationCallback.CallbackVerifySafePassword;
import com.dorvino.charger.ChargerOperationCallback.CallbackWriteFile;
import com.dorvino.charger.ChargerOperationCallback.CallbackWriteFileProperty;
import com.dorvino.charger.ChargerOperationCallback.CallbackWriteMeta;
import com.dorvino.charger.ChargerOperationCallback.CallbackWriteOneFileLabel;
import com.dorvino.charger.ChargerOperationCallback.CallbackWriteSafePassword;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DevicePasswordListener;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.service.ChargerOperationService;

import common.util.CommonUtils;
import common.util.Md5Digest;
import common.util.PropertyStore;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the DevicePasswordListener for the password case, so UserServerHandler calls back into
 * onDevicePassword or onFailed after runSetPasswordTest asks it to reset the device password.
 */
public class FunctionTest implements DevicePasswordListener {
    //请求码
    protected final int requestCode = RequestCode.next();
    //当前测试项
    private TestCase currentTest = TestCase.UNKNOWN;
    //测试回调
    private TestListener listener;
    //文件个数
    private int fileCount = 0;
    /**
     * Count of files the device has acknowledged in the auto-write case. It also picks the id,
     * thumbnail and size pattern of the next generated file, and the re-read list must hold
     * exactly this many entries.
     */
    private int writtenCount = 0;
    private int verifiedCount = 0;
    //文件状态
    private List<TestState> fileStates = new ArrayList<>();
    //测试选择的文件索引
    private int selectedIndex;

    /**
     * Generated file ids are baseId plus writtenCount, so a five-file run uses ids 8000 to 8004.
     */
    private long baseId = 8000;

    /**
     * File list captured by the auto-write and update-property checks. The thumbnail, read,
     * partial-read, update and delete cases search or walk it, and the delete check sets it to
     * null.
     */
    private Charger.FileEntry[] entries;
    //删除的文件记录索引
    private int deleteIndex = 0;
    //密码测试步骤
    private int passwordStep = 0;
    /**
     * True right after a write, when verifying the just-written key is expected to succeed. False
     * once the follow-up check with a different key is under way, when a result containing "99" is
     * the expected outcome.
     */
    private boolean passwordPending = true;
    /**
     * Entry changed by the update-property case. The re-read list is compared against its id,
     * name, modified time, type code and tag.
     */
    private  Charger.FileEntry updatedEntry;

    /**
     * Encodes label bytes for the write-label and update-label cases.
     */
    private  FileLabelHandler codec = FileLabelHandler.getInstance();

    /**
     * Label count last seen by the read-tag or write-tag check. The write-tag check expects the
     * device list to have grown by exactly the number of labels written since then.
     */
    private int labelCount = 0;
    /**
     * Labels still to write. It is decremented after each acknowledged write and is also part of
     * the label text, so labels are numbered downward.
     */
    private int labelsToWrite = 0;
    /**
     * Labels the device returned for each write in the current write-tag run; startTest clears it
     * before that case begins.
     */
    private List<Charger.FileLabelEntry> writtenLabels = new ArrayList<>();
    /**
     * Label chosen for update, kept so containsUpdatedLabel can match on its tag id.
     */
    private Charger.FileLabelEntry updatedLabel;
    /**
     * Copy of the device label list from the last write-tag or update-tag check. The update case
     * edits its first item, and the delete case removes items from its front as they are deleted.
     */
    private  ArrayList<Charger.FileLabelEntry> labelList = new ArrayList<>();

    /**
     * Read from the application once at construction, so it reflects the service at that moment;
     * every device request goes through it.
     */
    private ChargerOperationService chargerService;
    private MyApplication app;


    /**
     * Receives onTestError when a case cannot start because the charger is not connected, and
     * onTestResult with the verdict for a case.
     */
    public interface TestListener {

        void onTestError(String desc);

        void onTestResult(TestCase test, boolean result);

    }


    public void setListener(TestListener listener) {
        this.listener = listener;
    }

    /**
     * Sets how many files the auto-write case creates and resets both progress counters, so call
     * it before starting that case. A count of 0 or 1 still writes one file, because the count is
     * checked only after a write succeeds.
     */
    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
        this.writtenCount=0;
        this.verifiedCount=0;
    }

    /**
     * Sets how many labels the write-tag case writes. With 0 or less, one label is still written,
     * because the count is checked only after the first write.
     */
    public void setLabelCount(int labelCount) {
        this.labelsToWrite = labelCount;
    }

    /**
     * Takes the service from the application context once; it is not refreshed later.
     */
    public FunctionTest() {
        app = (MyApplication) MyApplication.getMyContext();
        chargerService = app.getChargerService();
    }

    /**
     * Records the case before dispatch so callbacks from this run pass reportResult. A case not
     * listed here does nothing beyond logging and setting currentTest.
     */
    public void startTest(final Context context, TestCase code) {
        Log.d("Neptu Function Test", "startFunctionTest:code = " + code.getValue());
        currentTest = code;
        if (code == TestCase.TEST_READ_BATTERY) {
            runBatteryTest(context);
        } else if (code == TestCase.TEST_READ_PROPERTY) {
            runPropertyTest(context);
        } else if (code == TestCase.TEST_READ_FILE_LIST) {
            runFileListTest(context);
        } else if (code == TestCase.TEST_DATA_CLEAN) {
            runClearTest(context);
        } else if (code == TestCase.TEST_READ_PAGE_LIST) {
            runPageListTest(context);
        } else if (code == TestCase.TEST_WRITE_PAGE_LIST) {
            runPageWriteTest(context);
        } else if (code == TestCase.TEST_WRITE_FILE_AUTO) {
            // The auto-write case clears the previous file states and runs on a new thread,
            // because building a demo file may write tens of megabytes to local storage.
            fileStates.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runAutoWriteTest(context);
                }
            }).start();
        } else if (code == TestCase.TEST_READ_THUMB) {
            runThumbTest(context);
        } else if (code == TestCase.TEST_READ_FILE) {
            runFileReadTest(context);
        } else if (code == TestCase.TEST_READ_FILE_PART) {
            runPartialReadTest(context);
        } else if (code == TestCase.TEST_UPDATE_FILE_PROPERTY) {
            runUpdatePropertyTest(context);
        } else if (code == TestCase.TEST_DELETE_FILE) {
            // Restarts deletion from the first entry of the captured list.
            deleteIndex = 0;
            runDeleteTest(context);
        } else if (code == TestCase.TEST_SET_PASSWORD) {
            runSetPasswordTest(context);
        } else if (code == TestCase.TEST_READ_TAG_LIST) {
            runTagListTest(context);
        } else if (code == TestCase.TEST_WRITE_TAG) {
            // Forgets labels from any earlier write-tag run, so the count check compares only this
            // run's writes.
            writtenLabels.clear();
            runWriteTagTest(context);
        } else if (code == TestCase.TEST_UPDATE_TAG) {
            runUpdateTagTest(context);
        } else if (code == TestCase.TEST_DELETE_TAG) {
            runDeleteTagTest(context);
        }
    }


    /**
     * Passes when the reported level is between 1 and 4 inclusive, so a level of 0 or 5 fails.
     */
    private void runBatteryTest(Context context) {
        Log.d("Neptu Function Test", "neptuTestReadBatteryLevel");
        if (canRunTest(context)) {
            CallbackReadBatteryLevel callback = new CallbackReadBatteryLevel() {
                @Override
                public void onReadBatteryLevel(Bundle bundle) {
                    Log.d("Neptu Function Test", "onReadBatteryLevel");
                    //电池电量
                    int level = bundle.getInt("RESULT_BATTERY_LEVEL");
                    //电量应在1~4之间
                    reportResult(TestCase.TEST_READ_BATTERY, level >= 1 && level <= 4 ? true : false);
                }
            };
            // The request entry carries only the request code.
            chargerService.readBatteryLevel(new Charger.FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.READ_BATTERY_LEVEL, callback));
        }
    }

    /**
     * Shared property read. On its own it needs total above 1 GiB, free above 0 and a positive
     * version, and as the last step of the clear case it applies the same check. As the last step
     * of auto-write it passes when free is below total. Missing keys read as 0, so they fail the
     * first check.
     */
    private void runPropertyTest(Context context) {
        if (canRunTest(context)) {
            CallbackReadProperty callback = new CallbackReadProperty() {
                @Override
                public void onChargerReadProperty(Bundle bundle) {
                    //总容量 > 1GB
                    long total = bundle.getLong("RESULT_TOTAL_SIZE", 0);
                    //剩余容量 > 0
                    long free = bundle.getLong("RESULT_FREE_SIZE", 0);
                    //版本号 > 0
                    int version = bundle.getInt("RESULT_VERSION_CODE", 0);
                    if (currentTest == TestCase.TEST_READ_PROPERTY) {
                        // 1024 * 1024 * 1024 is 1073741824 bytes, and the comparison is strict, so
                        // a device reporting exactly 1 GiB total fails.
                        reportResult(TestCase.TEST_READ_PROPERTY, total > 1024 * 1024 * 1024 && free > 0 && version > 0 ? true : false);
                    } else if (currentTest == TestCase.TEST_DATA_CLEAN) {
                        reportResult(TestCase.TEST_DATA_CLEAN, total > 1024 * 1024 * 1024 && free > 0 && version > 0 ? true : false);
                    } else if (currentTest == TestCase.TEST_WRITE_FILE_AUTO) {
                        //总容量 > 剩余容量
                        reportResult(TestCase.TEST_WRITE_FILE_AUTO, free < total);
                    }
                }
            };
            chargerService.readProperty(new Charger.FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.READ_PROPERTY, callback));
        }
    }

    /**
     * Shared file-list read. The standalone case passes whenever the callback arrives. The other
     * cases use the list as their verification step, and some store it in entries for later cases.
     */
    private void runFileListTest(final Context context) {
        if (canRunTest(context)) {
            CallbackReadFileList callback = new CallbackReadFileList() {
                @Override
                public void onChargerReadFileList(Charger.FileEntry[] entries) {
                    if (currentTest == TestCase.TEST_READ_FILE_LIST) {
                        reportResult(TestCase.TEST_READ_FILE_LIST, true);
                    } else if (currentTest == TestCase.TEST_DATA_CLEAN) {
                        // After a successful clear, the list must be empty (null counts as empty)
                        // before the property check runs.
                        if (entries == null || entries.length == 0) {
                            runPropertyTest(context);
                        } else {
                            reportResult(TestCase.TEST_DATA_CLEAN, false);
                        }
                    } else if (currentTest == TestCase.TEST_WRITE_FILE_AUTO) {
                        Log.d("Neptu Function Test","len = " + (entries == null ? 0 : entries.length) + ",finish count = " + writtenCount  );
                        // Every write in this run must show up and nothing else. With 5 files
                        // written, exactly 5 entries are required, so files left on the device by
                        // an earlier run make this fail.
                        if (entries == null || entries.length != writtenCount) {
                            reportResult(currentTest, false);
                            return;
                        }
                        verifiedCount += entries.length;
                        FunctionTest.this.entries = entries;
                        runPropertyTest(context);
                    } else if (currentTest == TestCase.TEST_UPDATE_FILE_PROPERTY) {
                        if (entries == null || entries.length <= 0) {
                            reportResult(currentTest, false);
                            return;
                        }
                        FunctionTest.this.entries = entries;
                        reportResult(currentTest, matchUpdatedEntry(entries));
                    } else if (currentTest == TestCase.TEST_DELETE_FILE) {
                        // Drops the captured list once deletion is checked. The delete check
                        // passes only if the device now reports no files.
                        FunctionTest.this.entries = null;
                        reportResult(currentTest, entries == null || entries.length == 0);
                    }
                }
            };
            chargerService.setReadFileListStatus(true);
            chargerService.readFileList(new Charger.FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.READ_FILE_LIST, callback));
        }
    }

    /**
     * Clears device data, then chains to the file-list and property reads, which deliver the final
     * verdict for the clear case.
     */
    private void runClearTest(final Context context) {
        if (canRunTest(context)) {
            CallbackClearData callback = new CallbackClearData() {
                @Override
                public void onChargerClearData(boolean result) {
                    if (result) {
                        runFileListTest(context);
                    } else {
                        reportResult(TestCase.TEST_DATA_CLEAN, false);
                    }
                }
            };
            chargerService.clearData(new Charger.FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.CLEAR, callback));
        }
    }


    /**
     * Shared metadata read, where a null array fails either case. For the write case, only the
     * first entry is compared with the name and label written by runPageWriteTest.
     */
    private void runPageListTest(final Context context) {
        if (canRunTest(context)) {
            CallbackReadMeta callback = new CallbackReadMeta() {
                @Override
                public void onChargerReadMetaStatus(Charger.MetaEntry[] entries) {
                    Log.d("Neptu Function Test", "onChargerReadMetaStatus");
                    if (entries == null) {
                        reportResult(currentTest, false);
                        return;
                    }
                    if (currentTest == TestCase.TEST_READ_PAGE_LIST) {
                        reportResult(TestCase.TEST_READ_PAGE_LIST, true);
                    } else if (currentTest == TestCase.TEST_WRITE_PAGE_LIST) {
                        // The label bytes are decoded with the platform charset and need only
                        // contain the written text, not equal it.
                        if (entries[0].getName().equals("page_display_name") && new String(entries[0].getLabel()).contains("page label content is good")) {
                            reportResult(TestCase.TEST_WRITE_PAGE_LIST, true);
                        } else {
                            reportResult(TestCase.TEST_WRITE_PAGE_LIST, false);
                        }
                    }
                }
            };
            chargerService.readMeta(new Charger.FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.READ_META, callback));
        }
    }

    /**
     * Writes one metadata entry with a fixed name and label, then re-reads the metadata so
     * runPageListTest can confirm that the first entry matches.
     */
    private void runPageWriteTest(final Context context) {
        if (canRunTest(context)) {
            CallbackWriteMeta callback = new CallbackWriteMeta() {
                @Override
                public void onChargerWriteMeta(Bundle bundle) {
                    if (bundle.getString("ACTION_RESULT").equals("RESULT_OK")) {
                        runPageListTest(context);
                    } else {
                        reportResult(currentTest, false);
                    }
                }
            };
            Charger.MetaEntry entry = new Charger.MetaEntry();
            entry.setRequestCode(requestCode);
            entry.setName("page_display_name");
            String content = "page label content is good";
            entry.setLabel(content.getBytes());
            chargerService.writeMeta(entry, new ChargerOperationCallback(ChargerAction.WRITE_META, callback));
        }
    }

    /**
     * Writes one generated file per call. The callback increments writtenCount and either starts
     * the next write on a fresh thread or, once fileCount is reached, hands over to the file-list
     * and property checks. A failed build or write ends the case with a failure.
     */
    private void runAutoWriteTest(final Context context) {
        if (canRunTest(context)) {
            final Charger.FileEntry entry = buildDemoEntry();
            if (entry == null) {
                reportResult(TestCase.TEST_WRITE_FILE_AUTO, false);
                return;
            }
            CallbackWriteFile callback = new CallbackWriteFile() {
                @Override
                public void onChargerWriteFile(Bundle bundle) {
                    if (bundle.getString("ACTION_RESULT").equals("RESULT_OK")) {
                        writtenCount++;
                        // Example: with fileCount 3, the writes for ids 8000, 8001 and 8002 run in
                        // turn. After the third, writtenCount is 3 and the list read follows.
                        if (writtenCount < fileCount) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    runAutoWriteTest(context);
                                }
                            }).start();
                        } else {
                            runFileListTest(context);
                        }
                    } else {
                        reportResult(TestCase.TEST_WRITE_FILE_AUTO, false);
                        // On failure, removes the local file at the returned entry's data path, if
                        // there is one.
                        Charger.FileEntry result = (Charger.FileEntry) bundle.get("RESULT_DATA");
                        if (result != null) {
                            if (result.getData() != null) {
                                File demoFile = new File(result.getData());
                                if (demoFile.exists()) {
                                    demoFile.delete();
                                }
                            }
                        }

                    }
                }
            };
            chargerService.writeSingleFile(entry, new ChargerOperationCallback(ChargerAction.WRITE_FILE, callback));
        }
    }


    /**
     * Reads the thumbnail of the first generated file that has one into a temporary file in the
     * download dir, then checks that every byte equals that file's position value. The temporary
     * file is deleted whatever the outcome.
     */
    private void runThumbTest(Context context) {
        if (canRunTest(context)) {
            final String thumbPath = CacheConfig.CacheDirs.getDownloadDir().getAbsolutePath() + "/testThumb";
            String signature = findThumbSignature();
            if (signature == null) {
                reportResult(TestCase.TEST_READ_THUMB, false);
                return;
            }
            Charger.FileEntry temp = new Charger.FileEntry();
            temp.setRequestCode(requestCode);
            temp.setSignature(signature);
            temp.setThumbData(thumbPath);
            CallbackReadThumb callback = new CallbackReadThumb() {
                @Override
                public void onChargerReadThumb(Bundle bundle) {
                    if (bundle.getString("ACTION_RESULT").equals("RESULT_OK")) {
                        Charger.FileEntry entry = (Charger.FileEntry) bundle.get("RESULT_DATA");
                        Log.d("Neptu Function Test","thumb data is " + entry.getThumbData() + ",thumb path is " + thumbPath);
                        if (entry.getThumbData().equals(thumbPath)) {
                            // The stored position equals fileCount + writtenCount at build time,
                            // the same value used to fill the thumbnail bytes.
                            boolean result = verifyFileContent(thumbPath, entry.getThumbSize(), fileStates.get(selectedIndex).getPosition(), true);
                            reportResult(TestCase.TEST_READ_THUMB, result);
                        } else {
                            reportResult(TestCase.TEST_READ_THUMB, false);
                        }
                    } else {
                        reportResult(TestCase.TEST_READ_THUMB, false);
                    }
                    // Runs on every path, so the temporary thumbnail never outlives the check.
                    File tempThumb = new File(thumbPath);
                    if (tempThumb.exists()) {
                        tempThumb.delete();
                    }
                }
            };
            chargerService.readThumbnail(temp, new ChargerOperationCallback(ChargerAction.READ_THUMBNAIL, callback));
        }
    }


    /**
     * Reads the full content of the entry chosen by selectedIndex into a file in the download dir
     * and verifies it off the UI thread, then posts the verdict back through the Activity. The
     * context must therefore be an Activity.
     */
    private void runFileReadTest(final Context context) {
        final String filePath = CacheConfig.CacheDirs.getDownloadDir().getAbsolutePath() + "/testFile";
        if (canRunTest(context)) {
            final Charger.FileEntry entry = findSelectedEntry();
            if (entry != null) {
                entry.setData(filePath);
                entry.setRequestCode(requestCode);
                CallbackReadFile callback = new CallbackReadFile() {
                    @Override
                    public void onChargerReadFile(Charger.FileEntry result) {
                        Log.d("Neptu Function Test", "onChargerReadFile:entry is " + result);
                        if (result != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The check compares against the entry id, because each 8-byte
                                    // slot of a generated file holds that id.
                                    final boolean fileResult = verifyFileContent(filePath, (int) entry.getSize(), (int) entry.getId(), false);
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            reportResult(TestCase.TEST_READ_FILE, fileResult);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            reportResult(TestCase.TEST_READ_FILE, false);
                        }
                    }
                };
                chargerService.readSingleFile(entry, new ChargerOperationCallback(ChargerAction.WRITE_FILE, callback));
            } else {
                reportResult(TestCase.TEST_READ_FILE, false);
            }
        }
    }

    /**
     * Asks for a chunk of the first file built on local storage, starting at a random 512-byte
     * block. It passes when every 8-byte slot of the returned data equals the entry id.
     */
    private void runPartialReadTest(final Context context) {
        if (canRunTest(context)) {
            Charger.FileEntry entry = findStreamingEntry();
            if (entry != null) {
                int del_bytes = CommonUtils.randomInRange(0, (int)entry.getSize());
                int OFFSET_UNIT = 512;
                // Example: a 50 MiB entry and a random value of 1000000 give block 1953, since
                // 1000000 / 512 is 1953 after truncation.
                int offset_block = del_bytes / OFFSET_UNIT; //偏移

                // The chunk size is 4096 bytes, and the 2 MiB (2097152-byte) array is handed to
                // the entry as its raw-data buffer.
                int read_size = 1024 * 4;
                int read_threshold =  1024 * 1024 * 2;
                byte[] reserve = new byte[read_threshold];

                entry.setOffsetBlock(offset_block);
                entry.setChunkSize(read_size);
                entry.setRawData(reserve);

                CallbackReadFileStreaming callback = new CallbackReadFileStreaming() {
                    @Override
                    public void onChargerReadFileStreaming(final Bundle bundle) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final boolean result = verifyStreamedData(bundle);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportResult(TestCase.TEST_READ_FILE_PART, result);
                                    }
                                });
                            }
                        }).start();
                    }
                };
                chargerService.readStreamingPartialFile(entry, new ChargerOperationCallback(ChargerAction.READ_FILE_FOR_STREAMING, callback));
            } else {
                reportResult(TestCase.TEST_READ_FILE_PART, false);
            }
        }
    }

    /**
     * Renames and retags the first captured entry in place and writes the new properties. It then
     * re-reads the list so matchUpdatedEntry can confirm all four changed fields.
     */
    private void runUpdatePropertyTest(final Context context) {
        if (canRunTest(context)) {
            Charger.FileEntry entry = entries[0];
            if (entry != null) {
                entry.setName("TestUpdateFileProperty");
                // Modified time is in whole seconds, so the re-read value must equal this exact
                // second.
                entry.setModifiedTime(System.currentTimeMillis() / 1000);
                entry.setTypeCode(ShareFileCode.FileCodeVideo.getCode());
                entry.setTag(CategoryCode.VIDEO.getCode());
                updatedEntry = entry;
                CallbackWriteFileProperty callback = new CallbackWriteFileProperty() {
                    @Override
                    public void onChargerWriteFileProperty(boolean result) {
                        if (result) {
                            runFileListTest(context);
                        } else {
                            reportResult(TestCase.TEST_UPDATE_FILE_PROPERTY, false);
                        }
                    }
                };
                chargerService.writeFileProperty(entry, new ChargerOperationCallback(ChargerAction.WRITE_FILE_PROPERTY, callback));
            } else {
                reportResult(TestCase.TEST_UPDATE_FILE_PROPERTY, false);
            }
        }
    }


    /**
     * Deletes the captured entries one at a time. Each OK result advances deleteIndex and
     * recurses, and once the index passes the end the file list is re-read to confirm it is empty.
     * Any failed delete stops the case.
     */
    private void runDeleteTest(final Context context) {
        if (canRunTest(context)) {
            if (deleteIndex < entries.length) {
                Charger.FileEntry entry = entries[deleteIndex];
                CallbackDeleteFile callback = new CallbackDeleteFile() {
                    @Override
                    public void onChargerDeleteFile(Bundle bundle) {
                        if (bundle.getString("ACTION_RESULT").equals("RESULT_OK")) {
                            deleteIndex++;
                            runDeleteTest(context);
                        } else {
                            reportResult(TestCase.TEST_DELETE_FILE, false);
                        }
                    }
                };
                chargerService.deleteFile(entry, new ChargerOperationCallback(ChargerAction.DELETE_FILE, callback));
            } else {
                runFileListTest(context);
            }
        }
    }


    /**
     * Needs network access. It asks the user server to reset the device password for the stored
     * id, and the case continues in onDevicePassword or onFailed.
     */
    private void runSetPasswordTest(Context context) {
        passwordStep = 0;
        if (CommonUtils.isNetworkConnected(context)) {
            final String cpuId = new PropertyStore(context).getString2("RESULT_CPU_ID_3in1");
            UserServerHandler.getInstance().setDevicePasswordListener(this);
            UserServerHandler.getInstance().resetDevicePassword(cpuId);
        } else {
            reportResult(TestCase.TEST_SET_PASSWORD, false);
        }
    }

    /**
     * Shared label-list read. On its own it records the count and passes on any non-null array.
     * After writes it checks that the count grew by exactly the number written and that each
     * written label is present. After an update it looks for the new text, and after deletes it
     * needs an empty list.
     */
    private void runTagListTest(final Context context) {
        if (canRunTest(context)) {
            CallbackReadFileLabel callback = new CallbackReadFileLabel() {
                @Override
                public void onReadFileLabel(Charger.FileLabelEntry[] entries) {
                    Log.d("Neptu Function Test","onReadFileLabel ");
                    if (currentTest == TestCase.TEST_READ_TAG_LIST) {
                        labelCount = entries != null ? entries.length : 0;
                        reportResult(TestCase.TEST_READ_TAG_LIST, entries != null);
                    } else if (currentTest == TestCase.TEST_WRITE_TAG) {
                        if (entries == null) {
                            reportResult(currentTest, false);
                            return;
                        }
                        // Example: 4 labels before and 3 written in this run require exactly 7
                        // now.
                        if (entries.length != (labelCount + writtenLabels.size())) {
                            reportResult(currentTest, false);
                            return;
                        }
                        // Refreshes the baseline and labelList, so the update and delete cases
                        // work on this list.
                        labelCount = entries.length;
                        labelList = new ArrayList<>(Arrays.asList(entries));
                        reportResult(TestCase.TEST_WRITE_TAG,containsAllLabels(entries));
                    } else if (currentTest == TestCase.TEST_UPDATE_TAG) {
                        if (entries == null) {
                            reportResult(TestCase.TEST_UPDATE_TAG, false);
                            return;
                        }
                        labelList = new ArrayList<>(Arrays.asList(entries));
                        reportResult(TestCase.TEST_UPDATE_TAG, containsUpdatedLabel(entries));
                    } else if (currentTest == TestCase.TEST_DELETE_TAG) {
                        if (entries == null) {
                            reportResult(TestCase.TEST_DELETE_TAG, false);
                            return;
                        }
                        reportResult(TestCase.TEST_DELETE_TAG, entries.length == 0);
                    }
                }
            };
            chargerService.readFileLabel(new Charger.FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.READ_FILE_LABEL, callback));
        }
    }




    /**
     * Builds one label, writes it, stores the label echoed back in RESULT_DATA, and recurses until
     * labelsToWrite reaches 0, then re-reads the list to verify. A failed encode or write ends the
     * case.
     */
    private void runWriteTagTest(final Context context) {
        if (canRunTest(context)) {
            // With labelsToWrite at 3, the texts end in 3, 2 and 1, so each write carries a
            // distinct label.
            String label = "写标签测试" + String.valueOf(labelsToWrite);
            final byte[] data = codec.createLabelBytes(label, null, (byte) 12);
            if (data != null) {
                final Charger.FileEntry entry = new Charger.FileEntry(requestCode);
                entry.setRequestCode(requestCode);
                entry.setRawData(data);
                CallbackWriteOneFileLabel callback = new CallbackWriteOneFileLabel() {
                    @Override
                    public void onWriteOneFileLabel(Bundle bundle) {
                        if ("RESULT_OK".equals(bundle.getString("ACTION_RESULT"))) {
                            Charger.FileLabelEntry[] entries = (Charger.FileLabelEntry[]) bundle.getParcelableArray("RESULT_DATA");
                            Charger.FileLabelEntry  writtenLabel = entries[0];
                            writtenLabels.add(writtenLabel);
                            labelsToWrite--;
                            if (labelsToWrite > 0) {
                                runWriteTagTest(context);
                            } else {
                                runTagListTest(context);
                            }
                        } else {
                            reportResult(TestCase.TEST_WRITE_TAG, false);
                        }
                    }
                };
                chargerService.writeOneFileLabel(entry, new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, callback));
            } else {
                reportResult(TestCase.TEST_WRITE_TAG, false);
            }
        }
    }

    /**
     * Re-encodes the first label in labelList with the text "afterUpdateEntry" and sends it as a
     * change. It then re-reads the list to find that text under the same tag id, and fails at once
     * if no list was captured.
     */
    private void runUpdateTagTest(final Context context) {
        if (canRunTest(context)) {
            if (labelList == null || labelList.size() == 0) {
                reportResult(TestCase.TEST_UPDATE_TAG, false);
                return;
            }
            updatedLabel = labelList.get(0);
            byte[] fileData = codec.encodeEntryBytes(updatedLabel, "afterUpdateEntry");
            if (fileData != null) {
                Charger.FileEntry fileEntry = new Charger.FileEntry();
                fileEntry.setRawData(fileData);
                fileEntry.setRequestCode(requestCode);
                CallbackChangeFileLabel callback = new CallbackChangeFileLabel() {
                    @Override
                    public void onChangeFileLabel(String result) {
                        if (result.equals("RESULT_OK")) {
                            runTagListTest(context);
                        } else {
                            reportResult(TestCase.TEST_UPDATE_TAG, false);
                        }
                    }
                };
                chargerService.changeFileLabel(fileEntry, new ChargerOperationCallback(ChargerAction.CHANGE_FILE_LABEL, callback));
            } else {
                reportResult(TestCase.TEST_UPDATE_TAG, false);
            }
        }
    }


    /**
     * Deletes labels from the front of labelList, one per call, removing each one locally after an
     * OK result. Once labelList is empty, it re-reads the device list.
     */
    private void runDeleteTagTest(final Context context) {
        if (canRunTest(context)) {
            if (labelList.size() > 0) {
                Charger.FileEntry fileEntry = new Charger.FileEntry();
                Charger.FileLabelEntry deletedEntry = labelList.get(0);
                byte[] data = new byte[512];
                // In the 512-byte buffer, the block id goes at offset 504 (512 - 8) and the int 1
                // at offset 508 (512 - 4); the rest of the buffer stays zero.
                CommonUtils.longToBytes(deletedEntry.getBlockId(), (byte[]) data, data.length - 8);
                CommonUtils.intToBytes(1, (byte[]) data, data.length - 4);
                fileEntry.setRawData(data);
                fileEntry.setRequestCode(requestCode);
                CallbackDeleteFileLabel callback = new CallbackDeleteFileLabel() {
                    @Override
                    public void onDeleteFileLabel(String result) {
                        if (result.equals("RESULT_OK")) {
                            labelList.remove(0);
                            runDeleteTagTest(context);
                        } else {
                            reportResult(TestCase.TEST_DELETE_TAG, false);
                        }
                    }
                };
                chargerService.deleteFileLabel(fileEntry, new ChargerOperationCallback(ChargerAction.DELETE_FILE_LABEL, callback));
            } else {
                runTagListTest(context);
            }
        }
    }


    /**
     * Writes the key as the device safe password. On success it verifies the same key with
     * passwordPending set, so that first verification is expected to pass.
     */
    private   void writeSafePassword(final byte[] key) {
        Charger.FileEntry entry = new Charger.FileEntry();
        entry.setRawData(key);
        entry.setRequestCode(requestCode);
        CallbackWriteSafePassword callback = new CallbackWriteSafePassword() {
            @Override
            public void onWriteSafePassword(String result, int request) {
                if ("RESULT_OK".equals(result)) {
                    passwordPending = true;
                    verifySafePassword(key);
                } else {
                    reportResult(TestCase.TEST_SET_PASSWORD, false);
                }
            }
        };
        chargerService.writeDateSafePassword(entry, new ChargerOperationCallback(ChargerAction.WRITE_DATA_SAFE_PASSWORD, callback));
    }

    /**
     * Sends the key for verification and routes the answer to onPasswordVerified.
     */
    private   void verifySafePassword(byte[] key) {
        Charger.FileEntry entry = new Charger.FileEntry();
        entry.setRawData(key);
        entry.setRequestCode(requestCode);
        CallbackVerifySafePassword callback = new CallbackVerifySafePassword() {
            @Override
            public void onVerifySafePassword(String result, int request) {
                onPasswordVerified(result, request);
            }
        };
        chargerService.verifyDateSafePassword(entry, new ChargerOperationCallback(ChargerAction.VERIFY_DATA_SAFE_PASSWORD, callback));
    }

    /**
     * Runs the password state machine. A pending OK leads to checking a digest of "abcdef", which
     * must not pass. A result containing "99" then moves from the server password (step 1) to
     * writing the fallback digest, or passes the case at step 2. Any other outcome fails.
     */
    private void onPasswordVerified(String result, int request){
        if ("RESULT_OK".equals(result)) {
            if (passwordPending) {
                passwordPending = false;
                verifySafePassword(Md5Digest.stringMd5("abcdef"));
            } else {
                reportResult(currentTest, false);
            }
        } else if (result.contains("99")) {
            if (passwordPending) {
                reportResult(currentTest, false);
            } else {
                if (passwordStep == 1) {
                    tryDefaultPassword();
                } else if (passwordStep == 2) {
                    reportResult(currentTest, true);
                }
            }
        } else {
            reportResult(currentTest, false);
        }
    }

    /**
     * Moves to step 2 before writing, so the next "99" result, after this write is verified,
     * passes the case.
     */
    private   void tryDefaultPassword() {
        passwordStep = 2;
        writeSafePassword(Md5Digest.stringMd5("000000"));
    }


    /**
     * The server returns the password as a hex string, which is decoded to bytes and written as
     * step 1.
     */
    @Override
    public void onDevicePassword(String devicePassword) {
        AppLogger.info("Neptu Function Test", "onDevicePassword");
        passwordStep = 1;
        writeSafePassword(CommonUtils.hexToBytes(devicePassword));
    }

    /**
     * Any server failure ends the current case, whatever its code.
     */
    @Override
    public void onFailed(int code, String description) {
        reportResult(currentTest, false);
    }


    //创建文件条目
    private Charger.FileEntry buildDemoEntry() {
        // Builds the next demo entry with id baseId + writtenCount and records a matching
        // TestState. Even write counts also get a 512 KiB thumbnail. Multiples of 3 get a large
        // file on local storage, and the others an in-memory buffer. Returns null if the local
        // file cannot be written.
        final Charger.FileEntry temp = new Charger.FileEntry();
        temp.setId(baseId + writtenCount);
        temp.setMetaId(SyncHandler.getInstance().getMeta().getId());
        temp.setTag(6);
        temp.setTypeCode(3);
        temp.setGroup(EntryGroup.BACKUP.getCode());
        temp.setHeader(0);
        temp.setName(String.valueOf(temp.getId()) + "+demoFile");
        TestState state = new TestState();
        state.setId(temp.getId());
        state.setReady(false);
        // Example with fileCount 5: count 0 gets thumbnail bytes of 5 and count 2 gets bytes of 7,
        // while odd counts get no thumbnail.
        if (writtenCount % 2 == 0) { //偶数设缩略图
            state.setReady(true);
            byte[] thumbData = new byte[512 * 1024]; //创建文件时生成缩略图，缩略图大小 = 512K
            for (int i = 0 ; i < thumbData.length;i++) { //缩略图内容
                thumbData[i] = (byte)(fileCount + writtenCount);
            }
            temp.setThumbRawData(thumbData);
            temp.setThumbSize(thumbData.length);
            state.setPosition(fileCount + writtenCount);
        }
        // Counts 0 and 3 give local files; counts 1, 2, 4 and 5 give buffers.
        if (writtenCount % 3 == 0) { //3的倍数写入本地大文件
            state.setStreaming(true);
            //基准大小=50M + (writtenCount / 3) * 1M
            int size = (50 + writtenCount / 3) * 1024 * 1024;
            File demoFile = new File(CacheConfig.CacheDirs.getPhotoDir(), temp.getName());
            byte[] fileBuffer = new byte[1024 * 1024];
            // Fills every 8-byte slot of the 1 MiB buffer with the entry id, which the read checks
            // later compare against. 1048576 divides by 8, so the slots tile the buffer exactly.
            for(int i= 0;i<fileBuffer.length;i = i + 8) {
                CommonUtils.longToBytesBuffer(temp.getId(), fileBuffer, i);
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(demoFile);
                int len = 0;
                // The size is a whole number of MiB, so writing whole buffers until len reaches
                // size writes exactly size bytes.
                while (len < size) {
                    fos.write(fileBuffer);
                    len = len + fileBuffer.length;
                }
                fos.close();
            } catch (Exception ex) {
                Log.d("Neptu Function Test",ex.getMessage());
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        Log.d("Neptu Function Test", String.valueOf(e.getMessage()));
                    }
                }
                // The partial file is removed before returning null.
                demoFile.delete();
                return null;
            }
            temp.setData(demoFile.getAbsolutePath());
            temp.setSize(size);
        } else {
            state.setStreaming(false);
            //基准大小=2M + writtenCount % 3 * 1M
            int size = 1024 * 1024 * (2 + writtenCount % 3);
            Log.d("Neptu Function Test","file size = " + size);
            byte[] fileBuffer = new byte[size];
            for(int i= 0;i<fileBuffer.length;i = i + 8) {
                CommonUtils.longToBytesBuffer(temp.getId(), fileBuffer, i);
            }
            temp.setRawData(fileBuffer);
            temp.setSize(fileBuffer.length);
        }
        // The state is added only for entries that were built successfully.
        fileStates.add(state);
        return temp;
    }

    /**
     * Picks the first state with a thumbnail, stores its index in selectedIndex, and returns the
     * signature of the captured entry with the same id, or null if none matches. If no state is
     * ready, the previous selectedIndex is kept.
     */
    private String findThumbSignature() {
        //查找准备好的文件
        for (int i = 0; i < fileStates.size() ; i++) {
            if (fileStates.get(i).isReady()) {
                selectedIndex = i; //保存选择的文件索引
                break;
            }
        }
        for(Charger.FileEntry entry : entries) {
            if (entry.getId() == fileStates.get(selectedIndex).getId2()) {
                return entry.getSignature();
            }
        }
        return null;
    }

    /**
     * Returns the captured entry whose id matches the state at selectedIndex, or null.
     */
    private Charger.FileEntry findSelectedEntry() {
        for(Charger.FileEntry entry : entries) {
            if (entry.getId() == fileStates.get(selectedIndex).getId2()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the captured entry for the first generated file written to local storage, or null if
     * there is none or it is not in the list. In a run starting at count 0, that is the file with
     * id 8000.
     */
    private Charger.FileEntry findStreamingEntry() {
        //查找写入本地大文件的条目
        TestState state = null;
        for (int i = 0; i < fileStates.size() ; i++) {
            if (fileStates.get(i).isStreaming()) {
                state = fileStates.get(i);
                break;
            }
        }
        if (state == null)
            return null;
        for(Charger.FileEntry entry : entries) {
            if (entry.getId() == state.getId2()) {
                return entry;
            }
        }
        return null;
    }

    //校验文件内容
    private boolean verifyFileContent(String filePath,int size,int data,boolean signle) {
        // Reads the file in 1 KiB buffers. In single mode every byte must equal data; otherwise
        // each 8-byte slot, read as a long, must equal data. A missing file or a read error
        // returns false.
        Log.d("Neptu Function Test","check file path is " + filePath + ",data is " + data);
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream fos = null;
            try {
                fos = new FileInputStream(file);
                // available() is taken as the file length for the loop bound.
                int len = fos.available();
                Log.d("Neptu Function Test","file len = " + len);
                int readSize = 0;
                byte[] fileBuffer = new byte[1024];
                while (readSize < len) {
                    int rs = fos.read(fileBuffer);
                    readSize = readSize + rs;
                    // Single mode is used for thumbnails, whose bytes all hold the same position
                    // value.
                    if (signle) {
                        for (byte b : fileBuffer) {
                            if ((int) b != data) {		//验证 file data
                                Log.d("Neptu Function Test","data is " + data + ",b is " + b);
                                return false;
                            }
                        }
                    } else {
                        for (int i = 0; i < fileBuffer.length; i = i + 8) {
                            if (data != CommonUtils.bytesToLong(fileBuffer, i)) {
                                return false;
                            }
                        }
                    }
                }
                fos.close();
            } catch (Exception ex) {
                AppLogger.error("Neptu Function Test", ex.getMessage());
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        AppLogger.error("Neptu Function Test", e.getMessage());
                    }
                }
            }
        } else {
            return false;
        }
        return  true;
    }

    /**
     * Passes only for an OK result with a returned entry and raw data in which every 8-byte slot
     * equals the entry id. A missing entry or missing data fails.
     */
    private boolean verifyStreamedData(Bundle bundle) {
        String result = bundle.getString("ACTION_RESULT");

        if (result.equals("RESULT_OK")) {
            Charger.FileEntry entry = (Charger.FileEntry) bundle.get("RESULT_DATA");
            if (entry != null) {
                byte[] temp = ((Charger.FileEntry) bundle.get("RESULT_DATA")).getRawData();
                if (temp != null) {
                    Log.d("Neptu Function Test","readed len = " + temp.length);
                    for(int i = 0;i<temp.length;i = i + 8) {
                        if ((int)entry.getId() != CommonUtils.bytesToLong(temp, i)) {		//验证 文件内容
                            Log.d("Neptu Function Test","entry id = " + entry.getId() + "data is " + CommonUtils.bytesToLong(temp, i) + ",i = " + i);
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Finds the re-read entry with the updated id and requires its name, modified time, type code
     * and tag to match what was written. An absent id fails.
     */
    private boolean matchUpdatedEntry(Charger.FileEntry[] entries) {
        Charger.FileEntry entry = null;
        for (Charger.FileEntry temp : entries) {
            if (temp.getId() == updatedEntry.getId()) {
                entry = temp;
                break;
            }
        }
        if (entry == null) {
            return false;
        }
        return entry.getName().equals(updatedEntry.getName())
                && entry.getModifiedTime() == updatedEntry.getModifiedTime()
                && entry.getTypeCode() == updatedEntry.getTypeCode()
                && entry.getTag() == updatedEntry.getTag();
    }


    /**
     * Each label written in this run must appear in the list with the same tag id and an equal
     * label; extra labels are allowed.
     */
    private boolean containsAllLabels(Charger.FileLabelEntry[] entries) {
        for (Charger.FileLabelEntry written : writtenLabels) {
            boolean matchFound = false;
            for (Charger.FileLabelEntry temp : entries) {
                if (written.getTagId() == temp.getTagId() &&written.getLabel().equals(temp.getLabel())) {
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when some label keeps the updated tag id and now reads "afterUpdateEntry".
     */
    private  boolean containsUpdatedLabel(Charger.FileLabelEntry[] entries) {
        for (Charger.FileLabelEntry temp : entries) {
            if (temp.getTagId() == updatedLabel.getTagId() &&temp.getLabel().equals("afterUpdateEntry")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing listener blocks the test without any callback. A disconnected charger reports the
     * error through the listener instead of a result.
     */
    private boolean canRunTest(Context context) {
        boolean result = !(listener == null);
        if (result) {
            if (!chargerService.isConnected()) {
                listener.onTestError(context.getString(R.string.error_open_charger));
                result = false;
            }
        }
        Log.d("Neptu Function Test", "canDoNext:" + result);
        return result;
    }

    /**
     * Drops results for any case other than currentTest, so callbacks still arriving from an
     * earlier case do not report against the new one.
     */
    private void reportResult(TestCase test, Boolean result) {
        if (test == currentTest) {
            listener.onTestResult(test, result.booleanValue());
        }

    }

    //测试文件信息
    private class TestState {
        /**
         * Per-file record: id ties it to a device entry, ready marks a file with a thumbnail,
         * position is the thumbnail byte value, and streaming marks a file written to local
         * storage.
         */
        private long id;
        private boolean ready;
        private int position;
        private boolean streaming;

        public void setId(long id) {
            this.id = id;
        }

        public long getId2() {
            return id;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public boolean isReady() {
            return ready;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public void setStreaming(boolean value) {
            this.streaming = value;
        }

        public boolean isStreaming() {
            return streaming;
        }
    }


}
