/*
 * Shows one news item's title, date and description, using the item passed through the fragment
 * arguments. newInstance stores the section, the page-update flag and the item in the bundle.
 * onCreateView reads the item back into the item field before setupPage and loadPage read its
 * fields.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.NewsItem;
import com.dorvidex.models.Section;

import java.io.Serializable;

public class NewsItemFragment extends CustomFragment {

	private static final long serialVersionUID = 7256266114772431938L;
	/**
	 * Filled from the "newsItem" argument in onCreateView; setupPage and loadPage both read it, so
	 * it must be set before they run.
	 */
	private NewsItem item;
	
    public static NewsItemFragment newInstance(Section section, boolean ignorePageUpdates, NewsItem item) {
    	NewsItemFragment newsItemFragment = new NewsItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("newsItem", item);
        newsItemFragment.setArguments(args);
        return newsItemFragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read the news item from the fragment arguments
    	Bundle bundle = getArguments();
		// A missing argument leaves item unchanged, and a failed cast is caught and ignored with
		// the same result.
		if (bundle != null) {
			try {
				Serializable newsSerializable = bundle.getSerializable("newsItem");
				if (newsSerializable != null) {
					item = (NewsItem)newsSerializable;
				}
			}
			catch (Exception ex) { }
		}
		
		View rootView = inflater.inflate(R.layout.newsitem_fragment, container, false);
		
		// The item title becomes the page title, and no section id is passed.
		setupPage(item.title, null, true, false);
		
		loadPage(rootView);
		
		return rootView;
	}
    
    /**
     * Styles the three text views, then fills them from the item field; rootView only supplies the
     * views.
     */
    public void loadPage(View rootView) {
		
		TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
		TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
		TextView dateTextView = (TextView)rootView.findViewById(R.id.dateTextView);
		
		UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);
		// The date and description share the Avenir font, while the title uses Trebuchet and the
		// business primary color.
		UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{dateTextView, descriptionTextView});
		titleTextView.setTextColor(getBusiness().primaryColor);
		
		titleTextView.setText(item.title);
		dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(item.creationDate, "M/dd/yy"));
		descriptionTextView.setText(item.description);
		// Links in the description use the same primary color as the title.
		descriptionTextView.setLinkTextColor(getBusiness().primaryColor);
    }
}
