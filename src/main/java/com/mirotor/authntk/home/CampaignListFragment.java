/*
 * Shows the stored campaigns as a list and lets the user pick one. The adapter reads the stored
 * campaign list again on every count and item lookup, so the rows match whatever is stored when
 * the list asks. Tapping a row's check view stores that campaign as current. When this fragment
 * sits inside HomeFragment, the tap also asks the parent to go back to the campaign landing
 * screen.
 */
package com.mirotor.authntk.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.structures.Campaign;
import com.mirotor.authntk.utils.APIUtils;

// List of campaigns
public class CampaignListFragment extends Fragment {
    /**
     * Takes no arguments; all it shows comes from stored campaign data read while the list draws.
     */
    public static CampaignListFragment create(Context context) {
        return (CampaignListFragment) Fragment.instantiate(context, CampaignListFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_home_campaigns, viewGroup, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);

        ListView campaignList = (ListView) v.findViewById(R.id.campaign_list);
        // getCount and getItem both call APIUtils.getStoredCampaigns each time, so a position
        // below the count indexes the same stored list that getItem reads, as long as the stored
        // data does not change between the two calls.
        campaignList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return APIUtils.getStoredCampaigns(getActivity()).size();
            }

            @Override
            public Object getItem(int position) {
                return APIUtils.getStoredCampaigns(getActivity()).get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports the same id 0, so ids cannot tell rows apart.
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                final Campaign campaign = (Campaign) getItem(position);

                // Only a missing recycled view is inflated; a reused row gets its texts and
                // listener set again below, so it shows its new campaign and not the old one.
                if (view == null) {
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_campaign, viewGroup, false);
                }

                ((TextView) view.findViewById(R.id.list_campaign_maintext)).setText(campaign.title);
                ((TextView) view.findViewById(R.id.list_campaign_secondarytext)).setText(campaign.subtitle);
                // A new listener replaces the one left from the row's previous campaign on every
                // bind, so a tap selects the campaign the row shows now.
                view.findViewById(R.id.list_campaign_check).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectCampaign(campaign);
                    }
                });

                return view;
            }
        });
    }

    /**
     * The campaign is stored as current before the transition because
     * HomeFragment.transitionToCampaignLanding reads the current campaign to build the landing
     * screen.
     */
    private void selectCampaign(Campaign campaign) {
        APIUtils.setCurrentCampaign(getActivity(), campaign);

        Fragment parent = getParentFragment();
        // Outside HomeFragment the choice is still stored, but the screen does not change.
        if (parent != null && parent instanceof HomeFragment) {
            ((HomeFragment) parent).transitionToCampaignLanding();
        }
    }
}
