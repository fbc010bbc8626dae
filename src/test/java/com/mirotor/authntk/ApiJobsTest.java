/*
 * Robolectric tests that drive RootActivity the way a user would, through Host. Each test clears
 * the app's static caches and grants storage first. It then launches through the manifest's
 * launcher entry, usually logs in, and waits for the Home landing. The tests check fragments,
 * visible views, the stored id token and campaigns, and upload entries in UploadStateReceiver.
 * Server answers and upload reports arrive in the background, so tests loop with Host.waitFor
 * instead of asserting at once. Started services are only recorded, so upload tests run
 * VideoUploadService by hand through runStartedService.
 */
package com.mirotor.authntk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirotor.authntk.authentication.AuthUtils;
import com.mirotor.authntk.authentication.LoginFragment;
import com.mirotor.authntk.home.CampaignListFragment;
import com.mirotor.authntk.home.HomeFragment;
import com.mirotor.authntk.home.MainHomeFragment;
import com.mirotor.authntk.home.UploadStatusFragment;
import com.mirotor.authntk.structures.Campaign;
import com.mirotor.authntk.utils.APIUtils;
import com.mirotor.authntk.utils.MediaUtils;
import com.mirotor.authntk.utils.UploadStateReceiver;
import com.mirotor.authntk.utils.VideoUploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * This is the same login Host.logInToLanding uses. The tests expect its current campaign to be
     * "Spring Stories" with a 30 s limit, and "Summer Reviews" (id "summer") at row 1 of the
     * campaign list.
     */
    private static final String USER = "demo@authntk.test";
    private static final String PASSWORD = "demo-pass";

    private ActivityController<RootActivity> controller;
    private RootActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resetting the cached campaigns and uploads stops one test's state from leaking into the
        // next. Storage read and write permissions are granted before any activity starts.
        Host.newProcess();
        Host.grantStorage();
    }

    /**
     * Launching runs the main looper once. The first screen then depends on what was stored
     * beforehand, such as an id token.
     */
    private void start() throws Exception {
        controller = Host.launch();
        activity = controller.get();
    }

    private Fragment content() {
        return Host.content(activity);
    }

    private Fragment homeContent() {
        // This is the child fragment in R.id.home_content of the content fragment, or null when no
        // content fragment exists.
        return Host.homeContent(activity);
    }

    private String header() {
        // The action bar's company-name text is checked against the current campaign's title.
        return ((TextView) activity.findViewById(R.id.root_companyname)).getText().toString();
    }

    private void logIn(String user, String password) throws Exception {
        // Each call relaunches the app, so the controller and activity fields are replaced and
        // older references go stale.
        controller = Host.logIn(user, password);
        activity = controller.get();
    }

    private void logInToLanding() throws Exception {
        logIn(USER, PASSWORD);
        // Login answers in the background, so the main looper is idled for up to 30 s until Home
        // shows its landing child.
        Host.waitFor("the landing", () -> homeContent() instanceof MainHomeFragment);
    }

    @Test
    public void logInLoadsCampaignsIntoHome() throws Exception {
        logInToLanding();

        assertTrue(AuthUtils.getIdToken(activity) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_actionbar_top).getVisibility());
        assertEquals("Spring Stories", header());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_campaign_bar).getVisibility());
        // This value comes from the campaign's videoOptions.maxTimeSecs in its JSON form.
        assertEquals(30, APIUtils.getCurrentCampaign(activity).maxTimeSeconds);
    }

    @Test
    public void oneCampaignHidesTheCampaignBar() throws Exception {
        logIn("solo@authntk.test", "solo-pass");
        Host.waitFor("the landing", () -> homeContent() instanceof MainHomeFragment);

        assertEquals("Summer Reviews", header());
        // The solo user has one campaign, and the bar for switching campaigns is expected to be
        // GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.home_campaign_bar).getVisibility());
    }

    @Test
    public void nextUserAfterLogOutSeesTheirOwnCampaign() throws Exception {
        logInToLanding();
        activity.findViewById(R.id.root_menu_button).performClick();
        activity.findViewById(R.id.menu_logout).performClick();
        // Idling commits the fragment change back to the login screen before the next login.
        Host.idle();

        // Logging in again on the same activity, with no relaunch, checks that the header is not
        // taken from the previous user's cached campaign.
        Host.logIn(activity, "solo@authntk.test", "solo-pass");
        Host.waitFor("the landing", () -> homeContent() instanceof MainHomeFragment);

        assertEquals("Summer Reviews", header());
    }

    @Test
    public void wrongPasswordShowsLoginError() throws Exception {
        logIn(USER, "wrong");
        // The error comes back as a dialog after the request fails. Host.dialog returns "" until
        // one is shown.
        Host.waitFor("the error dialog", () -> !Host.dialog().isEmpty());

        String dialog = Host.dialog();
        assertTrue(dialog, dialog.contains("Login Error") && dialog.contains("Invalid username or password"));
        assertNull(AuthUtils.getIdToken(activity));
        assertTrue(content() instanceof LoginFragment);
    }

    @Test
    public void unknownTokenShowsTheCampaignsErrorAndRetries() throws Exception {
        // A token stored before launch skips the login screen, and the campaign request is sent
        // with a token the server refuses.
        AuthUtils.setIdToken(Host.app(), "unknown");
        start();
        Host.waitFor("the error dialog", () -> Host.dialog().contains("Unable to load campaigns"));

        assertTrue(content() instanceof HomeFragment);
        assertNull(APIUtils.getStoredCampaigns(activity));
        // Keeping the first dialog lets the wait notice a new one, which appears only when the
        // retried request has answered.
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the retried request's answer", () -> ShadowDialog.getLatestDialog() != first);
    }

    @Test
    public void campaignsArrivingAfterHomeIsLeftAreKept() throws Exception {
        start();
        // The callback is registered before login so the user leaves Home as soon as its view
        // exists, before its campaign fetch can answer. Passing false keeps Home's child fragments
        // from triggering it.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                // The user leaves Home while its campaigns are still being fetched.
                if (fragment instanceof HomeFragment) {
                    activity.findViewById(R.id.root_menu_button).performClick();
                    activity.findViewById(R.id.menu_uploads).performClick();
                }
            }
        }, false);
        Host.logIn(activity, USER, PASSWORD);

        // The campaigns are still expected to be stored even though HomeFragment is gone, and the
        // uploads screen stays in front.
        Host.waitFor("the campaigns", () -> APIUtils.getStoredCampaigns(activity) != null);
        assertTrue(content() instanceof UploadStatusFragment);
    }

    @Test
    public void switchedCampaignStaysCurrentAfterRestart() throws Exception {
        logInToLanding();

        activity.findViewById(R.id.home_campaign_drop_button).performClick();
        Host.idle();
        assertTrue(homeContent() instanceof CampaignListFragment);
        ListView list = (ListView) activity.findViewById(R.id.campaign_list);
        // The adapter builds the row for position 1 (the second campaign), and a click on its
        // check mark selects that campaign and returns to the landing.
        list.getAdapter().getView(1, null, list).findViewById(R.id.list_campaign_check).performClick();
        Host.idle();

        assertTrue(homeContent() instanceof MainHomeFragment);
        assertEquals("Summer Reviews", header());

        // Clearing the statics acts as a restart, so the current campaign has to come from what
        // APIUtils saved, not from memory.
        Host.newProcess();
        assertEquals("summer", APIUtils.getCurrentCampaign(Host.app()).id);
    }

    @Test
    public void menuSwitchesScreensAndLogsOut() throws Exception {
        logInToLanding();

        activity.findViewById(R.id.root_menu_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_menu).getVisibility());
        activity.findViewById(R.id.menu_uploads).performClick();
        Host.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.root_menu).getVisibility());
        assertTrue(content() instanceof UploadStatusFragment);

        // Back from the uploads screen returns to Home. Home may load again, hence the wait.
        activity.onBackPressed();
        Host.waitFor("the landing", () -> homeContent() instanceof MainHomeFragment);

        activity.findViewById(R.id.root_menu_button).performClick();
        activity.findViewById(R.id.menu_logout).performClick();
        Host.idle();
        assertTrue(content() instanceof LoginFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.root_actionbar_top).getVisibility());
        assertNull(AuthUtils.getIdToken(activity));
        // Logging out clears the token and the stored campaigns along with hiding the top bar.
        assertNull(APIUtils.getStoredCampaigns(activity));
    }

    @Test
    public void backInsideHomeReturnsToTheLanding() throws Exception {
        logInToLanding();
        activity.findViewById(R.id.home_campaign_drop_button).performClick();
        Host.idle();

        // Back while the campaign list is Home's child pops to the landing and stays inside Home.
        activity.onBackPressed();
        Host.idle();

        assertTrue(homeContent() instanceof MainHomeFragment);
    }

    /** What the phone does with startService: runs the service, which then shows as running. */
    private void runStartedService() {
        // The next recorded startService intent is taken here; it is null, and the next line
        // throws, if none was started. Listing it in ActivityManager makes app code that checks
        // running services see it as running. The service is then created and given onStartCommand
        // with flags 0 and start id 1.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        ActivityManager manager = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));
        Robolectric.buildService(VideoUploadService.class, intent).create().startCommand(0, 1);
    }

    private File video(String name) throws Exception {
        File file = MediaUtils.getOutputMediaFile(name);
        // A few header bytes are written so the file exists and is not empty.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return file;
    }

    /** Waits for the uploads screen's next refresh, which comes every 2.5 s. */
    private static void uploadsRefreshed() throws InterruptedException {
        // 2600 ms leaves 100 ms over the 2.5 s period, and the idle then runs the refresh that was
        // posted.
        Thread.sleep(2600);
        Host.idle();
    }

    private String uploadCell(File file) {
        String uploads = Host.screen(activity.findViewById(R.id.content));
        int at = uploads.indexOf(file.getName());
        // The cell is the text line after the file's name. For example, with screen text
        // "a.mp4\n80%\n", at is 0, the substring from 6 is "80%\n", and the split gives "80%". It
        // is "" when the name isn't on screen.
        return at < 0 ? "" : uploads.substring(at + file.getName().length() + 1).split("\n")[0];
    }

    @Test
    public void uploadCompletesAndIsShownAndRestored() throws Exception {
        logInToLanding();
        File file = video("upload");

        ((HomeFragment) content()).startUpload(file.getAbsolutePath(), "{\"name\":\"Ann\",\"email\":\"ann@example.com\"}");
        // startUpload is expected to switch to the uploads screen and start VideoUploadService
        // with the path and the form JSON.
        Host.idle();
        assertTrue(content() instanceof UploadStatusFragment);
        assertEquals("Queued for upload...", uploadCell(file));
        runStartedService();

        // Index 0 is this upload, since newProcess emptied the list.
        Host.waitFor("the upload", () -> UploadStateReceiver.getVideoUploads().get(0).completed);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(1);
        assertTrue(shadowOf(done).getContentText().toString().endsWith("complete!"));
        uploadsRefreshed();
        // A finished upload shows its date as three letters, two digits, a comma and a four-digit
        // year in place of a status.
        assertTrue(uploadCell(file), uploadCell(file).matches("\\w{3} \\d{2}, \\d{4}"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.upload_status_recent_text)).getText().toString());

        // The token stays stored across the restart, so the relaunch skips login, and the finished
        // upload must be read back from storage.
        controller.pause().stop();
        Host.newProcess();
        start();
        Host.waitFor("the landing", () -> homeContent() instanceof MainHomeFragment);
        activity.switchToUploadsFragment();
        Host.idle();
        assertTrue(uploadCell(file).matches("\\w{3} \\d{2}, \\d{4}"));
    }

    @Test
    public void failedUploadIsRetriedWithTheSameUid() throws Exception {
        logInToLanding();
        File file = video("retry");
        String api = APIUtils.getAPIBase();
        // Port 1 on localhost refuses connections, so the upload fails. The finally puts back the
        // value getAPIBase gave before, for the retry and for later tests.
        System.setProperty("authntk.api.base", "https://localhost:1/mobile/v1/");
        try {
            ((HomeFragment) content()).startUpload(file.getAbsolutePath(), "{\"name\":\"Ann\",\"email\":\"ann@example.com\"}");
            runStartedService();
            Host.waitFor("the upload error", () -> UploadStateReceiver.getVideoUploads().get(0).error);
        } finally {
            System.setProperty("authntk.api.base", api);
        }
        String uid = UploadStateReceiver.getVideoUploads().get(0).UID;
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the failed row reads as a network error, and with the network
        // back the same row reads as an upload error. Each change needs a refresh to show.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        uploadsRefreshed();
        assertEquals("Network Error: Tap to retry", uploadCell(file));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        uploadsRefreshed();
        assertEquals("Upload Error: Tap to retry", uploadCell(file));

        ((ViewGroup) activity.findViewById(R.id.upload_status_recent_container)).getChildAt(0).performClick();
        runStartedService();

        Host.waitFor("the retried upload", () -> UploadStateReceiver.getInfoForUID(uid).completed);
        // The retry reuses the entry and its UID, and no second upload is added.
        assertEquals(1, UploadStateReceiver.getVideoUploads().size());
    }

    @Test
    public void refusedUploadIsReportedAsAnError() throws Exception {
        logInToLanding();
        File file = video("refused");
        // The server refuses this token, and the upload must end flagged as an error.
        AuthUtils.setIdToken(activity, "expired");

        ((HomeFragment) content()).startUpload(file.getAbsolutePath(), "{\"name\":\"Ann\",\"email\":\"ann@example.com\"}");
        runStartedService();

        Host.waitFor("the upload error", () -> UploadStateReceiver.getVideoUploads().get(0).error);
    }

    @Test
    public void progressIsEasedFromThreeQuartersUntilComplete() throws Exception {
        logInToLanding();
        File file = video("eased");
        // The upload is registered directly, and progress is sent as VideoUploadService's local
        // broadcasts so no service runs.
        UploadStateReceiver.addUploadInfo("eased", file.getAbsolutePath(), new Date(), APIUtils.getCurrentCampaign(activity));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        activity.switchToUploadsFragment();

        broadcasts.sendBroadcast(new Intent(VideoUploadService.BROADCAST_ACTION)
                .putExtra(VideoUploadService.UID_KEY, "eased").putExtra(VideoUploadService.PROGRESS_PERCENTAGE_KEY, 0.75f));
        // After a report of 0.75 with no further reports, progress is expected to keep rising on
        // its own.
        Host.waitFor("the eased progress", () -> UploadStateReceiver.getInfoForUID("eased").progress > 0.75f);
        uploadsRefreshed();
        // One refresh after that, the row shows 80%.
        assertEquals("80%", uploadCell(file));

        broadcasts.sendBroadcast(new Intent(VideoUploadService.BROADCAST_ACTION).putExtra(VideoUploadService.UID_KEY, "eased")
                .putExtra(VideoUploadService.PROGRESS_PERCENTAGE_KEY, 1f).putExtra(VideoUploadService.COMPLETION_FLAG, true));
        Host.idle();
        assertTrue(UploadStateReceiver.getInfoForUID("eased").completed);
    }

    @Test
    public void onlyRecentUploadsWithTheirFileAreRestored() throws Exception {
        logInToLanding();
        Campaign campaign = APIUtils.getCurrentCampaign(activity);
        // One day is 86,400,000 ms, so the "old" entry is 8 days old.
        long day = 24 * 60 * 60 * 1000L;
        UploadStateReceiver.addUploadInfo("recent", video("recent").getAbsolutePath(), new Date(), campaign);
        UploadStateReceiver.addUploadInfo("old", video("old").getAbsolutePath(), new Date(System.currentTimeMillis() - 8 * day), campaign);
        // This gets a path only; no file is written there, so "gone" has no file.
        UploadStateReceiver.addUploadInfo("gone", MediaUtils.getOutputMediaFile("gone").getAbsolutePath(), new Date(), campaign);
        UploadStateReceiver.addUploadInfo("unfinished", video("unfinished").getAbsolutePath(), new Date(), campaign);
        for (String uid : new String[] {"recent", "old", "gone"}) {
            // The three are marked completed with progress 1. "unfinished" is left incomplete.
            UploadStateReceiver.updateInfoForUID(uid, true, 1f, false, null, null);
        }
        controller.pause().stop();

        Host.newProcess();
        start();
        Host.waitFor("the landing", () -> homeContent() instanceof MainHomeFragment);

        // After the restart only "recent" is kept. "old" is too old, "gone" lacks its file and
        // "unfinished" never completed.
        assertEquals(1, UploadStateReceiver.getVideoUploads().size());
        assertEquals("recent", UploadStateReceiver.getVideoUploads().get(0).UID);
    }
}
