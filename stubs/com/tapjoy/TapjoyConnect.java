/*
 * Stand-in for the Tapjoy SDK's connect call: there is no connection here, so it answers false.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	public static boolean requestTapjoyConnect(Context context, String appId, String secretKey) {
		return false;
	}
}
