/*
 * Shows a terms screen with the business logo and an accept button tinted with the primary color.
 * Tapping accept stores the "AcceptedTerms" flag as true and pushes TitleLoginFragment. loadPage
 * runs from onCreateView and again from onResume.
 */
package com.dorvidex.titleboxingspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.R;

public class TermsConditionsFragment extends CustomFragment {

	private static final long serialVersionUID = -4987684487280998093L;

	public static TermsConditionsFragment newInstance(Section section,
			boolean ignorePageUpdates) {
		TermsConditionsFragment fragment = new TermsConditionsFragment();
		Bundle b = new Bundle();
		b.putSerializable("section", section);
		b.putBoolean("ignorePageUpdates", ignorePageUpdates);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.termsconditions_fragment,
				container, false);
		loadPage(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		loadPage(getView());

	}

	public void loadPage(View v) {
		if (v != null) {
			
			setupPage("", "" , false, false, false, "", "");
			
			ReusedImageView acceptTermsImageView = (ReusedImageView) v.findViewById(R.id.acceptTermsImageView);
			
			// The accept button takes its background from the business's primary color, like the
			// login button.
			acceptTermsImageView.setBackgroundColor(getBusiness().primaryColor);
			
			acceptTermsImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is stored before navigating, so it is already set when the login
					// screen appears.
					UniversalMethods.storeBoolForKey(getActivity(), true, "AcceptedTerms");
					
					UniversalMethods.pushToFragment(getActivity(), TitleLoginFragment.newInstance(currentSection, false));
					
				}
			});
			
			ReusedImageView termsCoverImageView = (ReusedImageView) v.findViewById(R.id.termsCoverImageView);
			
			// The cover image shows the business logo by name.
			termsCoverImageView.setImageWithName(getBusiness().logo);
			
			
			
		}
	}

}
