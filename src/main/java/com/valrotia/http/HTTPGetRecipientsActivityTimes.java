/*
 * Fetches last-activity times for a list of recipients and writes them into those same
 * RecipientItem objects. doInBackground takes the UUIDs from the list and sends them with the
 * caller's UUID. onPostExecute matches each result to recipients by UUID, sets the time, and
 * passes the same list back to the listener. The listener is called only when a 200 reply parses
 * completely. A failed request, a non-200 code or a parse error leaves it uncalled, and a parse
 * error partway through can leave some items already updated.
 */
package com.valrotia.http;

import android.os.AsyncTask;

import com.valrotia.cryptomessenger.Constants;
import com.valrotia.cryptomessenger.RecipientItem;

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
 * Load all recipients activity times
 */

public class HTTPGetRecipientsActivityTimes extends AsyncTask<String, String, Response> {

    /**
     * Debug
     */
    private final static String TAG = "HTTPGetRecipientsActivityTimes";

    /**
     * Listener
     */
    private HTTPGetRecipientsActivityTimesListener listener;

    /**
     * Custom server address
     */
    private String customServerAddress;

    /**
     * Recipients
     */
    private ArrayList<RecipientItem> recipientItems;

    /**
     * @param listener              Listener
     * @param customServerAddress   Custom server address
     * @param recipientItems        Recipients
     */
    public HTTPGetRecipientsActivityTimes(HTTPGetRecipientsActivityTimesListener listener, String customServerAddress, ArrayList<RecipientItem> recipientItems) {
        this.listener = listener;
        this.customServerAddress = customServerAddress;
        // Only the reference is stored, and onPostExecute mutates the items, so the caller sees
        // the updates in its own list.
        this.recipientItems = recipientItems;
    }

    @Override
    protected Response doInBackground(String... params) {
        Response response = null;

        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();

            //Create recipients array
            JSONArray recipientsArray = new JSONArray();
            // Only UUIDs are sent, in list order.
            for (int i = 0; i < this.recipientItems.size(); i++) {
                recipientsArray.put(this.recipientItems.get(i).getUuid());
            }

            //Create request JSON
            JSONObject req_json = new JSONObject();
            // putOpt skips a null value, so a null UUID argument leaves in_user_uuid out of the
            // body instead of failing.
            req_json.putOpt("recipients_array", recipientsArray);
            req_json.putOpt("in_user_uuid", params[0]);

            RequestBody body = RequestBody.create(JSON, req_json.toString());
            Request request = new Request.Builder()
                    .url(Constants.API_GET_RECIPIENTS_LAST_ACTIVITY_TIMES(this.customServerAddress))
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
                JSONArray resultsArray = jsonObject.getJSONArray("results");

                // Each recipient is compared with every result, so n recipients and m results take
                // n*m comparisons; 3 recipients and 4 results take 12. If several results share a
                // UUID, the last one wins.
                for (int i = 0; i < this.recipientItems.size(); i++) {
                    for (int x = 0; x < resultsArray.length(); x++) {
                        JSONObject resultItem = resultsArray.getJSONObject(x);
                        // A recipient whose UUID is null throws NullPointerException here; the
                        // catch handles it together with the JSON errors.
                        if (this.recipientItems.get(i).getUuid().equals(resultItem.getString("uuid"))) {
                            this.recipientItems.get(i).setLastActivityTime(resultItem.getString("lastActive"));
                        }
                    }
                }

                // Returns the same list that was passed to the constructor; recipients with no
                // matching result keep their previous time.
                this.listener.onGetRecipientsActivityTimesCompleted(this.recipientItems);
            } else if (response != null) {
                // On a non-200 reply the body is closed and no callback is made.
                response.close();
            }
        } catch (IOException | NullPointerException | JSONException e) {
            e.printStackTrace();
        }
    }
}
