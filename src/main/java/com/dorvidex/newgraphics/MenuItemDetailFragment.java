/*
 * Builds the detail screen for one menu item, which newInstance hands over in the argument Bundle
 * and onCreateView reads back before inflating the layout and calling loadPage. loadPage fills
 * every part of the screen from that MenuItem and the current business: the title, an HTML
 * description, prices, a link row, Twitter and Facebook buttons for the item's location,
 * like/dislike buttons, survey rows, a location row, a generic share button, and either a single
 * picture or a paged photo slider with dots. For the slider, mStatusChecker reposts itself on
 * mHandler every mInterval milliseconds to advance the page. onPageSelected restarts that
 * countdown after a manual swipe, and onDestroy stops it. ImagePagerAdapter tags each page view
 * with its position, so the share handlers can find the visible image with
 * findViewWithTag(getCurrentItem()).
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.HTMLTagHandler;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Location;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.MenuItemPrice;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCustomization;
import com.dorvidex.models.SurveyItem;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuItemDetailFragment extends CustomFragment {	
	
	
	private static final long serialVersionUID = -4089014491697806787L;
	
	CustomBroadCastReceiver onRequestPermissionsResult = null;

	private MenuItem menuItemObject;
	
	/**
	 * When true and the item resolves to a location, loadPage shows a row that opens that
	 * location.
	 */
	private boolean fromGlobalMenuSection = false;
	
	/**
	 * Stores the values in the argument Bundle so the fragment can be rebuilt from its arguments;
	 * onCreateView reads back only fromGlobalMenuSection and menuItemObject.
	 */
	public static MenuItemDetailFragment newInstance(Section section, boolean ignorePageUpdates, MenuItem menuItem, boolean fromGlobalMenuSection) {
		
		MenuItemDetailFragment f = new MenuItemDetailFragment();
		Bundle args = new Bundle();		
		args.putSerializable("section", section);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		args.putBoolean("fromGlobalMenuSection", fromGlobalMenuSection);
		args.putSerializable("menuItemObject", menuItem);
		f.setArguments(args);
        return f;
		
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		Bundle args = getArguments();
		if (args != null) {			
			
			// getBoolean yields false when the key is absent, so the location row stays hidden for
			// fragments built without this flag.
			this.fromGlobalMenuSection = args.getBoolean("fromGlobalMenuSection");
			// A value under this key that is not a MenuItem is ignored here, yet setupPage below
			// dereferences menuItemObject, so callers must always supply a MenuItem.
			try {
				Serializable s = args.getSerializable("menuItemObject");
				if (s != null) {
					this.menuItemObject = (MenuItem)s;
				}
			} catch (Exception e) {
				
			}
			
		}		
		
		View v = inflater.inflate(R.layout.menu_detail_fragment, container, false);
		
		setupPage(this.menuItemObject.title, null, true, false, false);
		
		loadPage(inflater, v);
		
		return v;
	}

	ImagePagerAdapter adapter; 
	ViewPager photoSlider; 

	/**
	 * Set only while mStatusChecker is moving the pager, so onPageSelected can tell its own page
	 * changes apart from user swipes.
	 */
	boolean isAutoScroll = false; 
	/**
	 * Holds one dot per image, and index i matches pager position i; onPageSelected relies on this
	 * to highlight the right dot.
	 */
	ArrayList<ReusedImageView> dotsArray; 
	/**
	 * Delay in milliseconds between automatic slider advances, used for both the first post and
	 * every repost.
	 */
	private int mInterval = 5000;
	/**
	 * Created lazily in loadPage only when the item has slider images, so it stays null for
	 * single-picture items and onDestroy checks for that.
	 */
	private Handler mHandler; 
	
	public void loadPage(LayoutInflater inflater, View v)
	{

		TextView menuItemTitleTextView = (TextView) v.findViewById(R.id.menuItemTitleTextView);
		menuItemTitleTextView.setTextColor(getBusiness().primaryColor);
		TextView menuItemDescriptionTextView = (TextView) v.findViewById(R.id.menuItemDescriptionTextView);					
		TextView linkTextView = (TextView) v.findViewById(R.id.linkTextView);					
		TextView locationTextView = (TextView) v.findViewById(R.id.locationTextView);					
		ReusedImageView picture1 = (ReusedImageView) v.findViewById(R.id.imageView1);
        ReusedImageView customClassificationImageView = (ReusedImageView)v.findViewById(R.id.customClassificationImage);
        if (menuItemObject.customClassificationImage != null && menuItemObject.customClassificationImage.length() > 0) {
            customClassificationImageView.setVisibility(View.VISIBLE);
            customClassificationImageView.setImageWithName(menuItemObject.customClassificationImage);
        } else {
            customClassificationImageView.setVisibility(View.GONE);
        }
			
		menuItemTitleTextView.setText(this.menuItemObject.title);
		String adjustedString = this.menuItemObject.itemDescription; 				
		// The description is treated as plain text unless it contains one of these tags, checked
		// case-insensitively. Plain-text newlines become <br> because Html.fromHtml collapses
		// them; for example "Spicy\nHot" renders on two lines. Text already containing "<p>" keeps
		// its raw newlines.
		if (!adjustedString.toLowerCase().contains("<br>") && 
			!adjustedString.toLowerCase().contains("<ol>") &&
			!adjustedString.toLowerCase().contains("<li>") && 
			!adjustedString.toLowerCase().contains("<p>") &&					
			!adjustedString.toLowerCase().contains("<ul>") &&
			!adjustedString.toLowerCase().contains("</blockquote>")) {
			adjustedString = adjustedString.replace("\n", "<br>");
		}
		// Wraps the text in a size-5 font tag and passes an HTMLTagHandler, which Html.fromHtml
		// calls for any tag it does not handle itself.
		menuItemDescriptionTextView.setText(Html.fromHtml("<font size='5'>" + adjustedString + "</font>", null, new HTMLTagHandler()));
			
		UniversalMethods.setCustomFontTrebuchet(getActivity(), menuItemTitleTextView);
		UniversalMethods.setCustomFontAvenir(getActivity(), linkTextView, menuItemDescriptionTextView);
		
		TextView costTextView = (TextView) v.findViewById(R.id.costTextView);			
		
		// The first price reuses the costTextView already in the layout. Each further price gets
		// an inflated view that copies its layout params and is appended to priceHolder. With
		// three prices, costTextView holds the first and two new views are added. With none, the
		// cost view is hidden.
		if (this.menuItemObject.prices.size() > 0) {
			for (int i = 0; i < this.menuItemObject.prices.size(); i++) {
				MenuItemPrice price = this.menuItemObject.prices.get(i);
				if (i == 0) {
					//set the first price to our original text view
					costTextView.setText(price.text);
				} else {					
					
					TextView priceTextView = (TextView) View.inflate(getActivity(), R.layout.pricetextview, null);
					priceTextView.setText(price.text);
					
					priceTextView.setLayoutParams(costTextView.getLayoutParams());
					
					ViewGroup priceHolder = (ViewGroup) v.findViewById(R.id.priceHolder);
					
					priceHolder.addView(priceTextView);
					
				}
			}
		} else {
			costTextView.setVisibility(View.GONE);
		}
		
		
		View linkView = v.findViewById(R.id.linkView);
		// websiteURL must be non-null; an empty URL hides the whole link row.
		if (this.menuItemObject.websiteURL.length() > 0) {
			ImageView arrow = (ImageView) v.findViewById(R.id.arrow1);
			arrow.setColorFilter(Color.WHITE);
			linkTextView.setText(this.menuItemObject.websiteText);
			linkView.setBackgroundColor(getBusiness().primaryColor);
			linkView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					UniversalMethods.openBrowser(getActivity(), menuItemObject.websiteURL);									
				}
			});
		} else {
			linkView.setVisibility(View.GONE);
		}
		
		final String picture = this.menuItemObject.picture;
		
		View socialShareView = v.findViewById(R.id.socialShareView);
		
		
		final Location location = this.menuItemObject.getMenuItemLocation(getBusiness());
		
		// An item without its own picture falls back to its location's logo. For example, picture
		// "" with a location logo "x.png" gives "x.png". picture must be non-null because its
		// length is read. This path decides whether the single image and the share button appear.
		final String finalImagePath;
		if (location != null && picture.length() == 0) {
			finalImagePath = location.logo;
		} else {
			finalImagePath = picture;
		}
		
		// Becomes true only when the location-specific social row is hidden; the generic share
		// button further down is offered only in that case.
		boolean hideSocialShare = false;
		
		// The row appears when the location has either a Facebook id or a Twitter name. Both
		// buttons are made visible and given listeners here, and the one lacking its account is
		// hidden after the listeners are attached.
		if (location != null && ((location.facebookId != null && location.facebookId.length() > 0) || (location.twitterUserName != null && location.twitterUserName.length() > 0))) {
			
			TextView facebookButton = (TextView) v.findViewById(R.id.facebookButton);
			TextView twitterButton = (TextView) v.findViewById(R.id.twitterButton);
																
			facebookButton.setVisibility(View.VISIBLE);
			twitterButton.setVisibility(View.VISIBLE);
			
			twitterButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Shares through the Twitter app only, with the text preset to "@name ". The
					// image comes from the visible slider page when the item has images, otherwise
					// from picture1. If no local bitmap URI can be made, the tap does nothing.
					if (location.twitterUserName != null && location.twitterUserName.length() > 0) {
						
						if (UniversalMethods.isAppInstalled(getActivity(), "com.twitter.android")) {
							
							try {
								
								Uri uri = null; 
								
								if (menuItemObject.imagesArray != null && menuItemObject.imagesArray.size() > 0) {
									try {
										// The lookup works because ImagePagerAdapter tags each
										// page view with its Integer position. If no page matches,
										// the exception is swallowed and uri stays null.
										uri = UniversalMethods.getLocalBitmapUri(getActivity(), (ReusedImageView)photoSlider.findViewWithTag(photoSlider.getCurrentItem()));
									} catch (Exception e) {
										
									}
								} else {
									uri = UniversalMethods.getLocalBitmapUri(getActivity(), picture1); 
								}
								
								if (uri != null) {
									Intent share = new Intent(Intent.ACTION_SEND);
									share.putExtra(Intent.EXTRA_TEXT, "@" + location.twitterUserName + " ");  
									share.setType("text/plain");
									share.setPackage("com.twitter.android");
									share.putExtra(Intent.EXTRA_STREAM, uri);
									
									getActivity().startActivity(share);
								}
								
								
							} catch (Exception e) {
								
							}
						} else {
							UniversalMethods.showAlert(getActivity(), "You must install the native twitter application to share this.");
						}					
					
					}
					
				}
			});
			
			
			final ReusedImageView fbPicture = picture1;   
			
			facebookButton.setOnClickListener(new View.OnClickListener() {		
				
				@Override
				public void onClick(View v) {
					
					if (location.facebookId != null && location.facebookId.length() > 0) {
						
					
						// Each tap creates a new CallbackManager and stores it on
						// MainFragmentActivity, replacing any earlier one. The activity can then
						// pass the share dialog's result back to the callback registered just
						// below.
						if (UniversalMethods.isAppInstalled(getActivity(), "com.facebook.katana")) {
							
							ShareDialog shareDialog;				
							shareDialog = new ShareDialog(getActivity());
							((MainFragmentActivity)getActivity()).callbackManager = CallbackManager.Factory.create();
							shareDialog.registerCallback(((MainFragmentActivity)getActivity()).callbackManager, 
								new FacebookCallback<Sharer.Result>() {
    	    							    				    			    												
									@Override
									public void onCancel() {
																	
									}

									@Override
									public void onError(FacebookException e) {
																	
										// When the first attempt fails, this retries with the same
										// image selection but without the place id, using a fresh
										// ShareDialog in native mode.
										ShareDialog shareDialog = new ShareDialog(getActivity());
										
										ReusedImageView imageView; 
										
										if (menuItemObject.imagesArray != null && menuItemObject.imagesArray.size() > 0) {
											imageView = (ReusedImageView) photoSlider.findViewWithTag(photoSlider.getCurrentItem());
										} else {
											imageView = fbPicture; 
										}
										
										Bitmap bitmap = null; 
										
										if (imageView.getDrawable() instanceof BitmapDrawable) {
											 bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
										}
																    					    						    						
										SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setUserGenerated(true).build();
																    			
										ShareDialog.Mode mode = ShareDialog.Mode.NATIVE;
																    			
										SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
																    			
										builder.addPhoto(photo);
										shareDialog.show(builder.build(), mode);									
										
									}


									@Override
									public void onSuccess(Sharer.Result result) {
																	
									}
								});
                        	
                        	
							// The photo share below runs only when the SDK reports that a link
							// share dialog can be shown.
							if (ShareDialog.canShow(ShareLinkContent.class)) {
								
								ReusedImageView imageView; 
								
								if (menuItemObject.imagesArray != null && menuItemObject.imagesArray.size() > 0) {
									imageView = (ReusedImageView) photoSlider.findViewWithTag(photoSlider.getCurrentItem());
								} else {
									imageView = fbPicture; 
								}
								
								Drawable drawable = imageView.getDrawable(); 
								Bitmap bitmap = null; 
								
								
									
								if (drawable instanceof BitmapDrawable) {
									bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
								} 
								
								// The image views load asynchronously. Until the drawable is a
								// BitmapDrawable there is nothing to share, so the user is asked
								// to wait instead of getting an empty photo.
								if (bitmap == null) {
									UniversalMethods.showAlert(getActivity(), "Please wait for this item's image to finish loading before sharing.");
								} else {
								 
									SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setUserGenerated(true).build();
																
									ShareDialog.Mode mode = ShareDialog.Mode.NATIVE;
																
									SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
																
									builder.addPhoto(photo);														
									// Tags the shared photo with the location's Facebook id as its
									// place.
									builder.setPlaceId(location.facebookId);
								 																
									shareDialog.show(builder.build(), mode);
														
								}
							}
						} else {
							UniversalMethods.showAlert(getActivity(), "You must install the native Facebook app in order to share this.");
						}
						
					}
				}
			});
			
			socialShareView.setVisibility(View.VISIBLE);
			
			if (location.facebookId == null || location.facebookId.length() == 0) {
				facebookButton.setVisibility(View.GONE);
			}
			
			if (location.twitterUserName == null || location.twitterUserName.length() == 0) {
				twitterButton.setVisibility(View.GONE);
			}
			
			if (location.facebookId != null && location.facebookId.length() > 0) {
				// The SDK is initialized when the view is built rather than on tap, and only for
				// locations that have a Facebook id.
				FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
			}
			
		} else {
			socialShareView.setVisibility(View.GONE);
			
			hideSocialShare = true;
		}
		
		View likeDislikeArea = v.findViewById(R.id.likeDislikeArea);
		final SectionCustomization likeDislikeCustomization;
		
		SectionCustomization check = null;
		
		// The first section whose theId matches the item's section_id, ignoring case, supplies the
		// like/dislike settings. If no section matches, or its settings are null, the like/dislike
		// area is hidden. section_id must be non-null.
		for (Section currSection : getBusiness().sectionArray) {
			if (menuItemObject.section_id.equalsIgnoreCase(currSection.theId)) {
				check = currSection.getMenuLikeDislikeSettings(getActivity());
				break;
			}
		}
		
		likeDislikeCustomization = check;	
		
		if (likeDislikeCustomization != null) {
			likeDislikeArea.setVisibility(View.VISIBLE);
			TextView likeButton = (TextView) v.findViewById(R.id.likeButton);
			TextView dislikeButton = (TextView) v.findViewById(R.id.dislikeButton);			
					
					
			this.menuItemObject.setLikeDislikeButtons(getActivity(), likeButton, dislikeButton, likeDislikeCustomization);
					
					
			likeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Tapping like again on an item that is already liked clears the status to "".
					// Otherwise it sets "like", which replaces any earlier "dislike". The buttons
					// are then fetched again from getView() and redrawn from the stored status.
					if (menuItemObject.getUserLikeDislikeStatus(getActivity()).equalsIgnoreCase("like")) {
						MenuItem.setLikeDislikeStatus(getActivity(), "", menuItemObject);
					} else {
						MenuItem.setLikeDislikeStatus(getActivity(), "like", menuItemObject);
					}
					
					//refresh our interface
					TextView likeButton = (TextView) getView().findViewById(R.id.likeButton);
					TextView dislikeButton = (TextView) getView().findViewById(R.id.dislikeButton);			
					
					
					menuItemObject.setLikeDislikeButtons(getActivity(), likeButton, dislikeButton, likeDislikeCustomization);
				}
			});  
					
					
			dislikeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Mirrors the like handler: a second dislike tap clears the status, and any
					// other state becomes "dislike".
					if (menuItemObject.getUserLikeDislikeStatus(getActivity()).equalsIgnoreCase("dislike")) {
						MenuItem.setLikeDislikeStatus(getActivity(), "", menuItemObject);
					} else {
						MenuItem.setLikeDislikeStatus(getActivity(), "dislike", menuItemObject);
					}
					
					//refresh our interface
					TextView likeButton = (TextView) getView().findViewById(R.id.likeButton);
					TextView dislikeButton = (TextView) getView().findViewById(R.id.dislikeButton);						
					
					menuItemObject.setLikeDislikeButtons(getActivity(), likeButton, dislikeButton, likeDislikeCustomization);
				}
			});  
					
		} else {
			likeDislikeArea.setVisibility(View.GONE);
		}
		
		LinearLayout surveysLayout = (LinearLayout)v.findViewById(R.id.surveysLayout);
		// Clears the container so a repeated loadPage on the same view does not duplicate survey
		// rows.
		surveysLayout.removeAllViews(); 
		
		if (this.menuItemObject.surveysArray != null && this.menuItemObject.surveysArray.size() > 0) {
			
			// The first pass only decides whether at least one listed survey exists in the
			// business and is still untaken. It controls the header and separator. The second pass
			// then adds the rows.
			boolean surveyDisplayed = false; 
			
			for (int i = 0; i < this.menuItemObject.surveysArray.size(); i++) {
				
				String surveyID = this.menuItemObject.surveysArray.get(i);
				
				for (SurveyItem currSurveyItem : getBusiness().surveyItems) {
					
					if (currSurveyItem.theId.equalsIgnoreCase(surveyID) && !currSurveyItem.userHasTakenSurvey(getActivity(), false)) {
						surveyDisplayed = true; 
						break;
					}
								
				}								
				
			}
			
			if (surveyDisplayed) {
			
				View surveyDisplayView = (View)inflater.inflate(R.layout.detail_header_view, surveysLayout, false);
				TextView surveyDisplayTextView = (TextView)surveyDisplayView.findViewById(R.id.headerTextView);
				surveyDisplayTextView.setText(this.menuItemObject.surveyText + ":");
				surveyDisplayTextView.setTextColor(getBusiness().primaryColor);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), surveyDisplayTextView);
																										
				surveysLayout.addView(surveyDisplayView);
				
				LinearLayout separatorLayout = new LinearLayout(getActivity());
        		
        		separatorLayout.setBackgroundColor(Color.parseColor("#d9d9d9"));
        		// The separator is 1dp tall, converted to pixels through the display density; at a
        		// density of 2.0 it is 2 pixels.
        		final float scale = getActivity().getResources().getDisplayMetrics().density;
        		separatorLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * scale)));
        					        		
        		surveysLayout.addView(separatorLayout);
				
			}
				
			for (int i = 0; i < this.menuItemObject.surveysArray.size(); i++) {
				
				String surveyID = this.menuItemObject.surveysArray.get(i);
				
				for (final SurveyItem currSurveyItem : getBusiness().surveyItems) {
					
					// Adds one row per listed survey ID that the user has not taken. The break
					// stops at the first business survey matching that ID, so duplicate business
					// entries do not produce extra rows.
					if (currSurveyItem.theId.equalsIgnoreCase(surveyID) && !currSurveyItem.userHasTakenSurvey(getActivity(), false)) {
						
						View surveyView = (View)inflater.inflate(R.layout.detail_action_arow_view, surveysLayout, false);
						RelativeLayout surveysListItem = (RelativeLayout)surveyView.findViewById(R.id.detailButton);
									
						TextView surveysListTextView = (TextView)surveyView.findViewById(R.id.detailTextView);
						surveysListTextView.setText(currSurveyItem.title);
						surveysListTextView.setTextColor(getBusiness().primaryColor);
						UniversalMethods.setCustomFontTrebuchet(getActivity(), surveysListTextView);	
						
						surveysListItem.setOnClickListener(new View.OnClickListener() {												
							
							@Override
							public void onClick(View v) {									
								
								// The check is repeated at tap time because the survey may have
								// been completed after this row was built.
								if (!currSurveyItem.userHasTakenSurvey(getActivity(), false)) {
									//not taken yet, display the survey
									final SurveyItemIntroFragment fragment = SurveyItemIntroFragment.newInstance((MainFragmentActivity)getActivity(), currentSection, false, currSurveyItem, true);							
									
									if (fragment != null) {
										UniversalMethods.pushToFragment(getActivity(), fragment);
									}											
								} else {
									UniversalMethods.showAlert(getActivity(), "You have already taken this survey.");
								}
								
							}
						});
												
						surveysLayout.addView(surveyView);
						
						break;
					}
								
				}								
				
			}	
		}
		
		boolean useLocationView = false;
		View locationView = v.findViewById(R.id.locationView);
		
		if (this.fromGlobalMenuSection && location != null) {
			
			useLocationView = true;
			
			ImageView arrow2 = (ImageView) v.findViewById(R.id.arrow2);
			arrow2.setColorFilter(Color.WHITE);
			locationTextView.setText(location.name);
			locationView.setBackgroundColor(getBusiness().primaryColor);
			locationView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{					
					LocationsFragment.openLocation(getActivity(), getBusiness(), location, currentSection, true);      			
				}
			});    	
		}
		
		if (useLocationView) {
			locationView.setVisibility(View.VISIBLE);
		} else {
			locationView.setVisibility(View.GONE);
		}
		
			
		
		final View photoSliderHolder = v.findViewById(R.id.photoSliderHolder);
		
		//setup the button to share our image
		View shareLayout = v.findViewById(R.id.shareLayout);
		
		// The generic share button appears only when the location social row is hidden and an
		// image path exists. For example, a location without Facebook or Twitter and a picture of
		// "a.jpg" shows the button.
		if (!hideSocialShare || finalImagePath.length() == 0) {
			shareLayout.setVisibility(View.GONE);
		} else {
			shareLayout.setBackgroundColor(getBusiness().primaryColor);
			
			Drawable drawable = getResources().getDrawable(R.drawable.circle);	
			drawable.setColorFilter(getBusiness().primaryColor, PorterDuff.Mode.SRC_ATOP);						
								    					    
			shareLayout.setBackgroundDrawable(drawable); 
				
			shareLayout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{                
					
					
					Intent shareIntent = new Intent();
         			shareIntent.setAction(Intent.ACTION_SEND);
         			shareIntent.setType("image/*");
         			
         			Uri localBitmapUri; 
         			
         			if (menuItemObject.imagesArray != null && menuItemObject.imagesArray.size() > 0) {
         				// If the current page view cannot be found, the URI stays null. The
         				// chooser then still opens, but with no image attached.
         				localBitmapUri = null;
         				try {
         					localBitmapUri = UniversalMethods.getLocalBitmapUri(getActivity(), (ReusedImageView)photoSlider.findViewWithTag(photoSlider.getCurrentItem()));
         				} catch (Exception e) {
         					
         				}
         			} else {
         				localBitmapUri = UniversalMethods.getLocalBitmapUri(getActivity(), picture1);
         			}
         			
         			if (localBitmapUri != null)
         				shareIntent.putExtra(Intent.EXTRA_STREAM, localBitmapUri);
				                			
         			startActivity(Intent.createChooser(shareIntent, "Share Menu Item"));
				}
				
					    
			});    
		}
		
		// Hides the whole image area only when there is neither a single image path nor any slider
		// image.
		if (finalImagePath.length() <= 0 && (this.menuItemObject.imagesArray == null || this.menuItemObject.imagesArray.size() == 0)) {
			photoSliderHolder.setVisibility(View.GONE);
			picture1.setVisibility(View.GONE);
		} else {
		
			if (this.menuItemObject.imagesArray != null && this.menuItemObject.imagesArray.size() > 0) {
				
				// Cancels any pending advance left from an earlier loadPage, so only one timer
				// chain ever runs on the handler.
				if (mHandler != null)  
				{
					mHandler.removeCallbacks(mStatusChecker);
	          } else {
	        	  mHandler = new Handler();
	          }
				
				photoSlider = (ViewPager) v.findViewById(R.id.photoSlider); 
				picture1.setVisibility(View.GONE);
				
				dotsArray = new ArrayList<ReusedImageView>();		
				
				// The first dot comes from the layout and is added back after the holder is
				// cleared. One gray dot is then created for each further image, so four images
				// give one layout dot plus three new ones.
				ReusedImageView firstPageDot = (ReusedImageView) v.findViewById(R.id.firstPageDot);
				dotsArray.add(firstPageDot);
				
				LinearLayout pageControlHolder = (LinearLayout)v.findViewById(R.id.pageControlHolder);
				pageControlHolder.removeAllViews();	
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
				           LinearLayout.LayoutParams.WRAP_CONTENT,
				           LinearLayout.LayoutParams.WRAP_CONTENT
				   );
				params.setMargins(5, 5, 5, 5);
				pageControlHolder.addView(firstPageDot, params);				
				
				for (int i = 1; i < this.menuItemObject.imagesArray.size(); i++) {
					ReusedImageView pageControlImageView = new ReusedImageView(getActivity());
					pageControlImageView.setImageResource(R.drawable.small_gray_circle);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(  
					           LinearLayout.LayoutParams.WRAP_CONTENT,
					           LinearLayout.LayoutParams.WRAP_CONTENT
					   );
					   params2.setMargins(5, 5, 5, 5);
					   pageControlHolder.addView(pageControlImageView, params2);
					   dotsArray.add(pageControlImageView);
				}
				
				// A single image needs no page indicator.
				if (this.menuItemObject.imagesArray.size() <= 1) {
					pageControlHolder.setVisibility(View.GONE);
				}
				
				
				photoSliderHolder.setVisibility(View.VISIBLE);
								
				adapter = new ImagePagerAdapter(); 
				photoSlider.setAdapter(adapter); 
									
				photoSlider.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
					@Override
					public void onPageScrollStateChanged(int arg0) {
						
					}
			
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						
					}
			
					@Override
					public void onPageSelected(int index) {
						
						//cancel the auto-scroll timer if needed
						if (!isAutoScroll) {
			                mHandler.removeCallbacks(mStatusChecker);       
			              }
						
						for (int i = 0; i < dotsArray.size(); i++) {
							ReusedImageView imageView = dotsArray.get(i);
							
							if (index == i) {
								imageView.setImageResource(R.drawable.small_white_circle);
							} else {
								imageView.setImageResource(R.drawable.small_gray_circle);
							}
						}
						
						//attach our timer again if needed
						if (!isAutoScroll) {
							mHandler.postDelayed(mStatusChecker, mInterval);          
						}
			
					}
								
				}); 
				
				// Asks the parent views not to intercept touch events, so horizontal swipes reach
				// the pager.
				photoSlider.requestDisallowInterceptTouchEvent(true);				
			
				// Starts the chain; the first automatic advance comes mInterval milliseconds after
				// the page is built.
				mHandler.postDelayed(mStatusChecker, mInterval);          
				
			} else {
				
				photoSliderHolder.setVisibility(View.GONE);
				picture1.setVisibility(View.VISIBLE);
				picture1.setImageWithName(finalImagePath);
			
			}
				
		}		

	}
	
	/**
	 * Moves to the next page and wraps to the first after the last. With three images, position 2
	 * gives 3, which is at least the size, so it resets to 0. The finally block resets the flag
	 * and reposts even if the move throws, so the chain keeps running until onDestroy removes it.
	 */
	Runnable mStatusChecker = new Runnable()
	{
		@Override 
		public void run() {

			try {
				
				isAutoScroll = true;
	
				int currentPageViewed = photoSlider.getCurrentItem() + 1;
				//load the next one on the page view
				
				if (currentPageViewed >= menuItemObject.imagesArray.size()) {				
					currentPageViewed = 0;
				}
				
				photoSlider.setCurrentItem(currentPageViewed, true);
	
			} finally {
				
				isAutoScroll = false;
				mHandler.postDelayed(mStatusChecker, mInterval);				
			}
		}
	};
	
	/**
	 * Removes the self-reposting runnable; otherwise it would keep firing against this fragment's
	 * pager after the fragment is destroyed.
	 */
	@Override 
    public void onDestroy()
    { 
		if (mHandler != null)
		{
			mHandler.removeCallbacks(mStatusChecker);
			mHandler = null;    		 
    	}
		
		super.onDestroy();
    }
	
	/**
	 * Serves one centre-cropped ReusedImageView per entry in imagesArray. The object each page
	 * returns is the view itself, which is why isViewFromObject compares by identity.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		 
		@Override
	    public int getCount() {
			// Yields 0 when imagesArray is null or empty, so the pager shows no pages.
			int count = 0; 
			
			if (menuItemObject.imagesArray != null && menuItemObject.imagesArray.size() > 0) {
				count = menuItemObject.imagesArray.size();
			}
			
	        return count;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == ((ReusedImageView) object);
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	
	    	Context context = getActivity();
	        ReusedImageView imageView = new ReusedImageView(context);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	 		
	        imageView.setImageWithName(menuItemObject.imagesArray.get(position).photo);
	        // This position tag is what the share handlers look up with findViewWithTag to find
	        // the visible image.
	        imageView.setTag(position);
	 		
	        ((ViewPager) container).addView(imageView, 0);
	 
	        return imageView;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        ((ViewPager) container).removeView((ReusedImageView) object);
	    }

	}	
	
}
