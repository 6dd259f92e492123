/*
 * Builds the business home screen. onCreateView inflates the layout, attaches a success receiver
 * and a failure receiver for business refreshes, and connects five horizontal pagers (punch cards,
 * news feed, every-day offers, today's offers and events) to child-fragment adapters before
 * calling loadPage. loadPage reads the business from getBusiness and fills the shared lists
 * newsFeedItems, todaysOffers and everyDayOffers. It then shows or hides and styles each block,
 * sets up the birthday card and the buttons, and adds custom home buttons as child fragments.
 * Last, it tells all five adapters to reload, because each adapter reads those lists or the
 * business lists directly by position. onDetach detaches both receivers.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.homescreenfragments.CustomHomeButtonFragment;
import com.dorvidex.homescreenfragments.CustomViewPager;
import com.dorvidex.homescreenfragments.DailyOfferPageFragment;
import com.dorvidex.homescreenfragments.EventsPageFragment;
import com.dorvidex.homescreenfragments.NewsPageFragment;
import com.dorvidex.homescreenfragments.OfferPageFragment;
import com.dorvidex.homescreenfragments.PunchCardPageFragment;
import com.dorvidex.models.CustomHomeButton;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.FacebookItem;
import com.dorvidex.models.NewsFeedItem;
import com.dorvidex.models.NewsItem;
import com.dorvidex.models.Offer;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.PunchCard;
import com.dorvidex.models.Section;
import com.dorvidex.models.SurveyItem;
import com.dorvidex.models.TwitterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Home screen fragment. The fields below are the state that loadPage writes and that the pager
 * adapters and the list adapter read by index.
 */
public class HomeFragment extends CustomFragment {
    private ListViewAdapter listViewAdapter;
    /**
     * The sorted mix of feed items enabled for home. It starts empty in onCreateView and is
     * replaced by loadPage. NewsPagerAdapter and ListViewAdapter take their counts and items from
     * whatever list this field holds when they are asked.
     */
    private ArrayList<NewsFeedItem> newsFeedItems;
    private static final long serialVersionUID = 1063765828011773176L;
    //ViewPagers
    private CustomViewPager punchCardPager;
    private PagerAdapter punchCardPagerAdapter;
    private CustomViewPager newsPager;
    private PagerAdapter newsPagerAdapter;
    private CustomViewPager offerPager;
    private PagerAdapter offerPagerAdapter;
    private CustomViewPager dailyOfferPager;
    private PagerAdapter dailyOfferPagerAdapter;
    private CustomViewPager eventsPager;
    private PagerAdapter eventsPagerAdapter;
    /**
     * Each receiver field is passed into the attach and detach helpers and reassigned with what
     * they return: attached in onCreateView, detached in onDetach.
     */
    CustomBroadCastReceiver successMessageReceiver = null;
    CustomBroadCastReceiver failureMessageReceiver = null;

    /**
     * Stores the section and the ignorePageUpdates flag in the argument bundle, so the framework
     * hands them back when it recreates the fragment. putSerializable needs Section to be
     * Serializable.
     */
    public static HomeFragment newInstance(Section section, boolean ignorePageUpdates) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        fragment.setArguments(args);
        return fragment;
    }


    //Grab all todays offers
    ArrayList<Offer> todaysOffers = new ArrayList<Offer>();

    //Grab every day offers
    ArrayList<Offer> everyDayOffers = new ArrayList<Offer>();


    /**
     * Order matters here. Every pager must have its adapter before loadPage runs, because loadPage
     * ends by calling notifyDataSetChanged on each adapter field, and a null field would throw
     * there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_updated_fragment, container, false);
        //Create new BroadCastReceiver
        successMessageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(successMessageReceiver, getContext(), this, "BusinessDataRefreshSuccess", "BusinessDataRefreshSuccess");
        // Both receivers are attached each time the view is created. Their action names match the
        // refresh success and refresh failure events, and onDetach releases them.
        failureMessageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(failureMessageReceiver, getContext(), this, "BusinessDataRefreshFailure", "BusinessDataRefreshFailure");

        // Converts 30 dp to pixels for this screen's density. At a density of 2.0 that gives 60
        // px. It is applied negated below, so neighbouring pages in three of the pagers overlap by
        // that many pixels.
        int pageMargin_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

        // Reset to an empty list so that NewsPagerAdapter.getCount has a non-null list to measure
        // before loadPage fills it.
        newsFeedItems = new ArrayList<NewsFeedItem>();

        //PunchCards ViewPager
        punchCardPager = (CustomViewPager) rootView.findViewById(R.id.punchCardPagerView);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's. The same holds for the other four adapters.
        punchCardPagerAdapter = new PunchCardPagerAdapter(getChildFragmentManager());
        punchCardPager.setAdapter(punchCardPagerAdapter);
        punchCardPager.setPagingEnabled(true);
        // A negative margin pulls the pages together. With 60 px, each page overlaps the next by
        // 60 px instead of being separated by a gap.
        punchCardPager.setPageMargin(-pageMargin_px);

        //News ViewPager
        newsPager = (CustomViewPager) rootView.findViewById(R.id.newsPagerView);
        newsPagerAdapter = new NewsPagerAdapter(getChildFragmentManager());
        newsPager.setAdapter(newsPagerAdapter);
        newsPager.setPagingEnabled(true);
        newsPager.setPageMargin(-pageMargin_px);

        //Offers ViewPager
        offerPager = (CustomViewPager) rootView.findViewById(R.id.offerPagerView);
        offerPagerAdapter = new OfferPagerAdapter(getChildFragmentManager());
        offerPager.setAdapter(offerPagerAdapter);
        // Unlike the punch card, news and daily offer pagers, this one gets no negative margin.
        // Offer pages therefore sit side by side at the default full width.
        offerPager.setPagingEnabled(true);

        //Daily Offers ViewPager
        dailyOfferPager = (CustomViewPager) rootView.findViewById(R.id.dailyOfferPagerView);
        dailyOfferPagerAdapter = new DailyOfferPagerAdapter(getChildFragmentManager());
        dailyOfferPager.setAdapter(dailyOfferPagerAdapter);
        dailyOfferPager.setPagingEnabled(true);
        dailyOfferPager.setPageMargin(-pageMargin_px);

        //Events ViewPager
        eventsPager = (CustomViewPager) rootView.findViewById(R.id.eventsPagerView);
        eventsPagerAdapter = new EventsPagerAdapter(getChildFragmentManager());
        eventsPager.setAdapter(eventsPagerAdapter);
        // Also no negative margin. EventsPagerAdapter.getPageWidth instead makes each page 0.6 of
        // the pager width, so about 1.67 event pages are in view at once.
        eventsPager.setPagingEnabled(true);

        //Call the loadPage method to handle loading in all pieces.
        loadPage(rootView);

        return rootView;
    }

    /**
     * Rebuilds all five pagers on every resume. Each adapter returns POSITION_NONE, so existing
     * page fragments are thrown away and recreated from the lists as they stand now.
     */
    @Override
    public void onResume() {
        super.onResume();
        punchCardPagerAdapter.notifyDataSetChanged();
        newsPagerAdapter.notifyDataSetChanged();
        offerPagerAdapter.notifyDataSetChanged();
        dailyOfferPagerAdapter.notifyDataSetChanged();
        eventsPagerAdapter.notifyDataSetChanged();

    }

    /**
     * Does nothing when rootView is null. Otherwise it rebuilds the lists, visibility, colours and
     * click listeners from the current business. The custom-button step removes earlier buttons
     * first, so a repeated call on the same view does not duplicate them.
     */
    public void loadPage(View rootView) {
        if (rootView != null) {
            if (currentSection != null) {
                // Without a current section, the name and id fall back to empty strings. The other
                // five arguments are the same in both branches.
                setupPage(currentSection.name, currentSection.theId, false, true, true, "Refresh", "");
            } else {
                setupPage("", "", false, true, true, "Refresh", "");
            }

            //Add an onClick listener to the actionBar refresh icon when clicked
            getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
                // Tapping the activity's top-left button asks the host activity to refresh the
                // business data. The cast requires the host to be a MainFragmentActivity.
                @Override
                public void onClick(View v) {
                    ((MainFragmentActivity) getActivity()).refreshBusinessWithInterface(null, true);
                }
            });

            //Add the image
            ((ReusedImageView) rootView.findViewById(R.id.homeCoverImageView)).setImageWithName(getBusiness().logo);

            //Combine the feed items enabled for the home page
            ArrayList<NewsFeedItem> combinedNewsFeedItems = new ArrayList<NewsFeedItem>();

            //News Items
            if (getBusiness().homeNews == null || getBusiness().homeNews.equalsIgnoreCase("yes")) {
                // A null homeNews flag counts as enabled. Items are left out only when the flag
                // holds some other value: "YES" or "yes" includes them, "no" excludes them. The
                // event, picture, survey, Twitter and Facebook flags below follow the same rule.
                for (NewsItem newsItem : getBusiness().newsItems) {
                    combinedNewsFeedItems.add(newsItem);
                }
            }
            //Event Items
            if (getBusiness().homeEvents == null || getBusiness().homeEvents.equalsIgnoreCase("yes")) {
                // Events join the feed only through this flag. The events pager further down
                // ignores the flag and uses eventItems directly.
                for (EventItem eventItem : getBusiness().eventItems) {
                    combinedNewsFeedItems.add(eventItem);
                }
            }
            //Pictures
            if (getBusiness().homePictures == null || getBusiness().homePictures.equalsIgnoreCase("yes")) {
                for (PhotoItem photoItem : getBusiness().photoItems) {
                    combinedNewsFeedItems.add(photoItem);
                }
            }
            //Surveys
            if (getBusiness().homeSurveys == null || getBusiness().homeSurveys.equalsIgnoreCase("yes")) {
                for (SurveyItem surveyItem : getBusiness().surveyItems) {
                    //Dont add hideFromMainSection or already taken survey items
                    if (!surveyItem.hideFromMainSection && !surveyItem.userHasTakenSurvey(getActivity(), true)) {
                        combinedNewsFeedItems.add(surveyItem);
                    }
                }
            }
            //Twitter Items

            if (getBusiness().homeTwitter == null || getBusiness().homeTwitter.equalsIgnoreCase("yes")) {
                for (TwitterItem twitterItem : getBusiness().twitterItems) {
                    combinedNewsFeedItems.add(twitterItem);
                }
            }

            //Facebook Items
            if (getBusiness().homeFacebook == null || getBusiness().homeFacebook.equalsIgnoreCase("yes")) {
                for (FacebookItem facebookItem : getBusiness().facebookItems) {
                    combinedNewsFeedItems.add(facebookItem);
                }
            }

            //Sort them
            newsFeedItems = UniversalMethods.sortNewsFeedItems(combinedNewsFeedItems);


            //Get the textviews
            final TextView punchCardTextView = (TextView) rootView.findViewById(R.id.punchCardTextView);
            TextView dailyOfferTextView = (TextView) rootView.findViewById(R.id.dailyOfferTextView);
            TextView offerTextView = (TextView) rootView.findViewById(R.id.offerTextView);
            TextView newsTextView = (TextView) rootView.findViewById(R.id.newsTextView);
            TextView eventsTextView = (TextView) rootView.findViewById(R.id.eventsTextView);
            final TextView customButtonTextView = (TextView) rootView.findViewById(R.id.customButtonTextView);
            final TextView punchCardButton = (TextView) rootView.findViewById(R.id.punchCardButton);
            final TextView notificationButton = (TextView) rootView.findViewById(R.id.notificationButton);

            //Birthday stuff
            final TextView birthdayTitleTextView = (TextView) rootView.findViewById(R.id.birthdayTitleTextView);
            final TextView birthdaySubTextView = (TextView) rootView.findViewById(R.id.birthdaySubTextView);
            final TextView birthdayBottomTextView = (TextView) rootView.findViewById(R.id.birthdayBottomTextView);
            final ImageView birthdayImageView = (ImageView) rootView.findViewById(R.id.birthdayImageView);

            //Birthday layout
            final LinearLayout birthdayLayout = (LinearLayout) rootView.findViewById(R.id.birthdayLayout);


            //Set the colors
            notificationButton.setBackgroundColor(getBusiness().primaryColor);
            // Only these two buttons get the primary colour here. The birthday card gets its
            // colour in the branches below, depending on the offer's status.
            punchCardButton.setBackgroundColor(getBusiness().primaryColor);


            // A null result hides the whole birthday block. A non-null offer also keeps the offers
            // holder visible further down, even when there are no every-day offers.
            final Offer birthdayOffer = Offer.getBirthdayOffer(getBusiness());

            //Find Push to birthday & punch card section
            Section birthdaySection = null;
            Section punchCardSection = null;
            for (Section section : getBusiness().sectionArray) {
                // Takes the first section whose template_id is "19" and stops. If no section
                // matches, birthdaySection stays null, and tapping the card in the Inactive state
                // then does nothing.
                if (section.template_id.equals("19")) {
                    birthdaySection = section;
                    break;
                }
            }

            for (Section section : getBusiness().sectionArray) {
                // Takes the first section whose template_id is "22". It is the tap target of the
                // punch card button, and when the user is logged out it also decides whether that
                // button is shown.
                if (section.template_id.equals("22")) {
                    punchCardSection = section;
                    break;
                }
            }
            // Copied into final locals so that the anonymous click listeners below can capture
            // them, since the originals are reassigned inside the loops.
            final Section pushSectionBirthday = birthdaySection;
            final Section punchCardButtonSection = punchCardSection;
            // Three visual states. Inactive shows a countdown and opens the birthday section.
            // Active opens the offer detail. Any other status greys the card out and opens the
            // sign-up screen.
            if (birthdayOffer == null) {
                //hide the birthdayHolder
                birthdayLayout.setVisibility(View.GONE);
            } else {
                birthdayLayout.setVisibility(View.VISIBLE);
                if (birthdayOffer.birthdayStatus == Offer.BirthdayStatus.Inactive) {
                    //Make it active colored, click goes to the birthday section
                    birthdayTitleTextView.setTextColor(Color.WHITE);
                    birthdaySubTextView.setTextColor(Color.WHITE);
                    birthdayBottomTextView.setTextColor(Color.WHITE);
                    birthdayLayout.setBackgroundColor(getBusiness().primaryColor);
                    birthdayImageView.setColorFilter(Color.WHITE);
                    birthdayBottomTextView.setText("View other current offers \u25B6");
                    birthdayTitleTextView.setText("Free Birthday Reward");
                    // The number is concatenated as it is, so 12 produces "12 days to go!" and 1
                    // produces "1 days to go!".
                    birthdaySubTextView.setText(birthdayOffer.daysUntilBirthday + " days to go!");
                    birthdayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no matching section, the tap is ignored and the card stays
                            // where it is.
                            if (pushSectionBirthday != null) {
                                ((MainFragmentActivity) getActivity()).pushToSectionFragment(pushSectionBirthday);
                            }
                        }
                    });
                } else if (birthdayOffer.birthdayStatus == Offer.BirthdayStatus.Active) {
                    //Make it active colored, along with click action to go to the offer
                    birthdayTitleTextView.setTextColor(Color.WHITE);
                    birthdaySubTextView.setTextColor(Color.WHITE);
                    birthdayBottomTextView.setTextColor(Color.WHITE);
                    birthdayLayout.setBackgroundColor(getBusiness().primaryColor);
                    birthdayImageView.setColorFilter(Color.WHITE);
                    birthdayBottomTextView.setText("View your offer \u25B6");
                    birthdayTitleTextView.setText("Happy Birthday!");
                    birthdaySubTextView.setText("Redeem your FREE reward today!");
                    // Opens the detail screen for the birthday offer itself, passing the current
                    // section and false.
                    birthdayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Push the offers detail with this offer
                            UniversalMethods.pushToFragment(getActivity(), OffersDetailFragment.newInstance(currentSection, false, birthdayOffer));
                        }
                    });
                } else {
                    //Make it grayed out, along with the click messaging letting them know to sign up
                    birthdayTitleTextView.setTextColor(Color.BLACK);
                    birthdaySubTextView.setTextColor(Color.BLACK);
                    birthdayBottomTextView.setTextColor(Color.BLACK);
                    // Light grey background with black text and icon marks this card as not yet
                    // signed up, in place of the primary colour used in the other two states.
                    birthdayLayout.setBackgroundColor(Color.LTGRAY);
                    birthdayImageView.setColorFilter(Color.BLACK);
                    birthdayBottomTextView.setText("Get started \u25B6");
                    birthdayTitleTextView.setText("Free Birthday Reward");
                    birthdaySubTextView.setText("You haven't signed up for Birthday rewards yet.");
                    birthdayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A fresh BirthdaySignUpFragment is created on each tap, so every tap
                            // pushes a new instance.
                            UniversalMethods.pushToFragment(getActivity(), new BirthdaySignUpFragment());
                        }
                    });
                }
            }


            //Find Push to notification preferences as well as sign up
            Section signUpSection = null;
            Section pushSettingsSection = null;
            for (Section section : getBusiness().sectionArray) {
                // This is the same template_id "22" search as the punch card lookup above, so
                // signUpSection is the same section as punchCardSection. Its name labels the punch
                // card button.
                if (section.template_id.equals("22")) {
                    signUpSection = section;
                    break;
                }
            }
            for (Section section : getBusiness().sectionArray) {
                // Takes the first section whose template_id is "26". Whether it is found decides
                // if the notification button layout is shown further down.
                if (section.template_id.equals("26")) {
                    pushSettingsSection = section;
                    break;
                }
            }

            if (signUpSection != null) {
                // The button is relabelled only when a section is found. A section named "Rewards"
                // gives "Sign up for Rewards"; with no section, the button keeps the text from the
                // layout.
                punchCardButton.setText("Sign up for " + signUpSection.name);
            }

            final Section pushSectionNotification = pushSettingsSection;
            // A tap is ignored when no section was found. In that case the layout holding this
            // button is also hidden below.
            notificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pushSectionNotification != null) {
                        ((MainFragmentActivity) getActivity()).pushToSectionFragment(pushSectionNotification);
                    }
                }
            });


            final Section pushSection = punchCardButtonSection;

            // Opens the template "22" section when one exists. The same null check decides below
            // whether the button layout is made visible at all.
            punchCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pushSection != null) {
                        ((MainFragmentActivity) getActivity()).pushToSectionFragment(pushSection);
                    }
                }
            });


            //Style the textViews to be primary color
            punchCardTextView.setTextColor(getBusiness().primaryColor);
            offerTextView.setTextColor(getBusiness().primaryColor);
            dailyOfferTextView.setTextColor(getBusiness().primaryColor);
            newsTextView.setTextColor(getBusiness().primaryColor);
            eventsTextView.setTextColor(getBusiness().primaryColor);
            customButtonTextView.setTextColor(getBusiness().primaryColor);


            //Get all todays offers
            todaysOffers = Offer.getTodaysOffers(getBusiness());

            //Set the visibility for dailyOfferPagerHolder
            if (todaysOffers.size() > 0) {
                // The today's block appears only when there is at least one offer today. Its title
                // is the current time formatted with the "EEEE" pattern (the full weekday name)
                // and uppercased, for example "MONDAY'S SPECIALS".
                rootView.findViewById(R.id.dailyOfferPagerHolder).setVisibility(View.VISIBLE);

                //Get current date: using weekday string as title
                long millis = System.currentTimeMillis();
                // The helper receives whole seconds as a decimal string, so the milliseconds are
                // converted first. For example, 5000 ms becomes "5".
                String weekDay = UniversalMethods.getDateStringWithMillisecondsString(TimeUnit.MILLISECONDS.toSeconds(millis) + "", "EEEE");
                dailyOfferTextView.setText(weekDay.toUpperCase() + "'S SPECIALS");
            } else {
                rootView.findViewById(R.id.dailyOfferPagerHolder).setVisibility(View.GONE);
            }

            //Get all every day offers
            everyDayOffers = Offer.getEveryDayOffers(getBusiness());

            //Set the visibility for offerPagerView/offerPagerHolder
            if (everyDayOffers.size() > 0 || birthdayOffer != null) {
                // Case table: with every-day offers, the holder and the pager are both shown. With
                // only a birthday offer, the holder is shown but the pager inside it is hidden.
                // With neither, the holder is hidden.
                rootView.findViewById(R.id.offerPagerHolder).setVisibility(View.VISIBLE);
                //set visibility of viewPager
                if (everyDayOffers.size() > 0) {
                    rootView.findViewById(R.id.offerPagerView).setVisibility(View.VISIBLE);
                } else {
                    //Hide the viewpager
                    rootView.findViewById(R.id.offerPagerView).setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.offerPagerHolder).setVisibility(View.GONE);
            }

            //Set the visibility for newsPagerView/newsPagerHolder
            if (newsFeedItems.size() > 0) {
                // Based on the combined, sorted feed. If every home flag excludes its items, or
                // all the source lists are empty, the news block disappears.
                rootView.findViewById(R.id.newsPagerHolder).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.newsPagerHolder).setVisibility(View.GONE);
            }

            //Set the visibility for eventsPagerView/eventsPagerHolder
            if (getBusiness().eventItems.size() > 0) {
                // Uses the business's full event list, not the homeEvents flag. The block can
                // therefore show even when events are kept out of the news feed.
                rootView.findViewById(R.id.eventsPagerHolder).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.eventsPagerHolder).setVisibility(View.GONE);
            }

            //Set the visibility for punchcardPagerView/punchcardPagerHolder
            if (getBusiness().punchCards.size() > 0) {
                //If they aren't logged in, show the "punch card" button, otherwise show the pager
                if (UniversalMethods.getStoredStringForKey(getActivity(), "loginID") == null || UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() <= 0) {
                    //Show the punch card Button
                    if (punchCardButtonSection != null) {
                        // Logged out means the stored loginID is null or empty. The button layout
                        // is shown only if a punch card section exists; otherwise this call leaves
                        // the button layout's visibility unchanged.
                        rootView.findViewById(R.id.punchCardButtonLayout).setVisibility(View.VISIBLE);
                    }
                    //hide the pageView
                    rootView.findViewById(R.id.punchCardPagerHolder).setVisibility(View.GONE);
                } else {
                    //hide the punch card button
                    rootView.findViewById(R.id.punchCardButtonLayout).setVisibility(View.GONE);
                    // Logged in with at least one punch card: the pager replaces the sign-up
                    // button.
                    rootView.findViewById(R.id.punchCardPagerHolder).setVisibility(View.VISIBLE);
                }
            } else {
                //Hide the punch card pager
                rootView.findViewById(R.id.punchCardPagerHolder).setVisibility(View.GONE);
                // With no punch cards, neither the pager nor the button shows, whatever the login
                // state.
                rootView.findViewById(R.id.punchCardButtonLayout).setVisibility(View.GONE);
            }


            if (pushSettingsSection != null) {
                // The notification block follows the template "26" lookup alone, with no login
                // check.
                rootView.findViewById(R.id.notificationButtonLayout).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.notificationButtonLayout).setVisibility(View.GONE);
            }

            //If they have custom home buttons, load them in
            if (getBusiness().customHomeButtonArray.size() > 0) {
                //Make the section visible
                rootView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.VISIBLE);

                // Any exception while loading the buttons is logged and swallowed. The rest of
                // loadPage still runs, including the pager refresh at the end.
                try {
                    //Place 2 per row
                    LinearLayout customButtonHolder = (LinearLayout) rootView.findViewById(R.id.customButtonHolder);
                    // Clears the old button views and removes any earlier CustomHomeButtonFragment
                    // children before adding new ones, so a repeated loadPage does not stack
                    // duplicate buttons.
                    customButtonHolder.removeAllViews();
                    for (Fragment oldButton : getChildFragmentManager().getFragments()) {
                        if (oldButton instanceof CustomHomeButtonFragment) {
                            getChildFragmentManager().beginTransaction().remove(oldButton).commit();
                        }
                    }
                    // Alternates the side flag, starting at false. Three buttons get false, true,
                    // false. The flag flips only after a successful add call, so if one button
                    // throws, the next button reuses its flag.
                    boolean isLeft = false;
                    for (CustomHomeButton customHomeButton : getBusiness().customHomeButtonArray) {
                        // Each button has its own try block. One failing button is logged and
                        // skipped without stopping the others.
                        try {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                            //Add to the custom button holder
                            transaction.add(R.id.customButtonHolder, new CustomHomeButtonFragment(customHomeButton, getBusiness(), isLeft));

                            //Invert the isLeft boolean
                            isLeft = !isLeft;

                            transaction.commit();
                        } catch (Exception e) {
                            Timber.d(e, "ERROR ADDING CUSTOM HOME BUTTON");
                        }
                    }
                } catch (Exception e) {
                    Timber.d(e, "ERROR LOADING CUSTOM HOME BUTTONS");
                }
            } else {
                //Hide the view
                rootView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.GONE);
            }

            // The refresh comes last, after every list the adapters read has been replaced.
            // POSITION_NONE in each adapter makes them drop and rebuild their pages.
            punchCardPagerAdapter.notifyDataSetChanged();
            newsPagerAdapter.notifyDataSetChanged();
            offerPagerAdapter.notifyDataSetChanged();
            dailyOfferPagerAdapter.notifyDataSetChanged();
            eventsPagerAdapter.notifyDataSetChanged();
        }
    }

    //List view used to make the newsFeed
    public class ListViewAdapter extends BaseAdapter implements Serializable {
        private static final long serialVersionUID = 2051443315886130409L;

        /**
         * Caps the rows at homePostsCount. With 8 items and a cap of 5 it returns 5; with 3 items
         * it returns 3; with no list it returns 0.
         */
        @Override
        public int getCount() {
            //If newsFeedItems is null, return 0
            if (newsFeedItems == null) {
                return 0;
                //If the size < business.HomePostsCount
            } else if (newsFeedItems.size() < getBusiness().homePostsCount) {
                return newsFeedItems.size();
            } else {
                return getBusiness().homePostsCount;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given. Custom fonts are applied only when a row is first
         * inflated, because a recycled row keeps them. All the other fields are set on every call,
         * since a recycled row still shows its previous item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //Set View with the xml file
                row = inflater.inflate(R.layout.newsfeed_item, parent, false);

                //Grab the visual items from the row
                TextView titleTextView = (TextView) row.findViewById(R.id.titleNewsFeedItemTextView);
                TextView descriptionTextView = (TextView) row.findViewById(R.id.descriptionNewsFeedItemTextView);

                UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);
                UniversalMethods.setCustomFontAvenir(getActivity(), descriptionTextView);
            }

            //After loading in the rows, grab the visual components
            //Grab the visual items from the row
            TextView titleTextView = (TextView) row.findViewById(R.id.titleNewsFeedItemTextView);
            TextView descriptionTextView = (TextView) row.findViewById(R.id.descriptionNewsFeedItemTextView);
            TextView dateTextView = (TextView) row.findViewById(R.id.dateTextView);
            // Colours are reapplied on each call, so rows pick up the business's current primary
            // and divider colours.
            titleTextView.setTextColor(getBusiness().primaryColor);
            row.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);
            final NewsFeedItem newsFeedItem = newsFeedItems.get(position);

            //Load in the title, description, and date from the item
            titleTextView.setText(newsFeedItem.title);
            descriptionTextView.setText(newsFeedItem.description);
            // creationDate goes through the same seconds-string helper as the weekday title. The
            // "M/dd/yy" pattern gives the month without padding, a two-digit day and a two-digit
            // year.
            dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(newsFeedItem.creationDate, "M/dd/yy"));

            //thumbnail imageview
            ReusedImageView thumbnailNewsFeedItemImageView = (ReusedImageView) row.findViewById(R.id.typeNewsFeedItemImageView);
            //Load in the appropriate typeImage based off it's class
            if (newsFeedItem.getClass() == NewsItem.class) {
                thumbnailNewsFeedItemImageView.setImageResource(R.drawable.category_icon_news);
            } else if (newsFeedItem.getClass() == EventItem.class) {
                thumbnailNewsFeedItemImageView.setImageResource(R.drawable.category_icon_events);
            } else if (newsFeedItem.getClass() == PhotoItem.class) {
                thumbnailNewsFeedItemImageView.setImageResource(R.drawable.category_icon_photos);
            } else if (newsFeedItem.getClass() == SurveyItem.class) {
                thumbnailNewsFeedItemImageView.setImageResource(R.drawable.category_icon_surveys);
            } else if (newsFeedItem.getClass() == TwitterItem.class) {
                thumbnailNewsFeedItemImageView.setImageResource(R.drawable.twitter_newsfeed_icon);
            } else if (newsFeedItem.getClass() == FacebookItem.class) {
                thumbnailNewsFeedItemImageView.setImageResource(R.drawable.facebook_newsfeed_icon);

                //See if the desc is ''
                FacebookItem facebookItem = (FacebookItem) newsFeedItem;
                // A Facebook item with an empty description falls back to postDescription.
                // description must be non-null here for length() to work.
                if (newsFeedItem.description.length() == 0) {
                    descriptionTextView.setText(facebookItem.postDescription);
                }
            }

            //Set an onClick listener and push to the correct fragment based off the class of the item
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newsFeedItem.getClass() == NewsItem.class) {
                        //Push to news item
                        UniversalMethods.pushToFragment(getActivity(), NewsItemFragment.newInstance(currentSection, false, (NewsItem) newsFeedItem));
                    } else if (newsFeedItem.getClass() == EventItem.class) {
                        //Push to event item
                        EventItemFragment.pushToEventItem((MainFragmentActivity) getActivity(), currentSection, (EventItem) newsFeedItem);

                    } else if (newsFeedItem.getClass() == PhotoItem.class) {
                        //Push to photo gallery
                        PhotoGalleryFragment.pushToPhotoGalleryFragment(getActivity(), getBusiness().photoItems, (PhotoItem) newsFeedItem, null, null, null);

                    } else if (newsFeedItem.getClass() == SurveyItem.class) {
                        //Determine if the user has already taken this survey
                        SurveyItem surveyItem = (SurveyItem) newsFeedItem;
                        // The taken check is repeated at tap time, not only when the feed is
                        // built. An already taken survey shows an alert instead of opening.
                        if (!surveyItem.userHasTakenSurvey(getActivity(), true)) {
                            //Load in the survey intro fragment
                            SurveyItemIntroFragment surveyItemIntroFragment = SurveyItemIntroFragment.newInstance((MainFragmentActivity) getActivity(), currentSection, false, surveyItem, false);

                            // If newInstance returns null, the tap has no effect.
                            if (surveyItemIntroFragment != null) {
                                //Push to the fragment
                                UniversalMethods.pushToFragment(getActivity(), surveyItemIntroFragment);
                            }
                        } else {
                            UniversalMethods.showAlert(getActivity(), "You have already taken this survey.");
                        }

                    } else if (newsFeedItem.getClass() == TwitterItem.class) {
                        //Push to Twitter item
                        UniversalMethods.pushToFragment(getActivity(), TwitterItemFragment.newInstance(currentSection, false, (TwitterItem) newsFeedItem));
                    } else if (newsFeedItem.getClass() == FacebookItem.class) {
                        //Push to facebook item
                        UniversalMethods.pushToFragment(getActivity(), FacebookItemFragment.newInstance(currentSection, false, (FacebookItem) newsFeedItem));
                    }
                }
            });

            return row;
        }

    }

    /**
     * Maps a page's offset from the centre (0 is the current page, -1 is one page to the left, 1
     * is one page to the right) to alpha, translation and scale.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * The smallest scale a page on the right reaches, at position 1, just before it is hidden.
         */
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Pages more than one width away are only made transparent. Their translation and
            // scale are left as they were.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Worked case: at position 0.5 the alpha is 0.5, the page is shifted left by half
                // its width, and the scale is 0.75 + 0.25 * 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * One new PunchCardPageFragment per position, taken straight from the business's punch card
     * list. The state-saving base adapter keeps only nearby fragments and destroys the rest.
     */
    private class PunchCardPagerAdapter extends FragmentStatePagerAdapter {

        public PunchCardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            PunchCard punchCard = getBusiness().punchCards.get(position);

            PunchCardPageFragment punchCardPageFragment = new PunchCardPageFragment(punchCard, getBusiness());

            return punchCardPageFragment;

        }

        @Override
        public int getCount() {
            return getBusiness().punchCards.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so notifyDataSetChanged recreates all pages from the
            // current list instead of keeping stale ones. The other four adapters do the same.
            return POSITION_NONE;
        }


    }

    /**
     * Pages come from newsFeedItems. Unlike ListViewAdapter, this adapter shows the whole sorted
     * feed with no homePostsCount cap.
     */
    private class NewsPagerAdapter extends FragmentStatePagerAdapter {

        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            NewsFeedItem newsFeedItem = newsFeedItems.get(position);

            NewsPageFragment newsPageFragment = new NewsPageFragment(newsFeedItem, getBusiness());

            return newsPageFragment;

        }

        @Override
        public int getCount() {
            // Reads whichever list the field holds now. Because loadPage assigns a new list, the
            // adapter must be notified after that assignment, which loadPage does at its end.
            return newsFeedItems.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


    }

    /**
     * Pages come from everyDayOffers, which loadPage fills through Offer.getEveryDayOffers. The
     * birthday offer is not one of these pages.
     */
    private class OfferPagerAdapter extends FragmentStatePagerAdapter {

        public OfferPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Offer offer = everyDayOffers.get(position);

            OfferPageFragment offerPageFragment = new OfferPageFragment(offer, getBusiness());

            return offerPageFragment;

        }

        @Override
        public int getCount() {
            return everyDayOffers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


    }

    /**
     * Pages come from todaysOffers, so the count is zero until loadPage fills that list.
     */
    private class DailyOfferPagerAdapter extends FragmentStatePagerAdapter {

        public DailyOfferPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Offer offer = todaysOffers.get(position);

            DailyOfferPageFragment dailyOfferPageFragment = new DailyOfferPageFragment(offer, getBusiness());

            return dailyOfferPageFragment;

        }

        @Override
        public int getCount() {
            return todaysOffers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


    }

    /**
     * Pages come from the business's full event list, with no homeEvents filter.
     */
    private class EventsPagerAdapter extends FragmentStatePagerAdapter {

        public EventsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            EventItem eventItem = getBusiness().eventItems.get(position);

            EventsPageFragment eventsPageFragment = new EventsPageFragment(eventItem, getBusiness());

            return eventsPageFragment;

        }

        @Override
        public int getCount() {
            return getBusiness().eventItems.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Every event page takes 0.6 of the pager width, so the next page partly shows beside
            // the current one.
            return 0.6f;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


    }

    /**
     * Detaches both receivers before calling super, while the fragment is still attached and
     * getContext still returns its context. Each field takes the value the helper returns.
     */
    @Override
    public void onDetach() {
        successMessageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(), successMessageReceiver);
        failureMessageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(), failureMessageReceiver);
        super.onDetach();
    }
}
