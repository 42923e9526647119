/*
 * Tests BillingManager and ApkUtils under Robolectric against a local stub server: URL signing,
 * loading recommendations and paged game lists, the failure callbacks, image caching and game type
 * names. Every callback appends its results to one shared list in the order they arrive. Where an
 * answer can come later, a test waits on that list's size with StubServer.idleUntil before reading
 * it.
 */
package welteVan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welteVan.StubServer;
import welteVan.billingDemo.SmsPayConfigReader;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * JUnit 4 makes a new test instance for each test, so each test starts with this list empty.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Adds two entries on success (banners, then the list) and one on failure (the message), which
     * is why tests wait for different sizes.
     */
    private final BillingManager.RecommendCallback recommend = new BillingManager.RecommendCallback() {
        @Override
        public void onGetRecommend(ArrayList<BillingManager.RecommendApp> banner, ArrayList<BillingManager.GameInfo> list) {
            answers.add(banner);
            answers.add(list);
        }

        @Override
        public void onGetRecommendFailed(String error) {
            answers.add(error);
        }
    };

    /**
     * Adds the page number, then the games, on success, so an Integer in the list marks where this
     * callback's answer starts.
     */
    private final BillingManager.BannerCallback page = new BillingManager.BannerCallback() {
        @Override
        public void onGetRecommendList(int page, ArrayList<BillingManager.GameInfo> list) {
            answers.add(page);
            answers.add(list);
        }

        @Override
        public void onGetRecommendListFailed(String error) {
            answers.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.resetSdk();
        SmsPayConfigReader.getInstance(Robolectric.buildActivity(Activity.class).get());
        StubServer.start();
    }

    @Test
    public void signedUrlCarriesServerTimeAndSign() throws Exception {
        // The call_id check below expects the signed URL to take its time from the server_time of
        // this response.
        new ServerResponse("{\"ret\":1,\"message\":\"\",\"server_time\":1500000000}");
        String data = PayloadEncoder.encode("{\"cooperator_id\":2001}".getBytes());
        assertEquals("{\"cooperator_id\":2001}", new String(Base64.decode(data, Base64.NO_WRAP)));

        Uri url = Uri.parse(ApkUtils.buildSignedUrl("cmd=gameInfo.getRecommend&data=" + URLEncoder.encode(data, "utf-8") + "&game_id=1001"));
        assertEquals("127.0.0.1", url.getHost());
        assertEquals(8940, url.getPort());
        String callId = url.getQueryParameter("call_id");
        // Only an upper bound is checked, so call_id may be the server time or one above it.
        assertTrue(callId, Long.parseLong(callId) - 1500000000L <= 1);
        // The expected signed text is the parameters in alphabetical order (call_id, cmd, data,
        // game_id) with no separators, data in its undecoded Base64 form, then the key appended.
        String signed = "call_id=" + callId + "cmd=gameInfo.getRecommend" + "data=" + data + "game_id=1001" + "5b0c6f0d2e8a4e3f";
        assertEquals(ApkUtils.md5Hex(signed), url.getQueryParameter("sign"));
    }

    @Test
    public void loadsRecommendationsAndPagesFromServer() throws Exception {
        BillingManager.getInstance().loadRecommend(recommend);
        BillingManager.getInstance().loadRecommendList(2, page);
        StubServer.idleUntil(() -> answers.size() == 4);

        // The two requests run together, so either callback may answer first. If the first entry
        // is an Integer, the page callback came first, its results fill indexes 0 and 1, and the
        // recommend results start at 2; otherwise they start at 0.
        int first = answers.get(0) instanceof Integer ? 2 : 0;
        @SuppressWarnings("unchecked")
        List<BillingManager.RecommendApp> banners = (List<BillingManager.RecommendApp>) answers.get(first);
        assertEquals(3, banners.size());
        assertEquals("极速狂飙", banners.get(2).gameName);
        assertEquals("http://127.0.0.1:8940/banner/103.png", banners.get(2).bannerUrl);
        assertEquals("com.example.racing", banners.get(2).packageName);
        assertEquals(4, ((List<?>) answers.get(first + 1)).size());

        // This picks the page callback's slot: index 2 when recommend answered first, index 0
        // otherwise.
        assertEquals(2, answers.get(2 - first));
        @SuppressWarnings("unchecked")
        List<BillingManager.GameInfo> games = (List<BillingManager.GameInfo>) answers.get(3 - first);
        assertEquals(3, games.size());
        BillingManager.GameInfo game = games.get(0);
        assertEquals(105, game.gameId);
        assertEquals(8, game.gameType);
        assertEquals("http://127.0.0.1:8940/apk/com.example.towerguard.apk", game.apkUrl);
        assertEquals("http://127.0.0.1:8940/icon/105.png", game.iconUrl);
        assertEquals("15.0M", game.packageSize);
    }

    @Test
    public void refusedAndFailedRequestsReachFailureCallbacks() throws Exception {
        // Changing the cooperator on the singleton makes the server refuse the request, and the
        // refusal text reaches onGetRecommendFailed.
        BillingManager.getInstance().cooperatorId = 1;
        BillingManager.getInstance().loadRecommend(recommend);
        StubServer.idleUntil(() -> answers.size() == 1);
        assertEquals("unknown cooperator", answers.get(0));

        // With the server stopped no HTTP status is received, so the failure message reports
        // status 0.
        StubServer.stop();
        BillingManager.getInstance().loadRecommendList(1, page);
        StubServer.idleUntil(() -> answers.size() == 2);
        assertEquals("Http status: 0", answers.get(1));
    }

    @Test
    public void imagesAreFetchedOnceThenServedFromCache() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        ApkUtils.ImageCallback callback = new ApkUtils.ImageCallback() {
            @Override
            public void onLoaded(File file) {
                answers.add(file);
            }

            @Override
            public void onFailed() {
                answers.add("failed");
            }
        };
        ApkUtils.loadImage(activity, "http://127.0.0.1:8940/icon/101.png", true, callback);
        StubServer.idleUntil(() -> answers.size() == 1);
        File image = (File) answers.get(0);
        assertTrue(image.length() > 0);
        // This URL has 300 '7' characters in its query, and the test expects the load to fail.
        ApkUtils.loadImage(activity, "http://127.0.0.1:8940/icon/102.png?v=" + new String(new char[300]).replace('\0', '7'), true, callback);
        StubServer.idleUntil(() -> answers.size() == 2);
        assertEquals("failed", answers.get(1));

        // The server is stopped, so any further success can come only from the cache.
        StubServer.stop();
        ApkUtils.loadImage(activity, "http://127.0.0.1:8940/icon/101.png", true, callback);
        // There is no wait here, so the cached file must be delivered within the loadImage call
        // itself.
        assertEquals(image, answers.get(2));
        ApkUtils.loadImage(activity, "http://127.0.0.1:8940/icon/999.png", true, callback);
        StubServer.idleUntil(() -> answers.size() == 4);
        assertEquals("failed", answers.get(3));
    }

    @Test
    public void gameTypeNamesFallBackOutsideTheirRange() {
        // Values 1 and 11 have their own names, while 12 and 0 are outside that range and get the
        // fallback name.
        assertEquals("休闲", ApkUtils.getGameTypeName(1));
        assertEquals("节奏", ApkUtils.getGameTypeName(11));
        assertEquals("精品", ApkUtils.getGameTypeName(12));
        assertEquals("精品", ApkUtils.getGameTypeName(0));
    }
}
