/*
 * Talks to the campaigns web API and keeps the parsed campaigns in static in-memory caches backed
 * by private SharedPreferences. retrieveCampaigns builds a URL from getAPIBase, opens it with
 * createAPIConnection and hands it to performJsonGetRequest. That method wraps
 * performHttpGetRequest, which does the network read on an AsyncUtils background task and passes a
 * buffered body or an Exception to callbacks on completion. Parsed campaigns go from
 * convertJsonCampaigns into setStoredCampaigns, which caches them and persists them as a set of
 * JSON strings. getCurrentCampaign and getCampaignWithId read the cache first and fall back to the
 * persisted copy when the static fields are null.
 */
package com.mirotor.authntk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.mirotor.authntk.structures.Campaign;
import com.mirotor.authntk.structures.FormField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIUtils {
    public static final String LOG_TAG = APIUtils.class.getSimpleName();

    /**
     * Name of the private preferences file used by every read and write here. It holds the
     * selected id under "currentCampaignId" and the serialized campaigns under "storedCampaigns".
     */
    private static final String PREFS_NAME = "AuthntkAPIPrefs";

    /**
     * Selected campaign kept in memory. Once set, getCurrentCampaign returns it without reading
     * preferences, until setStoredCampaigns(null) clears it.
     */
    private static Campaign currentCampaign = null;

    /**
     * Campaign list cached by setStoredCampaigns or by the first non-empty rebuild from
     * preferences; null means the next read goes back to preferences.
     */
    private static List<Campaign> storedCampaigns = null;


    /**
     * Resolves in this order: the cached object, then the persisted id looked up among the stored
     * campaigns, then the first stored campaign, which is also made current. An id found by the
     * lookup is not cached here, so later calls repeat the lookup. Returns null when nothing is
     * stored or when the persisted id matches no campaign.
     */
    public static Campaign getCurrentCampaign(Context context) {
        if(currentCampaign != null) {
            return currentCampaign;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        String campaignId = prefs.getString("currentCampaignId", null);
        if(campaignId == null) {
            List<Campaign> campaigns = APIUtils.getStoredCampaigns(context);
            if(campaigns == null || campaigns.size() == 0) {
                return null;
            } else {
                // Persisting the fallback sends later calls down the id path instead of picking
                // again. When the list was rebuilt from preferences, which campaign is first
                // depends on the set's iteration order.
                APIUtils.setCurrentCampaign(context, campaigns.get(0));
                return campaigns.get(0);
            }
        }
        return APIUtils.getCampaignWithId(context, campaignId);
    }

    public static void setCurrentCampaign(Context context, Campaign campaign) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentCampaignId", campaign.id);
        // commit writes synchronously, so the id is stored before the in-memory field changes.
        editor.commit();

        currentCampaign = campaign;
    }

    /**
     * Replaces both the cache and the persisted copy. Null clears both and the cached current
     * campaign, which is then looked up again by its stored id.
     */
    public static void setStoredCampaigns(Context context, List<Campaign> campaigns) {
        storedCampaigns = campaigns;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(campaigns == null) {
            currentCampaign = null;
            editor.putStringSet("storedCampaigns", null);
            editor.commit();
            return;
        }
        // Identical serializations collapse into one set entry. Campaigns that fail to serialize
        // are left out of preferences but stay in the cached list, so the persisted copy can be
        // smaller than the cache.
        Set<String> jsonCampaigns = new HashSet<String>();
        for(Campaign camp : campaigns) {
            String cmpStr = Campaign.createJsonStringFromCampaign(camp);
            if(cmpStr != null) {
                jsonCampaigns.add(cmpStr);
            }
        }
        editor.putStringSet("storedCampaigns", jsonCampaigns);
        editor.commit();
    }

    /**
     * Returns the cache if present; otherwise rebuilds the list from the persisted JSON set and
     * skips entries that fail to parse. The rebuilt order follows the set's iteration, not the
     * order first passed in. An empty rebuild returns null and is not cached, so the next call
     * reads preferences again. An empty list given to setStoredCampaigns, by contrast, is cached
     * and returned as is.
     */
    public static List<Campaign> getStoredCampaigns(Context context) {
        if(storedCampaigns != null) {
            return storedCampaigns;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> jsonCampaigns = prefs.getStringSet("storedCampaigns", null);
        if(jsonCampaigns == null) {
            return null;
        }

        List<Campaign> newCampaigns = new ArrayList<Campaign>(jsonCampaigns.size());
        for(String jsonCamp : jsonCampaigns) {
            Campaign newCamp = Campaign.createCampaignFromJsonString(jsonCamp);
            if(newCamp != null) {
                newCampaigns.add(newCamp);
            }
        }

        if(newCampaigns.size() > 0) {
            storedCampaigns = newCampaigns;
            return storedCampaigns;
        }

        return null;
    }

    /**
     * Linear scan comparing ids. The three getStoredCampaigns calls hit only the cache once a list
     * has been loaded.
     */
    public static Campaign getCampaignWithId(Context context, String id) {
        Log.i(LOG_TAG, "Attempting to find campaign with id: " + id);
        if(getStoredCampaigns(context) == null) {
            Log.i(LOG_TAG, "--No campaigns loaded!");
            return null;
        }
        Log.i(LOG_TAG, "--" + getStoredCampaigns(context).size() + " campaigns loaded");
        for(Campaign camp : getStoredCampaigns(context)) {
            if(camp.id.equals(id)) {
                return camp;
            }
        }
        return null;
    }

    /**
     * The system property authntk.api.base points the app at another server, such as the local
     * stand-in.
     */
    public static String getAPIBase() {
        return System.getProperty("authntk.api.base", "https://api.sample-service.example/mobile/v1/");
    }

    /**
     * Maps the response's "data" array to Campaign objects. The getString, getInt, getJSONObject
     * and getBoolean calls throw JSONException when a key is missing or has the wrong type, so one
     * malformed campaign or form field aborts the whole conversion. Field values are not filled
     * here, so each FormField.getValue returns "".
     */
    public static List<Campaign> convertJsonCampaigns(JSONObject response) throws JSONException {
        List<Campaign> campaigns = new ArrayList<Campaign>();

        JSONArray campaignsJson = response.getJSONArray("data");
        for(int i = 0; i < campaignsJson.length(); i++) {
            JSONObject campaignJson = campaignsJson.getJSONObject(i);
            Campaign campaign = new Campaign();
            campaign.id = campaignJson.getString("id");
            campaign.title = campaignJson.getString("title");
            campaign.subtitle = campaignJson.getString("subtitle");
            campaign.description = campaignJson.getString("description");
            campaign.icon = campaignJson.getString("icon");

            JSONObject videoOptions = campaignJson.getJSONObject("videoOptions");
            // The time limit comes from a nested object, e.g. {"videoOptions":{"maxTimeSecs":30}}
            // gives maxTimeSeconds 30.
            campaign.maxTimeSeconds = videoOptions.getInt("maxTimeSecs");

            JSONArray formJson  = campaignJson.getJSONArray("form");
            List<FormField> formFields = new ArrayList<FormField>(formJson.length());
            for(int k = 0; k < formJson.length(); k++) {
                JSONObject formFieldJson = formJson.getJSONObject(k);
                FormField formField = new FormField();
                formField.type = formFieldJson.getString("type");
                formField.key = formFieldJson.getString("key");
                formField.label = formFieldJson.getString("label");
                formField.required = formFieldJson.getBoolean("required");
                formFields.add(formField);
            }
            campaign.formFields = formFields;

            campaigns.add(campaign);
        }

        return campaigns;
    }

    /**
     * A null or empty token goes straight to onError on the calling thread, and no request is
     * made. On a response, a parsed list is stored only when it is non-empty, and onSuccess then
     * receives the raw JSON rather than the list. onSuccess runs inside the try, so an exception
     * it throws is also reported to onError.
     */
    public static void retrieveCampaigns(final Context context, String tokenId, final OnJsonSuccess onSuccess, final OnJsonError onError) {
        if(tokenId == null || tokenId.length() == 0) {
            onError.trigger(null, new Exception("Id Token not found!"));
            return;
        }
        // For example, token abc yields the base followed by "campaigns?token_id=abc".
        String campaignsUrl = getAPIBase() + "campaigns?token_id=" + tokenId;
        HttpURLConnection campaignsConnection = APIUtils.createAPIConnection("GET", campaignsUrl);
        APIUtils.performJsonGetRequest(campaignsConnection, new OnJsonSuccess() {
            @Override
            public void trigger(HttpURLConnection connection, JSONObject data) {
                try {
                    List<Campaign> campaigns = convertJsonCampaigns(data);
                    if(campaigns != null && campaigns.size() != 0) {
                        APIUtils.setStoredCampaigns(context, campaigns);
                        onSuccess.trigger(connection, data);
                    } else {
                        onError.trigger(connection, new Exception("No campaigns found!"));
                    }
                } catch (Exception e) {
                    onError.trigger(connection, e);
                }
            }
        }, onError);
    }

    /**
     * Only opens and configures the connection; nothing is sent until connect or a stream is
     * requested. Any failure is logged and null is returned. This includes a URL whose connection
     * is not an HttpsURLConnection, which fails the cast.
     */
    public static HttpsURLConnection createAPIConnection(String method, String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod(method);
            return urlConnection;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        return null;
    }

    /**
     * Sends jsonStr as a UTF-8 body and reads the reply on a background task. The completion
     * callback then parses the reply as a JSON object. Either callback may be null and is then
     * skipped.
     */
    public static void performJsonPostRequestToUrl(String url, final String jsonStr, final OnJsonSuccess onSuccess, final OnJsonError onError) {
        final HttpURLConnection connection = APIUtils.createAPIConnection("POST", url);

        AsyncUtils.performAsyncTask(new AsyncUtils.OnBackground() {
            @Override
            public Object trigger(AsyncTask task) {
                try {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(jsonStr.getBytes("UTF-8"));
                    os.close();

                    // For error statuses HttpURLConnection throws an IOException here, which
                    // becomes the error result. The body is copied fully into memory before the
                    // disconnect in finally.
                    InputStream is = connection.getInputStream();
                    ByteArrayInputStream copied = new ByteArrayInputStream(inputStreamAsBytes(is));
                    return inputStreamAsString(copied);
                } catch (IOException e) {
                    // Returning the exception instead of throwing lets the completion step hand it
                    // to onError.
                    return e;
                } finally {
                    connection.disconnect();
                }
            }
        }, new AsyncUtils.OnCompletion() {
            @Override
            public void trigger(AsyncTask task, Object result) {
                if(result != null) {
                    if(result instanceof Exception && onError != null) {
                        onError.trigger(connection, (Exception)result);
                        return;
                    }
                    // Both JSON parse failures and exceptions thrown by onSuccess are sent to
                    // onError.
                    if(result instanceof String && onSuccess != null) {
                        try {
                            JSONObject json = new JSONObject((String) result);
                            onSuccess.trigger(connection, json);
                        } catch (Exception e) {
                            if (onError != null) {
                                onError.trigger(connection, e);
                            }
                        }

                    }
                } else {
                    if (onError != null) {
                        onError.trigger(connection, new Exception("Null result received"));
                    }
                }
            }
        });
    }

    /**
     * Decodes the whole buffered body as one string and parses it as a JSON object in the
     * completion callback. Parse failures and exceptions thrown by onSuccess go to onError, and
     * transport errors are passed through unchanged.
     */
    public static void performJsonGetRequest(HttpURLConnection connection, final OnJsonSuccess onSuccess, final OnJsonError onError) {
        performHttpGetRequest(connection, new OnHttpSuccess() {
            @Override
            public void trigger(HttpURLConnection connection, InputStream data) {
                String dataStr = inputStreamAsString(data);
                try {
                    JSONObject json = new JSONObject(dataStr);
                    if(onSuccess != null) {
                        onSuccess.trigger(connection, json);
                    }
                } catch (Exception e) {
                    if(onError != null) {
                        onError.trigger(connection, e);
                    }
                }
            }
        }, new OnHttpError() {
            @Override
            public void trigger(HttpURLConnection connection, Exception e) {
                if(onError != null) {
                    onError.trigger(connection, e);
                }
            }
        });
    }

    /**
     * Connects and reads off the main thread. A status of 400 or above becomes an Exception result
     * without reading the body, and the connection is closed.
     */
    public static void performHttpGetRequest(final HttpURLConnection connection, final OnHttpSuccess onSuccess, final OnHttpError onError) {
        AsyncUtils.performAsyncTask(new AsyncUtils.OnBackground() {
            @Override
            public Object trigger(AsyncTask task) {
                try {
                    connection.connect();
                    if(connection.getResponseCode() >= 400) {
                        // For example, a 404 yields the message "HTTP ERROR CODE: 404".
                        Exception error = new Exception("HTTP ERROR CODE: " + connection.getResponseCode());
                        connection.disconnect();
                        return error;
                    }
                    InputStream is = connection.getInputStream();
                    // Buffering the whole body before disconnecting lets the success callback read
                    // it later, after the connection is closed.
                    ByteArrayInputStream copied = new ByteArrayInputStream(inputStreamAsBytes(is));
                    connection.disconnect();
                    return copied;
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                    return e;
                }
            }
        }, new AsyncUtils.OnCompletion() {
            @Override
            public void trigger(AsyncTask task, Object result) {
                // A null result reaches onError as a null Exception. When onError is null, error
                // results fall through, and because they are not streams no callback runs.
                if(onError != null && (result == null || result instanceof Exception)) {
                    onError.trigger(connection, (Exception)result);
                    return;
                }
                if(onSuccess != null && (result instanceof InputStream)) {
                    onSuccess.trigger(connection, (InputStream) result);
                    return;
                }

            }
        });
    }

    /**
     * Reads until end of stream. A read failure is thrown, so a cut-off body is never taken as
     * whole. The stream is not closed here.
     */
    public static byte[] inputStreamAsBytes(InputStream is) throws IOException {
        // Each read takes at most 1024 bytes, and only len bytes are appended. For example, a
        // 2500-byte body may arrive as 1024, 1024 and 452 bytes, and no stale buffer bytes are
        // copied after the short read.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    public static String inputStreamAsString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the first token is the entire
        // stream. An empty stream has no token and yields "". Scanner decodes with the platform
        // default charset.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Receives the response body already buffered in memory, so it can be read after the
     * connection is closed.
     */
    public interface OnHttpSuccess {
        void trigger(HttpURLConnection connection, InputStream data);
    }

    /**
     * The exception may be null when the background step produced no result.
     */
    public interface OnHttpError {
        void trigger(HttpURLConnection connection, Exception e);
    }

    public interface OnJsonSuccess {
        void trigger(HttpURLConnection connection, JSONObject data);
    }

    public interface OnJsonError {
        void trigger(HttpURLConnection connection, Exception e);
    }
    
}
