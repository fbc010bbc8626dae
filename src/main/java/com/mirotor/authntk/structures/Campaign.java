package com.mirotor.authntk.structures;

import android.os.Bundle;

import com.mirotor.authntk.utils.APIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign as the API lists it. The JSON string form is what APIUtils keeps in preferences and
 * the Bundle form what fragments keep in their arguments; both carry every field, form fields too.
 */
public class Campaign {
    private static final String JSON_KEY = "json";

    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String icon;
    public int maxTimeSeconds;
    public List<FormField> formFields = new ArrayList<FormField>();

    /**
     * Writes the campaign in the API's own shape, so APIUtils.convertJsonCampaigns reads it back.
     * Returns null when it can't be written.
     */
    public static String createJsonStringFromCampaign(Campaign campaign) {
        try {
            JSONArray form = new JSONArray();
            for (FormField field : campaign.formFields) {
                form.put(new JSONObject()
                        .put("type", field.type)
                        .put("key", field.key)
                        .put("label", field.label)
                        .put("required", field.required));
            }
            return new JSONObject()
                    .put("id", campaign.id)
                    .put("title", campaign.title)
                    .put("subtitle", campaign.subtitle)
                    .put("description", campaign.description)
                    .put("icon", campaign.icon)
                    .put("videoOptions", new JSONObject().put("maxTimeSecs", campaign.maxTimeSeconds))
                    .put("form", form)
                    .toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the string is not a campaign.
     */
    public static Campaign createCampaignFromJsonString(String jsonString) {
        try {
            JSONObject response = new JSONObject().put("data", new JSONArray().put(new JSONObject(jsonString)));
            return APIUtils.convertJsonCampaigns(response).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bundle createBundle(Campaign campaign) {
        Bundle bundle = new Bundle();
        bundle.putString(JSON_KEY, createJsonStringFromCampaign(campaign));
        return bundle;
    }

    public static Campaign createFromBundle(Bundle bundle) {
        return createCampaignFromJsonString(bundle.getString(JSON_KEY));
    }

    /**
     * Empties the value of every form field; the fields themselves stay.
     */
    public void clearFormFields() {
        for (FormField field : formFields) {
            field.setValue("");
        }
    }
}
