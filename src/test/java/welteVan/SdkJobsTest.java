/*
 * Checks the SDK against the stub server under Robolectric. It covers setup through the
 * application, config values and their defaults, and the exit dialog with and without the server.
 * It also covers paging in the more-games screen and downloading, installing and launching games
 * from it. Each test first clears the SDK's singletons and makes sure the server runs, because
 * singletons outlive a test in the sandbox and some tests stop the server. Waits go through
 * StubServer.idleUntil, which keeps running the main looper while polling, because answers are
 * handled through it.
 */
package welteVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import welteVan.billingDemo.SmsPayConfigReader;
import welteVan.billingDemo.SmsPayFactory;
import welteVan.extension.BannerLayout;
import welteVan.extension.RecommendExitDialog;
import welteVan.extension.ResourceUtils;
import welteVan.extension.SmsPayMoreGame;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * Records which listener callback ran, in order, so a test can check that confirm and cancel
     * each came exactly once.
     */
    private final List<String> exits = new ArrayList<>();
    private final SmsPayFactory.SmsExitGameListener listener = new SmsPayFactory.SmsExitGameListener() {
        @Override
        public void onExitGameConfirmExit() {
            exits.add("confirm");
        }

        @Override
        public void onExitGameCancelExit() {
            exits.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reset comes before start so the next activity created sets up fresh singletons; start
        // does nothing when the server already answers.
        StubServer.resetSdk();
        StubServer.start();
    }

    /**
     * A plain activity is enough: the application's lifecycle hook makes it the SDK's first
     * activity; then this waits until the exit dialog holds its game list.
     */
    private Activity startGame() throws Exception {
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final RecommendExitDialog dialog = RecommendExitDialog.getInstance();
        StubServer.idleUntil(() -> StubServer.get(dialog, "games") != null);
        return game;
    }

    private static View find(View root, String name) {
        return root.findViewById(ResourceUtils.getViewId(root.getContext(), name));
    }

    private static String rowButton(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) find(row, "download_btn")).getText().toString();
    }

    @Test
    public void startSetsUpConfigAndExitDialog() throws Exception {
        // The application class is checked first because setup only happens if it registers the
        // lifecycle callbacks.
        assertSame(RuiGameApplication.class, RuntimeEnvironment.getApplication().getClass());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity game = controller.get();
        assertNotNull(SmsPayConfigReader.getExistingInstance());
        assertSame(game, StubServer.get(RecommendExitDialog.getInstance(), "activity"));
        // A second activity created while the first lives does not replace the dialog's activity.
        Robolectric.buildActivity(Activity.class).setup();
        assertSame(game, StubServer.get(RecommendExitDialog.getInstance(), "activity"));
        // Recreating destroys the first activity and creates a new one, which the dialog then
        // takes over.
        Activity rotated = controller.recreate().get();
        assertSame(rotated, StubServer.get(RecommendExitDialog.getInstance(), "activity"));
    }

    @Test
    public void configReadsEntriesAndDefaultsForMissingOnes() throws Exception {
        // A created but not started activity is enough context to read the config.
        SmsPayConfigReader config = SmsPayConfigReader.getInstance(Robolectric.buildActivity(Activity.class).get());
        assertEquals(1001, config.getGameId());
        assertEquals(2001, config.getCooperatorId());
        assertEquals("5b0c6f0d2e8a4e3f", config.getSign());
        assertArrayEquals(new String[] {"30000001", "30000002", "30000003"}, config.getAliPurchaseCodes());
        assertEquals("http://127.0.0.1:8940/moregames", config.getCmccMoreGamesUrl());
        assertEquals("http://127.0.0.1:8940/", config.getServerUrl());

        // An instance is built through the private constructor and given JSON with empty
        // PurchaseCodes and MoreGamesURL objects. This checks each getter's fallback: -1 for ids,
        // empty strings, null codes and a fixed server URL.
        Constructor<SmsPayConfigReader> ctor = SmsPayConfigReader.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        SmsPayConfigReader empty = ctor.newInstance();
        Field json = SmsPayConfigReader.class.getDeclaredField("_jsonStr");
        json.setAccessible(true);
        json.set(empty, "{\"PurchaseCodes\":{},\"MoreGamesURL\":{}}");
        assertEquals(-1, empty.getGameId());
        assertEquals(-1, empty.getCooperatorId());
        assertEquals("", empty.getSign());
        assertNull(empty.getAliPurchaseCodes());
        assertEquals("", empty.getCmccMoreGamesUrl());
        assertEquals("http://203.0.113.1:80/", empty.getServerUrl());
    }

    @Test
    public void exitDialogWithRecommendations() throws Exception {
        Activity game = startGame();
        RecommendExitDialog.getInstance().showExitDialog(listener);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View content = shadowOf(dialog).getView();
        // Three banners and four list entries are what the stub server's recommendations produce
        // in the dialog.
        assertEquals(3, ((BannerLayout) find(content, "billingSDKbanner")).getChildCount());
        ListView list = (ListView) find(content, "recommondlistView1");
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("坦克大战", ((TextView) find(row, "game_name")).getText().toString());
        assertEquals("动作 | 12.5M", ((TextView) find(row, "apk_file_size")).getText().toString());
        assertEquals("下载", rowButton(list, 0));

        // The more-games button starts its screen at once, while the banner click starts an
        // activity only after the server answers, hence the wait.
        find(content, "moregamebutton").performClick();
        assertEquals(SmsPayMoreGame.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        find(content, "billingSDKbanner").performClick();
        StubServer.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertTrue(shadowOf(game).getNextStartedActivity().getData().getPath().endsWith("com.example.tankwar.apk"));

        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Positive is confirm and negative cancel; the main looper is idled after each click so
        // the listener has run before exits is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecommendExitDialog.getInstance().showExitDialog(listener);
        assertEquals("返回", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("confirm", "cancel"), exits);
    }

    @Test
    public void exitDialogWithoutServer() throws Exception {
        // With the server stopped, the request fails and the SDK logs under its tag; waiting for
        // that log means the dialog shown next is the plain one with a message.
        StubServer.stop();
        Robolectric.buildActivity(Activity.class).setup();
        StubServer.idleUntil(() -> ShadowLog.getLogsForTag("------- 5SDK -------").size() > 0);

        RecommendExitDialog.getInstance().showExitDialog(listener);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecommendExitDialog.getInstance().showExitDialog(listener);
        // The latest dialog is fetched again for the second show here, before its negative button
        // is read.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("confirm", "cancel"), exits);
    }

    @Test
    public void moreGamesLoadsPagesUntilTheEnd() throws Exception {
        // The first load gives five adapter entries, four games plus the footer, and three
        // banners.
        SmsPayMoreGame screen = Robolectric.buildActivity(SmsPayMoreGame.class).setup().get();
        final BannerLayout banners = (BannerLayout) screen.findViewById(ResourceUtils.getViewId(screen, "billingSDKbanner"));
        final ListView list = (ListView) screen.findViewById(ResourceUtils.getViewId(screen, "recommondlistView1"));
        final ListAdapter adapter = list.getAdapter();
        StubServer.idleUntil(() -> adapter.getCount() == 5 && banners.getChildCount() == 3);
        // The footer's second child is the button whose text shows the paging state.
        Button more = (Button) ((ViewGroup) adapter.getView(4, null, list)).getChildAt(1);
        assertEquals("下一页", more.getText().toString());

        // Scrolling to the end and going idle requests the next page and marks the button as
        // loading at once; three more entries then arrive, making eight.
        screen.onScroll(list, 0, 5, 5);
        screen.onScrollStateChanged(list, SmsPayMoreGame.SCROLL_STATE_IDLE);
        assertEquals("加载中...", more.getText().toString());
        StubServer.idleUntil(() -> adapter.getCount() == 8);
        assertEquals("骑士传说", ((java.util.Map<?, ?>) adapter.getItem(6)).get("game_name"));

        // The next request adds nothing: the button shows the end text and the count stays at
        // eight.
        screen.onScroll(list, 0, 8, 8);
        screen.onScrollStateChanged(list, SmsPayMoreGame.SCROLL_STATE_IDLE);
        StubServer.idleUntil(() -> "到底啦!~".equals(more.getText().toString()));
        assertEquals(8, adapter.getCount());

        // Opening the screen with no server must still dismiss the dialog it shows once the
        // request fails.
        StubServer.stop();
        Robolectric.buildActivity(SmsPayMoreGame.class).setup();
        StubServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void getGameDownloadsInstallsAndLaunches() throws Exception {
        // Registers a launcher activity for this package so the PackageManager reports the game
        // installed; row 1 is that game, so its button offers to open it and a click starts this
        // main activity.
        String installed = "com.example.fruitlink";
        ComponentName main = new ComponentName(installed, installed + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);

        SmsPayMoreGame screen = Robolectric.buildActivity(SmsPayMoreGame.class).setup().get();
        final ListView list = (ListView) screen.findViewById(ResourceUtils.getViewId(screen, "recommondlistView1"));
        StubServer.idleUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("打开", rowButton(list, 1));
        list.performItemClick(null, 1, 1);
        assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());

        // For row 0, a click followed by one main-looper task shows the downloading state before
        // the download ends; the row then offers install, and an install intent for the 32 KiB apk
        // is started.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("下载中", rowButton(list, 0));
        StubServer.idleUntil(() -> "安装".equals(rowButton(list, 0)));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(32 * 1024, apk.length());

        // With the server gone, the download for row 2 fails, the button goes back to download and
        // no activity is started.
        StubServer.stop();
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("下载中", rowButton(list, 2));
        StubServer.idleUntil(() -> "下载".equals(rowButton(list, 2)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
