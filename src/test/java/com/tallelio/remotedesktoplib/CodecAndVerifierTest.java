/*
 * Checks PurchaseVerifier against a freshly generated 2048-bit RSA pair, signing in the same
 * SHA1withRSA and Base64 form the verifier expects. Also checks that ConfigCodec gives the same
 * bytes back and rejects other text with DesktopException.
 */
package com.tallelio.remotedesktoplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecAndVerifierTest {

	/**
	 * Signs with the private key and returns the signature as unwrapped Base64, the form
	 * verifyPurchase takes.
	 */
	private static String sign(KeyPair keys, String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	@Test
	public void acceptsOnlyASignatureOfTheDataUnderTheKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"productId\":\"pro\",\"purchaseState\":0}";
		String signature = sign(keys, data);

		assertTrue(PurchaseVerifier.verifyPurchase(key, data, signature));
		// One added space changes the signed bytes, so the signature no longer matches.
		assertFalse(PurchaseVerifier.verifyPurchase(key, data + " ", signature));
		// A valid signature from a different key pair is refused.
		assertFalse(PurchaseVerifier.verifyPurchase(key, data, sign(generator.generateKeyPair(), data)));
		assertFalse(PurchaseVerifier.verifyPurchase(key, data, "not base64!"));
		// Key text that is not the generated public key fails.
		assertFalse(PurchaseVerifier.verifyPurchase("bm90IGEga2V5", data, signature));
		assertFalse(PurchaseVerifier.verifyPurchase("", data, signature));
		assertFalse(PurchaseVerifier.verifyPurchase(key, "", signature));
		// A null signature counts as empty and is refused before decoding.
		assertFalse(PurchaseVerifier.verifyPurchase(key, data, null));
	}

	@Test
	public void theConfigCodecGivesTheBytesBackAndRefusesOtherText() throws Exception {
		// Tab and newline bytes must survive the round trip unchanged.
		byte[] config = "pc.local\tsecret\n".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(config, ConfigCodec.decode(ConfigCodec.encode(config)));
		try {
			ConfigCodec.decode("not a configuration!");
			throw new AssertionError("text that isn't the encoding was decoded");
		} catch (DesktopException expected) {
		}
	}
}
