/*
 * Lists the surveys the user has not yet taken. With an event from the arguments it lists the
 * surveys linked to that event; without one, it lists every survey not flagged
 * hideFromMainSection. onCreateView restores the event, attaches a broadcast receiver, installs
 * the adapter, sets the page title and builds activeArray through generateActiveArray. The adapter
 * reads activeArray on each call, so the list shows whatever that method last produced. Tapping a
 * row opens the survey's intro page, or shows an alert if the survey has been taken since the list
 * was built.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SurveyItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SurveysFragment extends CustomFragment {
	private static final long serialVersionUID = -3515364568246029074L;
	
	/**
	 * The surveys the list shows, in the order of the business's surveyItems; null until
	 * generateActiveArray runs, which getCount treats as empty.
	 */
	private ArrayList<SurveyItem> activeArray;
	public ListViewAdapter listViewAdapter;
    /**
     * Passed into createAttachBroadcastReceiver and replaced by its result; onDetach unregisters
     * whichever receiver this field holds.
     */
    CustomBroadCastReceiver messageReceiver = null;
    /**
     * When set, switches both the page title and the survey filter to event mode.
     */
    private EventItem eventObject;

    /**
     * The event may be null; it is stored under "eventObject" and read back in onCreateView.
     */
    public static SurveysFragment newInstance(Section theSection, boolean ignorePages, EventItem theEventObject) {
        SurveysFragment fragment = new SurveysFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", theSection);
        args.putBoolean("ignorePageUpdates", ignorePages);
        args.putSerializable("eventObject", theEventObject);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Read or cast failures are swallowed, leaving eventObject as it was, which keeps the page
        // in main-section mode when it was null.
        if (args != null) {
            try {
                Serializable eventSerializable = args.getSerializable("eventObject");

                if (eventSerializable != null) {
                    eventObject = (EventItem)eventSerializable;
                }
            }
            catch (Exception exception) {}
        }

        View view = inflater.inflate(R.layout.surveys_fragment, container, false);

        // Registered with the "SurveysFragment" and "reloadSurveysListView" strings; this must
        // stay paired with the unregister call in onDetach.
        messageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(
            messageReceiver,
            this.getActivity(),
            this,
            "SurveysFragment",
            "reloadSurveysListView");

        ListView surveysListView = (ListView)view.findViewById(R.id.surveysListView);

        listViewAdapter = new ListViewAdapter();
        surveysListView.setAdapter(listViewAdapter);

        // Without a current section no title is set; with an event the title uses the event's, so
        // an event titled Open Day reads "Open Day Surveys".
        if (currentSection != null) {

            if (eventObject != null) {
                setupPage(eventObject.title + " Surveys", null, true, true);
            }
            else {
                setupPage(currentSection.name, currentSection.theId, false, true);
            }
        }

        // Built after the adapter is set; until then getCount returns 0 because activeArray is
        // null.
        this.generateActiveArray();

        return view;
    }

    /**
     * Rebuilds activeArray from scratch on each call, keeping business order; both branches drop
     * surveys that userHasTakenSurvey reports as taken.
     */
    public void generateActiveArray() {
        if (eventObject != null) {
            // show the surveys in the event

            activeArray = new ArrayList<SurveyItem>();

            ArrayList<SurveyItem> surveyItems = this.getBusiness().surveyItems;

            for (SurveyItem item : surveyItems) {
                // Membership is tested with contains on the event's surveysArray using the
                // survey's theId, so matching follows that id's equals.
                if (eventObject.surveysArray.contains(item.theId)) {

                    if (!item.userHasTakenSurvey(this.getActivity(), true)) {
                        activeArray.add(item);
                    }
                }
            }
        }
        else {
            // show surveys not hidden from the main section
            activeArray = new ArrayList<SurveyItem>();

            ArrayList<SurveyItem> surveyItems = this.getBusiness().surveyItems;

            for (SurveyItem item : surveyItems) {

                // hideFromMainSection only filters here; event lists include such surveys.
                if (!item.hideFromMainSection) {
                    if (!item.userHasTakenSurvey(this.getActivity(), true)) {
                        activeArray.add(item);
                    }
                }
            }
        }
    }

    /**
     * Rows come straight from activeArray by position; getItem returns null and item ids are the
     * positions.
     */
    public class ListViewAdapter extends BaseAdapter implements Serializable {
        private static final long serialVersionUID = -6878940396745143513L;

        @Override
        public int getCount() {

            if (activeArray == null) {
                return 0;
            }
            else {
                return activeArray.size();
            }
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            View myView = convertView;

            // Fonts, title colour and divider colour are set only when a row is first inflated,
            // and they persist when the ListView recycles it; only the texts change per position.
            if (myView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myView = inflater.inflate(R.layout.survey_item, parent, false);

                TextView titleTextView = (TextView)myView.findViewById(R.id.titleTextView);
                TextView questionsTextView = (TextView)myView.findViewById(R.id.questionsTextView);

                titleTextView.setTextColor(getBusiness().primaryColor);

                UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);
                UniversalMethods.setCustomFontAvenir(getActivity(), questionsTextView);

                myView.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);
            }

            TextView titleTextView = (TextView)myView.findViewById(R.id.titleTextView);
            TextView questionsTextView = (TextView)myView.findViewById(R.id.questionsTextView);

            SurveyItem item = activeArray.get(position);

            titleTextView.setText(item.title);

            // Question surveys show a count from surveyQuestions.size(), so 4 gives "4 Questions";
            // other types show "Select Favorite".
            if (item.type == null || item.type.length() == 0 || item.type.equalsIgnoreCase("questions")) {
                questionsTextView.setText(item.surveyQuestions.size() + " Questions");
            }
            else {
                questionsTextView.setText("Select Favorite");
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Re-reads the row at tap time and checks again, since the survey may have
                    // been taken after the list was built.
                    SurveyItem item = activeArray.get(position);

                    if (!item.userHasTakenSurvey(getActivity(), true)) {
                        // take the survey

                        SurveyItemIntroFragment introFragment = SurveyItemIntroFragment.newInstance((MainFragmentActivity)getActivity(), currentSection, false, item, false);

                        // newInstance returns null when it has already pushed the survey page
                        // itself, so only a non-null intro is pushed here.
                        if (introFragment != null) {
                            UniversalMethods.pushToFragment(getActivity(), introFragment);
                        }
                    }
                    else {
                        // they have already taken the survey
                        UniversalMethods.showAlert(getActivity(), "You have already taken this survey.");
                    }
                }
            });

            return myView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows from the current activeArray without calling generateActiveArray, so a
        // survey taken elsewhere stays listed until that method runs again; the tap-time check
        // handles such rows.
        this.listViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {

        // Unregisters before super.onDetach, while getActivity still returns the host activity
        // that LocalBroadcastManager needs.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        super.onDetach();
    }

}
