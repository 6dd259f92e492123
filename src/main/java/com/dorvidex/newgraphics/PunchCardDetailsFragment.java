/*
 * Shows one punch card as a header with photo, title, description, server code, redemption count
 * and congratulations, followed by one list row per required punch. The card comes in through the
 * fragment arguments set by newInstance, and onCreateView builds the header and the adapter from
 * it. onResume calls UniversalMethods.updatePunchCards with this fragment as the NetworkOperator,
 * so a later databaseResponse swaps in the refreshed card from getBusiness().punchCards, rewrites
 * the server code and congratulations, and rebinds the rows. databaseResponse uses headerView and
 * listViewAdapter, so it depends on onCreateView having run first.
 */
package com.dorvidex.newgraphics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.PunchCard;
import com.dorvidex.models.PunchCardPunch;
import com.dorvidex.models.Section;

public class PunchCardDetailsFragment extends CustomFragment implements DatabaseConnector.NetworkOperator{
	
	private static final long serialVersionUID = -7833272622455994745L;
	/**
	 * Stores the section, the ignorePageUpdates flag and the card in the arguments; onCreateView
	 * reads the card back under the "punchCard" key.
	 */
	public static PunchCardDetailsFragment newInstance(Section _section,boolean ignorePageUpdate,PunchCard _punchCard){
		PunchCardDetailsFragment f = new PunchCardDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", _section);
	    args.putBoolean("ignorePageUpdates", ignorePageUpdate);
	    args.putSerializable("punchCard", _punchCard);
	    f.setArguments(args);
		return f;
	}
	
	private PunchCard punchCard;
	private ListViewAdapter listViewAdapter;
	private View headerView;
	/**
	 * Reset to false in onCreateView and set to true in databaseResponse; while it is false the
	 * header keeps its placeholder text instead of a punch code.
	 */
	private boolean updatedPunch;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		updatedPunch = false;
		
		Bundle args = getArguments();
		if (args  != null) {
			try{
				
		
				// A missing value or a failed cast is swallowed here and punchCard keeps its
				// previous value; the code below dereferences punchCard without a check, so the
				// argument has to be supplied.
				Object o = args.getSerializable("punchCard");
				if(o != null){
					punchCard = (PunchCard) o;
					
				}
			}catch(Exception e){
				
			}
		}
		
		View v = inflater.inflate(R.layout.punchcarddetails_fragment, container,false);
		
		ListView listView = (ListView) v.findViewById(R.id.listView);
		headerView = inflater.inflate(R.layout.punchcarddetails_header,listView, false);
		
		// An empty photo name hides the image view entirely rather than loading nothing into it.
		if(punchCard.photo.length()>0)
			((ReusedImageView)headerView.findViewById(R.id.imageView)).setImageWithName(punchCard.photo);
		else
			headerView.findViewById(R.id.imageView).setVisibility(View.GONE);
		
		((TextView)headerView.findViewById(R.id.titleTextView)).setText(punchCard.title);
		((TextView)headerView.findViewById(R.id.descriptionTextView)).setText(punchCard.punchDescription);
		
		String serverCodeString = "Loading...";
		boolean hasOpenPunch = false;
		
		// A punch counts as open when isValidPunch passes and it is not yet punched; if several
		// are open, the last one in list order supplies the code.
		for(PunchCardPunch punchCardPunch:punchCard.punchCardPunches){
			if(punchCardPunch.isValidPunch(getActivity())){
				if(!punchCardPunch.punched){
					if(updatedPunch)
						serverCodeString = punchCardPunch.punchCode;
					hasOpenPunch = true;
				}
			}
		}
		
		// With no open punch and at least requiredPunches punches the card is complete, so the
		// last punch's code is used; for example, 10 required with 10 punched punches shows the
		// tenth punch's code.
		if(!hasOpenPunch){
			if(punchCard.punchCardPunches.size()>=punchCard.requiredPunches){
				PunchCardPunch punchCardPunch = punchCard.punchCardPunches.get(punchCard.punchCardPunches.size()-1);
				if(updatedPunch)
					serverCodeString = punchCardPunch.punchCode;
				
			}
		}
		
		((TextView)headerView.findViewById(R.id.serverCodeTextView)).setText(serverCodeString);
		// A negative count hides the redemption row, while zero is shown as "0".
		if(punchCard.punchCardRedemptions>=0){
			headerView.findViewById(R.id.redemptionNumLayout).setVisibility(View.VISIBLE);
			((TextView)headerView.findViewById(R.id.redemptionNumTextView)).setText(punchCard.punchCardRedemptions+"");
		}
		else{
			headerView.findViewById(R.id.redemptionNumLayout).setVisibility(View.GONE);
		}
		
		// The congratulations text uses the same completion test as the code selection above, so
		// both always agree on whether the card is finished.
		if(!hasOpenPunch && punchCard.punchCardPunches.size()>=punchCard.requiredPunches){
			headerView.findViewById(R.id.congratulationsTextView).setVisibility(View.VISIBLE);
		}else{
			headerView.findViewById(R.id.congratulationsTextView).setVisibility(View.GONE);
		}
		
		listView.addHeaderView(headerView);
		
		
		// Adds a 20-pixel grey strip as a footer so the list ends with a separator below the last
		// punch row.
		LinearLayout linearLayout = new LinearLayout(getActivity());
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 20);
		linearLayout.setLayoutParams(p);
		linearLayout.setBackgroundColor(Color.parseColor("#D1D1D1"));
		
		listView.addFooterView(linearLayout);
		
		listViewAdapter = new ListViewAdapter();
		listView.setAdapter(listViewAdapter);
		
		setupPage(punchCard.title,currentSection.theId,true,true,true);
		
		return v;
	}
	@Override
	public void onResume(){
		super.onResume();
		
		System.out.println("Trying to update punch");
		// A false result means no update request could be started, so the user is alerted and sent
		// to the first section whose template_id is "3" (compared ignoring case); if no section
		// matches, the page stays.
		boolean mightBeUpdating = UniversalMethods.updatePunchCards(getActivity(),this);
		if(!mightBeUpdating){
			UniversalMethods.showAlert(getContext(), "Could not get the punch card code. Please check your internet connection and try again.");
			Section sectionToPushTo = null;
			for(Section s :getBusiness().sectionArray){
				if(s.template_id.equalsIgnoreCase("3")){
					sectionToPushTo = s;
					break;
				}
				
			}
			
			if(sectionToPushTo != null){
				MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)getActivity();
				mainFragmentActivity.pushToSectionFragment(sectionToPushTo);
			}
			
		}else{
			System.out.println("in update punch");
		}
		
	}
	
	/**
	 * Supplies one row per required punch; because the header and footer are added through the
	 * ListView, the positions passed here start at 0 for the first punch row.
	 */
	public class ListViewAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return punchCard.requiredPunches;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Only a freshly inflated row gets its font, the check mark tinted with the business
			// primary color (SRC_ATOP) and the punch photo; recycled rows keep them, so the
			// binding below only sets the number and the punched look.
			if(convertView == null){
				//This is the first inflation, so the row is set up once here.
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.punchcardpunch_item,parent, false);
				//get the reference to the views in the row
				TextView countTextView = (TextView)convertView.findViewById(R.id.countTextView);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), countTextView);
				ReusedImageView checkMarkImageView = (ReusedImageView)convertView.findViewById(R.id.checkMarkImageView);
				
				Drawable checkDrawable = null;
				// From Lollipop on, the drawable is loaded with the activity theme; older versions
				// use the theme-less call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					checkDrawable = PunchCardDetailsFragment.this.getResources().getDrawable(R.drawable.check_mark,PunchCardDetailsFragment.this.getActivity().getTheme());
	    		} else{
	    			checkDrawable = PunchCardDetailsFragment.this.getResources().getDrawable(R.drawable.check_mark);
	    		}
				
				checkDrawable.setColorFilter(getBusiness().primaryColor, PorterDuff.Mode.SRC_ATOP);
				
				checkMarkImageView.setImageDrawable(checkDrawable);
				
				ReusedImageView photoImageView = (ReusedImageView)convertView.findViewById(R.id.photoImageView);
				if(punchCard.punchPhoto.length()>0){
					photoImageView.setImageWithName(punchCard.punchPhoto);
				}
				
				
			}
		    //now I have to use the position to get the appropriate data to populate
		    TextView countTextView = (TextView) convertView.findViewById(R.id.countTextView);
		    ReusedImageView photoImageView = (ReusedImageView)convertView.findViewById(R.id.photoImageView);
		    ReusedImageView checkMarkImageView = (ReusedImageView)convertView.findViewById(R.id.checkMarkImageView);
		    // Rows are numbered from 1, so position 0 shows "1".
		    countTextView.setText((position+1)+"");
		    
		    boolean shouldDraw = true;
			
			// Rows before the last recorded punch always draw as punched; from the last punch
			// onward a row is dimmed when fewer punches than required exist, or otherwise unless
			// every punch is punched. For example, with 5 required and 3 punches, rows 1 and 2
			// draw and rows 3 to 5 are dimmed; with 5 punches whose last is unpunched, rows 1 to 4
			// draw and row 5 is dimmed.
			if(punchCard.punchCardPunches.size() - 1>position){
				
			}
			else{
				
				if(punchCard.requiredPunches>punchCard.punchCardPunches.size()){
					shouldDraw = false;
				}
				else{
					shouldDraw=true;
					for(PunchCardPunch punchCardPunch: punchCard.punchCardPunches)
					{
						
						if(!punchCardPunch.punched){
							shouldDraw = false;
							break;
						}
					}
				}
			}
			if(shouldDraw){
				// A zero-length AlphaAnimation with fill-after keeps the photo at a fixed opacity:
				// full for drawn rows and 0.4 for dimmed ones. INVISIBLE on the check mark keeps
				// its space so row layouts line up.
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				// And then on your imageview
				photoImageView.startAnimation(alpha);
				checkMarkImageView.setVisibility(View.VISIBLE);
			}
			else{
				AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				// And then on your imageview
				photoImageView.startAnimation(alpha);
				checkMarkImageView.setVisibility(View.INVISIBLE);
			}

			
			return convertView;
		}
		
	}
	/**
	 * The command and response are not read; the refreshed card is found by theId in
	 * getBusiness().punchCards, and if none matches, the old card object stays.
	 */
	@Override
	public void databaseResponse(String command, String response) {
		System.out.println("in database response punch");
		updatedPunch = true;
		for(PunchCard _punchCard:getBusiness().punchCards){
			if(_punchCard.theId.equals(punchCard.theId))
			{
				punchCard = _punchCard;
				break;
			}
		}
		
		// Shown only when there is no open punch and the card is not yet complete, because both
		// cases below overwrite it.
		String serverCodeString = "Refresh Your App To Get Your Punch Code";
		boolean hasOpenPunch = false;
		
		for(PunchCardPunch punchCardPunch:punchCard.punchCardPunches){
			if(punchCardPunch.isValidPunch(getActivity())){
				if(!punchCardPunch.punched){
					serverCodeString = punchCardPunch.punchCode;
					hasOpenPunch = true;
				}
			}
		}
		
		if(!hasOpenPunch){
			if(punchCard.punchCardPunches.size()>=punchCard.requiredPunches){
				PunchCardPunch punchCardPunch = punchCard.punchCardPunches.get(punchCard.punchCardPunches.size()-1);
				serverCodeString = punchCardPunch.punchCode;
				
			}
		}
		
		System.out.println("in database response punch: " + serverCodeString);
		((TextView)headerView.findViewById(R.id.serverCodeTextView)).setText(serverCodeString);
		
		if(!hasOpenPunch && punchCard.punchCardPunches.size()>=punchCard.requiredPunches){
			headerView.findViewById(R.id.congratulationsTextView).setVisibility(View.VISIBLE);
		}else{
			headerView.findViewById(R.id.congratulationsTextView).setVisibility(View.GONE);
		}
		
		// Rebinds the punch rows so they reflect the card just swapped in.
		listViewAdapter.notifyDataSetChanged();
	}
	

}
