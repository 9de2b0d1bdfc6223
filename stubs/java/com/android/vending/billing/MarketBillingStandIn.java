/*
 * Stand-in for the Android Market's in-app billing service (IMarketBillingService, bound through
 * com.android.vending.billing.MarketBillingService.BIND), an app-store service that no longer
 * exists. BillingService talks to this class instead of binding the Market. It keeps the Market's
 * protocol: a request bundle in, a response bundle out, and the later answers as broadcasts to the
 * app (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED), which BillingReceiver takes.
 *
 * Billing is supported, but there is no buy page and nobody pays: every purchase request is
 * answered RESULT_USER_CANCELED. Only a test may call makeNextPurchasePaid(); the next purchase
 * request is then answered as paid, and its order comes in the purchase data (JSON with the
 * request's nonce and orders) that the app sends to the server for verification. The stand-in
 * holds no signing key, so the signature it sends is empty.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvelix.billing.Consts;
import com.velvelix.billing.Consts.PurchaseState;
import com.velvelix.billing.Consts.ResponseCode;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingStandIn {
	private static long nextRequestId = 1;
	private static long nextOrderNumber = 1;
	private static boolean nextPurchasePaid;
	/** Paid orders the app has not confirmed yet, by notification id. */
	private static final HashMap<String, JSONObject> unconfirmedOrders = new HashMap<String, JSONObject>();

	private final Context context;

	public MarketBillingStandIn(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * For tests only: the next purchase request is answered as paid instead of canceled.
	 */
	public static synchronized void makeNextPurchasePaid() {
		nextPurchasePaid = true;
	}

	public Bundle sendBillingRequest(Bundle request) {
		synchronized (MarketBillingStandIn.class) {
			String method = request.getString(Consts.BILLING_REQUEST_METHOD);
			Bundle response = new Bundle();
			if (Consts.METHOD_CHECK_BILLING_SUPPORTED.equals(method)) {
				response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal());
				return response;
			}
			long requestId = nextRequestId++;
			if (Consts.METHOD_REQUEST_PURCHASE.equals(method)) {
				if (nextPurchasePaid) {
					nextPurchasePaid = false;
					String notifyId = addOrder(request);
					sendResponseCode(requestId, ResponseCode.RESULT_OK);
					Intent notify = new Intent(Consts.ACTION_NOTIFY);
					notify.putExtra(Consts.NOTIFICATION_ID, notifyId);
					send(notify);
				} else {
					sendResponseCode(requestId, ResponseCode.RESULT_USER_CANCELED);
				}
			} else if (Consts.METHOD_GET_PURCHASE_INFORMATION.equals(method)) {
				sendPurchaseState(request.getLong(Consts.BILLING_REQUEST_NONCE),
						request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS));
				sendResponseCode(requestId, ResponseCode.RESULT_OK);
			} else if (Consts.METHOD_CONFIRM_NOTIFICATIONS.equals(method)) {
				for (String notifyId : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
					unconfirmedOrders.remove(notifyId);
				}
				sendResponseCode(requestId, ResponseCode.RESULT_OK);
			} else {
				response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
				return response;
			}
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal());
			response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
			return response;
		}
	}

	/**
	 * Records a paid order for the requested product and returns its notification id.
	 */
	private String addOrder(Bundle request) {
		long number = nextOrderNumber++;
		String notifyId = "notify-" + number;
		JSONObject order = new JSONObject();
		try {
			order.put("notificationId", notifyId);
			order.put("orderId", "order-" + number);
			order.put("packageName", request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME));
			order.put("productId", request.getString(Consts.BILLING_REQUEST_ITEM_ID));
			order.put("purchaseTime", System.currentTimeMillis());
			order.put("purchaseState", PurchaseState.PURCHASED.ordinal());
			order.putOpt("developerPayload", request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		unconfirmedOrders.put(notifyId, order);
		return notifyId;
	}

	/**
	 * Sends the purchase data of the given notifications, with the request's nonce.
	 */
	private void sendPurchaseState(long nonce, String[] notifyIds) {
		JSONArray orders = new JSONArray();
		for (String notifyId : notifyIds) {
			JSONObject order = unconfirmedOrders.get(notifyId);
			if (order != null) {
				orders.put(order);
			}
		}
		JSONObject data = new JSONObject();
		try {
			data.put("nonce", nonce);
			data.put("orders", orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Intent intent = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
		intent.putExtra(Consts.INAPP_SIGNED_DATA, data.toString());
		intent.putExtra(Consts.INAPP_SIGNATURE, "");
		send(intent);
	}

	private void sendResponseCode(long requestId, ResponseCode code) {
		Intent intent = new Intent(Consts.ACTION_RESPONSE_CODE);
		intent.putExtra(Consts.INAPP_REQUEST_ID, requestId);
		intent.putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal());
		send(intent);
	}

	private void send(Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
