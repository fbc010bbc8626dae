/*
 * Shows the login form and sends the entered email and password through AuthUtils.login. A request
 * starts either from the login button or from the done or enter action on the password field, and
 * both paths clear the fields before sending. On success the hosting RootActivity is told to
 * switch to home; on error a dialog shows the message if the fragment still has an activity. A
 * separate control opens the test-drive page in a browser.
 */
package com.mirotor.authntk.authentication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.RootActivity;

public class LoginFragment extends Fragment {
    public static LoginFragment create(Context context) {
        // Created through Fragment.instantiate with no arguments, so it carries no state of its
        // own in a bundle.
        return (LoginFragment) Fragment.instantiate(context, LoginFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText passwordInput = (EditText) view.findViewById(R.id.login_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's done action or a hardware Enter key-down starts login;
                // checking only ACTION_DOWN keeps the down and up events of one press from sending
                // two requests. Returning false leaves the event unconsumed, so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {
                    login();
                }
                return false;
            }
        });

        ((EditText) view.findViewById(R.id.login_email)).setTextColor(getResources().getColor(R.color.white));
        ((EditText) view.findViewById(R.id.login_password)).setTextColor(getResources().getColor(R.color.white));

        view.findViewById(R.id.login_testdrive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testDrive();
            }
        });

        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Opens the test drive page in a browser.
     */
    private void testDrive() {
        // Opens the page with an ACTION_VIEW intent, so it depends on some installed app handling
        // web links.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                Uri.parse("https://www.vendor.example/test-drive/")
        );
        getActivity().startActivity(intent);
    }

    /**
     * Attempts to login the user by sending an HTTP POST request to
     * the server.
     */
    public void login() {
        // getView is null before onCreateView or after the view is destroyed, so login does
        // nothing then.
        if (getView() == null) return; // view not available

        String username = ((EditText) getView().findViewById(R.id.login_email)).getText().toString();
        String password = ((EditText) getView().findViewById(R.id.login_password)).getText().toString();
        ((EditText) getView().findViewById(R.id.login_email)).setText("");
        ((EditText) getView().findViewById(R.id.login_password)).setText("");

        AuthUtils.login(getActivity(), username, password, new AuthUtils.OnResultCallback() {
            @Override
            public void onSuccess(String accessToken) {
                // The callback may arrive after the fragment has detached; getActivity may then be
                // null, which fails the instanceof test, so nothing happens.
                FragmentActivity host = getActivity();
                if (host instanceof RootActivity) {
                    ((RootActivity) host).loginSuccess();
                }
            }

            @Override
            public void onError(String errorString) {
                // Without an attached activity there is no context to build the dialog, so the
                // error is dropped.
                if (getActivity() != null) {
                    AlertDialog alertDialog =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Login Error")
                                    .setMessage(errorString)
                                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                    alertDialog.show();
                }
            }
        });
    }
}
