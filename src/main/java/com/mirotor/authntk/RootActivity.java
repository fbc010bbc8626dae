/*
 * Hosts the app's single content area and switches it between the login, home and upload-status
 * screens, each placed into R.id.content through FragmentUtils.switchFragment. onCreate registers
 * a local upload broadcast receiver and sets up notifications, then createRootActivity inflates
 * the root layout, wires the menu and picks login or home by whether a stored id token exists.
 * Reaching home first needs both external-storage permissions; if either is missing, the request
 * goes out and onRequestPermissionsResult finishes the switch. A finished recording returns
 * through onActivityResult, whose temporary parts are merged before home is shown with the merged
 * file. onDestroy unregisters the receiver registered in onCreate.
 */
package com.mirotor.authntk;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mirotor.authntk.authentication.AuthUtils;
import com.mirotor.authntk.authentication.LoginFragment;
import com.mirotor.authntk.home.HomeFragment;
import com.mirotor.authntk.home.UploadStatusFragment;
import com.mirotor.authntk.utils.FragmentUtils;
import com.mirotor.authntk.utils.MediaUtils;
import com.mirotor.authntk.utils.UploadStateReceiver;
import com.mirotor.authntk.utils.VideoUploadService;

import java.io.File;

import nl.bravobit.ffmpeg.FFmpeg;

public class RootActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    public static final String LOG_TAG = RootActivity.class.getSimpleName();

    /**
     * Request code for the storage permission request in switchToHomeFragment;
     * onRequestPermissionsResult only acts on this code.
     */
    public static final int STORAGE_PERMISSIONS_REQUEST = 333;
    /**
     * Request code that onActivityResult matches; results carrying any other code return at once.
     */
    public static final int RECORD_ACTIVITY_REQUEST = 47371;

    /**
     * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private UploadStateReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Lock in portrait mode */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* setup upload notifications and upload watcher broadcast listener to catch
         * upload events that change the status of our uploading process. */
        IntentFilter filter = new IntentFilter(VideoUploadService.BROADCAST_ACTION);
        receiver = new UploadStateReceiver();
        // Registered with the local broadcast manager, so it only receives intents sent in-process
        // with VideoUploadService.BROADCAST_ACTION.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        UploadStateReceiver.setupNotifications(this);

        /* check if we can run ffmpeg or not */
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        // The result is only logged; nothing else in this class branches on it.
        if (ffmpeg.isSupported()) {
            // ffmpeg is supported
            Log.i(LOG_TAG, "FFMPEG is supported on this device");
        } else {
            Log.i(LOG_TAG, "FFMPEG is NOT supported on this device");
        }

        // The splash layout is replaced within the same onCreate call, because createRootActivity
        // sets the root layout straight away.
        setContentView(R.layout.splash);
        createRootActivity();
    }

    public void createRootActivity() {
        // setupMenu must run after this line, since findViewById only finds views in the layout
        // currently set.
        setContentView(R.layout.root);

        setupMenu();

        /* check if we need to login the user or not.
         * Basically if we have an authentication token in the SharedPreferences, the
         * user will go to HomeFragment, else will go to the LoginFragment. */
        String idToken = AuthUtils.getIdToken(this);
        Log.i(LOG_TAG, "idToken present: " + (idToken != null && idToken.length() > 0));
        // getIdToken already turns an empty stored token into null, so the length test is a second
        // guard. With a token the action bars are made visible; without one they keep whatever
        // visibility the root layout gives them.
        if (idToken != null && idToken.length() > 0) {
            // login user
            setShowActionBars(true);
            switchToHomeFragment(null);
        } else {
            switchToLoginFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current upload list each time the activity stops, so it is written out
        // whenever the app leaves the foreground.
        UploadStateReceiver.dumpUploadInfo(this, UploadStateReceiver.getVideoUploads());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Permission results arrive in onRequestPermissionsResult, not here, so only the recording
        // request is handled.
        if (requestCode != RECORD_ACTIVITY_REQUEST) return;

        if (resultCode == RESULT_OK) {
            // "parts" is the number of recorded segments; a missing extra reads as 0 and, like 0,
            // does nothing. For example parts=3 merges three temporary segments into tempFile.
            int parts = data.getIntExtra("parts", 0);
            if (parts > 0) {
                final File tempFile = MediaUtils.getOutputMediaFile(MediaUtils.TEMP_PREFIX);

                // The dialog stays up while merging; both callbacks dismiss it, but only the
                // success one moves to home with the merged file, while failure leaves the current
                // screen.
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Please wait")
                        .setMessage("Video file processing...")
                        .show();

                MediaUtils.mergeTempFiles(
                        this,
                        parts, tempFile.toString(),
                        new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                switchToHomeFragment(tempFile);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancel with an "error" extra shows that message; a plain cancel with no data shows
            // nothing.
            if (data != null && data.getStringExtra("error") != null) {
                new AlertDialog.Builder(this)
                        .setTitle("Error during recording")
                        .setMessage(data.getStringExtra("error"))
                        .show();
            }
        }
    }

    /**
     * Each menu view is looked up in the current layout and may be absent, so every listener is
     * attached only when its view exists. Every item toggles the menu first so it closes before
     * its action runs.
     */
    private void setupMenu() {
        View menuButton = findViewById(R.id.root_menu_button);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenuState();
                }
            });
        }

        View menuOverlay = findViewById(R.id.menu_overlay);
        if (menuOverlay != null) {
            // Tapping the overlay toggles the menu just as the menu button does.
            menuOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenuState();
                }
            });
        }

        /* Home Button */
        View menuHome = findViewById(R.id.menu_home);
        if (menuHome != null) {
            menuHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenuState();
                    switchToHomeFragment(null);
                }
            });
        }

        /* Uploads button */
        View menuUploads = findViewById(R.id.menu_uploads);
        if (menuUploads != null) {
            menuUploads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenuState();
                    switchToUploadsFragment();
                }
            });
        }

        /* logout button */
        View menuLogout = findViewById(R.id.menu_logout);
        if (menuLogout != null) {
            menuLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenuState();
                    // Logout clears the token and stored campaigns before logoutSuccess hides the
                    // bars and shows login.
                    AuthUtils.logout(v.getContext());
                    logoutSuccess();
                }
            });
        }
    }

    public void switchToLoginFragment() {
        FragmentUtils.switchFragment(
            getSupportFragmentManager(), R.id.content,
            LoginFragment.create(this));
    }

    /**
     * Switches to home only when both read and write storage are granted; otherwise it requests
     * both and returns, and the switch happens later in onRequestPermissionsResult. A null
     * videoMedia passes a null path to HomeFragment.
     */
    public void switchToHomeFragment(File videoMedia) {
        int permissionReadExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionReadExternal != PackageManager.PERMISSION_GRANTED ||
            permissionWriteExternal != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    STORAGE_PERMISSIONS_REQUEST);
            return;
        }

        HomeFragment homeFragment = HomeFragment.create(
                this,
                videoMedia == null ? null : videoMedia.getAbsolutePath());
        FragmentUtils.switchFragment(
                getSupportFragmentManager(), R.id.content,
                homeFragment);
    }

    public void switchToUploadsFragment() {
        FragmentUtils.switchFragment(
            getSupportFragmentManager(), R.id.content,
            UploadStatusFragment.create(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty, and nothing was granted.
                if (grantResults.length == 0) return;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        return;
                    }
                }
                // permission was granted, continue
                FragmentUtils.switchFragment(
                        getSupportFragmentManager(), R.id.content,
                        HomeFragment.create(this, null));
            }
        }
    }

    /**
     * GONE is used rather than INVISIBLE, so hidden bars also give up their layout space.
     */
    public void setShowActionBars(boolean show) {
        View topBar = findViewById(R.id.root_actionbar_top);
        View bottomBar = findViewById(R.id.root_actionbar_bottom);
        if (topBar != null) topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by LoginFragment once AuthUtils has stored the token; it still goes through the
     * storage permission check in switchToHomeFragment.
     */
    public void loginSuccess() {
        setShowActionBars(true);
        switchToHomeFragment(null);
    }

    public void logoutSuccess() {
        setShowActionBars(false);
        FragmentUtils.switchFragment(
                getSupportFragmentManager(), R.id.content,
                LoginFragment.create(this));
    }

    /**
     * Flips between VISIBLE and GONE; a menu in any other state, such as INVISIBLE, becomes
     * VISIBLE.
     */
    public void toggleMenuState() {
        // find the menu and toggle its visibility state
        View menu = findViewById(R.id.root_menu);
        if (menu != null) {
            menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Takes a String, so calls with a String argument resolve to this method and write into the
     * root title view instead of the Activity's CharSequence setTitle.
     */
    public void setTitle(String title) {
        TextView titleTextView = (TextView) findViewById(R.id.root_companyname);
        titleTextView.setText(title);
    }

    @Override
    public void onBackStackChanged() {
        // Re-applies the portrait lock set in onCreate each time the back stack changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * HomeFragment.onBackPressed returning false means it did not handle back, so default handling
     * runs; the uploads screen goes to home instead of popping.
     */
    @Override
    public void onBackPressed() {
        // if the current page is the home fragment, it gets the first chance to handle back.
        // on the uploads page, clicking back will take us to the Home page.
        // any other page uses the default back behaviour.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (currentFragment != null) {
            if (currentFragment instanceof HomeFragment) {
                    if (!((HomeFragment) currentFragment).onBackPressed()) {
                        super.onBackPressed();
                    }
            } else if (currentFragment instanceof UploadStatusFragment) {
                switchToHomeFragment(null);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
