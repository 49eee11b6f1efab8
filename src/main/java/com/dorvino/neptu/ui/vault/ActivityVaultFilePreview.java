/*
 * Previews a vault file inside a TbsReaderView. onCreate reads the "filepath" extra, and
 * openFilePreview adds the reader to the preview layout once, asks it to preOpen by extension,
 * opens the file with the preview cache directory as its temp path, and titles the screen with the
 * file name. onDestroy stops the reader and drops the reference before the base class tears down.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;
import com.tencent.smtt.sdk.TbsReaderView;

import common.util.FileUtils;
import common.util.sortlist.AppLogger;

public class ActivityVaultFilePreview extends ActivityBase implements TbsReaderView.ReaderCallback {
    private TbsReaderView readerView = null;

    @Override
    protected void onDestroy() {
        if (readerView != null) {
            readerView.onStop();
            readerView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vault_file_preview);
        initTitleViews();
        findViewById(R.id.layout_title).setSelected(true);
        hideTitleRightImage();
        hideTitleRight2();

        Bundle extras = getIntent().getExtras();
        // Without extras, no file is opened and the reader view is never created.
        if (extras != null) {
            openFilePreview(extras.getString("filepath"));
        }

        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void openFilePreview(String filepath) {

        // The reader is created on first use and fills the layout, since -1 for both sizes is
        // RelativeLayout.LayoutParams.MATCH_PARENT.
        if (this.readerView == null) { // 初始化reader
            this.readerView = new TbsReaderView(this, this);
            RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.vault_doc_preview_layout);
            previewLayout.addView(this.readerView, new RelativeLayout.LayoutParams(-1, -1));
        }

        String basePath = CacheConfig.CacheDirs.getPreviewDir().getAbsolutePath();

        Bundle params = new Bundle();
        params.putString("filePath", filepath); // 需要加载的文件的路径
        params.putString("tempPath", basePath); // 存放解析文件所需要的文件夹

        // openFile runs only when preOpen accepts the extension; the title is set either way.
        boolean canDecode = this.readerView.preOpen(getFileExtension(filepath), false);
        if (canDecode) {
            AppLogger.debug("ActivityVaultFile", "pre open success");
            this.readerView.openFile(params); // 将文件显示到reader视图里
        }
        setTitle(FileUtils.getFileName(filepath));
    }

    private String getFileExtension(String paramString) {
        if (TextUtils.isEmpty(paramString)) {
            AppLogger.debug("ActivityVaultFile", "paramString---->null");
            return "";
        }
        AppLogger.debug("ActivityVaultFile", "paramString:" + paramString);
        // Returns the text after the last character with code 46, or an empty string for empty
        // input or when that character is absent.
        int i = paramString.lastIndexOf(46);
        if (i <= -1) {
            AppLogger.debug("ActivityVaultFile", "i <= -1");
            return "";
        }
        String str = paramString.substring(i + 1);
        AppLogger.debug("ActivityVaultFile", "paramString.substring(i + 1)------>" + str);
        return str;
    }

    /**
     * Required by TbsReaderView.ReaderCallback; reader actions are ignored.
     */
    @Override
    public void onCallBackAction(Integer actionId, Object obj1, Object obj2) {

    }
}
