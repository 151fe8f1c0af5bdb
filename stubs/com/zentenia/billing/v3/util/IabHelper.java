/*
 * Stand-in for the in-app billing helper (no store here): setup succeeds, the inventory holds
 * only what a test recorded with recordOwnedItemForTest, and every purchase flow answers unpaid.
 */
package com.zentenia.billing.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	private static final String STORE = "billing_stand_in_store";

	private final Context context;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	/** Only tests call this: the store would report the item as owned from then on. */
	public static void recordOwnedItemForTest(Context context, String sku) {
		context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (String sku : context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll().keySet()) {
			inventory.getAllPurchases().add(new Purchase(sku));
		}
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
