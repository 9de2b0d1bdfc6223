package com.velvelix.billing;

/**
 * Names and codes of the Market in-app billing protocol (version 1) used by BillingService,
 * BillingReceiver and the observers.
 */
public class Consts {

	/**
	 * Codes the Market returns for a request, in the Market's numbering (the ordinal).
	 */
	public enum ResponseCode {
		/**
		 * The order is the Market's numbering: RESULT_OK is 0 and RESULT_ERROR is 6. Reordering or
		 * inserting a value changes the meaning of every received code.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown code counts as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			// Out-of-range codes such as 7 or -1 map to RESULT_ERROR instead of throwing.
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * State of an order in the signed purchase data, in the Market's numbering (the ordinal).
	 */
	public enum PurchaseState {
		/**
		 * The order is the Market's numbering: PURCHASED 0, CANCELED 1, REFUNDED 2.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An unknown state counts as CANCELED, so it never grants an item.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * Sent as API_VERSION in every request bundle.
	 */
	public static final int BILLING_API_VERSION = 1;

	// Request methods
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

	// Keys of a request bundle
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	// Keys of a response bundle
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Default when a response or broadcast carries no request id. Requests with this id are never
	 * stored in sentRequests.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	// Broadcasts from the Market, received by BillingReceiver
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Extras of those broadcasts
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Commands BillingReceiver starts BillingService with
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.velvelix.billing.GET_PURCHASE_INFORMATION";
}
