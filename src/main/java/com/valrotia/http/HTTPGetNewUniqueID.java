/*
 * Requests a new unique ID from the server and hands it to the listener. The request body is an
 * empty JSON object, so execute needs no arguments. doInBackground buffers the reply, and
 * onPostExecute reads the uniqueId field from a 200 reply. Every other outcome, including a
 * non-200 status, reaches the listener as 500 with a null ID.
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
 * Get new unique ID.
 */

public class HTTPGetNewUniqueID extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPGetNewUniqueID";

    /**
     * Listener
     */
    private HTTPGetNewUniqueIDInterface listener;

    /**
     * Custom server address
     */
    private String customServerAddress;

    /**
     * @param listener Listener
     * @param customServerAddress Custom server address
     */
    public HTTPGetNewUniqueID(HTTPGetNewUniqueIDInterface listener, String customServerAddress) {
        this.listener = listener;
        this.customServerAddress = customServerAddress;
    }

    @Override
    protected Response doInBackground(String... params) {
        Response response = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();

            //Create request JSON
            JSONObject req_json = new JSONObject();
            // An empty JSONObject serializes to {}, which is what gets posted; params is never
            // read.
            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_GET_NEW_UNIQUE_ID(this.customServerAddress))
                    .post(body)
                    .build();
            response = client.newCall(request).execute();
            // The body is read here, off the UI thread; onPostExecute takes it from memory
            response.body().source().request(Long.MAX_VALUE);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        try {
            // A non-200 status is not passed on; a 403 reply, for example, is reported as 500.
            if (response != null && response.code() == 200) {
                // Get response body as json object
                JSONObject jsonObject = new JSONObject(response.body().string());
                // A 200 reply without uniqueId makes getString throw, and the catch also turns
                // that into 500.
                this.listener.onGetNewUniqueId(response.code(), jsonObject.getString("uniqueId"));
            } else {
                if (response != null) {
                    response.close();
                }
                this.listener.onGetNewUniqueId(500,null);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            this.listener.onGetNewUniqueId(500, null);
        }
    }
}
