// Stand-in for Google Play services' Plus sign-in API: the account is the first "com.google"
// account of the device's AccountManager.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

	public static final Object API = new Object();

	public static final Account AccountApi = new Account();

	public static final class Account {

		public String getAccountName(GoogleApiClient client) {
			android.accounts.Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : null;
		}

		/**
		 * Does nothing here, whereas the real call forgets the chosen account.
		 */
		public void clearDefaultAccount(GoogleApiClient client) {
		}
	}
}
