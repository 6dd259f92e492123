/*
 * Shows one sorted feed that merges the business's news, Twitter and Facebook items, and opens a
 * detail screen for the tapped item. loadPage collects all news items and adds Twitter and
 * Facebook items unless the section's version string contains "hideTwitter" or "hideFacebook". It
 * sorts the result through UniversalMethods.sortNewsFeedItems and stores it in newsItems for the
 * adapter. The top-left button asks the activity to refresh the business with this fragment as the
 * callback; businessFinishedRefreshing then copies the refreshed version into currentSection and
 * runs loadPage again. The adapter picks each row's icon and detail fragment by the item's exact
 * class.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.FacebookItem;
import com.dorvidex.models.NewsFeedItem;
import com.dorvidex.models.NewsItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.TwitterItem;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsFragment extends CustomFragment implements MainFragmentActivity.RefreshInterface{

	private static final long serialVersionUID = -4131020913382632315L;
	private ListViewAdapter listViewAdapter;
	/**
	 * Sorted feed read by the adapter; it is null until the first loadPage, which getCount treats
	 * as an empty list.
	 */
	private ArrayList<NewsFeedItem> newsItems;
	
    public static NewsFragment newInstance(Section section, boolean ignorePageUpdates) {
    	NewsFragment newsFragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        newsFragment.setArguments(args);
        return newsFragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.news_fragment, container, false);
		
		ListView newsListView = (ListView)rootView.findViewById(R.id.newsListView);
		// The adapter is attached before loadPage so the notifyDataSetChanged at the end of
		// loadPage has a list to refresh.
		listViewAdapter = new ListViewAdapter();
		newsListView.setAdapter(listViewAdapter);
		
		loadPage(rootView);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		listViewAdapter.notifyDataSetChanged();
	}
    
    public void loadPage(View rootView) {
    	// Called with the new root from onCreateView and with getView() after a refresh. getView()
    	// is null when the fragment has no view, and then nothing is reloaded.
    	if (rootView != null) {
    		setupPage(currentSection.name, currentSection.theId, false, true, true, "Refresh", "");
    		
    		// The button belongs to the activity's layout, not this fragment's, so its listener is
    		// set again on every load to point back at this fragment.
    		getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainFragmentActivity) getActivity()).refreshBusinessWithInterface(NewsFragment.this, true);
				}
			});
    		
	    	// Items are appended as news, then Twitter, then Facebook; the final order comes from
	    	// the sort below.
	    	ArrayList<NewsFeedItem> theNewsFeedItems = new ArrayList<NewsFeedItem>();
	    	
	    	for(NewsFeedItem newsItem : getBusiness().newsItems) {
	    		theNewsFeedItems.add(newsItem);
	    	}
	    	
	    	// The hide flags are substring checks on version, so a version containing both
	    	// "hideTwitter" and "hideFacebook" leaves only news items.
	    	if (!currentSection.version.contains("hideTwitter")) {
		    	for(NewsFeedItem newsItem : getBusiness().twitterItems) {
		    		theNewsFeedItems.add(newsItem);
		    	}
	    	}
	    	
	    	if (!currentSection.version.contains("hideFacebook")) {
		    	for(NewsFeedItem newsItem : getBusiness().facebookItems) {
		    		theNewsFeedItems.add(newsItem);
		    	}

	    	}
	    	
	    	// A new sorted list replaces the old one, and the adapter is then told to redraw from
	    	// it.
	    	newsItems = UniversalMethods.sortNewsFeedItems(theNewsFeedItems);
	    	
	    	listViewAdapter.notifyDataSetChanged();
    	}
    }

	@Override
	public void businessFinishedRefreshing() {
		// A refresh can change the section's version, so it is copied from the section with the
		// same id, letting the hide flags in loadPage use the new value. Only version is copied.
		// If no id matches, the old version stays.
		for (Section section : getBusiness().sectionArray) {
			
			if (section.theId.equals(currentSection.theId)) {
				currentSection.version = section.version;
				break;
			}
		}
		
		loadPage(getView());
	}
    
    public class ListViewAdapter extends BaseAdapter implements Serializable {

		private static final long serialVersionUID = -2328694662195441023L;

		@Override
		public int getCount() {
			return (newsItems == null) ? 0 : newsItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Fonts and title and divider colors are applied once per inflated row; the text, icon
			// and listener below are set on every bind.
			if (convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.newsfeed_item, parent, false);
				
				TextView itemTitleTextView = (TextView)convertView.findViewById(R.id.titleNewsFeedItemTextView);
				TextView itemDescriptionTextView = (TextView)convertView.findViewById(R.id.descriptionNewsFeedItemTextView);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), itemTitleTextView);
				UniversalMethods.setCustomFontAvenir(getActivity(), itemDescriptionTextView);
				itemTitleTextView.setTextColor(getBusiness().primaryColor);
				
				View dividerLine = (View)convertView.findViewById(R.id.dividerLine);
				dividerLine.setBackgroundColor(getBusiness().dividerColor);
				
			}

			TextView titleTextView = (TextView)convertView.findViewById(R.id.titleNewsFeedItemTextView);
			TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionNewsFeedItemTextView);
			TextView dateTextView = (TextView)convertView.findViewById(R.id.dateTextView);
			
			final NewsFeedItem newsFeedItem = newsItems.get(position);
			
			titleTextView.setText(newsFeedItem.title);
			descriptionTextView.setText(newsFeedItem.description);
			// creationDate is a milliseconds string, shown as month without padding, two-digit day
			// and two-digit year.
			dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(newsFeedItem.creationDate, "M/dd/yy"));
			
			ReusedImageView typeImageView = (ReusedImageView)convertView.findViewById(R.id.typeNewsFeedItemImageView);
			
			// Types are compared by exact class, so an instance of a subclass matches none of
			// these branches. The same check chooses the detail fragment on click.
			if (newsFeedItem.getClass() == NewsItem.class) {
				typeImageView.setImageResource(R.drawable.category_icon_news);
			}
			else if (newsFeedItem.getClass() == TwitterItem.class) {
				typeImageView.setImageResource(R.drawable.twitter_newsfeed_icon);
			}
			else if (newsFeedItem.getClass() == FacebookItem.class) {
				typeImageView.setImageResource(R.drawable.facebook_newsfeed_icon);
				// A Facebook post with an empty description shows postDescription instead.
				if (newsFeedItem.description.length() == 0) {
					descriptionTextView.setText(((FacebookItem)newsFeedItem).postDescription);
				}
			}
			
			// The listener is rebound on every bind and captures this row's item, so a recycled
			// row opens the item it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (newsFeedItem.getClass() == NewsItem.class) {
						UniversalMethods.pushToFragment(getActivity(), NewsItemFragment.newInstance(currentSection, false, (NewsItem) newsFeedItem));
					}
					else if (newsFeedItem.getClass() == TwitterItem.class) {
						UniversalMethods.pushToFragment(getActivity(), TwitterItemFragment.newInstance(currentSection, false, (TwitterItem)newsFeedItem));
					}
					else if (newsFeedItem.getClass() == FacebookItem.class) {
						UniversalMethods.pushToFragment(getActivity(), FacebookItemFragment.newInstance(currentSection, false, (FacebookItem)newsFeedItem));
					}
				}
			});
			
			return convertView;
		}
    }
}
