package welteVan.billingDemo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import welteVan.extension.RecommendExitDialog;

/**
 * Once-per-process setup of the SDK and the callback types its parts take.
 */
public class SmsPayFactory {

	public interface PayCallback {
	}

	public interface InitCallback {
	}

	/**
	 * The positive button calls onExitGameConfirmExit and the negative one calls
	 * onExitGameCancelExit.
	 */
	public interface SmsExitGameListener {
		void onExitGameConfirmExit();
		void onExitGameCancelExit();
	}

	/**
	 * The config and the exit dialog need an Activity: the first one created sets them up. Later
	 * ones are ignored by the config, and by the exit dialog while its Activity is not destroyed.
	 */
	public static void onApplicationCreated(Application app) {
		// This has to be called before the first Activity is created, or that Activity never
		// reaches the config or the exit dialog.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Runs on every creation; per the rule above, only the first reaches the config,
				// and a recreated Activity replaces a destroyed one in the exit dialog.
				SmsPayConfigReader.getInstance(activity);
				RecommendExitDialog.init(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
