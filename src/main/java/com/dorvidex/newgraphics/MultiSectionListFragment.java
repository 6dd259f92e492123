/*
 * Shows the sections linked from the current section, filtered by the stored login state, and
 * opens the one the user taps. onCreateView builds sectionsList by matching each id in
 * currentSection.multiSectionLinks against the business's sectionArray, then binds a ListView to
 * the inner adapter, which reads the same list by position. Tapping a row asks the activity to
 * push that section's screen. onResume asks the adapter to redraw, so rows always reflect the
 * current contents of sectionsList.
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
import com.dorvidex.models.Section;

import java.io.Serializable;
import java.util.ArrayList;

public class MultiSectionListFragment extends CustomFragment {

	private static final long serialVersionUID = -1438902610035846628L;
	private ListViewAdapter listViewAdapter;
	/**
	 * Sections shown in the list, in link order; rebuilt on every onCreateView and read live by
	 * the adapter.
	 */
	private ArrayList<Section> sectionsList = new ArrayList<Section>();
	
    /**
     * Stores the section and the page-update flag under "section" and "ignorePageUpdates" in the
     * arguments bundle, so the fragment can be recreated from them.
     */
    public static MultiSectionListFragment newInstance(Section section, boolean ignorePageUpdates) {
    	MultiSectionListFragment multiSectionListFragment = new MultiSectionListFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        multiSectionListFragment.setArguments(args);
        return multiSectionListFragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.multisectionlist_fragment, container, false);
		
		// currentSection must already be set here, since its name and id are read before the list
		// is built.
		setupPage(currentSection.name, currentSection.theId, false, true);
		
		sectionsList = new ArrayList<Section>();
		
		// The outer loop follows multiSectionLinks, so the list keeps link order rather than
		// sectionArray order. An id with no match adds nothing, and an id repeated in the links
		// adds its section twice.
		for (String idString : currentSection.multiSectionLinks) {
			for (Section theSection : getBusiness().sectionArray) {
				if (idString.equalsIgnoreCase(theSection.theId)) {
					// There are three cases by stored login. With a non-empty "loginID" and
					// "loginVisible" false, template "16" sections are skipped and other sections
					// fall through to the public-only check. With a login and "loginVisible" true,
					// every matched section is added. Example: login stored, loginVisible false,
					// template "3", privacy "private" gives skipped; the same section with
					// loginVisible true gives added.
					if (UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0
							&& !UniversalMethods.getStoredBoolForKey(getActivity(), "loginVisible")
							&& theSection.template_id.equalsIgnoreCase("16")) {
						// Stored login without loginVisible: skip template 16 sections
					}
					else if (UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0
							&& UniversalMethods.getStoredBoolForKey(getActivity(), "loginVisible")) {
						// Stored login with loginVisible: add the section regardless of privacy
						sectionsList.add(theSection);
					}
					else {
						// This is reached with no stored login, or with a login but loginVisible
						// false and a template other than 16. The privacy check is case-sensitive,
						// unlike the id and template checks.
						if (theSection.privacy.equals("public")) {
							// The section is public so add
							sectionsList.add(theSection);
						}
					}
					// Only the first section in sectionArray with a matching id is used for each
					// link.
					break;
				}
			}
		}
		
		ListView multiSectionsListView = (ListView)rootView.findViewById(R.id.multiSectionsListView);
		// The adapter is created after the list is filled and holds no copy, reading sectionsList
		// directly.
		listViewAdapter = new ListViewAdapter();
		multiSectionsListView.setAdapter(listViewAdapter);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		listViewAdapter.notifyDataSetChanged();
	}
    
    public class ListViewAdapter extends BaseAdapter implements Serializable {

		private static final long serialVersionUID = 1503282233308645672L;

		@Override
		public int getCount() {
			return (sectionsList == null) ? 0 : sectionsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound straight from sectionsList in getView, so nothing here relies on
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Font and colors are applied only when a row is first inflated; recycled rows keep
			// them, so only the title, icon and click listener are reset below.
			if (convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.multisection_item, parent, false);
				
				TextView itemTextView = (TextView)convertView.findViewById(R.id.titleTextView);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), itemTextView);
				itemTextView.setTextColor(getBusiness().primaryColor);
				
				View dividerLine = (View)convertView.findViewById(R.id.dividerLine);
				dividerLine.setBackgroundColor(getBusiness().dividerColor);
				
			}

			TextView titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
			ReusedImageView iconImageView = (ReusedImageView)convertView.findViewById(R.id.iconImageView);
			
			final Section section = sectionsList.get(position);
			
			titleTextView.setText(section.name);
			
			// showIcon "yes" uses the business dock icon. Otherwise the section's image pack dock
			// image is used if present. Failing both, a transparent image clears any icon left
			// from a recycled row.
			if (section.showIcon.equalsIgnoreCase("yes")) {
				iconImageView.setImageWithName(getBusiness().dockIcon, -1, false);
			}
			else if (section.imagePack != null) {
				iconImageView.setImageWithName(section.imagePack.dockImage, -1, false);
			}
			else {
				iconImageView.setLocalImage(android.R.color.transparent);
			}
			
			// The listener is replaced on every bind and captures this position's section, so a
			// recycled row opens the section it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Open the selected section
					((MainFragmentActivity) getActivity()).pushToSectionFragment(section, "keepStack");
				}
			});
			
			return convertView;
		}
    }
}
