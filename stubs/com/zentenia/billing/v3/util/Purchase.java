/*
 * Stand-in for the in-app billing helper's purchase.
 */
package com.zentenia.billing.v3.util;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
