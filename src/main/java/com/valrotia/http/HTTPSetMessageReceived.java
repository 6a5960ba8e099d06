/*
 * Tells the server that a list of message IDs has been received and reports only the status code.
 * The IDs come from the constructor; the arguments to execute are not read. doInBackground posts
 * the IDs as message_id_array and closes the reply at once. onPostExecute passes the code, or 500
 * when the request failed, to the listener.
 */
package com.valrotia.http;

import android.os.AsyncTask;

import com.valrotia.cryptomessenger.Constants;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set message received.
 */

public class HTTPSetMessageReceived extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPSetMessageReceived";

    /**
     * Listener
     */
    private HTTPSetMessageReceivedInterface listener;

    /**
     * Custom server address
     */
    private String customServerAddress;

    /**
     * List of messages
     */
    private ArrayList<String> messagesList;

    /**
     * @param listener Listener
     * @param customServerAddress Custom server address
     */
    public HTTPSetMessageReceived(HTTPSetMessageReceivedInterface listener, String customServerAddress, ArrayList<String> messagesList) {
        this.listener = listener;
        this.customServerAddress = customServerAddress;
        // The list is read later on the background thread, so changes made to it before the task
        // runs are what get sent.
        this.messagesList = messagesList;
    }

    @Override
    protected Response doInBackground(String... params) {
        Response response = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();

            JSONArray messageIdsArray = new JSONArray();

            // An empty list still sends a request, with an empty array.
            for (int i = 0; i < this.messagesList.size(); i++) {
                messageIdsArray.put(this.messagesList.get(i));
            }

            //Create request JSON
            JSONObject req_json = new JSONObject();
            req_json.put("message_id_array", messageIdsArray);
            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_SET_MESSAGES_RECEIVED(this.customServerAddress))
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
        // code() is still readable after close because no body is read.
        if (response != null) {
            listener.onSetMessageReceivedCompleted(response.code());
        } else {
            listener.onSetMessageReceivedCompleted(500);
        }
    }
}
