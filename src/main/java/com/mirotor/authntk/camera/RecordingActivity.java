package com.mirotor.authntk.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotor.authntk.utils.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends Activity  {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this request.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST = 0x01BC;

    private static final String LOG_TAG = RecordingActivity.class.getSimpleName();

    private Timer recordingTimer;

    private Handler timerHandler;
    private Runnable timerUpdate;

    private Camera camera;
    private CameraView cameraView;

    private boolean isRecording = false;
    private int secondsRemaining = 0;
    private int currentRecordIndex;

    private int frontCamera = 0;
    private boolean usingFrontCamera = false;

    private List<Camera.Size> camSizes;
    private List<Camera.Size> frontCamSizes;
    private Camera.Size videoSize;

    private MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(com.mirotor.authntk.R.layout.recording);

        // Keeps the screen awake while this activity is visible. Going to sleep would pause the
        // activity, and onPause stops the recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /*
         * Determine our provided time limit or assume 2 minutes by default.
         */
        secondsRemaining = getIntent().getIntExtra("maxTime", 120);
        // Set the timer to our max time limit
        ((TextView)findViewById(com.mirotor.authntk.R.id.recording_timer)).setText(""+secondsRemaining);

        timerHandler = new Handler();
        // Reads secondsRemaining when it runs, so each post shows the latest count.
        timerUpdate = new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(com.mirotor.authntk.R.id.recording_timer)).setText(""+secondsRemaining);
            }
        };

        int camPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int audPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        // Check to see if we have both camera and microphone permissions
        if(camPermission == PackageManager.PERMISSION_GRANTED && audPermission == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        }
        // If they aren't already granted, we should request them
        else {
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                    },
                    CAMERA_PERMISSIONS_REQUEST
            );
        }
    }

    @Override
    protected void onPause() {
        // Stopping first finalizes and counts the part in progress before the recorder is
        // released.
        super.onPause();
        // Make sure we release all of our camera resources when paused
        if(isRecording) stopRecording();
        // Runs before releaseCamera because releaseRecorder locks the camera and needs it to still
        // be set.
        releaseRecorder();
        releaseCamera();
    }

    /**
     * Handle a press of the back button.
     * This will be used when the recording is completed. The number of
     * recorded parts is returned to the calling activity.
     */
    @Override
    public void onBackPressed() {
        // Make sure we release all of our camera resources when back is pressed
        // We should do the recorder first to make sure the video file is completed
        if(isRecording) stopRecording();
        releaseRecorder();
        releaseCamera();

        Intent results = new Intent();
        results.putExtra("parts", currentRecordIndex);
        Log.i(LOG_TAG, "Finishing recording with "+currentRecordIndex+" parts");
        // RESULT_OK is set only when at least one part was saved. "parts" is sent either way, 0 on
        // cancel.
        if(currentRecordIndex > 0) setResult(Activity.RESULT_OK, results);
        else setResult(Activity.RESULT_CANCELED, results);
        finish();
    }

    /**
     * Quickly handle an error by finishing
     * this activity and returning a fail result to the initializing activity.
     * @param errMsg Message to return to the calling activity.
     */
    public void finishWithError(String errMsg) {
        Intent results = new Intent();
        results.putExtra("error", errMsg);
        setResult(Activity.RESULT_CANCELED, results);
        finish();
    }

    /**
     * This handles of the granting or denial of the permissions we need for the camera.
     * If we were granted permission previously, we should now make all the calls we
     * delayed while waiting for the user to grant us permissions.
     * @param requestCode The code this request was initialized with.
     * @param permissions The permissions that were requested.
     * @param grantResults The results of the request (either granted or denied)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == CAMERA_PERMISSIONS_REQUEST) {
            // A dismissed prompt gives empty arrays, and nothing was granted.
            if(grantResults.length == 0) return;
            // Stop if any of the requested permissions were denied.
            for (int grantResult : grantResults) {
                // This means we were denied either camera or audio audio permission
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return;  // Leave the camera unset.
                }
            }
            // At this point all of the requested permissions have been granted, and we can continue.
            setupCamera();
        }
    }

    /**
     * Setup the camera to take and capture video.
     * This also sets up the done and record buttons, and the button for
     * flipping between the front and back camera.
     */
    private void setupCamera() {
        // Make sure we have the hardware we need to capture
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) return;

        /*
         * Setup our done button.  This sends the user back with pass or fail
         * and the number of parts of the recording.
         */
        findViewById(com.mirotor.authntk.R.id.recording_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Reset here so the part count starts at 0 whenever the camera is set up.
        currentRecordIndex = 0;
        /*
         * This sets the button for recording (or stopping recording)
         */
        findViewById(com.mirotor.authntk.R.id.recording_record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the start or stop call runs on the UI thread, then enabled again.
                v.setEnabled(false);  // Make sure the user doesn't double press
                if(isRecording) stopRecording();  // Already recording, stop and return
                else startRecording();  // Not recording, start it up!
                v.setEnabled(true);
            }
        });

        /*
         * Check to see if the device has a front-facing camera. If it is present,
         * the user is able to flip cams for either front or back videos.
         */
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // If there isn't a user-facing camera, don't show the flip button
            findViewById(com.mirotor.authntk.R.id.recording_flip_button).setVisibility(View.GONE);

            // Without a front camera, setupVideoSize is never called, so videoSize stays null and
            // the recorder uses its default size.
            camera = getCameraInstance(0);
            if(camera == null) {
                finishWithError("Error accessing camera. Please ensure camera permissions are granted and try again.");
                return;
            }
            camSizes = camera.getParameters().getSupportedVideoSizes();

            Camera.Parameters camParams = camera.getParameters();
            // Enable continuous focus mode, as this makes the media capture much better.
            if(camParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(camParams);

            cameraView = new CameraView(this, camera);
            FrameLayout camPreview = (FrameLayout) findViewById(com.mirotor.authntk.R.id.recording_camera_holder);
            // Set the preview up in the UI
            camPreview.addView(cameraView);
        }
        // Setup for a user-facing and rear-facing camera
        else {
            /*
             * Determine what index the front facing camera is.
             * Default to the back (0) if no matching camera is found (shouldn't be possible).
             */
            for(int i=0; i<Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                // With several front-facing cameras, the last index found is kept.
                if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCamera = i;
                }
            }

            // Get the camera information from the front and back camera
            if(frontCamera != 0) {
                Camera tempCam = getCameraInstance(frontCamera);
                if(tempCam == null) {
                    finishWithError("Error accessing camera. Please ensure camera permissions are granted and try again.");
                    return;
                }
                frontCamSizes = tempCam.getParameters().getSupportedVideoSizes();
                // Released before the back camera is opened, so at most one camera is held at a
                // time.
                tempCam.release();
            }

            camera = getCameraInstance(0);
            if(camera == null) {
                /*
                 * Quickly handle an error by finishing
                 * this activity and returning a fail result to the initializing activity.
                 */
                finishWithError("Error accessing camera. Please ensure camera permissions are granted and try again.");
                return;
            }

            camSizes = camera.getParameters().getSupportedVideoSizes();
            Camera.Parameters camParams = camera.getParameters();
            if(camParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(camParams);

            cameraView = new CameraView(this, camera);
            FrameLayout camPreview = (FrameLayout) findViewById(com.mirotor.authntk.R.id.recording_camera_holder);
            // Set the preview up in the UI
            camPreview.addView(cameraView);

            // Determine the recording size we will use for the device.
            setupVideoSize();

            if(videoSize != null) {
                Log.i(LOG_TAG, "Found common size: "+videoSize.width+"x"+videoSize.height);
                findViewById(com.mirotor.authntk.R.id.recording_flip_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If we are currently flipped we will return to the back facing camera
                        if(usingFrontCamera) {
                            usingFrontCamera = false;
                            // We need to reset the camera when we flip.
                            if(isRecording) {
                                // Stopping counts the current part, so a flip while recording
                                // splits the capture into a new part on the other camera.
                                stopRecording();
                                resetCamera(false);
                                startRecording();
                            } else {
                                resetCamera(false);
                            }
                        }
                        // If we have been using the back facing camera, we flip to the front
                        else {
                            usingFrontCamera = true;
                            // We need to reset the camera when we flip.
                            if(isRecording) {
                                stopRecording();
                                resetCamera(true);
                                startRecording();
                            } else {
                                resetCamera(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * This will reset our camera session information to either the front
     * or back camera (depending on what is selected).
     * @param frontCam True if they should be using the user-facing camera.
     */
    private void resetCamera(boolean frontCam) {
        // Clear our old preview
        FrameLayout camPreview = (FrameLayout) findViewById(com.mirotor.authntk.R.id.recording_camera_holder);
        // The preview is removed before the camera it shows is released.
        camPreview.removeAllViews();
        cameraView = null;

        // If we have a camera, release it.
        if(camera != null) camera.release();

        // Open the appropriate camera
        camera = getCameraInstance((frontCam ? frontCamera : 0));
        // The old camera is already released, so on failure camera is null and the activity
        // finishes with an error.
        if(camera == null) {
            /*
             * Quickly handle an error by finishing
             * this activity and returning a fail result to the initializing activity.
             */
            finishWithError("Error accessing camera. Please ensure camera permissions are granted and try again.");
            return;
        }

        Camera.Parameters camParams = camera.getParameters();
        // Enable continuous focus mode, as this makes the media capture much better.
        if(camParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(camParams);
        cameraView = new CameraView(this, camera);
        camPreview.addView(cameraView);
    }

    /**
     * This will start recording with the currently open camera.
     * Recording can only be resumed up to the max time limit that was given when
     * the activity started.  Once this time is elapsed, the activity will end.
     */
    private void startRecording() {
        // Make sure we have time left to record and we can prepare a recording
        if(secondsRemaining > 0 && prepareToRecord()) {
            recorder.start();

            recordingTimer = new Timer();
            // Start a timer repeatedly checking on the number of seconds left to record.
            recordingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the UI thread. Views are only touched through
                    // timerHandler, which was created on the main thread in onCreate.
                    secondsRemaining--;
                    // We use a handler in the UI to set the timer.
                    timerHandler.post(timerUpdate);
                    // Make sure we stop recording when time has elapsed.
                    if(secondsRemaining <= 0) {
                        // onBackPressed stops the recorder and finishes, so the last part is saved
                        // and counted when time runs out.
                        timerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Go back to our processing activity
                                onBackPressed();
                            }
                        });
                    }
                }
            }, 1000, 1000);

            // Update the UI to show the pause button.
            ((ImageView)findViewById(com.mirotor.authntk.R.id.recording_record_button)).setImageDrawable(getResources().getDrawable(com.mirotor.authntk.R.drawable.pause_icon));
            // Set only after recorder.start has run. stopRecording relies on it to know that
            // recorder and recordingTimer exist.
            isRecording = true;
            // Disable flip button while we are recording.
            findViewById(com.mirotor.authntk.R.id.recording_flip_button).setClickable(false);
        } else {
            Log.e(LOG_TAG, "Prepare for recording encountered a problem.");
        }
    }

    /**
     * Stop the media recorder and count the finished part of the recording.
     */
    private void stopRecording() {
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no frame was recorded yet. That part holds no video and isn't
            // counted.
            Log.e(LOG_TAG, "No video recorded in this part: " + e.getMessage());
            saved = false;
        }
        releaseRecorder();

        isRecording = false;
        // Cancelling pauses the countdown between parts, and the next startRecording creates a
        // fresh Timer.
        recordingTimer.cancel();
        recordingTimer = null;
        if(saved) currentRecordIndex++;

        // Switch to our record button
        ((ImageView)findViewById(com.mirotor.authntk.R.id.recording_record_button)).setImageDrawable(getResources().getDrawable(com.mirotor.authntk.R.drawable.record_button));
        // Make sure we enable the flip camera button, as recording is completed.
        findViewById(com.mirotor.authntk.R.id.recording_flip_button).setClickable(true);
    }

    /**
     * Prepare the media recorder for capturing a recording.
     */
    private boolean prepareToRecord() {
        // Make sure we have a media recorder
        recorder = new MediaRecorder();
        // If we don't have a camera, attempt to re-open
        if(camera == null) {
            // Reopening always uses the back camera, so usingFrontCamera is cleared to match.
            usingFrontCamera = false;
            resetCamera(false);
            // Failed to re-open the camera
            if(camera == null) {
                // Without a camera to lock again, the recorder is released here.
                recorder.release();
                recorder = null;
                return false;
            }
        }
        // MediaRecorder can only take over the camera once it is unlocked here. releaseRecorder
        // locks it again.
        camera.unlock();

        recorder.setCamera(camera);

        // Determine the display rotation in degrees for logging.
        android.view.Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rot = display.getRotation();
        int degrees = 0;
        switch (rot) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo((usingFrontCamera ? frontCamera : 0), info);
        Log.i(LOG_TAG, "Display rotated at "+degrees+" degrees (Camera hint at "+info.orientation+" degrees)");

        // Only a front camera reporting 90 degrees gets a hint of 180, and every other case
        // records with the default orientation. The degrees value above is used only for the log
        // line.
        if(usingFrontCamera && info.orientation == 90) {
            recorder.setOrientationHint(180);
        }

        // MediaRecorder needs this order: sources, then output format, then encoders and size,
        // then output file, then prepare. Moving a setter to the other side of setOutputFormat
        // makes it throw IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 690 * 1000 = 690,000 bits per second.
        recorder.setVideoEncodingBitRate(690 * 1000);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoFrameRate(30);

        if(videoSize != null) {
            recorder.setVideoSize(videoSize.width, videoSize.height);
        }

        // Save the video to an appropriate media file location
        recorder.setOutputFile(MediaUtils.getTempOutputMediaFile(MediaUtils.TEMP_PREFIX, currentRecordIndex).toString());

        recorder.setPreviewDisplay(cameraView.getHolder().getSurface());

        try {
            recorder.prepare();
        }
        catch (IllegalStateException e) {
            Log.e(LOG_TAG, "IllegalStateException preparing recording: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "IOException preparing recording: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Release the media recorder for use again.
     */
    private void releaseRecorder(){
        if (recorder != null){
            recorder.reset();
            recorder.release();
            recorder = null;
            // The camera was unlocked for the recorder in prepareToRecord, and locking it here
            // hands it back to this activity. This needs camera to be non-null, so releaseRecorder
            // must always run before releaseCamera.
            camera.lock();
        }
    }

    /**
     * Called when done with camera to release the resource.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.release();
            camera = null;
        }
    }

    /**
     * Get an instance of the Camera object safely.
     * This will attempt to return the camera, if it is not currently in use.
     * When the camera cannot be found null is returned.
     */
    public static Camera getCameraInstance(int camera){
        // Any exception from Camera.open, such as the camera being held elsewhere, is logged and
        // becomes a null return. Every caller checks for null.
        Camera c = null;
        try {
            // Setup a new camera instance for the given camera
            c = Camera.open(camera);
        }
        catch (Exception e){
            // Note: If we are attempting to open when the camera is already open this
            // handles it.
            Log.e(LOG_TAG, e.getMessage());
        }
        // Return the camera or an empty pointer
        return c;
    }

    /**
     * Determines the common video size between front and back camera.
     * This is used so changing between cameras doesn't cause problems in our recording.
     */
    private void setupVideoSize() {
        for(Camera.Size s : camSizes) {
            Log.d(LOG_TAG, "BACK CAMERA SIZE: "+s.width+"x"+s.height+(s.height == 480 ? " !!!" : ""));
        }
        // frontCamSizes is only filled when frontCamera is non-zero, so every use of it sits
        // behind this check.
        if(frontCamera != 0) {
            for(Camera.Size s : frontCamSizes) {
                Log.d(LOG_TAG, "FRONT CAMERA SIZE: "+s.width+"x"+s.height+(s.height == 480 ? " !!!" : ""));
            }
        }

        // Attempt to determine one size compatible with both cameras.
        // If we can't find one, we will just use the back camera default resolution.
        if(frontCamera != 0) {
            List<Camera.Size> common = new ArrayList<>();

            for(Camera.Size cam : camSizes) {
                for(Camera.Size usr : frontCamSizes) {
                    if(cam.width == usr.width && cam.height == usr.height) common.add(cam);
                }
            }


            // With no common size, videoSize stays null. The recorder then keeps its own default
            // size, and setupCamera leaves the flip button without a listener.
            if(common.size() > 0) {
                // Look through to find a size common between the two cameras
                // Prefer 720x480, then 1280x720, then 1920x1080
                for(Camera.Size s : common) {
                    // 720x480 replaces any earlier pick, but 1280x720 and 1920x1080 are taken only
                    // while nothing is picked yet. So 720x480 wins whenever it is present, and
                    // otherwise whichever of the other two comes first in the list is kept.
                    if(s.width == 720 && s.height == 480) videoSize = s;
                    else if(videoSize == null && s.width == 1280 && s.height == 720) videoSize = s;
                    else if(videoSize == null && s.width == 1920 && s.height == 1080) videoSize = s;
                }

                if(videoSize != null) return;  // We found a preferred size, let's use it!

                // Otherwise, let's use the biggest common size
                for(Camera.Size s : common) {

                    /*
                 * If we are either missing a video size, or we find one that is larger, use it.
                 */
                    if(videoSize == null) videoSize = s;
                    else if(videoSize.width * videoSize.height < s.width * s.height) videoSize = s;

                }
            }
        }
    }

}
