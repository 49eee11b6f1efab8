/*
 * Runs a keyword search over the vault and shows how many matches each category holds, one row per
 * category. Searching needs the bound VaultSearchService: searchService stays null until
 * onServiceConnected runs, and until then search does nothing past the empty check. search
 * registers this activity as the service's listener, and the service reports counts through
 * onKeywordItemsReady off the UI thread. That method posts showCategoryCounts and the re-attaching
 * of the Enter-key handler to the UI thread. Tapping a row opens that category's screen with the
 * last keyword in its extras, after setting static fields on the target class.
 */
package com.dorvino.neptu.ui.vault;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.filemodel.DetailItem;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.service.VaultSearchService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.MenuItemAdapter;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityBackupContact;
import com.dorvino.neptu.ui.backup.ActivityBackupDoc;
import com.dorvino.neptu.ui.backup.ActivityBackupSMS;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.widget.FlowLayout;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ACTIVITY FOR SEARCH PAGE
 */
public class ActivitySearchAll extends ActivityBase implements VaultSearchService.KeyWordItemsReady {

    /**
     * Views and adapter are assigned in initViews, not at declaration, so they are null
     * until onCreate has called it.
     */
    EditText editSearch;
    Button cancelButton;
    ListView listMain;
    MenuItemAdapter resultAdapter;
    private LayoutInflater inflater;

    ImageView searchButton;
    FlowLayout flowLayout;

    /**
     * Last submitted query, set only after the empty check in search; every category screen opened
     * from the list receives it as "keyword".
     */
    String keyword;

    /**
     * Backing list that the adapter wraps; row i here is category i of ResourceIds.categoryIcons,
     * which is the order the click switch relies on.
     */
    ArrayList<DetailItem> items = new ArrayList<DetailItem>();
    private FileLabelHandler labelHandler = FileLabelHandler.getInstance();

    private int initialPage;
    private int initialTab;

    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_all);
        // Top padding equal to the status bar height keeps the search bar clear of it.
        findViewById(R.id.layout_search).setPadding(0, CommonUtils.getStatusBarHeightPx(this),0,0);

        // Binding is asynchronous, so searchService may still be null after this call returns.
        bindSearchService();
        initViews();

        // Attached after initViews, because editSearch is null until that call.
        editSearch.setOnKeyListener(keyListener);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate, and the service no longer reports to this screen.
        if (searchService != null) {
            searchService.setKeywordItemsListener(null);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a category screen repeats a non-empty search, so the counts reflect any
        // change made there; while unbound, the binding is requested again.
        if (serviceBound) {
            if (!CommonUtils.isNullOrEmpty(editSearch.getText().toString())) {
                search();
            }
        }else {
            bindSearchService();
        }
    }

    final void initViews() {


        inflater = LayoutInflater.from(this);

        WindowManager wm = this.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        this.initialPage = 0;
        this.initialTab = 1;


        cancelButton = (Button)this.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        searchButton = (ImageView)this.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.debug("ActivitySearchAll", "button search");
                search();
                // From the first button search on, the cancel button no longer closes the screen.
                cancelButton.setOnClickListener(null);

            }
        });

        editSearch = (EditText) this.findViewById(R.id.edit_search);


        listMain = (ListView) this.findViewById(R.id.list_main);
        listMain.setDividerHeight(0);
        // Row taps are routed purely by position; see SearchResultClickListener.
        listMain.setOnItemClickListener(new SearchResultClickListener());



        flowLayout = (FlowLayout) findViewById(R.id.flowlayout);
        // The list stays hidden until results arrive or a non-empty search starts; the flow layout
        // is what shows before that.
        listMain.setVisibility(View.GONE);


    }

    /**
     * counts[i] pairs with ResourceIds.categoryIcons[i] and categoryNames[i], so counts needs at
     * least categoryIcons.length entries. The adapter wraps the items list itself, so later calls
     * only refill that list and notify.
     */
    final void showCategoryCounts(int[] counts) {
        AppLogger.debug("ActivitySearchAll", "populate list");

        items.clear();
        DetailItem item = null;
        for (int i = 0; i < ResourceIds.categoryIcons.length; i++) {
            item = new DetailItem();
            item.iconRes = ResourceIds.categoryIcons[i];
            // Resolved strings are compared, so the category whose name reads as collection_box is
            // labelled "others" instead.
            if(getString(ResourceIds.categoryNames[i]).equals(getString(R.string.collection_box))){
                item.name = getString(R.string.others);
            }else{
                item.name = getString(ResourceIds.categoryNames[i]);
            }
            // For example, counts[3] == 12 puts "12" on the fourth row.
            item.primaryText = String.valueOf(counts[i]);

            items.add(item);
        }

        flowLayout.setVisibility(View.GONE);
        listMain.setVisibility(View.VISIBLE);

        // The adapter is created on the first result only, since it keeps a reference to items.
        if(resultAdapter == null){
            resultAdapter =  new MenuItemAdapter(activity,items);
            listMain.setAdapter(resultAdapter);
        }else{
            resultAdapter.notifyDataSetChanged();
        }

    }

    // starts a keyword search through the bound search service
    final void search() {
        String key = editSearch.getText().toString();
        // The Enter handler detaches itself before calling search, so an empty query must
        // re-attach it here, or Enter would stop working.
        if(CommonUtils.isNullOrEmpty(key)){
            UiHelper.showErrorToast(activity,getString(R.string.hint_search));
            editSearch.setOnKeyListener(keyListener);
            return;
        }else{
            flowLayout.setVisibility(View.GONE);
            listMain.setVisibility(View.VISIBLE);
        }

        this.keyword = key;

        // With no connected service, the keyword is stored but no loading dialog appears and no
        // request is sent.
        if(this.searchService != null) {
            AppLogger.debug("ActivitySearchAll", "startBackup search,keyword:" + this.keyword);
            // The dialog is dismissed in onKeywordItemsReady; the listener is set before the
            // request so that the reply reaches this activity.
            DialogHelper.showLoadingMessage(this,getString(R.string.searching));
            this.searchService.setKeywordItemsListener(this);
            this.searchService.getCategoryItemsForKeyword(this.keyword);

        }
    }

    private void bindSearchService() {
        AppLogger.debug("ActivitySearchAll", "bind 2 search service");
        // Reset here and set to true only once onServiceConnected has a service, which onResume
        // checks.
        this.serviceBound = false;
        bindService(new Intent(this, VaultSearchService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Android delivers Enter for both key down and key up. Removing the listener on the first
     * event keeps one press from starting two searches, and onKeywordItemsReady restores it.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean flag = false; //means havn't process this key event
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AppLogger.debug("ActivitySearchAll", "on search key");
                editSearch.setOnKeyListener(null);
                search();
                // Returning true consumes Enter, so the EditText does not handle it as well.
                flag = true;
            }
            return flag;
        }

    };
    // service
    private VaultSearchService searchService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLogger.debug("ActivitySearchAll", "search service connected");
            // The cast holds only for the binder that VaultSearchService returns in this process.
            VaultSearchService.VaultSearchServiceBinder b = (VaultSearchService.VaultSearchServiceBinder) binder;
            searchService = b.getService();
            if (searchService != null) {
                AppLogger.debug("ActivitySearchAll", "search service binded");
                serviceBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.info("ActivitySearchAll", "onServiceDisconnected  search");
            // searchService keeps its old reference; the false flag makes onResume request a new
            // binding.
            serviceBound = false;
        }

    };



    // NOT runs in ui thread
    @Override
    public void onKeywordItemsReady(final int[] counts) {
        // counts is final so the posted Runnable can read it; every view change inside happens on
        // the UI thread.
        AppLogger.debug("ActivitySearchAll", "keyword item ready, counts:" + Arrays.toString(counts));
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // update ui
                DialogHelper.dismissLoading();
                showCategoryCounts(counts);
                // Re-enables Enter searching, which was detached when this search began.
                editSearch.setOnKeyListener(keyListener);
            }
        });
    }

    /**
     * position equals the index into ResourceIds.categoryIcons, so case order must follow that
     * array, and positions above 7 do nothing. Each case sets static fields on the target class
     * before starting it, because the target reads them rather than the extras. Every case passes
     * "onePhone" false and the current keyword.
     */
    class SearchResultClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("onePhone",false);
            bundle.putString("keyword",keyword);
            Intent intent;
            switch (position) {
                case 0:
                    ActivityBackupContact.type = 1;
                    intent = new Intent(ActivitySearchAll.this, ActivityBackupContact.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 1:
                    ActivityBackupSMS.type = 1;
                    ActivityBackupSMS.enter_status = 0;
                    intent = new Intent(ActivitySearchAll.this, ActivityBackupSMS.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 2:
                    ActivityVaultCallRecord.type = 1;
                    ActivityVaultCallRecord.enter_status = 0;
                    intent = new Intent(ActivitySearchAll.this, ActivityVaultCallRecord.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 3:
                    ActivityImageGrid.type = 1;
                    // Photos and videos share ActivityImageGrid; only listIndex (-2 here, -1 in
                    // case 5) and TITLE tell them apart.
                    ActivityImageGrid.listIndex = -2;
                    ActivityImageGrid.TITLE = getString(R.string.photo);
                    intent = new Intent(ActivitySearchAll.this, ActivityImageGrid.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 4:
                    ActivityBackupAudioMenu.type = 1;
                    intent = new Intent(ActivitySearchAll.this, ActivityBackupAudioMenu.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 5:
                    ActivityImageGrid.type = 1;
                    ActivityImageGrid.listIndex = -1;
                    ActivityImageGrid.TITLE = getString(R.string.video);
                    intent = new Intent(ActivitySearchAll.this, ActivityImageGrid.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 6:
                    ActivityBackupDoc.type = 1;
                    intent = new Intent(ActivitySearchAll.this, ActivityBackupDoc.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 7:
                    ActivityVaultFileList.type = 1;
                    intent = new Intent(ActivitySearchAll.this, ActivityVaultFileList.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        }
    }
}
