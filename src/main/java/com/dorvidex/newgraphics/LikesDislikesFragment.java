/*
 * Lists the business's menu items that the user marked as liked or disliked, with two top buttons
 * that switch between the two lists. showDislikes picks the list the adapter shows. Each button
 * click sets it and calls updateTopButtons, which restyles both buttons and then calls
 * reloadListView. reloadListView rebuilds both lists from getBusiness().menuItemArray and notifies
 * the adapter. Up to three broadcast receivers are attached in onCreateView and detached in
 * onDetach.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Section;

import java.io.Serializable;
import java.util.ArrayList;

public class LikesDislikesFragment extends CustomFragment {
    private static final long serialVersionUID = -2778170939433164143L;

    /**
     * Stores the section and flag in the arguments bundle before the fragment is shown.
     */
    public static LikesDislikesFragment newInstance(Section section, boolean ignorePageUpdates) {

        LikesDislikesFragment fragment = new LikesDislikesFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("section", section);
        bundle.putBoolean("ignorePageUpdates", ignorePageUpdates);

        fragment.setArguments(bundle);
        return fragment;
    }

    //======================================================================================================================

    public boolean showDislikes = false;

    /**
     * Both lists are replaced with new objects on every reloadListView, not cleared in place.
     */
    public ArrayList<MenuItem> likeMenuArray = new ArrayList<MenuItem>();
    public ArrayList<MenuItem> dislikeMenuArray = new ArrayList<MenuItem>();

    /**
     * Created in onCreateView; reloadListView notifies it, so reloadListView must not run before
     * then.
     */
    public ListViewAdapter listViewAdapter = null;

    //======================================================================================================================
    // Custom Broadcast Receivers
    //======================================================================================================================

    CustomBroadCastReceiver reloadReceiver = null;
    /**
     * Each receiver field is null until attached in onCreateView and is set again from
     * detachBroadcastReceiver's result in onDetach.
     */
    CustomBroadCastReceiver reloadContentsReceiver = null;
    CustomBroadCastReceiver reloadLikesDislikesContentsReceiver = null;

    //======================================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.likesdislikes_fragment, container, false);

        //========================================================================================================================
        // List View
        //========================================================================================================================

        ListView listView = (ListView) rootView.findViewById(R.id.likesDislikesListView);
        // The adapter must exist before the updateTopButtons call below, because that call ends in
        // reloadListView, which notifies the adapter; the call also fills both lists for the first
        // draw.
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);

        //========================================================================================================================
        // Top Buttons
        //========================================================================================================================

        updateTopButtons(rootView);

        TextView likesButton = (TextView) rootView.findViewById(R.id.likesButton);
        TextView dislikesButton = (TextView) rootView.findViewById(R.id.dislikesButton);

        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDislikes = false;
                // getView() returns the root inflated above, so the restyle and refill act on the
                // same views as the first call.
                updateTopButtons(getView());
            }
        });

        dislikesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDislikes = true;
                updateTopButtons(getView());
            }
        });

        //========================================================================================================================

        if ((currentSection.customizations.length() > 0 && currentSection.customizations.contains("checkbox")) || currentSection.getMenuLikeDislikeSettings(getActivity()) != null) {
            // This receiver is attached only when the section's customizations contain "checkbox"
            // or like/dislike settings exist; otherwise it stays null.
            reloadReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(reloadReceiver, getActivity(), this, "MenusFragment", "reloadMenuTables");
        }

        // These two receivers are attached on every onCreateView.
        reloadContentsReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(reloadContentsReceiver, getActivity(), this, "ReloadMenuTableViewContents", "ReloadMenuTableViewContents");
        reloadLikesDislikesContentsReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(reloadLikesDislikesContentsReceiver, getActivity(), this, "ReloadLikesDislikesTableViewContents", "ReloadLikesDislikesTableViewContents");

        //========================================================================================================================

        setupPage(currentSection.name, currentSection.theId, false, true, true, "", "");

        return rootView;
    }

    /**
     * getCount and getView both call getCurrentMenuArray, so the rows shown follow showDislikes at
     * draw time.
     */
    public class ListViewAdapter extends BaseAdapter implements Serializable {
        private static final long serialVersionUID = -4434031519447965277L;

        @Override
        public int getCount() {
            return getCurrentMenuArray().size();
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // position is within range because getCount returns the size of this same list.
            MenuItem menuItem = getCurrentMenuArray().get(position);

            //========================================================================================================================

            if (view == null) {
                // A recycled row view is passed on as is; a new one is inflated only when none is
                // given.
                view = inflater.inflate(R.layout.menuitem_item, parent, false);
            }

            //========================================================================================================================

            view = MenusFragment.setUpUpdatedMenuCellView((MainFragmentActivity) getActivity(), view, menuItem, currentSection, getBusiness(), false, position, null, (ListView) LikesDislikesFragment.this.getView().findViewById(R.id.likesDislikesListView));

            return view;
        }

        @Override
        public Object getItem(int arg0) {
            // Items are not exposed through the adapter; this returns null for every position.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            // The row id is simply the position.
            return arg0;
        }

    }

    //======================================================================================================================
    // List Configurations
    //======================================================================================================================

    public void reloadListView() {

        // Example: with items A ("like"), B ("DISLIKE") and C (any other status), the like list
        // becomes [A] and the dislike list [B], since matching ignores case, and C appears in
        // neither. Each status must be non-null.
        likeMenuArray = new ArrayList<MenuItem>();
        dislikeMenuArray = new ArrayList<MenuItem>();

        for (MenuItem menuItem : getBusiness().menuItemArray) {
            String userLikeDislikeStatus = menuItem.getUserLikeDislikeStatus(getActivity());

            if (userLikeDislikeStatus.equalsIgnoreCase("like")) {
                likeMenuArray.add(menuItem);
            } else if (userLikeDislikeStatus.equalsIgnoreCase("dislike")) {
                dislikeMenuArray.add(menuItem);
            }
        }

        // Redraws from whichever list getCurrentMenuArray now returns.
        listViewAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    public void updateTopButtons(View rootView) {

        TextView likesButton = (TextView) rootView.findViewById(R.id.likesButton);
        TextView dislikesButton = (TextView) rootView.findViewById(R.id.dislikesButton);

        GradientDrawable likesButtonBackground = new GradientDrawable();
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. The likes button gets rounded left corners and the dislikes button
        // rounded right corners, so the two read as one segmented control.
        likesButtonBackground.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
        // Both buttons get a 1-pixel border in the business's primary color.
        likesButtonBackground.setStroke(1, getBusiness().primaryColor);

        GradientDrawable dislikesButtonBackground = new GradientDrawable();
        dislikesButtonBackground.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
        dislikesButtonBackground.setStroke(1, getBusiness().primaryColor);

        // The selected button is filled with the primary color and white text; the other is white
        // with primary-colored text.
        if (showDislikes) {
            likesButton.setTextColor(getBusiness().primaryColor);
            dislikesButton.setTextColor(Color.WHITE);

            likesButtonBackground.setColor(Color.WHITE);
            dislikesButtonBackground.setColor(getBusiness().primaryColor);
        } else {
            likesButton.setTextColor(Color.WHITE);
            dislikesButton.setTextColor(getBusiness().primaryColor);

            likesButtonBackground.setColor(getBusiness().primaryColor);
            dislikesButtonBackground.setColor(Color.WHITE);
        }

        // setBackground arrived in API 16. On older platforms the call raises NoSuchMethodError,
        // which is caught to fall back to setBackgroundDrawable.
        try {
            likesButton.setBackground(likesButtonBackground);
            dislikesButton.setBackground(dislikesButtonBackground);

        } catch (Exception | NoSuchMethodError ex) {

            likesButton.setBackgroundDrawable(likesButtonBackground);
            dislikesButton.setBackgroundDrawable(dislikesButtonBackground);
        }

        // Every toggle also rebuilds the list contents, not only the button styles.
        reloadListView();
    }

    /**
     * Returns the live list object; reloadListView swaps in new objects, so a list held across a
     * reload goes stale.
     */
    public ArrayList<MenuItem> getCurrentMenuArray() {
        if (showDislikes) {
            return dislikeMenuArray;
        } else {
            return likeMenuArray;
        }
    }

    @Override
    public void onDetach() {

        // Detaching happens before super.onDetach. reloadReceiver is passed even when it was never
        // attached and is still null.
        reloadReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getActivity(), reloadReceiver);
        reloadContentsReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getActivity(), reloadContentsReceiver);
        reloadLikesDislikesContentsReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getActivity(), reloadLikesDislikesContentsReceiver);

        super.onDetach();
    }

}
