/*
 * Helpers for the game-recommendation client: installing and launching apps, checking installed
 * packages, caching downloaded images in a private app directory, mapping game type codes to
 * labels, and signing server URLs. Signing uses the secret and server URL read from
 * SmsPayConfigReader when the class loads. It also uses a clock offset that ServerResponse updates
 * from each reply's server_time, so signed timestamps follow the server's clock.
 */
package welteVan.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

import welteVan.billingDemo.SmsPayConfigReader;
import welteVan.loopj.android.http.AsyncHttpClient;
import welteVan.loopj.android.http.BinaryResponseHandler;

public class ApkUtils {

    /**
     * Seconds to add to local epoch seconds to get server time.
     */
    private static long serverTimeOffset = 0;
    private static final String secretKey =
           SmsPayConfigReader.getExistingInstance().getSign();
    private static final String serverUrl =
           SmsPayConfigReader.getExistingInstance().getServerUrl();

    public static void setServerTime(long serverTime) {
        // Example: server time 1000100 with local time 1000000 gives an offset of 100.
        serverTimeOffset =  serverTime - (new Date().getTime() / 1000);
    }

    /**
     * Opens the system package installer on the file; FLAG_ACTIVITY_NEW_TASK lets a non-Activity
     * context start it.
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void loadImage(Context context, String url, boolean isCache, final ImageCallback callback) {
        if (url.length() > "http://".length()) {
            // Cache file name is the URL without its scheme, slashes replaced
            String baseName = url.substring("http://".length()).replace('/', '_');
            // getDir creates the private directory if it is missing.
            File filesDir = context.getDir("RYS_DOWNLOADS", Context.MODE_PRIVATE);
            String cacheKey = filesDir.getAbsolutePath() + "/" + baseName;
            final File cacheFile = new File(cacheKey);

            if (cacheFile.exists()) {
                if (callback != null) {
                    callback.onLoaded(cacheFile);
                }
            }

            // Downloads only on a cache miss; a hit was already delivered above, so the callback
            // fires once.
            if (!filesDir.exists() || !cacheFile.exists()) {
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(url, new BinaryResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        try (FileOutputStream cacheOs = new FileOutputStream(cacheFile)) {
                            cacheOs.write(binaryData);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            onFailure(statusCode, headers, binaryData, e);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Deletes a partly written file so a later call doesn't treat it as
                            // cached.
                            cacheFile.delete();
                            onFailure(statusCode, headers, binaryData, e);
                            return;
                        }

                        if (callback != null) {
                            callback.onLoaded(cacheFile);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                            Throwable error) {

                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Collects the names of all installed packages and checks membership; a null list gives false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null){
            for(int i=0; i<pinfo.size(); i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);
    }

    public static String getGameTypeName(int gameType) {
        String[] gameTypeNames =  {
            "精品", "休闲", "射击", "动作", "角色", "棋牌", "竞速", "卡牌", "塔防", "射击", "模拟","节奏"};
        // Codes 1 to 11 index the label array directly, so 3 picks index 3. Any other code,
        // including 0 and negatives, falls back to the first label.
        if (gameType >= 1 && gameType <= 11) {
            return gameTypeNames[gameType];
        } else {
            return gameTypeNames[0];
        }
    }

    public interface ImageCallback {
        void onLoaded(File file);
        void onFailed();
    }

    // 打开已安装的游戏
    public static void launchApp(Context context, String packageName) {
        try {
            // Any failure, including a package with no launch intent, is swallowed and nothing
            // starts.
            Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(i);
        } catch (Exception e) {

        }
    }

    // Sign the url for server communications.
    public static String buildSignedUrl(String url) {
        // Appends call_id as server-adjusted epoch seconds to the query that is returned.
        long server_time = (new Date().getTime() / 1000) + serverTimeOffset;
        url += "&call_id=" + server_time;
        // The &-separated parts are sorted and concatenated without separators; for a part
        // containing "data=", only the text from "data=" onward is URL-decoded. Example:
        // "cmd=x&data=a%2Bb&game_id=1&call_id=T" sorts to call_id, cmd, data, game_id and gives
        // "call_id=Tcmd=xdata=a+bgame_id=1". The MD5 hex of that plus the secret becomes sign,
        // appended to the unsorted query after serverUrl.
        String[] paramList = url.split("&");
        Arrays.sort(paramList);
        String value = "";
        for (int i = 0; i < paramList.length; i++) {
            int idx = paramList[i].indexOf("data=");
            if (idx < 0) {
                value += paramList[i];
            } else {
                String str = paramList[i].substring(idx);
                try {
                    value += URLDecoder.decode(str, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                continue;
            }
        }
        String sign = md5Hex(value + secretKey);
        return serverUrl + "?" + url + "&sign=" + sign;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the message's UTF-8 bytes.
     */
    public static String md5Hex(String message) {
        byte[] array;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            array = md.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // Pads bytes below 0x10 with a zero so each byte takes two digits; 0x0A gives "0a",
            // not "a".
            if ((b & 0xFF) < 0x10)
                sb.append("0");
            sb.append(Integer.toHexString(b & 0xFF));
        }
        return sb.toString();
    }

}
