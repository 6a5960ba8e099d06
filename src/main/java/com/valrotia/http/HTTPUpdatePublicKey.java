/*
 * Uploads a user's public key to the server and reports the status code. execute takes the user
 * UUID and the public key, in that order; both are logged and then posted as JSON. The reply is
 * closed in doInBackground. onPostExecute passes its code, or 500 when sending failed, to the
 * listener.
 */
package com.valrotia.http;

import android.os.AsyncTask;
import android.util.Log;

import com.valrotia.cryptomessenger.Constants;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send updated public key to server.
 */

public class HTTPUpdatePublicKey extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPUpdatePublicKey";

    private HTTPUpdatePublicKeyInterface listener;

    private String customServerAddress;

    /**
     * @param listener              Listener
     * @param customServerAddress   Custom server address
     */
    public HTTPUpdatePublicKey(HTTPUpdatePublicKeyInterface listener, String customServerAddress) {
        this.listener = listener;
        this.customServerAddress = customServerAddress;
    }

    @Override
    protected Response doInBackground(String... params) {
        // Null when JSON building or the call throws, which onPostExecute reports as 500.
        Response response = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();

            Log.i(TAG, "Sending key for user: " + params[0]);
            Log.i(TAG, "Sending key: " + params[1]);

            // Create request JSON
            JSONObject req_json = new JSONObject();
            // execute needs at least two arguments, since params[1] is read above and here.
            req_json.put("in_user_uuid", params[0]); // client id
            req_json.put("in_public_key", params[1]); // public key
            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_UPDATE_PUBLIC_KEY(this.customServerAddress))
                    .post(body)
                    .build();

            response = client.newCall(request).execute();
            // Only the code is used, so the response is closed here
            response.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        // Any status, including an error such as 400, is passed through unchanged.
        if (response != null) {
            this.listener.onUpdateKeyTaskCompleted(response.code());
        } else {
            this.listener.onUpdateKeyTaskCompleted(500);
        }
    }
}
