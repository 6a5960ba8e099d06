/*
 * Asks the server whether a user UUID exists and returns that user's UUID and public key. execute
 * is called with the UUID to check as its first argument. doInBackground posts the UUID as JSON
 * and buffers the whole reply. onPostExecute then runs on the UI thread, parses the reply and
 * calls the listener once. A failure to build, send or parse the request reaches the listener as
 * code 500 with null strings.
 */
package com.valrotia.http;

import android.os.AsyncTask;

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
 * Check if recipient exist by UUID.
 */

public class HTTPCheckRecipientExistence extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPCheckRecipientExistence";

    /**
     * Listener
     */
    private HTTPCheckRecipientExistenceInterface listener;

    /**
     * Custom server address
     */
    private String customServerAddress;

    /**
     * @param listener              Listener
     * @param customServerAddress   Custom server address
     */
    public HTTPCheckRecipientExistence(HTTPCheckRecipientExistenceInterface listener, String customServerAddress) {
        // The listener is called from onPostExecute in every outcome, so it must not be null.
        this.listener = listener;
        this.customServerAddress = customServerAddress;
    }

    @Override
    protected Response doInBackground(String... params) {
        // Stays null if building or sending the request throws, and onPostExecute reports that
        // case as 500.
        Response response = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            OkHttpClient client = new OkHttpClient();

            // Create request JSON
            JSONObject req_json = new JSONObject();
            // params[0] is the UUID to check, so execute needs at least one argument.
            req_json.put("in_uuid_to_check", params[0]);
            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_CHECK_RECIPIENT_EXISTENCE(this.customServerAddress))
                    .post(body)
                    .build();
            response = client.newCall(request).execute();
            // The body is read here, off the UI thread; onPostExecute takes it from memory
            response.body().source().request(Long.MAX_VALUE);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        try {
            // Only a 200 reply is parsed. For example, a 404 reply closes the body and reports 404
            // with a null UUID and key.
            if (response != null && response.code() == 200) {
                // Get response body as json object
                JSONObject jsonObject = new JSONObject(response.body().string());
                // Both user_uuid and publicKey must be present. If either is missing, getString
                // throws and the catch reports 500 instead.
                this.listener.onCheckRecipientExistenceCompleted(response.code(), jsonObject.getString("user_uuid"), jsonObject.getString("publicKey"));
            } else {
                if (response != null) {
                    response.close();
                }
                this.listener.onCheckRecipientExistenceCompleted(response != null ? response.code() : 500, null, null);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            this.listener.onCheckRecipientExistenceCompleted(500, null, null);
        }
    }
}
