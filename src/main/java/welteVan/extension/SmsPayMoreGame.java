/*
 * Shows a recommendation screen: a banner of promoted apps on top and a paged list of games below
 * it, both filled by asynchronous BillingManager callbacks. Each list row is a Map keyed by
 * strings such as "game_name", "apk_url" and "download_status", and each banner entry is a
 * RecommendApp. Clicking a row or banner moves it through DownloadStatus. NONE starts a
 * Downloader, FINISHED installs the APK or launches the app if it is already present, and
 * INSTALLED launches it. Paging is driven by scrolling: when the footer row is visible and
 * scrolling stops, the next page is requested, and the loading flag blocks overlapping requests.
 */
package welteVan.extension;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import welteVan.server.ApkUtils;
import welteVan.server.BillingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmsPayMoreGame extends Activity implements AbsListView.OnScrollListener, BillingManager.BannerCallback, BillingManager.RecommendCallback {
    private BannerLayout bannerLayout = null;
    private ArrayList<BillingManager.RecommendApp> recommendList; //存储推荐游戏信息
    /**
     * Number of non-empty pages received so far. The next request asks for currentPage + 1.
     */
    private int currentPage = 0; //当前页号
    /**
     * Adapter position of the last visible row. The footer sits at position games.size().
     */
    private int lastVisibleItem; //用于保存最后一次滚动的位置
    /**
     * Starts true because onCreate requests the first page immediately. A page callback or a
     * failure callback clears it.
     */
    private boolean loading = true; //表明“加载中...”是否在显示
    private LinearLayout footerLayout;
    private Button loadMoreButton;
    private ProgressBar loadProgressBar;
    private ProgressDialog progressDialog;
    private RecommendAdapter adapter;


    /**
     * Rounds to the nearest pixel. At density 2.0, 48dp gives 96.5, which truncates to 96.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Each branch mutates the row Map in place and calls notifyDataSetChanged so the row redraws
     * with the new status.
     */
    private void handleDownloadClick(Map<String, Object> item) {
        DownloadStatus ds = (DownloadStatus) item.get("download_status");
        if (ds == DownloadStatus.DOWNLOAD_STARTED) {
            // Download in progress, do nothing;
        } else if (ds == DownloadStatus.DOWNLOAD_FINISHED) {
            String packageName = (String) item.get("package_name");
            if (ApkUtils.isInstalled(this, packageName)) {

                // Installed
                ApkUtils.launchApp(this, packageName);
                item.put("download_status", DownloadStatus.DOWNLOAD_INSTALLED);
                adapter.notifyDataSetChanged();

            } else {
                // Not installed
                File apkFile = (File) item.get("download_apk_file");
                ApkUtils.installApk(this, apkFile);
            }
        } else if (ds == DownloadStatus.DOWNLOAD_INSTALLED) {
            String packageName = (String) item.get("package_name");
            ApkUtils.launchApp(this, packageName);
        } else {
            final String apkUrl = (String) item.get("apk_url");
            final String gameName = (String) item.get("game_name");
            Downloader downloader = new Downloader();
            // The listener captures the row Map, so progress and status updates land on that row
            // even after more pages are appended.
            downloader.startDownload(apkUrl, gameName, new Downloader.DownloadListener() {
                @Override
                public void onStart() {
                    // Runs on the UI thread, because the Downloader was created here and posts its
                    // callbacks to this thread.
                    item.put("download_status", DownloadStatus.DOWNLOAD_STARTED);
                    item.put("download_progress", 0);
                    item.put("download_speed", "");
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onProgress(int progress, float total, String speed) {
                    item.put("download_progress", progress);
                    item.put("download_speed", speed);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFinished(File targetFile) {
                    item.put("download_status", DownloadStatus.DOWNLOAD_FINISHED);
                    item.put("download_apk_file", targetFile);
                    // Stores the file first so a later click in FINISHED state can reinstall it
                    // when the app is still missing.
                    ApkUtils.installApk(SmsPayMoreGame.this, targetFile);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed() {
                    // Resetting to NONE lets the next click start a fresh download.
                    item.put("download_status", DownloadStatus.DOWNLOAD_NONE);
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public void onGetRecommendList(int page, ArrayList<BillingManager.GameInfo> gameList) {
        for (int i = 0; i < gameList.size(); i++) {
            BillingManager.GameInfo g = gameList.get(i);
            // Each GameInfo becomes a row Map with an initial status of INSTALLED or NONE,
            // depending on whether the package is already present.
            final Map<String, Object> gameItem = new HashMap<String, Object>();
            gameItem.put("game_name", g.gameName);
            gameItem.put("game_desc", g.gameDesc);
            gameItem.put("apk_url", g.apkUrl);
            gameItem.put("package_name", g.packageName);
            gameItem.put("gackage_size", g.packageSize);
            gameItem.put("game_type", g.gameType);
            // The icon stays null until its image loads. The callback then replaces it with the
            // decoded bitmap and refreshes the list.
            gameItem.put("icon", null);
            if (ApkUtils.isInstalled(this, g.packageName))
                gameItem.put("download_status", DownloadStatus.DOWNLOAD_INSTALLED);
            else
                gameItem.put("download_status", DownloadStatus.DOWNLOAD_NONE);
            adapter.games.add(gameItem);
            ApkUtils.loadImage(this, g.iconUrl, true, new ApkUtils.ImageCallback() {
                @Override
                public void onLoaded(File file) {
                    gameItem.put("icon", BitmapFactory.decodeFile(file.getPath()));
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed() {
                }
            });
        }

        adapter.notifyDataSetChanged();

        // Clearing loading allows onScrollStateChanged to request the next page.
        loading = false;
        loadMoreButton.setVisibility(View.VISIBLE);
        // An empty page leaves currentPage unchanged and shows the end-of-list text. Scrolling to
        // the footer again still requests the same next page.
        if (gameList.size() > 0) {
            currentPage++;
            loadMoreButton.setText("下一页");
        } else {
            loadMoreButton.setText("到底啦!~");
        }
        loadProgressBar.setVisibility(View.INVISIBLE);
        Log.e("==========", currentPage + "");
    }

    @Override
    public void onGetRecommend(ArrayList<BillingManager.RecommendApp> recommendList, ArrayList<BillingManager.GameInfo> gameList) {
        // Banner data is the first request to answer, so it dismisses the dialog that onCreate
        // opened.
        progressDialog.dismiss();
        this.recommendList = recommendList;
        bannerLayout.removeAllViews();

        // Adds one ImageView per app before any image loads, so each callback can find its slot by
        // index whatever order the images finish in.
        for (int i = 0; i < this.recommendList.size(); ++i) {
            ImageView imageView = new ImageView(this);
            bannerLayout.addView(imageView);
        }

        for (int i = 0; i < this.recommendList.size(); i++) {
            final BillingManager.RecommendApp app = this.recommendList.get(i);
            app.index = i;
            ApkUtils.loadImage(this, app.bannerUrl, true,
                    new ApkUtils.ImageCallback() {
                        @Override
                        public void onLoaded(File imageFile) {
                            app.cacheFile = imageFile;
                            ImageView imageView = (ImageView) bannerLayout.getChildAt(app.index);
                            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
                        }

                        @Override
                        public void onFailed() {
                        }
                    }
            );
        }
    }

    @Override
    public void onGetRecommendFailed(String errMsg) {
        Log.e("------- 5SDK -------", "onGetRecommendFailed: " + errMsg);
        progressDialog.dismiss();
    }

    @Override
    public void onGetRecommendListFailed(String errMsg) {
        Log.e("------- 5SDK -------", "onGetRecommendListFailed: " + errMsg);
        // currentPage is not advanced, so the next idle scroll at the footer retries the same
        // page.
        loading = false;
        loadMoreButton.setText("下一页");
        loadProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Indeterminate and not cancelable. It closes on the banner result, the banner failure or
        // in onDestroy.
        progressDialog = ProgressDialog.show(this, "", "加载中,请稍后..", true, false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(ResourceUtils.getLayoutId(this, "smspayexitlayout"), null);
        setContentView(layout);
        ArrayList<Map<String, Object>> gameArr = new ArrayList<Map<String, Object>>();
        adapter = new RecommendAdapter(this, gameArr);

        bannerLayout = (BannerLayout) layout.findViewById(ResourceUtils.getViewId(this, "billingSDKbanner"));
        // The fixed 150dp height set further down replaces this aspect-based height.
        bannerLayout.getLayoutParams().height = (int) (bannerLayout.getLayoutParams().width * 10.0f / 32.0f);
        // Banner clicks follow the same status flow as handleDownloadClick, but they keep their
        // state on the RecommendApp instead of a row Map.
        bannerLayout.setOnItemClickListener(new BannerLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                final BillingManager.RecommendApp app = recommendList.get(position);
                DownloadStatus ds = app.downloadState;

                if (ds == DownloadStatus.DOWNLOAD_STARTED) {
                    // Download in progress, do nothing;
                } else if (ds == DownloadStatus.DOWNLOAD_FINISHED) {
                    String packageName = app.packageName;
                    if (ApkUtils.isInstalled(SmsPayMoreGame.this, packageName)) {
                        // Installed
                        ApkUtils.launchApp(SmsPayMoreGame.this, packageName);
                        app.downloadState = DownloadStatus.DOWNLOAD_INSTALLED;
                    } else {
                        // Not installed
                        File apkFile = app.downloadFile;
                        ApkUtils.installApk(SmsPayMoreGame.this, apkFile);
                    }
                } else if (ds == DownloadStatus.DOWNLOAD_INSTALLED) {
                    String packageName = app.packageName;
                    ApkUtils.launchApp(SmsPayMoreGame.this, packageName);
                } else {
                    final String apkUrl = app.apkUrl;
                    final String gameName = app.gameName;
                    Downloader downloader = new Downloader();
                    downloader.startDownload(apkUrl, gameName, new Downloader.DownloadListener() {
                        @Override
                        public void onStart() {
                            app.downloadState = DownloadStatus.DOWNLOAD_STARTED;
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onProgress(int progress, float total, String speed) {
                            // Banner entries store no progress, so this only refreshes the list.
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFinished(File targetFile) {
                            app.downloadState = DownloadStatus.DOWNLOAD_FINISHED;
                            app.downloadFile = targetFile;
                            ApkUtils.installApk(SmsPayMoreGame.this, targetFile);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailed() {
                            app.downloadState = DownloadStatus.DOWNLOAD_NONE;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        });

        bannerLayout.getLayoutParams().height = dpToPx(this, 150.0f);
        // A zero height hides that view without removing it from the layout.
        layout.findViewById(ResourceUtils.getViewId(this, "moregamebutton")).getLayoutParams().height = 0;
        ListView listView = (ListView) layout.findViewById(ResourceUtils.getViewId(this, "recommondlistView1"));
        listView.setOnScrollListener(this);
        listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        footerLayout = new LinearLayout(this);
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(this, 48.0f)));
        footerLayout.setBackgroundColor(0xAA1E1E1E);
        footerLayout.setGravity(Gravity.CENTER);

        loadProgressBar = new ProgressBar(this);
        loadProgressBar.setLayoutParams(new AbsListView.LayoutParams(dpToPx(this, 24.0f), dpToPx(this, 24.0f)));
        loadProgressBar.setBackgroundColor(0xAA1E1E1E);

        loadProgressBar.setVisibility(View.INVISIBLE);
        footerLayout.addView(loadProgressBar);

        loadMoreButton = new Button(this);
        loadMoreButton.setText("下一页");
        loadMoreButton.setTextColor(0xADDBFFEF);
        loadMoreButton.setBackgroundColor(0xAA1E1E1E);
        loadMoreButton.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(this, 48.0f)));

        footerLayout.addView(loadMoreButton);


        // The footer must be added before setAdapter on older platform versions. It becomes the
        // row at position games.size().
        listView.addFooterView(footerLayout);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);
                // the footer row has no data item
                if (item != null) {
                    handleDownloadClick(item);
                }
            }
        });

        // Starts the banner request and requests list page 1, so currentPage reaches 1 after the
        // first non-empty response.
        BillingManager.getInstance().loadRecommend(this);
        BillingManager.getInstance().loadRecommendList(1, this);     //请求推荐游戏
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when the footer is the last visible row, scrolling has stopped and no page
        // request is pending.
        if ((lastVisibleItem == adapter.games.size()) && (scrollState == SCROLL_STATE_IDLE) && (!loading)) {
            BillingManager.getInstance().loadRecommendList(currentPage + 1, this);
            loadMoreButton.setText("加载中...");
            loadProgressBar.setVisibility(View.VISIBLE);
            loading = true;
        }
    }
}
