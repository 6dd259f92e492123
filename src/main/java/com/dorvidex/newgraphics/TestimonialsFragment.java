/*
 * Shows the business's testimonials as a list; each row has a picture, a quote, a name and, when a
 * video address is given, an embedded player. The adapter reads getBusiness().testimonialArray on
 * every call instead of keeping a copy, so the count and rows follow that array. An empty quote or
 * name collapses its view, and the video holder is hidden when the youtube field is empty. The
 * video is embedded by loading an HTML iframe page into a WebView with JavaScript switched on.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;
import com.dorvidex.models.Testimonial;

import java.net.URLEncoder;

public class TestimonialsFragment extends CustomFragment {
	private static final long serialVersionUID = -5627132422816740060L;

    public static TestimonialsFragment newInstance(Section theSection, boolean ignorePages) {
        TestimonialsFragment fragment = new TestimonialsFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", theSection);
        args.putBoolean("ignorePageUpdates", ignorePages);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.testimonials_fragment, container, false);

        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(new ListViewAdapter());

        // Uses currentSection's name and id for the page, so a section must be available by this
        // point.
        this.setupPage(currentSection.name, currentSection.theId, false, true, true);

        return view;
    }

    /**
     * Rows come from testimonialArray by position; getItem returns null and item ids are the
     * positions.
     */
    public class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getBusiness().testimonialArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View itemView = convertView;

            // Fonts are applied only on first inflate and persist when rows are recycled; texts,
            // picture and visibility below are set for every position, so a reused row takes the
            // new testimonial's values.
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.testimonial_item, parent, false);

                TextView quoteTextView = (TextView)itemView.findViewById(R.id.quoteTextView);
                TextView nameTextView = (TextView)itemView.findViewById(R.id.nameTextView);

                UniversalMethods.setCustomFontTrebuchet(getActivity(), nameTextView);
                UniversalMethods.setCustomFontAvenir(getActivity(), quoteTextView);
            }

            Testimonial item = getBusiness().testimonialArray.get(position);

            ReusedImageView personImageView = (ReusedImageView)itemView.findViewById(R.id.personImageView);
            personImageView.setImageWithName(item.picture);

            TextView quoteTextView = (TextView)itemView.findViewById(R.id.quoteTextView);
            TextView nameTextView = (TextView)itemView.findViewById(R.id.nameTextView);
            View webViewHolder = (View)itemView.findViewById(R.id.youtubeWebViewHolder);

            quoteTextView.setText(item.itemDescription);
            nameTextView.setText(item.name);

            // Empty strings collapse the view with GONE so that it takes no space.
            if (item.itemDescription.length() > 0) {
                quoteTextView.setVisibility(View.VISIBLE);
            }
            else {
                quoteTextView.setVisibility(View.GONE);
            }

            if (item.name.length() > 0) {
                nameTextView.setVisibility(View.VISIBLE);
            }
            else {
                nameTextView.setVisibility(View.GONE);
            }

            // A non-empty youtube value is placed as it stands into the iframe's src attribute.
            if (item.youtube.length() > 0) {
                String youTubeURL = item.youtube;

                WebView youtubeWebView = (WebView)itemView.findViewById(R.id.youtubeWebView);
                youtubeWebView.setWebChromeClient(new WebChromeClient());

                // Converts pixels to density-independent units: 1080 px at density 3.0 gives 360,
                // so webViewWidth is 330 and the iframe width is 310, with a fixed height of 140.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
                int webViewWidth = (int)screenWidth - 30;

                WebSettings webSettings = youtubeWebView.getSettings();

                // Lets the loaded iframe page run scripts.
                webSettings.setJavaScriptEnabled(true);

                try {
                    // URLEncoder turns spaces into '+' and a literal '+' into %2B, so replacing
                    // '+' with a space restores only the spaces; loadData then receives
                    // percent-encoded HTML.
                    String iframe = URLEncoder.encode("<html><body><iframe class='youtube-player' type='text/html5' width='" + (webViewWidth - 20) + "' height='140' src='" + youTubeURL + "' frameborder='0' allowfullscreen></iframe></body></html>", "UTF-8").replaceAll("\\+", " ");
                    youtubeWebView.loadData(iframe, "text/html", Xml.Encoding.UTF_8.toString());
                }
                catch (Exception exception) {
                    // On failure the trace is printed, and the holder below is still made visible.
                    exception.printStackTrace();
                }

                webViewHolder.setVisibility(View.VISIBLE);
            }
            else {
                webViewHolder.setVisibility(View.GONE);
            }

            return itemView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
