/*
 * Encrypts a message for one receiver and posts the ciphertext and the wrapped key to the server.
 * execute takes sender UUID, receiver UUID, plain text and the receiver's public key, in that
 * order. doInBackground encrypts, reports the ciphertext through onMessageCiphered, then sends the
 * request. onPostExecute parses the reply and calls onInsertMessageCompleted with the original
 * plain text in every outcome.
 */
package com.valrotia.http;

import android.os.AsyncTask;

import com.valrotia.crypto.AES_CBC;
import com.valrotia.crypto.RSA;
import com.valrotia.cryptomessenger.Constants;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Message sending
 */
public class HTTPInsertMessage extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPInsertMessage";

    private HTTPInsertMessageInterface listener;

    private String customServerAddress;
    /**
     * Written on the background thread and handed back unchanged to the listener in each
     * onInsertMessageCompleted call.
     */
    private String plainTextMsg;

    /**
     * @param listener              Listener
     * @param customServerAddress   Custom server address
     */
    public HTTPInsertMessage(HTTPInsertMessageInterface listener, String customServerAddress) {
        this.listener = listener;
        this.customServerAddress = customServerAddress;
    }

    @Override
    protected Response doInBackground(String... params) {
        // Stays null when encryption, JSON building or the network call throws, and onPostExecute
        // then reports 500.
        Response response = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();

            //Cipher
            this.plainTextMsg = params[2];
            String receiverPublicKey = params[3];
            // A new key set is generated for each task run, so each message is encrypted under its
            // own key.
            AES_CBC.SecretKeys AESKeys = AES_CBC.generateKey();
            AES_CBC.CipherTextIvMac ctiv = AES_CBC.encrypt(params[2], AESKeys);
            // The key set's string form is encrypted with RSA.encrypt under the receiver's public
            // key and sent as in_aes_key.
            String AESKeysStr = RSA.encrypt(AESKeys.toString(), receiverPublicKey);
            String encryptedMessageHex = ctiv.toString();

            // This is called from doInBackground, so the listener gets the ciphertext on the
            // background thread before the request is sent. It fires even if the send then fails.
            this.listener.onMessageCiphered(encryptedMessageHex);

            //Create request JSON
            JSONObject req_json = new JSONObject();
            req_json.put("in_sender_uuid", params[0]);
            req_json.put("in_receiver_uuid", params[1]);
            req_json.put("in_message", encryptedMessageHex);
            req_json.put("in_aes_key", AESKeysStr);

            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_INSERT_MESSAGE_URL(this.customServerAddress))
                    .post(body)
                    .build();
            response = client.newCall(request).execute();
            // The body is read here, off the UI thread; onPostExecute takes it from memory
            response.body().source().request(Long.MAX_VALUE);

        } catch (IOException | JSONException | GeneralSecurityException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        try {
            // The body is parsed for any status, not only 200. A body that is not JSON, or has no
            // output field, ends in the catch and reports 500.
            if (response != null) {
                // Get response body as json object
                JSONObject jsonObject = new JSONObject(response.body().string());
                this.listener.onInsertMessageCompleted(response.code(), jsonObject.getString("output"), this.plainTextMsg);
            } else {
                this.listener.onInsertMessageCompleted(500, null, this.plainTextMsg);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            this.listener.onInsertMessageCompleted(500, null, this.plainTextMsg);
        }
    }
}
