/*
 * Shows a business's videos in a ListView, either as video rows or as section rows. The videos are
 * narrowed by an optional section, an optional person (as uploader or trainer) and an optional
 * favorites-only flag, all read from the fragment arguments. loadPage rebuilds videoSectionArray
 * and activeVideoArray from the business data and notifies ListViewAdapter, which picks section
 * rows or video rows from the size of videoSectionArray. With two or three sections, a tab strip
 * is used instead and sectionPressed refilters the videos. Tapping a section row opens a new
 * instance of this fragment scoped to that section, and a finished business refresh calls back
 * into loadPage.
 */
package com.dorvidex.titleboxingspecific;

import static com.dorvidex.customclass.UniversalMethods.getDateStringWithMillisecondsString;
import static com.dorvidex.customclass.UniversalMethods.getStoredStringForKey;
import static com.dorvidex.customclass.UniversalMethods.pushToFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.models.Favorite;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.Video;
import com.dorvidex.models.VideoSection;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class VideosFragment extends CustomFragment implements MainFragmentActivity.RefreshInterface 
{	
	/**
	 * Sections this fragment offers: the business sections, preceded by a synthetic "All Videos"
	 * entry with id "-1" unless the business has zero or exactly three sections. Its size also
	 * decides whether the list shows sections or videos.
	 */
	private ArrayList<VideoSection> videoSectionArray;
	/**
	 * Videos currently listed; loadPage and sectionPressed clear and refill it, and the adapter
	 * reads it.
	 */
	private ArrayList<Video> activeVideoArray;
	private boolean favoriteOnly;
	private People personObject;
	/**
	 * Set when this fragment was opened from a section row; loadPage then lists only that
	 * section's videos and builds no tabs.
	 */
	private VideoSection videoSectionObject;
	private ListViewAdapter listViewAdapter;

	private static final long serialVersionUID = -6068825423025394543L;

	/**
	 * Packs every argument into the bundle under fixed keys; onCreateView reads back only
	 * favoriteOnly, personObject and videoSectionObject.
	 */
	public static VideosFragment newInstance(Section section, boolean ignore, People person, boolean favoriteOnly, VideoSection videoSection)
	{

		VideosFragment newVideosFragment = new VideosFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("section", section);
		bundle.putBoolean("ignorePageUpdates", ignore);
		bundle.putSerializable("personObject", person);
		bundle.putBoolean("favoriteOnly", favoriteOnly);
		bundle.putSerializable("videoSectionObject", videoSection);
		newVideosFragment.setArguments(bundle);

		return newVideosFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		Bundle bundle = getArguments();


		if(bundle != null)
		{
			// Any exception while reading, such as a failed cast, is swallowed, so the fields
			// after the failing one keep their defaults.
			try
			{
				this.favoriteOnly = bundle.getBoolean("favoriteOnly");

				Serializable personObject = bundle.getSerializable("personObject");

				if(personObject != null)
				{
					this.personObject = (People) personObject;
				}

				Serializable videoSectionObj = bundle.getSerializable("videoSectionObject");

				if(videoSectionObj!=null)
				{
					this.videoSectionObject = (VideoSection) videoSectionObj;

				}


			}
			catch(Exception e)
			{

			}
		}
		View rootView = inflater.inflate(R.layout.videos_fragment,container, false);

		// The arrays and the adapter must exist before loadPage runs, because it clears and fills
		// them and then notifies the adapter.
		this.activeVideoArray = new ArrayList<Video>();
		this.videoSectionArray = new ArrayList<VideoSection>();

		final ListView videoListView = (ListView) rootView.findViewById(R.id.videoListView);

		this.listViewAdapter = new ListViewAdapter();

		videoListView.setAdapter(listViewAdapter);

		loadPage(rootView);



		return rootView;
	}

	@Override
	public void onResume()
	{

		super.onResume();

	}

	public class ListViewAdapter extends BaseAdapter implements Serializable
	{
		private static final long serialVersionUID = -5467136904764343319L;

		@Override
		public int getCount() 
		{
			int count;

			// This test must match the one in getView: with up to three sections the rows are
			// videos (the sections sit in the tab strip), and with more than three the rows are
			// the sections themselves. For example, five entries give five section rows.
			if(videoSectionArray.size() <= 3)
			{
				count = activeVideoArray == null ? 0 : activeVideoArray.size(); //return 0 if the array is missing
			}
			else
			{
				count =videoSectionArray == null ? 0 : videoSectionArray.size(); //return 0 if the array is missing
			}

			return count;
		}

		@Override
		public Object getItem(int location) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call, and convertView is never reused.
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	
			if(videoSectionArray.size() <= 3)
			{final Video video = activeVideoArray.get(position);


				convertView = layoutInflater.inflate(R.layout.video_item, parent,false);

				View view = convertView.findViewById(R.id.dividerLine);
				view.setBackgroundColor(getBusiness().dividerColor);

				ReusedImageView videoPhoto = (ReusedImageView) convertView.findViewById(R.id.videoItemImageView);
				videoPhoto.setImageWithName(video.picture_url);

				// find returns the favorite's index or -1, so the icon below is shown only when
				// the logged-in user has favorited this video.
				int val = find(getBusiness().favoriteArray,findFavoritePredicate(video, getStoredStringForKey(getActivity(), "loginID")));

				if(val > -1)
				{

					convertView.findViewById(R.id.videoProfileImageView).setVisibility(View.VISIBLE);


				}
				else
				{

					convertView.findViewById(R.id.videoProfileImageView).setVisibility(View.INVISIBLE);

				}
				TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);

				nameTextView.setTextColor(getBusiness().primaryColor);

				nameTextView.setText(video.title);

				// The same millisecond string is formatted twice, first as a date and then as a
				// time, and the two are joined with " - ".
				dateTextView.setText(getDateStringWithMillisecondsString(video.date, "MM/dd/yy") + " - " + (getDateStringWithMillisecondsString(video.date, "h:mmaa")));

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) 
					{
						pushToFragment(getActivity(),VideoProfileFragment.newInstance(currentSection, false,video));


					}
				});

			}
			else
			{
				final VideoSection videoSection = videoSectionArray.get(position);



				convertView = layoutInflater.inflate(R.layout.videosection_item, parent, false);

				TextView sectionTextView = (TextView) convertView.findViewById(R.id.sectionTextView);
				sectionTextView.setTextColor(getBusiness().primaryColor);

				sectionTextView.setText(videoSection.name);

				View divider = convertView.findViewById(R.id.dividerLine);
				divider.setBackgroundColor(getBusiness().dividerColor);

				convertView.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0) 
					{
						// Opens a new VideosFragment for this section with no person and the same
						// favorites flag, so its loadPage takes the single-section branch.
						pushToFragment(getActivity(), newInstance(currentSection, false,null,favoriteOnly,videoSection));
					}
				});
			}

			return convertView;
		}

	}


	/**
	 * Linear search that returns the zero-based position of the first element the predicate
	 * accepts, or -1 when none does or the collection is empty. For example, if only the third
	 * favorite matches, 2 is returned.
	 */
	public static <T> int find(Collection<T> collection, Predicate<T> predicate) 
	{
		int index = 0;
		T item;

		for (Iterator<T> iterator = collection.iterator(); iterator.hasNext();) 
		{
			item = iterator.next();

			if (predicate.apply(item)) 
			{
				return index;
			}

			index++;
		}

		return -1; // not found!
	}



	/**
	 * Single-method test used by find to accept or reject one element.
	 */
	interface Predicate<T> 
	{
		boolean apply(T type);
	}



	public static Predicate<Favorite> findFavoritePredicate(final Video video, final String loginID) 
	{
		return new Predicate<Favorite>() {

			@Override
			public boolean apply(Favorite favorite)
			{
				// A favorite counts only when it is for the "Video" table, points at this video's
				// id and belongs to the given login id.
				return favorite.tableName.equals("Video") && favorite.object_id.equals(video.theId) && favorite.people_id.equals(loginID);
			}
		};
	}



	/**
	 * Both lists are cleared first, so a null rootView leaves them empty and the adapter is not
	 * notified.
	 */
	public void loadPage(View rootView)
	{

		this.activeVideoArray.clear();
		this.videoSectionArray.clear();

		if(rootView != null)
		{
			if(this.videoSectionObject != null) //single section opened from the section list
			{
				for (final Video video : this.getBusiness().videoArray) 
				{

					// Id "-1" marks the synthetic All Videos section and matches every video.
					if (video.section_id.equals(this.videoSectionObject.theId) || this.videoSectionObject.theId.equals("-1")) 
					{ 

						if(this.favoriteOnly == true)
						{
							int val = find(this.getBusiness().favoriteArray,findFavoritePredicate(video, getStoredStringForKey(getActivity(), "loginID")));

							if(val > -1)
							{
								this.activeVideoArray.add(video);
							}
						}
						else
						{
							this.activeVideoArray.add(video);
						}

					}
				}

				setupPage(this.videoSectionObject.name, "", true,true,true,"","");
				this.listViewAdapter.notifyDataSetChanged();

			}
			else //load fragment
			{
				// Business section counts map to entries as follows: 0 gives 0, 1 gives 2, 2 gives
				// 3, 3 gives 3 with no All entry, and 4 gives 5. The size is therefore never 1, so
				// the tab code below can always read index 1.
				if(this.getBusiness().videoSectionArray.size() != 0 && this.getBusiness().videoSectionArray.size() != 3)
				{
					VideoSection allVideoObject = new VideoSection();

					allVideoObject.name = "All Videos";
					allVideoObject.theId = "-1";

					this.videoSectionArray.add(allVideoObject);

				}

				for (VideoSection vidObject : this.getBusiness().videoSectionArray) 
				{
					this.videoSectionArray.add(vidObject);
				}

				// Restores the third tab, since an earlier load with only two entries hid it.
				View view = rootView.findViewById(R.id.sectionThreeTextView);
				view.setVisibility(View.VISIBLE);



				if(videoSectionArray.size() <= 3 && videoSectionArray.size() > 0)
				{
					rootView.findViewById(R.id.sectionHolderLayout).setVisibility(View.VISIBLE);

					TextView sectionOneTextView = (TextView) rootView.findViewById(R.id.sectionOneTextView);
					TextView sectionTwoTextView = (TextView) rootView.findViewById(R.id.sectionTwoTextView);
					TextView sectionThreeTextView = (TextView) rootView.findViewById(R.id.sectionThreeTextView);

					VideoSection videoSection = videoSectionArray.get(0);

					//set section one


					sectionOneTextView.setText(videoSection.name);

					sectionOneTextView.setOnClickListener(new OnClickListener() 
					{

						@Override
						public void onClick(View arg0) 
						{
							sectionPressed(0);

						}
					});

					sectionTwoTextView.setOnClickListener(new OnClickListener() 
					{

						@Override
						public void onClick(View arg0) 
						{
							sectionPressed(1);

						}
					});

					sectionThreeTextView.setOnClickListener(new OnClickListener() 
					{

						@Override
						public void onClick(View arg0) 
						{
							sectionPressed(2);

						}
					});


					sectionOneTextView.setBackgroundColor(Color.parseColor("#80000000"));
					sectionTwoTextView.setBackgroundColor(Color.parseColor("#80000000"));
					sectionThreeTextView.setBackgroundColor(Color.parseColor("#80000000"));


					// The first tab is highlighted only when it is All Videos. With exactly three
					// business sections, no tab starts highlighted while the list shows videos
					// from every section.
					if(videoSection.theId.equals("-1")) //highlight the "All Videos" section
					{
						sectionOneTextView.setBackgroundColor(this.getBusiness().primaryColor);

					}

					// With two entries the third tab is hidden, though its click listener stays
					// set.
					if (this.videoSectionArray.size() == 2) 
					{

						sectionTwoTextView.setText(videoSectionArray.get(1).name);


						View view2 = rootView.findViewById(R.id.sectionThreeTextView);
						view2.setVisibility(View.GONE);

					}
					else
					{
						sectionTwoTextView.setText(videoSectionArray.get(1).name);
						sectionThreeTextView.setText(videoSectionArray.get(2).name);
					}
				}
				else //use main listview to present sections
				{

					rootView.findViewById(R.id.sectionHolderLayout).setVisibility(View.GONE);

				}

				// This first fill ignores sections, which matches the All Videos tab, and filters
				// only by person and by favorites.
				for (final Video video : this.getBusiness().videoArray) 
				{

					if (this.personObject !=null)
					{
						if(this.personObject.theId.equals(video.uploader_id) || this.personObject.theId.equals(video.trainer_id))
						{
							if(this.favoriteOnly == true)
							{
								int val = find(this.getBusiness().favoriteArray,findFavoritePredicate(video, getStoredStringForKey(getActivity(), "loginID")));

								if(val > -1)
								{
									this.activeVideoArray.add(video);
								}
							}
							else
							{
								this.activeVideoArray.add(video);
							}
						}

					}
					else //regular videos 
					{
						if(this.favoriteOnly == true)
						{
							int val = find(this.getBusiness().favoriteArray,findFavoritePredicate(video, getStoredStringForKey(getActivity(), "loginID")));

							if(val > -1)
							{
								this.activeVideoArray.add(video);
							}
						}
						else
						{
							this.activeVideoArray.add(video);
						}
					}
				}


				this.listViewAdapter.notifyDataSetChanged();

				if(this.favoriteOnly == true)
				{
					// Favorites pages are titled with the business favoriteName, and the "Refresh"
					// label is passed only when no person is set.
					setupPage(this.getBusiness().favoriteName, this.getBusiness().favoriteName, false,true,true,this.personObject != null ? "" : "Refresh","");
				}
				else
				{
					setupPage(this.personObject == null ? this.getBusiness().videoName:"My Videos", this.personObject == null ? this.getBusiness().videoName:"", this.personObject == null ? false:true,true,true,this.personObject == null ? "Refresh": "","");
				}

				// Only the general page wires the top-left button to a refresh, handing this
				// fragment over as the RefreshInterface so that businessFinishedRefreshing reloads
				// it.
				if(this.personObject == null)
				{
					View menuButtontopLeft = getActivity().findViewById(R.id.topLeftButton);
					menuButtontopLeft.setOnClickListener(new OnClickListener() 
					{

						@Override
						public void onClick(View arg0) 
						{
							MainFragmentActivity activity = (MainFragmentActivity) getActivity();
							activity.refreshBusinessWithInterface(VideosFragment.this, true);

						}
					});
				}
			}
		}

	}
	/**
	 * Tabs call this with 0, 1 or 2 as an index into videoSectionArray. It rebuilds
	 * activeVideoArray for that section using the same person and favorites filters as loadPage,
	 * and moves the highlight. The tab views are found through the activity rather than this
	 * fragment's root view.
	 */
	public void sectionPressed(int index)
	{

		VideoSection videoSection = videoSectionArray.get(index);

		this.activeVideoArray.clear();

		TextView sectionOneTextView = (TextView) getActivity().findViewById(R.id.sectionOneTextView);
		TextView sectionTwoTextView = (TextView) getActivity().findViewById(R.id.sectionTwoTextView);
		TextView sectionThreeTextView = (TextView) getActivity().findViewById(R.id.sectionThreeTextView);

		sectionOneTextView.setBackgroundColor(Color.parseColor("#80000000"));
		sectionTwoTextView.setBackgroundColor(Color.parseColor("#80000000"));
		sectionThreeTextView.setBackgroundColor(Color.parseColor("#80000000"));


		if(index == 0)
		{
			sectionOneTextView.setBackgroundColor(this.getBusiness().primaryColor);

		}
		else if(index == 1)
		{
			sectionTwoTextView.setBackgroundColor(this.getBusiness().primaryColor);

		}
		else
		{
			// Any index other than 0 or 1 highlights the third tab.
			sectionThreeTextView.setBackgroundColor(this.getBusiness().primaryColor);

		}

		for (Video video : this.getBusiness().videoArray) 
		{
			if(this.personObject != null) // only videos uploaded or trained by this person
			{
				if ((video.section_id.equals(videoSection.theId) || videoSection.theId.equals("-1")) && (this.personObject.theId.equals(video.uploader_id) || this.personObject.theId.equals(video.trainer_id))) 
				{ 

					if(this.favoriteOnly == true)
					{
						int val = find(this.getBusiness().favoriteArray,findFavoritePredicate(video, getStoredStringForKey(getActivity(), "loginID")));

						if(val > -1)
						{
							this.activeVideoArray.add(video);
						}
					}
					else
					{
						this.activeVideoArray.add(video);
					}

				}
			}
			else
			{
				if (video.section_id.equals(videoSection.theId) || videoSection.theId.equals("-1")) 
				{ 

					if(this.favoriteOnly == true)
					{
						int val = find(this.getBusiness().favoriteArray,findFavoritePredicate(video, getStoredStringForKey(getActivity(), "loginID")));

						if(val > -1)
						{
							this.activeVideoArray.add(video);
						}
					}
					else
					{
						this.activeVideoArray.add(video);
					}


				}
			}
		}

		this.listViewAdapter.notifyDataSetChanged();
	}


	@Override
	public void businessFinishedRefreshing() 
	{
		// getView() is null before onCreateView or after the view is destroyed, and loadPage then
		// only clears the lists.
		loadPage((getView()));

	}



}
