/*
 * Builds one punch-card slider page showing the card's title, description, expiry and completion
 * progress, with the bar tinted in the business's primary color, and opens the punch card details
 * when tapped. The argument constructor saves the card in the fragment arguments. After recreation
 * through the empty constructor, onCreateView reads the card back and takes the business from the
 * hosting MainFragmentActivity. Tapping needs a section with template "22", or nothing opens.
 */
package com.dorvidex.homescreenfragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.PunchCard;
import com.dorvidex.models.PunchCardPunch;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.PunchCardDetailsFragment;
import com.dorvidex.newgraphics.R;

public class PunchCardPageFragment extends Fragment {

	PunchCard punchCard;
	Business business;
	
	public PunchCardPageFragment() {}
	
	public PunchCardPageFragment(PunchCard punchCard, Business business) {
		this.punchCard = punchCard;
		this.business = business;
		Bundle args = new Bundle();
		args.putSerializable("punchCard", punchCard);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  if(punchCard == null) {
			  punchCard = (PunchCard) getArguments().getSerializable("punchCard");
			  business = ((MainFragmentActivity) getActivity()).business;
		  }
		  ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.punch_card_slide_page, container, false);
		
		  final TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
		  final TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
		  final TextView progressTextView = (TextView)rootView.findViewById(R.id.progressTextView);
		  final TextView expirationTextView = (TextView)rootView.findViewById(R.id.expirationTextView);
		  final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		  
		  titleTextView.setText(punchCard.title);
		  descriptionTextView.setText(punchCard.punchDescription);
		  
		  String expirationDate = UniversalMethods.getExpirationDateStringFromMillescondsString(punchCard.expirationDate);
		  // INVISIBLE rather than GONE keeps the line's space in the layout when there is no
		  // expiry.
		  if(expirationDate.length() == 0) {
			  expirationTextView.setVisibility(View.INVISIBLE);
		  }
		  else {
			  expirationTextView.setVisibility(View.VISIBLE);
		  }
		  
		  if(expirationDate.equalsIgnoreCase("Expired") || expirationDate.length() == 0) { //Expired or missing dates leave the text blank
			  expirationTextView.setText("");
		  }
		  else {
			  expirationTextView.setText("Expires: " + expirationDate);
		  }
		  
		  // Counts only the punches that are both marked punched and accepted by isValidPunch for
		  // this activity; any other punch adds nothing to the progress.
		  int punches = 0;
		  for(PunchCardPunch punch : punchCard.punchCardPunches)
		  {
			  if(punch.isValidPunch(getActivity()) && punch.punched)
			  {
				  punches++;
			  }
		  }
		  
		  // Float division gives the completed fraction; for example, 3 punches of 10 required is
		  // 0.3. More punches than required, or any punch with zero required (which divides to
		  // infinity), is capped at 1.0.
		  float progress = (float)punches / punchCard.requiredPunches;
		  
		  if(progress >= 1.0f)
			  progress = 1.0f;
		  
		  progressBar.getProgressDrawable().setColorFilter(business.primaryColor, PorterDuff.Mode.MULTIPLY);
		  // The bar runs from 0 to 1000 so the fraction keeps three digits; 0.3 becomes a progress
		  // of 300.
		  progressBar.setMax(1000);
		  progressBar.setProgress((int)(1000.0f*progress));
		  
		  // Shows the fraction as a percentage with two decimals, so 0.3 gives "30.00% completed".
		  // String.format uses the default locale, so the decimal separator can be a comma.
		  String text = String.format("%.2f", progress * 100.0f) + "%";
		  progressTextView.setText(text + " completed");
		  
		  rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Section foundSection = null;
				//Template "22" is the punch cards section
				for(Section section : business.sectionArray) {
					if(section.template_id.equals("22")) {
						foundSection = section;
						break;
					}
				}
				
				if(foundSection != null)
					UniversalMethods.pushToFragment(getActivity(), PunchCardDetailsFragment.newInstance(foundSection, false, punchCard));
			}
		  });
		
		  return rootView;
	}
}
