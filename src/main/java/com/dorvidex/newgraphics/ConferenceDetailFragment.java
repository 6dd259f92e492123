/*
 * Shows a preview page for one business, passed in through the fragment arguments, and offers one
 * of three actions: continue, register for the event, or log in. On continue it shows a timed
 * splash dialog and starts loading that business's data. The splash timer and the success and
 * failure handlers each set a flag and call performNextAction. That method acts only once the
 * timer has finished and either local data exists, the refresh succeeded, or the refresh failed
 * with no local data. When skipBusinessPreview is set, the preview is bypassed and the continue
 * flow starts directly from onCreateView.
 */
package com.dorvidex.newgraphics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class ConferenceDetailFragment extends CustomFragment{
   	
	/**
	 * Fixed serial version id so serialized instances of this class stay compatible.
	 */
	private static final long serialVersionUID = -2047761189725466381L;

    /**
     * Both receivers stay null until onCreateView attaches them, and onDetach detaches them again.
     */
    CustomBroadCastReceiver successMessageReceiver = null;
    CustomBroadCastReceiver failureMessageReceiver = null;

    /**
     * The business is stored under the key "previewBusiness"; onCreateView reads it back with the
     * same key, so the two keys must match.
     */
    public static ConferenceDetailFragment newInstance(Business incomingBusiness)
    {
    	ConferenceDetailFragment fragment = new ConferenceDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("previewBusiness", incomingBusiness);
         fragment.setArguments(args);
        return fragment;
    }
   	/**
   	 * Set only in onCreateView; loadPage, the continue flow, the splash screen and
   	 * registerButtonPressed all dereference it.
   	 */
   	Business previewBusiness;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
    	// Get any passed information
    	Bundle args  = this.getArguments();
    	// With no arguments, or no value under the key, previewBusiness keeps whatever value it
    	// already had.
    	if (args != null) {
    		try
    		{
	    		Serializable gotsectionViewControllerObject = args.getSerializable("previewBusiness");
	    		if (gotsectionViewControllerObject != null)
	    		{
	    			// Any exception here, such as a failed cast, is caught below and leaves
	    			// previewBusiness unchanged.
	    			previewBusiness = (Business)gotsectionViewControllerObject;
	    		}
    		} 
    		catch (Exception thrown)
    		{
    			
    		}
    	}

        // Both receivers are attached before the skip branch, so they are already in place when
        // continueButtonPressed can start a refresh.
        successMessageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(successMessageReceiver,getContext(),this,"BusinessDataRefreshSuccess","BusinessDataRefreshSuccess");
        failureMessageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(failureMessageReceiver,getContext(),this,"BusinessDataRefreshFailure","BusinessDataRefreshFailure");

    	// In skip mode the continue flow starts at once and only a blank layout is returned;
    	// onResume then never calls loadPage.
    	if  (getBusinessGroup().skipBusinessPreview)
    	{
    		continueButtonPressed();

    		View v = inflater.inflate(R.layout.blank_xml, container, false);
    		return v;
    	}
    	else
    	{
    	    // The three action layouts start hidden; loadPage decides which one, if any, becomes
    	    // visible.
    	    View v = inflater.inflate(R.layout.conference_detail_fragment, container, false);
            // Hide all action layouts until the page is loaded

            LinearLayout continueLayout = (LinearLayout)v.findViewById(R.id.continueLayout);
            LinearLayout registerForEventLayout = (LinearLayout)v.findViewById(R.id.registerForEventLayout);
            LinearLayout loginToViewLayout = (LinearLayout)v.findViewById(R.id.loginToViewLayout);

            continueLayout.setVisibility(View.GONE);
            registerForEventLayout.setVisibility(View.GONE);
            loginToViewLayout.setVisibility(View.GONE);

            return v;
    	}
    	
    }


  	@Override
    public void onResume() {
  		super.onResume();

    	// Runs on every resume, so a change to stored login state since the last visit is
    	// reflected when the page is redrawn.
    	if (getBusinessGroup().skipBusinessPreview == false){
            loadPage(true);
    	}
    }

    /**
     * Written by loadPage and read by the continue task; it stays null unless a paid linked
     * account for this business was found.
     */
    private People foundPaidPerson;

  	/**
  	 * Views are looked up through the activity rather than the fragment's own view, so the layout
  	 * inflated in onCreateView must already be attached. When shouldLoginHide is false, all three
  	 * action layouts stay hidden.
  	 */
  	public void loadPage(boolean shouldLoginHide)
	{

        setupPage(previewBusiness.name, null,true,true, false, false, null, null);

        ((MainFragmentActivity)getActivity()).showHideTopMenuButton(false);
        ((MainFragmentActivity)getActivity()).findViewById(R.id.topMenu).setBackgroundColor(previewBusiness.secondaryColor);

        ReusedImageView conferencePhotoImageView = (ReusedImageView) getActivity().findViewById(R.id.conferencePhotoImageView);
        TextView conferenceTitleTextView = (TextView) getActivity().findViewById(R.id.conferenceTitleTextView);
        TextView conferenceDescriptionTextView = (TextView) getActivity().findViewById(R.id.conferenceDescriptionTextView);

        // Layouts
        LinearLayout     continueLayout = (LinearLayout)getActivity().findViewById(R.id.continueLayout);
        LinearLayout      registerForEventLayout = (LinearLayout)getActivity().findViewById(R.id.registerForEventLayout);
        LinearLayout      loginToViewLayout = (LinearLayout)getActivity().findViewById(R.id.loginToViewLayout);

        getActivity().findViewById(R.id.dividerLine4).setBackgroundColor(previewBusiness.dividerColor);
        getActivity().findViewById(R.id.dividerLine5).setBackgroundColor(previewBusiness.dividerColor);
        getActivity().findViewById(R.id.dividerLine5).setBackgroundColor(previewBusiness.dividerColor);

        TextView  continueWordTextView = (TextView)getActivity().findViewById(R.id.continueWordTextView);
        TextView  loginToViewTextView = (TextView)getActivity().findViewById(R.id.loginToViewTextView);
        TextView  registerForEventTextView = (TextView)getActivity().findViewById(R.id.registerForEventTextView);

        continueWordTextView.setTextColor (previewBusiness.secondaryColor);
        loginToViewTextView.setTextColor(previewBusiness.secondaryColor);
        registerForEventTextView.setTextColor(previewBusiness.secondaryColor);

        UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[] {continueWordTextView,loginToViewTextView,registerForEventTextView});
        UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[] {conferenceTitleTextView,conferenceDescriptionTextView});


        // Listeners are set again on each load and replace the ones set before.
        getActivity().findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continueButtonPressed();

            }});

        getActivity().findViewById(R.id.registerForEventButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                registerButtonPressed();

            }});

        getActivity().findViewById(R.id.loginToViewButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                loginButtonPressed();
            }});


        // Set conference photo or hide it
        if (previewBusiness.conferencePhoto != null && previewBusiness.conferencePhoto.length() > 0) {
            // The photo, title and description are each shown only when their string is non-null
            // and non-empty; otherwise they are set to GONE and take no space.
            conferencePhotoImageView.setVisibility(View.VISIBLE);

            conferencePhotoImageView.setImageWithName(previewBusiness.conferencePhoto);
        } else {
            conferencePhotoImageView.setVisibility(View.GONE);
        }

        // Set title text or hide it
        if (previewBusiness.name != null && previewBusiness.name.length() > 0) {
            conferenceTitleTextView.setVisibility(View.VISIBLE);
            conferenceTitleTextView.setText(previewBusiness.name);
        } else {
            conferenceTitleTextView.setVisibility(View.GONE);
        }

        // Set description text or hide it
        if (previewBusiness.conferenceDescription != null && previewBusiness.conferenceDescription.length() > 0) {
            conferenceDescriptionTextView.setVisibility(View.VISIBLE);
            conferenceDescriptionTextView.setText(previewBusiness.conferenceDescription);
        } else {
            conferenceDescriptionTextView.setVisibility(View.GONE);
        }


        // Hide all action layouts before choosing which one to show
        continueLayout.setVisibility(View.GONE);
        // All three layouts are reset first, so a choice made on an earlier load cannot stay
        // visible next to the new one.
        registerForEventLayout.setVisibility(View.GONE);
        loginToViewLayout.setVisibility(View.GONE);


        if (shouldLoginHide) {
            // The user counts as logged in when the stored "loginGlobalID" is non-empty; when
            // requireAppLogin is false, this check passes anyway. Failing it shows only the login
            // layout.
            if ((UniversalMethods.getStoredStringForKey(getActivity(), "loginGlobalID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginGlobalID").length() > 0) || getBusinessGroup().requireAppLogin == false) {
                foundPaidPerson = null;

                // Takes the first linked account whose business_id equals this business's id and
                // whose isPaidFor is exactly "yes".
                for (People checkIt : getBusinessGroup().globalLinkedAccountsArray) {
                    if (checkIt.business_id.equals(previewBusiness.theId) && checkIt.isPaidFor.equals("yes")) {
                        foundPaidPerson = checkIt;
                        break;
                    }
                }




                // Example: if login is required and the user is logged in but has no paid match,
                // the register layout is shown. If login is not required, continue is shown even
                // when no match was found.
                if (foundPaidPerson == null && getBusinessGroup().requireAppLogin) {
                    registerForEventLayout.setVisibility(View.VISIBLE);
                } else {
                    continueLayout.setVisibility(View.VISIBLE);
                }
            } else {
                loginToViewLayout.setVisibility(View.VISIBLE);

            }
        }

	}

    public static void continueToBusiness()
    {

    }

    /**
     * The null check makes taps ignored while a splash is up; removeSplashScreen clears
     * SplashDialog so the flow can run again.
     */
    public void continueButtonPressed()
    {
        if (SplashDialog == null) {
            // Show SplashScreen
            showSplashScreen();
            // The work runs 10 ms later on the Timer's own thread, after the splash dialog has
            // been shown on the UI thread.
            Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the single run ends the Timer's thread once this task
                        // is done.
                        timer.cancel();
                        // The login visibility and id are stored only when login is required and a
                        // paid account was matched.
                        if (getBusinessGroup().requireAppLogin && foundPaidPerson != null) {

                            UniversalMethods.storeBoolForKey(getActivity(), foundPaidPerson.visible, "loginVisible");
                            UniversalMethods.storeStringForKey(getActivity(), foundPaidPerson.theId, "loginID");
                        }

                        // The business id is stored before the refresh starts, because
                        // businessDataRefreshSuccess compares incoming ids against this stored
                        // value.
                        UniversalMethods.storeStringForKey(getActivity(), previewBusiness.theId, "business_id");
                        DatabaseConnector.BusinessId = previewBusiness.theId;
                        getBusiness();


                        try {
                            // The second argument is true when no local data exists. Any exception
                            // sends the failure broadcast, so the splash flow can still end.
                            boolean chosenInfoLoad = Business.checkForLocalBusinessData((MainFragmentActivity)getActivity(),DatabaseConnector.BusinessId);
                            ((MainFragmentActivity) getActivity()).getBusiness(false, !chosenInfoLoad);
                        }
                        catch (Exception thrown)
                        {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("BusinessDataRefreshFailure"));
                        }
                    }
                }, 10);
            }
        }

    /**
     * Ids are compared without regard to case; a refresh for any other business leaves the success
     * flag untouched.
     */
    public void businessDataRefreshSuccess(String businessId)
    {
        if (businessId.equalsIgnoreCase( UniversalMethods.getStoredStringForKey(getActivity(),"business_id"))) {
            businessRefreshFinishedSuccess = true;
            performNextAction();
        }
    }

    /**
     * Unlike the success path, there is no business id check here.
     */
    public void businessDataRefreshFailure()
    {
        businessRefreshFinishedFail = true;
        performNextAction();
    }

    /////////////////////////////////////
    // This is the splashscreen view   //
    /////////////////////////////////////

    protected Dialog SplashDialog;
    /**
     * timerFinished is set by the splash timer and cleared when performNextAction acts, so each
     * splash leads to at most one navigation or back-out.
     */
    boolean timerFinished = false;
    boolean businessRefreshFinishedSuccess = false;
    boolean businessRefreshFinishedFail = false;

    /**
     * Creates and shows the full-screen splash dialog, then schedules timerFinished to be set
     * after the chosen delay.
     */
    protected void showSplashScreen() {
        // Inflate the splash screen view from XML
        View splashScreenView = View.inflate(getActivity(), R.layout.splash_screen, null);

        // Display the splash screen image in an ImageView
        ReusedImageView splashScreenImage = (ReusedImageView)splashScreenView.findViewById(R.id.splashImageView);

        splashScreenImage.setImageWithName(previewBusiness.splashScreen);

        // Example: a business splashTimer of 3 gives 3000 ms. A splashTimer of 45 with a group
        // default of 4 gives 4000 ms. With both at 0, the 5000 ms default stays.
        int splashTime = 5000;

        if (getBusiness().splashTimer > 0 && getBusiness().splashTimer < 30)
        {
            splashTime = getBusiness().splashTimer*1000;
        }
        else if (getBusinessGroup().defaultSplashTime > 0) {

            splashTime = getBusinessGroup().defaultSplashTime*1000;
        }

        // Create a new full screen dialog with our splash screen view
        SplashDialog = new Dialog(getActivity(), R.style.SplashScreen);
        SplashDialog.setContentView(splashScreenView);

        // Back cannot close the dialog; only removeSplashScreen dismisses it.
        SplashDialog.setCancelable(false);
        SplashDialog.show();

        Timer timer = new Timer();

        // The task runs on a Timer thread, which is why performNextAction switches to the UI
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                timer.cancel();
                timerFinished = true;
                performNextAction();
            }
        }, splashTime);

    }

    /**
     * Called from the splash timer and the refresh handlers, possibly off the UI thread, so all
     * checks and UI work run on the UI thread. A call whose conditions do not hold does nothing.
     */
    public void performNextAction()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boolean chosenInfoExist = Business.checkForLocalBusinessData((MainFragmentActivity)getActivity(),DatabaseConnector.BusinessId);
                // Example: with local data present, the timer firing alone is enough to proceed.
                // With no local data, a success that arrives before the timer waits until the
                // timer fires.
                if ((chosenInfoExist && timerFinished) || (timerFinished && businessRefreshFinishedSuccess)) {
                    timerFinished = false;
                    // A section with template "3" is the fallback destination.
                    Section section = ((MainFragmentActivity)getActivity()).findSectionFromTemplate("3");
                    // Example: defaultSectionId 12 matches a section whose theId is "12". A
                    // negative id, no match, or a match that itself uses template "3" all lead to
                    // the fallback section.
                    if (getBusiness().defaultSectionId >= 0) {
                        Section choose1 = null;

                        for (Section chosen : getBusiness().sectionArray) {
                            if (chosen.theId.equalsIgnoreCase("" + getBusiness().defaultSectionId)) {
                                choose1 = chosen;
                                break;
                            }
                        }


                        if (choose1 == null || choose1.template_id.equalsIgnoreCase("3")) {
                            ((MainFragmentActivity) getActivity()).pushToSectionFragment(section);
                        } else {
                            ((MainFragmentActivity) getActivity()).pushToSectionFragment(choose1);
                        }
                    } else {
                        ((MainFragmentActivity) getActivity()).pushToSectionFragment(section);
                    }
                    ((MainFragmentActivity) getActivity()).updateRightMenu();
                    // Errors from the intro message or from scrolling the right menu back to the
                    // top are ignored.
                    try {
                        ((MainFragmentActivity)getActivity()).willShowUpdateIntroMessage();
                        ListView menuList = (ListView)((MainFragmentActivity)getActivity()).rightMenu.findViewById(R.id.rightSideListView);
                        menuList.smoothScrollToPosition(0);
                    }
                    catch (Exception thrown)
                    {}

                    // The splash is removed 250 ms after navigating, again from a Timer thread.
                    Timer timer = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            removeSplashScreen();
                        }
                    }, 250);

                }
                else if (chosenInfoExist == false && timerFinished && businessRefreshFinishedFail) {
                    // Reached only with no local data, the timer finished and the refresh failed.
                    // The stored login and business keys are cleared, an alert is shown and the
                    // back stack is popped.
                    timerFinished = false;

                    UniversalMethods.removeString(getActivity(),"loginVisible");
                    UniversalMethods.removeString(getActivity(),"loginID");
                    UniversalMethods.removeString(getActivity(),"business_id");
                    UniversalMethods.showAlert(getActivity(),"Please connect to an active internet connection and try to load this again.");
                    UniversalMethods.popBackStack(getActivity());

                    Timer timer = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            removeSplashScreen();
                        }
                    }, 250);
                }
            }
        });
    }

    /**
     * Does nothing when no dialog is showing; clearing the field re-enables continueButtonPressed.
     */
    protected void removeSplashScreen() {
        if (SplashDialog != null) {
            SplashDialog.dismiss();
            SplashDialog = null;
        }
    }

    public void registerButtonPressed() {
        // Opens the registration page in a browser, with this business's id as the id query
        // parameter.
        UniversalMethods.openBrowser(getActivity(),"https://www.signup-portal.example/app/registration/signup.php?id="+previewBusiness.theId);
    }
    /**
     * The Sign Up button is added only when allowSignUp is true, which changes the message from
     * "You must login in order to proceed." to "You must login or sign up in order to proceed."
     */
    public void loginButtonPressed() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        String addition = "";

        if (getBusinessGroup().allowSignUp)
        {
           builder1 = builder1.setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Both the sign-up and login screens get currentSection and are marked as
                    // global accounts.
                    SignUpFragment signUpFragment = SignUpFragment.newInstance(currentSection, false);
                    signUpFragment.isGlobalAccount = true;
                    UniversalMethods.pushToFragment(getActivity(), signUpFragment);

                }
            });
            addition = "or sign up ";
        }

        builder1.setMessage("You must login " + addition + "in order to proceed.");

        builder1.setCancelable(false);


        builder1.setNeutralButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LoginFragment loginFragment = LoginFragment.newInstance(currentSection,false,null);
                loginFragment.isGlobalAccount = true;
                UniversalMethods.pushToFragment(getActivity(), loginFragment);
            }
        });
        // Cancel only closes the dialog; setCancelable(false) means this button is the way to
        // dismiss it without choosing an action.
        builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });



        AlertDialog alert11 = builder1.create();
        alert11.show();


    }


    @Override
    public void onDetach() {
        // The detach results are assigned back, so the fields reflect the detached state before
        // the fragment detaches.
        successMessageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(),successMessageReceiver);
        failureMessageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(),failureMessageReceiver);

        super.onDetach();
    }
}
