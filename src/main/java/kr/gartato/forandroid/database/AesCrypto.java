/*
 * Turns a string into Base64 text, with no line breaks, of its AES/CBC ciphertext with PKCS5
 * padding, using the fixed KEY bytes; each call gets a fresh Cipher, so callers on different
 * threads share no cipher state.
 */
package kr.gartato.forandroid.database;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the API log entries (AES-128/CBC, Base64) before ApiClient stores them.
 */
public class AesCrypto {
  private static final byte[] KEY = "kr.gartato.logs!".getBytes();

  public static String encrypt(String text) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
    return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
  }
}
