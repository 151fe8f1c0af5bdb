/*
 * Wraps IabHelper to set up in-app billing, restore owned purchases, launch purchases and store
 * each purchased SKU as a boolean in the default SharedPreferences, keyed by the SKU. The
 * constructor runs initBilling, which starts setup asynchronously; on success the setup callback
 * queries the inventory, and mGotInventoryListener marks every owned purchase and then signals
 * onRestoreFinished. makePurchase launches a flow under request code INAPP_BILLING, and the
 * activity must forward its results to checkActivityResult so that mPurchaseFinishedListener runs.
 * billingHelper is static, so each new Billing replaces the helper shared by all instances, and
 * errors are reported to Flurry.
 */
package com.zentenia.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zentenia.billing.R;
import com.zentenia.billing.v3.util.IabHelper;
import com.zentenia.billing.v3.util.IabResult;
import com.zentenia.billing.v3.util.Inventory;
import com.zentenia.billing.v3.util.Purchase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Billing {
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	private static final String LOG_TAG = "BILLING";

	private static String RSA_KEY = "";

	private static IabHelper billingHelper;
	private final static int INAPP_BILLING = 110;
	private static final String developerPayload = "";
		
	private Activity activity;
	private boolean billingSupported = false;
	private OnBillingListener onBillingListener;
	
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

		    // Is it a failure?
		    if (result.isFailure()) {
		    	Log.e(LOG_TAG, "Unable to get list of in-app purchases");
		    	// The listener hears onRestoreFinished even when the query fails, so it always
		    	// gets a completion signal for the restore.
		    	if (onBillingListener != null) onBillingListener.onRestoreFinished();
		        return;
		    }
		    
		    // Each owned purchase is written as purchased and reported; SKUs missing from the
		    // inventory are not cleared here.
		    List<Purchase> products = inventory.getAllPurchases();
		    for (int i = 0; i < products.size(); i++) {
		    	Purchase p = products.get(i);
		    	setItemPurchased(p.getSku(), true);
		    	if (onBillingListener != null) onBillingListener.onItemPurchased(p.getSku(), true);
		    }
		    
		    if (onBillingListener != null) onBillingListener.onRestoreFinished();
		}
	};
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 	    {
	    	// A failed purchase is only logged: the listener is not told and no toast is shown.
	    	if (result.isFailure()) {	    		
	    		Log.d(LOG_TAG, "Error purchasing: " + result);
	    		
	    	} else {
		    	setItemPurchased(purchase.getSku(), true);
		    	if (onBillingListener != null) onBillingListener.onItemPurchased(purchase.getSku(), true);
		    	// The toast always uses the success string, because purchased is passed as true.
		    	Toast.makeText(activity, getItemPurchasedNotification(purchase.getSku(), true), Toast.LENGTH_LONG).show();
	    	}
	      
	   }
	};
	
	public Billing(Activity activity, OnBillingListener onBillingListener) {
		this.activity = activity;
		this.onBillingListener = onBillingListener;		
		
		initBilling();
	}
		
	private void initBilling(){
		try{
			//try to get security key for application
			int resource = activity.getResources().getIdentifier("security_key", "string", activity.getPackageName());	
			RSA_KEY = activity.getResources().getString(resource);
						
			billingHelper = new IabHelper(activity, RSA_KEY);
				
			billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	           public void onIabSetupFinished(IabResult result) 
	           {
				   if (!result.isSuccess()) {
				       Log.e(LOG_TAG, "Problem setting up In-app Billing: " + result);
				       billingSupported = false;
				       return;

				   }
				   
				   try{
					   billingHelper.queryInventoryAsync(mGotInventoryListener);
				   }catch(Throwable e){
					   e.printStackTrace();
					   sendFlurryException(e, "BillingInitError");
					   billingSupported = false;
				   }
	           }
	        });
			
			// This is set as soon as startSetup returns without throwing; the asynchronous setup
			// callback may later reset it to false.
			billingSupported = true;
			
		}catch(Exception e){
			e.printStackTrace();
			sendFlurryException(e, "BillingInitError");
			billingSupported = false;
		}catch(Throwable e){
			e.printStackTrace();
			sendFlurryException(e, "BillingInitError");
			billingSupported = false;
		}
	}
	
	public boolean isBillingSupported(){ return billingSupported; }
	
	public void makePurchase(String value){
		try{
			// The SKU is passed straight to the purchase flow, and any throw is caught and
			// reported, so the caller gets no error back.
			billingHelper.launchPurchaseFlow(activity, value, INAPP_BILLING,
	        		mPurchaseFinishedListener, developerPayload);				
			
		}catch(Throwable e){
			e.printStackTrace();
			sendFlurryException(e, "MakePurchase");
		}
	}
	
	/**
	 * Static, so purchase state can be read without a Billing instance; an SKU never recorded
	 * reads as false.
	 */
	public static boolean isItemPurchased(Context context, String value){		
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(value, false); 
	}	
	
	private void setItemPurchased(String value, boolean purchased){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean(value, purchased);
	    // commit writes synchronously, so a later isItemPurchased call sees the new value.
	    editor.commit();
	}

	private String getItemPurchasedNotification(String value, boolean purchased){
		if (purchased)
			return activity.getString(R.string.remove_ads_purchased_ok);
		else 
			return activity.getString(R.string.remove_ads_purchased_error);			
	}
	
	public void checkActivityResult(int requestCode, int resultCode, Intent data){
	    // Only results carrying this class's request code reach the helper; all others are
	    // ignored.
	    if (requestCode == INAPP_BILLING) {
			billingHelper.handleActivityResult(requestCode, resultCode, data);
        } 
	}
	
	 /**
	  * A null throwable sends only a named event; otherwise the full stack trace goes into the
	  * error report, and failures of reporting itself are swallowed.
	  */
	 private void sendFlurryException(Throwable e, String message){		    	
	    	try{
	    		if (e == null)
	    			FlurryAgent.onEvent(message);
	    		else 
	    		{
	    			StringWriter sw = new StringWriter();
	    			PrintWriter pw = new PrintWriter(sw);
	    			e.printStackTrace(pw);
	    			FlurryAgent.onError(message, "Message: " + e.getMessage() + ". Stacktrace: " + sw.toString(), e);
	    		}
					
			}catch(Exception ex){
				ex.printStackTrace();
			}	    		
	    }
	
	 /**
	  * onItemPurchased fires for each restored or newly bought SKU; onRestoreFinished fires once
	  * per inventory query, whether it succeeds or fails.
	  */
	 public interface OnBillingListener {
		 public void onItemPurchased(String itemId, boolean purchased);
		 public void onRestoreFinished();
	 }
}
