/*
 * Sends a kill-switch request for one user UUID to the server and ignores the outcome. execute
 * takes the UUID as its first argument. There is no listener and onPostExecute does nothing, so
 * the caller learns of neither success nor failure.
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
 * Send kill switch to server via http.
 */

public class HTTPKillSwitchFunction extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPKillSwitchFunction";

    /**
     * Custom server address
     */
    private String customServerAddress;

    /**
     * No listener is taken; only the server address is needed.
     */
    public HTTPKillSwitchFunction(String customServerAddress) {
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
            // params[0] is the user's UUID, so execute needs at least one argument.
            req_json.put("in_user_uuid", params[0]);
            Log.i(TAG, params[0]);
            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_KILL_SWITCH_FUNCTION(this.customServerAddress))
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

    /**
     * Left empty, so the returned response, or null on failure, is discarded.
     */
    @Override
    protected void onPostExecute(Response response) {

    }
}
