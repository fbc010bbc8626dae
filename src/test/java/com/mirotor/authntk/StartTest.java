/*
 * Robolectric tests of RootActivity start-up. With no stored token it shows LoginFragment and
 * hides the top action bar. With a stored id token it shows the bar, asks for storage permissions,
 * and fills the content area with HomeFragment only after a granted answer. The login screen's
 * test-drive button starts an https view intent.
 */
package com.mirotor.authntk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.mirotor.authntk.authentication.AuthUtils;
import com.mirotor.authntk.authentication.LoginFragment;
import com.mirotor.authntk.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void firstStartShowsLoginWithoutBars() throws Exception {
        RootActivity activity = Host.launch().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LoginFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.root_actionbar_top).getVisibility());
        // Passes only if the text Host.screen returns for the content view includes the bracketed
        // password label.
        assertTrue(Host.screen(activity.findViewById(R.id.content)).contains("[Password]"));
    }

    @Test
    public void storedTokenAsksForStorageThenGoesHome() throws Exception {
        // The stored token before launch is the only setup difference from the first test, and it
        // takes start-up past the login screen.
        AuthUtils.setIdToken(Host.app(), "stored-token");
        RootActivity activity = Host.launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_actionbar_top).getVisibility());
        // Content must stay empty while this request is open.
        assertEquals(RootActivity.STORAGE_PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) == null);

        // Empty arrays mean the request was cancelled; after Host.idle runs pending main-thread
        // work, content must still be empty.
        activity.onRequestPermissionsResult(RootActivity.STORAGE_PERMISSIONS_REQUEST, new String[0], new int[0]);
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) == null);

        // The grant comes before the callback, so both the permission state and the result arrays
        // say granted.
        Host.grantStorage();
        activity.onRequestPermissionsResult(RootActivity.STORAGE_PERMISSIONS_REQUEST,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
    }

    @Test
    public void testDriveOpensThePage() throws Exception {
        RootActivity activity = Host.launch().get();

        activity.findViewById(R.id.login_testdrive).performClick();

        // Robolectric records the started intent here instead of opening anything.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
    }
}
