/*
 * Hosts the home screen and swaps child screens in R.id.home_content: campaign landing, campaign
 * list, upload chooser, video approval and form fill. When its view is created, it either loads
 * campaigns from the API or, with campaigns already loaded and stored, makes sure one is current.
 * It then opens video approval when a path was passed in, or the landing screen otherwise. The
 * flags selectingCampaign, selectingIntro and selectingOutro, together with originalFile, record
 * which flow is in progress, so the drop button, chooser callbacks, cancel and back know where to
 * return. Child fragments move the user along by calling its public transition methods and
 * startUpload.
 */
package com.mirotor.authntk.home;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.RootActivity;
import com.mirotor.authntk.authentication.AuthUtils;
import com.mirotor.authntk.structures.Campaign;
import com.mirotor.authntk.utils.APIUtils;
import com.mirotor.authntk.utils.FragmentUtils;
import com.mirotor.authntk.utils.MediaUtils;
import com.mirotor.authntk.utils.UploadStateReceiver;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

// The master fragment, controls child fragments and the transitions between them

public class HomeFragment extends Fragment {
    /**
     * An empty string under this key means no file is waiting for approval; callers check it with
     * length().
     */
    private static final String FILE_PATH_KEY = "toBeApprovedPath";
    public static final String LOG_TAG = HomeFragment.class.getSimpleName();

    /**
     * True while the campaign list is shown. The drop button reads it to decide whether to open
     * the list or close it.
     */
    private boolean selectingCampaign = false;
    private boolean selectingOutro = false;
    private boolean selectingIntro = false;
    /**
     * The recording an intro or outro is merged with. It is kept so cancel, back or a failed merge
     * can return to approving it, and it is cleared once that flow ends.
     */
    private File originalFile;

    public static HomeFragment create(Context context, String toBeApprovedPath) {
        Bundle bundle = new Bundle();
        // null is stored as "", so the later getString(...).length() calls never see null.
        bundle.putString(FILE_PATH_KEY, toBeApprovedPath == null ? "" : toBeApprovedPath);
        // Starts false, so each new HomeFragment fetches campaigns once even if some are already
        // stored. loadCampaigns sets it true in the same arguments.
        bundle.putBoolean("hasLoadedCampaigns", false);
        return (HomeFragment) Fragment.instantiate(context, HomeFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle state) {
        return layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);

        List<Campaign> campaigns = APIUtils.getStoredCampaigns(getActivity());
        // Example: three stored campaigns with the flag false still trigger a fetch; the same
        // three with the flag true skip the network and go straight to the screen.
        if (campaigns == null || campaigns.size() == 0 || !getArguments().getBoolean("hasLoadedCampaigns")) {
            loadCampaigns();
        } else {

            // The condition above guarantees at least one stored campaign here, so get(0) has an
            // element.
            if (APIUtils.getCurrentCampaign(getActivity()) == null) {
                APIUtils.setCurrentCampaign(getActivity(), APIUtils.getStoredCampaigns(getActivity()).get(0));
            }

            initializeCampaigns();

            if (getArguments().getString(FILE_PATH_KEY).length() != 0) {
                transitionToVideoApproval(new File(getArguments().getString(FILE_PATH_KEY)));
            } else {
                transitionToCampaignLanding();
            }
        }
    }

    // Load campaigns via our API, use default from given result
    public void loadCampaigns() {
        // Set before the request is sent, so a later onViewCreated of this fragment takes the
        // stored-campaign path whatever the request returns.
        getArguments().putBoolean("hasLoadedCampaigns", true);

        // Public and reachable from callbacks and transitions, so the view and the label may be
        // missing.
        if (getView() != null && getView().findViewById(R.id.home_campaign_name) != null) {
            ((TextView) getView().findViewById(R.id.home_campaign_name)).setText("Loading...");
        }

        APIUtils.retrieveCampaigns(getActivity(), AuthUtils.getIdToken(getActivity()), new APIUtils.OnJsonSuccess() {
            @Override
            public void trigger(HttpURLConnection connection, JSONObject jsonObject) {
                // The user may have left Home while the request ran. The campaigns are stored.
                if (getView() == null) return;
                // Defaults to the first stored campaign, then follows the same route as
                // onViewCreated's stored path.
                if (APIUtils.getCurrentCampaign(getActivity()) == null) {
                    APIUtils.setCurrentCampaign(getActivity(), APIUtils.getStoredCampaigns(getActivity()).get(0));
                }

                initializeCampaigns();

                if (getArguments().getString(FILE_PATH_KEY).length() != 0) {
                    transitionToVideoApproval(new File(getArguments().getString(FILE_PATH_KEY)));
                } else {
                    transitionToCampaignLanding();
                }
            }
        }, new APIUtils.OnJsonError() {
            @Override
            public void trigger(HttpURLConnection connection, Exception e) {
                Log.e(LOG_TAG, "Error loading campaigns: " + e);
                // The error dialog has only a Retry button, which runs the whole load again,
                // including the "Loading..." label.
                if (getView() == null) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle("Campaigns Error")
                        .setMessage("Unable to load campaigns")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadCampaigns();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows the campaign bar only when more than one campaign is stored. With a single campaign
     * the bar is GONE and the drop button INVISIBLE. The button's listener toggles between the
     * list and the landing screen through selectingCampaign.
     */
    private void initializeCampaigns() {
        UploadStateReceiver.populateStoredUploadInfo(getActivity());

        ((TextView) getView().findViewById(R.id.home_campaign_name)).setText("Switch Campaign");
        getView().findViewById(R.id.home_campaign_bar).setVisibility(APIUtils.getStoredCampaigns(getActivity()).size() > 1 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.home_campaign_drop_button).setVisibility(APIUtils.getStoredCampaigns(getActivity()).size() > 1 ? View.VISIBLE : View.INVISIBLE);

        getView().findViewById(R.id.home_campaign_drop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectingCampaign) {
                    transitionToCampaignLanding();
                } else {
                    transitionToCampaignSelector();
                }
            }
        });
    }

    // Allow adding intro or outro before upload approval
    public void chooseIntroOutro(File srcFile, boolean outro) {
        // Exactly one of the two flags is set; chooseVideoFromChooser reads them to decide which
        // merge to run.
        if (outro) {
            selectingOutro = true;
            selectingIntro = false;
        } else {
            selectingOutro = false;
            selectingIntro = true;
        }

        originalFile = srcFile;

        // Index 0 is width and index 1 is height, and only these two go to the chooser; index 2,
        // the rotation, is not used here.
        int[] widthHeightAndRotation = MediaUtils.getWidthHeightAndRotation(srcFile);

        Log.i(LOG_TAG, "Choosing video for dimensions: " + widthHeightAndRotation[0] + "x" + widthHeightAndRotation[1]);
        transitionToUploadChooser(widthHeightAndRotation[0], widthHeightAndRotation[1]);
    }

    // Call back for intro/outro selection
    public void chooseVideoFromChooser(File video) {
        // The flag is cleared before the merge starts, so a later chooser result without a new
        // chooseIntroOutro goes straight to approval.
        if (selectingIntro) {
            selectingIntro = false;
            // A buttonless wait dialog; whichever merge callback fires dismisses it.
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Merging").setMessage("Merging intro into video, please wait...").create();
            dialog.show();

            // The chosen clip is passed first and the recording second. On error the unmerged
            // recording goes to approval, so the user still sees the recording.
            MediaUtils.mergeIntro(getActivity(), video, originalFile, new MediaUtils.OnMergeResult() {
                @Override
                public void onMergeSuccess(File mergedFile) {
                    dialog.dismiss();
                    originalFile = null;
                    transitionToVideoApproval(mergedFile);
                }

                @Override
                public void onMergeError() {
                    dialog.dismiss();
                    // Copied to a local before the field is cleared, because the file is used
                    // after clearing.
                    File orig = originalFile;
                    originalFile = null;
                    transitionToVideoApproval(orig);
                }
            });

        } else if (selectingOutro) {
            selectingOutro = false;

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Merging").setMessage("Merging outro into video, please wait...").create();
            dialog.show();

            // Same as the intro branch with mergeOutro: the clip comes first, the recording
            // second, and the recording is the fallback on error.
            MediaUtils.mergeOutro(getActivity(), video, originalFile, new MediaUtils.OnMergeResult() {
                @Override
                public void onMergeSuccess(File mergedFile) {
                    dialog.dismiss();
                    originalFile = null;
                    transitionToVideoApproval(mergedFile);
                }

                @Override
                public void onMergeError() {
                    dialog.dismiss();
                    File orig = originalFile;
                    originalFile = null;
                    transitionToVideoApproval(orig);
                }
            });


        } else {
            // With no intro or outro pending, the chosen video goes straight to approval.
            transitionToVideoApproval(video);
        }
    }

    public void transitionToCampaignLanding() {
        // If we don't have an activity, we're probably about to die, don't do anything
        if (getActivity() == null)
            return;

        // Resets every flow flag, so a later chooser result or back press is not taken as part of
        // an earlier intro or outro flow.
        selectingOutro = false;
        selectingIntro = false;
        originalFile = null;
        selectingCampaign = false;

        // With no current campaign the landing screen cannot be built, so campaigns are fetched
        // and the success callback calls back here or opens approval.
        if (APIUtils.getCurrentCampaign(getActivity()) == null) {
            loadCampaigns();
        } else {
            FragmentUtils.switchFragment(getChildFragmentManager(), R.id.home_content, MainHomeFragment.create(getActivity(), APIUtils.getCurrentCampaign(getActivity())));
            ((TextView) getView().findViewById(R.id.home_campaign_name)).setText("Switch Campaign");

            // The title is set only when the host is RootActivity.
            if (getActivity() instanceof RootActivity) {
                ((RootActivity) getActivity()).setTitle(APIUtils.getCurrentCampaign(getActivity()).title);
            }
        }
    }

    /**
     * The next drop-button tap sees the flag and returns to landing.
     */
    public void transitionToCampaignSelector() {
        selectingCampaign = true;
        FragmentUtils.switchFragment(getChildFragmentManager(), R.id.home_content, CampaignListFragment.create(getActivity()));
    }

    /**
     * The chooser without dimensions, used when MainHomeFragment starts a plain upload.
     */
    public void transitionToUploadChooser() {
        selectingCampaign = false;
        FragmentUtils.switchFragment(getChildFragmentManager(), R.id.home_content, UploadChooserFragment.create(getActivity()));
    }

    public void transitionToUploadChooser(int widthPx, int heightPx) {
        selectingCampaign = false;
        FragmentUtils.switchFragment(getChildFragmentManager(), R.id.home_content, UploadChooserFragment.create(getActivity(), widthPx, heightPx));
    }

    /**
     * Every transition other than the selector clears selectingCampaign, so the next drop-button
     * tap opens the list.
     */
    public void transitionToVideoApproval(File videoFile) {
        selectingCampaign = false;
        FragmentUtils.switchFragment(getChildFragmentManager(), R.id.home_content, VideoApprovalFragment.create(getActivity(), videoFile.getAbsolutePath()));
    }

    public void transitionToFormFill(String videoFilePath) {
        selectingCampaign = false;
        // The form gets a bundled copy of whichever campaign is current right now.
        FragmentUtils.switchFragment(getChildFragmentManager(), R.id.home_content, FormFillFragment.create(getActivity(), videoFilePath, APIUtils.getCurrentCampaign(getActivity())));
    }

    /**
     * formfields is the JSON string from FormFillFragment.getJsonFormData. The upload starts only
     * while attached to an activity. The user then goes to the uploads screen under RootActivity,
     * or back to the landing screen otherwise.
     */
    public void startUpload(String filePath, String formfields) {
        if (getActivity() != null) {
            MediaUtils.startVideoUpload(getActivity(), filePath, APIUtils.getCurrentCampaign(getActivity()), formfields, null);
        }

        if (getActivity() instanceof RootActivity) {
            ((RootActivity) getActivity()).switchToUploadsFragment();
        } else {
            transitionToCampaignLanding();
        }
    }

    public void cancelChooser() {
        // While an intro or outro is being chosen, cancel returns to approving the recording;
        // originalFile is passed before it is cleared.
        if (selectingIntro || selectingOutro) {
            selectingIntro = false;
            selectingOutro = false;
            transitionToVideoApproval(originalFile);
            originalFile = null;
        } else {
            transitionToCampaignLanding();
        }
    }

    /**
     * Returns false only on the landing screen, so the activity handles that back press; every
     * other case returns true.
     */
    public boolean onBackPressed() {

        // Checking if on main fragment, then let activity handle
        Fragment mainFragment = getChildFragmentManager().findFragmentById(R.id.home_content);
        if (mainFragment instanceof MainHomeFragment) {
            return false;
        } else if (selectingIntro | selectingOutro) {
            if (originalFile != null) {
                selectingIntro = false;
                selectingOutro = false;
                transitionToVideoApproval(originalFile);
                originalFile = null;
                return true;
            }
        }

        transitionToCampaignLanding();
        return true;
    }
}
