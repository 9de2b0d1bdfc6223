package com.velvelix.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.velvelix.billing.BillingService.RequestPurchase;
import com.velvelix.billing.Consts.ResponseCode;

/**
 * Passes billing results from BillingService to the one registered PurchaseObserver. Results that
 * arrive while no observer is registered are dropped.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * At most one observer. A later register replaces the earlier one.
	 */
	private static PurchaseObserver purchaseObserver;

	/**
	 * Registering the observer that is already registered changes nothing.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the current observer can clear itself, so a screen unregistering late leaves its
		// successor registered.
		if (purchaseObserver == observer) {
			purchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver getObserver() {
		return purchaseObserver;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		// Read under the lock, then called outside it, so observer callbacks never run while
		// holding the class lock.
		PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}

	/**
	 * Shows the Market's buy page through the observer's activity.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		PurchaseObserver observer = getObserver();
		if (observer == null) {
			Log.d(TAG, "no observer to start the buy page");
			return;
		}
		observer.startBuyPageActivity(pendingIntent, intent);
	}

	public static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * The handler that takes the server's verification of signed purchase data, or null when no
	 * observer is registered.
	 */
	public static Handler getSignatureHandler() {
		PurchaseObserver observer = getObserver();
		// Read fresh on every call, so a handler from an unregistered observer is not returned.
		return observer == null ? null : observer.signatureHandler;
	}
}
