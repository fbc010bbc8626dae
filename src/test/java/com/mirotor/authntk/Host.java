package com.mirotor.authntk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mirotor.authntk.home.MainHomeFragment;
import com.mirotor.authntk.utils.APIUtils;
import com.mirotor.authntk.utils.UploadStateReceiver;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does what a phone would do for the app: starts it through the manifest's launcher entry, grants
 * permissions, runs the main thread while background work finishes.
 */
public final class Host {
    private Host() {
    }

    /** A fresh process: the app keeps its caches in static fields. */
    public static void newProcess() throws Exception {
        setStatic(APIUtils.class, "currentCampaign", null);
        setStatic(APIUtils.class, "storedCampaigns", null);
        setStatic(UploadStateReceiver.class, "videoUploads", null);
        setStatic(UploadStateReceiver.class, "uploadTimers", new HashMap<>());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the activity that the manifest names as the launcher. */
    @SuppressWarnings("unchecked")
    public static ActivityController<RootActivity> launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<RootActivity> type = (Class<RootActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<RootActivity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static Fragment content(RootActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static Fragment homeContent(RootActivity activity) {
        Fragment home = content(activity);
        return home == null ? null : home.getChildFragmentManager().findFragmentById(R.id.home_content);
    }

    /** Starts the app and logs in on its login screen. */
    public static ActivityController<RootActivity> logIn(String user, String password) throws Exception {
        ActivityController<RootActivity> controller = launch();
        logIn(controller.get(), user, password);
        return controller;
    }

    /** Logs in on the login screen that the activity shows. */
    public static void logIn(RootActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /** Logs in as the user with two campaigns and waits for the landing. */
    public static RootActivity logInToLanding() throws Exception {
        RootActivity activity = logIn("demo@authntk.test", "demo-pass").get();
        waitFor("the landing", () -> homeContent(activity) instanceof MainHomeFragment);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as background work reports back to it. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The texts of the dialog shown last, or "" when there is none. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : screen(dialog.getWindow().getDecorView());
    }

    /** What a person sees: the texts and hints of the shown views, one a line. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
