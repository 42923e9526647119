/*
 * Defines the contract a payment backend implements: setup with a callback, purchase by code with
 * progress-dialog option, and more-games display.
 */
package welteVan.billingDemo;

import android.content.Context;

public abstract class PaymentChannel {
	public abstract void startPayment(Context ctx, int nPurchaseCode, SmsPayFactory.PayCallback obj, boolean bShowProgressDlg);
	public abstract void initialize(Context ctx, SmsPayFactory.InitCallback obj);
	public abstract void viewMoreGames(Context ctx);
}
