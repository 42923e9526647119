/*
 * Drives the example game end to end under Robolectric and prints what each screen shows instead
 * of asserting it. It starts the stub server and waits for the exit dialog's game list to load. A
 * back key press then opens the dialog, and the more-games button leads into the more-games
 * screen. That screen is paged by simulating a scroll to the bottom until the footer shows its
 * final text. Last, back is pressed again and confirmed, so the output ends with whether the game
 * is finishing.
 */
package welteVan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import welteVan.StubServer;
import welteVan.extension.RecommendExitDialog;
import welteVan.extension.ResourceUtils;
import welteVan.extension.SmsPayMoreGame;

/**
 * Runs the example game under Robolectric against stubs/RecommendServer.java and prints what the
 * exit dialog and the more games screen show: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void play() throws Exception {
        // Started before the activity is built, so the exit dialog that is set up when the
        // activity is created can reach the server.
        StubServer.start();
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        // Reads the dialog's private games field by reflection; it stays null until the server's
        // answer has been handled on the main looper, which idleUntil keeps running.
        StubServer.idleUntil(() -> StubServer.get(RecommendExitDialog.getInstance(), "games") != null);

        // Both the down and the up event are sent because an Activity calls onBackPressed on the
        // key-up of back, not on the down.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The latest dialog is the one onBackPressed just opened through RecommendExitDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View content = shadowOf(dialog).getView();
        System.out.println("== 退出对话框 ==");
        System.out.println("banners: " + ((ViewGroup) find(content, "billingSDKbanner")).getChildCount());
        print((ListView) find(content, "recommondlistView1"), 0);
        System.out.println("[" + ((TextView) find(content, "moregamebutton")).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");

        find(content, "moregamebutton").performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // taken from the game's shadow and used to build the screen by hand.
        SmsPayMoreGame screen = Robolectric.buildActivity(SmsPayMoreGame.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ListView list = (ListView) find(screen.getWindow().getDecorView(), "recommondlistView1");
        ListAdapter adapter = list.getAdapter();
        System.out.println("== 更多游戏 ==");
        // More than one entry is awaited because the footer row is counted by the adapter too, so
        // a count of one means no games yet.
        StubServer.idleUntil(() -> adapter.getCount() > 1);
        int shown = 0;
        // Each pass prints only the rows added since the last one, starting from the count print
        // returned, then the footer text; the loop stops once the footer shows the end-of-list
        // text.
        while (true) {
            shown = print(list, shown);
            System.out.println("[" + footer(list).getText() + "]");
            if ("到底啦!~".equals(footer(list).getText().toString())) {
                break;
            }
            int count = adapter.getCount();
            // Reports the list as scrolled with every item visible and the last one on screen,
            // then idle, which is what makes the screen request its next page.
            screen.onScroll(list, 0, count, count);
            screen.onScrollStateChanged(list, SmsPayMoreGame.SCROLL_STATE_IDLE);
            // Waits for new rows or the end text, since the final request may add no rows at all.
            StubServer.idleUntil(() -> adapter.getCount() > count || "到底啦!~".equals(footer(list).getText().toString()));
        }
        screen.finish();

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Confirming reaches ExampleGame's listener, which calls finish; idling the main looper
        // lets the posted click handling run before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("game finished: " + game.isFinishing());
    }

    private static View find(View root, String name) {
        return root.findViewById(ResourceUtils.getViewId(root.getContext(), name));
    }

    private static TextView footer(ListView list) {
        // The footer is the adapter's last item, and its second child is the view holding the
        // footer's text.
        return (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(1);
    }

    /** Prints the rows from the given one on, and gives the number of rows printed so far. */
    private static int print(ListView list, int from) {
        // Footer views are subtracted so that only game rows are printed and counted.
        int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = from; i < rows; i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) find(row, "game_name")).getText() + " | "
                    + ((TextView) find(row, "apk_file_size")).getText() + " | "
                    + ((TextView) find(row, "download_btn")).getText());
        }
        return rows;
    }
}
