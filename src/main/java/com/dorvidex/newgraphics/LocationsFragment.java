/*
 * Lists the locations in the current section, filters them as the user types, and opens a tabbed
 * detail page for the one chosen. `onCreateView` picks the mode from the arguments, collects and
 * shuffles the featured locations, and runs `performSearch` once. `performSearch` rebuilds
 * `activeArray` with the sorted non-featured matches and puts the matching featured ones first,
 * and `ListViewAdapter` draws rows from that list. In survey mode there are no featured entries; a
 * tap asks to submit the survey with that location instead of opening it.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.Location;
import com.dorvidex.models.Offer;
import com.dorvidex.models.Section;
import com.dorvidex.models.SurveyItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class LocationsFragment extends CustomFragment
{
	private static final long serialVersionUID = 2697703331672395062L;
	/**
	 * Rows the adapter shows, in display order; `performSearch` replaces the list each time it
	 * runs.
	 */
	private ArrayList<Location> activeArray = new ArrayList<>();
	/**
	 * Featured locations of the current section, shuffled once per view creation so repeated
	 * searches keep the same featured order. It stays empty in survey mode.
	 */
	private ArrayList<Location> featuredArray = new ArrayList<>();
	private ListViewAdapter listViewAdapter;
	private SurveyItem surveyItem;
	/**
	 * True only when the arguments carry a survey item.
	 */
	private boolean isSurveyQuestion;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 */
	public static LocationsFragment newInstance(Section section, boolean ignorePageUpdates)
	{
		return newInstance(section, ignorePageUpdates, null);
	}
	/**
	 * The `surveyItem` key is written only for a non-null item, so its presence is what switches
	 * the fragment into survey mode.
	 */
	public static LocationsFragment newInstance(Section section, boolean ignorePageUpdates, SurveyItem surveyItem)
	{
		LocationsFragment fragment = new LocationsFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		if(surveyItem != null)
		{
			args.putSerializable("surveyItem", surveyItem);
		}
		fragment.setArguments(args);
		return fragment;
	}
	public LocationsFragment()
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if(args != null)
		{
			try
			{
				// A missing or non-castable entry leaves the fragment in normal location mode.
				Object object = args.getSerializable("surveyItem");
				if(object != null)
				{
					surveyItem = (SurveyItem) object;
					isSurveyQuestion = true;
				}
			}
			catch(Exception e)
			{

			}
		}
		View view = inflater.inflate(R.layout.locations_fragment, container, false);
		ListView locationsListView = (ListView) view.findViewById(R.id.locationsListView);
		// The adapter must exist before `performSearch` runs, because that method ends by
		// notifying it.
		listViewAdapter = new ListViewAdapter();
		locationsListView.setAdapter(listViewAdapter);

		featuredArray = new ArrayList<>();
		// In survey mode featured locations are not split out; `performSearch` lists them among
		// the ordinary sorted rows.
		if(!isSurveyQuestion)
		{
			for(Location location : getBusiness().locations)
			{
				if(location.section_id.equalsIgnoreCase(currentSection.theId) && location.isFeatured)
				{
					featuredArray.add(location);
				}
			}
			// Seeding from `nanoTime` gives a different featured order each time the view is
			// created.
			Collections.shuffle(featuredArray, new Random(System.nanoTime()));
		}
		performSearch(view);

		if(isSurveyQuestion)
		{
			setupPage("Choose", "Choose", false, false);
		}
		else
		{
			setupPage(currentSection.name, currentSection.theId, false, true);
		}

		// With exactly one row there is nothing to choose, so that location's detail page opens at
		// once.
		if(activeArray.size() == 1)
		{
			openLocation(getActivity(), getBusiness(), activeArray.get(0), currentSection, false);
		}

		EditText searchEditText = (EditText) view.findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				performSearch(getView());
			}
		});
		searchEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				//If the keyevent is a key-down event on the "enter" button
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					//Perform action on key press
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		view.findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				EditText searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
				searchEditText.setText("");
				performSearch(getView());
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		});

		searchEditText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);

		return view;
	}
	/**
	 * Reads the search box of the given view, so callers pass `getView()` after creation. Matching
	 * is a case-insensitive substring test on the name, both sides lower-cased with `Locale.US`.
	 * If the business has no locations, `activeArray` stays empty and the adapter is not notified.
	 */
	public void performSearch(View view)
	{
		activeArray = new ArrayList<>();
		if(getBusiness().locations != null)
		{
			String filterText = ((TextView)view.findViewById(R.id.searchEditText)).getText().toString().toLowerCase(Locale.US);

			//First populate the array
			if(filterText.length() > 0)
			{
				view.findViewById(R.id.clearButton).setVisibility(View.VISIBLE);
				for(Location location : getBusiness().locations)
				{
					if(location.section_id.equalsIgnoreCase(currentSection.theId))
					{
						if(location.name.toLowerCase(Locale.US).contains(filterText))
						{
							// Featured locations are skipped here in normal mode because they are
							// added to the front afterwards; leaving this out would list them
							// twice.
							if(!location.isFeatured || isSurveyQuestion)
							{
								activeArray.add(location);
							}
						}
					}
				}
			}
			else
			{
				view.findViewById(R.id.clearButton).setVisibility(View.INVISIBLE);
				for(Location location : getBusiness().locations)
				{
					if(location.section_id.equalsIgnoreCase(currentSection.theId))
					{
						if(!location.isFeatured || isSurveyQuestion)
						{
							activeArray.add(location);
						}
					}
				}
			}
			//Then sort the array
			if(currentSection.orderByPosition)
			{
				// Sorts ascending by `position` when the section asks for manual order, otherwise
				// by name with case-sensitive `compareTo`.
				Collections.sort(activeArray, (s, t1) -> (s.position - t1.position));
			}
			else
			{
				Collections.sort(activeArray, (s, t1) -> s.name.compareTo(t1.name));
			}
			//Then add the sticky items to the beginning
			if(filterText.length() > 0)
			{
				for(Location location : featuredArray)
				{
					if(location.name.toLowerCase(Locale.US).contains(filterText))
					{
						activeArray.add(0, location);
					}
				}
			}
			else
			{
				// Inserting each at index 0 reverses the shuffled order: featured [A, B] gives [B,
				// A, then the sorted rows].
				for(Location location : featuredArray)
				{
					activeArray.add(0, location);
				}
			}
			listViewAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Builds the tabs for one location's detail page. Info is always first; Documents, Events and
	 * Offers follow, each only when it has content. With `isOpenedFromLandingPage` the page is
	 * pushed through `UniversalMethods`; otherwise it goes through `MainFragmentActivity`, so the
	 * activity must be one.
	 */
	public static void openLocation(FragmentActivity fragmentActivity, Business business, Location location, Section section, boolean isOpenedFromLandingPage)
	{
		ArrayList<String> scrollingTitles = new ArrayList<>();
		ArrayList<CustomFragment> scrollingFragments = new ArrayList<>();
		scrollingTitles.add("Info");
		scrollingFragments.add(LocationFragment.newInstance(section, true, location));

		if(location.documentArray.size() > 0)
		{
			scrollingTitles.add("Documents");
			DocumentsFragment documentsFragment = DocumentsFragment.newInstance(section, true, null, location, null, null, null);
			documentsFragment.isUsingScrollingTitle = true;
			scrollingFragments.add(documentsFragment);
		}

		// An event or offer tab needs at least one listed id that matches, ignoring case, an item
		// the business actually has. The nested loops stop at the first match.
		if(location.eventArray.size() > 0)
		{
			boolean hasEvents = false;
			for(String eventId : location.eventArray)
			{
				for(EventItem eventItem : business.eventItems)
				{
					if(eventItem.theId.equalsIgnoreCase(eventId))
					{
						hasEvents = true;
						break;
					}
				}
				if(hasEvents)
				{
					break;
				}
			}
			if(hasEvents)
			{
				scrollingTitles.add("Events");
				EventsFragment eventsFragment = EventsFragment.newInstance(section, true, null, null, location);
				eventsFragment.isUsingScrollingTitle = true;
				scrollingFragments.add(eventsFragment);
			}
		}

		if(location.offerArray.size() > 0)
		{
			boolean hasOffers = false;
			for(String offerId : location.offerArray)
			{
				for(Offer offer : business.offerArray)
				{
					if(offer.theId.equalsIgnoreCase(offerId))
					{
						hasOffers = true;
						break;
					}
				}
				if(hasOffers)
				{
					break;
				}
			}
			if(hasOffers)
			{
				scrollingTitles.add("Offers");
				OffersFragment offersFragment = OffersFragment.newInstance(section, true, null, location);
				offersFragment.isUsingScrollingTitle = true;
				scrollingFragments.add(offersFragment);
			}
		}

		// Titles and fragments are added in pairs, so index i of each list describes the same tab.
		ScrollingCategoryFragment fragment = ScrollingCategoryFragment.newInstance(section, isOpenedFromLandingPage, location.name, scrollingTitles, new ArrayList<CustomFragment>(scrollingFragments));
		if(isOpenedFromLandingPage)
		{
			UniversalMethods.pushToFragment(fragmentActivity, fragment);
		}
		else
		{
			((MainFragmentActivity)fragmentActivity).pushToFragment(fragment);
		}
	}
	public class ListViewAdapter extends BaseAdapter implements Serializable
	{
		private static final long serialVersionUID = 1881905192017534515L;

		@Override
		public int getCount()
		{
			if(activeArray == null)
				return 0;
			return activeArray.size();
		}

		@Override
		public Object getItem(int i)
		{
			// The adapter ignores `getItem`; `getView` reads `activeArray` directly.
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			// Fonts, divider colour and the featured-icon tint are applied only when a row is
			// first inflated. Everything that depends on the location is set below on each bind,
			// because rows are recycled.
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.location_item, parent, false);

				TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
				TextView cityTextView = (TextView) view.findViewById(R.id.cityTextView);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), nameTextView);
				UniversalMethods.setCustomFontAvenir(getActivity(), cityTextView);
				view.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);
				if(featuredArray.size() > 0)
				{
					((ImageView)view.findViewById(R.id.featuredIcon)).setColorFilter(getBusiness().primaryColor);
				}
				else
				{
					// With no featured locations the name colour is set once here and never reset
					// per row.
					nameTextView.setTextColor(getBusiness().primaryColor);
				}
			}

			ReusedImageView logoImageView = (ReusedImageView) view.findViewById(R.id.logoImageView);
			TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
			TextView cityTextView = (TextView) view.findViewById(R.id.cityTextView);
			TextView saleTextView = (TextView) view.findViewById(R.id.saleTextView);
			ImageView saleImageView = (ImageView) view.findViewById(R.id.saleImageView);

			final Location location = activeArray.get(position);

			if(location.logo != null && location.logo.length() > 0)
			{
				logoImageView.setVisibility(View.VISIBLE);
				logoImageView.setImageWithName(location.logo);
			}
			else
			{
				logoImageView.setVisibility(View.GONE);
			}

			// When featured rows exist, the name colour and icon are set on every bind, so a
			// recycled featured row does not keep its highlight.
			if(featuredArray.size() > 0)
			{
				if(location.isFeatured)
				{
					nameTextView.setTextColor(getBusiness().primaryColor);
					view.findViewById(R.id.featuredIcon).setVisibility(View.VISIBLE);
				}
				else
				{
					nameTextView.setTextColor(Color.BLACK);
					view.findViewById(R.id.featuredIcon).setVisibility(View.GONE);
				}
			}

			nameTextView.setText(location.name);
			cityTextView.setText(location.city);
			// City and state join as "City, ST". A state alone replaces the city text; a city
			// alone stays as set just above.
			if(location.city != null && location.city.length() > 0 && location.state != null && location.state.length() > 0)
			{
				cityTextView.setText(location.city + ", " + location.state);
			}
			else if(location.state != null && location.state.length() > 0)
			{
				cityTextView.setText(location.state);
			}

			if(location.saleText != null && location.saleText.length() > 0)
			{
				saleImageView.setVisibility(View.VISIBLE);
				saleTextView.setVisibility(View.VISIBLE);
				saleTextView.setText(location.saleText);
			}
			else
			{
				saleImageView.setVisibility(View.GONE);
				saleTextView.setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if(isSurveyQuestion)
					{
						// The location id is read from `activeArray` when the dialog is confirmed,
						// not when the row was bound.
						UniversalMethods.showAlert(getActivity(), "Would you like to submit the survey with this selection?", false, false, (dialog, which) -> UniversalMethods.pushToFragment(getActivity(), SurveyItemFragment.newInstance(currentSection, false, surveyItem, false, activeArray.get(position).theId)), true);
					}
					else
					{
						Location selectedLocation = activeArray.get(position);
						// Locations marked to go to a site open their override URL in the browser
						// instead of the detail page.
						if(selectedLocation.shouldGoToSite)
						{
							UniversalMethods.openBrowser(getActivity(), selectedLocation.websiteOverride);
						}
						else
						{
							openLocation(getActivity(), getBusiness(), activeArray.get(position), currentSection, true);
						}
					}
				}
			});

			return view;
		}
	}
}
