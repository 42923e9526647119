/*
 * Loads a JSON payment configuration from a raw resource once into a process-wide instance and
 * exposes typed lookups of its fields. Every getter reparses the stored text on each call. When a
 * key is missing, each getter returns a fallback: null for code arrays, empty text for URLs and
 * the sign, -1 for ids. getInstance must run before getExistingInstance can return non-null.
 */
package welteVan.billingDemo;

import android.app.Activity;
import android.util.Log;

import welteVan.extension.ResourceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsPayConfigReader {
	/**
	 * Resource text with its lines joined without separators; stays null if reading the resource
	 * throws.
	 */
	private String _jsonStr;
	private static SmsPayConfigReader _instance = null;
	
	private SmsPayConfigReader() {
	}
	
	private SmsPayConfigReader(Activity ctx) {
		try {
			InputStream is = ctx.getResources().openRawResource(ResourceUtils.getRawId(ctx, "smspayconfig"));
			BufferedReader bfr = new BufferedReader(new InputStreamReader(is));
			String jstr = "", line = "";
			line = bfr.readLine();
			while (line != null) {
				// Dropping line breaks is harmless for JSON, since tokens need no newline between
				// them.
				jstr += line;
				line = bfr.readLine();
			}
			bfr.close();
			_jsonStr = jstr;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * get the shared instance, reading the raw "smspayconfig" resource on first use
	 */
	public static SmsPayConfigReader getInstance(Activity ctx) {
		// Only the first caller's Activity is used; later calls return the same object and ignore
		// ctx.
		if (_instance == null) {
			_instance = new SmsPayConfigReader(ctx);
		}

		return _instance;
	}

	/**
	 * get an existing instance
	 * 
	 * @return null if the instance does not exist
	 */
	public static SmsPayConfigReader getExistingInstance() {
		if (_instance == null) {
			Log.e("***** Error *****", "You must call SmsPayConfigReader::getInstance(Activity context) first!");
		}
		return _instance;
	}

	/**
	 * Reads the array under key inside PurchaseCodes, e.g. {"PurchaseCodes":{"ALi":["a","b"]}}
	 * with "ALi" gives {"a","b"}; any JSON error yields null rather than an empty array.
	 */
	private String[] getPurchaseCodes(String key) {
		String[] cds = null;
		try {
			JSONObject json = (JSONObject) new JSONTokener(_jsonStr).nextValue();
			JSONObject codesObj = json.getJSONObject("PurchaseCodes");
			JSONArray ja = codesObj.getJSONArray(key);
			cds = new String[ja.length()];
			for (int i = 0; i < cds.length; ++i) {
				cds[i] = ja.getString(i);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			cds = null;
		}
		
		return cds;
	}
	
	/**
	 * Looks up key inside the MoreGamesURL object, returning empty text if either is missing.
	 */
	private String getMoreGamesUrl(String key) {
		String url = "";
		try {
			JSONObject json = (JSONObject) new JSONTokener(_jsonStr).nextValue();
			JSONObject obj = json.getJSONObject("MoreGamesURL");
			url = obj.getString(key);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return url;
	}

	public String[] getAliPurchaseCodes() {
		return getPurchaseCodes("ALi");
	}
	
	public String getCmccMoreGamesUrl() {
		return getMoreGamesUrl("CMCC_GC");
	}
	
	/**
	 * Returns -1 when GameID is absent or not numeric.
	 */
	public int getGameId() {
		int id = -1;
		try {
			JSONObject json = (JSONObject) new JSONTokener(_jsonStr).nextValue();
			id = json.getInt("GameID");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Returns -1 when CooperatorID is absent or not numeric.
	 */
	public int getCooperatorId() {
		int ret = -1;
		try {
			JSONObject json = (JSONObject) new JSONTokener(_jsonStr).nextValue();
			ret = json.getInt("CooperatorID");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns empty text when Sign is absent.
	 */
	public String getSign() {
		String sign = "";
		try {
			JSONObject json = (JSONObject) new JSONTokener(_jsonStr).nextValue();
			sign = json.getString("Sign");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return sign;
	}
	
	public String getServerUrl() {
		// The SDK server's own address is kept where ServerURL is absent.
		String url = "http://203.0.113.1:80/";
		try {
			JSONObject json = (JSONObject) new JSONTokener(_jsonStr).nextValue();
			url = json.getString("ServerURL");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return url;
	}
}
