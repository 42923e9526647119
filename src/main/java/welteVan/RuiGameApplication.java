/*
 * Runs the SMS payment factory's one-time setup when the Android application process is created.
 */
package welteVan;

import android.app.Application;

import welteVan.billingDemo.SmsPayFactory;

public class RuiGameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Perform once only application initialization.
        SmsPayFactory.onApplicationCreated(this);
    }
}
