/*
 * Fetches game recommendations from the server and turns the JSON replies into GameInfo and
 * RecommendApp objects for callbacks. Each request builds a JSON payload with the cooperator id
 * and encodes it with PayloadEncoder. It then URL-encodes the payload into a cmd/data/game_id
 * query, signs that through ApkUtils.buildSignedUrl and issues an asynchronous GET. Replies are
 * parsed by ServerResponse, which also updates the signing clock offset. Success needs ret 1 and a
 * data value; otherwise the server message or the HTTP status goes to the failure callback.
 */
package welteVan.server;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welteVan.billingDemo.SmsPayConfigReader;
import welteVan.extension.DownloadStatus;
import welteVan.loopj.android.http.AsyncHttpClient;
import welteVan.loopj.android.http.BinaryResponseHandler;

public class BillingManager {

    // singleton instance
    private static BillingManager instance = null;
    /**
     * The ids are read when the singleton is constructed, so the config reader must be ready
     * before the first getInstance.
     */
    int cooperatorId = SmsPayConfigReader.getExistingInstance().getCooperatorId();
    int gameId = SmsPayConfigReader.getExistingInstance().getGameId();

    private BillingManager () {
    }

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    // Loads full list recommendation page by page
    public void loadRecommendList(final int page, final BannerCallback callback) {
        // Example: cooperatorId 7 and page 2 give {"cooperator_id":7,"page":2}.
        String data = "{\"cooperator_id\":" + cooperatorId + ",\"page\":" + page + "}";
        AsyncHttpClient client = null;
        String encodedData = "";
        data = PayloadEncoder.encode(data.getBytes());
        try {
            // URL-encoding the encoded payload keeps any reserved characters in it from being read
            // as query syntax.
            encodedData = URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // data must stay URL-encoded here, because buildSignedUrl decodes only that part when
        // computing the signature.
        String url = "cmd=gameInfo.getRecommendList&data=" + encodedData + "&game_id=" + gameId;
        url = ApkUtils.buildSignedUrl(url);
        client = new AsyncHttpClient();
        // Only this paging call sets a retry limit; loadRecommend leaves the client's own setting.
        client.setMaxRetries(2);

        client.get(url, new BinaryResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    throws JSONException {
                // The bytes are decoded with the platform default charset.
                String response = new String(responseBody);
                // Malformed JSON throws JSONException out of onSuccess, and neither callback runs.
                ServerResponse r = new ServerResponse(response);
                // getDataArray returns null when data is absent or false, which is reported as a
                // failure with the server message.
                if (r.isSuccess() && r.getDataArray() != null) {
                    ArrayList<GameInfo> newApps = new ArrayList<BillingManager.GameInfo>();
                    JSONArray appArray = r.getDataArray();
                    for (int i = 0; i < appArray.length(); i++) {
                        JSONObject appObj = appArray.getJSONObject(i);
                        // Every field is required: a missing key throws JSONException and drops
                        // the whole page. The size is read from the key "gackage_size" and kept as
                        // a string.
                        GameInfo newApp = new BillingManager.GameInfo(
                                appObj.getInt("game_id"),
                                appObj.getString("game_name"),
                                appObj.getString("apk_url"),
                                appObj.getInt("game_type"),
                                appObj.getString("game_desc"),
                                appObj.getString("icon"),
                                appObj.getString("package_name"),
                                appObj.getString("gackage_size"));
                        newApps.add(newApp);
                    }
                    // The page number is passed back so the caller can tell which page the list
                    // belongs to.
                    if (callback != null)
                        callback.onGetRecommendList(page, newApps);
                } else {
                    String message = r.getMessage();
                    System.err.print(message);
                    if (callback != null)
                        callback.onGetRecommendListFailed(message);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // Only the HTTP status code reaches the callback; the Throwable and body are not
                // passed on.
                if (callback != null)
                    callback.onGetRecommendListFailed("Http status: " + statusCode);
            }
        });
    }

    // This is the method used to load main recommendation page
    public void loadRecommend(final RecommendCallback callback) {
        // Same request shape as the paging call, without a page field.
        String data = "{\"cooperator_id\":" + cooperatorId + "}";
        String encodedData = "";
        data = PayloadEncoder.encode(data.getBytes());
        try {
            encodedData = URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "cmd=gameInfo.getRecommend&data=" + encodedData + "&game_id=" + gameId;
        url = ApkUtils.buildSignedUrl(url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new BinaryResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    throws JSONException {
                String response = new String(responseBody);
                ServerResponse r = new ServerResponse(response);
                // data must be a JSON object holding both a "banner" array and a "list" array; a
                // missing one throws JSONException.
                if (r.isSuccess() && r.getData() != null) {
                    ArrayList<RecommendApp> newBanners = new ArrayList<BillingManager.RecommendApp>();
                    ArrayList<GameInfo> newApps = new ArrayList<BillingManager.GameInfo>();
                    JSONObject data = r.getData();
                    JSONArray bannerArray = data.getJSONArray("banner");
                    for (int i = 0; i < bannerArray.length(); i++) {
                        JSONObject bannerData = bannerArray.getJSONObject(i);
                        // Banner entries carry a banner image URL instead of an icon, and no
                        // package size.
                        RecommendApp banner = new RecommendApp(
                                bannerData.getInt("game_id"),
                                bannerData.getString("game_name"),
                                bannerData.getString("apk_url"),
                                bannerData.getInt("game_type"),
                                bannerData.getString("game_desc"),
                                bannerData.getString("banner"),
                                bannerData.getString("package_name"));
                        newBanners.add(banner);
                    }
                    JSONArray appArray = data.getJSONArray("list");
                    for (int i = 0; i < appArray.length(); i++) {
                        JSONObject appObj = appArray.getJSONObject(i);
                        GameInfo newApp = new BillingManager.GameInfo(
                                appObj.getInt("game_id"),
                                appObj.getString("game_name"),
                                appObj.getString("apk_url"),
                                appObj.getInt("game_type"),
                                appObj.getString("game_desc"),
                                appObj.getString("icon"),
                                appObj.getString("package_name"),
                                appObj.getString("gackage_size"));
                        newApps.add(newApp);
                    }
                    // The banners and the list are delivered together in a single callback.
                    if (callback != null)
                        callback.onGetRecommend(newBanners, newApps);
                } else {
                    String message = r.getMessage();
                    System.err.print(message);
                    if (callback != null)
                        callback.onGetRecommendFailed(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // As with the paging call, only the status code is reported.
                if (callback != null)
                    callback.onGetRecommendFailed("Http status: " + statusCode);
            }
        });

    }

    /**
     * Each loadRecommend call ends in one of these two methods unless parsing throws first.
     */
    public interface RecommendCallback {
        void onGetRecommend(ArrayList<RecommendApp> banner, ArrayList<GameInfo> list);
        void onGetRecommendFailed(String error);
    }

    /**
     * Receives paged results from loadRecommendList, or a failure message.
     */
    public interface BannerCallback {
        void onGetRecommendList(int page, ArrayList<GameInfo> list);
        void onGetRecommendListFailed(String error);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the BillingManager that
     * created it.
     */
    public class GameInfo {
        public int gameId;
        public String gameName;
        public String apkUrl;
        public int gameType;
        public String gameDesc;
        public String iconUrl;
        public String packageName;
        public String packageSize;

        public GameInfo(int game_id, String game_name, String apk_url, int game_type,
                        String game_desc, String icon_url, String package_name, String package_size) {
            gameId = game_id;
            gameName = game_name;
            apkUrl = apk_url;
            gameType = game_type;
            gameDesc = game_desc;
            iconUrl = icon_url;
            packageName = package_name;
            packageSize = package_size;
        }
    }

    /**
     * Besides the server fields, carries download progress, files and state for display. It starts
     * at DOWNLOAD_NONE with progress 0, and index stays 0 until a caller sets it.
     */
    public class RecommendApp {
        public int gameId;
        public String gameName;
        public String apkUrl;
        public int gameType;
        public String gameDesc;
        public String bannerUrl;
        public String packageName;
        public int index;

        public int progress = 0;
        public File downloadFile;
        public File cacheFile;
        public DownloadStatus downloadState;

        public RecommendApp(int game_id, String game_name, String apk_url, int game_type,
                        String game_desc, String banner_url, String package_name) {
            gameId = game_id;
            gameName = game_name;
            apkUrl = apk_url;
            gameType = game_type;
            gameDesc = game_desc;
            bannerUrl = banner_url;
            downloadState = DownloadStatus.DOWNLOAD_NONE;
            packageName = package_name;
        }
    }
}
