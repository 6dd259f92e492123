/*
 * Shows one finder location's details: its name, formatted phone, address and a swipeable pager of
 * the menu items it offers. onCreateView reads the location from the arguments set by newInstance
 * and resolves each menu item id through FinderLocation.getFilterMenuItemForId. It sorts the
 * matches by filterPosition, then builds one dot per item and a ViewPager whose adapter reads the
 * same list. A page-change listener keeps the highlighted dot and the title label in step with the
 * page shown. The label and each page image push a FinderObjectDetailsFragment for that item.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.FinderLocation;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Section;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FinderDetailsFragment extends CustomFragment {

	private static final long serialVersionUID = -1256825750550616099L;
	/**
	 * Assigned in onCreateView from the "finderLocation" argument and read again later by the call
	 * and map click handlers.
	 */
	private FinderLocation finderLocation;
	/**
	 * Resolved and sorted menu items shared by the label, dots, adapter and listener; entry i is
	 * both page i and dot i.
	 */
	ArrayList<MenuItem> menuArray;
	/**
	 * One dot per page, kept in the same index order as menuArray so onPageSelected can highlight
	 * by position.
	 */
	ArrayList<ReusedImageView> dotsArray;

	/**
	 * Creates the fragment with its section, page-update flag and finder
	 * location stored in the arguments.
	 */
	public static FinderDetailsFragment newInstance(Section section, boolean ignorePageUpdates, FinderLocation finderLocation) {
		FinderDetailsFragment f = new FinderDetailsFragment();
		Bundle b = new Bundle();
		b.putSerializable("section", section);
		b.putBoolean("ignorePageUpdates", ignorePageUpdates);
		b.putSerializable("finderLocation", finderLocation);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.finderdetails_fragment, container, false);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			try {
				Serializable i = bundle.getSerializable("finderLocation");
				if (i != null) {
					finderLocation = (FinderLocation) i;

				}
			} catch (Exception ex) {
			}
		}
		setupPage("Beer Finder", null, true, true, false, false, null, null);

		((TextView) v.findViewById(R.id.nameTextView)).setText(finderLocation.name);
		((TextView) v.findViewById(R.id.phoneTextView)).setText(UniversalMethods.stringToPhoneNumberFormat(finderLocation.phone));
		String zipcode = finderLocation.zip;
		// A nine-digit zip such as 123456789 becomes 12345-6789, the first five characters plus a
		// dash plus the last four; any other length is shown as stored.
		if (zipcode.length() == 9) {
			zipcode = zipcode.substring(0, zipcode.length() - 4) + "-" + zipcode.substring(zipcode.length() - 4, zipcode.length());
		}
		((TextView) v.findViewById(R.id.addressTextView)).setText(finderLocation.address + "\n" + finderLocation.city + ", " + finderLocation.state
				+ " " + zipcode);

		// get number of beers offered
		final TextView offeredTextView = (TextView) v.findViewById(R.id.offeredTextView);
		// Grab matching menu items
		menuArray = new ArrayList<MenuItem>();
		for (String menuItemID : finderLocation.menuItemIds) {
			// Ids that resolve to null are dropped, so only found items become pages, dots and
			// part of the count.
			MenuItem beerItem = FinderLocation.getFilterMenuItemForId(getBusiness(), menuItemID);
			if (beerItem != null) {
				menuArray.add(beerItem);
			}
		}
		// Orders pages by ascending filterPosition; Integer.compare avoids the overflow a
		// subtraction could hit.
		Collections.sort(menuArray, new Comparator<MenuItem>() {
			@Override
			public int compare(final MenuItem object1, final MenuItem object2) {
				return Integer.compare(object1.filterPosition, object2.filterPosition);
			}
		});
		final TextView beerLabel = (TextView) v.findViewById(R.id.beerLabel);
		// The pager opens on page 0, so the label is set up here for the first sorted item; with
		// no items it is blanked instead.
		if (menuArray.size() > 0) {
			MenuItem beerItem = menuArray.get(0);
			beerLabel.setText(beerItem.title);
			beerLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UniversalMethods.pushToFragment(
							getActivity(),
							FinderObjectDetailsFragment.newInstance(currentSection, false, menuArray
									.get(0)));
				}
			});
		} else {
			beerLabel.setText("");
		}
		// Counts resolved items only, so three ids with one unresolved shows "2 Beers Offered".
		offeredTextView.setText(menuArray.size() + " Beers Offered");

		v.findViewById(R.id.callButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalMethods.openPhoneIntent(getActivity(), finderLocation.phone);
			}
		});

		v.findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalMethods.openMapsIntent(getActivity(), finderLocation.name, null, null, finderLocation.address, finderLocation.city, finderLocation.state,
						finderLocation.zip);
			}
		});

		// The layout's own first dot is reused as dot 0 after clearing the holder, so the holder
		// ends with exactly menuArray.size() dots, or one dot when the list is empty.
		dotsArray = new ArrayList<ReusedImageView>();
		ReusedImageView iv = (ReusedImageView) v.findViewById(R.id.firstPageDot);
		dotsArray.add(iv);
		final LinearLayout pageControlHolder = (LinearLayout) v.findViewById(R.id.pageControlHolder);
		pageControlHolder.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not density-scaled.
		params.setMargins(5, 5, 5, 5);
		pageControlHolder.addView(iv, params);
		for (int i = 1; i < menuArray.size(); i++) {
			ReusedImageView pagerdot = new ReusedImageView(getActivity());
			pagerdot.setImageResource(R.drawable.small_gray_circle);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			pageControlHolder.addView(pagerdot, params);
			dotsArray.add(pagerdot);
		}

		ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(final int position) {
				// Highlights only the dot whose index equals the new page and grays every other.
				for (int i = 0; i < dotsArray.size(); i++) {
					ReusedImageView iv = dotsArray.get(i);
					if (position == i) {
						iv.setImageResource(R.drawable.small_highlighted_circle);
					} else {
						iv.setImageResource(R.drawable.small_gray_circle);
					}
				}
				//Set name
				beerLabel.setText(menuArray.get(position).title);
				// Replaces the label's listener so it opens the item on the page now selected;
				// position is captured as final for the callback.
				beerLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UniversalMethods.pushToFragment(
								getActivity(),
								FinderObjectDetailsFragment.newInstance(currentSection, false, menuArray
										.get(position)));
					}
				});
			}
		});
		// Asks the pager's parents not to intercept touch events so swipes reach the pager.
		viewPager.requestDisallowInterceptTouchEvent(true);

		return v;
	}

	/**
	 * Builds one image page per menuArray entry; each page's view doubles as the key object the
	 * pager tracks.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return menuArray.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Since instantiateItem returns the view itself, matching is a plain identity check.
			return view == ((ReusedImageView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ReusedImageView imageView = new ReusedImageView(getActivity());

			int padding_in_dp = 10;
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			// Converts 10dp to pixels: density 2.0 gives 20px, and 1.5 gives 15px, with the cast
			// truncating any fraction.
			int padding_in_px = (int) (scale * padding_in_dp);
			imageView.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);

			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Loads the item's picture by name, showing the menu placeholder image in its place
			// until it is available.
			imageView.setImageWithName(menuArray.get(position).picture, UniversalMethods.getMenuPlaceholderInt());

			((ViewPager) container).addView(imageView, 0);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UniversalMethods.pushToFragment(
							getActivity(),
							FinderObjectDetailsFragment.newInstance(currentSection, false, menuArray.get(position)));
				}
			});

			return imageView;
		}

		/**
		 * Removes the same view instantiateItem added, since the key object is that view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ReusedImageView) object);
		}
	}
}
