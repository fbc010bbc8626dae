package com.mirotor.authntk.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.mirotor.authntk.authentication.AuthUtils;
import com.mirotor.authntk.structures.Campaign;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 *
 * This utility class provides various file-related helper functions, such as getting a new output
 * filename for recording, or scanning a directory for video files, or merging an array of files.
 *
 */
public class MediaUtils {

    /**
     * Any file whose name contains this text counts as a temp file. Gallery scans skip it, and
     * mergeIntro/mergeOutro write their result back only when the original's name contains it.
     */
    public static final String TEMP_PREFIX = "CURRENT_RECORDING";

    private static final String LOG_TAG = MediaUtils.class.getSimpleName();

    private static final String STORAGE_DIRECTORY = "Authntk2.0";

    /**
     * Gets the temp file where a video recording part should be saved.
     * @param temp_prefix The "category" of current temp file we are acting upon, e.g. TEMP_PREFIX
     * @param part_num The part number of the recording
     * @return A temporary file that we should save our current video recording to
     */
    public static File getTempOutputMediaFile(String temp_prefix, int part_num) {
        // Part 0 maps to Movies/Authntk2.0/CURRENT_RECORDING_0.mp4; the underscore form is what
        // clearTempFiles looks for.
        return getOutputMediaFile(temp_prefix + "_" + part_num);
    }

    /**
     * Gets the "upload" file where a video for uploading is saved. This is just the UPLOAD version
     * of the video, i.e. with the intro and/or outro already appended to it.
     * @return A temporary file that we should use when assembling a final upload video file
     */
    public static File getTempUploadFile() {
        // Every call returns the same UPLOADED.mp4 path, so whatever writes to it replaces the
        // previous upload file.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                STORAGE_DIRECTORY);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e(LOG_TAG, "Unable to create media storage directory!");
                return null;
            }
        }

        // Create a media file name
        return new File(mediaStorageDir.getPath() + File.separator + "UPLOADED.mp4");
    }

    /**
     * This returns a list of files that are saved as videos. The location is sorted so that the
     * last recording is first, i.e. most recently modified file first.
     * If optional params desired_width and desired_height are > 0, this is the criteria on which
     * files are selected for inclusion in the final list.
     * @param desired_width Width of requested videos
     * @param desired_height Height of requested videos
     * @return A list of files meeting selection criteria
     */
    public static List<File> getAllVideoFiles(int desired_width, int desired_height) {
        // Get the files in the Movies directory first
        List<File> all_videos = new ArrayList<>();
        try {
            // The scan is recursive, so this also covers the app's own Authntk2.0 folder; its temp
            // parts are dropped by the name filter.
            File movieDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "");
            if (movieDirectory.exists() && movieDirectory.isDirectory()) {
                List<File> movie_videos = getAllVideosInDirectory(movieDirectory, desired_width, desired_height);
                if (movie_videos != null) {
                    all_videos.addAll(movie_videos);
                }
            }
        }
        catch (SecurityException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        // Get the files in the DCIM directory
        try {
            File dcimDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "");
            if (dcimDirectory.exists() && dcimDirectory.isDirectory()) {
                List<File> dcim_videos = getAllVideosInDirectory(dcimDirectory, desired_width, desired_height);
                if (dcim_videos != null) {
                    all_videos.addAll(dcim_videos);
                }
            }
        }
        catch (SecurityException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        // Get rid of items with last modified of 0
        ListIterator<File> iterator = all_videos.listIterator();
        // File.lastModified() returns 0 for a file that no longer exists or cannot be read, so
        // such entries are dropped before sorting.
        while (iterator.hasNext()) {
            File curr_file = iterator.next();
            if (curr_file.lastModified() == 0) {
                iterator.remove();
            }
        }

        // Sort so newest recordings are first
        Collections.sort(all_videos, new Comparator<File>() {
            // Returns a value greater than 0 if rhs parameter is greater than lhs
            @Override
            public int compare(File lhs, File rhs) {
                // Reversed arguments give newest first. Long.compare avoids the overflow that
                // casting a long difference to int could cause.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });

        return all_videos;
    }

    /**
     * Finds all videos in the given root directory. If desired width and height are each > 0,
     * we will ONLY return videos matching both of those specific dimensions. Otherwise, we will
     * just return all found videos for which the width is > the height (i.e. only landscape).
     * @param root The root directory to search
     * @param desired_width The desired width value of all videos returned, ONLY if > 0
     * @param desired_height The desired height value of all videos returned, ONLY if > 0
     * @return A list of java.io.File objects corresponding to all videos within the root directory
     */
    private static List<File> getAllVideosInDirectory(File root, int desired_width,
                                                      int desired_height) {
        // The result is null for a null root, a missing root or a non-.mp4 file, and an empty list
        // for a directory that cannot be listed; callers check for null before addAll.
        if (root == null) {
            return null;
        }

        try {
            if (!root.exists()) {
                return null;
            }
        }
        catch (SecurityException e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }

        ArrayList<File> inFiles = new ArrayList<>();

        // If it's not a directory, just append this file if it's a video
        if (!root.isDirectory()) {
            // The suffix check is case-sensitive, so a name ending in ".MP4" is not picked up.
            if (root.getName().endsWith(".mp4")) {
                inFiles.add(root);
                return inFiles;
            }
            else {
                return null;
            }
        }

        File[] children;
        try {
            children = root.listFiles();
        }
        catch (SecurityException e) {
            Log.e(LOG_TAG, e.getMessage());
            return inFiles;
        }

        // The directory could not be listed
        if (children == null) {
            return inFiles;
        }

        // Look through each file inside the directory to see if it meets criteria
        for (File file : children) {
            try {
                if (file.isDirectory()) {
                    // Recursion depth follows the directory nesting; each level merges its results
                    // into this list.
                    List<File> list = getAllVideosInDirectory(file, desired_width, desired_height);
                    if (list != null) {
                        inFiles.addAll(list);
                    }
                } else if (file.getName().endsWith(".mp4") && !file.getName().contains(MediaUtils.TEMP_PREFIX)) { // Not a temporary file
                    // The result is null when the file cannot be opened; any single missing value
                    // comes back as -1 instead.
                    int[] width_height_rotation = MediaUtils.getWidthHeightAndRotation(file);

                    // If desired width and height aren't provided, we only want upright landscape .mp4 files
                    if (width_height_rotation == null || desired_width <= 0 || desired_height <= 0) {
                        // Unreadable files fall into this branch even when dimensions were
                        // requested, and nothing is added for them.
                        if (width_height_rotation != null) {
                            boolean is_landscape = width_height_rotation[0] > width_height_rotation[1];
                            // Rotation 0 or 180 counts as upright; 90 or 270 does not. A missing
                            // rotation reads as -1, and -1 % 180 is -1, so such files are
                            // excluded.
                            boolean is_upright = width_height_rotation[2] % 180 == 0;
                            if (is_landscape && is_upright) {
                                inFiles.add(file);
                            }
                        }
                    } else {
                        // Both sizes must match exactly and are compared as stored. A 1920x1080
                        // file with rotation 90 matches 1920x1080 here, but the upright check then
                        // rejects it.
                        boolean is_desired_width = desired_width == width_height_rotation[0];
                        boolean is_desired_height = desired_height == width_height_rotation[1];
                        boolean is_upright = width_height_rotation[2] % 180 == 0;
                        if (is_desired_width && is_desired_height && is_upright) {
                            inFiles.add(file);
                        }
                    }
                }
            }
            catch (SecurityException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return inFiles;
    }

    /**
     * Gets the desired video output .mp4 File with the given name
     * @return A video File handle in the app's storage directory under Movies, or null if that
     *         directory cannot be created
     */
    public static File getOutputMediaFile(String filename){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                STORAGE_DIRECTORY);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e(LOG_TAG, "Unable to create media storage directory!");
                return null;
            }
        }

        // Create a media file name
        return new File(mediaStorageDir.getPath() + File.separator + filename + ".mp4");
    }

    /**
     * Deletes all current temp files, called when new recording starts. This is done in preparation
     * of recording a new file.
     */
    public static void clearTempFiles() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                STORAGE_DIRECTORY);

        // Clear out all the files if they exist
        boolean done_purging = false;
        // Deletion stops at the first missing index, so only a run of parts starting at 0 is
        // removed. With _0 and _2 on disk, _2 stays; CURRENT_RECORDING9999.mp4 is never touched.
        int i = 0;
        while (!done_purging) {
            File file = new File(mediaStorageDir.getPath() + File.separator + MediaUtils.TEMP_PREFIX + "_" + i + ".mp4");
            if (file.exists()) {
                file.delete();
                Log.i(LOG_TAG, "clearTempFiles: cleared file " + file.getName());
            }
            else {
                Log.i(LOG_TAG, "clearTempFiles: ending purge: no such file " + file.getName());
                done_purging = true;
            }
            i++;
        }
    }

    /**
     * onMergeSuccess receives the merged video: a recording's own file, with the merged content
     * copied over it, or for any other original the file the merge wrote.
     */
    public interface OnMergeResult {
        void onMergeSuccess(File original);
        void onMergeError();
    }

    /**
     * Merges the given intro file to the start of the given original video file. A recording's file
     * is then set to that of the merged file if everything was successful; any other original is
     * left as it is.
     * @param context The calling context, used to get a handle to FFMPEG
     * @param intro_file The intro file with which to start the original video
     * @param original_file The original video
     * @param onMergeResult What to do on success or error
     * @return The file the merged video is written to
     */
    public static File mergeIntro(final Context context, File intro_file, final File original_file,
                                  final OnMergeResult onMergeResult) {
        // Create the array of files with which to start
        final List<String> files = new ArrayList<>();
        files.add(intro_file.getAbsolutePath());
        files.add(original_file.getAbsolutePath());

        // Get the temp file name to combine
        final File temp_output_file;
        if (original_file.getName().contains(MediaUtils.TEMP_PREFIX)) {
            // Appending 9999 with no underscore gives CURRENT_RECORDING9999, a name that cannot be
            // a part file. The merge output therefore never overwrites one of its own inputs.
            temp_output_file = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX + 9999);
        }
        else {
            temp_output_file = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX);
        }

        // Our callbacks on passing/fail of merge action. If performed on a temp file, the merged
        // result is copied back over the original; either way the success callback is called,
        // unless that copy fails
        Runnable on_success = new Runnable() {
            @Override
            public void run() {
                // A temp-named original gets the result copied back and is handed on. Any other
                // original is left as it is and the returned file, which holds the merged video,
                // is handed on. A copy failure is logged and reported as a merge error.
                if (original_file.getName().contains(MediaUtils.TEMP_PREFIX)) {
                    try {
                        copyFile(temp_output_file, original_file);
                        temp_output_file.delete();
                        onMergeResult.onMergeSuccess(original_file);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        onMergeResult.onMergeError();
                    }
                } else {
                    onMergeResult.onMergeSuccess(temp_output_file);
                }
            }
        };
        Runnable on_error = new Runnable() {
            @Override
            public void run() {
                onMergeResult.onMergeError();
            }
        };

        // FFmpeg re-encodes through a concat filter; mergeFiles only appends tracks, so there its
        // inputs need matching encoding.
        if (FFmpeg.getInstance(context).isSupported()) {
            mergeFilesUsingFFMPEG(context, files, temp_output_file.getAbsolutePath(),
                    on_success, on_error);
        }
        else {
            mergeFiles(files, temp_output_file.getAbsolutePath(), on_success, on_error);
        }

        // The merge is still running when this returns; the file is complete only once a callback
        // fires.
        return temp_output_file;
    }

    /**
     * Merges the given outro file to the end of the given original video file. A recording's file
     * is then set to that of the merged file if everything was successful; any other original is
     * left as it is.
     * @param context The calling context, used to get a handle to FFMPEG
     * @param outro_file The outro file with which to end the original video
     * @param original_file The original video
     * @param onMergeResult What to do on success or error
     * @return The file the merged video is written to
     */
    public static File mergeOutro(final Context context, File outro_file, final File original_file,
                                  final OnMergeResult onMergeResult) {
        // Create the array of files with which to start
        final List<String> files = new ArrayList<>();
        // The original comes first and the outro second; list order is playback order in both
        // merge paths.
        files.add(original_file.getAbsolutePath());
        files.add(outro_file.getAbsolutePath());

        // Get the temp file name to combine
        final File temp_output_file;
        if (original_file.getName().contains(MediaUtils.TEMP_PREFIX)) {
            temp_output_file = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX + 9999);
        }
        else {
            temp_output_file = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX);
        }

        // Our callbacks on passing/fail of merge action
        Runnable on_success = new Runnable() {
            @Override
            public void run() {
                if (original_file.getName().contains(MediaUtils.TEMP_PREFIX)) {
                    try {
                        copyFile(temp_output_file, original_file);
                        temp_output_file.delete();
                        onMergeResult.onMergeSuccess(original_file);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        onMergeResult.onMergeError();
                    }
                } else {
                    onMergeResult.onMergeSuccess(temp_output_file);
                }
            }
        };
        Runnable on_error = new Runnable() {
            @Override
            public void run() {
                onMergeResult.onMergeError();
            }
        };

        if (FFmpeg.getInstance(context).isSupported()) {
            mergeFilesUsingFFMPEG(context, files, temp_output_file.getAbsolutePath(),
                    on_success, on_error);
        }
        else {
            mergeFiles(files, temp_output_file.getAbsolutePath(), on_success, on_error);
        }

        return temp_output_file;
    }

    /**
     * Merges all temp files we created starting at the TEMP_PREFIX_0, TEMP_PREFIX_1, etc. files
     * and saving the merged file to the given name.
     * @param context The calling context, used to get a handle to FFMPEG
     * @param part_count The number of parts to merge
     * @param output_filename The full output file path
     * @param on_success Runnable on success. When parts are merged, they are deleted before this runs
     * @param on_error Runnable on error.
     */
    public static boolean mergeTempFiles(final Context context, int part_count,
                                         final String output_filename, final Runnable on_success,
                                         final Runnable on_error) {
        // This path runs on_success on the calling thread before returning. Unlike the multi-part
        // path, it leaves part 0 on disk.
        if (part_count == 1) {   // Only one part means we can just copy it and be done with it
            try {
                File input_file = getTempOutputMediaFile(MediaUtils.TEMP_PREFIX, 0);
                File outputFile = new File(output_filename);
                copyFile(input_file, outputFile);
                on_success.run();
                return true;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error copying single temp file: " + e.getMessage());
                on_error.run();
                return false;
            }
        }

        // Create the array of files with which to start
        final List<String> files = new ArrayList<>();
        // Parts 0 to part_count-1 must all exist; a missing one makes the merge report an error.
        for (int i = 0; i < part_count; i++) {
            files.add(getTempOutputMediaFile(MediaUtils.TEMP_PREFIX, i).toString());
        }

        // Combine files using FFMPEG if it is supported
        if (FFmpeg.getInstance(context).isSupported()) {
            mergeFilesUsingFFMPEG(context, files, output_filename, new Runnable() {
                @Override
                public void run() {
                    // If we were successful, delete all temp files now that we are done
                    for (String file_path : files) {
                        // Parts are deleted before on_success, as the javadoc states, so
                        // on_success must not read them.
                        File file = new File(file_path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    on_success.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    on_error.run();
                }
            });
        }
        // Manually coded FILE merging
        else {
            mergeFiles(files, output_filename, new Runnable() {
                @Override
                public void run() {
                    // If we were successful, delete all temp files now that we are done
                    for (String file_path : files) {
                        File file = new File(file_path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    on_success.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    on_error.run();
                }
            });
        }
        // true only means the merge was started; the outcome arrives through on_success or
        // on_error.
        return true;
    }

    /**
     * FFMPEG implementation that merges the given array of files
     * @param context The calling context, used to get a handle to FFMPEG
     * @param input_names The array of full paths to input files
     * @param output_name The full path to the output file
     * @param on_success Runnable on success.
     * @param on_error Runnable on error.
     * @return Always false; the result is reported through the callbacks
     */
    public static boolean mergeFilesUsingFFMPEG(Context context, List<String> input_names,
                                                String output_name, final Runnable on_success,
                                                final Runnable on_error) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        // execute runs asynchronously, so the handler may fire after this method has returned.
        ffmpeg.execute(getFFMPEGCommand(input_names, output_name), new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                Log.d(LOG_TAG, "FFMPEG SUCCESS: " + message);
                on_success.run();
            }

            @Override public void onProgress(String message) {
                Log.d(LOG_TAG, "FFMPEG PROGRESS: " + message);
            }
            @Override public void onFailure(String message) {
                Log.d(LOG_TAG, "FFMPEG FAILURE: " + message);
                on_error.run();
            }
            @Override
            public void onStart() {
                Log.d(LOG_TAG, "FFMPEG STARTED");
            }
            @Override
            public void onFinish() {
                Log.d(LOG_TAG, "FFMPEG FINISHED");
            }
        });

        // The return value carries no result; only the callbacks report the outcome.
        return false;
    }

    /**
     * Generates the FFMPEG command to copy (fast!) the many files to one bigger file, as long as
     * they match. Might run into compatibility issues if they don't, such as on different devices.
     * @param input_names Full paths to the input files
     * @param output_name Full path to the output file
     * @return The string array with the commands to pass to FFMPEG
     */
    private static String[] getFastFFMPEGCommand(List<String> input_names, String output_name) {
        List<String> commands = new ArrayList<>();
        // Always overwrite any existing file
        commands.add("-y");

        // They are already uniformly encoded, so concatenate is good
        String input_files_arg = input_names.get(0);
        // Inputs are joined with '|' for the concat protocol, e.g. a.mp4 and b.mp4 become
        // "concat:a.mp4|b.mp4". The list must not be empty, because get(0) is read first.
        for (int i = 1; i < input_names.size(); i++) {
            input_files_arg += "|" + input_names.get(i);
        }
        commands.add("-i");
        // The concat protocol joins raw bytes with "-codec copy", so it only gives a valid result
        // when every input has identical encoding.
        commands.add("concat:" + input_files_arg);

        // Copy it
        commands.add("-codec");
        commands.add("copy");
        commands.add(output_name);

        // Convert to array and return
        String full_cmd = "";
        for (String cmd : commands) {
            full_cmd += cmd + " ";
        }
        Log.d(LOG_TAG, "Generated FFMPEG command: " + full_cmd);

        return commands.toArray(new String[commands.size()]);
    }

    /**
     * Gets the FFMPEG command that should be run to merge the given input names to the output name
     * @param input_names An arraylist of full paths to input mp4 video files
     * @param output_name The desired full output file path
     * @return The string array with instructions for concatenating files into output
     */
    private static String[] getFFMPEGCommand(List<String> input_names, String output_name) {
        List<String> commands = new ArrayList<>();
        String filter_complex_concats = "";
        for (int i = 0; i < input_names.size(); i++) {
            commands.add("-i");
            commands.add(input_names.get(i));
            // For two inputs the filter reads "[0:0] [0:1][1:0] [1:1] concat=n=2:v=1:a=1 [v] [a]".
            // Every input must therefore carry video as stream 0 and audio as stream 1.
            filter_complex_concats += "[" + i + ":0] [" + i + ":1]";
        }
        filter_complex_concats += " concat=n=" + input_names.size() + ":v=1:a=1 [v] [a]";
        // -y lets FFmpeg overwrite an existing output file instead of stopping to ask.
        commands.add("-y");
        commands.add("-safe");
        commands.add("0");
        commands.add("-filter_complex");
        commands.add(filter_complex_concats);
        commands.add("-map");
        commands.add("[v]");
        commands.add("-map");
        commands.add("[a]");
        commands.add("-preset");
        // The filter re-encodes the video, and the ultrafast preset trades file size for encoding
        // speed on the device.
        commands.add("ultrafast");
        commands.add(output_name);

        String full_cmd = "";
        for (String cmd : commands) {
            full_cmd += cmd + " ";
        }
        Log.d(LOG_TAG, "Generated FFMPEG command: " + full_cmd);

        return commands.toArray(new String[commands.size()]);
    }

    /**
     * Our own implementation of merging input names into one output file
     * @param filenames ALL FILES REQUIRED MUST already be set here, this will not add temp
     *                  prefixed files to the list.
     * @param output Output filename, full path
     * @return Always true; the result is reported through the callbacks
     */
    public static boolean mergeFiles(final List<String> filenames, final String output,
                                     final Runnable on_success, final Runnable on_error) {
        AsyncUtils.performAsyncTask(new AsyncUtils.OnBackground() {
            @Override public Object trigger(final AsyncTask task) {
                try {
                    List<Movie> movies = new ArrayList<>();

                    for (String filename : filenames) {
                        // MovieCreator.build throws IOException for an unreadable input, which
                        // ends in on_error with nothing written.
                        movies.add(MovieCreator.build(filename));
                    }

                    List<Track> videoTracks = new LinkedList<>();
                    List<Track> audioTracks = new LinkedList<>();

                    for (Movie m : movies) {
                        for (Track t : m.getTracks()) {
                            Log.d(LOG_TAG, "Processing track " + t.toString() + " with handler type " + t.getHandler());
                            // "soun" and "vide" are the MP4 handler types for audio and video;
                            // tracks of any other type are dropped from the output.
                            if (t.getHandler().equals("soun")) {
                                Log.d(LOG_TAG, "---Found audio track " + t.toString());
                                audioTracks.add(t);
                            }
                            else if (t.getHandler().equals("vide")) {
                                Log.d(LOG_TAG, "---Found video track " + t.toString() + " (" + t.getTrackMetaData().getWidth() + "x" + t.getTrackMetaData().getHeight() + ") " + t.getTrackMetaData().getMatrix().toString());
                                videoTracks.add(t);
                            }
                        }
                    }

                    Movie result = new Movie();

                    if (videoTracks.size() > 0) {
                        Log.d(LOG_TAG, "Adding " + videoTracks.size() + " video tracks to new movie");
                        // AppendTrack plays its tracks in array order, which follows the filenames
                        // order, so the inputs are joined in the order given.
                        result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                    }

                    if (audioTracks.size() > 0) {
                        Log.d(LOG_TAG, "Adding " + audioTracks.size() + " audio tracks to new movie");
                        result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                    }

                    for (Track t : result.getTracks()) {
                        Log.d(LOG_TAG, "Output movie has track with handler " + t.getHandler());
                        if (t.getHandler().equals("vide")) {
                            Log.d(LOG_TAG, "---More info for output video track: " + t.getTrackMetaData().getWidth() + "x" + t.getTrackMetaData().getHeight() + t.getTrackMetaData().getMatrix());
                        }
                    }

                    Container out = new DefaultMp4Builder().build(result);

                    // FileOutputStream truncates the output path, so nothing of an earlier file
                    // stays after the built container. The channel is closed on failure too.
                    try (FileChannel fc = new FileOutputStream(output).getChannel()) {
                        out.writeContainer(fc);
                    }

                    // This Boolean is the input the completion callback casts to choose between
                    // on_success and on_error.
                    return true;
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "Error merging media files: " + e.getMessage());
                    return false;
                }
            }
        }, new AsyncUtils.OnCompletion() {
            @Override public void trigger(final AsyncTask task, final Object input) {
                if ((Boolean) input) {
                    on_success.run();
                }
                else {
                    on_error.run();
                }
            }
        });

        return true;
    }

    /**
     * Gets the input mp4 file's absolute width, height, and rotation (in that order)
     * @param input_file The input file
     * @return An array of 3 ints with the width, height, and rotation respectively, or null if
     *         the file cannot be read
     */
    public static int[] getWidthHeightAndRotation(File input_file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // setDataSource throws a RuntimeException (e.g. IllegalArgumentException) for a path
            // it cannot open; that is reported as null.
            retriever.setDataSource(input_file.getAbsolutePath());
        } catch (RuntimeException e) {
            releaseRetriever(retriever);
            return null;
        }

        // Get all three of these values, necessary for result
        int width = safeStringToInt(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = safeStringToInt(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotation = safeStringToInt(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

        // The retriever is released only after all three values have been read.
        releaseRetriever(retriever);

        return new int[] { width, height, rotation };
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error releasing retriever: " + e.getMessage());
        }
    }

    /**
     * Convenience method to safely convert the input string to an integer, returning -1 on error
     * @param input The string to parse
     * @return The parsed integer, or -1 on error
     */
    private static int safeStringToInt(String input) {
        // -1 marks a missing or non-numeric value: "90" gives 90, while null or "abc" gives -1.
        int result = -1;
        if (input != null) {
            try {
                result = Integer.valueOf(input);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing integer from " + input);
            }
        }
        return result;
    }

    /**
     * Copies the source file to the destination
     * @param src Source file
     * @param dst Destination file
     * @throws IOException in case the source file does not exist, or the destination cannot be written
     */
    public static void copyFile(File src, File dst) throws IOException {
        // FileOutputStream truncates dst, so the copy fully replaces any earlier content of the
        // destination.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the buffer is 1024 bytes, so the file is copied in
            // chunks of at most that size.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Registers the upload and starts a VideoUploadService to upload the given file
     * @param context The context with which to launch the service and get the user's ID token
     * @param file_path The full path to the mp4 video to upload
     * @param campaign The campaign from which this video came
     * @param json_form_data The JSON formatted string of the form data to fill into the upload api
     * @param uid If not null, this value represents the original UID of the Upload file. You already
     *            added this UID to the active uploads in UploadStateReceiver if so.
     */
    public static void startVideoUpload(Context context, String file_path, Campaign campaign,
                                        String json_form_data, String uid) {
        // If we get a null UID, then this is a new upload, so we need to add an entry to the local
        // table and then update that entry being used in the service.
        if (uid == null) {
            Date start_date = new Date();
            // A new UID joins the date text, campaign id and path, e.g.
            // "<date>---42---/storage/.../x.mp4".
            uid = start_date.toString() + "---" + campaign.id + "---" + file_path;
            // The entry must exist before updateInfoForUID below, which edits the entry stored
            // under this UID.
            UploadStateReceiver.addUploadInfo(uid, file_path, start_date, campaign);
        }
        // Otherwise the entry was already created, just update that entry we already have access to
        UploadStateReceiver.updateInfoForUID(uid, false, 0f, false, null, json_form_data);

        // Start the upload service
        Intent intent = new Intent(context, VideoUploadService.class);
        intent.putExtra(VideoUploadService.VIDEO_FILE_PATH_KEY, file_path);
        intent.putExtra(VideoUploadService.CAMPAIGN_ID_KEY, campaign.id);
        intent.putExtra(VideoUploadService.UID_KEY, uid);
        intent.putExtra(VideoUploadService.JSON_FORM_DATA_KEY, json_form_data);
        // The ID token is read once, when the upload starts, and passed to the service with the
        // intent.
        intent.putExtra(VideoUploadService.ID_TOKEN_KEY, AuthUtils.getIdToken(context));
        context.startService(intent);
    }
}
