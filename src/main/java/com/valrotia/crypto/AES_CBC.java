package com.valrotia.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with a random IV, and an HMAC-SHA256 over IV and ciphertext that is checked
 * before decrypting. Texts are Base64 parts joined by ":".
 */
public class AES_CBC {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * An AES key for confidentiality and an HMAC key for integrity.
     */
    public static class SecretKeys {
        private final SecretKey confidentialityKey;
        private final SecretKey integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }

        /**
         * "aesKey:hmacKey", 69 characters: it fits RSA at 1024 bits, the smallest size offered.
         */
        @Override
        public String toString() {
            return Base64.encodeToString(confidentialityKey.getEncoded(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(integrityKey.getEncoded(), Base64.NO_WRAP);
        }
    }

    /**
     * Ciphertext with its IV and MAC, as text "iv:mac:cipherText".
     */
    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /**
         * @throws IllegalArgumentException when the text is not "iv:mac:cipherText"
         */
        public CipherTextIvMac(String text) {
            String[] parts = text.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:cipherText");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        byte[] integrityKey = new byte[32];
        new SecureRandom().nextBytes(integrityKey);
        return new SecretKeys(generator.generateKey(), new SecretKeySpec(integrityKey, HMAC_ALGORITHM));
    }

    /**
     * Keys from their text, as SecretKeys.toString() writes it.
     *
     * @throws IllegalArgumentException when the text is not "aesKey:hmacKey"
     */
    public static SecretKeys keys(String keysText) {
        String[] parts = keysText.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Cannot parse aesKey:hmacKey");
        }
        return new SecretKeys(new SecretKeySpec(Base64.decode(parts[0], Base64.NO_WRAP), "AES"),
                new SecretKeySpec(Base64.decode(parts[1], Base64.NO_WRAP), HMAC_ALGORITHM));
    }

    public static CipherTextIvMac encrypt(String plainText, SecretKeys secretKeys) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, secretKeys.integrityKey));
    }

    /**
     * @throws IllegalArgumentException when the MAC does not match: the keys are not the ones the
     *                                  text was encrypted with, or the text was changed
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys) throws UnsupportedEncodingException, GeneralSecurityException {
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, secretKeys.integrityKey), civ.mac)) {
            throw new IllegalArgumentException("MAC does not match: wrong key or changed text");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
