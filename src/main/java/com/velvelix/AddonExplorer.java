/*
 * Lists the add-ons and runs in-app purchases through a BillingService, with a nested
 * PurchaseObserver registered with ResponseHandler to receive the billing callbacks. onCreate
 * builds the observer and service, registers the observer, draws the list and asks whether billing
 * is supported. purchaseItem sends a request, and its outcome comes back later through the
 * observer. The observer shows toasts, records purchased items, confirms notifications and redraws
 * the list. onStart registers the observer again, onStop unregisters it, and onDestroy unbinds the
 * service.
 */
package com.velvelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.velvelix.billing.BillingService;
import com.velvelix.billing.Consts;
import com.velvelix.billing.PurchaseObserver;
import com.velvelix.billing.ResponseHandler;

public class AddonExplorer extends Activity {  
	
	public static final String ADDON_OFFLINE_DOWNLOADS_ID = "com.velvelix.addons.offline";
	public static final String ADDON_RINGTONE_ID = "com.velvelix.addons.ringtone";
	
	private static final String TAG = "Addon";
	/**
	 * Dialog IDs passed to showDialog and matched in onCreateDialog, so the two values must stay
	 * distinct.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    private AddonPurchaseObserver purchaseObserver;
	private BillingService billingService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The theme is set before showCurrentAddons calls setContentView, so the layout is
		// inflated with it. It is skipped when there is no config.
		if (AG.getConfig() != null) setTheme(AG.getConfig().getTheme());
		
		// dedicated handler for billing purchases
		this.purchaseObserver = new AddonPurchaseObserver(this);
		
        // Setup Android Billing		
		this.billingService = new BillingService();
        this.billingService.setContext(this);
        // The observer is registered here and again in onStart, and onStop unregisters it.
        ResponseHandler.register(this.purchaseObserver);
        
        this.showCurrentAddons();
        
        // If the billing service is not supported, show the "cannot connect" dialog
        if (!this.billingService.checkBillingSupported()) {
            // Shown when the support check could not be sent at all. The asynchronous answer
            // arrives later in onBillingSupported, which uses the other dialog.
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        
        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ResponseHandler.register(this.purchaseObserver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ResponseHandler.unregister(this.purchaseObserver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.billingService.unbind();
	}
	
	
	/**
	 * Each call replaces the whole content view and builds a new AddonAdapter. This also restores
	 * the list after onServerValidationSent has swapped in the throbber.
	 */
	private void showCurrentAddons() {
		this.setContentView(R.layout.addons);
		
    	// Display user addons
    	AddonAdapter adapter = new AddonAdapter(this);
        ListView lv = (ListView) this.findViewById(R.id.addonsList);
        lv.setAdapter(adapter);
	}		
	
    /**
     * Forwards to the one-argument version, so args is ignored.
     */
    protected Dialog onCreateDialog(int id, Bundle args) {
        return onCreateDialog(id);
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_CANNOT_CONNECT_ID:
            	dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
            	break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
            	dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
            	break;
            // An unknown id returns null, so no dialog is shown.
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
    
    /**
     * Both buttons have null listeners, so either one only dismisses the dialog. Because
     * setCancelable is false, the back key does not close it.
     */
    private Dialog createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
        	.setIcon(android.R.drawable.stat_sys_warning)
        	.setMessage(messageId)
        	.setCancelable(false)
        	.setPositiveButton(android.R.string.ok, null)
        	.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
	}
    
    /**
     * A true result only means the request was sent. The purchase result arrives through
     * AddonPurchaseObserver, and false shows the billing-not-supported dialog.
     */
    public void purchaseItem(String itemId) {	
    	// Request purchase
		boolean requestPurchase = billingService.requestPurchase(itemId, null);
	   
        // If the purchase request could not be sent
        if (!requestPurchase) {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
	}
    
	
	/**
	 * A {@link PurchaseObserver} that reports purchase results and refreshes the addon list
	 */
    private class AddonPurchaseObserver extends PurchaseObserver {		
		public AddonPurchaseObserver(Activity activity) {
			super(activity);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "Billing supported: " + supported);

			if (!supported) {
				// This is the asynchronous answer to checkBillingSupported from onCreate.
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}
		
		@Override
		public void onPurchaseStateChange(int startId, String notifyId, Consts.PurchaseState purchaseState,
				String itemId, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Only PURCHASED and CANCELED produce a toast. Any other state is just logged, but it
			// is still confirmed below.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
		        Toast.makeText(AddonExplorer.this, R.string.billing_result_success, Toast.LENGTH_LONG).show();
		        AccountInfo.setPurchasedAddon(itemId);
		        
				sendBroadcast(new Intent("com.velvelix.action.ADDON_PURCHASED"));
			} else if (purchaseState == Consts.PurchaseState.CANCELED) {			
				Toast.makeText(AddonExplorer.this, R.string.billing_result_cancelled, Toast.LENGTH_LONG).show();
			}
			
			// Every state change is confirmed with its startId and notifyId, whatever the state.
			// The list is then redrawn so it reflects a newly recorded purchase.
			AddonExplorer.this.billingService.confirmNotifications(startId, new String[] { notifyId });
			AddonExplorer.this.showCurrentAddons();
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
		        Consts.ResponseCode responseCode) {
			// RESULT_OK only logs, because the final state comes later through
			// onPurchaseStateChange.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
		          Log.i(TAG, "purchase response received OK");
		          
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
		          Log.i(TAG, "user canceled purchase");
		          Toast.makeText(AddonExplorer.this, R.string.billing_result_cancelled, Toast.LENGTH_LONG).show();
		          
		          AddonExplorer.this.showCurrentAddons();
		          
		  	} else { 	
		  		Log.i(TAG, "purchase failed");
			    Toast.makeText(AddonExplorer.this, R.string.billing_result_error, Toast.LENGTH_LONG).show();
			    
		  	    AddonExplorer.this.showCurrentAddons();
		  	  }		
		}

		@Override
		public void onServerValidationFailed() {		
			// The list is put back before the alert, replacing the throbber left by
			// onServerValidationSent.
			AddonExplorer.this.showCurrentAddons();
			Utilities.showAlert(AddonExplorer.this, R.string.error, R.string.billing_validation_failed, null);
		}

		@Override
		public void onServerValidationSent() {
			// The throbber stays up until onPurchaseStateChange or onServerValidationFailed calls
			// showCurrentAddons.
			AddonExplorer.this.setContentView(R.layout.throbber);
			Toast.makeText(AddonExplorer.this, R.string.billing_result_processing, Toast.LENGTH_SHORT).show();
		}
	}	
}
