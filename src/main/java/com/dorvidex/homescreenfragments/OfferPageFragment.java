/*
 * Builds one offer slider page with the offer's title, picture, white HTML-rendered description
 * and a start or expiry line, and opens the offer's detail screen when tapped. The argument
 * constructor keeps the offer in the fragment arguments, so a fragment recreated through the empty
 * constructor can read it back in onCreateView, with the business taken from the hosting
 * MainFragmentActivity. The tap finds the section whose theId equals the offer's section_id and
 * pushes an OffersDetailFragment for it.
 */
package com.dorvidex.homescreenfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.HTMLTagHandler;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.DisplayRule;
import com.dorvidex.models.Offer;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.OffersDetailFragment;
import com.dorvidex.newgraphics.R;

public class OfferPageFragment extends Fragment {

	Offer offer;
	Business business;
	
	public OfferPageFragment() {}
	
	public OfferPageFragment(Offer offer, Business business) {
		this.offer = offer;
		this.business = business;
		Bundle args = new Bundle();
		args.putSerializable("offer", offer);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  if(offer == null) {
			  offer = (Offer) getArguments().getSerializable("offer");
			  business = ((MainFragmentActivity) getActivity()).business;
		  }
		  ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.offer_slide_page, container, false);
		
		  final TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
		  final TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
		  final TextView dateTextView = (TextView)rootView.findViewById(R.id.expiresTextView);
		  final ReusedImageView offerImageView = (ReusedImageView)rootView.findViewById(R.id.offerImageView);
		  
		  String description = offer.itemDescription;
		  
		  // A description with none of these tags, checked in lower case, is treated as plain text
		  // and its newlines become <br>, because Html.fromHtml would otherwise fold them into
		  // spaces. For example, "Line1\nLine2" then renders on two lines.
		  if(!(description.toLowerCase().contains("<br>") || description.toLowerCase().contains("<ol>") || description.toLowerCase().contains("<li>") || description.toLowerCase().contains("<p>")
				  || description.toLowerCase().contains("<ul>") || description.toLowerCase().contains("</blockquote>"))) {
			  
			  description = description.replace("\n", "<br>");
		  }
		  
		  // Wraps the description in font and center tags with a white color; HTMLTagHandler
		  // receives any tag that Html.fromHtml does not handle itself.
		  description = "<font size='4' color='#ffffff'><center>" + description + "</center></font>";
		  
		  Spanned result = Html.fromHtml(description, null, new HTMLTagHandler());
		  descriptionTextView.setText(result);
		  
		  String dateString = UniversalMethods.getExpirationDateStringFromMillescondsString(offer.expirationDate);
		  // An empty expiry string clears the text and leaves the view's visibility as the layout
		  // sets it; a non-empty one makes the line visible.
		  if(dateString.length() == 0) {
			  dateTextView.setText("");
		  }
		  else {
			  dateTextView.setVisibility(View.VISIBLE);
		  }
		  
		  // Preview offers show "Starts: " with the active start date whatever the expiry.
		  // Otherwise a helper result such as "6/30" becomes "Expires: 6/30".
		  if(offer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Preview) {
			  dateTextView.setText("Starts: " + offer.getActiveStartDate());
		  }
		  else if(dateString.equalsIgnoreCase("Expired") || dateString.length() == 0) { //Expired or missing dates are shown without the "Expires: " prefix
			  dateTextView.setText(dateString);
		  }
		  else {
			  dateTextView.setText("Expires: " + dateString);
		  }
		  
		  titleTextView.setText(offer.title);
		  offerImageView.setImageWithName(offer.picture);
		  
		  rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Section foundSection = null;
				for(Section section : business.sectionArray) {
					if(section.theId.equals(offer.section_id)) {
						foundSection = section;
						break;
					}
				}
				
				if(foundSection != null)
					UniversalMethods.pushToFragment(getActivity(), OffersDetailFragment.newInstance(foundSection, false, offer));
			}
		  });
		
		  return rootView;
	}
}
