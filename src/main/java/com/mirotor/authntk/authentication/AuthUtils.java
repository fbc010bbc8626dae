/*
 * Keeps the login id token in private SharedPreferences and gets it by posting credentials to the
 * API's access-token endpoint. login builds a JSON body, APIUtils performs the request, and the
 * success handler stores the response's "id" field before calling the caller's callback. logout
 * writes an empty token, which getIdToken reports as null, and clears stored campaigns.
 * RootActivity reads getIdToken at startup to choose between login and home.
 */
package com.mirotor.authntk.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mirotor.authntk.utils.APIUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtils {
    private static final String LOG_TAG = AuthUtils.class.getSimpleName();
    private static final String PREFS_NAME = "AuthntkPreferences";
    private static final String PREFS_ID_TOKEN = "id_token";

    public static String getIdToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String idToken = settings.getString(PREFS_ID_TOKEN, "");
        // A missing key and the empty string written by logout both come back as null, so callers
        // need only one check.
        return idToken.length() == 0 ? null : idToken;
    }

    public static void setIdToken(Context context, String idToken) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_ID_TOKEN, idToken);
        // commit writes synchronously, so a getIdToken called after this returns already sees the
        // new value.
        editor.commit();
    }

    private static String getLoginURL() {
        // The endpoint is the API base followed by "/accesstokens".
        return APIUtils.getAPIBase() + "/accesstokens";
    }

    /**
     * onSuccess receives the token just stored; onError receives a short message meant for
     * display.
     */
    public interface OnResultCallback {
        void onSuccess(String accessToken);
        void onError(String errorString);
    }

    /**
     * This will perform an access token request call to the server using the provided
     * username and password. If we are successful in logging in, the access token will
     * be stored in the SharedPreferences object.
     */
    public static void login(final Context context, String username, String password, final OnResultCallback resultCallback) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("username", username);
            postData.put("password", password);

            APIUtils.performJsonPostRequestToUrl(
                    getLoginURL(),
                    postData.toString(),
                    new APIUtils.OnJsonSuccess() {
                        @Override
                        public void trigger(HttpURLConnection connection, JSONObject jsonObject) {
                            try {
                                // The token is stored before the callback runs; if the response
                                // has no "id" field, nothing is stored and the caller gets "Server
                                // response error".
                                String idToken = jsonObject.getString("id");
                                Log.i(LOG_TAG, "Successful login");
                                AuthUtils.setIdToken(context, idToken);

                                // notify the callback that we logged in
                                if (resultCallback != null) {
                                    resultCallback.onSuccess(idToken);
                                }
                            } catch (JSONException ex) {
                                if (resultCallback != null) {
                                    resultCallback.onError("Server response error");
                                }
                                Log.e(LOG_TAG,
                                        "Error parsing response json: " + jsonObject.toString() + "\n" + ex.getMessage());
                            }
                        }
                    },
                    new APIUtils.OnJsonError() {
                        @Override
                        public void trigger(HttpURLConnection connection, Exception e) {
                            if (resultCallback != null) {
                                // Every request failure is reported to the caller as bad
                                // credentials, whatever the actual exception; the real cause goes
                                // only to the log.
                                resultCallback.onError("Invalid username or password");
                            }
                            Log.e(LOG_TAG, "Error in login connection: " + e.getMessage());
                        }
                    });
        } catch (JSONException e) {
            // If building the request body fails, no request is sent and only this error reaches
            // the callback.
            if (resultCallback != null) {
                resultCallback.onError("Internal json parser error!");
            }
        }
    }

    /**
     * This will clear the access token from the shared preferences key. In addition,
     * the list of stored campaigns is cleared.
     */
    public static void logout(Context context) {
        // Writing "" rather than removing the key still reads as logged out, because getIdToken
        // maps the empty string to null.
        setIdToken(context, "");
        APIUtils.setStoredCampaigns(context, null);
    }
}
