/*
 * Shows a single offer passed in the fragment arguments: its title, its description rendered as
 * HTML, its expiration text, an optional image and a share action. One-time offers and active
 * birthday offers that have a punch code can also show a redemption code, a redeem button, or
 * both, depending on redeemOptions. Redeeming sends a redeemOneTimeOffers request with this
 * fragment as the network callback, then blocks touches on the window and shows the activity's
 * refreshing view until databaseResponse clears both. After a successful redemption the user's
 * dismissal triggers a one-time offer refresh. That second response replaces the business's offer
 * list, broadcasts "ReloadOffers" and pops back; every other outcome pops back after its alert.
 */
package com.dorvidex.newgraphics;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.HTMLTagHandler;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Offer;
import com.dorvidex.models.Section;

import java.util.ArrayList;

import timber.log.Timber;

public class OffersDetailFragment extends CustomFragment implements DatabaseConnector.NetworkOperator, MainFragmentActivity.RefreshInterface
{

    /**
     * Set from the "offerObject" argument in onCreateView before the view is built; loadPage and
     * both redeem handlers read it without null checks.
     */
    private Offer offerObject = null;
    private static final long serialVersionUID = -8436998878387549647L;

    /**
     * Arguments go in a Bundle so the framework can rebuild the fragment; section and offer must
     * therefore be Serializable.
     */
    public static OffersDetailFragment newInstance(Section section, boolean ignorePageUpdates, Offer offerObject) {
        OffersDetailFragment fragment = new OffersDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("offerObject", offerObject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle bundle = this.getArguments();

        // A value of the wrong type is swallowed by the catch and leaves offerObject null.
        if (bundle != null){
            try{
                Object offer = bundle.getSerializable("offerObject");
                if (offer != null)
                    offerObject = (Offer)offer;
            }catch(Exception e){}
        }
        View mView = inflater.inflate(R.layout.offer_detail_fragment, container, false);
        setupPage(offerObject.title,null, true, false);
        loadPage(mView);
        return mView;
    }


    public void loadPage(View mView)
    {
        TextView titleTextView = (TextView) mView.findViewById(R.id.offerTitleTextView);
        final TextView descriptionTextView = (TextView) mView.findViewById(R.id.offerDescriptionTextView);
        TextView daysLeftTextView = (TextView) mView.findViewById(R.id.daysLeftTextView);
        TextView redemptionHeaderTextView = (TextView) mView.findViewById(R.id.redemptionHeaderTextView);
        TextView redeemWordTextView = (TextView) mView.findViewById(R.id.redeemWordTextView);
        // The days-left strip takes the business's secondary color, and the redeem word later
        // takes its primary color.
        mView.findViewById(R.id.daysLeftView).setBackgroundColor(getBusiness().secondaryColor);


        final ReusedImageView offerImageView = (ReusedImageView)mView.findViewById(R.id.imageView1);

        titleTextView.setText(offerObject.title);
        String tempDescription = offerObject.itemDescription;
        // Plain-text descriptions get their line breaks converted to HTML
        if(!tempDescription.toLowerCase().contains("<br>") && !tempDescription.toLowerCase().contains("<ol>") && !tempDescription.toLowerCase().contains("<li>") && !tempDescription.toLowerCase().contains("<p>") && !tempDescription.toLowerCase().contains("<ul>") && !tempDescription.toLowerCase().contains("</blockquote>"))
            tempDescription = tempDescription.replace("\n", "<br>");

        // With the check above, "Line1\nLine2" becomes "Line1<br>Line2". Text such as
        // "<p>A</p>\nB" is left as is because it already contains <p>. HTMLTagHandler receives
        // tags that Html.fromHtml does not handle itself.
        descriptionTextView.setText(Html.fromHtml("<font size='5'>" + tempDescription+"</font>",null, new HTMLTagHandler()));
        // An empty string means the offer has no expiration, shown as "Never".
        String expirationDateString = UniversalMethods.getExpirationDateStringFromMillescondsString(offerObject.expirationDate);

        if (expirationDateString.length() == 0)
            daysLeftTextView.setText("Never");
        else
            daysLeftTextView.setText(expirationDateString);

        UniversalMethods.setCustomFontTrebuchet(getActivity(),new TextView[] {titleTextView, redeemWordTextView});
        UniversalMethods.setCustomFontAvenir(getActivity(),new TextView[] {daysLeftTextView,descriptionTextView});

        // Both redemption views start hidden and are shown again only when the checks below pass.
        mView.findViewById(R.id.redemptionHeader).setVisibility(View.GONE);
        mView.findViewById(R.id.redeemButtonHolder).setVisibility(View.GONE);
        // The offer must be a one-time offer marked exactly "yes" or a birthday offer whose status
        // is Active, and its punch code must be non-empty.
        if((offerObject.isOneTimeOffer.equals("yes") || (offerObject.isBirthdayOffer && offerObject.birthdayStatus == Offer.BirthdayStatus.Active)) && offerObject.punchCode.length() >0)
        {
            // A null or empty redeemOptions defaults to showing the code. Options such as
            // "code,button" show both the code header and the button.
            if (offerObject.redeemOptions == null || offerObject.redeemOptions.length() == 0 || offerObject.redeemOptions.contains("code"))
            {
                mView.findViewById(R.id.redemptionHeader).setVisibility(View.VISIBLE);
                redemptionHeaderTextView.setText("Redemption Code: " + offerObject.punchCode);
            }

            // Unlike the code header, the button appears only when "button" is listed explicitly.
            if (offerObject.redeemOptions != null && offerObject.redeemOptions.length() > 0 && offerObject.redeemOptions.contains("button"))
            {
                redeemWordTextView.setTextColor(getBusiness().primaryColor);
                mView.findViewById(R.id.redeemButtonHolder).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.redeemButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UniversalMethods.showAlert(getActivity(), "Only the waitstaff can redeem this offer, you will lose this offer if you redeem it otherwise. After this offer is redeemed, it cannot be used again. Are you sure you want to redeem this one time offer?",new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i)
                            {
                                // The request carries the command name and the offer's punch code
                                // as offerCode.
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_command","redeemOneTimeOffers");
                                contentValues.put("offerCode",offerObject.punchCode);
                                UniversalMethods.redeemOneTimeOffers(getActivity(), OffersDetailFragment.this, contentValues);
                                // Touches stay disabled and the refreshing view stays visible
                                // until databaseResponse or onDestroyView undoes them.
                                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                ((MainFragmentActivity)getActivity()).showRefreshingView();
                            }
                        }, true);

                    }
                });
            }

        }

        // An empty picture name hides the image view entirely.
        if (offerObject.picture.length() > 0)
        {
            offerImageView.setVisibility(View.VISIBLE);
            offerImageView.setImageWithName(offerObject.picture);
        }
        else
            offerImageView.setVisibility(View.GONE);


        mView.findViewById(R.id.shareLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shares the bitmap currently shown in the offer image, exposed through a local
                // URI, via a system chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");

                Uri uri = UniversalMethods.getLocalBitmapUri(getActivity(),offerImageView);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Offer"));
            }
        });
    }

    /**
     * Required by RefreshInterface; a business refresh needs no action on this screen.
     */
    @Override
    public void businessFinishedRefreshing() {

    }

    @Override
    public void onDestroyView() {
        // Without this, leaving the screen while a request is pending would leave the activity
        // window untouchable.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ((MainFragmentActivity)getActivity()).hideRefreshingView();
        super.onDestroyView();
    }

    @Override
    public void databaseResponse(String command, String response) {
        // A response can arrive after the fragment has detached; getActivity is then null and
        // nothing is done.
        if (getActivity() == null)
            return;
        // Every response first undoes the touch block and refreshing view set before its request.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ((MainFragmentActivity)getActivity()).hideRefreshingView();
        try{
            // Commands are matched case-insensitively against the DatabaseConnector constants; any
            // other command is ignored.
            if(command.equalsIgnoreCase(DatabaseConnector.redeemOneTimeOffers))
            {
                Timber.d("IN TRY Redeem One Time Offers WITH: %s", response);
                // A body that is not a JSON object throws here and falls to the outer catch, which
                // shows the connection alert.
                JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                if(UniversalMethods.getJsonElementString(json, "response").equals("success"))
                {
                    UniversalMethods.showAlert(getActivity(), "Your offer has been successfully redeemed!", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i)
                        {
                        	// When updateOneTimeOffers returns true, the UI is blocked again while
                        	// the refreshed list is awaited; otherwise the screen simply pops
                        	// back.
                        	if (UniversalMethods.updateOneTimeOffers(getActivity(), OffersDetailFragment.this))
                        	{
                                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                ((MainFragmentActivity)getActivity()).showRefreshingView();	
                        	}
                        	else
                        		UniversalMethods.popBackStack(getActivity());
                        }
                    }, false);

                }else if (UniversalMethods.getJsonElementString(json, "response").equals("alreadyRedeemed")){

                    // "alreadyRedeemed" and every other response value both end by popping back
                    // after the user dismisses the alert.
                    UniversalMethods.showAlert(getActivity(), "Notice! This offer has already been redeemed!", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i)
                        {
                            UniversalMethods.popBackStack(getActivity());
                        }
                    }, false);
                }
                else
                {
                    UniversalMethods.showAlert(getActivity(), "Notice! Something went wrong redeeming this offer.", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i)
                        {
                            UniversalMethods.popBackStack(getActivity());
                        }
                    }, false);
                }
            }
            else if (command.equalsIgnoreCase(DatabaseConnector.updateOneTimeOffers))
            {
                try{
                    JsonObject theObject = new JsonParser().parse(response).getAsJsonObject();
                    ArrayList<Offer> offerArray = new ArrayList<Offer>();
                    // A missing or malformed "oneTimeOffer" array is logged. The offers parsed
                    // before the failure, possibly none, still replace the business list below.
                    try
                    {
                        JsonArray gotOfferArray = theObject.get("oneTimeOffer").getAsJsonArray();
                        for (int j = 0; j < gotOfferArray.size(); j ++)
                            offerArray.add(new Offer(gotOfferArray.get(j).getAsJsonObject()));
                    }
                    catch(Exception e){Timber.d(e, "101");}
                    try{
                        getBusiness().offerArray = offerArray;
                        // OffersFragment registers a receiver for "ReloadOffers", so an open list
                        // can rebuild from the new offers.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ReloadOffers"));
                        UniversalMethods.popBackStack(getActivity());
                    }catch(Exception e){Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");}

                }catch(Exception e){Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");}
            }
        }catch(Exception e)
        {
            // Reached on any exception outside the inner catches, including a parse failure of the
            // redeem response.
            UniversalMethods.showAlert(getActivity(), "Something went wrong redeeming this offer. Please check your internet and try again.", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialogInterface, int i)
                {
                    UniversalMethods.popBackStack(getActivity());
                }
            }, false);
        }

    }
}
