/*
 * Launches a purchase page from a PendingIntent, and turns server validation replies posted as
 * Messages to signatureHandler into abstract callbacks that subclasses implement. The constructor
 * looks up Activity.startIntentSender by reflection once. startBuyPageActivity uses that method
 * when it was found and falls back to PendingIntent.send otherwise. A reply is accepted only for a
 * nonce that NonceManager recognises; each order in it is reported through onPurchaseStateChange,
 * and the nonce is then removed.
 */
package com.velvelix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    private final Activity mActivity;
    private Method mStartIntentSender;
    /**
     * Refilled in place on every launch, so one array serves all reflective calls.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * Message.what value marking a "validation sent" notice; any other what value is treated as a
     * validation result and is also forwarded as the response code.
     */
    public static int VALIDATION_SENT = 1;

    public PurchaseObserver(Activity activity) {
        mActivity = activity;
        initCompatibilityLayer();
    }

    private void initCompatibilityLayer() {
        try {
            // getMethod searches public methods, inherited ones included; a null result makes
            // startBuyPageActivity use the PendingIntent fallback.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                // This implements the method call:
                // mActivity.startIntentSender(pendingIntent.getIntentSender(),
                //    intent, 0, 0, 0);

                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // Any failure from the reflective call, including an exception thrown inside
                // startIntentSender itself, is logged and not rethrown.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // startIntentSender is not available; send the pending intent directly
            try {
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }
    
    /**
     * Created with no Looper, so it runs on the thread that constructed the observer, and that
     * thread must have a looper.
     */
    public Handler signatureHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        	if(msg.what == PurchaseObserver.VALIDATION_SENT) {
        		onServerValidationSent();
        	}
        	else
            {
	            JSONObject rawData = (JSONObject) msg.obj;
	
	            if(rawData == null)
	            {
	                // no response from the server
	                Log.i(TAG, "No response from server; not approving purchase");
	                // Reported as a failure without looking up or removing any nonce.
	                onServerValidationFailed();
	            }
	            else
	            {
	                int respCode = msg.what;
	
	                try {
	                    // optLong yields 0 when the nonce field is absent, and that 0 is then
	                    // checked like any other nonce.
	                    final long nonce = rawData.optLong("nonce");
	                    JSONArray orders = rawData.optJSONArray("orders");
	                    int numOrders = (orders == null) ? 0 : orders.length();
	                    if(NonceManager.isNonceKnown(nonce)) {
	
	                        // An empty or missing orders array fails validation; the loop below
	                        // then does nothing, and the nonce is still removed.
	                        if (numOrders == 0) {
	                            // there were no orders, so the signature failed
	                            onServerValidationFailed();
	                        }
	
	                        for (int i = 0; i < numOrders; i++) {
	                            JSONObject order = orders.getJSONObject(i);
	                            // getInt, getString and getLong throw when a field is missing,
	                            // which skips every remaining order.
	                            int state = order.getInt("purchaseState");
	                            Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(state);
	                            String productId = order.getString("productId");
	                            long purchaseTime = order.getLong("purchaseTime");
	
	                            String orderId = null;
	                            // orderId stays null when the order has no notificationId;
	                            // developerPayload likewise becomes null when it is absent.
	                            if(order.has("notificationId"))
	                                orderId = order.getString("notificationId");
	
	                            String developerPayload = order.optString("developerPayload", null);
	
	                            onPurchaseStateChange(respCode, orderId, purchaseState, productId, purchaseTime, developerPayload);
	                        }
	                        // Reached only after every order was reported; if parsing throws
	                        // first, the nonce stays registered.
	                        NonceManager.removeNonce(nonce);
	                    } else {
	                        Log.e(TAG, "Unknown nonce for transaction. Aborting.");
	                        onServerValidationFailed();
	                    }
	                } catch (JSONException e) {
	                    // On a parse error no callback runs, so the subclass hears neither success
	                    // nor failure.
	                    e.printStackTrace();
	                }
	            }
        	}
        }
    };

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(int validationResponse, String orderId, Consts.PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);
    
    public abstract void onServerValidationFailed();
    public abstract void onServerValidationSent();
}
