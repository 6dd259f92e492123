/*
 * Lists each of the business's punch cards with title, progress bar, percentage, redemption count
 * and expiration, and opens PunchCardDetailsFragment when a row is tapped. onCreateView attaches a
 * broadcast receiver for "ReloadPunchCards", asks for login when no loginID is stored, adds an
 * optional text/image header and installs the adapter. The adapter reads getBusiness().punchCards
 * on every getCount and getView call, so refreshed data shows up on the next rebind. onResume
 * requests a punch card update without a callback and shows the top progress bar while one may be
 * running, and onDetach detaches the receiver stored in messageReceiver.
 */
package com.dorvidex.newgraphics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.PunchCard;
import com.dorvidex.models.PunchCardPunch;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCustomization;

import java.io.Serializable;

import timber.log.Timber;

public class PunchCardsFragment extends CustomFragment {
	
	private static final long serialVersionUID = -7793649457112978369L;
	public static PunchCardsFragment newInstance(Section _section,boolean ignorePageUpdate){
		PunchCardsFragment f = new PunchCardsFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", _section);
	    args.putBoolean("ignorePageUpdates", ignorePageUpdate);
	    f.setArguments(args);
		return f;
	}

	CustomBroadCastReceiver messageReceiver=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// The previous receiver is passed in and the returned one is kept, so onDetach can hand
		// the same object to detachBroadcastReceiver.
		messageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(messageReceiver, getActivity(), this, "PunchCardsFragment", "ReloadPunchCards");
		View v = inflater.inflate(R.layout.punchcards_fragment, container,false);
		
		String loginID = UniversalMethods.getStoredStringForKey(getActivity(), "loginID");
		
		// A null or empty loginID shows a non-cancelable three-choice dialog; the page setup and
		// list below are still built behind it.
		if(loginID==null || loginID.length()==0){
			
			new AlertDialog.Builder(getActivity())
	        .setMessage("You must login or sign up in order to use punch cards.")
	        .setCancelable(false)
	        .setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)getActivity();
	            	SignUpFragment signUpFragment = SignUpFragment.newInstance(currentSection, false);
	            	mainFragmentActivity.pushToFragment(signUpFragment);
	            }
	        })
	        .setNeutralButton("Login", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)getActivity();
	            	LoginFragment loginFragment = LoginFragment.newInstance(currentSection, false,null);
	            	mainFragmentActivity.pushToFragment(loginFragment);
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// A section whose theId equals defaultSectionId ends the search at once;
	            	// otherwise the last template "3" section seen is kept. For example, [A
	            	// (template 3), B (default)] picks B and [A (template 3), C (template 3)]
	            	// picks C, and when nothing matches the home fragment is pushed.
	            	Section sectionToPushTo = null;
	            	for(Section s :getBusiness().sectionArray){
	    				if(s.theId.equalsIgnoreCase(getBusiness().defaultSectionId+"")){
	    					sectionToPushTo = s;
	    					break;
	    				}
	    				if(s.template_id.equalsIgnoreCase("3")){
	    					sectionToPushTo = s;
	    					continue;
	    				}
	    				
	    			}
	            	if(sectionToPushTo == null){
	            		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)getActivity();
			    		mainFragmentActivity.pushToHomeFragment();
	            	}
	            	else{
	            		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)getActivity();
			    		mainFragmentActivity.pushToSectionFragment(sectionToPushTo);
	            	}
	            	
	            }
	        }).create().show();
		}
		
		setupPage(currentSection.name,currentSection.theId,false,true,true);
		
		ListView listView = (ListView) v.findViewById(R.id.listView);
		
		// The header is added only if the customization exists and has text (custom1) or an image
		// name (custom2); each of the two views is shown only when its own value is non-empty.
		SectionCustomization sectionCustomization = currentSection.getSectionCustomization(getActivity(), "PunchCardTextImage");
		if(sectionCustomization != null){
			if(sectionCustomization.custom1.length()>0||sectionCustomization.custom2.length()>0){
				View headerView = inflater.inflate(R.layout.punchcards_header,listView, false);
				ReusedImageView imageView = (ReusedImageView)headerView.findViewById(R.id.punchCardImageView);
				TextView textView = (TextView)headerView.findViewById(R.id.punchCardTextView);
				imageView.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				if(sectionCustomization.custom1.length()>0){
					textView.setVisibility(View.VISIBLE);
					textView.setText(sectionCustomization.custom1);
				}
				if(sectionCustomization.custom2.length()>0){
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageWithName(sectionCustomization.custom2);
				}
				listView.addHeaderView(headerView);
			}
		}
		
		listViewAdapter = new ListViewAdapter();
		listView.setAdapter(listViewAdapter);
		
		
		
		return v;
	}
	
	public ListViewAdapter listViewAdapter;
	
	public class ListViewAdapter extends BaseAdapter implements Serializable{
		
		private static final long serialVersionUID = 5980598776941904857L;

		@Override
		public int getCount() {
			return getBusiness().punchCards.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Fonts are applied once when a row is first inflated, because recycled rows already
			// carry them.
			if(convertView == null){
				//This is the first inflation, so the fonts are set up once here.
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.punchcard_item,parent, false);
				//get the reference to the textViews in the view
				TextView titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
				TextView progressTextView = (TextView)convertView.findViewById(R.id.progressTextView);
		    	UniversalMethods.setCustomFontTrebuchet(getActivity(), titleTextView);
		    	UniversalMethods.setCustomFontAvenir(getActivity(), progressTextView);
			}
		    //now I have to use the position to get the appropriate data to populate
		    TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		    TextView progressTextView = (TextView) convertView.findViewById(R.id.progressTextView);
		    TextView expirationTextView = (TextView) convertView.findViewById(R.id.expirationTextView);
		    ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
		    
		    final PunchCard punchCard = getBusiness().punchCards.get(position);
		    
		    titleTextView.setText(punchCard.title);
		    
		    // Only punches that are both valid and punched count, and progress is their share of
		    // requiredPunches; for example, 3 of 10 gives 0.3.
		    int numValidPunches = 0;
		    float progress = 0;
		    for(PunchCardPunch punchCardPunch : punchCard.punchCardPunches){
		    	if(punchCardPunch.isValidPunch(getActivity())){
		    		if(punchCardPunch.punched){
			    		numValidPunches++;
			    	}
		    	}
		    }
		    progress = ((float) numValidPunches)/((float) punchCard.requiredPunches);
		    
		    // A complete card gets a green tint, using the same green as both multiply and add; an
		    // unfinished one gets amber multiplied with a dark brown add.
		    if(progress>=1){
		    	int redFilter = Color.argb(255, 6, 194, 3);
				int green = Color.argb(255, 6, 194, 3);
				
				LightingColorFilter cFilter = new LightingColorFilter(redFilter, green);
				progressBar.getProgressDrawable().setColorFilter(cFilter);
		    }
		    else{
		    	int redFilter = Color.argb(255, 255, 180, 0); 
				int green = Color.argb(255, 84, 36, 0);
				LightingColorFilter cFilter = new LightingColorFilter(redFilter, green);
				progressBar.getProgressDrawable().setColorFilter(cFilter);
		    }
		    
		    
			// A maximum of 1000 gives tenth-of-a-percent steps, so 0.3 becomes progress 300.
			progressBar.setMax(1000);
			progressBar.setProgress((int)(progress*1000));
			
			// Formats with two decimals and drops a single trailing zero: "30.00%" checks its
			// second-to-last character, finds '0' and becomes "30.0%", while "33.33%" stays as it
			// is.
			String progressString = String.format("%.2f", progress*100) + "%";
			if(progressString.charAt(progressString.length()-2) == '0'){
				progressString = progressString.substring(0, progressString.length()-2) + "%";
			}
			
			// A negative count adds nothing, and exactly 1 uses the singular form, giving for
			// example "30.0% - Redeemed 2 times".
			if(punchCard.punchCardRedemptions>=0){
				String stringToAppend = punchCard.punchCardRedemptions == 1? "Redeemed 1 time":"Redeemed " + punchCard.punchCardRedemptions + " times";
				progressString += (" - " + stringToAppend);
			}
			
			progressTextView.setText(progressString);
		    
		    // An empty date hides the label while keeping its space; "Expired" leaves it visible
		    // but blank; any other value is shown after "Expires: ".
		    String expirationDateString = UniversalMethods.getExpirationDateStringFromMillescondsString(punchCard.expirationDate);
		    if(expirationDateString.length()==0){
		    	expirationTextView.setVisibility(View.INVISIBLE);
		    }else{
		    	expirationTextView.setVisibility(View.VISIBLE);
		    }
		    
		    if(expirationDateString.equalsIgnoreCase("Expired") || expirationDateString.length() == 0){
		    	expirationTextView.setText("");
		    }
		    else{
		    	expirationTextView.setText("Expires: " + expirationDateString);
		    }
		
		    // The listener is replaced on every bind and captures the card for this position, so a
		    // recycled row opens the card it currently shows.
		    convertView.setOnClickListener(new View.OnClickListener() {
				@Override
		    	public void onClick(View arg0) {
		    		
		    		UniversalMethods.pushToFragment(getActivity(),PunchCardDetailsFragment.newInstance(currentSection,false,punchCard));
		    	}
		    });
		    
			return convertView;
		}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Timber.d("WE ARE NOW RESUMING THE VIEW");
		// Passing null means no NetworkOperator is notified here; the top progress bar is shown
		// only when the call reports that an update may be underway.
		boolean mightBeUpdating = UniversalMethods.updatePunchCards(getActivity(),null);
		if(mightBeUpdating){
			((MainFragmentActivity)getActivity()).findViewById(R.id.topProgressBar).setVisibility(View.VISIBLE);
		}
		
	}
	@Override
	public void onDetach(){
		// Detaches the receiver attached in onCreateView before the base class detach runs,
		// keeping whatever value detachBroadcastReceiver returns.
		messageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getActivity(), messageReceiver);
		super.onDetach();
	}
	
}
