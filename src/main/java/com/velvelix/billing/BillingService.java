package com.velvelix.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.MarketBillingStandIn;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.billing.Consts.ResponseCode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends in-app billing requests to the Market and handles the Market's answers, which
 * BillingReceiver hands over as service commands. Signed purchase data is not checked here: it is
 * posted to the server's verification URL, and the server's reply goes to the registered
 * observer's signatureHandler with the command's startId as its message code.
 * An activity may also create an instance itself and give it a context with setContext; such an
 * instance only sends requests.
 */
public class BillingService extends Service {
	private static final String TAG = "BillingService";

	/**
	 * Requests whose response code has not arrived yet, by request id. Static because the answer
	 * reaches whichever instance the system starts, not the one that sent the request.
	 */
	private static final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Purchase-information requests whose purchase data has not arrived yet. The service keeps
	 * running while any is open, so the command carrying the data never gets startId 1, which
	 * PurchaseObserver reserves for VALIDATION_SENT.
	 */
	private static int openPurchaseInformation;

	private MarketBillingStandIn market;

	/**
	 * Lets an instance created with new reach getPackageName and the Market through an activity's
	 * context.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent, startId);
		}
		// The service stays alive while purchase data is awaited. stopSelf(startId) stops only if
		// no newer command has started since.
		if (openPurchaseInformation == 0) {
			stopSelf(startId);
		}
		// After being killed, the service is restarted only for commands still pending, never with
		// a null intent.
		return START_NOT_STICKY;
	}

	private void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			// Counted only when the Market took the request. A refused one brings no purchase data
			// to wait for.
			if (new GetPurchaseInformation(new String[] { notifyId }).run()) {
				openPurchaseInformation++;
			}
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// The guard keeps the count from going negative when data arrives unrequested, e.g.
			// after a process restart has reset the static count.
			if (openPurchaseInformation > 0) {
				openPurchaseInformation--;
			}
			purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// Missing extras fall back to the invalid id, which is never stored, and to
			// RESULT_ERROR.
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			int code = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			BillingRequest request;
			synchronized (sentRequests) {
				// Removing the entry means a request gets at most one response code. An unknown or
				// repeated id finds nothing and is ignored.
				request = sentRequests.remove(requestId);
			}
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(code));
			}
		}
	}

	/**
	 * The answer arrives through ResponseHandler.checkBillingSupportedResponse.
	 * Returns false if the request could not be sent.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	/**
	 * Opens the Market's buy page for the product; the user's answer arrives later as a response
	 * code for the request. Returns false if the Market did not take the request.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	/**
	 * Tells the Market these notifications are handled, so it stops sending them. startId is the
	 * command that delivered their purchase data.
	 */
	public boolean confirmNotifications(int startId, String[] notifyIds) {
		Log.i(TAG, "confirming notifications delivered by command " + startId);
		return new ConfirmNotifications(notifyIds).run();
	}

	/**
	 * Releases the connection to the Market; a later request opens a new one.
	 */
	public void unbind() {
		market = null;
	}

	/**
	 * Opened on first use and opened again after unbind.
	 */
	private MarketBillingStandIn getMarket() {
		if (market == null) {
			market = new MarketBillingStandIn(this);
		}
		return market;
	}

	/**
	 * Posts the signed data to the server for verification. The observer is told that validation
	 * was sent; the server's reply ({nonce, orders}) then reaches it with startId as the code.
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		// Checked before posting, so no verification request goes out when nobody could take the
		// reply.
		Handler handler = ResponseHandler.getSignatureHandler();
		if (handler == null) {
			// Not confirmed, so the Market delivers the notification again later.
			Log.w(TAG, "no observer registered; purchase data not verified");
			return;
		}
		HttpPost post = new HttpPost(AccountInfo.getMarketVerificationUrl());
		List<NameValuePair> vars = new ArrayList<NameValuePair>(3);
		vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
		vars.add(new BasicNameValuePair("signedData", signedData));
		vars.add(new BasicNameValuePair("signature", signature));
		try {
			post.setEntity(new UrlEncodedFormEntity(vars));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "cannot encode purchase data", e);
			return;
		}
		// Queued before the thread starts, so this handler sees VALIDATION_SENT before the
		// server's reply.
		handler.sendEmptyMessage(PurchaseObserver.VALIDATION_SENT);
		new JSONThread(post, startId, handler).start();
	}

	/**
	 * One request to the Market: a bundle naming the method, answered at once by a response bundle
	 * and, for requests the Market gives an id, later by a RESPONSE_CODE broadcast.
	 */
	abstract class BillingRequest {
		private final String method;

		BillingRequest(String method) {
			this.method = method;
		}

		boolean run() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			addParams(request);
			// Synchronous. The returned bundle holds the response code and, when the Market gives
			// one, a request id.
			Bundle response = getMarket().sendBillingRequest(request);
			ResponseCode code = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE,
					ResponseCode.RESULT_ERROR.ordinal()));
			long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			Log.i(TAG, method + " sent: " + code);
			// Only requests with a real id are stored. Each entry stays until its RESPONSE_CODE
			// arrives.
			if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
				synchronized (sentRequests) {
					sentRequests.put(requestId, this);
				}
			}
			return responseReceived(response, code, requestId);
		}

		protected void addParams(Bundle request) {
		}

		/**
		 * Returns whether the request was taken: by default, whether the Market gave it an id.
		 */
		protected boolean responseReceived(Bundle response, ResponseCode code, long requestId) {
			return requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		/**
		 * The Market's later answer to the request.
		 */
		protected void responseCodeReceived(ResponseCode code) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(Consts.METHOD_CHECK_BILLING_SUPPORTED);
		}

		@Override
		protected boolean responseReceived(Bundle response, ResponseCode code, long requestId) {
			// Always true: the check is done even when billing is unsupported, and the observer
			// gets the result.
			ResponseHandler.checkBillingSupportedResponse(code == ResponseCode.RESULT_OK);
			return true;
		}
	}

	public class RequestPurchase extends BillingRequest {
		private final String productId;
		private final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(Consts.METHOD_REQUEST_PURCHASE);
			this.productId = productId;
			this.developerPayload = developerPayload;
		}

		@Override
		protected void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
			// With a null payload, the key is left out rather than set.
			if (developerPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
			}
		}

		@Override
		protected boolean responseReceived(Bundle response, ResponseCode code, long requestId) {
			PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (buyPage != null) {
				// The buy page is shown whenever an intent came back. The return value still
				// depends on the request id.
				ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
			}
			return super.responseReceived(response, code, requestId);
		}

		@Override
		protected void responseCodeReceived(ResponseCode code) {
			ResponseHandler.responseCodeReceived(this, code);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] notifyIds;
		private long nonce;

		GetPurchaseInformation(String[] notifyIds) {
			super(Consts.METHOD_GET_PURCHASE_INFORMATION);
			this.notifyIds = notifyIds;
		}

		@Override
		protected void addParams(Bundle request) {
			// A new nonce for every send. The signed reply must carry it to be accepted.
			nonce = NonceManager.generateNonce();
			request.putLong(Consts.BILLING_REQUEST_NONCE, nonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		}

		@Override
		protected boolean responseReceived(Bundle response, ResponseCode code, long requestId) {
			if (!super.responseReceived(response, code, requestId)) {
				// No purchase data will come for this nonce.
				NonceManager.removeNonce(nonce);
				return false;
			}
			return true;
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] notifyIds;

		ConfirmNotifications(String[] notifyIds) {
			super(Consts.METHOD_CONFIRM_NOTIFICATIONS);
			this.notifyIds = notifyIds;
		}

		@Override
		protected void addParams(Bundle request) {
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		}
	}
}
