/*
 * Landing screen of the home flow, with record and upload buttons. Record clears temporary media
 * and starts RecordingActivity from the host activity, passing the current campaign's maximum time
 * and RootActivity.RECORD_ACTIVITY_REQUEST, so the result goes back to the activity. Upload asks
 * the parent HomeFragment to show the upload chooser.
 */
package com.mirotor.authntk.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirotor.authntk.R;
import com.mirotor.authntk.RootActivity;
import com.mirotor.authntk.camera.RecordingActivity;
import com.mirotor.authntk.structures.Campaign;
import com.mirotor.authntk.utils.APIUtils;
import com.mirotor.authntk.utils.MediaUtils;

// Where video recording and selection starts
public class MainHomeFragment extends Fragment {
    // Where the buttons and everything are positioned, basically a landing page

    private static final String LOG_TAG = MainHomeFragment.class.getSimpleName();

    /**
     * The campaign is stored as a nested bundle under "campaign".
     */
    public static MainHomeFragment create(Context context, Campaign campaign) {
        Bundle bundle = new Bundle();
        bundle.putBundle("campaign", Campaign.createBundle(campaign));
        return (MainHomeFragment) Fragment.instantiate(context, MainHomeFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        return layoutInflater.inflate(R.layout.fragment_home_landing, viewGroup, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.findViewById(R.id.home_landing_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchRecording();
            }
        });
        v.findViewById(R.id.home_landing_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadSelection();
            }
        });
    }

    /**
     * Does nothing unless the parent is HomeFragment.
     */
    public void uploadSelection() {
        if (getParentFragment() instanceof HomeFragment) {
            ((HomeFragment) getParentFragment()).transitionToUploadChooser();
        }
    }

    /**
     * Started through getActivity().startActivityForResult, so the activity's onActivityResult
     * receives the result, not this fragment's.
     */
    public void launchRecording() {
        // Clear old temporary media
        MediaUtils.clearTempFiles();

        Intent recordingIntent = new Intent(getActivity(), RecordingActivity.class);
        // maxTime comes from the campaign stored as current at the moment of the tap.
        recordingIntent.putExtra("maxTime", APIUtils.getCurrentCampaign(getActivity()).maxTimeSeconds);
        getActivity().startActivityForResult(recordingIntent, RootActivity.RECORD_ACTIVITY_REQUEST);
    }
}
