/*
 * Lists the STEMedu category's cloud items whose parent is a fixed root id, using one of four
 * layouts chosen by the "app_mode" intent extra. Mode 2 adds a storage gauge, filled from a
 * charger property read on each resume. Mode 3 adds an endlessly looping banner pager with
 * indicator dots, which a background thread advances every five seconds. onCreate picks the
 * layout, binds the views, loads the items from SyncHandler, then groups and sorts them for the
 * adapter. Tapping a row opens a lessons screen for folders, the audio player for audio, or
 * fetches a document into the preview cache directory and opens a preview; onDestroy clears the
 * running flag that keeps the banner thread looping.
 */
package com.dorvino.neptu.STEMedu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.STEMedu.adapter.FileListAdapter;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.audio.ActivityAudioPlayer;
import com.dorvino.neptu.ui.vault.ActivityVaultFilePreview;
import com.dorvino.neptu.ui.widget.RoundProgressBar;
import com.dorvino.neptu.util.NotifyingList;

import common.util.FileUtils;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ActivitySTEMeduFileList extends ActivityBase implements ViewPager.OnPageChangeListener {

    /**
     * Sent both as the "requestCode" extra and as the startActivityForResult code when a document
     * preview is opened.
     */
    public static final int REQUEST_CODE_PREVIEW = 6390;

    private ListView listView;

    /**
     * Every item of the STEMedu category, filtered by parent id in showRootItems.
     */
    private LinkedList<CloudItem> cloudItems;

    private FileListAdapter adapter;

    /**
     * Parent id that marks top-level items; it is also handed to the audio player as "keywords".
     */
    private static int rootId = 10000;

    /**
     * Values 1 to 4 pick the layout; 2 also binds the gauge and 3 the banner.
     */
    private int mode;

    /**
     * Starts as a NotifyingList, but showRootItems replaces it with the plain list returned by
     * sortByPinyin. The adapter and the click listener both use that replacement, so row positions
     * index into it.
     */
    private LinkedList<CloudItem> displayItems = new NotifyingList<>();

    private ViewPager viewPager;

    /**
     * Index, from 0 to adViews.size() - 1, of the dot that is currently enabled; onPageSelected
     * disables it before enabling the new one.
     */
    private int currentPage = 0;

    private ArrayList<ImageView> adViews;

    private LinearLayout pointContainer;//point容器
    private int[] adImageIds;//图片

    /**
     * Volatile because the UI thread writes it and the banner thread reads it on each pass of its
     * loop.
     */
    volatile boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent or a missing extra both give mode 1.
        Intent initialIntent = getIntent();
        if (initialIntent == null) {
            mode = 1;
        } else {
            mode = initialIntent.getIntExtra("app_mode", 1);
        }

        if (mode == 1) {
            // 启动STEMedu界面
            setContentView(R.layout.layout_stemedu);
            initTitleViews();
            setTitle(R.string.lessons);
        } else if (mode == 2) {
            // 启动 GDPPH 界面
            setContentView(R.layout.gdpph_home);
            initTitleViews();
            setTitle(R.string.featured_content);
        } else if (mode == 3) {
            // 启动 Photodamei 界面
            setContentView(R.layout.photodamei_home);
            initTitleViews();
            setTitle(R.string.featured_content);
        } else if (mode == 4) {
            // 启动 Vidyadhara 界面
            setContentView(R.layout.layout_chiming);
            initTitleViews();
            setTitle(R.string.vidyadhara_center);
            AppLogger.debug("ActivitySTEMeduFileList", "set chiming ui");
        }

        // Must follow setContentView, since findViewById only finds views in the layout that has
        // just been set.
        initViews();

        if (mode == 3){
            initBanner();
            // This must follow initBanner: it enables dot 0, which exists only once the
            // dots have been added.
            startBanner();
            // 每5秒自动翻到下一张广告图
            Thread picThread = new Thread() {
                @Override
                public void run() {
                    // running is checked only before each sleep, so after it is cleared one more
                    // page advance can still be posted before the loop ends.
                    while (running) {
                        try {
                            // An interrupt is only logged; the loop goes on and posts the next
                            // advance.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Advancing by one never runs out of pages because the adapter's
                                // count is Integer.MAX_VALUE; instantiateItem maps each position
                                // back onto the four images.
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                            }
                        });
                    }
                }
            };
            // Set before start so that the loop's first check passes; setting it after start could
            // let the thread find it false and exit at once.
            running = true;
            picThread.start();
        }

        // Runs last because it needs listView and cloudItems, which initViews sets.
        showRootItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the mode 2 layout has the gauge views bound by initGaugeViews. Reading on
        // every resume refreshes the figures.
        if (mode == 2) {
            readStorage();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the banner thread's loop at its next check.
        running = false;

        if (connection != null) {
            connection.stop();
            connection = null;
        }

        super.onDestroy();
    }

    /**
     * 读取设备的存储容量并显示
     */
    private void readStorage() {
        // Nothing is read when the charger is not connected, so the gauge keeps whatever it showed
        // before.
        if (chargerOperationService.isConnected()) {

            ChargerOperationCallback.CallbackReadProperty mCallback = new ChargerOperationCallback.CallbackReadProperty() {
                @Override
                public void onChargerReadProperty(Bundle result) {

                    // Both sizes fall back to 0 when the result bundle lacks them.
                    long total = result.getLong("RESULT_TOTAL_SIZE", 0);
                    long residue = result.getLong("RESULT_FREE_SIZE", 0);

                    showStorageUsage(total, residue);
                }
            };

            // The read is asynchronous; the result arrives in mCallback, which fills the gauge.
            chargerOperationService.readProperty(new Charger.FileEntry(chargerRequestCode),
                    new ChargerOperationCallback(ChargerAction.READ_PROPERTY, mCallback));
        }
    }

    private void showStorageUsage(long total, long residue) {

        String total_m = StorageUtils.formatGigabytes(total);
        // Used space is total minus free; for example, a total of 32 GB with 8 GB free gives 24 GB
        // used.
        long usedSize = total - residue;
        String used_m = StorageUtils.formatGigabytes(usedSize);
        String residue_m = StorageUtils.formatGigabytes(residue);

        // Multiplying by 1.0 first makes the division floating point, so 24 GB used of 32 GB gives
        // 75.0. With long division the value would be truncated.
        double percent = 1.0 * 100 * usedSize / total;
        AppLogger.debug("ActivitySTEMeduFileList", "percent = " + percent);

        progressBar.setProgress(percent);
        totalText.setText(total_m);
        // Clearing the ellipsize mode lets the whole formatted size show instead of being cut off
        // with an ellipsis.
        totalText.setEllipsize(null);
        usedText.setText(used_m);
        usedText.setEllipsize(null);
        residueText.setText(residue_m);
        residueText.setEllipsize(null);

    }

    private void initViews() {
        if (mode == 2) {
            initGaugeViews();
        } else if (mode == 3) {
            initBannerViews();
        }

        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ItemClickListener());

        // The items come from the STEMedu category held by the SyncHandler singleton.
        cloudItems = SyncHandler.getInstance().getCategory(CategoryCode.STEMEDU).getCloudItems();
    }

    private void showRootItems() {
        for (CloudItem item : cloudItems) {
            // Only direct children of rootId are shown here; deeper items are reached through the
            // lessons screen.
            if (item.getEntry().getParent() == rootId) {
                displayItems.add(item);
            }
        }

        // Sorting returns a new list and rebinds displayItems, so the adapter has to be built
        // after this line to see the sorted order.
        displayItems = sortByPinyin(displayItems);

        // The adapter is created only once; later calls would not rebind it.
        if (adapter == null) {
            adapter = new FileListAdapter(this, displayItems, mode);
            listView.setAdapter(adapter);
        }
    }

    TextView totalText, usedText, residueText;
    RoundProgressBar progressBar;
    httpInterface connection;

    /**
     * Buckets items by item.getKey(), sorts each bucket with CloudItem's natural ordering, and
     * joins the buckets in CloudItem.KEYS order. Each item's key must be one of KEYS; otherwise
     * get returns null and add throws. For example, if KEYS lists key x before key y, items keyed
     * y, x, y come out as the x item followed by the two y items in sorted order.
     */
    private LinkedList<CloudItem> sortByPinyin (LinkedList<CloudItem> target) {
        AppLogger.info("ActivitySTEMeduFileList", "sortByName");

        // Capacity is sized to the number of keys, since exactly one bucket is created per key.
        Map<String, LinkedList<CloudItem>> collection = new HashMap<>(CloudItem.KEYS.length);
        for (String key : CloudItem.KEYS) {
            collection.put(key, new LinkedList<CloudItem>());
        }

        AppLogger.info("ActivitySTEMeduFileList", "build pinyin");

        for (CloudItem item : target) {
            collection.get(item.getKey()).add(item);
        }

        AppLogger.info("ActivitySTEMeduFileList", "sort list");
        for (LinkedList<CloudItem> list : collection.values()) {
            // Empty buckets are skipped; there is nothing in them to sort.
            if (list.size() > 0) {
                Collections.sort(list);
            }
        }

        AppLogger.info("ActivitySTEMeduFileList", "marshal result");
        LinkedList<CloudItem> result = new LinkedList<>();
        for (String key : CloudItem.KEYS) {
            LinkedList<CloudItem> group = collection.get(key);
            if (group.size() > 0) {
                result.addAll(group);
            }
        }

        return result;
    }

    /**
     * Resolves both paths to canonical form, so "..", "." and links are collapsed, then
     * prefix-compares them with a trailing separator. For example, with base /c/preview,
     * /c/preview/a.pdf is inside, /c/x.pdf (from the name "../x.pdf") is not, and
     * /c/preview2/a.pdf is not, because the separator is required. The base itself is not counted
     * as inside. An IOException makes the check fail, which rejects the path.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void initGaugeViews() {

        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        totalText = (TextView) findViewById(R.id.text_total);
        usedText = (TextView) findViewById(R.id.text_used);
        residueText = (TextView) findViewById(R.id.text_residue);


    }

    private void initBannerViews() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Registers this activity so that onPageSelected moves the indicator dot as pages change.
        viewPager.setOnPageChangeListener(this);
        pointContainer = (LinearLayout) findViewById(R.id.ll_point_container);
    }

    private void initBanner() {
        // Two images, each used twice; the array length sets both the number of dots and the cycle
        // length of the banner.
        adImageIds = new int[]{
                R.mipmap.photodamei_ad_1,
                R.mipmap.photodamei_ad_2,
                R.mipmap.photodamei_ad_1,
                R.mipmap.photodamei_ad_2,
        };

        adViews = new ArrayList<>();

        // 添加指示的点
        for (int i = 0; i < adImageIds.length; i++) {
            // Each image view is built once here and reused by instantiateItem for every position
            // with the same remainder.
            ImageView view = new ImageView(this);
            view.setBackgroundResource(adImageIds[i]);
            adViews.add(view);

            View pview = new View(this);
            pview.setBackgroundResource(R.mipmap.disc_up);
            // Dots are 5 by 5 pixels; every dot except the first gets a left margin of 10 pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(5, 5);
            if (i != 0) params.leftMargin = 10;
            // All dots start disabled; startBanner then enables dot 0.
            pview.setEnabled(false);

            pointContainer.addView(pview, params);

        }

    }

    private void startBanner() {
        // Needs initBanner to have run first, since child 0 exists only after the dots are added.
        pointContainer.getChildAt(0).setEnabled(true);
        currentPage = 0;
        viewPager.setAdapter(new BannerPagerAdapter());
        // Starting deep inside the huge page range leaves room to swipe backwards. 5000000 % 4 is
        // 0, so the first image shows, matching dot 0 and currentPage.
        viewPager.setCurrentItem(5000000);
    }

    class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // An effectively unbounded count is what makes the banner loop without end.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            AppLogger.debug("ActivitySTEMeduFileList", "instantiateItem初始化: " + position);
            // Maps the virtual position onto an image; for example, 5000001 % 4 gives 1, the
            // second image.
            int newPosition = position % adViews.size();
            AppLogger.debug("ActivitySTEMeduFileList", "newPosition = " + newPosition);
            ImageView view = adViews.get(newPosition);

            AppLogger.debug("ActivitySTEMeduFileList", "container.getChildCount() = " + container.getChildCount());

            // The pager keeps the current page and its neighbours attached. Those positions must
            // map to distinct views, because one view cannot be added to two parents; four images
            // meet this.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            AppLogger.debug("ActivitySTEMeduFileList", "destroyItem销毁: " + position);
            // Detaching the view lets a later position with the same remainder add it again.
            container.removeView((View) object);
        }
    }


    @Override
    public void onPageSelected(int arg0) {
        // For example, position 5000002 gives dot 2.
        int newPosition = arg0 % adViews.size();//用于Viewpager的轮播效果处理
        // The old dot is disabled before the new one is enabled, so when both indexes are equal
        // the dot ends up enabled; the reverse order would leave it off.
        pointContainer.getChildAt(this.currentPage).setEnabled(false);

        pointContainer.getChildAt(newPosition).setEnabled(true);
        this.currentPage = newPosition;


    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            AppLogger.debug("ActivitySTEMeduFileList", "position = " + position);

            // position indexes displayItems, the same list the adapter was given, so the tapped
            // row and the item match.
            final CloudItem item = displayItems.get(position);
                if (item.getEntry().getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                    // The lessons screen receives the folder's parent id, its own id as "parentId"
                    // and its name.
                    Intent intent = new Intent(activity, ActivitySTEMeduLessons.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("lastParentId", displayItems.get(position).getParent());
                    bundle.putLong("parentId", displayItems.get(position).getId());
                    bundle.putString("lessonName", displayItems.get(position).getName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (item.getEntry().getTypeCode() == ShareFileCode.FileCodeAudio.getCode()) {
                    Intent intent = new Intent(ActivitySTEMeduFileList.this, ActivityAudioPlayer.class);
                    // Along with the source code 4, the player gets rootId as "keywords" and the
                    // tapped row index as "position".
                    intent.putExtra("from", 4);  // 从STEMedu进入
                    intent.putExtra("keywords", rootId);   // 根目录ID
                    intent.putExtra("position", position);
                    startActivity(intent);
                } else if (item.getEntry().getTypeCode() == ShareFileCode.FileCodePDF.getCode()
                        || item.getEntry().getTypeCode() == ShareFileCode.FileCodePPT.getCode()
                        || item.getEntry().getTypeCode() == ShareFileCode.FileCodeText.getCode()
                        || item.getEntry().getTypeCode() == ShareFileCode.FileCodeWord.getCode()
                        || item.getEntry().getTypeCode() == ShareFileCode.FileCodeXLS.getCode()) {

                    final String previewDir = CacheConfig.CacheDirs.getPreviewDir().getPath();
                    // The target path is the preview directory plus the entry's name. isInsideDir
                    // then rejects names that resolve outside that directory, such as ones
                    // containing "..".
                    final String destPath = previewDir + "/" + item.getEntry().getName();
                    if (!isInsideDir(previewDir, destPath)) {
                        AppLogger.info("ActivitySTEMeduFileList", "invalid file name " + item.getEntry().getName());
                        return;
                    }
                    // onTaskCompleted, which CloudHandler calls once the file is opened, compares
                    // against this path. If opening left the file at another path, it is copied
                    // here and the source deleted. A copy failure skips the preview, and the
                    // delete result is ignored.
                    item.getEntry().setData(destPath);

                    AppLogger.info("ActivitySTEMeduFileList", "stored in path " + destPath);

                    FileTaskListener listener = new FileTaskListener() {

                        @Override
                        public void onFileProcessed(Charger.FileEntry entry) {
                            // NOP
                        }

                        @Override
                        public void onTaskCompleted() {
                            // Compares the entry's data path after opening against the path set
                            // before opening.
                            if (!item.getEntry().getData().equals(destPath)) {
                                // copyFile
                                try {
                                    FileUtils.copyFile(item.getEntry().getData(), destPath);
                                    File file = new File(item.getEntry().getData());
                                    file.delete();
                                } catch (Exception e) {
                                    AppLogger.info("ActivitySTEMeduFileList", "copy file failed");
                                    return;
                                }
                            } else {
                                AppLogger.info("ActivitySTEMeduFileList", "do not need copy file");
                            }

                            String extension = FileUtils.getExtension(destPath);
                            String mimeType = WpsDocCategory.getMIMEType(extension);
                            // A preview opens only when the extension maps to a known MIME type;
                            // an "unknown" type opens nothing.
                            if (!mimeType.equals("unknown")) {
                                Intent intent = new Intent(activity, ActivityVaultFilePreview.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("filepath", destPath);
                                bundle.putInt("requestCode", REQUEST_CODE_PREVIEW);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, REQUEST_CODE_PREVIEW);

                            }
                        }

                        @Override
                        public void onTaskCanceled() {
                            // NOP
                        }
                    };

                    // Fetches or opens the item; the listener's onTaskCompleted then copies the
                    // file into place if needed and starts the preview.
                    CloudHandler.getInstance().openCloudItem(activity, item, listener, true, getString(R.string.file_loading));
                }
        }
    }

}
