/*
 * Shows one tweet passed in the arguments: its title, date and description, plus a button that
 * opens it in a browser when it has an address. newInstance stores the tweet under "twitterItem".
 * onCreateView restores it into item and then calls loadPage, which reads item throughout, so the
 * restore must come first.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;
import com.dorvidex.models.TwitterItem;

import java.io.Serializable;

public class TwitterItemFragment extends CustomFragment {
	private static final long serialVersionUID = -6432937816839093091L;

	/**
	 * Set only in onCreateView from the arguments; loadPage and the button listener rely on it.
	 */
	private TwitterItem item;
	
	public static TwitterItemFragment newInstance(Section theSection, boolean ignorePages, TwitterItem theTwitterItem) {
        TwitterItemFragment fragment = new TwitterItemFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", theSection);
        args.putBoolean("ignorePageUpdates", ignorePages);
        args.putSerializable("twitterItem", theTwitterItem);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Read or cast failures are swallowed, leaving item as it was.
        if (args != null) {
            try {
                Serializable twitterSerializable = args.getSerializable("twitterItem");

                if(twitterSerializable != null) {
                    item = (TwitterItem)twitterSerializable;
                }
            }
            catch (Exception exception){}
        }

        View view = inflater.inflate(R.layout.twitteritem_fragment, container, false);

        // The page title is fixed text, not the tweet's own title.
        setupPage("New Tweet", null, true, false);

        loadPage(view);

        return view;
    }

    public void loadPage(View view) {
        TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
        TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
        TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
        TextView viewOnTwitterTextView = (TextView)view.findViewById(R.id.viewOnTwitterTextView);
        View viewOnTwitterButton = (View)view.findViewById(R.id.viewOnTwitterButton);

        UniversalMethods.setCustomFontTrebuchet(this.getActivity(), titleTextView, viewOnTwitterTextView);
        UniversalMethods.setCustomFontAvenir(this.getActivity(), dateTextView, descriptionTextView);

        titleTextView.setTextColor(this.getBusiness().primaryColor);
        titleTextView.setText(item.title);

        // creationDate is formatted by UniversalMethods with the pattern M/dd/yy: month without
        // padding, then two-digit day and year.
        dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(item.creationDate, "M/dd/yy"));

        descriptionTextView.setText(item.description);
        descriptionTextView.setLinkTextColor(this.getBusiness().primaryColor);

        // An empty twitterURL hides the button with GONE; otherwise the label takes the business
        // primaryColor and a tap opens item.twitterURL in a browser.
        if (item.twitterURL.length() > 0) {
            viewOnTwitterTextView.setTextColor(this.getBusiness().primaryColor);

            viewOnTwitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    UniversalMethods.openBrowser(getActivity(), item.twitterURL);
                }
            });
        }
        else {
            viewOnTwitterButton.setVisibility(View.GONE);
        }
    }
}
