/*
 * Shows the current business group's conferences as a list, with an optional header picture, and
 * refreshes that list from the network. onResume reloads the group through the host activity,
 * rebinds the top buttons through setTopLeftButton, and calls refreshBusinessListPreviewData,
 * which throttles requests using a stored per-group timestamp. The reply arrives in
 * databaseResponse, which caches it to a private file and records the refresh time. It then loads
 * the reply into the activity's business group on the UI thread and redraws the list.
 * ListViewAdapter reads rows straight from getBusinessGroup().previewBusinessesArray, so changes
 * to that group show after notifyDataSetChanged.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.Section;
import com.dorvidex.models.Tutorial;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Map;

import timber.log.Timber;

public class ConferencesFragment extends CustomFragment implements DatabaseConnector.NetworkOperator {

	/**
	 * Created in onCreateView and notified after each successful refresh; it holds no rows of its
	 * own.
	 */
	private ListViewAdapter listViewAdapter;
	/**
	 * List header inflated in onCreateView; it starts hidden and is shown only when the group has
	 * a non-empty picture.
	 */
	private View headerView;
	public ConferencesFragment() {
		// Required empty public constructor
	}

	private static final long serialVersionUID = -1059978459291364678L;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ConferencesFragment.
	 */
	public static ConferencesFragment newInstance(Section currentSection, boolean ignorePageUpdates) {
		ConferencesFragment fragment = new ConferencesFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", currentSection);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Counts taps on the top-left button while login is not required. The top-right button toggles
	 * developer mode when this is exactly 5 and resets it to 0 on every tap; onResume also resets
	 * it.
	 */
	private int developerModeCount = 0;

	/**
	 * Sets the title bar for the current login state and wires both top buttons. It runs again
	 * after logout and after each refresh, so labels follow the stored state. A null view returns
	 * before any listener or header change.
	 */
	public void setTopLeftButton(View view) {

		if (view == null) {
			return;
		} else {


			// When the group requires login, the left button reads Logout if a non-empty global
			// login ID is stored, otherwise Login.
			if (getBusinessGroup().requireAppLogin) {

				if (UniversalMethods.getStoredStringForKey(getActivity(), "loginGlobalID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginGlobalID").length() > 0) {

					setupPage(getBusinessGroup() != null ? getBusinessGroup().name : "Conferences", null, false, true, false, false, "Logout", "Refresh");

					getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{

							// Clearing the stored ID and re-running this method flips the button
							// to Login at once.
							UniversalMethods.removeString(getActivity(), "loginGlobalID");
							setTopLeftButton(getView());
						}
					});

				} else {

					setupPage(getBusinessGroup() != null ? getBusinessGroup().name : "Conferences", null, false, true, false, false, "Login", "Refresh");

					getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{

							String msg = "You must login or sign up in order to proceed.";

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

							// The Sign Up button is added only when the group allows sign-up;
							// otherwise the message drops the sign-up wording.
							if (getBusinessGroup().allowSignUp) {

								builder.setPositiveButton("Sign Up",
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												SignUpFragment fragment = SignUpFragment.newInstance(currentSection, false);
												fragment.isGlobalAccount = true;
												UniversalMethods.pushToFragment(getActivity(), fragment);
											}
										});

							} else {
								msg = "You must login in order to proceed.";
							}

							builder.setMessage(msg).setCancelable(
									false).setNeutralButton("Login",
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											LoginFragment fragment = LoginFragment.newInstance(currentSection, false, null);
											fragment.isGlobalAccount = true;
											UniversalMethods.pushToFragment(getActivity(), fragment);
										}
									}).setNegativeButton("Cancel",
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
										}
									});
							AlertDialog alert = builder.create();

							alert.show();

						}

					});

				}

			} else {

				// The left label is whitespace only, so the button shows no text; its taps only
				// count toward developer mode.
				setupPage(getBusinessGroup() != null ? getBusinessGroup().name : "Conferences", null, false, true, false, false, "    ", "Refresh");

				getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						developerModeCount++;
					}
				});
			}


			getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// Five taps on the left button followed by a tap here toggles the stored
					// developerMode flag; any other count, such as 4 or 6, does not. The count
					// resets either way, and the refresh below runs when online.
					if (developerModeCount == 5) {
						if (UniversalMethods.getStoredBoolForKey(getActivity(), "developerMode")) {
							UniversalMethods.removeString(getActivity(), "developerMode");
							UniversalMethods.showAlert(getActivity(), "Disabled");

						} else {
							UniversalMethods.storeBoolForKey(getActivity(), true, "developerMode");
							UniversalMethods.showAlert(getActivity(), "Enabled");
						}

					}

					developerModeCount = 0;

					// A forced refresh bypasses the time throttle; the refreshing view shown here
					// is hidden in databaseResponse's finally block.
					if (UniversalMethods.isConnectedToInternet(getActivity(), true)) {
						((MainFragmentActivity) getActivity()).showRefreshingView();
						refreshBusinessListPreviewData(true);
					}

				}

			});

		}

		((MainFragmentActivity) getActivity()).showHideTopMenuButton(false);

		// Header visibility follows the group picture. Any exception, such as one from a null
		// group, is ignored and leaves the header as it was.
		try {
			if ((getBusinessGroup().picture != null && getBusinessGroup().picture.length() > 0)) {

				headerView.setVisibility(View.VISIBLE);
				((ReusedImageView) headerView.findViewById(R.id.headerImageView)).setImageWithName(getBusinessGroup().picture);
			} else {
				headerView.setVisibility(View.GONE);
			}

		} catch (Exception e) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.conferences_fragment, container, false);

		ListView conferencesListView = (ListView) v.findViewById(R.id.conferencesListView);

		// Inflated against the list for layout params but not attached; it is added before
		// setAdapter so the list includes it.
		headerView = inflater.inflate(R.layout.conference_header, conferencesListView, false);

		conferencesListView.addHeaderView(headerView);

		headerView.setVisibility(View.GONE);

		listViewAdapter = new ListViewAdapter();
		conferencesListView.setAdapter(listViewAdapter);

		return v;

	}

	@Override
	public void onResume() {
		super.onResume();

		((MainFragmentActivity) getActivity()).loadBusinessGroup();

		developerModeCount = 0;

		setTopLeftButton(getView());

		try {
			((MainFragmentActivity) getActivity()).findViewById(R.id.topMenu).setBackgroundColor(Color.GRAY);
		} catch (Exception e) {


		}

		// Not forced, so it fetches only when the throttle period has passed.
		if (UniversalMethods.isConnectedToInternet(getActivity(), true)) {
			refreshBusinessListPreviewData(false);
		}

		if (getBusinessGroup() != null) {
			Tutorial.checkShowTutorials(getActivity(), getBusinessGroup().tutorials, null, "businessList");
		}
	}

	/**
	 * Starts a fetch of the group's business preview list unless a recent one happened. With
	 * forceRefresh, or a refresh period of 0 or less, the check is skipped. Otherwise the stored
	 * timestamp in seconds is compared: last 1000, now 1200 and period 300 give a difference of
	 * 200 < 300, so it returns without fetching. An empty stored value, or any exception while
	 * reading or parsing it, falls through to a fetch.
	 */
	public void refreshBusinessListPreviewData(boolean forceRefresh) {

		try {

			if (forceRefresh || UniversalMethods.getRefreshPeriod() <= 0) {

			} else {

				String lastRefreshString = UniversalMethods.getStoredStringForKey(getActivity(), "LastBusinessGroupDataRefresh:" + DatabaseConnector.BusinessGroupId);

				if (lastRefreshString.length() > 0) {
					long lastRefresh = Long.parseLong(lastRefreshString);
					long currTime = System.currentTimeMillis() / 1000;

					long timeDiff = currTime - lastRefresh;

					Timber.w("REFRESH COMPARE: " + lastRefresh + " AND " + UniversalMethods.getRefreshPeriod() + " AND " + currTime + " AND DIF " + timeDiff);

					if (timeDiff < UniversalMethods.getRefreshPeriod()) {
						Timber.w("DONT REFRESH GROUP: " + DatabaseConnector.BusinessGroupId);

						return;

					}

				}

			}
		} catch (Exception e) {

		}

		Timber.w("DO REFRESH GROUP: " + DatabaseConnector.BusinessGroupId);


		// The result comes back later in databaseResponse, because this fragment is passed as the
		// NetworkOperator.
		new DatabaseConnector(DatabaseConnector.getBusinessListPreviewData, this, getActivity()).execute();

	}

	@Override
	public void databaseResponse(final String operation, final String response) {
		// Only the preview-data operation is handled; replies for other operations are ignored.
		if (operation.equalsIgnoreCase(DatabaseConnector.getBusinessListPreviewData)) {
			// File writing and JSON parsing run off the UI thread; view updates are posted back
			// with runOnUiThread.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {

					FileOutputStream outputStream = null;

					try {
						// The cache file is named per group ID, and MODE_PRIVATE replaces any
						// earlier content.
						outputStream = getActivity().openFileOutput("businessListPreviewData" + DatabaseConnector.BusinessGroupId, Activity.MODE_PRIVATE);
						outputStream.write(response.getBytes());
						outputStream.flush();

						// The timestamp is in seconds, matching the comparison in
						// refreshBusinessListPreviewData. It is stored before the JSON is parsed,
						// so a reply that fails to parse still counts as a refresh.
						String timestamp = "" + (System.currentTimeMillis() / 1000);

						UniversalMethods.storeStringForKey(getActivity(), timestamp, "LastBusinessGroupDataRefresh:" + DatabaseConnector.BusinessGroupId);

						final JsonObject responseObject = new JsonParser().parse(response).getAsJsonObject();

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((MainFragmentActivity) getActivity()).businessGroup.loadWithJSON(getActivity(), responseObject);

								// Rebinding the buttons picks up the new group name and header
								// picture; the adapter then re-reads previewBusinessesArray.
								setTopLeftButton(getView());

								listViewAdapter.notifyDataSetChanged();

								if (getBusinessGroup() != null) {
									Tutorial.checkShowTutorials(getActivity(), getBusinessGroup().tutorials, null, "businessList");
								}
							}
						});

					} catch (final Exception exception) {

						// Any failure with the file, the parse or a detached activity is only
						// logged, and the list keeps its previous data.
						Timber.d(exception, "FAIL SAVE 2");
					} finally {

						// Runs on both success and failure, so the refreshing view is dismissed
						// whenever the fragment is still attached.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((MainFragmentActivity) getActivity()).hideRefreshingView();
								}
							});
						}

						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (Exception e) {

							}
						}
					}

				}
			});
		}

	}

	/**
	 * Rows come straight from the current business group; getItem returns null and item IDs are
	 * positions.
	 */
	public class ListViewAdapter extends BaseAdapter implements Serializable {

		private static final long serialVersionUID = 9207142772743127408L;

		@Override
		public int getCount() {

			// With no group loaded yet, the list is empty.
			if (getBusinessGroup() != null) {
				return getBusinessGroup().previewBusinessesArray.size();
			}

			return 0;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is never reused, so each row's
			// visibility state starts from the layout.
			convertView = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.conference_item, parent, false);

			final Business currBusiness = getBusinessGroup().previewBusinessesArray.get(position);

			// A null map means the business has no event dates; otherwise its "start" and "end"
			// entries are shown.
			Map<String, String> datePair = currBusiness.getEarliestAndLatestEvent(getBusinessGroup());

			if (datePair == null) {
				//hide the date holder if no dates
				LinearLayout dateHolderLayout = (LinearLayout) convertView.findViewById(R.id.dateHolderLayout);
				dateHolderLayout.setVisibility(View.GONE);

			} else {
				LinearLayout dateHolderLayout = (LinearLayout) convertView.findViewById(R.id.dateHolderLayout);

				if (currBusiness.hideConferenceDate) {
					dateHolderLayout.setVisibility(View.GONE);
				} else {
					dateHolderLayout.setVisibility(View.VISIBLE);


					TextView date1TextView = (TextView) convertView.findViewById(R.id.date1TextView);
					TextView date2TextView = (TextView) convertView.findViewById(R.id.date2TextView);
					TextView untilTextView = (TextView) convertView.findViewById(R.id.untilTextView);

					date1TextView.setText(datePair.get("start"));
					date2TextView.setText(datePair.get("end"));

					// When the end date is missing or equals the start ignoring case, only one
					// date shows. For example, start "May 4" and end "may 4" hide the second date
					// and the until label.
					if (date1TextView.getText() != null && (date2TextView.getText() == null || date2TextView.getText().toString().equalsIgnoreCase(date1TextView.getText().toString()))) {
						date2TextView.setVisibility(View.GONE);
						untilTextView.setVisibility(View.GONE);
					} else {
						date2TextView.setVisibility(View.VISIBLE);
						untilTextView.setVisibility(View.VISIBLE);
					}

					date1TextView.setTextColor(currBusiness.secondaryColor);
					date2TextView.setTextColor(currBusiness.secondaryColor);
				}
			}

			TextView businessNameTextView = (TextView) convertView.findViewById(R.id.businessNameTextView);
			businessNameTextView.setText(currBusiness.name);

			// When the group sets it, the group-wide text color replaces each business's primary
			// color.
			if (getBusinessGroup().shouldOverrideBusinessColors) {
				businessNameTextView.setTextColor(getBusinessGroup().businessTextColor);
			} else {
				businessNameTextView.setTextColor(currBusiness.primaryColor);
			}

			TextView cityStateTextView = (TextView) convertView.findViewById(R.id.cityStateTextView);

			// City and state are joined with ", " when both exist, as in "Austin, TX"; with only
			// one, that value shows alone. With neither, or when the group turns this off, the
			// line is hidden.
			if (getBusinessGroup().shouldShowCityState && (currBusiness.contactCity.length() > 0 || currBusiness.contactState.length() > 0)) {
				String cityAndState = null;

				if (currBusiness.contactCity.length() > 0 && currBusiness.contactState.length() > 0) {
					cityAndState = currBusiness.contactCity + ", " + currBusiness.contactState;
				} else if (currBusiness.contactCity.length() > 0) {
					cityAndState = currBusiness.contactCity;
				} else {
					cityAndState = currBusiness.contactState;
				}

				cityStateTextView.setVisibility(View.VISIBLE);

				cityStateTextView.setText(cityAndState);
				cityStateTextView.setTextColor(currBusiness.primaryColor);

			} else {
				cityStateTextView.setVisibility(View.GONE);
			}

			ReusedImageView conferenceImageView = (ReusedImageView) convertView.findViewById(R.id.conferenceImageView);

			// The image hides when the business has no small conference photo name.
			if (currBusiness.conferencePhotoSmall.length() > 0) {
				conferenceImageView.setVisibility(View.VISIBLE);
				conferenceImageView.setImageWithName(currBusiness.conferencePhotoSmall);
			} else {
				conferenceImageView.setVisibility(View.GONE);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainFragmentActivity) getActivity()).hideRefreshingView();
					ConferenceDetailFragment fragment = ConferenceDetailFragment.newInstance(currBusiness);
					UniversalMethods.pushToFragment(getActivity(), fragment);
				}
			});

			return convertView;
		}

	}

}
