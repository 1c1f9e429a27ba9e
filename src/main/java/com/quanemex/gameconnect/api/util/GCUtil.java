/*
 * Turns strings into Base64 text and back with AES in CBC mode, placing the 16 random IV bytes in
 * front of the cipher text so that decryption can recover them. The key is never stored: both
 * directions rebuild it from the same constant on every call, so encryption and decryption always
 * agree on it.
 */
package com.quanemex.gameconnect.api.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the credentials kept in SharedPreferences: AES with a fresh IV ahead of the
 * cipher text, as Base64 text.
 */
public class GCUtil {
	private static final String CRYPTO_PASS = "GameConnect.GCSharedPreferences";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encryptIt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call means the same value encrypts to different text each time, so
			// stored values must be compared after decryption, not as strings.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// copyOf stretches the IV array to the full length and the cipher text is copied in
			// after it: a 5-byte value pads to one 16-byte block, giving 32 bytes and 44 Base64
			// characters.
			byte[] ivAndEncrypted = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, ivAndEncrypted, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Crypto failures are rethrown unchecked, so callers handle no checked exception.
			throw new IllegalStateException("Could not encrypt", e);
		}
	}

	public static String decryptIt(String value) {
		try {
			byte[] ivAndEncrypted = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 decoded bytes become the IV and the rest the cipher text; damaged text
			// usually fails the padding check in doFinal and surfaces as IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(ivAndEncrypted, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not decrypt", e);
		}
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(CRYPTO_PASS.getBytes(StandardCharsets.UTF_8));
		// Only the first 16 of SHA-256's 32 digest bytes are used, which gives a 128-bit AES key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
