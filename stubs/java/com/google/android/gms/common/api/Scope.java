// Stand-in for Google Play services' Scope: a sign-in scope's address, which the sign-in stand-in
// doesn't need.
package com.google.android.gms.common.api;

public final class Scope {

	public Scope(String uri) {
	}
}
