/*
 * Shows the details of one menu item. The factory packs a section, a flag and the item into the
 * arguments bundle. onCreateView reads the item back, inflates the layout and fills the name,
 * subtitle, ABV, IBU, availability and description texts. It then chooses between showing or
 * hiding a website button, and between the item's own picture or a placeholder loaded for the
 * business. The item is kept in a field so that the button's click handler can reach its URL after
 * onCreateView returns.
 */
package com.dorvidex.newgraphics;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Section;

import java.io.Serializable;

public class FinderObjectDetailsFragment extends CustomFragment {
    private static final long serialVersionUID = 4447484052829394544L;

    /**
     * Builds the fragment with its arguments. Of the three keys stored here, only "menuItem" is
     * read back in this class.
     */
    public static FinderObjectDetailsFragment newInstance(Section section, boolean ignorePageUpdates, MenuItem menuItem) {
        FinderObjectDetailsFragment fragment = new FinderObjectDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("section", section);
        bundle.putBoolean("ignorePageUpdates", ignorePageUpdates);
        bundle.putSerializable("menuItem", menuItem);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set from the arguments in onCreateView and read again by the website button's listener when
     * it is clicked.
     */
    private MenuItem menuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Any exception while reading or casting the argument is caught and ignored, so
            // menuItem keeps its earlier value; the field reads below require it to be set.
            try {
                Serializable receivedMenuItem = args.getSerializable("menuItem");
                if (receivedMenuItem != null) {
                    menuItem = (MenuItem) receivedMenuItem;
                }
            } catch (Exception e) {
            }
        }

        View rootView = inflater.inflate(R.layout.finderobjectdetails_fragment, container, false);

        // The title is fixed text here rather than taken from the section.
        setupPage("Beer Finder", null, true, false);

        TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        TextView subNameTextView = (TextView) rootView.findViewById(R.id.subNameTextView);
        TextView abvTextView = (TextView) rootView.findViewById(R.id.abvTextView);
        TextView ibuTextView = (TextView) rootView.findViewById(R.id.ibuTextView);
        TextView availableTextView = (TextView) rootView.findViewById(R.id.availableTextView);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
        ReusedImageView menuItemImageView = (ReusedImageView) rootView.findViewById(R.id.menuItemImageView);
        ReusedImageView placeholderImageView = (ReusedImageView) rootView.findViewById(R.id.placeholderImageView);

        nameTextView.setText(menuItem.title);
        subNameTextView.setText(menuItem.subtitle);
        abvTextView.setText(menuItem.abv);
        ibuTextView.setText(menuItem.ibu);
        availableTextView.setText(menuItem.available);

        // An empty websiteURL hides the button. A non-empty one shows the button, labelled with
        // websiteText or, when that is empty, "Learn More". Both strings must be non-null because
        // length() is called on them.
        if (menuItem.websiteURL.length() > 0) {
            View websiteButton = rootView.findViewById(R.id.websiteButton);
            websiteButton.setVisibility(View.VISIBLE);

            if (menuItem.websiteText.length() > 0) {
                ((TextView)rootView.findViewById(R.id.websiteButtonTextView)).setText(menuItem.websiteText);
            }
            else {
                ((TextView)rootView.findViewById(R.id.websiteButtonTextView)).setText("Learn More");
            }

            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The URL is read from the field at click time, not copied when the listener
                    // is made.
                    UniversalMethods.openBrowser(getActivity(), menuItem.websiteURL);
                }
            });
        }
        else {
            rootView.findViewById(R.id.websiteButton).setVisibility(View.GONE);
        }

        descriptionTextView.setText(menuItem.itemDescription);

        // add menu picture
        if (menuItem.picture.length() > 0) {
            menuItemImageView.setImageWithName(menuItem.picture);
            // Only one of the two image views stays visible: the picture when a name is given,
            // otherwise the placeholder.
            placeholderImageView.setVisibility(View.GONE);
        } else {
            menuItemImageView.setVisibility(View.GONE);

            // With no picture, the placeholder is found through the business id: first a name from
            // getMenuPlaceholderName, then a bitmap from loadPlaceholder for that name and id.
            String theId = getBusiness().theId;

            String placeholderName = UniversalMethods.getMenuPlaceholderName(theId);

            Bitmap placeholderBitmap = UniversalMethods.loadPlaceholder(getActivity(), placeholderName, theId);

            placeholderImageView.setImageBitmap(placeholderBitmap);
            placeholderImageView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
