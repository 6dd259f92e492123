/*
 * Shows a static about page with three tappable images: one starts a phone call, one opens a
 * website and one opens an email composer. Each goes through a UniversalMethods helper with a
 * fixed number or address. newInstance packs the section and the see-all flag into the arguments
 * bundle before the fragment is used.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;

public class AboutOOTBFragment extends CustomFragment {

    private static final long serialVersionUID = -3078037374660251367L;

    /**
     * Uses the same two arguments and keys as AboutAnchor5Fragment.newInstance, so either about
     * page is built the same way.
     */
    public static AboutOOTBFragment newInstance(Section section, boolean isFromSeeAll) {
        AboutOOTBFragment frag = new AboutOOTBFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", isFromSeeAll);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about_ootb_fragment, container, false);

        ReusedImageView callUsImageView = (ReusedImageView)view.findViewById(R.id.callUsImageView);
        ReusedImageView visitUsImageView = (ReusedImageView)view.findViewById(R.id.visitUsImageView);
        ReusedImageView emailUsImageView = (ReusedImageView)view.findViewById(R.id.emailUsImageView);

        // Each listener calls getActivity() only when tapped, so it uses whichever activity hosts
        // the fragment at that moment.
        callUsImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UniversalMethods.openPhoneIntent(getActivity(), "5555550100");
            }
        });

        visitUsImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UniversalMethods.openBrowser(getActivity(), "http://brightlaneapps.example/");
            }
        });

        emailUsImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UniversalMethods.openEmailIntent(getActivity(), "customercare@brightlaneapps.example");
            }
        });

        // The title is the only text argument passed; setupPage runs after all three listeners are
        // attached and before the view is returned.
        setupPage("About Brightlane Apps", null, true, false, true);
        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
    }
}
