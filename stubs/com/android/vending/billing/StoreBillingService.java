/*
 * Stand-in for the store's billing service: nothing is ever owned, and a purchase completes only when a
 * test hands back the buy intent's result. With no active network it answers 2, as the store does.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub {

	private final Context context;

	public StoreBillingService(Context context) {
		this.context = context;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			answer.putInt("RESPONSE_CODE", 2);
			return answer;
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}
}
