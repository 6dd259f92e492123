/*
 * Shows one location's details in a fragment. The Location comes from the fragment arguments.
 * loadPage then binds it to the location_fragment layout: social share buttons, a booth-map
 * download, a static map, address, website, email, phone, hours, and rows that open menu or
 * service sections. Each step shows or hides a holder view depending on whether its data is empty.
 * loadPage runs once from onCreateView and again from every onResume, so the containers it fills
 * are cleared first. The booth click and databaseResponse share the alreadyDownloading flag and
 * the " (Downloading)" suffix on the booth button label.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Location;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.WebsiteItemLink;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Implements DatabaseConnector.NetworkOperator so this fragment can be passed to
 * UniversalMethods.downloadFile as the receiver of databaseResponse.
 */
public class LocationFragment extends CustomFragment implements
        DatabaseConnector.NetworkOperator {

    private static final long serialVersionUID = 2822732282161754305L;

    /**
     * Factory that stores the section, the ignorePageUpdates flag and the location as Bundle
     * arguments. onCreateView later reads only "locationItem" in this class; "section" and
     * "ignorePageUpdates" are stored for use outside this class. Location and Section must be
     * Serializable for putSerializable.
     */
    public static LocationFragment newInstance(Section section, boolean ignorePageUpdates, Location locationItem) {
        LocationFragment f = new LocationFragment();

        // Supply section and location as arguments.
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("locationItem", locationItem);

        f.setArguments(args);

        return f;
    }

    /**
     * Location being displayed, read from the "locationItem" argument in onCreateView. Every part
     * of loadPage and each click handler dereferences it, so it must be set before the view is
     * built.
     */
    private Location item;

    /**
     * Fills mainLayout from item. boothNumber, boothNumberName, address1, address2, city, state,
     * zipCode, menuArray, serviceArray and the seven hour strings are read without null checks, so
     * they must be non-null. The other text fields tolerate null. Every holder is explicitly set
     * to VISIBLE or GONE, so a second call on the same view reflects the current item.
     */
    public void loadPage(ViewGroup mainLayout) {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mapHolder = mainLayout.findViewById(R.id.mapHolderView);
        ReusedImageView mapImageView = (ReusedImageView) mainLayout
                .findViewById(R.id.mapImageView); // map image view

        TextView addressTitleWord = (TextView) mainLayout
                .findViewById(R.id.addressWordTitleTextView);
        TextView address1 = (TextView) mainLayout
                .findViewById(R.id.address1TextView);
        TextView address2 = (TextView) mainLayout
                .findViewById(R.id.address2TextView);
        TextView cityStateZip = (TextView) mainLayout
                .findViewById(R.id.cityStateZipTextView);

        TextView hoursWord = (TextView) mainLayout
                .findViewById(R.id.hoursHeaderTextView);
        TextView basicInfoWord = (TextView) mainLayout
                .findViewById(R.id.basicInfoHeaderTextView);

        TextView mondayWord = (TextView) mainLayout
                .findViewById(R.id.mondayWordTextView);
        TextView mondayHours = (TextView) mainLayout
                .findViewById(R.id.mondayHoursTextView);
        TextView tuesdayWord = (TextView) mainLayout
                .findViewById(R.id.tuesdayWordTextView);
        TextView tuesdayHours = (TextView) mainLayout
                .findViewById(R.id.tuesdayHoursTextView);

        TextView wednesdayWord = (TextView) mainLayout
                .findViewById(R.id.wednesdayWordTextView);
        TextView wednesdayHours = (TextView) mainLayout
                .findViewById(R.id.wednesdayHoursTextView);
        TextView thursdayWord = (TextView) mainLayout
                .findViewById(R.id.thursdayWordTextView);
        TextView thursdayHours = (TextView) mainLayout
                .findViewById(R.id.thursdayHoursTextView);

        TextView fridayWord = (TextView) mainLayout
                .findViewById(R.id.fridayWordTextView);
        TextView fridayHours = (TextView) mainLayout
                .findViewById(R.id.fridayHoursTextView);
        TextView saturdayWord = (TextView) mainLayout
                .findViewById(R.id.saturdayWordTextView);
        TextView saturdayHours = (TextView) mainLayout
                .findViewById(R.id.saturdayHoursTextView);

        TextView sundayWord = (TextView) mainLayout
                .findViewById(R.id.sundayWordTextView);
        TextView sundayHours = (TextView) mainLayout
                .findViewById(R.id.sundayHoursTextView);

        TextView websiteWord = (TextView) mainLayout
                .findViewById(R.id.websiteWordTextView);
        TextView emailWord = (TextView) mainLayout
                .findViewById(R.id.emailWordTextView);
        TextView phoneWord = (TextView) mainLayout
                .findViewById(R.id.phoneWordTextView);
        TextView beerMenuWord = (TextView) mainLayout
                .findViewById(R.id.beermenuWordTextView);
        TextView openTableWord = (TextView) mainLayout
                .findViewById(R.id.opentableWordTextView);

        TextView website = (TextView) mainLayout
                .findViewById(R.id.websiteTextView);
        TextView email = (TextView) mainLayout.findViewById(R.id.emailTextView);
        TextView phone = (TextView) mainLayout.findViewById(R.id.phoneTextView);
        TextView beerMenu = (TextView) mainLayout
                .findViewById(R.id.beermenuTextView);

        TextView infoTextView = (TextView) mainLayout
                .findViewById(R.id.infoTextView);

        // INITIALIZE SOCIAL AREA
        final View socialShareView = mainLayout
                .findViewById(R.id.socialShareView);
        // The social area appears when at least one of the two ids is non-empty. Both buttons are
        // first made visible and then each is hidden below if its own id is empty. For example, a
        // twitterUserName with an empty facebookId leaves only the Twitter button.
        if ((item.facebookId != null && item.facebookId.length() > 0)
                || (item.twitterUserName != null && item.twitterUserName
                        .length() > 0)) {
            final TextView facebookButton = (TextView) mainLayout
                    .findViewById(R.id.facebookButton);
            final TextView twitterButton = (TextView) mainLayout
                    .findViewById(R.id.twitterButton);

            facebookButton.setVisibility(View.VISIBLE);
            twitterButton.setVisibility(View.VISIBLE);

            // The click handler re-checks twitterUserName itself rather than relying on the button
            // being hidden.
            twitterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.twitterUserName != null
                            && item.twitterUserName.length() > 0) {
                        // Stays true unless the Twitter app is installed and startActivity returns
                        // without throwing; any exception from the app route falls through to the
                        // browser route.
                        boolean openAlert = true;
                        if (UniversalMethods
                                .isAppInstalled(getActivity(),
                                        "com.twitter.android")) {
                            try {
                                Intent shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                // For twitterUserName "brewco" the prefilled text is "@brewco ".
                                // The web fallback sends the same text as "text=@brewco%20".
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "@" + item.twitterUserName + " ");
                                shareIntent.setType("text/plain");
                                // setPackage restricts ACTION_SEND to the Twitter app so no
                                // chooser of other apps appears.
                                shareIntent.setPackage("com.twitter.android");
                                getActivity().startActivity(shareIntent);

                                openAlert = false;
                            } catch (Exception e) {
                            }
                        }

                        if (openAlert) {
                            // Fall back to the web tweet composer
                            Uri uri = Uri
                                    .parse("https://twitter.com/intent/tweet?text=@"
                                            + item.twitterUserName + "%20");
                            getActivity().startActivity(
                                    new Intent(Intent.ACTION_VIEW, uri));
                        }
                    }
                }
            });

            // Sharing is only attempted through the native Facebook app. Without that app the user
            // gets an alert and no dialog is shown.
            facebookButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.facebookId != null && item.facebookId.length() > 0) {
                        if (UniversalMethods
                                .isAppInstalled(getActivity(),
                                        "com.facebook.katana")) {
                            // A new ShareDialog and a new CallbackManager are created on every
                            // click. The activity's callbackManager field is replaced each time,
                            // so only the latest dialog's callback is reachable through it.
                            ShareDialog shareDialog = new ShareDialog(
                                    getActivity());

                            ((MainFragmentActivity) getActivity()).callbackManager = CallbackManager.Factory
                                    .create();
                            // onCancel and onSuccess do nothing. onError logs and retries with a
                            // second dialog whose link content omits the place id.
                            shareDialog
                                    .registerCallback(
                                            ((MainFragmentActivity) getActivity()).callbackManager,
                                            new FacebookCallback<Sharer.Result>() {
                                                @Override
                                                public void onCancel() {

                                                }

                                                @Override
                                                public void onError(
                                                        FacebookException error) {
                                                    Timber.e("FACEBOOK SHARE ERROR: "
                                                            + error);

                                                    ShareDialog shareDialog = new ShareDialog(
                                                            getActivity());

                                                    ShareLinkContent shareContent = new ShareLinkContent.Builder()
                                                            .setContentUrl(
                                                                    Uri.parse("https://www.facebook.com/"
                                                                            + item.facebookId))
                                                            .build();
                                                    shareDialog
                                                            .show(shareContent,
                                                                    ShareDialog.Mode.NATIVE);
                                                }

                                                @Override
                                                public void onSuccess(
                                                        com.facebook.share.Sharer.Result result) {

                                                }
                                            });

                            // If the dialog cannot show link content, the click silently does
                            // nothing. The first attempt sends both the page URL built from
                            // facebookId and the same value as place id.
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                ShareLinkContent shareContent = new ShareLinkContent.Builder()
                                        .setContentUrl(
                                                Uri.parse("https://www.facebook.com/"
                                                        + item.facebookId))
                                        .setPlaceId(item.facebookId).build();

                                shareDialog.show(shareContent,
                                        ShareDialog.Mode.NATIVE);
                            }
                        } else {
                            UniversalMethods
                                    .showAlert(
                                            getActivity(),
                                            "You must install the native Facebook app in order to share this.");
                        }
                    }
                }
            });

            // SHOW / HIDE SHARE BUTTONS
            socialShareView.setVisibility(View.VISIBLE);
            if (item.facebookId == null || item.facebookId.length() == 0) {
                facebookButton.setVisibility(View.GONE);
            }
            if (item.twitterUserName == null
                    || item.twitterUserName.length() == 0) {
                twitterButton.setVisibility(View.GONE);
            }

            // The Facebook SDK is initialised while the page is built, before any share click, and
            // only when a Facebook id exists.
            if (item.facebookId != null && item.facebookId.length() > 0) {
                FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            }
        } else {
            socialShareView.setVisibility(View.GONE);
        }

        // BOOTH NUMBER
        View boothArea = mainLayout.findViewById(R.id.boothArea);
        // An empty boothNumber hides the whole booth area, including the tap target that downloads
        // mapOfGrounds.
        if (item.boothNumber.length() > 0) {

            final TextView booth = (TextView) mainLayout
                    .findViewById(R.id.boothButton);
            GradientDrawable gd = (GradientDrawable) booth.getBackground();
            // Tints the button's shape drawable with the business primary colour; the cast
            // requires the boothButton background to be a GradientDrawable.
            gd.setColor(getBusiness().primaryColor);

            // With boothNumberName "Booth" and boothNumber "12" the label reads "Booth 12"; with
            // an empty name it reads just "12".
            if (item.boothNumberName.length() > 0) {
                booth.setText(item.boothNumberName + " " + item.boothNumber);
            } else {
                booth.setText(item.boothNumber);
            }

            ImageView arrowImageView = (ImageView) mainLayout
                    .findViewById(R.id.boothArrowImageView);
            arrowImageView.setColorFilter(Color.parseColor("#ffffff"));

            boothArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current alreadyDownloading value is passed to downloadFile. Only a true
                    // return marks a download as running and alters the label. The flag is reset
                    // in databaseResponse.
                    if (UniversalMethods.downloadFile(getActivity(),
                            LocationFragment.this,
                            item.mapOfGrounds,
                            alreadyDownloading)) {
                        alreadyDownloading = true;

                        // The view is looked up again through getView() at click time instead of
                        // capturing the booth TextView. "Booth 12" becomes "Booth 12
                        // (Downloading)" until databaseResponse strips the suffix.
                        TextView b = (TextView) LocationFragment.this.getView()
                                .findViewById(R.id.boothButton);
                        b.setText(b.getText().toString() + " (Downloading)");

                    }
                }
            });
        } else {
            boothArea.setVisibility(View.GONE);
        }

        // HANDLE THE IMAGE OR MAP VIEW FOR STATIC MAP
        if (item.customLatLong
                || (item.city.length() > 0 && item.state.length() > 0
                        && item.zipCode.length() > 0 && item.address1.length() > 0)) {
            // The map is shown when custom coordinates exist, or when address1, city, state and
            // zipCode are all non-empty. address2 plays no part in this choice.
            mapHolder.setVisibility(View.VISIBLE);

            // With customLatLong the static map uses latitude/longitude and no address text.
            // Otherwise it uses address text and null coordinates, so exactly one source is given.
            if (item.customLatLong) {
                mapImageView.loadStaticMap(null, item.latitude, item.longitude);
            } else { // use english address
                // For example "12 Main St", "Springfield", "IL", "62701" gives "12 Main St;
                // Springfield, IL 62701".
                String address = item.address1 + "; " + item.city + ", "
                        + item.state + " " + item.zipCode;
                mapImageView.loadStaticMap(address, null, null);
            }
        } else {
            mapHolder.setVisibility(View.GONE);
        }

        // SET FONTS
        UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[] { addressTitleWord,
                hoursWord, websiteWord, beerMenuWord, openTableWord, emailWord,
                phoneWord, basicInfoWord, mondayWord, tuesdayWord,
                wednesdayWord, thursdayWord, fridayWord, saturdayWord,
                saturdayHours, sundayWord });
        // Body text and hour values use the Avenir font, while headers and day names use
        // Trebuchet.
        UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[] { infoTextView, website,
                beerMenu, email, phone, sundayHours, saturdayHours,
                fridayHours, thursdayHours, wednesdayHours, tuesdayHours,
                mondayHours, address1, address2, cityStateZip });
        
        // SET COLORS
        addressTitleWord.setTextColor(getBusiness().primaryColor);

        // ASSIGN ADDRESS
        address1.setText(item.address1);
        // address1 is always set even when empty; only the second line collapses when blank.
        if (item.address2.length() > 0) {
            address2.setText(item.address2);
        } else {
            address2.setVisibility(View.GONE);
        }

        LinearLayout websiteLinksHolder = (LinearLayout) mainLayout
                .findViewById(R.id.websiteLinksHolder);
        // Cleared first because loadPage runs again on every resume; without this the link rows
        // would be appended a second time.
        websiteLinksHolder.removeAllViews();

        // LOAD WEBSITE LINKS
        if (item.websiteLinks != null && item.websiteLinks.size() > 0) {

            // A non-empty websiteLinks list takes priority over the single website field and hides
            // the plain website row.
            websiteLinksHolder.setVisibility(View.VISIBLE);
            mainLayout.findViewById(R.id.websiteHolder).setVisibility(
                    View.GONE);

            // Insertion index for addView. It grows by one per row, so rows keep the list order,
            // the same as appending.
            int tempNum = 0;
            for (WebsiteItemLink row : item.websiteLinks) {

                View holdingView = inflater.inflate(
                        R.layout.detail_item_view,
                        mainLayout, false);

                TextView titleTextView = (TextView) holdingView
                        .findViewById(R.id.titleTextView);
                titleTextView.setText(row.name);

                TextView subTitleTextView = (TextView) holdingView
                        .findViewById(R.id.subTitleTextView);
                subTitleTextView.setText(row.url);

                websiteLinksHolder.addView(holdingView, tempNum);

                // Copied to a final local so each row's listener opens its own URL.
                final String url = row.url;

                holdingView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UniversalMethods.openBrowser(getActivity(), url);
                    }
                });

                tempNum++;
            }
        } else if (item.website != null && item.website.length() > 0) {
            // The single website is only displayed as text here; no click listener is attached to
            // it in this method.
            websiteLinksHolder.setVisibility(View.GONE);

            website.setText(item.website);
            mainLayout.findViewById(R.id.websiteHolder).setVisibility(
                    View.VISIBLE);
        } else {
            websiteLinksHolder.setVisibility(View.GONE);

            mainLayout.findViewById(R.id.websiteHolder).setVisibility(
                    View.GONE);
        }

        // The beer menu text is displayed when present and its holder hidden otherwise; no click
        // listener is attached here.
        if (item.beermenu != null && item.beermenu.length() > 0) {
            beerMenu.setText(item.beermenu);
            mainLayout.findViewById(R.id.beermenuHolder).setVisibility(
                    View.VISIBLE);
        } else {
            mainLayout.findViewById(R.id.beermenuHolder).setVisibility(
                    View.GONE);
        }

        if (item.opentable != null && item.opentable.length() > 0) {
            mainLayout.findViewById(R.id.opentableHolder).setVisibility(
                    View.VISIBLE);
            final View openTableView = mainLayout
                    .findViewById(R.id.opentableHolder);
            // Opens item.opentable as read at click time, not at build time.
            openTableView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    UniversalMethods.openBrowser(getActivity(), item.opentable);
                }

            });
        } else {
            mainLayout.findViewById(R.id.opentableHolder).setVisibility(
                    View.GONE);
        }

        // info, email and phone each toggle their own holder independently; a null or empty value
        // hides it.
        if (item.info != null && item.info.length() > 0) {
            infoTextView.setText(item.info);
            infoTextView.setVisibility(View.VISIBLE);
        } else {
            infoTextView.setVisibility(View.GONE);
        }
        if (item.email != null && item.email.length() > 0) {
            email.setText(item.email);
            mainLayout.findViewById(R.id.emailHolder).setVisibility(
                    View.VISIBLE);
        } else {
            mainLayout.findViewById(R.id.emailHolder).setVisibility(View.GONE);
        }
        if (item.phone != null && item.phone.length() > 0) {
            phone.setText(item.phone);
            mainLayout.findViewById(R.id.phoneHolder).setVisibility(
                    View.VISIBLE);
        } else {
            mainLayout.findViewById(R.id.phoneHolder).setVisibility(View.GONE);
        }

        LinearLayout menusLinearLayout = (LinearLayout) mainLayout
                .findViewById(R.id.menusLinearLayout);
        // Cleared for the same reason as the website links: a repeated loadPage must not duplicate
        // the header and rows.
        menusLinearLayout.removeAllViews();
        // BUILD LINKS
        if (item.menuArray.size() > 0) {
            menusLinearLayout.setVisibility(View.VISIBLE);

            View holdingView = inflater.inflate(R.layout.detail_header_view,
                    menusLinearLayout, false);

            TextView addressHeaderView = (TextView) holdingView
                    .findViewById(R.id.headerTextView);
            addressHeaderView.setText("Menus");

            menusLinearLayout.addView(holdingView);

            // Each menu id is matched by a linear scan of the business sectionArray. Only the
            // first section with an equal theId adds a row, because of the break. An id with no
            // match adds no row, so the "Menus" header can appear with nothing under it.
            for (String menuId : item.menuArray) {

                for (final Section checkSection : getBusiness().sectionArray) {
                    if (checkSection.theId.equals(menuId)) {

                        Timber.d("FOUND A MATCH: %s", checkSection.name);

                        View holdingRow = inflater.inflate(
                                R.layout.detail_action_arow_view,
                                menusLinearLayout, false);

                        RelativeLayout detailButton = (RelativeLayout) holdingRow
                                .findViewById(R.id.detailButton);

                        TextView detailTextView = (TextView) holdingRow
                                .findViewById(R.id.detailTextView);
                        detailTextView.setText(checkSection.name);

                        detailButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The section's categories are fetched at click time. Each one
                                // becomes a MenusFragment that also receives this location, and
                                // the list is wrapped in a ScrollingCategoryFragment titled with
                                // the section name and pushed. An empty category list still pushes
                                // a scroller with no pages.
                                ArrayList<SectionCategory> tempArray = checkSection
                                        .getCategoryArray(getActivity());

                                ArrayList<CustomFragment> scrollerArray = new ArrayList<CustomFragment>();
                                for (SectionCategory menusCat : tempArray) {
                                    CustomFragment customFragment = MenusFragment
                                            .newInstance(checkSection,
                                                    true, menusCat, item);
                                    scrollerArray.add(customFragment);
                                }

                                CustomFragment customFragment = ScrollingCategoryFragment.newInstance(
                                        checkSection, true,
                                        checkSection.name, null,
                                        scrollerArray);
                                UniversalMethods.pushToFragment(getActivity(),
                                        customFragment);
                            }
                        });
                        menusLinearLayout.addView(holdingRow);

                        break;
                    }
                }

                menusLinearLayout.onFinishTemporaryDetach();
            }
        } else {
            menusLinearLayout.setVisibility(View.GONE);
        }

        LinearLayout servicesLinearLayout = (LinearLayout) mainLayout
                .findViewById(R.id.servicesLinearLayout);
        servicesLinearLayout.removeAllViews();
        // BUILD LINKS
        if (item.serviceArray.size() > 0) {
            servicesLinearLayout.setVisibility(View.VISIBLE);

            View holdingView = inflater.inflate(R.layout.detail_header_view,
                    servicesLinearLayout, false);

            TextView addressHeaderView = (TextView) holdingView
                    .findViewById(R.id.headerTextView);
            addressHeaderView.setText("About");

            servicesLinearLayout.addView(holdingView);

            // Same lookup as the menus block, under an "About" header. Each service id yields at
            // most one row and unmatched ids are skipped.
            for (String serviceId : item.serviceArray) {

                for (final Section section : getBusiness().sectionArray) {
                    if (section.theId.equals(serviceId)) {

                        View holdingRow = inflater.inflate(
                                R.layout.detail_action_arow_view,
                                servicesLinearLayout, false);

                        RelativeLayout detailButton = (RelativeLayout) holdingRow
                                .findViewById(R.id.detailButton);

                        TextView detailTextView = (TextView) holdingRow
                                .findViewById(R.id.detailTextView);
                        detailTextView.setText(section.name);

                        detailButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ArrayList<SectionCategory> tempArray = section
                                        .getCategoryArray(getActivity());

                                ArrayList<CustomFragment> scrollerArray = new ArrayList<CustomFragment>();
                                for (SectionCategory servicesCat : tempArray) {
                                    // Unlike the menus path, ServicesFragment receives only the
                                    // section and category, not this location.
                                    CustomFragment customFragment = ServicesFragment
                                            .newInstance(section, true,
                                                    servicesCat);
                                    scrollerArray.add(customFragment);
                                }

                                CustomFragment customFragment = ScrollingCategoryFragment.newInstance(
                                        section, true,
                                        section.name, null,
                                        scrollerArray);
                                UniversalMethods.pushToFragment(getActivity(),
                                        customFragment);
                            }
                        });
                        servicesLinearLayout.addView(holdingRow);

                        break;
                    }
                }

                servicesLinearLayout.onFinishTemporaryDetach();
            }
        } else {
            servicesLinearLayout.setVisibility(View.GONE);
        }

        // HOURS
        if (item.mondayHours.length() > 0 || item.tuesdayHours.length() > 0
                || item.wednesdayHours.length() > 0
                || item.thursdayHours.length() > 0
                || item.fridayHours.length() > 0
                || item.saturdayHours.length() > 0
                || item.sundayHours.length() > 0) {
            // The hours block shows if any single day has text. All seven values are still
            // assigned below, so an empty day shows an empty label beside its day name.
            mainLayout.findViewById(R.id.hoursLinearLayout).setVisibility(
                    View.VISIBLE);
        } else {
            mainLayout.findViewById(R.id.hoursLinearLayout).setVisibility(
                    View.GONE);
        }
        // Uses the separators unconditionally, so empty parts still leave ", " and a space in the
        // text.
        cityStateZip.setText(item.city + ", " + item.state + " "
                + item.zipCode);

        mondayHours.setText(item.mondayHours);
        tuesdayHours.setText(item.tuesdayHours);
        wednesdayHours.setText(item.wednesdayHours);
        thursdayHours.setText(item.thursdayHours);
        fridayHours.setText(item.fridayHours);
        saturdayHours.setText(item.saturdayHours);
        sundayHours.setText(item.sundayHours);

        // Tapping the address and tapping the map image make identical openMapsIntent calls.
        // Coordinates are passed only when customLatLong is set, and null otherwise, alongside the
        // address parts.
        mainLayout.findViewById(R.id.addressHolderLayout).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.customLatLong) {
                            UniversalMethods.openMapsIntent(getActivity(), item.name,
                                    item.latitude, item.longitude,
                                    item.address1, item.city, item.state,
                                    item.zipCode);

                        } else {
                            UniversalMethods.openMapsIntent(getActivity(), item.name, null, null,
                                    item.address1,
                                    item.city, item.state, item.zipCode);
                        }
                    }
                });
        mapImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.customLatLong) {
                    UniversalMethods.openMapsIntent(getActivity(), item.name, item.latitude,
                            item.longitude, item.address1, item.city,
                            item.state, item.zipCode);

                } else {
                    UniversalMethods.openMapsIntent(getActivity(), item.name, null, null,
                            item.address1, item.city,
                            item.state, item.zipCode);
                }
            }
        });
    }

    /**
     * Shared between the booth click handler and databaseResponse. It is true after downloadFile
     * accepted a request and false again once a response arrives.
     */
    boolean alreadyDownloading = false;

    /**
     * Receives the finished download. It resets the flag and the booth label, then opens filePath
     * resolved under external storage with ACTION_VIEW. Any exception on the way, such as no
     * activity able to handle the type, shows an alert instead of crashing. requestType is not
     * used.
     */
    @Override
    public void databaseResponse(String requestType,
            String filePath) {

        try {
            alreadyDownloading = false;
            // Removes every " (Downloading)" occurrence, restoring "Booth 12 (Downloading)" to
            // "Booth 12".
            TextView b = (TextView) getView().findViewById(R.id.boothButton);
            b.setText(b.getText().toString().replace(" (Downloading)", ""));

            // filePath is treated as relative to the external storage root. The exists check only
            // logs, so a missing file still proceeds to the intent.
            File doc = new File(Environment.getExternalStorageDirectory(),
                    filePath);
            if (doc.exists()) {
                Timber.d("doc does exist");
            } else {
                Timber.d("doc does not exist %s", doc.getAbsolutePath());
            }

            // For a name like "map.pdf" the extension is "pdf" and the MIME type is looked up from
            // it.
            String extension = MimeTypeMap.getFileExtensionFromUrl(doc
                    .getName());
            String mimetypeString = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);

            // An unknown or empty extension falls back to the wildcard type so the intent can
            // still be offered to any viewer.
            if (mimetypeString == null) {
                mimetypeString = "*/*";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(doc), mimetypeString);

            startActivity(intent);

        } catch (Exception e) {

            UniversalMethods.showAlert(getActivity(), "This document was unable to be opened.");
        }
    }

    /**
     * Restores item from the arguments, inflates location_fragment, sets up the page header and
     * binds the data. A cast failure or absent value is swallowed and leaves item unchanged, so
     * item must already hold a Location by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            try {
                Serializable tempSerializable = args
                        .getSerializable("locationItem");
                if (tempSerializable != null) {
                    item = (Location) tempSerializable;
                }
            } catch (Exception e) {

            }
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.location_fragment, container, false);

        // setupPage is only called when currentSection is set, using the location name as title.
        if (this.currentSection != null) {
            setupPage(this.item.name, null, true, false);
        }

        // Binds the data straight away on the freshly inflated view; onResume binds again after it
        // is attached.
        loadPage(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole page each time the fragment resumes. This relies on loadPage clearing
        // its dynamic containers and re-setting every visibility.
        loadPage((ViewGroup) getView());
    }
}
