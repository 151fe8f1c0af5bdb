/*
 * Stand-in for the in-app billing helper (no store here): setup succeeds, the inventory holds
 * only what a test recorded with recordOwnedItemForTest, and every purchase flow answers unpaid.
 */
package com.zentenia.billing.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	private static final List<String> ownedForTest = new ArrayList<String>();

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Only tests call this: the store would report the item as owned. */
	public static void recordOwnedItemForTest(String sku) {
		ownedForTest.add(sku);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (String sku : ownedForTest) inventory.getAllPurchases().add(new Purchase(sku));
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
