/*
 * Shows a summary card for one event: init inflates the layout and wires the more-info button, and
 * setUpNextEventView then fills in the title and date/location text and colors the button. The
 * button's click handler reads the activity, section and event that setUpNextEventView stores, so
 * that call must come before any click. On click it hands all three to
 * EventItemFragment.pushToEventItem.
 */
package com.dorvidex.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvidex.models.EventItem;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.EventItemFragment;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

public class NextEventView extends RelativeLayout {

    Section currentSection;
    MainFragmentActivity activity;
    EventItem nextEvent;

    TextView titleTextView;
    TextView dateLocationTextView;

    View moreInfoButton;

    public NextEventView(Context context) {
        super(context);
        init();
    }

    public NextEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NextEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public NextEventView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflates the card's layout with this view as its parent, so the findViewById calls below
        // search the inflated children.
        RelativeLayout.inflate(getContext(), R.layout.nexteventview, this);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setMaxLines(2);

        dateLocationTextView = (TextView) findViewById(R.id.dateLocationTextView);

        moreInfoButton = findViewById(R.id.moreInfoButton);
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventItemFragment.pushToEventItem(activity, currentSection, nextEvent);
            }
        });
    }

    public void setUpNextEventView(MainFragmentActivity mainFragmentActivity, Section section, EventItem eventItem) {
        currentSection = section;
        activity = mainFragmentActivity;
        nextEvent = eventItem;

        titleTextView.setText(eventItem.title);
        dateLocationTextView.setText(eventItem.getDateLocationString());

        // The button's background is cast to GradientDrawable, so the layout must give it a shape
        // drawable; its fill is then set to the business's primary color.
        GradientDrawable gradientDrawable = (GradientDrawable) moreInfoButton.getBackground();
        gradientDrawable.setColor(mainFragmentActivity.business.primaryColor);
    }

}
