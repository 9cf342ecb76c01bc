/*
 * Checks a store signature: the Base64 public key is parsed as an X.509 RSA key, and the signature
 * is checked as SHA1withRSA over the UTF-8 bytes of the signed data. Every failure gives false
 * rather than an exception.
 */
package com.tallelio.remotedesktoplib;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store's key.
 */
final class PurchaseVerifier {

	private PurchaseVerifier() {
	}

	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null or empty inputs are refused before any decoding.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// Malformed Base64 in the key or the signature ends here.
			return false;
		}
	}
}
