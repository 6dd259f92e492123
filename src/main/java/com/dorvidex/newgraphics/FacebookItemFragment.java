/*
 * Displays a single Facebook post passed in through the fragment arguments: title, date, text, an
 * optional picture with a play button for videos, and controls that open the post's link or its
 * Facebook page in a browser. onCreateView reads the item, sets the page title, inflates the
 * layout and hands the view to loadPage, which fills and wires the child views.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.FacebookItem;
import com.dorvidex.models.Section;

public class FacebookItemFragment extends CustomFragment {
    private static final long serialVersionUID = -5121091497189693862L;
    private FacebookItem item;


    /**
     * Stores the item under "facebookItem", the key onCreateView reads back.
     */
    public static FacebookItemFragment newInstance(Section section,
                                                   boolean ignorePageUpdates,
                                                   FacebookItem item) {

        FacebookItemFragment facebookItemFragment = new FacebookItemFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("facebookItem", item);
        facebookItemFragment.setArguments(args);
        return facebookItemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Get the facebookItem object
        Bundle args = getArguments();
        // A missing or wrongly typed value leaves item null; the exception is swallowed.
        if (args != null) {
            try {
                Object objectValue = args.getSerializable("facebookItem");

                if (objectValue != null)
                    item = (FacebookItem) objectValue;
            }
            catch (Exception e) {}
        }

        View view = inflater.inflate(R.layout.facebookitem_fragment, container, false);

        setupPage("Facebook Post", null, true, false);

        loadPage(view);

        return view;
    }

    /**
     * Precondition: item is set and its title, description, picture, postDescription, link and
     * facebookURL are non-null, since each is read or measured with length(). Empty strings hide
     * the matching view instead of showing blank content.
     */
    public void loadPage(View view) {
        //Find all the views
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);

        TextView facebookDescriptionTextView = (TextView) view.findViewById(R.id.facebookDescriptionTextView);
        View pictureView = view.findViewById(R.id.pictureView);
        ReusedImageView facebookImageView = (ReusedImageView) view.findViewById(R.id.facebookImage);
        View playButton = view.findViewById(R.id.facebookPlayButton);
        TextView viewOnFacebookTextView = (TextView) view.findViewById(R.id.viewOnFacebookTextView);
        View viewOnFacebookButton = view.findViewById(R.id.viewOnFacebookButton);

        //Set the fonts
        UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);
        UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{dateTextView, descriptionTextView});

        //Set the colors
        titleTextView.setTextColor(getBusiness().primaryColor);

        //Set the titleTextView
        titleTextView.setText(item.title);

        //Set the dateTextView
        dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(item.creationDate, "M/dd/yy"));

        //Set the descriptionTextView
        if (item.description.length() > 0) {
            descriptionTextView.setText(item.description);
            descriptionTextView.setLinkTextColor(getBusiness().primaryColor);
        }
        else {
            descriptionTextView.setVisibility(View.GONE);
        }

        //Set the picture and playButton
        if (item.picture.length() > 0) {
            // The image loads from the picture URL; the play button is shown only for posts whose
            // postType equals "video", ignoring case.
            facebookImageView.setImageWithURL(item.picture);

            if (item.postType.equalsIgnoreCase("video"))
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        else {
            // Without a picture the whole picture area is hidden.
            pictureView.setVisibility(View.GONE);
        }

        //Set the facebookDescriptionTextView
        if (item.postDescription.length() > 0) {
            facebookDescriptionTextView.setText(item.postDescription);
            facebookDescriptionTextView.setLinkTextColor(getBusiness().primaryColor);
        }
        else {
            facebookDescriptionTextView.setVisibility(View.GONE);
        }

        //Initialize the link opening mechanism
        if (item.link.length() > 0) {
            // One listener opens item.link and is shared by the description, the picture and the
            // post description; when link is empty these views get no listener.
            View.OnClickListener openLinkListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UniversalMethods.openBrowser(getActivity(), item.link);
                }
            };

            descriptionTextView.setOnClickListener(openLinkListener);
            pictureView.setOnClickListener(openLinkListener);
            facebookDescriptionTextView.setOnClickListener(openLinkListener);
        }

        //Set the viewOnFacebookTextView and initialize the listener
        if (item.facebookURL.length() > 0) {
            viewOnFacebookTextView.setTextColor(getBusiness().primaryColor);
            // The listener goes on the text view, while an empty facebookURL hides the separate
            // viewOnFacebookButton view.
            viewOnFacebookTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UniversalMethods.openBrowser(getActivity(), item.facebookURL);
                }
            });
        }
        else {
            viewOnFacebookButton.setVisibility(View.GONE);
        }
    }
}
