/*
 * Runs one upload per intent on the IntentService worker thread: it multipart-POSTs the video with
 * Ion, blocks until the request settles, then POSTs the form JSON plus the returned video id to
 * the submissions endpoint as verification. Each stage is announced with a local broadcast on
 * BROADCAST_ACTION carrying the upload UID, which UploadStateReceiver reads through the same extra
 * keys. Byte progress is reported scaled into 0 to 0.75, success is reported as progress 1 with
 * the completion flag, and any failure sends an error broadcast that carries the form JSON for a
 * later retry.
 */
package com.mirotor.authntk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadService extends IntentService {
    public static final String BROADCAST_ACTION = "com.mirotor.authntk.videouploader.BROADCAST";

    /**
     * Extras the starting intent must carry; UID_KEY is also copied onto every outgoing broadcast.
     */
    public static final String CAMPAIGN_ID_KEY = "campaign_id";
    public static final String VIDEO_FILE_PATH_KEY = "filename";
    public static final String ID_TOKEN_KEY = "auth_id_token";
    public static final String JSON_FORM_DATA_KEY = "json_form_data";
    public static final String UID_KEY = "upload_uid";

    /**
     * Extras of the outgoing broadcasts; the receiver treats a broadcast that has neither
     * START_FLAG nor ERROR_FLAG_KEY set as a progress update.
     */
    public static final String COMPLETION_FLAG = "progress_complete";
    public static final String ERROR_FLAG_KEY = "error_flag";
    public static final String START_FLAG = "progress_started";
    public static final String PROGRESS_PERCENTAGE_KEY = "progress_percentage";
    public static final String ERROR_DESCRIPTION_KEY = "error_description";
    public static final String VIDEO_SERVER_ID_KEY = "video_server_id";

    private static final String LOG_TAG = VideoUploadService.class.getSimpleName();

    public VideoUploadService() {
        super(VideoUploadService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String campaignId = intent.getStringExtra(CAMPAIGN_ID_KEY);
        String videoFilePath = intent.getStringExtra(VIDEO_FILE_PATH_KEY);
        String idToken = intent.getStringExtra(ID_TOKEN_KEY);
        String jsonFormData = intent.getStringExtra(JSON_FORM_DATA_KEY);
        final String uploadUID = intent.getStringExtra(UID_KEY);

        // start
        // Sent before the request so the receiver sets progress to 0 and shows the started
        // notification.
        reportStarted(uploadUID);

        // build endpoint
        String endpointStr = APIUtils.getAPIBase()+"campaigns/"+campaignId+"/videos?token_id="+idToken;

        // Ion runs the request asynchronously with a one-hour timeout; the completion callback
        // only logs, because the result is read from the Future below.
        Future<Response<JsonObject>> uploadResp= Ion.with(VideoUploadService.this)
                .load("POST", endpointStr)
                .setTimeout(60 * 60 * 1000)
                .uploadProgress(new ProgressCallback() {
                    // Example: with 50 of 200 MB sent, progress is 0.25 times 0.75, which is
                    // 0.1875; with every byte sent it is exactly 0.75, the value at which the
                    // receiver starts its progress timer.
                    @Override
                    public void onProgress(long uploaded, long total) {
                        // some percentage of total to report... 3/4
                        reportProgress(uploadUID, (float) ((double) uploaded / total) * 0.75f, false, null);
                    }
                })
                .setMultipartFile("data", URLConnection.guessContentTypeFromName(videoFilePath), new File(videoFilePath))
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        Log.d(LOG_TAG, "Multipart upload onCompleted callback called");
                    }
                });

        // wait for upload to complete
        while (uploadResp.tryGet() == null && uploadResp.tryGetException() == null){
            // Polls every 100 ms because onHandleIntent must not return before the upload settles;
            // an interrupt is only logged, and polling continues.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }

        // handle done
        Log.d(LOG_TAG, "Video Uploaded");

        // tryGetException and tryGet read the settled Future without blocking; transport failures
        // and timeouts surface here.
        Exception uploadError = uploadResp.tryGetException();
        if (uploadError != null){
            Log.e(LOG_TAG, "Error during video upload: "+uploadError + ":" + uploadError.getMessage());
            reportError(uploadUID, "Video upload error", jsonFormData);
            return;
        }
        JsonObject result = uploadResp.tryGet().getResult();
        // The response body must be JSON with an "id" field. Any other answer is an upload error.
        if (result == null || !result.has("id")) {
            reportError(uploadUID, "Video upload error", jsonFormData);
            return;
        }
        String videoId = result.get("id").getAsString(); // just used for verification
        Log.d(LOG_TAG, "Video Id Result: " + videoId);

        // verify upload
        if (verifyUploadOnServer(campaignId, idToken, videoId, jsonFormData)) {
            Log.d(LOG_TAG, "Successful verification of " + videoId +  " complete!");
            // Progress 1 with the completion flag makes the receiver cancel its timer, post the
            // completed notification and persist the upload.
            reportProgress(uploadUID, 1f, true, videoId);
        } else {
            Log.d(LOG_TAG, "Error during verification of " + videoId);
            reportError(uploadUID, "Server processing error, please try again", jsonFormData);
        }
    }

    /**
     * Returns true when the submissions POST writes its body and reads a response without an
     * IOException; HttpURLConnection throws one from getInputStream for error statuses, so those
     * count as failures, and the body is only logged. A connection that is not HTTPS fails the
     * cast and returns false, as does form data that is not a JSON object.
     */
    private boolean verifyUploadOnServer(String campaignId, String idToken, String videoId, String jsonFormData){
        // create post endpoint
        URL url;
        HttpURLConnection request;
        String endpoint = APIUtils.getAPIBase()+"campaigns/"+ campaignId +"/submissions?token_id="+ idToken;
        try {
            url = new URL(endpoint);
            request = (HttpsURLConnection) url.openConnection();
            request.setRequestMethod("POST");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating url for verification: "+e.toString());
            return false;
        }

        // build post data with video id added in
        String postData;
        try {
            // The form JSON must be an object; the video id is added under "video" and replaces
            // any value already stored under that key.
            JSONObject jsonData = new JSONObject(jsonFormData);
            jsonData.put("video", videoId);
            postData = jsonData.toString();
        } catch (JSONException e){
            Log.e(LOG_TAG, "Error parsing post json for verification: "+jsonFormData);
            return false;
        }

        // write data to post body and send request
        try {
            request.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            request.setDoOutput(true);
            request.setDoInput(true);

            // write post data
            OutputStream os = request.getOutputStream();
            os.write(postData.getBytes("UTF-8"));
            os.close();

            // process response
            byte[] bytes = APIUtils.inputStreamAsBytes(request.getInputStream());
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            String returned = APIUtils.inputStreamAsString(inputStream);
            Log.d(LOG_TAG, "Verification request returned: "+returned);

        } catch (IOException e){
            Log.e(LOG_TAG, "Error making verification network request: "+e.getMessage());
            return false;
        } finally {
            // Runs on every path once the connection exists, including the IOException path.
            request.disconnect();
        }
        return true;

    }

    // some methods for broadcasting upload state to local listeners
    private void reportStarted(String UID){
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(UID_KEY, UID);
        intent.putExtra(START_FLAG, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * videoServerId is added only when it is non-null, so in-progress broadcasts carry just the
     * UID, the progress and the completion flag.
     */
    private void reportProgress(String UID, float progress, boolean complete, String videoServerId){
        // broadcast locally to anyone listening...
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(UID_KEY, UID);
        intent.putExtra(PROGRESS_PERCENTAGE_KEY, progress);
        intent.putExtra(COMPLETION_FLAG, complete);
        if (videoServerId != null){
            intent.putExtra(VIDEO_SERVER_ID_KEY, videoServerId);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Carries the form JSON back so the receiver can store it with the error for a later
     * re-upload.
     */
    private void reportError(String UID, String message, String jsonFormData){
        // broadcast locally to anyone listening...
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(UID_KEY, UID);
        intent.putExtra(ERROR_FLAG_KEY, true);
        intent.putExtra(ERROR_DESCRIPTION_KEY, message);
        intent.putExtra(JSON_FORM_DATA_KEY, jsonFormData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
