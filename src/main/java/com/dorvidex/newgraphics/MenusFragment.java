/*
 * Shows a filterable list of menu items for one section, optionally narrowed by category,
 * subcategory and search text, and lets the user open an item, tick it, like or dislike it, or
 * start a linked survey. reloadListView rebuilds activeArray from the business's menu items (an
 * optional header row first), and ListViewAdapter turns each entry into a header cell or an item
 * cell. Version "2" sections bind item cells through the static setUpUpdatedMenuCellView; other
 * sections use the inline layout in getView. When opened with a survey item the list becomes a
 * picker, and a tapped item is submitted as the survey answer. Before any navigation away, the
 * list's scroll position goes into lastIndex and lastTop, which onResume restores and then resets
 * to -1.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.HTMLTagHandler;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollPassingListView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.Location;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.MenuItemPrice;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.SectionCustomization;
import com.dorvidex.models.SubCategory;
import com.dorvidex.models.SurveyItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MenusFragment extends CategoryFragment {

	private static final long serialVersionUID = -2707200174120900873L;
	/**
	 * Rows currently shown by the adapter, in display order; when checkAddHeaderText adds a header
	 * placeholder it always sits at index 0.
	 */
	private ArrayList<MenuItem> activeArray = new ArrayList<MenuItem>();
	private SurveyItem surveyItem;
	/**
	 * True only when newInstance was given a non-null survey item, because onCreateView sets it
	 * only if that key is in the arguments.
	 */
	private boolean isSurveyQuestion;
	private Location locationObject;
	
	public ListViewAdapter listViewAdapter;
	public ScrollPassingListView lv;
	
	/**
	 * Null means no subcategory filter; a subcategory whose id is "-1" also lets every item
	 * through in reloadListView.
	 */
	SubCategory selectedSubCategory = null;
	
	/**
	 * Same as the five-argument factory with no survey item, so the fragment opens as a normal
	 * menu rather than a survey picker.
	 */
	public static MenusFragment newInstance(Section sectionObject, boolean ignorePageUpdates, SectionCategory defaultCategory, Location locationObject) {
		return newInstance(sectionObject, ignorePageUpdates, defaultCategory, locationObject, null);
	}
	
	public static MenusFragment newInstance(Section sectionObject, boolean ignorePageUpdates, SectionCategory defaultCategory, Location locationObject,
			SurveyItem surveyItem) {
		MenusFragment myFragment = new MenusFragment();
		// The default category is set on the instance here and also stored in the arguments under
		// "categoryObject".
		myFragment.categoryObject = defaultCategory;
		
		Bundle args = new Bundle();
		args.putSerializable("section", sectionObject);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		args.putSerializable("categoryObject", defaultCategory);
		args.putSerializable("locationObject", locationObject);
		
		// The survey key is written only when a survey item exists, so its presence alone switches
		// onCreateView into survey mode.
		if (surveyItem!=null) {
			args.putSerializable("surveyItem", surveyItem);
		}
		
		myFragment.setArguments(args);
		return myFragment;
	}

	CustomBroadCastReceiver reloadReceiver = null;
	CustomBroadCastReceiver reloadContentsReceiver = null;
	/**
	 * Shared by every header row: false shows expandable headers collapsed and true shows them
	 * expanded, so tapping any header toggles them all.
	 */
	private boolean grow = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = this.getArguments();

		// Any exception while reading the arguments is ignored, and locationObject, surveyItem and
		// isSurveyQuestion keep their defaults.
		try {
			if (args!=null) {
				Object temp = args.getSerializable("locationObject");
				if (temp!=null) {
					this.locationObject = (Location)temp;
				}
				
				temp = args.getSerializable("surveyItem");
				if (temp!=null) {
					this.surveyItem = (SurveyItem)temp;
					this.isSurveyQuestion = true;
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		
		View theView = inflater.inflate(R.layout.menu_fragment, container, false);
		
		// The "reloadMenuTables" receiver is attached only when rows can change in place, meaning
		// the section has the checkbox customization or like/dislike settings; checkBoxPressed
		// sends that broadcast.
		if ((this.currentSection.customizations.length() > 0 && this.currentSection.customizations.contains("checkbox"))
				|| this.currentSection.getMenuLikeDislikeSettings(this.getActivity()) != null) {
			reloadReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(reloadReceiver, this.getActivity(), this, "MenusFragment", "reloadMenuTables");
		}
		
		reloadContentsReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(reloadContentsReceiver, this.getActivity(), this, "ReloadMenuTableViewContents", "ReloadMenuTableViewContents");
		
		this.lv = (ScrollPassingListView) theView.findViewById(R.id.menuListView);

		// The adapter must exist before reloadListView, which calls notifyDataSetChanged on it.
		listViewAdapter = new ListViewAdapter();
		lv.setAdapter(listViewAdapter);
		this.reloadListView();
		
		loadPage(theView);
		
		View subCategoryLayout = theView.findViewById(R.id.headerLayout);
		
		if (this.categoryObject!=null) {
			// The subcategory spinner is shown only for a category that has subcategories;
			// otherwise the header strip is removed from the layout.
			if (this.categoryObject.subCategoriesArray.size()>0) {
				subCategoryLayout.setBackgroundColor(MenusFragment.this.getBusiness().primaryColor);
				
				Spinner spinner = (Spinner) subCategoryLayout.findViewById(R.id.spinner1);
		        
		        List<String> list = new ArrayList<String>();
		        for (int counter = 0; counter<this.categoryObject.subCategoriesArray.size(); counter++) {
		        	list.add(this.categoryObject.subCategoriesArray.get(counter).name);
		        }
		        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MenusFragment.this.getActivity(), R.layout.spinner_textview, list);
		        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        
		        spinner.setAdapter(dataAdapter);
		        // Spinner also reports its initial selection, so the first subcategory becomes the
		        // active filter on first layout and not only when the user picks one.
		        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						// The spinner entries were built in the same order as subCategoriesArray,
						// so the selected position indexes it directly.
						MenusFragment.this.selectedSubCategory = MenusFragment.this.categoryObject.subCategoriesArray.get(arg2);
						MenusFragment.this.reloadListView();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
		        });
			} else {
				subCategoryLayout.setVisibility(View.GONE);
			}
		} else {
			subCategoryLayout.setVisibility(View.GONE);
		}

		return theView;
	}
	
	public String currentSearchValue = "";
	/**
	 * Matches case-insensitively using Locale.US. An empty search matches everything; otherwise
	 * the title is checked first and then the name of the item's location, if it has one. For
	 * example, the search "ale" matches a title "Pale Ale", or an untitled match whose location is
	 * named "Ale House".
	 */
	public boolean isFoundMenuItem(MenuItem menuItem) {
		boolean returnValue = false;
		
		if (this.currentSearchValue.length()==0 ||
				menuItem.title.toLowerCase(Locale.US).contains(this.currentSearchValue.toLowerCase(Locale.US))) {
			returnValue = true;
		} else {
			Location location = menuItem.getMenuItemLocation(getBusiness());
			
			if (location!=null) {
				if (location.name.toLowerCase(Locale.US).contains(this.currentSearchValue.toLowerCase(Locale.US))) {
					returnValue = true;
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Rebuilds activeArray from scratch. An item must belong to the section (section id "-1", the
	 * current section, or a beer-menu item in a global menu), then pass the category, subcategory
	 * and search filters. The adapter is notified right after clearing so its count matches the
	 * emptied list while it is refilled, and notified again at the end.
	 */
	public void reloadListView() {
		activeArray.clear();
		listViewAdapter.notifyDataSetChanged();
		
		// The header placeholder is added before any item, so it becomes row 0.
		this.checkAddHeaderText();
		
		for (MenuItem menuItem : this.getBusiness().menuItemArray) {
			if ((menuItem.section_id.equalsIgnoreCase("-1") || menuItem.section_id.equalsIgnoreCase(this.currentSection.theId))
					|| (this.currentSection.isGlobalMenu() && menuItem.isInBeerMenu(getBusiness()) && !(this.isSurveyQuestion && this.currentSection.theId.equalsIgnoreCase("NonBeer")))) {
				// A null category or a category id of "-1" accepts every item. Otherwise the
				// item's id must be in the category's objectArray.
				if (this.categoryObject==null || (this.categoryObject.objectArray!=null && this.categoryObject.objectArray.contains(menuItem.theId)) ||
						this.categoryObject.theId.equals("-1")) {
					if (this.selectedSubCategory==null || this.selectedSubCategory.theId.equalsIgnoreCase("-1") ||
							this.selectedSubCategory.objectArray.contains(menuItem.theId)) {
						if (this.isFoundMenuItem(menuItem)) {
							this.activeArray.add(menuItem);
						}
					}
				}
			} else if (this.isSurveyQuestion && this.currentSection.theId.equalsIgnoreCase("NonBeer")) {
				//For surveys the non-beer items are shown as well
				if (!menuItem.isInBeerMenu(getBusiness())) {
					if (this.isFoundMenuItem(menuItem)) {
						this.activeArray.add(menuItem);
					}
				}
				//end of displaying non-beer items in survey
			}
		}
		
		listViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-applying the category reloads the list, since categoryButtonSelected calls
		// reloadListView.
		if (categoryObject != null) {
			this.categoryButtonSelected(categoryObject);
		}
		
		listViewAdapter.notifyDataSetChanged();
		
		// lastIndex and lastTop are -1 when nothing was saved. Otherwise the first visible row and
		// its offset are restored, and both are reset so a later resume does not jump back again.
		if (lastIndex!=-1 || lastTop!=-1) {
			ListView lv = (ListView) this.getView().findViewById(R.id.menuListView);
			lv.setSelectionFromTop(lastIndex, lastTop);
			lastIndex = -1;
			lastTop = -1;
		}
	}
	
	/**
	 * In survey mode the title becomes "Choose" and the fifth setupPage flag is false. The third
	 * flag is true only when the fragment was opened for a location.
	 */
	public void loadPage(View theView) {
		if (theView != null) {
			String pageTitle = this.currentSection.name;
			
			if (this.isSurveyQuestion) {
				pageTitle = "Choose";
			}
			
			if (this.locationObject!=null) {
				setupPage(pageTitle, this.currentSection.theId, true, true, !this.isSurveyQuestion, false, "", "");
			} else {
				setupPage(pageTitle, this.currentSection.theId, false, true, !this.isSurveyQuestion, false, "", "");
			}
		
			listViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds at most one header row, picked in priority order: the selected subcategory's header
	 * text, then the category's, then the section's all-category text. The last applies only when
	 * the category id is "-1". A null or empty text falls through to the next choice.
	 */
	public void checkAddHeaderText() {
		if (this.selectedSubCategory!=null && this.selectedSubCategory.headerText!=null &&
				this.selectedSubCategory.headerText.length()>0) {
			MenuItem dummyObject = new MenuItem();
			dummyObject.setAsHeaderItem(this.selectedSubCategory.headerText);
			this.activeArray.add(dummyObject);
		} else if (this.categoryObject!=null && this.categoryObject.headerText!=null && this.categoryObject.headerText.length()>0) {
			MenuItem dummyObject = new MenuItem();
			dummyObject.setAsHeaderItem(this.categoryObject.headerText);
			this.activeArray.add(dummyObject);
		} else if (this.categoryObject!=null && this.categoryObject.theId.equalsIgnoreCase("-1") && 
				this.currentSection.allCategoryHeaderText!=null && this.currentSection.allCategoryHeaderText.length()>0) {
			MenuItem dummyObject = new MenuItem();
			dummyObject.setAsHeaderItem(this.currentSection.allCategoryHeaderText);
			this.activeArray.add(dummyObject);
		}
	}
	
	@Override
	public void categoryButtonSelected(SectionCategory categoryObject) {
		this.categoryButtonSelected(categoryObject, this.getView());
	}
	
	@Override
	public void onDetach() {
		// Both receivers are detached while the activity is still reachable through getActivity,
		// before super.onDetach. The returned values are stored back into the fields.
		reloadReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(this.getActivity(), reloadReceiver);
		reloadContentsReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(this.getActivity(), reloadContentsReceiver);
		
		super.onDetach();
	}

	@Override
	public void categoryButtonSelected(SectionCategory categoryObject, View theView) {
		// The category is replaced but selectedSubCategory is kept, so a subcategory chosen
		// earlier still filters the new category's items.
		this.categoryObject = categoryObject;
		this.reloadListView();
	}

	/**
	 * Flips the stored tick for one item in one section of one business. The key joins the three
	 * ids, so business "12", section "34" and item "56" give "CHECKED12::34::56". The image and
	 * background are updated at once, then "reloadMenuTables" is broadcast, the action the reload
	 * receiver is attached with in onCreateView.
	 */
	public static void checkBoxPressed(final FragmentActivity theActivity, ImageView checkboxButton, Business myBusiness, 
			Section currentSection, MenuItem menuItem) {
		String storeKey = "CHECKED" + myBusiness.theId+"::"+currentSection.theId+ "::"+menuItem.theId;
		
		if (UniversalMethods.getStoredBoolForKey(theActivity, storeKey)) {
			checkboxButton.setImageResource(R.drawable.checkbox_off);
			checkboxButton.setBackgroundColor(Color.TRANSPARENT);
			
			UniversalMethods.storeBoolForKey(theActivity, false, storeKey);
		} else {
			checkboxButton.setImageResource(R.drawable.checkbox_on);
			checkboxButton.setBackgroundColor(myBusiness.secondaryColor);
			
			UniversalMethods.storeBoolForKey(theActivity, true, storeKey);
		}
		
		LocalBroadcastManager.getInstance(theActivity).sendBroadcast(new Intent("reloadMenuTables"));
	}
	
	/**
	 * Collects slider photos for a section. Featured items that have a picture come first. If
	 * there are none, it falls back to the first three items with a picture, in menuItemArray
	 * order. For example, five pictured items with none featured yield the first three. Items with
	 * an empty picture name are never included.
	 */
	public static ArrayList<PhotoItem> getSliderImages(Business business, Section currentSection) {
		ArrayList<PhotoItem> imagesArray = new ArrayList<PhotoItem>();
		
		for (MenuItem menuItem : business.menuItemArray) {
			if (menuItem.picture.length()>0 && (menuItem.section_id.equalsIgnoreCase("-1") || menuItem.section_id.equalsIgnoreCase(currentSection.theId))
					&& menuItem.isFeatured) {
				PhotoItem newPhotoItem = new PhotoItem();
				newPhotoItem.theId = menuItem.theId;
				newPhotoItem.imageName = menuItem.picture;
				newPhotoItem.title = menuItem.title;
				newPhotoItem.description = menuItem.itemDescription;
				
				imagesArray.add(newPhotoItem);
			}
		}
		
		if (imagesArray.size() == 0) {
			for (MenuItem menuItem : business.menuItemArray) {
				if (menuItem.picture.length()>0 && (menuItem.section_id.equalsIgnoreCase("-1") || menuItem.section_id.equalsIgnoreCase(currentSection.theId))) {
					// The size check comes before the add, so the fallback stops after exactly
					// three photos.
					if (imagesArray.size() == 3) {
						break;
					} else {
						PhotoItem newPhotoItem = new PhotoItem();
						newPhotoItem.theId = menuItem.theId;
						newPhotoItem.imageName = menuItem.picture;
						newPhotoItem.title = menuItem.title;
						newPhotoItem.description = menuItem.itemDescription;
						
						imagesArray.add(newPhotoItem);
					}
				}
			}
		}
		
		return imagesArray;
	}
	
	/**
	 * Binds one item cell of the version "2" layout and returns the same view. It is static and
	 * takes everything it needs as parameters. Cells are recycled, so each optional part (location
	 * line, checkbox, description, image, web link, like/dislike area, surveys) has its visibility
	 * and content set on every path. Otherwise a reused view would keep the previous item's state.
	 */
	@SuppressLint("RtlHardcoded")
	public static View setUpUpdatedMenuCellView(final MainFragmentActivity theActivity, View theView, final MenuItem menuItem, final Section currentSection, 
			final Business myBusiness, 
			final boolean isSurveyQuestion, int position, final SurveyItem surveyItem, final ListView lv) {
		TextView titleTextView = (TextView) theView.findViewById(R.id.menuTitleTextView);
		TextView priceTextView = (TextView) theView.findViewById(R.id.menuPriceTextView);
		TextView descriptionTextView = (TextView) theView.findViewById(R.id.menuDescriptionTextView);
		TextView webButton = (TextView) theView.findViewById(R.id.websiteURLButton);
		TextView findAtLabel = (TextView) theView.findViewById(R.id.findThisAtTextView);
		TextView locationButton =(TextView) theView.findViewById(R.id.locationButton);
		ReusedImageView customClassificationImageView = (ReusedImageView) theView.findViewById(R.id.customClassificationImage);
		
		if (menuItem.customClassificationImage!=null && menuItem.customClassificationImage.length()>0) {
			customClassificationImageView.setVisibility(View.VISIBLE);
			
			customClassificationImageView.setImageWithName(menuItem.customClassificationImage);
		} else {
			customClassificationImageView.setVisibility(View.GONE);
		}
		
		final ImageView checkboxButton = (ImageView) theView.findViewById(R.id.checkboxButton);
		final View checkboxHolder = theView.findViewById(R.id.checkboxHolder);
		
		titleTextView.setTypeface(null, Typeface.BOLD);
		
		String imageToUse = menuItem.picture;
		
		ReusedImageView ImageView = (ReusedImageView) theView.findViewById(R.id.menuItemImageView);
		
		boolean showingView = false;
		
		// In a global menu the description is capped at three lines. The item's location, when
		// found, supplies its logo as a fallback image and a "find this at" link.
		if (currentSection.isGlobalMenu()) {
			descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
			descriptionTextView.setMaxLines(3);
			
			Location theLocation = menuItem.getMenuItemLocation(myBusiness);
			
			if (theLocation!=null) {
				if (imageToUse.length()==0) {
					imageToUse = theLocation.logo;
				}
				
				locationButton.setTextColor(myBusiness.secondaryColor);
				
				SpannableString content = new SpannableString(theLocation.name);
				
				// The location name is underlined and given a click handler only outside survey
				// mode, where it opens the location.
				if (!isSurveyQuestion) {
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				}
				
				locationButton.setText(content);
				
				if (!isSurveyQuestion) {
					final Location fLocation = theLocation;
					
					locationButton.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							// Saves the scroll position for onResume: the first visible row and
							// its top offset minus list padding. For example, a child top of 20
							// with padding 8 gives 12. A list with no children gives 0.
							lastIndex = lv.getFirstVisiblePosition();
							View v1 = lv.getChildAt(0);
							lastTop = (v1 == null) ? 0 : (v1.getTop() - lv.getPaddingTop());
							
							LocationsFragment.openLocation(theActivity, myBusiness, fLocation, currentSection, true);
						}
						
					});
				}
				
				showingView = true;
			}
		}
		
		if (showingView) {
			findAtLabel.setVisibility(View.VISIBLE);
			locationButton.setVisibility(View.VISIBLE);
		} else {
			findAtLabel.setVisibility(View.GONE);
			locationButton.setVisibility(View.GONE);
		}
		
		// The checkbox is hidden in survey mode and in sections without the "checkbox"
		// customization. Otherwise the on/off image is read from the same stored key that
		// checkBoxPressed toggles.
		if (isSurveyQuestion || !(currentSection.customizations.length()>0 && currentSection.customizations.contains("checkbox"))) {
			checkboxHolder.setVisibility(View.GONE);
		} else {
			checkboxButton.setVisibility(View.VISIBLE);
			checkboxButton.setTag(position);
			checkboxHolder.setVisibility(View.VISIBLE);
			
			String storeKey = "CHECKED" + myBusiness.theId+"::"+currentSection.theId+ "::"+menuItem.theId;
			
			if (UniversalMethods.getStoredBoolForKey(theActivity, storeKey)) {
				checkboxButton.setImageResource(R.drawable.checkbox_on);
				checkboxButton.setBackgroundColor(myBusiness.secondaryColor);
			} else {
				checkboxButton.setImageResource(R.drawable.checkbox_off);
				checkboxButton.setBackgroundColor(Color.TRANSPARENT);
			}
			
			final ImageView boxReference = checkboxButton;
			
			checkboxHolder.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MenusFragment.checkBoxPressed(theActivity, boxReference, myBusiness, currentSection, menuItem);
				}
				
			});
		}
		
		if (menuItem.itemDescription.length()>0) {
			descriptionTextView.setVisibility(View.VISIBLE);
		} else {
			descriptionTextView.setVisibility(View.GONE);
		}
		
		String menuDescription = menuItem.itemDescription;
		
		// When the description contains none of these block tags, plain newlines become <br>.
		// Html.fromHtml otherwise treats a newline as ordinary whitespace and the line breaks
		// would be lost.
		if (!menuDescription.toLowerCase().contains("<br>") && 
				!menuDescription.toLowerCase().contains("<ol>") && 
				!menuDescription.toLowerCase().contains("<li>") && 
				!menuDescription.toLowerCase().contains("<p>") && 
				!menuDescription.toLowerCase().contains("<ul>") && 
				!menuDescription.toLowerCase().contains("</blockquote>")) {
			menuDescription = menuDescription.replace("\n", "<br>");
		}
		
		String htmlString = "<font size='5'>" + menuDescription + "</font>";
		
		HTMLTagHandler myHTMLTagHandler = new HTMLTagHandler();
		
		// The handler is given to Html.fromHtml to process tags that the framework does not handle
		// itself.
		descriptionTextView.setText(Html.fromHtml(htmlString, null, myHTMLTagHandler));
		
		if (imageToUse.length()>0) {
			ImageView.setVisibility(View.VISIBLE);
			ImageView.setImageWithName(imageToUse, UniversalMethods.getMenuPlaceholderInt(), true);
		} else {
			ImageView.setVisibility(View.GONE);
		}
		
		// Items without an image outside a global menu get a do-nothing listener. It replaces any
		// listener left on this recycled view by an earlier item.
		if ((!isSurveyQuestion && imageToUse.length()<=0) && !currentSection.isGlobalMenu()) {
			theView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Cells without an image outside a global menu do nothing when tapped
				}
				
			});
		} else {
			theView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// In survey mode, tapping asks for confirmation, then opens the survey with
					// this item's id as the answer. The scroll position is saved only once the
					// user confirms.
					if (isSurveyQuestion) {
						UniversalMethods.showAlert(theActivity, "Would you like to submit the survey with this selection?", false, false, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								lastIndex = lv.getFirstVisiblePosition();
								View v = lv.getChildAt(0);
								lastTop = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
								
								UniversalMethods.pushToFragment(theActivity, SurveyItemFragment.newInstance(currentSection, false, surveyItem, false, menuItem.theId));
							}
							
						}, true);
					} else {
						lastIndex = lv.getFirstVisiblePosition();
						View v = lv.getChildAt(0);
						lastTop = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
						
						boolean allowGallery = false;
						
						// The detail screen allows a gallery only for global-menu sections.
						if (currentSection.isGlobalMenu()) {
							allowGallery = true;
						}
						
						UniversalMethods.pushToFragment(theActivity, MenuItemDetailFragment.newInstance(currentSection, false, menuItem, allowGallery));
					}
				}
			});
		}
		
		// Cleared first because the view may be recycled; only the multi-price branch sets it
		// again.
		priceTextView.setText("");
		
		// With one price, it is appended to the title (for example "Burger - $5") and the price
		// column is hidden. An empty price text leaves the title alone.
		if (menuItem.prices.size()==1) {
			MenuItemPrice priceItem = menuItem.prices.get(0);
			
			if (priceItem.text.length()>0) {
				titleTextView.setText(menuItem.title+" - " + priceItem.text);
			} else {
				titleTextView.setText(menuItem.title);
			}
			
			priceTextView.setVisibility(View.GONE);
		} else if (menuItem.prices.size()>0) {
			String currentTitle = menuItem.title;
			String mainPriceStr = "";
			
			for (int counter = 0; counter<menuItem.prices.size(); counter++) {
				MenuItemPrice priceItem = menuItem.prices.get(counter);
				
				if (mainPriceStr.length()==0) {
					// For several prices, a first price with no letters joins the title, and later
					// prices are stacked one per line in the price column. For example, "$5",
					// "Large $8", "Small $6" give the title "Burger - $5" and the column "Large
					// $8\nSmall $6". A first price such as "Pint $6" contains letters, so it
					// starts the column instead.
					if (counter == 0 && !priceItem.text.matches(".*[a-zA-Z]+.*")) {
						if (priceItem.text.length()>0) {
							currentTitle+= " - " + priceItem.text;
						}
					} else {
						mainPriceStr = priceItem.text;
					}
				} else {
					mainPriceStr+= "\n" + priceItem.text;
				}
			}
			
			titleTextView.setText(currentTitle);
			priceTextView.setText(mainPriceStr);
			priceTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setText(menuItem.title);
			priceTextView.setVisibility(View.GONE);
		}
		
		// The website link appears only outside survey mode and only when a URL is set. It shows
		// websiteText underlined in the business's secondary color.
		if (!isSurveyQuestion) {
			if (menuItem.websiteURL!=null && menuItem.websiteURL.length()>0) {
				webButton.setVisibility(View.VISIBLE);
	
				webButton.setTextColor(myBusiness.secondaryColor);
				
				SpannableString content = new SpannableString(menuItem.websiteText);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				
				webButton.setText(content);
				
				webButton.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						UniversalMethods.openBrowser(theActivity, menuItem.websiteURL);
					}
					
				});
			} else {
				webButton.setVisibility(View.GONE);
			}
		} else {
			webButton.setVisibility(View.GONE);
		}
		
		SectionCustomization myCustomization = currentSection.getMenuLikeDislikeSettings(theActivity);
		
		if (!isSurveyQuestion && myCustomization != null) {
			theView.findViewById(R.id.likeDislikeArea).setVisibility(View.VISIBLE);
			
			TextView likeButton = (TextView) theView.findViewById(R.id.likeButton);
			TextView dislikeButton = (TextView) theView.findViewById(R.id.dislikeButton);
			
			// The button state is drawn from the item's current status; the listeners below change
			// that status.
			menuItem.setLikeDislikeButtons(theActivity, likeButton, dislikeButton, myCustomization);
			
			//Add in listeners for the like/dislike buttons
			likeButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Tapping the active choice again clears it to "". Tapping the other one
					// switches to it. Each change is broadcast so listening lists can redraw.
					if (menuItem.getUserLikeDislikeStatus(theActivity).equalsIgnoreCase("like")) {
						MenuItem.setLikeDislikeStatus(theActivity, "", menuItem);
					} else {
						MenuItem.setLikeDislikeStatus(theActivity, "like", menuItem);
					}
					
					LocalBroadcastManager.getInstance(theActivity).sendBroadcast(new Intent("ReloadLikesDislikesTableViewContents"));
				}
				
			});
			
			dislikeButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					if (menuItem.getUserLikeDislikeStatus(theActivity).equalsIgnoreCase("dislike")) {
						MenuItem.setLikeDislikeStatus(theActivity, "", menuItem);
					} else {
						MenuItem.setLikeDislikeStatus(theActivity, "dislike", menuItem);
					}
					
					LocalBroadcastManager.getInstance(theActivity).sendBroadcast(new Intent("ReloadLikesDislikesTableViewContents"));
				}
				
			});
		} else {
			theView.findViewById(R.id.likeDislikeArea).setVisibility(View.GONE);
		}
		
		float scale = theActivity.getResources().getDisplayMetrics().density;
		
		RelativeLayout surveysLayout = (RelativeLayout) theView.findViewById(R.id.surveysLayout);
		// The survey area is rebuilt from empty on every bind, so views from a recycled cell do
		// not pile up.
		surveysLayout.removeAllViews();
		
		if (!isSurveyQuestion && menuItem.surveysArray!=null && menuItem.surveysArray.size()>0) {
			boolean anySurveysAvailable = false;
			
			boolean multipleSurveysAvailable = false;
			
			//Check to see if any of the connected surveys are untaken
			try {
				// Counts matching survey entries that the user has not taken yet;
				// multipleSurveysAvailable turns on at the second one. Matches are counted per
				// entry, so an id listed twice in surveysArray counts twice.
				for (int counter = 0; counter<menuItem.surveysArray.size(); counter++) {
					String currId = menuItem.surveysArray.get(counter);
					
					for (SurveyItem linkedSurveyItem : myBusiness.surveyItems) {
						if (linkedSurveyItem.theId.equalsIgnoreCase(currId)) {
							if (!linkedSurveyItem.userHasTakenSurvey(theActivity, false)) {
								if (anySurveysAvailable) {
									multipleSurveysAvailable = true;
								}
								
								anySurveysAvailable = true;
							}
						}
					}
				}
			} catch (Exception exc) {
			}
			
			if (anySurveysAvailable) {
				TextView surveyTextView = new TextView(theActivity);
				// An explicit id lets the RelativeLayout rules below place buttons beneath this
				// label. For example, position 0 gives 1111100.
				surveyTextView.setId((position+100)*11111);
				
				surveyTextView.setPadding(0, 10, 10, 3);
				
				// 40 density-independent pixels converted to screen pixels; also reused below as
				// the right margin of each survey title.
				int buttonHeight = (int) (40 * scale);
				
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
				surveyTextView.setLayoutParams(layoutParams);
				surveyTextView.setText(menuItem.surveyText);
				surveyTextView.setGravity(Gravity.CENTER);
				surveyTextView.setTextSize(20);
				surveyTextView.setPaintFlags(surveyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				surveyTextView.setTextColor(myBusiness.primaryColor);
				
				UniversalMethods.setCustomFontTrebuchet(theActivity, surveyTextView);
				
				surveysLayout.addView(surveyTextView);
				
				//If there are multiple surveys available, then we list them individually. Otherwise, show the generic message.
				if (multipleSurveysAvailable) {
					// With several untaken surveys, each one gets a button placed below the
					// previous one, or below the label for the first. Its title is laid over the
					// button's bounds and inset from the right by the button height.
					ReusedImageView lastSurveyButton = null;
					
					for (int counter = 0; counter<menuItem.surveysArray.size(); counter++) {
						String currId = menuItem.surveysArray.get(counter);
						
						for (final SurveyItem currSurveyItem : myBusiness.surveyItems) {
							if (currSurveyItem.theId.equalsIgnoreCase(currId)) {
								if (!currSurveyItem.userHasTakenSurvey(theActivity, false)) {
									ReusedImageView surveyButton = new ReusedImageView(theActivity);
									// Each button needs an id so the next button and its title
									// overlay can refer to it. For example, entry 0 gives 1000000.
									surveyButton.setId((counter+100)*10000);
									surveyButton.setImageResource(R.drawable.learn_more_btn);
									
									RelativeLayout.LayoutParams surveyParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
									        LayoutParams.WRAP_CONTENT);
									surveyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
									
									if (lastSurveyButton!=null) {
										surveyParams.addRule(RelativeLayout.BELOW, lastSurveyButton.getId());
									} else {
										surveyParams.addRule(RelativeLayout.BELOW, surveyTextView.getId());
									}
									
									surveyParams.setMargins(0, 0, 0, (int) (15 * scale));
									
									surveysLayout.addView(surveyButton, surveyParams);
									
									lastSurveyButton = surveyButton;
									
									surveyButton.setOnClickListener(new OnClickListener() {
		
										@Override
										public void onClick(View v) {
											// Taken status is checked again at tap time, since the
											// survey may have been completed after this cell was
											// bound.
											if (!currSurveyItem.userHasTakenSurvey(theActivity, false)) {
												lastIndex = lv.getFirstVisiblePosition();
												View v2 = lv.getChildAt(0);
												lastTop = (v2 == null) ? 0 : (v2.getTop() - lv.getPaddingTop());
												
												SurveyItemIntroFragment segueToFragment = SurveyItemIntroFragment.newInstance(theActivity, currentSection, false,
														currSurveyItem, true);
												
												if (segueToFragment!=null) {
													UniversalMethods.pushToFragment(theActivity, segueToFragment);
												}
											} else {
												UniversalMethods.showAlert(theActivity, "You have already taken this survey.");
											}
										}
										
									});
									
									TextView surveyCellTitleTextView = new TextView(theActivity);
									
									UniversalMethods.setCustomFontTrebuchet(theActivity, surveyCellTitleTextView);
									
									surveyCellTitleTextView.setTextColor(myBusiness.primaryColor);
									
									RelativeLayout.LayoutParams surveyCellTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
									        LayoutParams.WRAP_CONTENT);
									surveyCellTitleParams.addRule(RelativeLayout.ALIGN_RIGHT, surveyButton.getId());
									surveyCellTitleParams.addRule(RelativeLayout.ALIGN_LEFT, surveyButton.getId());
									surveyCellTitleParams.addRule(RelativeLayout.ALIGN_TOP, surveyButton.getId());
									surveyCellTitleParams.addRule(RelativeLayout.ALIGN_BOTTOM, surveyButton.getId());
									
									surveyCellTitleParams.setMargins((int) (10 * scale), 0, buttonHeight, 0);
									
									surveyCellTitleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
									surveyCellTitleTextView.setLines(2);
									surveyCellTitleTextView.setText(currSurveyItem.title);
									surveyCellTitleTextView.setTextSize(18);
									
									surveysLayout.addView(surveyCellTitleTextView, surveyCellTitleParams);
									
									// Stops scanning surveyItems for this id once its button is
									// added.
									break;
								}
							}
						}
					}
				} else {
					//If there is only one then we segue directly to survey
					
					SurveyItem firstSurveyItem = null;
					
					// Only one untaken survey matched, so the loop settles on that one and the
					// label itself becomes the link.
					for (int counter = 0; counter<menuItem.surveysArray.size(); counter++) {
						String currId = menuItem.surveysArray.get(counter);
						
						for (SurveyItem currSurveyItem : myBusiness.surveyItems) {
							if (currSurveyItem.theId.equalsIgnoreCase(currId)) {
								if (!currSurveyItem.userHasTakenSurvey(theActivity, false)) {
									firstSurveyItem = currSurveyItem;
								}
							}
						}
					}
					
					surveyTextView.setGravity(Gravity.LEFT);
					
					final SurveyItem fSurveyItem = firstSurveyItem;
					
					surveyTextView.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							if (!fSurveyItem.userHasTakenSurvey(theActivity, false)) {
								lastIndex = lv.getFirstVisiblePosition();
								View v2 = lv.getChildAt(0);
								lastTop = (v2 == null) ? 0 : (v2.getTop() - lv.getPaddingTop());
								
								SurveyItemIntroFragment segueToFragment = SurveyItemIntroFragment.newInstance(theActivity, currentSection, false,
										fSurveyItem, true);
								
								if (segueToFragment!=null) {
									UniversalMethods.pushToFragment(theActivity, segueToFragment);
								}
							} else {
								UniversalMethods.showAlert(theActivity, "You have already taken this survey.");
							}
						}
						
					});
				}
			}
			//End of displaying connected surveys here
			
		}
		
		return theView;
	}
	
	/**
	 * Adapter over activeArray that builds header cells from placeholder items and item cells in
	 * the section's layout version.
	 */
	public class ListViewAdapter extends BaseAdapter implements Serializable {
		private static final long serialVersionUID = -3452791660068035806L;

		@Override
		public int getCount() {
			// activeArray is initialised at declaration, so this guard only matters if it is later
			// set to null.
			if (activeArray==null) {
				return 0;
			}
			
			return activeArray.size();
		}

		@SuppressLint("RtlHardcoded")
		@Override
		public View getView(final int position, View theView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final MenuItem menuItem = activeArray.get(position);
			
			// Header cells are built fresh through setUpHeaderCell instead of reusing the recycled
			// view. For sections with expandable headers, the collapsed form expands every header
			// on tap through the shared grow flag, and the expanded form collapses them.
			if (menuItem.isHeader) {
				if (!grow && currentSection.usesExpandableHeaders()) {
					theView = menuItem.setUpHeaderCell(inflater, parent, true);
			
					theView.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View arg0) {
							grow = true;
							listViewAdapter.notifyDataSetChanged();
						}
						
					});
				} else {
					theView = menuItem.setUpHeaderCell(inflater, parent);
	
					if (currentSection.usesExpandableHeaders()) {
						theView.setOnClickListener(new OnClickListener() {
			
							@Override
							public void onClick(View arg0) {
								grow = false;
								listViewAdapter.notifyDataSetChanged();
							}
							
						});
					}
				}
			} else {
				// A new view uses the version's layout. A recycled view is replaced for non-"2"
				// sections unless its id shows it is already the original layout.
				if (theView==null) {
					if (currentSection.version.equalsIgnoreCase("2")) {
						theView = inflater.inflate(R.layout.menuitem_item, parent, false);
					} else {
						theView = inflater.inflate(R.layout.menuitem_item_original, parent, false);
					}
				} else {
					if (!(currentSection.version.equalsIgnoreCase("2")) && theView.getId() != R.id.menuitem_item_original) {
						theView = inflater.inflate(R.layout.menuitem_item_original, parent, false);
					}
				}
			
				// Version "2" hands binding to the static cell binder and passes the fragment's
				// list so click handlers can save its scroll position.
				if (currentSection.version.equalsIgnoreCase("2")) {
					return setUpUpdatedMenuCellView((MainFragmentActivity) getActivity(), theView, menuItem, currentSection, getBusiness(), isSurveyQuestion, position, MenusFragment.this.surveyItem, 
							((ListView)MenusFragment.this.getView().findViewById(R.id.menuListView)));
				} else {
					ReusedImageView ImageView = (ReusedImageView) theView.findViewById(R.id.menuItemImageView);
					
					TextView titleTextView = (TextView) theView.findViewById(R.id.menuTitleTextView);
					TextView descriptionTextView = (TextView) theView.findViewById(R.id.menuDescriptionTextView);
					
					final ImageView checkboxButton = (ImageView) theView.findViewById(R.id.checkboxButton);
					final View checkboxHolder = theView.findViewById(R.id.checkboxHolder);
					
					ReusedImageView customClassificationImageView = (ReusedImageView) theView.findViewById(R.id.customClassificationImage);
	
					titleTextView.setText(menuItem.title);
					
					String menuDescription = menuItem.itemDescription;
					
					if (!menuDescription.toLowerCase().contains("<br>") && 
							!menuDescription.toLowerCase().contains("<ol>") && 
							!menuDescription.toLowerCase().contains("<li>") && 
							!menuDescription.toLowerCase().contains("<p>") && 
							!menuDescription.toLowerCase().contains("<ul>") && 
							!menuDescription.toLowerCase().contains("</blockquote>")) {
						menuDescription = menuDescription.replace("\n", "<br>");
					}
					
					String htmlString = "<font size='5'>" + menuDescription + "</font>";
					
					HTMLTagHandler myHTMLTagHandler = new HTMLTagHandler();
	
					descriptionTextView.setText(Html.fromHtml(htmlString, null, myHTMLTagHandler));
					
					// The original layout always asks for an image, falling back to the menu
					// placeholder, and never hides the image view.
					ImageView.setImageWithName(menuItem.picture, UniversalMethods.getMenuPlaceholderInt());
					
					if (menuItem.customClassificationImage!=null && menuItem.customClassificationImage.length()>0) {
						customClassificationImageView.setVisibility(View.VISIBLE);
						
						customClassificationImageView.setImageWithName(menuItem.customClassificationImage);
					} else {
						customClassificationImageView.setVisibility(View.GONE);
					}
					
					// Same checkbox rule as the version "2" binder, except it does not depend on
					// survey mode.
					if (!(currentSection.customizations.length()>0 && currentSection.customizations.contains("checkbox"))) {
						checkboxHolder.setVisibility(View.GONE);
					} else {
						checkboxHolder.setVisibility(View.VISIBLE);
						checkboxButton.setTag(position);
						
						String storeKey = "CHECKED" + getBusiness().theId+"::"+currentSection.theId+ "::"+menuItem.theId;
						
						if (UniversalMethods.getStoredBoolForKey(getActivity(), storeKey)) {
							checkboxButton.setImageResource(R.drawable.checkbox_on);
							checkboxButton.setBackgroundColor(getBusiness().secondaryColor);
						} else {
							checkboxButton.setImageResource(R.drawable.checkbox_off);
							checkboxButton.setBackgroundColor(Color.TRANSPARENT);
						}
						
						checkboxHolder.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								MenusFragment.checkBoxPressed(getActivity(), checkboxButton, getBusiness(), currentSection, menuItem);
							}
							
						});
					}
					
					theView.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View arg0) {
							// Same survey-confirm or open-detail behaviour as the version "2"
							// cells. Here the list view is looked up at tap time, and the gallery
							// is allowed for global menus.
							if (isSurveyQuestion) {
								UniversalMethods.showAlert(getActivity(), "Would you like to submit the survey with this selection?", false, false, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ListView lv = (ListView)MenusFragment.this.getView().findViewById(R.id.menuListView);
										lastIndex = lv.getFirstVisiblePosition();
										View v2 = lv.getChildAt(0);
										lastTop = (v2 == null) ? 0 : (v2.getTop() - lv.getPaddingTop());
										
										UniversalMethods.pushToFragment(getActivity(), SurveyItemFragment.newInstance(currentSection, false, surveyItem, false, menuItem.theId));
									}
									
								}, true);
							} else {
								ListView lv = (ListView)MenusFragment.this.getView().findViewById(R.id.menuListView);
								lastIndex = lv.getFirstVisiblePosition();
								View v2 = lv.getChildAt(0);
								lastTop = (v2 == null) ? 0 : (v2.getTop() - lv.getPaddingTop());
								
								UniversalMethods.pushToFragment(getActivity(), MenuItemDetailFragment.newInstance(currentSection, false, menuItem, currentSection.isGlobalMenu()));
							}
						}
					});
	
					return theView;
				}
			}
			
			return theView;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every row; row data is read straight from activeArray in getView.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids change whenever reloadListView reorders
			// or filters the list.
			return position;
		}
	}
}
