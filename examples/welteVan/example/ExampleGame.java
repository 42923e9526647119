package welteVan.example;

import android.app.Activity;

import welteVan.billingDemo.SmsPayFactory;
import welteVan.extension.RecommendExitDialog;

/**
 * A short example game: the SDK is set up by RuiGameApplication, so the game only shows the exit
 * dialog on back, and finishes when the player confirms.
 */
public class ExampleGame extends Activity {

    @Override
    public void onBackPressed() {
        // Back never finishes the game by itself: only the dialog's confirm calls finish(), and
        // cancel leaves the game running.
        RecommendExitDialog.getInstance().showExitDialog(new SmsPayFactory.SmsExitGameListener() {
            @Override
            public void onExitGameConfirmExit() {
                finish();
            }

            @Override
            public void onExitGameCancelExit() {
            }
        });
    }
}
