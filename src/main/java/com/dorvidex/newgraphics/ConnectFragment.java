/*
 * Shows the current business's contact page: a list header with address, phone, a message-us entry
 * and fixed website and social links, followed by rows of custom social links. onCreateView sets
 * the page title from the section and fills the header through loadPage before attaching it. It
 * then installs ListViewAdapter, which reads getBusiness().customSocialMedia on each call. Shown
 * links open in a browser through UniversalMethods.openBrowser, while message-us pushes a contact
 * screen chosen by the business ID.
 */
package com.dorvidex.newgraphics;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.CustomSocialMedia;
import com.dorvidex.models.Section;

public class ConnectFragment extends CustomFragment {

	public ConnectFragment() {
		// Required empty public constructor
	}

	private static final long serialVersionUID = 78040899450436675L;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ConnectFragment.
	 */
	public static ConnectFragment newInstance(Section currentSection, boolean ignorePageUpdates) {
		ConnectFragment fragment = new ConnectFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", currentSection);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.connect_fragment, container, false);

		setupPage(currentSection.name, currentSection.theId, false, true);
		
		ListView connectListView = (ListView) v.findViewById(R.id.connectListView);
		
		View header = inflater.inflate(R.layout.connect_header, connectListView, false);
		
		// The header is filled before it is added, so its visibility and listeners are set before
		// the list first draws.
		loadPage(header);
		
		connectListView.addHeaderView(header);
		
		connectListView.setAdapter(new ListViewAdapter());

		return v;

	}

	public class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count follows the business's custom social list at call time.
			return getBusiness().customSocialMedia.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Color and font are applied only when a row is first inflated. Recycled rows keep
			// them, and only the text, icon and click target are rebound.
			if (convertView == null) {
				convertView = ((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connect_item, parent, false);	

				TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				titleTextView.setTextColor(Color.rgb(176, 176, 176));
				UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);
			}

			TextView titleTV = (TextView) convertView.findViewById(R.id.titleTextView);

			final CustomSocialMedia customSocialMedia = getBusiness().customSocialMedia.get(position);

			titleTV.setText(customSocialMedia.title);

			// An empty icon name sets a transparent image, so a recycled row does not keep the
			// previous row's icon.
			if (customSocialMedia.icon.length() > 0) {
				ReusedImageView iconIV = (ReusedImageView) convertView.findViewById(R.id.iconImageView);
				iconIV.setImageWithName(customSocialMedia.icon);
			} else {
				((ReusedImageView) convertView.findViewById(R.id.iconImageView)).setLocalImage(android.R.color.transparent);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UniversalMethods.openBrowser(getActivity(), customSocialMedia.url);
				}
			});

			return convertView;
		}

	}

	/**
	 * Fills the header for the current business. Link and address fields are read with length()
	 * directly, so missing values are expected as empty strings rather than null; only
	 * contactPhone is null-checked.
	 */
	public void loadPage(View contentView) {
		TextView messageUsWordTextView = (TextView) contentView.findViewById(R.id.messageUsWordTextView);
		TextView websiteWordTextView = (TextView) contentView.findViewById(R.id.websiteWordTextView);
		TextView visitWordTextView = (TextView) contentView.findViewById(R.id.visitWordTextView);
		TextView addressWordTitleTextView = (TextView) contentView.findViewById(R.id.addressWordTitleTextView);
		TextView address1TextView = (TextView) contentView.findViewById(R.id.address1TextView);
		TextView address2TextView = (TextView) contentView.findViewById(R.id.address2TextView);
		TextView cityStateZipTextView = (TextView) contentView.findViewById(R.id.cityStateZipTextView);
		TextView phoneWordTextView = (TextView) contentView.findViewById(R.id.phoneWordTextView);
		TextView phoneTextView = (TextView) contentView.findViewById(R.id.phoneTextView);

		messageUsWordTextView.setTextColor(getBusiness().primaryColor);
		websiteWordTextView.setTextColor(getBusiness().primaryColor);
		
		// The website label takes the name of the first template "11" section with no website set.
		// If no section matches, the layout's own label stays.
		for (Section currSection : getBusiness().sectionArray) {
			if (currSection.template_id.equals("11")) {

				if (currSection.website == null || currSection.website.equals("")) {

					websiteWordTextView.setText(currSection.name);

					break;

				}
			}
		}
		
		// The address block shows if any of the five fields is non-empty. The third line always
		// uses the pattern "City, State Zip", as in "Austin, TX 78701".
		if (getBusiness().contactAddress1.length() > 0 || getBusiness().contactAddress2.length() > 0 || getBusiness().contactCity.length() > 0 || getBusiness().contactState.length() > 0 || getBusiness().contactZip.length() > 0) {
			
			addressWordTitleTextView.setTextColor(this.getBusiness().primaryColor);
			address1TextView.setText(getBusiness().contactAddress1);

			// An empty second address line is hidden rather than shown blank.
			if (getBusiness().contactAddress2.length() > 0)
				address2TextView.setText(getBusiness().contactAddress2);
			else
				address2TextView.setVisibility(View.GONE);

			
			cityStateZipTextView.setText(getBusiness().contactCity + ", " + getBusiness().contactState + " " + getBusiness().contactZip);

		} else {
			contentView.findViewById(R.id.addressHolderLayout).setVisibility(View.GONE);
			contentView.findViewById(R.id.addressWordTitleTextView).setVisibility(View.GONE);
		}

		// The phone row shows only for a non-null, non-empty number.
		if (getBusiness().contactPhone != null && getBusiness().contactPhone.length() > 0) {

			phoneTextView.setText(getBusiness().contactPhone);

			contentView.findViewById(R.id.phoneHolder).setVisibility(View.VISIBLE);
		} else {
			contentView.findViewById(R.id.phoneHolder).setVisibility(View.GONE);
		}


		// Message-us opens OOTBContactFragment only when the global business ID is "1", and
		// ContactFragment otherwise; the loop below may set the same listener again.
		contentView.findViewById(R.id.messageUsHolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DatabaseConnector.BusinessId.equalsIgnoreCase("1")) {
					UniversalMethods.pushToFragment(getActivity(), OOTBContactFragment.newInstance(currentSection, false));
				} else {
					UniversalMethods.pushToFragment(getActivity(), ContactFragment.newInstance(currentSection, false));
				}
			}
		});

		UniversalMethods.setCustomFontAvenir(getActivity(), phoneTextView, address1TextView, address2TextView, cityStateZipTextView);
		UniversalMethods.setCustomFontTrebuchet(getActivity(), addressWordTitleTextView, messageUsWordTextView, websiteWordTextView, visitWordTextView);

		
		// enabledArray and holderArray are parallel: link i decides whether holder i is shown and
		// what it opens, so both must keep the same order and a length of 13.
		String[] enabledArray = new String[13];
		final String messageUsLink;
		final String websiteLink;
		final String facebookLink;
		final String twitterLink;
		final String linkedInLink;
		final String googlePlusLink;
		final String youtubeLink;
		final String pinterestLink;
		final String urbanspoonLink;
		final String vimeoLink;
		final String yelpLink;
		final String tripadvisorLink;
		final String podcastLink;
		
		messageUsLink = getBusiness().contactEmail;
		websiteLink = getBusiness().website;
		facebookLink = getBusiness().facebook;
		twitterLink = getBusiness().twitter;
		linkedInLink = getBusiness().linkedin;
		googlePlusLink = getBusiness().googleplus;
		youtubeLink = getBusiness().youtube;
		pinterestLink = getBusiness().pinterest;
		urbanspoonLink = getBusiness().urbanspoon;
		vimeoLink = getBusiness().vimeo;
		yelpLink = getBusiness().yelp;
		tripadvisorLink = getBusiness().tripadvisor;
		podcastLink = getBusiness().podcasts;
		
		enabledArray[0] = messageUsLink;
		enabledArray[1] = websiteLink;
		enabledArray[2] = facebookLink;
		enabledArray[3] = twitterLink;
		enabledArray[4] = linkedInLink;
		enabledArray[5] = googlePlusLink;
		enabledArray[6] = youtubeLink;
		enabledArray[7] = pinterestLink;
		enabledArray[8] = urbanspoonLink;
		enabledArray[9] = vimeoLink;
		enabledArray[10] = yelpLink;		
		enabledArray[11] = tripadvisorLink;
		enabledArray[12] = podcastLink;
		
		View[] holderArray = new View[13];
		holderArray[0] = contentView.findViewById(R.id.messageUsHolder);
		holderArray[1] = contentView.findViewById(R.id.webHolder);
		holderArray[2] = contentView.findViewById(R.id.facebookHolder);
		holderArray[3] = contentView.findViewById(R.id.twitterHolder);
		holderArray[4] = contentView.findViewById(R.id.linkedInHolder);
		holderArray[5] = contentView.findViewById(R.id.googlePlusHolder);
		holderArray[6] = contentView.findViewById(R.id.youtubeHolder);
		holderArray[7] = contentView.findViewById(R.id.pinterestHolder);
		holderArray[8] = contentView.findViewById(R.id.urbanspoonHolder);
		holderArray[9] = contentView.findViewById(R.id.vimeoHolder);
		holderArray[10] = contentView.findViewById(R.id.yelpHolder);
		holderArray[11] = contentView.findViewById(R.id.tripAdvisorHolder);
		holderArray[12] = contentView.findViewById(R.id.podcastsHolder);

		Boolean hasLink = false;

		for (int i = 0; i < enabledArray.length; i++)
		{
			// An empty link hides its holder, and a non-empty one gets a listener. Index 0, the
			// email, opens the contact screen instead of the address itself; all other indexes
			// open currLink in a browser.
			if (enabledArray[i].length() > 0)
			{
				// Only social links at indexes 2 and up count toward hasLink, so email and website
				// alone leave the visit label hidden.
				if (i > 1) {
					hasLink = true;
				}
				
				// Copied into a final local so each listener captures its own link.
				final String currLink = enabledArray[i];

				if (i == 0) {
					holderArray[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (DatabaseConnector.BusinessId.equalsIgnoreCase("1")) {
								UniversalMethods.pushToFragment(getActivity(), OOTBContactFragment.newInstance(currentSection, false));
							} else {
								UniversalMethods.pushToFragment(getActivity(), ContactFragment.newInstance(currentSection, false));
							}
						}
					});
				} else {
					holderArray[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UniversalMethods.openBrowser(getActivity(), currLink);
						}
					});
				}


			}
			else
			{
				holderArray[i].setVisibility(View.GONE);
			}
		}

		if (!hasLink) {
			visitWordTextView.setVisibility(View.GONE);
		}
	}

}
