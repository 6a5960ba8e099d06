package com.valrotia.crypto;

import android.os.AsyncTask;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Makes an RSA key pair of the given size off the main thread and hands both keys on as text:
 * Base64 of the X.509 (public) and PKCS#8 (private) encodings.
 */
public class CreateKeysTask extends AsyncTask<Integer, Void, String[]> {

    private OnKeysCreated listener;

    public CreateKeysTask(OnKeysCreated listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(Integer... keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize[0]);
            KeyPair keyPair = generator.generateKeyPair();
            return new String[] {
                    Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP),
                    Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP)
            };
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPostExecute(String[] keys) {
        listener.onKeysCreated(keys);
    }
}
