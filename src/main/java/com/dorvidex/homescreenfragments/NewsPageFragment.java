/*
 * Builds one news-feed slider page for a NewsFeedItem of several concrete types, choosing the
 * layout, icon and tap destination by the item's exact class. The argument constructor stores the
 * item in the fragment arguments. After recreation through the empty constructor, onCreateView
 * restores the item from them and takes the business from the hosting MainFragmentActivity. Any
 * tap needs a section with template "3" in the business; without one nothing opens, whatever the
 * item's type.
 */
package com.dorvidex.homescreenfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.FacebookItem;
import com.dorvidex.models.NewsFeedItem;
import com.dorvidex.models.NewsItem;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SurveyItem;
import com.dorvidex.models.TwitterItem;
import com.dorvidex.newgraphics.EventItemFragment;
import com.dorvidex.newgraphics.FacebookItemFragment;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.NewsItemFragment;
import com.dorvidex.newgraphics.PhotoGalleryFragment;
import com.dorvidex.newgraphics.R;
import com.dorvidex.newgraphics.SurveyItemIntroFragment;
import com.dorvidex.newgraphics.TwitterItemFragment;

import java.util.ArrayList;

public class NewsPageFragment extends Fragment {

	/**
	 * Held as the base type; its concrete class picks the layout, icon and tap action, and the
	 * casts below rely on those exact-class checks.
	 */
	NewsFeedItem newsFeedItem;
	Business business;
	
	public NewsPageFragment() {}
	
	public NewsPageFragment(NewsFeedItem newsFeedItem, Business business) {
		this.newsFeedItem = newsFeedItem;
		this.business = business;
		Bundle args = new Bundle();
		args.putSerializable("newsFeedItem", newsFeedItem);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  if(newsFeedItem == null) {
			  newsFeedItem = (NewsFeedItem) getArguments().getSerializable("newsFeedItem");
			  business = ((MainFragmentActivity) getActivity()).business;
		  }
		  ViewGroup rootView;
		  // Classes are compared with ==, so only an exact NewsItem matches; a subclass would get
		  // the plain layout and no icon below. A news item with a non-empty photo name uses the
		  // photo layout, and everything else uses the plain one.
		  if(newsFeedItem.getClass() == NewsItem.class) {
			  NewsItem newsItem = (NewsItem)newsFeedItem;
			  if(newsItem.photo.length() > 0) {
				  rootView = (ViewGroup) inflater.inflate(R.layout.news_slide_page_photo, container, false);
			  }
			  else {
				  rootView = (ViewGroup) inflater.inflate(R.layout.news_slide_page, container, false);
			  }
		  }
		  else {
			  rootView = (ViewGroup) inflater.inflate(R.layout.news_slide_page, container, false);
		  }
		
		  
		  final TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
		  final TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
		  // This view is dereferenced for each listed item type, so both layouts inflated above
		  // need a view with this id.
		  final ReusedImageView newsImageView = (ReusedImageView)rootView.findViewById(R.id.newsImageView);
		  
		  titleTextView.setText(newsFeedItem.title);
		  descriptionTextView.setText(newsFeedItem.description);
		  
		  // A news item shows its own photo by name when it has one, otherwise the news category
		  // icon; each of the other listed types gets a fixed icon for its kind.
		  if(newsFeedItem.getClass() == NewsItem.class) {
			  NewsItem newsItem = (NewsItem)newsFeedItem;
			  if(newsItem.photo.length() > 0) {
				  newsImageView.setImageWithName(newsItem.photo);
			  }
			  else {
				  newsImageView.setImageResource(R.drawable.category_icon_news);
			  }
		  }
		  else if(newsFeedItem.getClass() == EventItem.class) {
			  newsImageView.setImageResource(R.drawable.category_icon_events);
		  }
		  else if(newsFeedItem.getClass() == PhotoItem.class) {
			  newsImageView.setImageResource(R.drawable.category_icon_photos);
		  }
		  else if(newsFeedItem.getClass() == SurveyItem.class) {
			  newsImageView.setImageResource(R.drawable.category_icon_surveys);
		  }
		  else if(newsFeedItem.getClass() == TwitterItem.class) {
			  newsImageView.setImageResource(R.drawable.twitter_newsfeed_icon);
		  }
		  else if(newsFeedItem.getClass() == FacebookItem.class) {
			  newsImageView.setImageResource(R.drawable.facebook_newsfeed_icon);
			  
			  //If there's no description for Facebook items, just use the FB post's description
			  if(newsFeedItem.description.length() == 0) {
				  FacebookItem fbItem = (FacebookItem)newsFeedItem;
				  descriptionTextView.setText(fbItem.postDescription);
			  }
		  }
		  
		  rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Section foundSection = null;
				//Template "3" is the news section
				for(Section section : business.sectionArray) {
					if(section.template_id.equals("3")) {
						foundSection = section;
						break;
					}
				}
				
				if(foundSection != null)
				{
					if(newsFeedItem.getClass() == NewsItem.class) {
						NewsItem newsItem = (NewsItem)newsFeedItem;
						// A news item with a photo opens the photo gallery instead of the news
						// screen, using a one-element list built from that photo and starting on
						// it.
						if(newsItem.photo.length() > 0) {
							PhotoItem photoItem = new PhotoItem();
							photoItem.imageName = newsItem.photo;
							ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
							photoItems.add(photoItem);
							PhotoGalleryFragment.pushToPhotoGalleryFragment(getActivity(), photoItems, photoItem, null, null, null);
						}
						else {
							UniversalMethods.pushToFragment(getActivity(), NewsItemFragment.newInstance(foundSection, false, (NewsItem)newsFeedItem));
						}
					}
					else if(newsFeedItem.getClass() == EventItem.class) {
						EventItemFragment.pushToEventItem((MainFragmentActivity)getActivity(), foundSection, (EventItem)newsFeedItem);
					}
					else if(newsFeedItem.getClass() == PhotoItem.class)
					{
						// A photo item opens the gallery over the business's full photoItems list,
						// starting at this photo.
						PhotoGalleryFragment.pushToPhotoGalleryFragment(getActivity(), business.photoItems, (PhotoItem)newsFeedItem, null, null, null);
					}
					else if(newsFeedItem.getClass() == SurveyItem.class)
					{
						SurveyItem survey = (SurveyItem)newsFeedItem;
						
						// The survey opens only if userHasTakenSurvey reports it as not taken.
						// newInstance can return null, and in that case nothing is pushed. A
						// survey already taken shows an alert instead.
						if(!survey.userHasTakenSurvey(getActivity(), true))
						{
							SurveyItemIntroFragment introFragment = SurveyItemIntroFragment.newInstance((MainFragmentActivity)getActivity(), foundSection, false, (SurveyItem)newsFeedItem, false);
							if(introFragment != null)
								UniversalMethods.pushToFragment(getActivity(), introFragment);
						}
						else
						{
							UniversalMethods.showAlert(getActivity(), "You have already taken this survey.");
						}
					}
					else if(newsFeedItem.getClass() == TwitterItem.class)
					{
						UniversalMethods.pushToFragment(getActivity(), TwitterItemFragment.newInstance(foundSection, false, (TwitterItem)newsFeedItem));
					}
					else if(newsFeedItem.getClass() == FacebookItem.class)
					{
						UniversalMethods.pushToFragment(getActivity(), FacebookItemFragment.newInstance(foundSection, false, (FacebookItem)newsFeedItem));
					}
				}
			}
		  });
		
		  return rootView;
	}
}
