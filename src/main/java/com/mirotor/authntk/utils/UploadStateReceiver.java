/*
 * Keeps an in-memory list of video uploads keyed by UID and updates it from the upload service's
 * broadcasts, posting a status notification on the "authntk" channel when an upload starts, fails
 * or completes. Each upload must be registered with addUploadInfo before the service broadcasts
 * for its UID, because onReceive dereferences the looked-up entry directly. Byte progress arrives
 * scaled into 0 to 0.75; when it reaches exactly 0.75, a per-UID Timer moves progress toward 1
 * while the server verifies. On completion, the successful entries are written to
 * SharedPreferences as JSON strings, and populateStoredUploadInfo reloads recent ones whose file
 * still exists.
 */
package com.mirotor.authntk.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mirotor.authntk.R;
import com.mirotor.authntk.structures.Campaign;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = UploadStateReceiver.class.getSimpleName();
    private static final String PREFS_NAME = "AuthntkUploadInfo";
    private static final int NOTIFICATION_ID_STARTED = 0;
    private static final int NOTIFICATION_ID_COMPLETE = 1;
    private static final int NOTIFICATION_ID_ERROR = 2;
    /**
     * Created lazily by getVideoUploads, and every list helper goes through that method, so the
     * field is null until the first helper call.
     */
    private static LinkedList<VideoUploadInfo> videoUploads;
    /**
     * Holds at most one Timer per UID: startUploadTimer cancels any existing entry before putting
     * a new one, and cancelUploadTimer removes the entry when it stops the timer.
     */
    private static Map<String, Timer> uploadTimers = new HashMap<String, Timer>();


    /**
     * A mutable record shared by reference through the static list; updateInfoForUID changes it in
     * place, so anyone holding an instance sees the new state.
     */
    public static class VideoUploadInfo {
        public String UID; // unique id for tracking the upload
        /**
         * -1 means no progress yet and is also the value an error sets; otherwise it runs from 0
         * to 1, where 0.75 means every byte has been sent.
         */
        public float progress = -1;
        public boolean error;
        public String errorMessage;
        public boolean completed;
        public String fileName;
        public Date timeStamp;
        public Campaign campaign;
        /**
         * Form data is kept only after an error so the video can be uploaded again; it is not
         * persisted, and fromJsonString sets it to null.
         */
        public String fieldsJson;

        /**
         * Serializes every field except fieldsJson, storing the campaign by its id and the date as
         * epoch milliseconds, and turning a null errorMessage into an empty string. Any failure,
         * such as a null timeStamp or campaign, returns an empty string instead of throwing.
         */
        public static String toJsonString(VideoUploadInfo info) {
            try {
                JSONObject json = new JSONObject();
                json.put("uid", info.UID);
                json.put("fileName", info.fileName);
                json.put("timeStamp", info.timeStamp.getTime()); // ms since 1970
                json.put("campaignId", info.campaign.id);
                json.put("completed", info.completed);
                json.put("progress", info.progress);
                json.put("error", info.error);
                json.put("errorMessage", info.errorMessage == null ? "" : info.errorMessage);
                return json.toString();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Reverses toJsonString: the campaign is looked up by id through APIUtils and returns null
         * when it is missing, an empty errorMessage maps back to null, and a missing key or
         * malformed JSON logs the problem and returns null.
         */
        public static VideoUploadInfo fromJsonString(Context context, String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                VideoUploadInfo info = new VideoUploadInfo();
                info.UID = json.getString("uid");
                info.fileName = json.getString("fileName");
                info.timeStamp = new Date(json.getLong("timeStamp"));
                info.campaign = APIUtils.getCampaignWithId(context, json.getString("campaignId"));
                if (info.campaign == null){
                    return null;
                }
                info.completed = json.getBoolean("completed");
                info.progress = (float) json.getDouble("progress");
                info.error = json.getBoolean("error");
                String errorTxt = json.getString("errorMessage");
                info.errorMessage = errorTxt.length() == 0 ? null : errorTxt;
                info.fieldsJson = null;
                return info;
            } catch (JSONException e) {
                Log.e(VideoUploadInfo.class.getSimpleName(), "Error parsing json string: " + e.getMessage());
                return null;
            }
        }
    }


    //
    // some helper methods  for notifications
    //
    public static void setupNotifications(Context context) {
        initChannels(context);
    }

    /**
     * Each kind of notification uses a fixed id, so a later one of the same kind replaces the
     * earlier one, even when it belongs to a different upload.
     */
    private static void sendStartedNotification(Context context, String videoFileName) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "authntk")
            .setSmallIcon(R.drawable.ic_authntk_logo)
            .setContentTitle("Authntk Uploader")
            .setContentText("Upload of " + videoFileName + " started");
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(NOTIFICATION_ID_STARTED, mBuilder.build());
    }

    private static void sendCompletedNotification(Context context, String videoFileName) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "authntk")
                .setSmallIcon(R.drawable.ic_authntk_logo)
                .setContentTitle("Authntk Uploader")
                .setContentText("Upload of " + videoFileName + " complete!");
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFICATION_ID_STARTED); // cancel started notification
        notifyMgr.notify(NOTIFICATION_ID_COMPLETE, mBuilder.build());
    }

    private static void sendErrorNotification(Context context, String videoFileName, String errorDescription) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "authntk")
                .setSmallIcon(R.drawable.ic_authntk_logo)
                .setContentTitle("Authntk Uploader")
                .setContentText("Upload of " + videoFileName+ " has halted with errors: " + errorDescription);
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFICATION_ID_STARTED); // cancel started notification
        notifyMgr.notify(NOTIFICATION_ID_ERROR, mBuilder.build());
    }

    /**
     * Must run before notifications can show on API 26 and above, because all three builders post
     * to the "authntk" channel created here; below API 26 channels do not exist, so it returns at
     * once.
     */
    public static void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        CharSequence name = "Authntk Uploads";
        String description = "Authnkt video upload status";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("authntk", name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager.createNotificationChannel(channel);
    }

    // helpers to manage the video uploads array
    public static LinkedList<VideoUploadInfo> getVideoUploads(){
        // Created on first use, so callers never receive null.
        if (videoUploads == null){
            videoUploads = new LinkedList<VideoUploadInfo>();
        }
        return videoUploads;
    }

    /**
     * Scans the list in order and returns the first entry whose UID matches, or null; each stored
     * entry needs a non-null UID, or the equals call throws.
     */
    public static VideoUploadInfo getInfoForUID(String UID){
        for (VideoUploadInfo info : getVideoUploads()){
            if (info.UID.equals(UID)){
                return info;
            }
        }
        return null;
    }

    /**
     * Overwrites all five status fields of the first match in place, so a caller that changes only
     * one field passes the others back from the current entry, as uploadTimerTick does; returns
     * false when the UID is unknown.
     */
    public static boolean updateInfoForUID(String UID, boolean completed, float progress, boolean error, String errorMessage, String fieldsJson){
        for (VideoUploadInfo info : getVideoUploads()){
            if (info.UID.equals(UID)){
                info.completed = completed;
                info.progress = progress;
                info.error = error;
                info.errorMessage = errorMessage;
                info.fieldsJson = fieldsJson;
                return true;
            }
        }
        return false;
    }

    /**
     * Appends without checking for an existing UID; getInfoForUID would then always return the
     * earlier of the duplicate entries.
     */
    public static void addUploadInfo(String UID, String fileName, Date timestamp, Campaign campaign){
        VideoUploadInfo info = new VideoUploadInfo();
        info.UID = UID;
        info.fileName = fileName;
        info.timeStamp = timestamp;
        info.campaign = campaign;
        getVideoUploads().add(info);
    }

    /**
     * Scans the whole list and removes only the last matching entry, so with duplicates each call
     * drops one entry.
     */
    public static void removeUploadInfo(String UID){
        int index = -1;
        for (int i = 0; i<getVideoUploads().size(); i++){
            VideoUploadInfo info = getVideoUploads().get(i);
            if (info.UID.equals(UID)){
                index = i;
            }
        }
        if (index >= 0){
            getVideoUploads().remove(index);
        }
    }

    // broadcastReceiver for upload updates
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // get the uid
        String uid = intent.getStringExtra(VideoUploadService.UID_KEY);

        // proc bits
        if (intent.getBooleanExtra(VideoUploadService.START_FLAG, false)) {
            // started upload
            updateInfoForUID(uid, false, 0, false, null, null);

            // notify started uploading
            String videoFilePath = getInfoForUID(uid).fileName;
            // getInfoForUID must find an entry here, so the UID has to be registered with
            // addUploadInfo before the service starts; the notification shows only the last path
            // segment.
            File videoFile = new File(videoFilePath);
            String videoFileName = videoFile.getName();
            sendStartedNotification(context, videoFileName);
        }
        else if (intent.getBooleanExtra(VideoUploadService.ERROR_FLAG_KEY, false)) {
            // handle upload errors
            String errorDescription = intent.getStringExtra(VideoUploadService.ERROR_DESCRIPTION_KEY);
            String jsonFormData = intent.getStringExtra(VideoUploadService.JSON_FORM_DATA_KEY); // so that video can be re-uploaded later
            // Sets progress to -1 and error to true, and keeps the form JSON in fieldsJson so the
            // upload can be retried; a running timer sees the error on its next tick and cancels
            // itself.
            updateInfoForUID(uid,false,-1,true, errorDescription, jsonFormData);

            // notify with error
            String videoFilePath = getInfoForUID(uid).fileName;
            File videoFile = new File(videoFilePath);
            String videoFileName = videoFile.getName();
            sendErrorNotification(context, videoFileName, errorDescription);
        }
        else {
            // called when an upload progresses

            // update upload progress
            updateInfoForUID(uid, intent.getBooleanExtra(VideoUploadService.COMPLETION_FLAG, false), intent.getFloatExtra(VideoUploadService.PROGRESS_PERCENTAGE_KEY, 0), false, null, null);

            // mock upload progress from 75% - 99% for visual feedback to user, upload done tracking is at 75%
            if (getInfoForUID(uid).progress == 0.75) {
                // The service scales byte progress by 0.75, so exactly 0.75 means every byte has
                // been sent and the server is verifying; the timer then fills the rest, for
                // example 0.80, 0.85, 0.90, 0.95, then capped at 0.99, then 1.
                startUploadTimer(uid);
            }

            // can get the serverId of the video here when done
            if (intent.getBooleanExtra(VideoUploadService.COMPLETION_FLAG, false)) {
                // done uploading
                cancelUploadTimer(uid);

                // notify upload completed
                String videoFilePath = getInfoForUID(uid).fileName;
                // The service sends completion with progress 1; the timer is cancelled before
                // notifying, so it stops ticking for this UID.
                File videoFile = new File(videoFilePath);
                String videoFileName = videoFile.getName();
                sendCompletedNotification(context, videoFileName);

                // save completed upload to storage
                dumpUploadInfo(context, videoUploads);
            }
        }
    }

    /**
     * Replaces the whole stored "uploads" set with the completed, error-free entries of the given
     * list, so entries restored earlier stay stored only while they remain in that list. An empty
     * list returns before touching storage and leaves the old set in place; commit writes
     * synchronously on the calling thread.
     */
    public static void dumpUploadInfo(Context context, LinkedList<VideoUploadInfo> videoUploads) {
        Log.i(LOG_TAG, "Dumping " + UploadStateReceiver.videoUploads.size() + " uploads to storage");
        if (videoUploads == null || videoUploads.size() == 0){
            return; // no uploads to dump
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> jsonUploads = new HashSet<String>();
        for (VideoUploadInfo info : videoUploads){
            // only dump uploads which have completed successfully
            if (info.error || !info.completed){
                continue; 
            }
            Log.i(LOG_TAG, "Dumping upload: "+info.UID);
            String infoJson = VideoUploadInfo.toJsonString(info);
            jsonUploads.add(infoJson);
        }
        editor.putStringSet("uploads", jsonUploads);
        editor.commit();
    }

    /**
     * Merges stored uploads into the in-memory list. It skips entries that are in error, seven
     * days old or older, or whose file is gone, as well as entries whose UID is already present.
     * Entries whose campaign id APIUtils cannot resolve come back null from fromJsonString and are
     * dropped as well.
     */
    public static void populateStoredUploadInfo(Context context){
        LinkedList<VideoUploadInfo> uploads = getVideoUploads();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> jsonUploads = prefs.getStringSet("uploads", null);

        Log.i(LOG_TAG, "Found "+(jsonUploads == null ? "(null)" : jsonUploads.size())+" saved uploads"); // debug

        if (jsonUploads == null){
            return;
        }
        // One clock reading is used for every entry; the limit 7*24*60*60*1000 is 604,800,000 ms,
        // which still fits in an int, and an upload exactly that old is skipped because the check
        // uses >=.
        Date now = new Date();
        for (String uploadJson : jsonUploads){
            VideoUploadInfo upload = VideoUploadInfo.fromJsonString(context, uploadJson);
            Log.i(LOG_TAG, "Retrieved upload (" +(upload == null ? "null" : upload.UID) +") from " + uploadJson); // debug
            if (upload == null){
                continue; // unparseable or campaign no longer available
            }
            Log.i(LOG_TAG, "---Details: date:"+upload.timeStamp.toString() + " error: " + upload.error); // debug

            // check error state, age and that the file still exists
            if (upload.error || (now.getTime() - upload.timeStamp.getTime()) >= 7*24*60*60*1000 || !new File(upload.fileName).exists()){
                // skip if file no longer exists, lapsed date or upload was in error
                Log.i(LOG_TAG, "Unable to retrieve "+upload.UID+": failed checks");
                Log.i(LOG_TAG, "---(1)Error Details: ("+now.getTime()+" - " + upload.timeStamp.getTime() +" = "+(now.getTime() - upload.timeStamp.getTime())+")");
                Log.i(LOG_TAG, "---(2)Error Details: file exists: " + new File(upload.fileName).exists());
            } else if (getInfoForUID(upload.UID) == null){
                // add if this upload is non existent
                uploads.add(upload);
            }
        }
        // uploads is the same list that getVideoUploads returned, so this assignment does not
        // change which list is held.
        videoUploads = uploads;
    }

    /**
     * First tick after 1 s, then every 5 s. The Timer's thread hands each tick to the main thread,
     * where the receiver and the screens read and change the upload list.
     */
    private static void startUploadTimer(final String UID) {
        // Cancelling first keeps at most one timer per UID, so a second 0.75 broadcast replaces
        // the running timer instead of adding a second one.
        cancelUploadTimer(UID);
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        uploadTimerTick(UID);
                    }
                });
            }
        }, 1000, 5000);
        uploadTimers.put(UID, timer);
    }

    private static void cancelUploadTimer(String UID){
        if (uploadTimers.get(UID) != null) {
            uploadTimers.get(UID).cancel();
            uploadTimers.remove(UID);
        }
    }

    /**
     * Cancels its own timer once the entry is gone, completed or in error, so the timer stops when
     * the receiver records a final state.
     */
    private static void uploadTimerTick(String UID){
        VideoUploadInfo info = getInfoForUID(UID);
        if (info == null || info.completed || info.error){
            cancelUploadTimer(UID);
            return;
        }

        // The cap is the double 0.99, but stored progress is a float, and 0.99f widened to a
        // double is slightly above 0.99. Once the cap is reached this branch stops matching, the
        // next branch sets 1, and the following tick finds progress above 0.99 and cancels.
        if (info.progress <= 0.99){
            // update progress by a small amount
            updateInfoForUID(UID,
                    info.completed,
                    (float)(Math.min(info.progress + 0.05,0.99)),
                    info.error,
                    info.errorMessage,
                    info.fieldsJson);
        } else if (info.progress == 0.99f) {
            // progress completed
            updateInfoForUID(UID, info.completed, 1f, info.error, info.errorMessage, info.fieldsJson);
        } else {
            // progress has gone over the top
            cancelUploadTimer(UID);
            return;
        }
    }
}
