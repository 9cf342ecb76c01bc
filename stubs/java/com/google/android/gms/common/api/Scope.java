// Stand-in for Google Play services' Scope: a sign-in scope's address.
package com.google.android.gms.common.api;

public final class Scope {
	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}
}
