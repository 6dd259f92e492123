/*
 * A BroadcastReceiver registered with the in-process LocalBroadcastManager that forwards each
 * matching broadcast to one owner object, choosing what to call by a type string fixed at
 * creation. createAttachBroadcastReceiver unregisters any previous receiver, then creates and
 * registers a new one for a single action. The caller keeps the returned instance and later passes
 * it to detachBroadcastReceiver, which unregisters it and clears owner and type, so a late
 * delivery does nothing. onReceive casts the owner to the fragment class its type implies and
 * refreshes a list, reruns a search or reloads a page.
 */
package com.dorvidex.customclass;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dorvidex.newgraphics.ConferenceDetailFragment;
import com.dorvidex.newgraphics.FinderFragment;
import com.dorvidex.newgraphics.HomeFragment;
import com.dorvidex.newgraphics.LikesDislikesFragment;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.MenusFragment;
import com.dorvidex.newgraphics.OffersFragment;
import com.dorvidex.newgraphics.PunchCardsFragment;
import com.dorvidex.newgraphics.R;
import com.dorvidex.newgraphics.SettingsFragment;
import com.dorvidex.newgraphics.SurveyItemFragment;
import com.dorvidex.newgraphics.SurveysFragment;

import java.io.Serializable;

/**
 * CustomBroadCastReceiver
 *
 * A CustomBroadCastReceiver class for OOTB
 */

public class CustomBroadCastReceiver extends BroadcastReceiver implements Serializable {
    private static final long serialVersionUID = 8157292919396264204L;

    /**
     * The object acted on when a broadcast arrives. Several branches cast it without checking its
     * class, so type and owner must agree or onReceive throws ClassCastException.
     */
    Object owner;
    String type;

    /**
     * The constructor is private, so every instance comes from createAttachBroadcastReceiver and
     * is already registered when the caller receives it.
     */
    private CustomBroadCastReceiver(Object owner, String type){
        super();
        this.owner = owner;
        this.type = type;
    }

    /* Create/destroy methods */

    public static CustomBroadCastReceiver createAttachBroadcastReceiver(CustomBroadCastReceiver broadCastReceiver,
                                                                        Context context, Object owner,
                                                                        String type, String action) {

        // Unregister if already receiving.
        if (broadCastReceiver != null) {
            // Detaching first stops a caller that re-attaches from leaving the old receiver
            // registered alongside the new one.
            detachBroadcastReceiver(context,broadCastReceiver);
        }
        CustomBroadCastReceiver customBroadCastReceiver = new CustomBroadCastReceiver(owner, type);
        // Set receiver to start sensing for events.
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
        // Each receiver listens for exactly one action, given by the caller.
        IntentFilter intentFilter = new IntentFilter(action);
        broadcast.registerReceiver(customBroadCastReceiver, intentFilter);
        return customBroadCastReceiver;
    }

    /**
     * Always returns null, so a caller can assign the result to its field to drop the reference.
     * When context is null the unregister is skipped, but owner and type are still cleared, which
     * makes onReceive a no-op.
     */
    public static CustomBroadCastReceiver detachBroadcastReceiver(Context context, CustomBroadCastReceiver broadCastReceiver) {
        // Remove if already exists.
        if (context != null) {LocalBroadcastManager.getInstance(context).unregisterReceiver(broadCastReceiver);}
        if (broadCastReceiver != null) {
            broadCastReceiver.owner = null;
            broadCastReceiver.type = null;
            broadCastReceiver = null;
        }
        return broadCastReceiver;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing runs once the receiver has been detached, because detaching clears both fields.
        if (this.type!=null && this.owner!=null){

            // ReusedImageView: reload the image of the owning ImageView.
            if (this.type.equalsIgnoreCase("ReusedImageView")) {
                ReusedImageView imageView = (ReusedImageView) this.owner;
                imageView.loadImage();
            }
            else if (this.type.equalsIgnoreCase("MenusFragment")) {
                // getClass().equals matches the exact class only, so a subclass owner falls
                // through to the MenusFragment cast. This type is shared by the likes/dislikes
                // list and the menus list.
                if (this.owner.getClass().equals(LikesDislikesFragment.class)){
                    ((LikesDislikesFragment)this.owner).listViewAdapter.notifyDataSetChanged();
                }
                else{
                    ((MenusFragment)this.owner).listViewAdapter.notifyDataSetChanged();
                }
            }
            else if (this.type.equalsIgnoreCase("SurveysFragment")) {
                ((SurveysFragment)this.owner).generateActiveArray();
                ((SurveysFragment)this.owner).listViewAdapter.notifyDataSetChanged();
            }
            //run in PunchCardsFragment
            else if (this.type.equalsIgnoreCase("PunchCardsFragment")) {
                ((PunchCardsFragment)this.owner).listViewAdapter.notifyDataSetChanged();
                ((MainFragmentActivity)((PunchCardsFragment)this.owner).getActivity()).findViewById(R.id.topProgressBar).setVisibility(View.GONE);
            }
            //run in OffersFragment
            else if (this.type.equalsIgnoreCase("OffersFragment")) {
                // Any exception while rebuilding the offers list is swallowed, and the adapter
                // notify is skipped when one occurs.
                try{
                    //reset category
                    ((OffersFragment)this.owner).resetOffersArray();
                    // After the reset the selected category, if any, is applied again so the list
                    // stays filtered.
                    if (((OffersFragment)this.owner).categoryObject!=null){
                        ((OffersFragment)this.owner).categoryButtonSelected(((OffersFragment)this.owner).categoryObject);
                    }
                    ((OffersFragment)this.owner).listViewAdapter.notifyDataSetChanged();
                } catch (Exception e){}
            }
            // Finder: search if location permission is granted, otherwise stop searching
            else if (this.type.equalsIgnoreCase("FinderFragment")) {
                // Check location permission
                if (ContextCompat.checkSelfPermission(((FinderFragment)this.owner).getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED){
                    ((FinderFragment)this.owner).performLocationSearch();
                }
                else {
                    // The alert appears only while a search is in progress; stopSearching runs
                    // whether or not permission is missing at the start of a search.
                    if (((FinderFragment)this.owner).amSearching){
                        UniversalMethods.showAlert(((FinderFragment)this.owner).getActivity(),"You must allow location access in order to find our beer near you.");
                    }
                    ((FinderFragment)this.owner).stopSearching();
                }
            }
            else if (this.type.equalsIgnoreCase("BusinessDataRefreshSuccess")) {
                // Only these four owner classes react to a successful refresh; any other owner is
                // ignored.
                if (this.owner.getClass().equals(ConferenceDetailFragment.class)){
                    // The id defaults to "" when the extras are missing (the exception is caught)
                    // or carry no "businessId".
                    String businessId = "";
                    try {
                        Bundle args = intent.getExtras();
                        businessId = args.getString("businessId");
                        if (businessId==null){businessId="";}
                    } catch (Exception e){}
                    ((ConferenceDetailFragment)this.owner).businessDataRefreshSuccess(businessId);
                }
                else if (this.owner.getClass().equals(HomeFragment.class)){
                    ((HomeFragment)this.owner).loadPage(((HomeFragment)this.owner).getView());
                }
                else if (this.owner.getClass().equals(SurveyItemFragment.class)){
                    ((SurveyItemFragment)this.owner).refreshResults();
                }
                else if (this.owner.getClass().equals(SettingsFragment.class)){
                    ((SettingsFragment)this.owner).adapter.notifyDataSetChanged();
                }
            }
            else if (this.type.equalsIgnoreCase("BusinessDataRefreshFailure")) {
                // Unlike the success branch, a SettingsFragment owner does nothing on failure.
                if (this.owner.getClass().equals(ConferenceDetailFragment.class)){
                    ((ConferenceDetailFragment)this.owner).businessDataRefreshFailure();
                }
                else if (this.owner.getClass().equals(HomeFragment.class)){
                    ((HomeFragment)this.owner).loadPage(((HomeFragment)this.owner).getView());
                }
                else if (this.owner.getClass().equals(SurveyItemFragment.class)){
                    ((SurveyItemFragment)this.owner).refreshResults();
                }
            }
            //run in MenusFragment
            else if (this.type.equalsIgnoreCase("ReloadMenuTableViewContents")) {
                // The same exact-class test as the MenusFragment branch chooses which list
                // reloads.
                if (this.owner.getClass().equals(LikesDislikesFragment.class)){
                    ((LikesDislikesFragment)this.owner).reloadListView();
                }
                else{
                    ((MenusFragment)this.owner).reloadListView();
                }
            }
            //run for LikesDislikesFragment
            else if (this.type.equalsIgnoreCase("ReloadLikesDislikesTableViewContents")) {
                ((LikesDislikesFragment)this.owner).reloadListView();
            }
            //run for SurveyItemFragment
            else if (this.type.equalsIgnoreCase("SurveyRefreshFailure")) {
                // The owner class is checked here, so any other owner ignores this broadcast.
                if (this.owner.getClass().equals(SurveyItemFragment.class)){
                    ((SurveyItemFragment)this.owner).refreshResults();
                }
            }
            else if (this.type.equalsIgnoreCase("SurveysCheckRefreshBusiness")) {
                // As in the branch above, only a SurveyItemFragment owner reacts.
                if (this.owner.getClass().equals(SurveyItemFragment.class)){
                    ((SurveyItemFragment)this.owner).checkRefreshBusiness();
                }
            }
        }
    }

}
