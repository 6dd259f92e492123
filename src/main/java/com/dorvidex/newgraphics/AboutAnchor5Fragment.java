/*
 * Shows a static about page: it inflates a fixed layout, underlines the web address in the email
 * text view, opens that site in a browser when the view is tapped, and sets the page title through
 * setupPage. newInstance builds the fragment with its arguments.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;

public class AboutAnchor5Fragment extends CustomFragment {
    
    private static final long serialVersionUID = -1715555674924051655L;
    
    /**
     * Stores the section as a Serializable and the see-all flag under "ignorePageUpdates" in the
     * arguments bundle, which Android keeps when the fragment is recreated.
     */
    public static AboutAnchor5Fragment newInstance(Section section, boolean isFromSeeAll) {
        AboutAnchor5Fragment frag = new AboutAnchor5Fragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", isFromSeeAll);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.about_anchor_fragment, container, false);
        
        TextView phoneTextView = (TextView)view.findViewById(R.id.phoneTextView);
        TextView emailTextView = (TextView)view.findViewById(R.id.emailTextView);
        
        String emailString = new String("harborsupply.example");
        SpannableString spannableString = new SpannableString(emailString);
        // The underline spans the whole string, from 0 to its length, so the text reads as a
        // tappable link.
        spannableString.setSpan(new UnderlineSpan(), 0, emailString.length(), 0);
        emailTextView.setText(spannableString);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                UniversalMethods.openBrowser(getActivity(), "http://www.harborsupply.example");
            }
        });
        setupPage("About Harbor Supply", null, true, false, true);
        return view;
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
    }
}
