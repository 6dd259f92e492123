/*
 * Runs one survey in a fragment: it shows the questions one at a time, keeps each answer in a map
 * keyed by question index, and on submit joins the answers into a ",,"-separated string that it
 * stores and uploads. After that it shows either a thank-you view or a ranked results list.
 * onCreateView picks one of three paths: a prefilled response string is submitted at once, an
 * already-taken survey goes straight to results, and otherwise default answers are seeded and the
 * first question is shown. loadPage wires the buttons once, and loadQuestion and
 * setScoreWithCurrent then redraw the current question from resultsDictionary and currentScore.
 * showLoader, refreshResults and onDetach manage the top progress bar and the four broadcast
 * receivers around a results refresh.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Location;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SurveyItem;
import com.dorvidex.models.SurveyQuestion;
import com.dorvidex.models.SurveyResult;

import java.io.Serializable;
import java.util.HashMap;

public class SurveyItemFragment extends CustomFragment implements MainFragmentActivity.BackInterface {
	private static final long serialVersionUID = 3365106335688303431L;

	/**
	 * The survey being shown. It is read from the "surveyItem" argument in onCreateView, and
	 * refreshResults swaps it for the item with the same id in the business data.
	 */
	private SurveyItem item;
	/**
	 * Index into item.surveyQuestions; loadQuestion clamps it to the range 0 to size-1.
	 */
	private int currentQuestion = 0;

	/**
	 * Keys are question indexes as strings ("0", "1", ...). Values are "yes", "no" or "none" for
	 * yesNo questions, free text for response questions, and "1" to "5" for rating questions.
	 */
	private HashMap<String,String> resultsDictionary;
	/**
	 * The answer being edited for the current question; setScoreWithCurrent copies it into
	 * resultsDictionary.
	 */
	private String currentScore;
	private EditText responseEditText;
	/**
	 * Prebuilt result string from the "surveyResults" argument; onCreateView submits it and then
	 * clears it to "".
	 */
	private String surveyResponse;
	
	/**
	 * Set to true by submitSurvey; backButtonPressed uses it to choose between stepping back
	 * through the questions and leaving the screen.
	 */
	private Boolean stored = false;
	
	/**
	 * When true, the conclusion view hides its "more surveys" button, and back after submitting
	 * pops two entries instead of opening the surveys list.
	 */
	private boolean skipMoreSurveys = false;

	/**
	 * Passes a null response, so no "surveyResults" key is put in the arguments and the survey
	 * starts at its first question.
	 */
	public static SurveyItemFragment newInstance(Section section, boolean ignorePageUpdates, SurveyItem selectedItem, boolean skipMoreSurveys) {
	    return SurveyItemFragment.newInstance(section, ignorePageUpdates, selectedItem, skipMoreSurveys, null);
	}

    /**
     * The "surveyResults" key is only added when a response is given; onCreateView treats a
     * missing key as "".
     */
    public static SurveyItemFragment newInstance(Section section, boolean ignorePageUpdates, SurveyItem selectedItem, boolean skipMoreSurveys, String surveyResponse) {
        SurveyItemFragment fragment = new SurveyItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("surveyItem", selectedItem);
        args.putBoolean("skipMoreSurveys", skipMoreSurveys);
        if(surveyResponse != null) {
            args.putString("surveyResults", surveyResponse);
        }
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args != null) {
            // Any exception while reading the arguments is swallowed, and the affected fields keep
            // their defaults.
            try{
                skipMoreSurveys = args.getBoolean("skipMoreSurveys");
                if(args.getString("surveyResults") != null) {
                    surveyResponse = args.getString("surveyResults");
                }else {
                    surveyResponse = "";
                }
                Serializable rootTemp = args.getSerializable("surveyItem");
                if(rootTemp != null) {
                    item = (SurveyItem) rootTemp;
                }
            }catch(Exception e) {};
		}
		
		View rootView = inflater.inflate(R.layout.surveyitemquestion_fragment, container,false);
		resultsDictionary = new HashMap<String,String>();
		setupPage(item.title, null, true, true, false, false, "","");
		
		// A prefilled response wins over the taken-check, so a passed-in answer string is
		// submitted even if the survey was taken before.
		if(surveyResponse != null && surveyResponse.length() > 0) {
			if(item.showResults == true) {
				showLoader();
			}
			submitSurvey(surveyResponse, rootView);
			// Removing the key means a later onCreateView for this fragment reads no response and
			// does not submit the same answers a second time.
			args.remove("surveyResults");
			surveyResponse = "";
		}else if(item.userHasTakenSurvey(getActivity(), false)) {
			showResults(rootView, true);
		}else {
			// Seeds a default for each question: "none" for yesNo (neither option highlighted), ""
			// for response, and "3", the middle of the 1 to 5 scale, for anything else. For
			// example, the types [rating, yesNo, response] give {"0":"3", "1":"none", "2":""}.
			for(int i = 0; i < item.surveyQuestions.size(); i++) {
				if(item.surveyQuestions.get(i).type.equalsIgnoreCase("yesNo")) {
					resultsDictionary.put(i+"", "none");
				}else if(item.surveyQuestions.get(i).type.equalsIgnoreCase("response")) {
                    resultsDictionary.put(i+"", "");
                } else{
					resultsDictionary.put(i+"", "3");
				}
			}
			// loadPage has to run first because it assigns responseEditText, which loadQuestion
			// writes into for response questions.
			loadPage(rootView);
			loadQuestion(rootView);
		}
		
		return rootView;
	}

	//Broadcast Receivers
	CustomBroadCastReceiver businessDataRefreshSuccess = null;
	/**
	 * The receivers are null until showLoader creates them, and they are kept in fields so
	 * onDetach can detach them.
	 */
	CustomBroadCastReceiver businessDataRefreshFailure = null;
	CustomBroadCastReceiver surveyRefreshFailure = null;
	CustomBroadCastReceiver surveysCheckRefreshBusiness = null;
	/**
	 * Set by showLoader so that onResume shows the progress bar again once; refreshResults clears
	 * it.
	 */
	private boolean loadingIndicatorShouldShow = false;

	/**
	 * Shows the activity's top progress bar and attaches four receivers through
	 * CustomBroadCastReceiver, each under its event name. Each field is passed back in and
	 * replaced by the returned receiver.
	 */
	public void showLoader() {
		loadingIndicatorShouldShow = true;
		((MainFragmentActivity)getActivity()).findViewById(R.id.topProgressBar).setVisibility(View.VISIBLE);
		businessDataRefreshSuccess = CustomBroadCastReceiver.createAttachBroadcastReceiver(businessDataRefreshSuccess,getActivity(),this,"BusinessDataRefreshSuccess","BusinessDataRefreshSuccess");
		businessDataRefreshFailure = CustomBroadCastReceiver.createAttachBroadcastReceiver(businessDataRefreshFailure,getActivity(),this,"BusinessDataRefreshFailure","BusinessDataRefreshFailure");
		surveyRefreshFailure = CustomBroadCastReceiver.createAttachBroadcastReceiver(surveyRefreshFailure,getActivity(),this,"SurveyRefreshFailure","SurveyRefreshFailure");
		surveysCheckRefreshBusiness = CustomBroadCastReceiver.createAttachBroadcastReceiver(surveysCheckRefreshBusiness,getActivity(),this,"SurveysCheckRefreshBusiness","SurveysCheckRefreshBusiness");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared after one use, so only the first onResume after showLoader forces
		// the bar back on.
		if(loadingIndicatorShouldShow){
			loadingIndicatorShouldShow = false;
			((MainFragmentActivity)getActivity()).findViewById(R.id.topProgressBar).setVisibility(View.VISIBLE);;
		}
	}

	/**
	 * Asks the activity for business data only while the top progress bar is visible.
	 * refreshResults hides the bar, so a refresh that has already finished is not requested again.
	 */
	public void checkRefreshBusiness() {
		boolean isLoading = ((MainFragmentActivity)getActivity()).findViewById(R.id.topProgressBar).getVisibility() == View.VISIBLE;
		if(isLoading){
			((MainFragmentActivity)getActivity()).getBusiness(false,true);
		}
	}

	//Managing loading indicator
	public void refreshResults() {
		try {
			for (SurveyItem surveyItem : getBusiness().surveyItems) {
				if(item.theId.equalsIgnoreCase(surveyItem.theId)){
					item = surveyItem;
					getArguments().putSerializable("surveyItem",surveyItem);
					break;
				}
			}

			boolean hasListView =  getView().findViewById(R.id.resultsListView).getVisibility() == View.VISIBLE;
			// The list may be hidden because showResults found no results at first. Once results
			// arrive, it gets a new adapter and replaces the "need more responses" layout.
			if(!hasListView && item.surveyResults != null && item.surveyResults.size() > 0) {
				//List View could be hidden and needs to be shown along with needMoreResponsesLayout
					ListViewAdapter myAdapter = new ListViewAdapter();
					((ListView)getView().findViewById(R.id.resultsListView)).setAdapter(myAdapter);
					myAdapter.notifyDataSetChanged();
					getView().findViewById(R.id.resultsListView).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.needMoreResponsesLayout).setVisibility(View.GONE);
			}
			else{
				//List view is already visible, so just need to show refresh it
				ListViewAdapter myAdapter = (ListViewAdapter)((ListView)getView().findViewById(R.id.resultsListView)).getAdapter();
				myAdapter.notifyDataSetChanged();
			}
		}catch (Exception e){}
		loadingIndicatorShouldShow = false;
		((MainFragmentActivity)getActivity()).findViewById(R.id.topProgressBar).setVisibility(View.GONE);
	}

    /**
     * Sets fonts and business colours on the question views and attaches the click handlers. The
     * handlers call getView(), so they act on the fragment's current view rather than the rootView
     * they were built from.
     */
    public void loadPage(View rootView) {
		TextView questionNumberTextView = (TextView) rootView.findViewById(R.id.questionNumberTextView);
		TextView questionTextView = (TextView) rootView.findViewById(R.id.questionTextView);
		TextView yourRatingWordTextView = (TextView) rootView.findViewById(R.id.yourRatingWordTextView);
		TextView yourAnswerWordTextView = (TextView) rootView.findViewById(R.id.yourAnswerWordTextView);
		TextView ratingTextView = (TextView) rootView.findViewById(R.id.ratingTextView);
		TextView nextQuestionWordTextView = (TextView) rootView.findViewById(R.id.nextQuestionWordTextView);
		TextView yesTextView = (TextView) rootView.findViewById(R.id.yesTextView);
		TextView noTextView = (TextView) rootView.findViewById(R.id.noTextView);
		
		UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[] {yesTextView, noTextView}, true);
		UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[] {questionNumberTextView, yourRatingWordTextView, yourAnswerWordTextView, ratingTextView, nextQuestionWordTextView});
		UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[] {questionTextView});
		questionNumberTextView.setTextColor(getBusiness().primaryColor);
		ratingTextView.setTextColor(getBusiness().primaryColor);
		nextQuestionWordTextView.setTextColor(getBusiness().primaryColor);
		
		yourRatingWordTextView.setTextColor(getBusiness().secondaryColor);
		responseEditText = (EditText) rootView.findViewById(R.id.responseEditText);
		rootView.findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				currentScore = "no";
				setScoreWithCurrent(getView());
			}
        });
		
		rootView.findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				currentScore = "yes";
				setScoreWithCurrent(getView());
			}
        });
		
		// The decrease and increase handlers parse currentScore as an integer, so they only make
		// sense for rating questions. setScoreWithCurrent hides each button at its bound, so taps
		// stay within 1 to 5.
		rootView.findViewById(R.id.decreaseButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				currentScore = (Integer.parseInt(currentScore)-1)+"";
				setScoreWithCurrent(getView());
			}
        });
		
		rootView.findViewById(R.id.increaseButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				currentScore = (Integer.parseInt(currentScore)+1)+"";
				setScoreWithCurrent(getView());
			}
        });

		rootView.findViewById(R.id.nextQuestionButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				nextButtonPressed();
			}
        });
		
		// The activity's top-left and top-right buttons are reassigned here to step backward and
		// forward through this survey.
		getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancelButtonPressed();
			}
        });
		
		getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				nextButtonPressed();
			}
        });
	}
	
	/**
	 * Shows the question at currentQuestion, restores its saved answer from resultsDictionary, and
	 * shows only the input view for its type. It also sets the navigation labels for the first and
	 * last positions.
	 */
	public void loadQuestion(View rootView) {
		TextView questionNumberTextView = (TextView) rootView.findViewById(R.id.questionNumberTextView);
		TextView questionTextView = (TextView) rootView.findViewById(R.id.questionTextView);
		TextView nextQuestionWordTextView = (TextView) rootView.findViewById(R.id.nextQuestionWordTextView);
		
		SurveyQuestion currentSurveyQuestion = item.surveyQuestions.get(currentQuestion);
		
		questionNumberTextView.setText("Question " + (currentQuestion+1));
		// Only rating questions, meaning anything that is neither yesNo nor response, get the 1 to
		// 5 scale hint appended.
		questionTextView.setText((!currentSurveyQuestion.type.equalsIgnoreCase("yesNo") && !currentSurveyQuestion.type.equalsIgnoreCase("response")) ? currentSurveyQuestion.question + " (1 being the worst - 5 being the best)" : currentSurveyQuestion.question);
		// Reading the answer back from the map means that stepping to an earlier question shows
		// the answer given there before.
		currentScore = resultsDictionary.get(currentQuestion+"");
		
		setScoreWithCurrent(rootView);
		View ratingViewTemp = rootView.findViewById(R.id.ratingView);
		View yesNoViewTemp = rootView.findViewById(R.id.yesNoView);
		View responseViewTemp = rootView.findViewById(R.id.responseView);

		if(currentSurveyQuestion.type.equalsIgnoreCase("yesNo")) {
			ratingViewTemp.setVisibility(View.GONE);
			yesNoViewTemp.setVisibility(View.VISIBLE);
            responseViewTemp.setVisibility(View.GONE);
		}
        else if(currentSurveyQuestion.type.equalsIgnoreCase("response")) {

            ratingViewTemp.setVisibility(View.GONE);
            yesNoViewTemp.setVisibility(View.GONE);
            responseViewTemp.setVisibility(View.VISIBLE);
			responseEditText.setText(currentScore);

        }else{
			ratingViewTemp.setVisibility(View.VISIBLE);
			yesNoViewTemp.setVisibility(View.GONE);
			responseViewTemp.setVisibility(View.GONE);
		}
		
		// On the last question the forward buttons read "Submit". For example, with 3 questions
		// and currentQuestion 2, 2 >= 2 holds, so "Submit" is shown.
		if(currentQuestion >= item.surveyQuestions.size() - 1){
			currentQuestion = item.surveyQuestions.size() - 1;
			updateRightButton("Submit");
			nextQuestionWordTextView.setText("Submit");
		}else{
			updateRightButton("Next");
			nextQuestionWordTextView.setText("Next");
		}
		
		// On the first question the left button reads "Cancel", which leads to the cancel
		// confirmation in cancelButtonPressed; on later questions it reads "Previous".
		if(currentQuestion <= 0){
			currentQuestion = 0;
			updateLeftButton("Cancel");
		}else{
			updateLeftButton("Previous");
		}
	}
	
	/**
	 * Saves currentScore into resultsDictionary first and then redraws the input for the question
	 * type. rootView is only used by the yesNo and rating branches, which is why nextButtonPressed
	 * can pass null for response questions.
	 */
	public void setScoreWithCurrent(View rootView) {
		SurveyQuestion currentSurveyQuestion = item.surveyQuestions.get(currentQuestion);
		resultsDictionary.put(currentQuestion+"",currentScore + "");
		if(currentSurveyQuestion.type.equalsIgnoreCase("yesNo")) {
			TextView yesTextView = (TextView) rootView.findViewById(R.id.yesTextView);
			TextView noTextView = (TextView) rootView.findViewById(R.id.noTextView);
			
			if(currentScore.equalsIgnoreCase("yes")) {
				yesTextView.setTextColor(getBusiness().primaryColor);
				// Grey marks the option that is not chosen. With "none", both options are grey.
				noTextView.setTextColor(Color.parseColor("#8a8a8a"));
				
			}else if(currentScore.equalsIgnoreCase("no")) {
				yesTextView.setTextColor(Color.parseColor("#8a8a8a"));
				noTextView.setTextColor(getBusiness().primaryColor);
			}else{
				yesTextView.setTextColor(Color.parseColor("#8a8a8a"));
				noTextView.setTextColor(Color.parseColor("#8a8a8a"));
			}
		}
		else if(currentSurveyQuestion.type.equalsIgnoreCase("response")) {
            responseEditText.setText(currentScore);

		}else{
			TextView ratingTextView = (TextView) rootView.findViewById(R.id.ratingTextView);
			
			ratingTextView.setText(currentScore + "");
			resultsDictionary.put(currentQuestion+"", currentScore + "");
			
			// Example: "1" hides the decrease button and "5" hides the increase button, while "3"
			// shows both. Out-of-range values are reset in currentScore only after the map write
			// above.
			if(Integer.parseInt(currentScore) > 1) {
				rootView.findViewById(R.id.decreaseButton).setVisibility(View.VISIBLE);
			}else{
				rootView.findViewById(R.id.decreaseButton).setVisibility(View.INVISIBLE);
				currentScore = 1 + "";
			}
			if(Integer.parseInt(currentScore) < 5) {
				rootView.findViewById(R.id.increaseButton).setVisibility(View.VISIBLE);
			}else{
				rootView.findViewById(R.id.increaseButton).setVisibility(View.INVISIBLE);
				currentScore = 5 + "";
			}
		}
	}
	
	public void nextButtonPressed() {
        // Typing into the response field does not update currentScore, so the text is read here
        // before moving on. The view argument is null because the response branch does not use it.
        if(item.surveyQuestions.get(currentQuestion).type.equalsIgnoreCase("response")) {
            currentScore = responseEditText.getText().toString();
            setScoreWithCurrent(null);
        }

        if(currentQuestion >= item.surveyQuestions.size() - 1){
			// Confirming joins the answers in question order with ",,". For example, {"0":"4",
			// "1":"yes", "2":"Great"} becomes "4,,yes,,Great".
			UniversalMethods.showAlert(getActivity(), "Would you like to submit this survey?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					String results = "";
					for(int i = 0; i < item.surveyQuestions.size(); i++) {
						if(results.length() == 0){
							results = resultsDictionary.get(i+"");
						}else{	
							results += ",,"+resultsDictionary.get(i+"");
						}
					}
					submitSurvey(results,getView());
					// The loader starts after submitSurvey has put the results view in place, only
					// for surveys that show results.
					if(item.showResults) showLoader();
				}
			} , true);
		}else{
			currentQuestion++;
			loadQuestion(getView());
		}
	}
	
	/**
	 * Marks the survey as taken under the key "Survey" + id + "Taken", stores the result string,
	 * and starts an upload. If a loginID is stored, it is added to item.peopleArray. It then shows
	 * either the results or a conclusion view, and broadcasts reload intents for the surveys list
	 * and the menu tables.
	 */
	public void submitSurvey(String results, View rootView) {
		UniversalMethods.storeBoolForKey(getActivity(), true, "Survey"+item.theId+"Taken");
		UniversalMethods.storeSurvey(getActivity(), item.theId, results);
		stored = true;
		
		UniversalMethods.uploadSurveys(getActivity(), true);
		
		if(UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0) {
			item.peopleArray.add(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
		}
		
		setupPage(item.title, null, false, false);
		if(item.showResults){
			showResults(rootView, false);
		}else{
			// The conclusion layout replaces everything inside the scroll view that held the
			// question.
			ScrollView layout = (ScrollView) rootView.findViewById(R.id.scrollView1);
			layout.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View conclusionViewTemp = inflater.inflate(R.layout.surveyitemconclusion_fragment, layout, false);
			UniversalMethods.setCustomFontTrebuchet(getActivity(), (TextView)conclusionViewTemp.findViewById(R.id.thatsItWordTextView));
			UniversalMethods.setCustomFontAvenir(getActivity(), (TextView)conclusionViewTemp.findViewById(R.id.thanksForInputWordTextView));
			layout.addView(conclusionViewTemp);
			if(skipMoreSurveys) {
				conclusionViewTemp.findViewById(R.id.moreSurveysButton).setVisibility(View.GONE);
			}else {
				conclusionViewTemp.findViewById(R.id.moreSurveysButton).setVisibility(View.VISIBLE);
				conclusionViewTemp.findViewById(R.id.moreSurveysButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainFragmentActivity)getActivity()).pushToSurveysFragment();
					}
				});
			}
		}
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("reloadSurveysListView"));
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("reloadMenuTables"));
	}
	
	/**
	 * mayHaveResults is true when an already-taken survey is opened; it starts the loader and a
	 * business refresh so newer results can come in. The scroll view is hidden, and the results
	 * layout is added to the root view.
	 */
	public void showResults(View rootView, boolean mayHaveResults) {
		if(mayHaveResults){
			showLoader();
			checkRefreshBusiness();
		}

		ScrollView layout = (ScrollView) rootView.findViewById(R.id.scrollView1);
		layout.setVisibility(View.GONE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View resultsViewTemp = inflater.inflate(R.layout.surveyitemresultsfragment, (ViewGroup)rootView, false);
		UniversalMethods.setCustomFontTrebuchet(getActivity(), (TextView)resultsViewTemp.findViewById(R.id.thatsItWordTextView));
		UniversalMethods.setCustomFontAvenir(getActivity(), (TextView)resultsViewTemp.findViewById(R.id.thanksForInputWordTextView));
		
		// With no results, the "need more responses" layout is shown instead of the list;
		// refreshResults can switch it over later.
		if(item.surveyResults != null && item.surveyResults.size() != 0) {
			ListViewAdapter myAdapter = new ListViewAdapter();
			ListView resultsList = (ListView) resultsViewTemp.findViewById(R.id.resultsListView);
			resultsList.setAdapter(myAdapter);
			myAdapter.notifyDataSetChanged();
			resultsList.setVisibility(View.VISIBLE);
			resultsViewTemp.findViewById(R.id.needMoreResponsesLayout).setVisibility(View.GONE);
		}else{
			resultsViewTemp.findViewById(R.id.resultsListView).setVisibility(View.GONE);
			resultsViewTemp.findViewById(R.id.needMoreResponsesLayout).setVisibility(View.VISIBLE);
		}
		((ViewGroup)rootView).addView(resultsViewTemp);
	}
	
	/**
	 * Saves any typed response before moving. On the first question it asks to confirm and then
	 * pops the back stack; otherwise it steps back one question.
	 */
	public void cancelButtonPressed() {
        if(item.surveyQuestions.get(currentQuestion).type.equalsIgnoreCase("response")) {
            currentScore = responseEditText.getText().toString();
            setScoreWithCurrent(null);
        }
        if(currentQuestion <= 0) {
			UniversalMethods.showAlert(getActivity(), "Are you sure you want to cancel this survey?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					UniversalMethods.popBackStack(getActivity());
				}
			} , true);
		}else{
            currentQuestion--;
			loadQuestion(getView());
		}
	}
	
	@Override
	public Boolean backButtonPressed() {
		if(surveyResponse != null && surveyResponse.length() > 0){
			UniversalMethods.popBackStack(getActivity());
			UniversalMethods.popBackStack(getActivity());
			UniversalMethods.popBackStack(getActivity());
		}else{
			if(!stored){
				cancelButtonPressed();
			}
			else{
				if(skipMoreSurveys) {
					UniversalMethods.popBackStack(getActivity());
					UniversalMethods.popBackStack(getActivity());
				}
				else {
					((MainFragmentActivity)getActivity()).pushToSurveysFragment();
				}
			}
		}
		// Every path returns false.
		return false;
	}
	
	/**
	 * Reads item.surveyResults on each call, so it always reflects the item that refreshResults
	 * last set.
	 */
	public class ListViewAdapter extends BaseAdapter implements Serializable {
		private static final long serialVersionUID = 6945158403424441619L;

		@Override
	    public int getCount() {
	    	// A null results list counts as empty, so the list shows no rows.
	    	if(item.surveyResults == null){
	    		return 0;
	    	}else{
	    		return item.surveyResults.size();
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
	    public View getView(int position, final View convertView, ViewGroup parent) {
	    	View cell = convertView;
	        // Fonts are only set when a cell is inflated; recycled cells keep the fonts they
	        // already have.
	        if(cell == null) {
	        	cell = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.surveyresult_item, parent, false);

	        	TextView placeTextView = (TextView) cell.findViewById(R.id.placeTextView);
	    		TextView nameTextView = (TextView) cell.findViewById(R.id.nameTextView);
	    		TextView percentTextView = (TextView) cell.findViewById(R.id.percentTextView);
	    		
	    		UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{nameTextView, placeTextView}, true);
	    		UniversalMethods.setCustomFontTrebuchet(getActivity(), percentTextView, false);
	        }
	        final SurveyResult result = item.surveyResults.get(position);
	        
	        TextView placeTextView = (TextView) cell.findViewById(R.id.placeTextView);
    		TextView nameTextView = (TextView) cell.findViewById(R.id.nameTextView);
    		TextView percentTextView = (TextView) cell.findViewById(R.id.percentTextView);
    	
        	placeTextView.setText(result.place);
        	nameTextView.setText(result.name);
        	percentTextView.setText(result.percent);
        	
        	// For "topLocation" surveys a tap opens the location whose id matches the result's
        	// item_id. For "topBeer" and "topMenu" surveys it pushes a detail screen for a
        	// matching menu item, and since that loop does not break, each matching item is
        	// pushed.
        	cell.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(item.type.equalsIgnoreCase("topLocation")) {
						for(Location location : getBusiness().locations) {
							if(location.theId.equalsIgnoreCase(result.item_id)) {
								LocationsFragment.openLocation(getActivity(), getBusiness(), location, currentSection, true);
								break;
							}
						}
					}else if(item.type.equalsIgnoreCase("topBeer") || item.type.equalsIgnoreCase("topMenu")) {
						for(MenuItem menuItem : getBusiness().menuItemArray) {
							if(menuItem.theId.equalsIgnoreCase(result.item_id)) {
								UniversalMethods.pushToFragment(getActivity(), MenuItemDetailFragment.newInstance(currentSection, false, menuItem, true));
							}
						}
					}
				}
        	});
	        
	        return cell;
	    }
	}

	@Override
	public void onDetach() {
		businessDataRefreshSuccess = CustomBroadCastReceiver.detachBroadcastReceiver(this.getContext(),businessDataRefreshSuccess);
		businessDataRefreshFailure = CustomBroadCastReceiver.detachBroadcastReceiver(this.getContext(),businessDataRefreshFailure);
		surveyRefreshFailure = CustomBroadCastReceiver.detachBroadcastReceiver(this.getContext(),surveyRefreshFailure);
		surveysCheckRefreshBusiness = CustomBroadCastReceiver.detachBroadcastReceiver(this.getContext(),surveysCheckRefreshBusiness);
		super.onDetach();
	}
}
