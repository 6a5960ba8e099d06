/*
 * Fetches new messages for one user and reports the messages together with the IDs the server
 * lists as delivered. A list of message IDs given at construction is sent along with the user's
 * UUID, which execute takes as its first argument. On a 200 reply, onPostExecute calls
 * onGetNewMessagesCompleted with the output array first. Only after that does it call
 * onMessagesDeliveredCompleted with the delivery IDs. Failures reach the listener as code 500 with
 * a null array.
 */
package com.valrotia.http;

import android.os.AsyncTask;
import android.util.Log;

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
 * Check for new messages and return as array
 */

public class HTTPGetNewMessages extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPGetNewMessages";

    /**
     * Listener
     */
    private HTTPGetNewMessagesInterface listener;

    /**
     * Custom server address
     */
    private String customServerAddress;

    /**
     * Messages ID
     */
    private ArrayList<String> messageIds;

    /**
     * @param listener Listener
     * @param customServerAddress Custom server address
     */
    public HTTPGetNewMessages(HTTPGetNewMessagesInterface listener, String customServerAddress, ArrayList<String> messageIds) {
        this.listener = listener;
        this.customServerAddress = customServerAddress;
        // The list is read later on the background thread, so changes made to it before the task
        // runs change what is sent.
        this.messageIds = messageIds;
    }

    @Override
    protected Response doInBackground(String... params) {
        Response response = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();

            JSONArray messageIdsArray = new JSONArray();

            // An empty list sends an empty JSON array; the key is still included.
            for (int i = 0; i < this.messageIds.size(); i++) {
                messageIdsArray.put(messageIds.get(i));
            }

            //Create request JSON
            JSONObject req_json = new JSONObject();
            // params[0] is the caller's own UUID, so execute needs at least one argument.
            req_json.put("in_my_uuid", params[0]);
            req_json.put("message_id_array", messageIdsArray);
            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_GET_NEW_MESSAGES(this.customServerAddress))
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
            if (response != null && response.code() == 200) {
                // Get response body as json object
                JSONObject jsonObject = new JSONObject(response.body().string());

                // The output array is handed to the listener before the delivery part is read, so
                // this callback happens even if reading that part fails.
                JSONArray jsonArray = jsonObject.getJSONArray("output");
                this.listener.onGetNewMessagesCompleted(response.code(), jsonArray);

                ArrayList<String> messageIdCheckList = new ArrayList<>();
                Log.i(TAG, jsonObject.toString());
                // If delivery is missing, or an entry lacks messageId, the catch runs after the
                // first callback. onGetNewMessagesCompleted is then called a second time with 500,
                // and no delivery callback follows.
                JSONArray jsonArrayDelivery = jsonObject.getJSONArray("delivery");
                for (int i=0; i < jsonArrayDelivery.length(); i++) {
                    JSONObject deliverObject = jsonArrayDelivery.getJSONObject(i);
                    messageIdCheckList.add(deliverObject.getString("messageId"));
                }
                this.listener.onMessagesDeliveredCompleted(response.code(), messageIdCheckList);
            } else {
                if (response != null) {
                    response.close();
                }
                // A non-200 reply reports its own status code, and onMessagesDeliveredCompleted is
                // not called on this path.
                this.listener.onGetNewMessagesCompleted(response != null ? response.code() : 500, null);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            this.listener.onGetNewMessagesCompleted(500, null);
        }
    }
}
