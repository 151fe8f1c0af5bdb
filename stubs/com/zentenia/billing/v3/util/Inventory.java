/*
 * Stand-in for the in-app billing helper's inventory of owned items.
 */
package com.zentenia.billing.v3.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
