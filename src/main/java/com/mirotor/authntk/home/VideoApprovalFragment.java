/*
 * Plays back one video file, whose path arrives through the fragment arguments, so the user can
 * approve it, discard it, or pick an intro or outro clip to go with it. onViewCreated only
 * registers this fragment as the VideoView's prepared, error and completion listener and loads the
 * file. The playback, select, add-menu and seek bar controls are wired in onPrepared, so they do
 * nothing until the file has loaded. After that, a Handler reposts a runnable every 100 ms that
 * copies the playback position into the seek bar; a touch on the bar stops it and releasing the
 * bar restarts it. Each outcome is passed to the parent fragment, and only when that parent is a
 * HomeFragment.
 */
package com.mirotor.authntk.home;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Displayed after a recording is captured or chosen from existing videos. Gives the user
 * a preview to review his or her selection and then either start the upload or cancel.
 */
public class VideoApprovalFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String LOG_TAG = VideoApprovalFragment.class.getSimpleName();

    /**
     * Argument key for the video path. create stores it, and every other method reads it back from
     * getArguments instead of keeping it in a field.
     */
    private static final String VIDEO_PATH_KEY = "videoPath";

    /**
     * Both stay null until onPrepared runs. updateSeekBar and the seek bar listener check them, so
     * they do nothing before the video is prepared.
     */
    private Handler seekHandler;
    private Runnable seekTask;

    public VideoApprovalFragment() {
        // No-op Constructor
    }

    /**
     * Building the fragment through Fragment.instantiate with an arguments bundle lets the path be
     * restored along with the fragment.
     */
    public static VideoApprovalFragment create(Context context, String videoPath) {
        Bundle args = new Bundle();

        args.putString(VIDEO_PATH_KEY, videoPath);

        return (VideoApprovalFragment)Fragment.instantiate(context, VideoApprovalFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_approval, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.video_approval_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        VideoView videoView = (VideoView)view.findViewById(R.id.video_approval_player);

        String videoPath = getArguments().getString(VIDEO_PATH_KEY);
        // With a null path no listeners are set and nothing is loaded, so onPrepared never fires
        // and only the cancel button responds.
        if(videoPath != null) {
            videoView.setOnPreparedListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnCompletionListener(this);

            videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.i(LOG_TAG, "Successfully prepared video file: " + getArguments().getString(VIDEO_PATH_KEY));

        VideoView videoView = (VideoView)getView().findViewById(R.id.video_approval_player);
        if(videoView == null) return;

        videoView.setBackground(null);
        videoView.seekTo(0);

        getView().findViewById(R.id.video_approval_playback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        getView().findViewById(R.id.video_approval_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                approve();
            }
        });

        // Determine whether to allow user intro/outro and setup add vid buttons
        if(mediaPlayer.getDuration() >= (4 * 1000 * 60)) {
            // Video is at least 4 minutes long so don't allow intro/outro
            getView().findViewById(R.id.video_approval_add).setVisibility(View.GONE);
        } else {
            // Duration is in milliseconds, so the limit is 4 * 1000 * 60 = 240000. A clip of 3:59
            // (239000 ms) lands here, and the intro, outro and add listeners are attached only on
            // this branch.
            getView().findViewById(R.id.video_approval_add).setVisibility(View.VISIBLE);
            setupMenu();
        }

        SeekBar seekBar = (SeekBar)getView().findViewById(R.id.video_approval_seekbar);
        // The maximum is the duration in milliseconds, so a progress value is a playback position
        // and can go straight to seekTo.
        seekBar.setMax(videoView.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // No-op
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Removing the pending runnable while the user drags keeps the polling from moving
                // the thumb under their finger.
                if(seekHandler != null && seekTask != null) seekHandler.removeCallbacks(seekTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(seekHandler != null && seekTask != null) {
                    seekHandler.removeCallbacks(seekTask);

                    // The progress read on release is a position in milliseconds. Polling then
                    // resumes 100 ms later through updateSeekBar.
                    seekToPoint(seekBar.getProgress());

                    updateSeekBar();
                }
            }
        });

        seekHandler = new Handler();
        seekTask = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop for good once the fragment's view is
                // gone.
                if(getView() == null) return;

                VideoView videoView = (VideoView)getView().findViewById(R.id.video_approval_player);
                SeekBar seekBar = (SeekBar)getView().findViewById(R.id.video_approval_seekbar);

                if(seekBar == null || videoView == null) return;

                seekBar.setProgress(videoView.getCurrentPosition());
                seekBar.setMax(videoView.getDuration());

                // The runnable reposts itself, so once started it keeps running every 100 ms, even
                // while paused, until the view is gone or a seek touch removes it.
                seekHandler.postDelayed(this, 100);
            }
        };
    }

    private void updateSeekBar() {
        if(seekHandler == null || seekTask == null) return;

        // Each call queues another copy of seekTask. The removeCallbacks calls in the seek bar
        // listener drop every pending copy at once.
        seekHandler.postDelayed(seekTask, 100);
    }

    private void seekToPoint(int point) {
        VideoView videoView = (VideoView)getView().findViewById(R.id.video_approval_player);

        if(videoView != null) {
            videoView.seekTo(point);
        }
    }

    /**
     * Pauses only when the video is both playing and pausable, and only then switches the button
     * to the play icon. Otherwise nothing changes.
     */
    private void stopPlayback() {
        VideoView videoView = (VideoView)getView().findViewById(R.id.video_approval_player);

        if(videoView != null) {
            if(videoView.isPlaying() && videoView.canPause()) {
                videoView.pause();
                ((ImageView)getView().findViewById(R.id.video_approval_playback)).setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
            }
        }
    }

    private void setupMenu() {
        // Setup gestures for selecting intro/outro and the main add video button
        getView().findViewById(R.id.video_approval_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBumperVideo(false);
            }
        });

        getView().findViewById(R.id.video_approval_outro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBumperVideo(true);
            }
        });

        getView().findViewById(R.id.video_approval_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });
    }

    /**
     * false asks the parent for an intro and true for an outro. Either way the parent receives the
     * file at the stored path.
     */
    private void selectBumperVideo(boolean outro) {
        Fragment parent = getParentFragment();
        if(parent instanceof HomeFragment) {
            ((HomeFragment)parent).chooseIntroOutro(new File(getArguments().getString(VIDEO_PATH_KEY)), outro);
        }
    }

    private void toggleMenu() {
        View menuLayout = getView().findViewById(R.id.video_approval_add_container);

        // Only GONE counts as hidden, so a container that is INVISIBLE is treated as shown and
        // becomes GONE.
        if(menuLayout.getVisibility() == View.GONE) {
            menuLayout.setVisibility(View.VISIBLE);
        } else {
            menuLayout.setVisibility(View.GONE);
        }
    }

    private void togglePlayback() {
        VideoView videoView = (VideoView)getView().findViewById(R.id.video_approval_player);

        if(videoView != null) {
            // A video that is playing but cannot pause falls to the else branch, which calls start
            // again and shows the pause icon.
            if(videoView.isPlaying() && videoView.canPause()) {
                videoView.pause();
                ((ImageView)getView().findViewById(R.id.video_approval_playback)).setImageDrawable(getResources().getDrawable(R.drawable.play_button));
            } else {
                videoView.start();
                ((ImageView)getView().findViewById(R.id.video_approval_playback)).setImageDrawable(getResources().getDrawable(R.drawable.pause_button_playback));
            }

            // Every tap queues the position update, whether playback started or paused.
            updateSeekBar();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(LOG_TAG, "MediaPlayer encountered the following int error codes: " + what + ", " + extra);
        // Returning false reports the error as not handled, so VideoView's own error handling runs
        // after the log line.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback has reached end, update play button
        ((ImageView)getView().findViewById(R.id.video_approval_playback)).setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
    }

    private void approve() {
        String videoPath = getArguments().getString(VIDEO_PATH_KEY);
        // A path containing TEMP_PREFIX is copied to a new output file named after the current
        // time in milliseconds. The copy's path, not the temporary one, is what moves on.
        if(videoPath.contains(MediaUtils.TEMP_PREFIX)) {
            // Need to save video to external storage since it may have been deleted later if not
            File finalFile = MediaUtils.getOutputMediaFile("" + (new Date()).getTime());

            try {
                MediaUtils.copyFile(new File(videoPath), finalFile);

                // Reached only when the copy succeeds. On an IOException the partly written copy
                // is deleted and the fragment stays on screen.
                transitionAway(finalFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error copying temp media file to new file: " + e.getMessage());
                finalFile.delete();
            }
        } else {
            transitionAway(videoPath);
        }
    }

    private void transitionAway(String file) {
        Fragment parent = getParentFragment();
        if(parent instanceof HomeFragment) {
            ((HomeFragment)parent).transitionToFormFill(file);
        }
    }

    private void cancel() {
        String videoPath = getArguments().getString(VIDEO_PATH_KEY);
        // Paths without TEMP_PREFIX are never deleted here, so the user's own file is left alone
        // while a temporary recording is removed before leaving.
        if(videoPath != null && videoPath.contains(MediaUtils.TEMP_PREFIX)) {
            // Only need to delete file if it was recorded, not chosen from existing list
            new File(videoPath).delete();
        }

        Fragment parent = getParentFragment();
        if(parent instanceof HomeFragment) {
            ((HomeFragment)parent).transitionToCampaignLanding();
        }
    }

}
