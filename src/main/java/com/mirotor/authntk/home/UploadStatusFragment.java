package com.mirotor.authntk.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.utils.MediaUtils;
import com.mirotor.authntk.utils.UploadStateReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Presents the user with the list of currently uploading videos and the results of
 * the completed uploads (or errors).
 */
public class UploadStatusFragment extends Fragment {

    /**
     * Timer and task used to cause the relevant info to get polled from the static state receiver
     * and update the display accordingly.
     */
    private Timer updateTimer;
    private TimerTask updateTask;

    /**
     * Map of all current/completed upload UID strings mapped to the views containing their
     * current status info
     */
    Map<String, View> uploadViews;

    /**
     * Takes no arguments. All state comes from the static UploadStateReceiver.
     */
    public static UploadStatusFragment create(Context context) {
        return (UploadStatusFragment)Fragment.instantiate(context, UploadStatusFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Recreated with every new view, so it only ever maps UIDs to cells inside the current
        // layout.
        uploadViews = new HashMap<>();

        // Fills the lists immediately instead of waiting for the first timer tick.
        updateUploads();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Polling starts in onResume and stops in onStop. setTimer cancels any previous timer
        // first, so repeated onResume calls never stack timers.
        setTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        cancelTimer();
    }

    private void setTimer() {
        cancelTimer();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                updateUploadsOnUI();
            }
        };
        updateTimer = new Timer();
        // First run has no delay, then one run every 2500 ms, always on the Timer's own background
        // thread.
        updateTimer.scheduleAtFixedRate(updateTask, 0, 2500);
    }

    /**
     * Called on timer task to trigger UI update of uploads from main UI thread
     */
    private void updateUploadsOnUI() {
        // Called on the timer thread. Once the fragment is detached there is no activity to post
        // to, so the timer shuts itself down.
        if(getActivity() == null) {
            // Parent activity not available, cancel timer & break
            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }

            if(updateTask != null) {
                updateTask.cancel();
                updateTask = null;
            }

            return;
        }

        // View changes must happen on the main thread, not the timer thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUploads();
            }
        });
    }

    private void cancelTimer() {
        if(updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    private void updateUploads() {
        // A posted update can arrive after the view is destroyed.
        if(getView() == null) return;

        ViewGroup uploadingContainer = (ViewGroup)getView().findViewById(R.id.upload_status_uploading_container);
        ViewGroup recentContainer = (ViewGroup)getView().findViewById(R.id.upload_status_recent_container);

        // Get list of existing uploads and sort them by timestamp
        List<UploadStateReceiver.VideoUploadInfo> infoList = UploadStateReceiver.getVideoUploads();
        // Collections.sort reorders the returned list in place, oldest timestamp first. New and
        // moved recent cells go on top, so the newest stays first.
        Collections.sort(infoList, new Comparator<UploadStateReceiver.VideoUploadInfo>() {
            @Override
            public int compare(UploadStateReceiver.VideoUploadInfo videoUploadInfo, UploadStateReceiver.VideoUploadInfo videoUploadInfo2) {
                return videoUploadInfo.timeStamp.compareTo(videoUploadInfo2.timeStamp);
            }
        });

        int uploading = 0;
        int completed = 0;

        for(final UploadStateReceiver.VideoUploadInfo info : infoList) {
            // An error counts as finished. Both errors and completed uploads belong in the
            // "recent" list.
            if(info.completed || info.error) {
                completed++;
            } else {
                uploading++;
            }

            // One cell per UID, created once and then updated in place on later passes.
            View infoView = uploadViews.get(info.UID);
            if(infoView == null) {
                // This is a newly added upload, add a cell view for it to the appropriate list
                if(info.completed || info.error) {
                    infoView = createViewForInfo(recentContainer, info);
                    recentContainer.addView(infoView, 0);
                    uploadViews.put(info.UID, infoView);
                } else {
                    infoView = createViewForInfo(uploadingContainer, info);
                    uploadingContainer.addView(infoView);
                    uploadViews.put(info.UID, infoView);
                }
            } else {
                // This is an existing upload, update the cell view for it
                updateCellViewForInfo(infoView, info);

                // If the cell is no longer an "uploading" cell but is in the uploading container,
                // move it over to the "recently uploaded" container
                if((info.completed || info.error) && uploadingContainer.indexOfChild(infoView) >= 0) {
                    uploadingContainer.removeView(infoView);
                    recentContainer.addView(infoView, 0);
                }
            }
        }

        // Update uploading number indicators next to titles
        ((TextView)getView().findViewById(R.id.upload_status_uploading_text)).setText("" + uploading);
        ((TextView)getView().findViewById(R.id.upload_status_recent_text)).setText("" + completed);
    }

    private View createViewForInfo(ViewGroup container, UploadStateReceiver.VideoUploadInfo info) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.upload_listitem, container, false);
        updateCellViewForInfo(view, info);

        return view;
    }

    private void updateCellViewForInfo(View view, final UploadStateReceiver.VideoUploadInfo info) {
        // Create the video thumbnail
        ImageView thumb = ((ImageView)view.findViewById(R.id.upload_list_thumb));
        // Decoded on the main thread, and only while the cell has no image yet. A missing file
        // leaves the thumbnail blank.
        if(thumb.getDrawable() == null && new File(info.fileName).exists()) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail((new File(info.fileName).getAbsolutePath()), MediaStore.Video.Thumbnails.MINI_KIND);
            if(bitmap != null) {
                thumb.setImageBitmap(bitmap);
            }
        }

        // Set filename
        ((TextView)view.findViewById(R.id.upload_listitem_title)).setText(new File(info.fileName).getName());

        // Formatter for the date of completed uploads
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");

        if(info.error) {
            // Upload error, display error message and let user tap to retry
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryUpload(info, view);
                }
            });

            String progressText;
            // The message reflects connectivity at the moment of this update, not the cause of the
            // failure.
            if(!isNetworkAvailable()) {
                progressText = "Network Error: Tap to retry";
            } else {
                progressText = "Upload Error: Tap to retry";
            }

            ((TextView)view.findViewById(R.id.upload_listitem_progress_text)).setText(progressText);
            ((TextView)view.findViewById(R.id.upload_listitem_progress_text)).setTextColor(getResources().getColor(android.R.color.holo_red_dark));

        } else if(info.completed) {
            // Completed upload, fill with color and display date uploaded
            view.setOnClickListener(null);

            ((TextView)view.findViewById(R.id.upload_listitem_progress_text)).setText(formatter.format(info.timeStamp));
            ((TextView)view.findViewById(R.id.upload_listitem_progress_text)).setTextColor(getResources().getColor(R.color.form_fill_foreground));

        } else {
            // Upload is still in progress, show percentage complete or "Processing" text
            view.setOnClickListener(null);

            String displayText = "Processing...";

            // Progress is a fraction. At or below 0 the upload is queued, and from 1 up it shows
            // "Processing...". In between it is truncated to a percentage, e.g. 0.257 gives "25%".
            if(info.progress <= 0) {
                displayText = "Queued for upload...";
            } else if(info.progress < 1) {
                displayText = (int)(info.progress * 100) + "%";
            }

            ((TextView)view.findViewById(R.id.upload_listitem_progress_text)).setText(displayText);
            ((TextView)view.findViewById(R.id.upload_listitem_progress_text)).setTextColor(getResources().getColor(R.color.form_fill_foreground));
        }
    }

    /**
     * Attempt to retry uploading a video file that failed upon the first try.
     *
     * @param info info about the video file to try and re-upload
     * @param view relevant cell view to update to reflect the new upload status
     */
    private void retryUpload(final UploadStateReceiver.VideoUploadInfo info, View view) {
        // Update the cell view to be moved to the uploading container
        ViewGroup container = (ViewGroup)getView().findViewById(R.id.upload_status_uploading_container);
        ViewGroup recent = (ViewGroup)getView().findViewById(R.id.upload_status_recent_container);

        // Moves the cell back to the top of the uploading list. If the info still reports an error
        // on the next poll, updateUploads moves it back to recent.
        if(recent.indexOfChild(view) >= 0) {
            recent.removeView(view);
            container.addView(view, 0);
        }

        // Reuses the same UID, so the existing map entry and cell keep tracking this upload.
        MediaUtils.startVideoUpload(getActivity(), info.fileName, info.campaign, info.fieldsJson, info.UID);

        // Also update the info in the static holder
        UploadStateReceiver.VideoUploadInfo newInfo = UploadStateReceiver.getInfoForUID(info.UID);
        updateCellViewForInfo(view, newInfo);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
