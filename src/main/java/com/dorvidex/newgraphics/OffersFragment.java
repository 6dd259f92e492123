/*
 * Lists the business's offers in a ListView, with an optional header row first. The offers are
 * filtered by section and then either by the chosen category or, when a Location was passed, by
 * that location's offer ids. activeArray holds the rows as MenuItem headers and Offer entries.
 * resetOffersArray and categoryButtonSelected rebuild it from getBusiness().offerArray, and
 * ListViewAdapter renders it. Each onResume requests fresh one-time offers with this fragment as
 * callback, and databaseResponse stores them in the business and rebuilds the rows. Tapping an
 * active offer saves the scroll position in lastIndex and lastTop and pushes OffersDetailFragment;
 * onResume later restores that position. The "ReloadOffers" receiver attached in onCreateView is
 * detached in onDetach.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.DisplayRule;
import com.dorvidex.models.Location;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Offer;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class OffersFragment extends CategoryFragment implements DatabaseConnector.NetworkOperator
{
    private static final long serialVersionUID = 497420412259288063L;
    /**
     * Created in onCreateView for the "ReloadOffers" action and replaced by the value returned
     * from detachBroadcastReceiver in onDetach.
     */
    CustomBroadCastReceiver messageReceiver = null;
    /**
     * When non-null, filtering uses only this location's offer ids, and section and category
     * checks are skipped.
     */
    private Location location;




    /**
     * Renders the enclosing fragment's activeArray directly, so callers must call
     * notifyDataSetChanged after changing that list.
     */
    public class ListViewAdapter extends BaseAdapter implements Serializable
    {
        private static final long serialVersionUID = 7332713337711931051L;

        public ListViewAdapter()
        {

        }

        @Override
        public int getCount() {
            // Reports zero rows until resetOffersArray has created the list.
            if (activeArray == null)
                return 0;
            else
                return activeArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from activeArray by position, so getItem is not needed and
            // returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            Object tempObject = activeArray.get(position);


            // The class is compared exactly. Header rows are built fresh by setUpHeaderCell on
            // each call and never reuse convertView.
            if (tempObject.getClass() == MenuItem.class)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                MenuItem menuItem = (MenuItem)tempObject;
                convertView = menuItem.setUpHeaderCell(inflater,parent);
            }
            else
            {
                // Inflates offer_item when there is no recycled view or the recycled one has id
                // menuitem_item; any other recycled view is reused as an offer row.
                if(convertView == null || convertView.getId() == R.id.menuitem_item)
                {

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.offer_item, parent, false);

                }
                final Offer offer = (Offer) activeArray.get(position);

                TextView titleTextView = (TextView)convertView.findViewById(R.id.offerTitleTextView);
                final TextView expirationDateTextView = (TextView)convertView.findViewById(R.id.offerExpirationDateTextView);
                RelativeLayout comingSoonLayout = (RelativeLayout)convertView.findViewById(R.id.comingSoonLayout);
                ImageView couponImageView = (ImageView)convertView.findViewById(R.id.couponImageView);
                ImageView lockImageView = (ImageView)convertView.findViewById(R.id.lockImageView);
                // Recycled rows may carry the lock, overlay or coming-soon state of an earlier
                // offer, so each of these is reset before the checks below.
                lockImageView.setVisibility(View.GONE);
                final ReusedImageView imageView = (ReusedImageView) convertView.findViewById(R.id.offerImageView);
                titleTextView.setText(offer.title);


                // An empty result means no expiration, and the date line is hidden unless a later
                // branch shows it.
                String expirationDateString = UniversalMethods.getExpirationDateStringFromMillescondsString(offer.expirationDate);
                if (expirationDateString.length() == 0)
                    expirationDateTextView.setVisibility(View.GONE);
                else
                    expirationDateTextView.setVisibility(View.VISIBLE);

                // Preview offers show their start date instead. The text "Expired" and the empty
                // text are shown as is, and any other value S becomes "Expires: S".
                if (offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Preview)
                {
                    expirationDateTextView.setVisibility(View.VISIBLE);
                    expirationDateTextView.setText("Starts: " + offer.getActiveStartDate());

                }
                else if (expirationDateString.equalsIgnoreCase("Expired") || expirationDateString.length() == 0)
                    expirationDateTextView.setText(expirationDateString);
                else
                    expirationDateTextView.setText("Expires: " + expirationDateString);

                // A fully transparent filter clears the dimming a recycled row may still hold;
                // preview images are also drawn black-and-white.
                imageView.isBlackWhite = offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Preview;
                imageView.setImageWithName(offer.picture);
                comingSoonLayout.setVisibility(View.INVISIBLE);
                imageView.setColorFilter(Color.argb(0, 0, 0, 0));

                if(offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Preview)
                {
                    comingSoonLayout.setVisibility(View.VISIBLE);
                    couponImageView.setColorFilter(getBusiness().primaryColor);
                    // argb(127, 0, 0, 0) lays roughly half-opaque black over the image to dim
                    // preview offers.
                    imageView.setColorFilter(Color.argb(127, 0, 0, 0));
                }

                // Birthday offers that are not Active override the settings above. Inactive shows
                // coming-soon with a countdown such as "12 Days to go!", and any other status
                // shows the lock and a sign-up prompt.
                if (offer.isBirthdayOffer && offer.birthdayStatus != Offer.BirthdayStatus.Active)
                {

                    if (offer.birthdayStatus == Offer.BirthdayStatus.Inactive)
                    {
                        comingSoonLayout.setVisibility(View.VISIBLE);
                        couponImageView.setColorFilter(getBusiness().primaryColor);
                        imageView.setColorFilter(Color.argb(127, 0, 0, 0));

                        expirationDateTextView.setVisibility(View.VISIBLE);
                        expirationDateTextView.setText(offer.daysUntilBirthday + " Days to go!");
                    }
                    else
                    {
                        comingSoonLayout.setVisibility(View.GONE);
                        expirationDateTextView.setVisibility(View.VISIBLE);
                        expirationDateTextView.setText("You haven't enabled birthday rewards.");
                        lockImageView.setVisibility(View.VISIBLE);
                        imageView.setColorFilter(Color.argb(127, 0, 0, 0));
                    }
                }
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Active birthday offers open the detail screen for Active or Inactive
                        // status and the sign-up screen otherwise. Other offers open details only
                        // when their rule is Active, and taps on preview offers do nothing.
                        if (offer.isBirthdayOffer && offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Active)
                        {
                            if (offer.birthdayStatus == Offer.BirthdayStatus.Active)
                                UniversalMethods.pushToFragment(getActivity(), OffersDetailFragment.newInstance(currentSection, false, offer));
                            else if(offer.birthdayStatus == Offer.BirthdayStatus.Inactive)
                            	UniversalMethods.pushToFragment(getActivity(), OffersDetailFragment.newInstance(currentSection, false, offer));
                            else
                                UniversalMethods.pushToFragment(getActivity(), new BirthdaySignUpFragment());
                        }else if (offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Active) {
                            // Remember the scroll position so it can be restored in onResume
                            ListView yourListView = (ListView) OffersFragment.this.getView().findViewById(R.id.offersListView);
                            lastIndex = yourListView.getFirstVisiblePosition();
                            View v1 = yourListView.getChildAt(0);
                            // lastTop is the first visible row's offset below the list padding, or
                            // 0 when the list has no children.
                            lastTop = (v1 == null) ? 0 : (v1.getTop() - yourListView.getPaddingTop());
                            UniversalMethods.pushToFragment(getActivity(), OffersDetailFragment.newInstance(currentSection, false, offer));
                        }
                    }
                });
            }
            return convertView;

        }
    }



    public ListViewAdapter listViewAdapter;
    /**
     * Holds MenuItem header rows and Offer rows in display order; created by resetOffersArray and
     * cleared and refilled by categoryButtonSelected.
     */
    private ArrayList<Object> activeArray;

    public static OffersFragment newInstance(Section section, boolean ignorePageUpdates,SectionCategory sectionCategoryObject) {
        // Delegates with a null location, so offers are filtered by section and category.
        return newInstance(section,ignorePageUpdates,sectionCategoryObject,null);
    }

    public static OffersFragment newInstance(Section section, boolean ignorePageUpdates,SectionCategory sectionCategoryObject, Location location)
    {
        OffersFragment fragment = new OffersFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("categoryObject", sectionCategoryObject);
        args.putSerializable("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle bundle = this.getArguments();

        if (bundle != null){
            try{
                // A value of the wrong type is swallowed and leaves location null.
                Object obj = bundle.getSerializable("location");
                if (obj != null)
                    location = (Location)obj;
            }catch(Exception e){}
        }

        messageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(messageReceiver, getActivity(), this, "OffersFragment", "ReloadOffers");
        Timber.d("CREATING OFFERS FRAGMENT");

        View mView = inflater.inflate(R.layout.offers_fragment, container, false);
        // Creates activeArray, which categoryButtonSelected later clears, so it has to run before
        // any category selection.
        resetOffersArray();

        ListView offersListView = (ListView) mView.findViewById(R.id.offersListView);
        listViewAdapter = new ListViewAdapter();
        offersListView.setAdapter(listViewAdapter);

        loadPage(mView);
        return mView;
    }

    public void resetOffersArray()
    {
        activeArray = new ArrayList<Object>();
        checkAddHeaderText();
        // Rule type None hides an offer. Without a location, section_id "-1" matches every section
        // and any other id must equal the current section's id, ignoring case.
        for (Offer offer : Offer.sortOffers(getBusiness().offerArray,false))
        {
            if (offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.None)
                continue;

            if (location == null)
            {
                if (!offer.section_id.equalsIgnoreCase("-1") && !offer.section_id.equalsIgnoreCase(currentSection.theId))
                    continue;

                activeArray.add(offer);
            }
            else
            {
                if (location.offerArray.contains(offer.theId))
                    activeArray.add(offer);
            }
        }
    }

    /**
     * The category's own headerText wins. Otherwise the "-1" category, which the filter treats as
     * matching every offer, uses the section's allCategoryHeaderText, and at most one header is
     * added.
     */
    public void checkAddHeaderText()
    {
        if (categoryObject != null && categoryObject.headerText != null && categoryObject.headerText.length() > 0)
        {
            MenuItem menuItem = new MenuItem();
            menuItem.setAsHeaderItem(categoryObject.headerText);
            activeArray.add(menuItem);
        }else if (categoryObject != null && categoryObject.theId.equalsIgnoreCase("-1") && currentSection.allCategoryHeaderText != null && currentSection.allCategoryHeaderText.length() > 0)
        {
            MenuItem menuItem = new MenuItem();
            menuItem.setAsHeaderItem(currentSection.allCategoryHeaderText);
            activeArray.add(menuItem);
        }
    }

    @Override
    public void onResume()
    {
        // Reapplies the category filter and then requests fresh one-time offers; their response
        // rebuilds the rows again in databaseResponse.
        super.onResume();
        if (categoryObject != null)
            categoryButtonSelected(categoryObject);

        listViewAdapter.notifyDataSetChanged();
        UniversalMethods.updateOneTimeOffers(getActivity(), this);
        // -1 in both fields means no saved position. They are reset after one restore so a later
        // resume keeps the current scroll.
        if (lastIndex != -1 || lastTop != -1)
        {
            ListView lw = (ListView) getView().findViewById(R.id.offersListView);
            lw.setSelectionFromTop(lastIndex, lastTop);
            lastIndex = -1;
            lastTop = -1;
        }
    }

    public void loadPage(View mView)
    {
        // Does nothing when called without an inflated view.
        if (mView != null)
        {
            setupPage(currentSection.name,currentSection.theId, false, true, true, false,"","");
            listViewAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void categoryButtonSelected(SectionCategory sectionCategoryObject) {
        // Uses the fragment's current root view, which the overload below does not read.
        categoryButtonSelected(sectionCategoryObject, getView());
    }

    @Override
    public void categoryButtonSelected(SectionCategory sectionCategoryObject, View view) {
        activeArray.clear();
        // Notifying right after the clear keeps the adapter from reading rows that no longer exist
        // while the list is refilled.
        listViewAdapter.notifyDataSetChanged();
        checkAddHeaderText();
        for (Offer offer : Offer.sortOffers(getBusiness().offerArray, false))
        {
            if (offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.None)
                continue;


            if (location == null)
            {
                if (!offer.section_id.equalsIgnoreCase("-1") && !offer.section_id.equalsIgnoreCase(currentSection.theId))
                    continue;

                // && binds tighter than ||, so a category with id "-1" accepts every offer even
                // when its objectArray is null. Any other category must list the offer's theId.
                if (sectionCategoryObject.objectArray != null && sectionCategoryObject.objectArray.contains(offer.theId) || sectionCategoryObject.theId.equals("-1"))
                    activeArray.add(offer);
            }
            else
            {
                // With a location the category is ignored and only the location's offer ids count.
                if (location.offerArray.contains(offer.theId))
                    activeArray.add(offer);
            }
        }
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void databaseResponse(String command, String response) {
        // Every command is treated as a one-time offer refresh; a body that is not a JSON object
        // only logs and leaves the list unchanged.
        try{
            JsonObject theObject = new JsonParser().parse(response).getAsJsonObject();
            Timber.d("OFFERSS: %s", theObject.toString());
            ArrayList<Offer> offerArray = new ArrayList<Offer>();
            try
            {
                // A missing or malformed "oneTimeOffer" array is logged. The offers parsed before
                // the failure, possibly none, still replace the business list.
                JsonArray gotOfferArray = theObject.get("oneTimeOffer").getAsJsonArray();
                for (int j = 0; j < gotOfferArray.size(); j ++)
                    offerArray.add(new Offer(gotOfferArray.get(j).getAsJsonObject()));
            }
            catch(Exception e){Timber.d(e, "101");}
            getBusiness().offerArray = offerArray;


            resetOffersArray();
            // With a category set, this second pass replaces the rows that resetOffersArray just
            // built, applying the category filter too.
            if (categoryObject != null)
                categoryButtonSelected(categoryObject);
            listViewAdapter.notifyDataSetChanged();
        }catch(Exception e){Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");}
    }

	@Override
	public void onDetach() {
		// Unregisters the "ReloadOffers" receiver so broadcasts stop reaching a detached fragment.
		messageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getActivity(), messageReceiver);
		super.onDetach();
	}
}
