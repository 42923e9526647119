/*
 * Keeps one exit dialog per activity, showing a banner of recommended apps and a list of
 * recommended games that can be downloaded, installed or launched. init builds the view and
 * dialog, then asks BillingManager for recommendations with this object as the callback.
 * onGetRecommend fills the banner and the adapter's maps and marks success; onGetRecommendFailed
 * marks failure. showExitDialog picks the recommendation dialog or a plain confirm dialog from
 * that status. Download callbacks write their state into the shared objects or maps and redraw the
 * list.
 */
package welteVan.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import welteVan.billingDemo.SmsPayFactory;
import welteVan.server.ApkUtils;
import welteVan.server.ApkUtils.ImageCallback;
import welteVan.server.BillingManager;
import welteVan.server.BillingManager.GameInfo;
import welteVan.server.BillingManager.RecommendApp;
import welteVan.server.BillingManager.RecommendCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecommendExitDialog implements RecommendCallback{

	private Activity activity = null;
	private AlertDialog exitDialog;
	private BannerLayout bannerLayout = null;
	private ArrayList<RecommendApp> entries;
	private ArrayList<GameInfo> games;
	private RecommendAdapter adapter;
	private enum GameStatus{
		ENABLE_GAME_STATUS_UNKNOWN,
		ENABLE_GAME_STATUS_SUCCEED,
		ENABLE_GAME_STATUS_FAILED
	}
	/**
	 * Starts as failed, so an exit request before recommendations arrive gets the plain confirm
	 * dialog.
	 */
	private GameStatus status = GameStatus.ENABLE_GAME_STATUS_FAILED;
	/**
	 * Replaced only when init finds no instance or finds the stored activity destroyed.
	 */
	private static RecommendExitDialog instance;
	public static int dpToPx(Context context, float dpValue) {
		// Adds 0.5 before truncating to round: 80 dp at density 2.0 gives 160.5, which becomes 160
		// px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	private RecommendExitDialog(Activity activity){
		this.activity=activity;
		ArrayList<Map<String, Object>> games = new ArrayList<Map<String, Object>>();
		adapter =new RecommendAdapter(this.activity, games);
	}
	public static void init(Activity activity) {
		// A repeat call for a live activity does nothing, so recommendations are requested once
		// per instance.
		if (instance == null || instance.activity.isDestroyed()) {
			instance = new RecommendExitDialog(activity);
			instance.initView();
			// Comes after initView because onGetRecommend writes into the bannerLayout set there.
			BillingManager.getInstance().loadRecommend(instance);
		}
	}
	private void initView(){
		View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "smspayexitlayout"), null);
		
		bannerLayout = (BannerLayout)view.findViewById(ResourceUtils.getViewId(activity, "billingSDKbanner"));
		int orientation = activity.getResources().getConfiguration().orientation;
		// Landscape fixes the banner at 80 dp and the more-games button at 42 dp; portrait sizes
		// the banner later in showExitDialog.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			bannerLayout.getLayoutParams().height = dpToPx(activity, 80);
			//调整按钮高度
			View moreGameButton = view.findViewById(ResourceUtils.getViewId(activity, "moregamebutton"));
			moreGameButton.getLayoutParams().height = dpToPx(activity, 42);
		}

		bannerLayout.setOnItemClickListener(new BannerLayout.OnItemClickListener() {
			@Override
			public void onItemClick(int position, View v) {
				// Banner children are added in entries order, so the position indexes entries
				// directly.
				final RecommendApp app = entries.get(position);
				// Clicks during a download are ignored. A finished download launches the app if it
				// is now installed, recording that, or reopens the installer for the saved file.
				// An installed app launches, and any other state starts a download.
				if(app.downloadState == DownloadStatus.DOWNLOAD_STARTED) {
					//正在下载
				} else if(app.downloadState == DownloadStatus.DOWNLOAD_FINISHED) {
					String packageName = app.packageName;
					if(ApkUtils.isInstalled(activity, packageName)) {
						ApkUtils.launchApp(activity, packageName);
						app.downloadState = DownloadStatus.DOWNLOAD_INSTALLED;
					} else {
						File apkFile = app.downloadFile;
						ApkUtils.installApk(activity, apkFile);
					}
				} else if(app.downloadState == DownloadStatus.DOWNLOAD_INSTALLED) {
					String packageName = app.packageName;
					ApkUtils.launchApp(activity, packageName);
				} else {
					//download
					String url = app.apkUrl;
					// The listener updates the shared RecommendApp, so the next click sees the new
					// state; onFinished saves the file and opens the installer at once, and
					// onFailed resets the state so a later click retries.
					new Downloader().startDownload(url,app.gameName,new Downloader.DownloadListener() {
						@Override
						public void onStart() {
							app.downloadState = DownloadStatus.DOWNLOAD_STARTED;
							adapter.notifyDataSetChanged();
						}
						@Override
						public void onProgress(int progress,float total,
								String speed) {
							adapter.notifyDataSetChanged();
						}
						@Override
						public void onFinished(File file) {
							app.downloadState = DownloadStatus.DOWNLOAD_FINISHED;
							app.downloadFile = file;
							ApkUtils.installApk(activity, file);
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

		ListView listView = (ListView) view.findViewById(ResourceUtils.getViewId(activity, "recommondlistView1"));
		listView.setAdapter(adapter);
		//加载监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes the adapter's map list, so the handler changes the same map
				// that getView reads.
				Map<String,Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);
				handleRecommendClick(item);
			}
		});

		//more game button
		Button moreGameButton = (Button) view.findViewById(ResourceUtils.getViewId(activity, "moregamebutton"));
		moreGameButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, SmsPayMoreGame.class);
				activity.startActivity(intent); 
			}		
		});
	
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the back key does not close the dialog; only its buttons do.
		builder.setView(view).setCancelable(false);
		exitDialog = builder.create();
	}
	
	public static RecommendExitDialog getInstance() {
		return instance;
	}
	
	public void showExitDialog(final SmsPayFactory.SmsExitGameListener listener){
		if(status == GameStatus.ENABLE_GAME_STATUS_SUCCEED){
			exitDialog.setButton("退出", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onExitGameConfirmExit();
					dialog.dismiss();
					// After telling the listener and dismissing, this path ends the process
					// itself, unlike the fallback dialog, which leaves exit to the listener.
					android.os.Process.killProcess(android.os.Process.myPid());
		    		Log.e("======融合SDK=======", "确认退出游戏");
				}
			});
			exitDialog.setButton2("返回", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onExitGameCancelExit();
					dialog.dismiss();
		    		Log.e("======融合SDK=======", "取消退出游戏");
				}
			});
			exitDialog.show();
			
			int width = 0;
			int height = 0;
			WindowManager manager = activity.getWindowManager(); 
			width = manager.getDefaultDisplay().getWidth();
			height = manager.getDefaultDisplay().getHeight();
			// The size comes from the current display and orientation on each call, after show().
			// In landscape, a height of 1080 gives 1026 high and (int)923.4 = 923 wide, with the
			// banner collapsed to 0. In portrait, a width of 1080 gives 972 wide, (int)1263.6 =
			// 1263 high and a banner of 10/32 × 972, which is 303.
			int orientation = activity.getResources().getConfiguration().orientation;
			int ScreenWidth = 0;
			int ScreenHeight = 0;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				ScreenHeight = (int) (height * 0.95);
				bannerLayout.getLayoutParams().height = 0;
				ScreenWidth = (int) (height * 0.95 * 0.90);
			} else if(orientation == Configuration.ORIENTATION_PORTRAIT){
				ScreenWidth = (int)(width * 0.9);
				ScreenHeight = (int)(ScreenWidth * 1.3);
				int bannerHeight = (int)(10.0f/32*ScreenWidth);
				bannerLayout.getLayoutParams().height = bannerHeight;
			}
			// In any other orientation both values stay 0, and the window keeps its default size.
			if(ScreenWidth!=0&&ScreenHeight!=0)
			exitDialog.getWindow().setLayout(ScreenWidth, ScreenHeight);
		} else if(status == GameStatus.ENABLE_GAME_STATUS_FAILED){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("确认退出吗？").setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onExitGameConfirmExit();
					dialog.dismiss();
		    		Log.e("======融合SDK=======", "确认退出游戏");
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onExitGameCancelExit();
					dialog.dismiss();
		    		Log.e("======融合SDK=======", "取消退出游戏");
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onGetRecommend(ArrayList<RecommendApp> recommendApps,
			ArrayList<GameInfo> recommendGames) {
		// Success is marked first, so the recommendation layout is used even while images are
		// still loading.
		status = GameStatus.ENABLE_GAME_STATUS_SUCCEED;
		this.entries = recommendApps;
		this.games = recommendGames;

		//加载图片
		bannerLayout.removeAllViews();
		for (int i = 0; i < entries.size(); i++) {
			ImageView imageView = new ImageView(activity);
			bannerLayout.addView(imageView);
			// Apps already on the device start as installed, so a banner click launches them.
			if(ApkUtils.isInstalled(activity, entries.get(i).packageName)){
				entries.get(i).downloadState = DownloadStatus.DOWNLOAD_INSTALLED;
			}
		}
		

		// The list is emptied before refilling so a repeated callback does not duplicate rows.
		adapter.games.clear();
		for (int i = 0; i < entries.size(); i++) {
			final RecommendApp app = entries.get(i);
			// Set before the load starts because the callback uses it with getChildAt.
			app.index = i;
			ApkUtils.loadImage(activity, app.bannerUrl, true, new ImageCallback() {
				@Override
				public void onLoaded(File file) {
					app.cacheFile = file;
					ImageView imageView = (ImageView)bannerLayout.getChildAt(app.index);
					imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
				}
				@Override
				public void onFailed() {
					
				}
			});
		}
		// Each game becomes one map with the keys that getView and handleRecommendClick read; the
		// icon starts null and the status is installed or none.
		for (int i = 0; i < games.size(); i++) {
			GameInfo game = games.get(i);
			final Map<String, Object>item = new HashMap<String, Object>();
			item.put("game_name", game.gameName);
			item.put("game_desc", game.gameDesc);
			item.put("apk_url",game.apkUrl);
			item.put("package_name", game.packageName);
			item.put("gackage_size", game.packageSize);
			item.put("game_type", game.gameType);
			item.put("icon", null);
			if(ApkUtils.isInstalled(activity, game.packageName))
				item.put("download_status", DownloadStatus.DOWNLOAD_INSTALLED);
			else 
				item.put("download_status", DownloadStatus.DOWNLOAD_NONE);
			adapter.games.add(item);
			adapter.notifyDataSetChanged();
			
			ApkUtils.loadImage(activity, game.iconUrl, true, new ImageCallback() {
				@Override
				public void onLoaded(File file) {
					// The callback holds its own map, so the icon lands on the right row.
					item.put("icon", BitmapFactory.decodeFile(file.getPath()));
					adapter.notifyDataSetChanged();
				}
				@Override
				public void onFailed() {
					
				}
			});

		}
		
	}


	@Override
	public void onGetRecommendFailed(String reason) {
		Log.e("------- 5SDK -------","onGetRecommendFailed: "+reason);
		// The next exit request shows the plain confirm dialog.
		status = GameStatus.ENABLE_GAME_STATUS_FAILED;
	}
	private void handleRecommendClick(Map<String, Object> item) {
		// This local is the row's download state and hides the field of the same name.
		DownloadStatus status = (DownloadStatus)item.get("download_status");
		if(status == DownloadStatus.DOWNLOAD_STARTED){
			//正在下载
		} else if(status == DownloadStatus.DOWNLOAD_FINISHED){
			//安装
			String packageName = (String)item.get("package_name");
			// Whether the app got installed is checked here, which decides between launching it
			// and reopening the installer.
			if(ApkUtils.isInstalled(activity, packageName)){
				ApkUtils.launchApp(activity, packageName);
				item.put("download_status", DownloadStatus.DOWNLOAD_INSTALLED);
				adapter.notifyDataSetChanged();
			} else {
				// Only onFinished below stores download_apk_file, so a row that reached the
				// finished state through this handler has it.
				File apkFile = (File)item.get("download_apk_file");
				ApkUtils.installApk(activity, apkFile);
			}
		} else if(status == DownloadStatus.DOWNLOAD_INSTALLED) {
			String packageName = (String)item.get("package_name");
			ApkUtils.launchApp(activity, packageName);
		} else {
			//开始下载
			String url = (String)item.get("apk_url");
			// Callbacks write state, progress and speed into the map that getView reads, then
			// redraw. onStart stores progress 0 and an empty speed before the first progress
			// report.
			new Downloader().startDownload(url,(String)item.get("game_name"),new Downloader.DownloadListener() {

				@Override
				public void onStart() {
					item.put("download_status", DownloadStatus.DOWNLOAD_STARTED);
					item.put("download_progress", 0);
					item.put("download_speed", "");
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onProgress(int progress, float total,
						String speed) {
					item.put("download_progress", progress);
					item.put("download_speed", speed);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onFinished(File file) {
					item.put("download_status", DownloadStatus.DOWNLOAD_FINISHED);
					item.put("download_apk_file", file);
					ApkUtils.installApk(activity, file);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onFailed() {
					item.put("download_status", DownloadStatus.DOWNLOAD_NONE);
					adapter.notifyDataSetChanged();
				}
				
			});
		}
	}
}
