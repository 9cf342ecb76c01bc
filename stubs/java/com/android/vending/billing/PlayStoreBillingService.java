// Stand-in for the Play Store's billing service: billing is supported, nothing is bought (unpaid)
// and a buy request is answered as billing unavailable. Only a test's own call may add purchases.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final ArrayList<String> items = new ArrayList<String>();
	private final ArrayList<String> purchaseData = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	public void addPurchase(String sku, String data, String signature) {
		items.add(sku);
		purchaseData.add(data);
		signatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
		return bundle;
	}
}
