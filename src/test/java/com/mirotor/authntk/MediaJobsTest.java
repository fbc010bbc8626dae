/*
 * Robolectric tests of the video path: recording parts, merging them, choosing a stored video,
 * approving it, adding an intro or outro, and filling the upload form. Every test starts on the
 * landing as the demo user. Real MP4 files are made by running ffmpeg, and lengths are read back
 * with ffprobe; both must be on the PATH. The shadow media retriever reports only metadata
 * registered through describe. The approval player is marked prepared by hand through prepared.
 * Files go to external storage paths from Environment and MediaUtils, so tests reuse the same temp
 * and output names.
 */
package com.mirotor.authntk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirotor.authntk.camera.RecordingActivity;
import com.mirotor.authntk.home.FormFillFragment;
import com.mirotor.authntk.home.MainHomeFragment;
import com.mirotor.authntk.home.UploadChooserFragment;
import com.mirotor.authntk.home.UploadStatusFragment;
import com.mirotor.authntk.home.VideoApprovalFragment;
import com.mirotor.authntk.utils.APIUtils;
import com.mirotor.authntk.utils.MediaUtils;
import com.mirotor.authntk.utils.VideoUploadService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private RootActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.grantStorage();
        // Each test begins on the landing, where the current campaign allows 30 s of video.
        activity = Host.logInToLanding();
    }

    /** A real landscape video with sound, as a camera or another app would leave it. */
    private static File video(File file, int width, int height, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        // A generated test picture at 15 fps plus a sine tone is encoded as H.264 and AAC.
        // -shortest ends the file with the shorter stream, so a 2 s call gives about 2 s. A
        // nonzero exit fails the test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=15:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                file.getAbsolutePath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // Rotation 0 with the given size makes the file read as upright landscape to the app.
        describe(file, width, height, 0);
        return file;
    }

    /** What the phone's media retriever would read from the file. */
    private static void describe(File file, int width, int height, int rotation) {
        String path = file.getAbsolutePath();
        // Values are stored as strings per path and key, and only registered keys are answered.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
    }

    private static double seconds(File file) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()).start();
        // ffprobe prints the container duration as a bare number, for example "3.000000", which
        // parses to 3.0.
        String out = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        return Double.parseDouble(out);
    }

    private static File movies(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
    }

    private static File part(int index) {
        // This is the path of numbered temp part index that a recording leaves.
        return MediaUtils.getTempOutputMediaFile(MediaUtils.TEMP_PREFIX, index);
    }

    /** The phone's cameras, back and front, and the user's leave to use them and the microphone. */
    private static void cameras() {
        // The camera and microphone permissions, both camera features and back and front
        // CameraInfo with orientation 90 are set up. Each camera is opened only to list two video
        // sizes in its parameters, and released so the recording activity can open it.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
            Camera camera = Camera.open(facing);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("video-size-values", "1920x1080,1280x720");
            camera.setParameters(parameters);
            camera.release();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the posted work and the fragment transactions the click started.
        Host.idle();
    }

    /** The phone's player has loaded the video of the approval screen. */
    private void prepared(int durationMs) throws IOException {
        MediaPlayer player = new MediaPlayer();
        // ShadowMediaPlayer must know the data source's duration before prepare. The VideoView's
        // listener is then called directly, as if the approval video had loaded with durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("prepared"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        player.setDataSource("prepared");
        player.prepare();
        shadowOf((VideoView) activity.findViewById(R.id.video_approval_player)).getOnPreparedListener().onPrepared(player);
    }

    private String approvedPath() {
        // videoPath is the argument naming the file the approval screen plays.
        return ((VideoApprovalFragment) Host.homeContent(activity)).getArguments().getString("videoPath");
    }

    private void approve(File file, int durationMs) throws Exception {
        activity.switchToHomeFragment(file);
        Host.waitFor("the approval", () -> Host.homeContent(activity) instanceof VideoApprovalFragment);
        prepared(durationMs);
    }

    private static int drawable(View image) {
        // This gives the resource id the image's drawable was created from, so icon swaps can be
        // compared.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private GridView chooserGrid() throws Exception {
        // The chooser scans in the background, so the wait lasts until its grid has an adapter.
        Host.waitFor("the chooser's videos", () -> Host.homeContent(activity) instanceof UploadChooserFragment
                && ((GridView) activity.findViewById(R.id.upload_grid)).getAdapter() != null);
        return (GridView) activity.findViewById(R.id.upload_grid);
    }

    /** Asks for an intro or outro on the approval screen and waits for the chooser. */
    private GridView chooseBumper(int button) throws Exception {
        click(R.id.video_approval_add);
        click(button);
        return chooserGrid();
    }

    private void choose(GridView grid, int position) {
        // The item is checked first, since the select button acts on the grid's checked item.
        grid.setItemChecked(position, true);
        click(R.id.upload_chooser_select);
    }

    @Test
    public void recordedPartsAreMergedAndApproved() throws Exception {
        click(R.id.home_landing_record);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request's maxTime is the current campaign's 30 s limit.
        assertEquals(30, request.getIntExtra("maxTime", 0));

        cameras();
        // The cameras are set up before the recording activity is built from the captured request.
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class, request).setup().get();
        // The countdown starts at the full limit.
        assertEquals("30", ((TextView) recording.findViewById(R.id.recording_timer)).getText().toString());
        recording.findViewById(R.id.recording_flip_button).performClick();
        // The flip button opens the front camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        for (int i = 0; i < 2; i++) {
            recording.findViewById(R.id.recording_record_button).performClick();
            assertEquals(R.drawable.pause_icon, drawable(recording.findViewById(R.id.recording_record_button)));
            // The part the recorder would have written is made while recording is on. Part i lasts
            // i + 1 seconds, so the two parts total 3 s.
            video(part(i), 320, 180, i + 1);
            recording.findViewById(R.id.recording_record_button).performClick();
        }
        recording.findViewById(R.id.recording_done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recording).getResultCode());
        // The result reports the number of parts recorded.
        assertEquals(2, shadowOf(recording).getResultIntent().getIntExtra("parts", 0));

        // The result is handed back to the root activity as the camera screen would return it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(recording).getResultIntent());
        Host.waitFor("the approval", () -> Host.homeContent(activity) instanceof VideoApprovalFragment);

        File merged = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX);
        assertEquals(merged.getAbsolutePath(), approvedPath());
        // 1 s + 2 s merge to about 3 s within 0.2 s, and the parts are deleted afterwards.
        assertEquals(3.0, seconds(merged), 0.2);
        assertFalse(part(0).exists() || part(1).exists());
    }

    @Test
    public void recordingEndsWhenTimeRunsOut() throws Exception {
        cameras();
        Intent request = new Intent(activity, RecordingActivity.class).putExtra("maxTime", 1);
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class, request).setup().get();

        recording.findViewById(R.id.recording_record_button).performClick();
        // Recording starts with a 1 s limit, and the activity is expected to finish on its own
        // when the timer reaches 0.
        Host.waitFor("the end of the time", recording::isFinishing);

        assertEquals("0", ((TextView) recording.findViewById(R.id.recording_timer)).getText().toString());
        // The running part counts even though stop was never pressed.
        assertEquals(1, shadowOf(recording).getResultIntent().getIntExtra("parts", 0));
    }

    @Test
    public void dismissedCameraPromptOpensNoCamera() throws Exception {
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        // The camera feature exists but no permission is granted. Empty arrays answer the request
        // as a dismissed prompt, and the record button gets no listener.
        recording.onRequestPermissionsResult(shadowOf(recording).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertFalse(recording.findViewById(R.id.recording_record_button).hasOnClickListeners());
    }

    @Test
    public void recordingErrorIsShown() throws Exception {
        click(R.id.home_landing_record);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled result carrying an error shows a dialog and keeps the landing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("error", "No camera"));

        assertTrue(Host.dialog().contains("Error during recording"));
        assertTrue(Host.homeContent(activity) instanceof MainHomeFragment);
    }

    @Test
    public void mergesJoinInOrderAndReportMissingParts() throws Exception {
        File one = video(part(0), 320, 180, 1);
        File two = video(movies("two.mp4"), 320, 180, 2);
        File out = movies("joined.mp4");
        // 2 << 20 is 2,097,152 bytes. Filling the output first means the size check shows the
        // merge replaced it.
        byte[] earlier = new byte[2 << 20];
        Files.write(out.toPath(), earlier);
        AtomicReference<String> result = new AtomicReference<>();

        // The inputs are joined in list order and exactly one callback is run: 1 s + 2 s gives
        // about 3 s.
        MediaUtils.mergeFiles(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath()), out.getAbsolutePath(),
                () -> result.set("success"), () -> result.set("error"));
        Host.waitFor("mp4parser", () -> result.get() != null);
        assertEquals("success", result.get());
        assertEquals(3.0, seconds(out), 0.2);
        assertTrue(out.length() < earlier.length);

        result.set(null);
        // Two temp parts are asked for, but part 1 does not exist, so the error callback must run.
        MediaUtils.mergeTempFiles(activity, 2, out.getAbsolutePath(), () -> result.set("success"), () -> result.set("error"));
        Host.waitFor("ffmpeg", () -> result.get() != null);
        assertEquals("error", result.get());

        result.set(null);
        // A missing file in the list also ends in the error callback.
        MediaUtils.mergeFiles(Arrays.asList(one.getAbsolutePath(), part(1).getAbsolutePath()), out.getAbsolutePath(),
                () -> result.set("success"), () -> result.set("error"));
        Host.waitFor("mp4parser", () -> result.get() != null);
        assertEquals("error", result.get());
    }

    @Test
    public void chooserListsUprightLandscapeVideosNewestFirst() throws Exception {
        File older = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "older.mp4");
        File newer = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/newer.mp4");
        File portrait = movies("portrait.mp4");
        File turned = movies("turned.mp4");
        File notMp4 = movies("clip.mov");
        // Six one-byte files are made, all described as upright 320x180. Then portrait is made
        // taller than wide, turned is rotated 90, clip.mov lacks the .mp4 ending and part(0) is a
        // temp part, leaving two to list.
        for (File file : new File[] {older, newer, portrait, turned, notMp4, part(0)}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
            describe(file, 320, 180, 0);
        }
        describe(portrait, 180, 320, 0);
        describe(turned, 320, 180, 90);
        // This fixed millisecond timestamp makes older the older file, and the row's date text is
        // checked against it.
        older.setLastModified(1_000_000_000_000L);

        click(R.id.home_landing_upload);
        GridView grid = chooserGrid();

        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(older, grid.getAdapter().getItem(1));
        TextView date = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.upload_choice_date);
        assertEquals("Sep 09, 2001", date.getText().toString());

        choose(grid, 0);
        assertEquals(newer.getAbsolutePath(), approvedPath());
        prepared(2000);
        click(R.id.video_approval_cancel);
        assertTrue(Host.homeContent(activity) instanceof MainHomeFragment);
        assertTrue(newer.exists());
    }

    @Test
    public void chooserWithoutVideosSaysSoAndCancels() throws Exception {
        click(R.id.home_landing_upload);
        // The scan finds nothing and puts "No videos found!" in place of the grid.
        Host.waitFor("the chooser's answer", () -> activity.findViewById(R.id.upload_videos_text) != null
                && "No videos found!".equals(((TextView) activity.findViewById(R.id.upload_videos_text)).getText().toString()));

        click(R.id.upload_chooser_cancel);
        assertTrue(Host.homeContent(activity) instanceof MainHomeFragment);
    }

    @Test
    public void approvalPlaysAndKeepsOrDropsARecording() throws Exception {
        // The recording sits at the temp output path, where approval treats it as a new recording.
        File recording = video(MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX), 320, 180, 1);
        approve(recording, 1000);

        click(R.id.video_approval_playback);
        // Playing swaps the button to the pause image.
        assertEquals(R.drawable.pause_button_playback, drawable(activity.findViewById(R.id.video_approval_playback)));
        click(R.id.video_approval_select);

        String kept = ((FormFillFragment) Host.homeContent(activity)).getArguments().getString("videoPath");
        assertTrue(kept, new File(kept).getName().matches("\\d+\\.mp4"));
        // Selecting copies the video to a new name of digits plus .mp4 with identical bytes, and
        // hands that path to the form.
        assertTrue(Arrays.equals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(new File(kept).toPath())));

        approve(recording, 1000);
        click(R.id.video_approval_cancel);
        // Cancelling a recording deletes its file.
        assertFalse(recording.exists());
        assertTrue(Host.homeContent(activity) instanceof MainHomeFragment);
    }

    @Test
    public void introAndOutroAreMergedAroundAVideo() throws Exception {
        File original = video(movies("original.mp4"), 320, 180, 2);
        video(movies("bumper.mp4"), 320, 180, 1);
        describe(movies("bumper.mp4"), 320, 180, 0);
        Files.write(movies("wide.mp4").toPath(), new byte[] {1});
        describe(movies("wide.mp4"), 640, 360, 0);
        // The old timestamp puts original last, so the newer bumper is row 0 of the newest-first
        // chooser.
        movies("original.mp4").setLastModified(1_000_000_000_000L);

        approve(original, 2000);
        GridView grid = chooseBumper(R.id.video_approval_intro);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(movies("bumper.mp4"), grid.getAdapter().getItem(0));
        choose(grid, 0);
        Host.waitFor("the merged intro", () -> Host.homeContent(activity) instanceof VideoApprovalFragment);

        File merged = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX);
        assertEquals(merged.getAbsolutePath(), approvedPath());
        // The intro is merged into the temp output path: 1 s + 2 s gives about 3 s, and the
        // original file stays.
        assertEquals(3.0, seconds(merged), 0.2);
        assertTrue(original.exists());

        // The merged file must be described and its player prepared again before the outro can be
        // added.
        describe(merged, 320, 180, 0);
        prepared(3000);
        choose(chooseBumper(R.id.video_approval_outro), 0);
        Host.waitFor("the merged outro", () -> Host.homeContent(activity) instanceof VideoApprovalFragment);

        assertEquals(merged.getAbsolutePath(), approvedPath());
        // The outro is merged into the same temp path: 3 s + 1 s gives about 4 s.
        assertEquals(4.0, seconds(merged), 0.2);
    }

    @Test
    public void failedIntroMergeFallsBackToTheOriginal() throws Exception {
        File original = video(movies("original.mp4"), 320, 180, 1);
        Files.write(movies("broken.mp4").toPath(), new byte[] {1});
        // The one-byte file is described as valid landscape, so it is listed but cannot be merged.
        describe(movies("broken.mp4"), 320, 180, 0);
        movies("original.mp4").setLastModified(1_000_000_000_000L);

        approve(original, 1000);
        chooseBumper(R.id.video_approval_intro);
        activity.onBackPressed();
        Host.idle();
        // Back from the chooser returns to approval with the original unchanged.
        assertEquals(original.getAbsolutePath(), approvedPath());

        prepared(1000);
        choose(chooseBumper(R.id.video_approval_intro), 0);
        Host.waitFor("the fallback", () -> Host.homeContent(activity) instanceof VideoApprovalFragment);

        // After the failed merge, approval reopens with the original.
        assertEquals(original.getAbsolutePath(), approvedPath());
    }

    private EditText field(int index) {
        // Field views come first in the container and the send button last.
        return (EditText) ((ViewGroup) activity.findViewById(R.id.form_fill_container)).getChildAt(index);
    }

    @Test
    public void formChecksItsFieldsThenStartsTheUpload() throws Exception {
        File chosen = video(movies("chosen.mp4"), 320, 180, 1);
        approve(chosen, 1000);
        click(R.id.video_approval_select);
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.form_fill_container);
        // Four children means three fields plus the send button, and the second field takes email
        // input.
        assertEquals(4, form.getChildCount());
        assertEquals("Email", field(1).getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field(1).getInputType());

        form.getChildAt(3).performClick();
        assertTrue(Host.dialog().contains("Required"));
        // With a required field empty, a dialog shows and no service starts.
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        field(0).setText("Ann");
        field(1).setText("not an address");
        form.getChildAt(3).performClick();
        assertTrue(Host.dialog().contains("valid email"));
        // An invalid address shows a dialog and clears the field.
        assertEquals("", field(1).getText().toString());

        field(1).setText("ann@example.com");
        // Done on the last field submits the form like the send button.
        field(2).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();

        Intent upload = shadowOf(Host.app()).getNextStartedService();
        assertEquals(VideoUploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(chosen.getAbsolutePath(), upload.getStringExtra(VideoUploadService.VIDEO_FILE_PATH_KEY));
        JSONObject fields = new JSONObject(upload.getStringExtra(VideoUploadService.JSON_FORM_DATA_KEY));
        assertEquals("ann@example.com", fields.getString("email"));
        // An optional field left empty is sent as "".
        assertEquals("", fields.getString("city"));
        assertTrue(Host.content(activity) instanceof UploadStatusFragment);
    }

    @Test
    public void campaignWithoutFormFieldsUploadsFromTheSendButton() throws Exception {
        // Emptying the cached current campaign's fields leaves only the send button, and an empty
        // JSON object is sent.
        APIUtils.getCurrentCampaign(activity).formFields.clear();
        File chosen = movies("plain.mp4");
        chosen.getParentFile().mkdirs();
        Files.write(chosen.toPath(), new byte[] {1});
        approve(chosen, 1000);
        click(R.id.video_approval_select);

        ViewGroup form = (ViewGroup) activity.findViewById(R.id.form_fill_container);
        assertEquals(1, form.getChildCount());
        form.getChildAt(0).performClick();
        Host.idle();
        assertEquals("{}", shadowOf(Host.app()).getNextStartedService().getStringExtra(VideoUploadService.JSON_FORM_DATA_KEY));
    }
}
