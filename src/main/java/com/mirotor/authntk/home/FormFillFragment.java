/*
 * Builds a form from the campaign's fields, shows a thumbnail of the video, and passes the video
 * path and the entered values as JSON to the parent HomeFragment for upload. The arguments carry
 * the video path and a bundled campaign. onViewCreated inflates one text field per form field and
 * keeps formFields and formFieldViews in the same order, so index i in one list matches index i in
 * the other. startUpload copies each field's text into its FormField and checks required and email
 * fields; only when all checks pass does it serialize the values through getJsonFormData. The send
 * button and the keyboard's done action on the last field both call startUpload.
 */
package com.mirotor.authntk.home;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.structures.Campaign;
import com.mirotor.authntk.structures.FormField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Collects the campaign's form data before a video is uploaded
public class FormFillFragment extends Fragment {
    private static final String LOG_TAG = FormFillFragment.class.getSimpleName();

    /**
     * Argument keys written by create and read back in onViewCreated and startUpload.
     */
    private static final String VIDEO_PATH_KEY = "videoPath";
    private static final String CAMPAIGN_BUNDLE_KEY = "campaign";

    /**
     * Parallel lists: formFieldViews.get(i) is the input view for formFields.get(i). Both are set
     * in onViewCreated and stay null until it runs.
     */
    private List<FormField> formFields;
    private List<View> formFieldViews;

    public static FormFillFragment create(Context context, String videoPath, Campaign campaign) {
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_PATH_KEY, videoPath);
        // The campaign is nested as its own bundle in the arguments, so the form fields come back
        // whenever the view is rebuilt from those arguments.
        bundle.putBundle(CAMPAIGN_BUNDLE_KEY, Campaign.createBundle(campaign));
        return (FormFillFragment) Fragment.instantiate(context, FormFillFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_formfill, viewGroup, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);

        // MINI_KIND asks for a small thumbnail. A null result, when no frame can be read, leaves
        // the image view as the layout defines it.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(new File(getArguments().getString(VIDEO_PATH_KEY)).getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            ((ImageView) v.findViewById(R.id.form_fill_thumb)).setImageBitmap(thumb);
        }

        Campaign campaign = Campaign.createFromBundle(getArguments().getBundle(CAMPAIGN_BUNDLE_KEY));
        campaign.clearFormFields();

        formFields = campaign.formFields;
        formFieldViews = new ArrayList<>(formFields.size());

        // createFormFieldView only inflates against the container without attaching, so this
        // addView is what puts each field on screen, in field order.
        for (FormField field : formFields) {
            View fieldView = createFormFieldView(field);
            formFieldViews.add(fieldView);
            ((ViewGroup) v.findViewById(R.id.form_fill_container)).addView(fieldView);
        }

        // A campaign without form fields has only the send button.
        if (formFieldViews.size() > 0) {
            ((EditText) formFieldViews.get(formFields.size() - 1).findViewById(R.id.form_field_text)).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ((EditText) formFieldViews.get(formFields.size() - 1).findViewById(R.id.form_field_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    // Done from the soft keyboard, or an Enter key-down from a hardware keyboard,
                    // submits. Returning false means the event is not reported as consumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        startUpload();
                    }

                    return false;
                }
            });
        }

        // Added after the field loop, so the button sits below the last field.
        View sendButton = LayoutInflater.from(getActivity()).inflate(R.layout.form_field_send_button, (ViewGroup) v.findViewById(R.id.form_fill_container), false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpload();
            }
        });
        ((ViewGroup) v.findViewById(R.id.form_fill_container)).addView(sendButton);
    }

    /**
     * Both flags start true and the loop can clear either one. A required field left empty gets a
     * red hint. A non-empty email field that fails Patterns.EMAIL_ADDRESS is emptied, reported in
     * a dialog and also marked red.
     */
    private void startUpload() {
        boolean contentValid = true;
        boolean emailsValid = true;

        for (int i = 0; i < formFields.size(); i++) {
            // After onViewCreated both lists have the same size, so this skips only if they ever
            // differ.
            if (i >= formFieldViews.size())
                continue;

            EditText fieldEditText = (EditText) formFieldViews.get(i).findViewById(R.id.form_field_text);
            // The value is stored before it is checked, so getJsonFormData later reads exactly
            // what was typed.
            formFields.get(i).setValue(fieldEditText.getText().toString());

            // The empty-required check runs first. An empty required email field counts as
            // missing. An empty optional email field passes, because the email branch needs length
            // > 0.
            if (formFields.get(i).getValue().length() == 0 && formFields.get(i).required) {
                fieldEditText.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
                contentValid = false;
            } else if (formFields.get(i).type.equals("email") && formFields.get(i).getValue().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(formFields.get(i).getValue()).matches()) {
                // Emptying the text makes the hint visible again, and the hint is turned red
                // below.
                fieldEditText.setText("");

                // One dialog opens per bad email field, titled with that field's label, so two bad
                // emails open two dialogs.
                new AlertDialog.Builder(getActivity())
                        .setTitle(formFields.get(i).label)
                        .setMessage("Please enter a valid email address for this field")
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                fieldEditText.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
                emailsValid = false;
            }
        }

        // Upload happens only when both flags hold and the parent is HomeFragment. When only
        // emails failed, the per-field email dialogs are the only feedback, because the Required
        // dialog covers just missing content.
        if (contentValid && emailsValid) {
            Fragment parent = getParentFragment();
            if (parent instanceof HomeFragment) {
                ((HomeFragment) parent).startUpload(getArguments().getString(VIDEO_PATH_KEY), getJsonFormData());
            }
        } else if (!contentValid) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Required")
                    .setMessage("Please fill in all required fields before submission")
                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Builds one JSON object that maps each field.key to its entered value; for example, keys "a"
     * and "b" with values "x" and "" give {"a":"x","b":""}. A repeated key keeps the later value
     * because put replaces it. A JSONException is logged and an empty string is returned.
     */
    private String getJsonFormData() {
        try {
            JSONObject formObject = new JSONObject();
            for (FormField field : formFields) {
                formObject.put(field.key, field.getValue());
            }
            return formObject.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return "";
    }

    private View createFormFieldView(FormField field) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // This runs from onViewCreated, when getView() is already set. The container is passed
        // only for layout params, and attach is false.
        View formField = inflater.inflate(R.layout.form_field, (ViewGroup) getView().findViewById(R.id.form_fill_container), false);

        EditText fieldText = (EditText) formField.findViewById(R.id.form_field_text);
        fieldText.setHint(field.label);
        // Email fields get the email keyboard; all other types capitalize sentences.
        if (field.type.equals("email")) {
            fieldText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            fieldText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        return formField;
    }
}
