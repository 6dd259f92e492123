/*
 * Shows the services of the current section as a list, with an optional header row first and an
 * optional category filter. onCreateView fills activeArray with every service whose section_id is
 * "-1" or matches the current section. When a category is set, onResume calls
 * categoryButtonSelected, which rebuilds the list with the category filter applied. The inner
 * adapter draws each entry as a service card with link buttons, a documents button and a photos
 * button. A single document is downloaded and then opened through databaseResponse, and
 * downloadingMap records which downloads are in progress so those rows show "Downloading...".
 * Before a link opens the browser, the click saves the scroll position into lastIndex and lastTop,
 * and onResume restores it.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.HTMLTagHandler;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Document;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.Service;
import com.dorvidex.models.WebsiteItemLink;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class ServicesFragment extends CategoryFragment implements DatabaseConnector.NetworkOperator {


    /**
     * Rows in display order. When a header exists it is a single MenuItem at position 0, and all
     * later entries are Service objects; the adapter chooses how to draw each row from its runtime
     * class.
     */
    private ArrayList<Object> activeArray;
    private ListViewAdapter listViewAdapter;
    /**
     * Ids of documents whose download was started from this fragment. Only whether a key has a
     * value is ever checked. A row removes the id once it finds the file on external storage.
     */
    private HashMap<String,String>downloadingMap = new HashMap<String,String>();

    /**
     * Stores the section, the flag and the category in the argument bundle under these keys. The
     * category may be null, and then onResume applies no category filter.
     */
    public static ServicesFragment newInstance(Section section, boolean ignorePageUpdates, SectionCategory categoryObject) {
        ServicesFragment fragment = new ServicesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("section", section);
        bundle.putBoolean("ignorePageUpdates",ignorePageUpdates);
        bundle.putSerializable("categoryObject", categoryObject);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.services_fragment, container, false);
        // A new list is created on every view creation, so recreating the view never duplicates
        // the header or the services.
        activeArray = new ArrayList<Object>();

        //if a header item exists for this category, respectfully add it here
        checkAddHeaderText();

        Timber.d("SECTION: %s",currentSection.theId);
        // A section_id of "-1" puts the service in every section, and the comparison ignores case.
        // This first fill ignores the category; onResume filters it again when a category is set.
        for(Service service : getBusiness().services) {
            if(   (service.section_id.equalsIgnoreCase("-1")) || (service.section_id.equalsIgnoreCase(currentSection.theId))  ) {
                activeArray.add(service);
            }
        }
        ListView listView = (ListView) rootView.findViewById(R.id.servicesListView);
        // The adapter reads activeArray live in getCount and getView, so later changes only need
        // notifyDataSetChanged.
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);
        if(categoryObject != null) {
            setupPage(currentSection.name,currentSection.theId,false,true,false);
        } else {
            setupPage(currentSection.name,currentSection.theId,false,true,false);
        }
        return rootView;
    }


    public void checkAddHeaderText() {
        //if a header item exists for this category, respectfully add it here
        if(categoryObject != null && categoryObject.headerText != null && categoryObject.headerText.length() > 0){
            MenuItem theItem = new MenuItem();
            theItem.setAsHeaderItem(categoryObject.headerText);
            activeArray.add(theItem);
        } else if(categoryObject != null && categoryObject.theId.equalsIgnoreCase("-1") && currentSection.allCategoryHeaderText != null && currentSection.allCategoryHeaderText.length() > 0){
            MenuItem theItem = new MenuItem();
            theItem.setAsHeaderItem(currentSection.allCategoryHeaderText);
            activeArray.add(theItem);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if(categoryObject != null) {
            // Replaces the unfiltered list built in onCreateView with the category-filtered one.
            categoryButtonSelected(categoryObject);
        }
        listViewAdapter.notifyDataSetChanged();


        // Restores the position saved by a link click, then sets both values back to -1 so the
        // restore happens once per saved position.
        if(lastIndex != -1 || lastTop != -1){
            ListView listView = (ListView)getView().findViewById(R.id.servicesListView);
            listView.setSelectionFromTop(lastIndex, lastTop);
            lastIndex = -1;
            lastTop = -1;
        }
    }
    @Override
    public void categoryButtonSelected(SectionCategory mSectionCategory) {
        // Passes the fragment's current root view on to the two-argument overload.
        categoryButtonSelected(mSectionCategory,getView());
    }
    @Override
    public void categoryButtonSelected(SectionCategory mSectionCategory, View myView){

        // The list is emptied and the adapter told at once, so the ListView never holds a row
        // count larger than the list while it is being rebuilt.
        activeArray.clear();
        listViewAdapter.notifyDataSetChanged();

        // The header is added again first, so it stays at position 0 after every rebuild.
        checkAddHeaderText();

        for(Service service : getBusiness().services) {
            if(   ((service.section_id.equalsIgnoreCase("-1")) || (service.section_id.equalsIgnoreCase(currentSection.theId)))   )  {

                // A service that passes the section check is kept if its theId is in the
                // category's objectArray, or if the category id is "-1", which keeps all of them.
                // Example: objectArray ["7","9"] with section services 7, 8 and 9 gives rows for 7
                // and 9.
                if( (mSectionCategory.objectArray != null && mSectionCategory.objectArray.contains(service.theId)) || (mSectionCategory.theId.equals("-1")) ) {
                    activeArray.add(service);
                }
            }
        }
        listViewAdapter.notifyDataSetChanged();
    }
    @Override
    public void databaseResponse(String _command, String response) {


        try {
            File file = new File(Environment.getExternalStorageDirectory(), response);
            if(file.exists()){
                Timber.d("doc does exist");
            } else {
                Timber.d("doc does not exist %s",file.getAbsolutePath());
            }

            String mimeType = null;

            // Example: "guide.pdf" gives the extension "pdf", which MimeTypeMap maps to
            // "application/pdf".
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (mimeType == null) {
                mimeType = "*/*";

            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
            startActivity(intent);
        } catch(Exception e){
            UniversalMethods.showAlert(getActivity(),"This document was unable to be opened.");
        }

        // Redrawing lets the row of this document find the file on disk. The row then shows the
        // title again instead of "Downloading..." and drops the id from downloadingMap.
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Draws one row for each activeArray entry: header rows come from MenuItem, and every other
     * row is a service card.
     */
    public class ListViewAdapter  extends BaseAdapter implements Serializable
    {

        private static final long serialVersionUID = 4822591996588576369L;  // UPDATE IF MODIFIED ANY PART


        @Override
        public int getCount() {
            // When the list does not exist yet, the ListView shows no rows.
            if(activeArray == null){
                return 0;
            } else {
                return activeArray.size();
            }
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        @SuppressLint({ "RtlHardcoded", "DefaultLocale" })
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Object theObject = activeArray.get(position);

            //HEADER ROWS ARE BUILT BY THE MENU ITEM ITSELF
            if(theObject.getClass() == MenuItem.class){
                final LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return ((MenuItem) theObject).setUpHeaderCell(vi, parent);
            }

            View listItem = convertView;
            final Service service = (Service)theObject;

            //SWITCH THESE IF MADE CELL TYPE SPECIFIC!!!!
            if(convertView == null || convertView.getId() == R.id.menuitem_item) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItem = vi.inflate(R.layout.services_item, parent,false);
                TextView titleTextView = (TextView)listItem.findViewById(R.id.titleTextView);
                TextView descriptionTextView = (TextView)listItem.findViewById(R.id.descriptionTextView);
                TextView documentWordTextView = (TextView)listItem.findViewById(R.id.documentsWordTextView);
                TextView photosWordTextView = (TextView)listItem.findViewById(R.id.photosWordTextView);



                UniversalMethods.setCustomFontTrebuchet(getActivity(),new TextView[] {titleTextView,documentWordTextView,photosWordTextView});
                UniversalMethods.setCustomFontAvenir(getActivity(),descriptionTextView);



                titleTextView.setTextColor(getBusiness().primaryColor);
                documentWordTextView.setTextColor(getBusiness().primaryColor);
                photosWordTextView.setTextColor(getBusiness().primaryColor);
                listItem.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);

            }


            ReusedImageView serviceImageView = (ReusedImageView)listItem.findViewById(R.id.serviceImageView);
            // An empty photo name hides the image, so the row keeps no stale image from a recycled
            // card.
            if(service.photo.length() > 0){
                serviceImageView.setVisibility(View.VISIBLE);
                serviceImageView.setImageWithName(service.photo);
            } else {
                serviceImageView.setVisibility(View.GONE);
            }


            TextView titleTextView = (TextView)listItem.findViewById(R.id.titleTextView);
            TextView descriptionTextView = (TextView)listItem.findViewById(R.id.descriptionTextView);
            titleTextView.setText(service.title);
            // The description is wrapped in a font tag. When it contains none of the listed tags,
            // it is treated as plain text and newlines become <br>, so the line breaks survive
            // Html.fromHtml. Example: "A\nB" becomes "<font size='5'>A<br>B</font>", while
            // "<p>A</p>\nB" is left as it is. The check is made on lowercase text, so "<BR>" also
            // counts.
            String finalString = "<font size='5'>"+service.description+"</font>";
            if(!service.description.toLowerCase().contains("<br>") && !service.description.toLowerCase().contains("<ol>") && !service.description.toLowerCase().contains("<li>") && !service.description.toLowerCase().contains("<p>") && !service.description.toLowerCase().contains("<ul>") && !service.description.toLowerCase().contains("</blockquote>")){
                finalString = finalString.replace("\n","<br>");
            }
            descriptionTextView.setText(Html.fromHtml(finalString, null, new HTMLTagHandler()));
            descriptionTextView.setLinkTextColor(getBusiness().primaryColor);


            ReusedImageView lastView = null;
            final ViewGroup urlsView = (ViewGroup)listItem.findViewById(R.id.urlsView);
            // A recycled card still holds the previous service's link buttons, so they are removed
            // before new ones are added.
            urlsView.removeAllViews();
            if(service.websiteLinks.size() > 0) {
                urlsView.setVisibility(View.VISIBLE);
                final float scale = getActivity().getResources().getDisplayMetrics().density;
                for (int i = 0; i < service.websiteLinks.size(); i++) {
                    final WebsiteItemLink singleLink = service.websiteLinks.get(i);

                    ReusedImageView theView = new ReusedImageView(getActivity());
                    // Each link gets its own id so the next button can be placed BELOW it: i=0
                    // gives 1000000, i=1 gives 1010000, and so on.
                    theView.setId((100+i)*10000);
                    theView.setImageResource(R.drawable.learn_more_btn);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // The first button is pinned to the top, and each later button sits below the
                    // one before it, giving a vertical stack.
                    if(lastView != null){
                        Timber.d("THIS SHOULD BE BELOW: %s",lastView.getId());
                        params.addRule(RelativeLayout.BELOW,(lastView.getId()));
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    // The 15dp bottom margin is turned into pixels with the display density; at
                    // density 2.0 it is 30px.
                    params.setMargins(0,0,0,(int)(15*scale));


                    urlsView.addView(theView, params);
                    theView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Saves the first visible row and the offset of its top edge below the
                            // list padding, so onResume can restore this position after the
                            // browser returns. With no visible child the offset is 0.
                            ListView listView = (ListView)ServicesFragment.this.getView().findViewById(R.id.servicesListView);
                            lastIndex = listView.getFirstVisiblePosition();
                            View view = listView.getChildAt(0);
                            lastTop = (view == null ? 0 : view.getTop()-listView.getPaddingTop());

                            UniversalMethods.openBrowser(getActivity(), singleLink.url);
                        }
                    });

                    TextView theTextView = new TextView(getActivity());
                    UniversalMethods.setCustomFontTrebuchet(getActivity(),new TextView[] {theTextView});
                    theTextView.setTextColor(getBusiness().primaryColor);
                    // The label is laid over the button by aligning all four of its edges to the
                    // button's edges. The 10dp left and 40dp right margins keep the text inside
                    // the button image.
                    RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsTextView.addRule(RelativeLayout.ALIGN_RIGHT, theView.getId());
                    paramsTextView.addRule(RelativeLayout.ALIGN_LEFT,theView.getId());
                    paramsTextView.addRule(RelativeLayout.ALIGN_TOP,theView.getId());
                    paramsTextView.addRule(RelativeLayout.ALIGN_BOTTOM,theView.getId());
                    paramsTextView.setMargins((int)(10*scale), 0, (int)(40*scale), 0);
                    theTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    theTextView.setLines(2);

                    theTextView.setText(singleLink.name);
                    // A plain number is taken in scaled pixels, so this is 20sp.
                    theTextView.setTextSize(20);
                    urlsView.addView(theTextView, paramsTextView);

                    lastView = theView;
                }
            } else {
                urlsView.setVisibility(View.GONE);
            }

            // With one document, the row shows and handles that document directly. With more than
            // one, the row shows "Documents" and opens a DocumentsFragment for this service.
            if(service.documentArray != null && service.documentArray.size() > 0) {

                final TextView documentWordTextView = (TextView)listItem.findViewById(R.id.documentsWordTextView);
                listItem.findViewById(R.id.documentsHolder).setVisibility(View.VISIBLE);
                if(service.documentArray.size() == 1){
                    // Finds the business Document whose theId is listed on the service; the loop
                    // stops at the first match.
                    for(final Document checkDocument : getBusiness().documentArray){
                        if(service.documentArray.contains(checkDocument.theId)){
                            File file = new File(Environment.getExternalStorageDirectory(),checkDocument.file);
                            // A file that exists means the download has finished, so the title is
                            // shown and the id is cleared. An id still in downloadingMap means the
                            // download is running.
                            if(file.exists()){
                                documentWordTextView.setText(checkDocument.title);
                                downloadingMap.remove(checkDocument.theId);

                            } else if(downloadingMap.get(checkDocument.theId) != null){
                                documentWordTextView.setText("Downloading...");

                            } else {
                                documentWordTextView.setText(checkDocument.title);
                            }
                            listItem.findViewById(R.id.documentsHolder).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    boolean alreadyDownloading = false;
                                    // alreadyDownloading tells downloadFile that this document was
                                    // already requested. The label changes and the id is recorded
                                    // only when downloadFile returns true. This fragment is passed
                                    // as the NetworkOperator, the interface whose databaseResponse
                                    // opens files.
                                    if(downloadingMap.get(checkDocument.theId) != null){

                                        alreadyDownloading = true;

                                    }


                                    if(UniversalMethods.downloadFile(getActivity(),ServicesFragment.this, checkDocument.file,alreadyDownloading)){
                                        documentWordTextView.setText("Downloading...");
                                        downloadingMap.put(checkDocument.theId,"yes");
                                    }
                                }
                            });
                            break;
                        }
                    }
                } else {
                    documentWordTextView.setText("Documents");
                    listItem.findViewById(R.id.documentsHolder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            UniversalMethods.pushToFragment(getActivity(), DocumentsFragment.newInstance(currentSection, false, null, null, null, null,service));

                        }
                    });

                }
            } else {
                listItem.findViewById(R.id.documentsHolder).setVisibility(View.GONE);
            }
            if(service.photoCategoriesArray != null && service.photoCategoriesArray.size() > 0) {

                final TextView photosWordTextView = (TextView)listItem.findViewById(R.id.photosWordTextView);
                listItem.findViewById(R.id.photosHolder).setVisibility(View.VISIBLE);
                photosWordTextView.setText(service.photosCategoryButtonText);

                // Builds a custom Section from the service's photo categories, creates one
                // PhotosFragment per category, wraps them all in a ScrollingCategoryFragment
                // titled with the button text, and pushes it.
                listItem.findViewById(R.id.photosHolder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ArrayList<CustomFragment>objectsArray = new ArrayList<>();
                        Section newSection = Section.createCustomSection(service.photosCategoryButtonText,service.photoCategoriesArray);

                        for(SectionCategory sectionCategory : service.photoCategoriesArray){
                            PhotosFragment photoFragment= PhotosFragment.newInstance(newSection,true,sectionCategory);
                            objectsArray.add(photoFragment);
                        }

                        // A new ArrayList holding the same fragments is handed over, not the local
                        // list itself.
                        ScrollingCategoryFragment theFragment = ScrollingCategoryFragment.newInstance(newSection,true,service.photosCategoryButtonText,null, new ArrayList<CustomFragment>(objectsArray));
                        UniversalMethods.pushToFragment(getActivity(),theFragment);

                    }
                });

            } else {
                listItem.findViewById(R.id.photosHolder).setVisibility(View.GONE);
            }

            return listItem;
        }
    }
    private static final long serialVersionUID = 6835227015717366506L;  // UPDATE IF MODIFIED ANY PART

}
