/*
 * Lists a business's documents that the current user has permission to see. The list holds either
 * the documents linked to one location, event, person or service passed in the arguments, or the
 * main section's documents, optionally filtered by a category. onCreateView reads those optional
 * objects, builds activeArray through fillOriginalArray, binds ListViewAdapter and sets the title,
 * and onResume reapplies any category. Tapping a row calls openFile, which starts
 * UniversalMethods.downloadFile and records the id in downloadingMap, so the row shows
 * "Downloading..." until the file appears on external storage. As a NetworkOperator,
 * databaseResponse receives a storage-relative path, opens it with an ACTION_VIEW intent and
 * refreshes the list.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Document;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.Service;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class DocumentsFragment extends CategoryFragment implements DatabaseConnector.NetworkOperator{
	
	private static final long serialVersionUID = 9126979607360285588L;
	private ListViewAdapter listViewAdapter;
	/**
	 * Keys are document ids and only their presence matters. An entry is added when a download
	 * starts and removed once a row finds the file on disk.
	 */
	private HashMap<String, String> downloadingMap = new HashMap<String, String>();
	/**
	 * Holds the rows the adapter shows. fillOriginalArray replaces it, and categoryButtonSelected
	 * clears and refills it in place.
	 */
	private ArrayList<Document> activeArray;
	
	//sub categories for different object types
	private Location locationObject;
	/**
	 * At most one of these is used. fillOriginalArray checks location, event, service, then
	 * people, while the title checks location, event, people, then service.
	 */
	private EventItem eventObject;
	private People peopleObject;
	private Service serviceObject;
	
	/**
	 * Any of the object arguments may be null; onCreateView assigns only the non-null ones.
	 */
	public static DocumentsFragment newInstance(Section section, boolean ignorePageUpdates, SectionCategory categoryObject,
			Location locationObject, EventItem eventObject, People peopleObject, Service serviceObject){
		DocumentsFragment myFragment = new DocumentsFragment();

	    Bundle bundle = new Bundle();
	    
	    bundle.putSerializable("section", section);
	    bundle.putBoolean("ignorePageUpdates", ignorePageUpdates);
	    bundle.putSerializable("categoryObject", categoryObject);
	    
	    bundle.putSerializable("locationObject", locationObject);
	    bundle.putSerializable("eventObject", eventObject);
	    bundle.putSerializable("peopleObject", peopleObject);
	    bundle.putSerializable("serviceObject", serviceObject);
	    
	    myFragment.setArguments(bundle);
	    
	    return myFragment;	
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		Bundle args = this.getArguments();
		if (args != null) {
			// If a cast throws, the exception is ignored. Fields assigned before it keep their
			// values and the remaining ones stay null.
			try {
				Serializable locationTest = args.getSerializable("locationObject");
				if(locationTest != null)
					locationObject = (Location)locationTest;
				Serializable eventTest = args.getSerializable("eventObject");
				if(eventTest != null)
					eventObject = (EventItem)eventTest;
				Serializable peopleTest = args.getSerializable("peopleObject");
				if(peopleTest != null)
					peopleObject = (People)peopleTest;
				Serializable serviceTest = args.getSerializable("serviceObject");
				if(serviceTest != null)
					serviceObject = (Service)serviceTest;
			} catch(Exception e){
				
			}
		}
        
        // This runs before the adapter is created, so getCount already sees the filled list on the
        // first layout.
        fillOriginalArray();
		
		View view = inflater.inflate(R.layout.documents_fragment, container, false);
		
		
		ListView listView = (ListView) view.findViewById(R.id.documentsListView);
		listView.setCacheColorHint(getBusiness().primaryColor);
		listViewAdapter = new ListViewAdapter();
		listView.setAdapter(listViewAdapter);

		// No title is set when there is no current section or when a scrolling title is used. The
		// category and default branches pass identical arguments.
		if(currentSection != null) {
		if(!isUsingScrollingTitle){
			if(locationObject != null)
				setupPage(locationObject.name +" Documents", null, true, true, true, false, "", "");
			else if(eventObject != null)
				setupPage(eventObject.title +" Documents", null, true, true, true, false, "", "");
			else if(peopleObject != null)
				setupPage(peopleObject.firstName +" Documents", null, true, true, true, false, "", "");
			else if(serviceObject != null)
				setupPage(serviceObject.title +" Documents", null, true, true, true, false, "", "");
			else if(categoryObject != null)
				setupPage(currentSection.name, currentSection.theId, false, true, true, false, "", "");
			else
				setupPage(currentSection.name, currentSection.theId, false, true, true, false, "", "");
		}
		}
		
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// When a category was passed in, its filter replaces what fillOriginalArray built each
		// time the fragment resumes. It also covers the object-specific lists.
		if(categoryObject != null)
			categoryButtonSelected(categoryObject);

		listViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Lists for a location, event, service or person keep linked documents the user may see,
	 * regardless of hideFromMainSection. The main list instead drops documents marked
	 * hideFromMainSection. An empty business documentArray gives an empty list.
	 */
	public void fillOriginalArray(){
		if(locationObject != null){
			//fill the original array
			activeArray = new ArrayList<Document>();
			
			for(Document document : getBusiness().documentArray){
				if(locationObject.documentArray.contains(document.theId)){
					if(document.userHasPermission(getActivity(), getBusiness())){
						activeArray.add(document);
					}
				}
			}
		} else if(eventObject != null){
			//fill the original array
			activeArray = new ArrayList<Document>();
			
			for(Document document : getBusiness().documentArray){
				if(eventObject.documentArray.contains(document.theId)){
					if(document.userHasPermission(getActivity(), getBusiness())){
						activeArray.add(document);
					}
				}
			}
		} else if(serviceObject != null){
			//fill the original array
			activeArray = new ArrayList<Document>();
			
			for(Document document : getBusiness().documentArray){
				if(serviceObject.documentArray.contains(document.theId)){
					if(document.userHasPermission(getActivity(), getBusiness())){
						activeArray.add(document);
					}
				}
			}
		} else if(peopleObject != null){
			//fill the original array
			activeArray = new ArrayList<Document>();
			
			for(Document document : getBusiness().documentArray){
				if(peopleObject.documentArray.contains(document.theId)){
					if(document.userHasPermission(getActivity(), getBusiness())){
						activeArray.add(document);
					}
				}
			}
		} else {
			//fill the original array
			activeArray = new ArrayList<Document>();
			
			for(Document document : getBusiness().documentArray){
				if(document.hideFromMainSection == false && document.userHasPermission(getActivity(), getBusiness()))
					activeArray.add(document);
			}
		}
	}
	
	public class ListViewAdapter extends BaseAdapter implements Serializable {
		private static final long serialVersionUID = -2396701847519154699L;
		
		@Override
		public int getCount() {

			if (activeArray == null) {
			    return 0;
			} else {
			    return activeArray.size();
			}
		}

		/**
		 * Always null; rows read activeArray directly by position.
		 */
		@Override
		public Object getItem(int pos) {
		    return null;
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Fonts, colors and the divider are set only when a row is inflated. Recycled rows
			// keep them, and only the text, size label and click listener are rebound.
			if(convertView == null){
				LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.document_item, parent, false);
				TextView documentTextView = (TextView) convertView.findViewById(R.id.documentTextView);
				TextView fileSizeTextView = (TextView) convertView.findViewById(R.id.fileSizeTextView);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{documentTextView, fileSizeTextView});
				documentTextView.setTextColor(getBusiness().primaryColor);
				convertView.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);
			}
			
			TextView documentTextView = (TextView) convertView.findViewById(R.id.documentTextView);
			final TextView fileSizeTextView = (TextView) convertView.findViewById(R.id.fileSizeTextView);
			final Document document = activeArray.get(position);

			documentTextView.setText(document.title);
			
			File file = new File(Environment.getExternalStorageDirectory(), document.file);
			
			if(file.exists()){
				// Bytes are converted to megabytes and rounded to two significant digits. For
				// example, 3,000,000 bytes / 1024 / 1024 ≈ 2.861, which is shown as "2.9 MB".
				float sizeInMb = ((float)file.length()/1024)/1024;
				fileSizeTextView.setText(new BigDecimal(sizeInMb).round(new MathContext(2)).floatValue() +" MB");
				// Once the file exists, the id is dropped from downloadingMap, so a later tap
				// counts as a fresh download request.
				downloadingMap.remove(document.theId);
			}else if(downloadingMap.get(document.theId) != null){
				fileSizeTextView.setText("Downloading...");
			} else 
				fileSizeTextView.setText("");
			
			convertView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	openFile(document.file, document.theId);

	    			// If the file already exists, the label holds its size and is left alone. Only
	    			// a blank label switches to "Downloading...".
	    			if(fileSizeTextView.length() == 0)
	    				fileSizeTextView.setText("Downloading...");
	            	
	            }
	        });

			return convertView;
		}
	}
	
	/**
	 * Tells downloadFile whether this id already has a download recorded. The id is marked only
	 * when downloadFile returns true, and the stored "yes" is never read, only tested for null.
	 */
	public void openFile(String fileName, String idName){
		
		//pass along whether a download for this document was already started
		if (UniversalMethods.downloadFile(getActivity(), this, fileName, downloadingMap.get(idName) == null ? false : true))
			downloadingMap.put(idName, "yes");
		
	}
	
	@Override
	public void categoryButtonSelected(SectionCategory button){
		categoryButtonSelected(button, getView());
	}
	
	@Override
	public void databaseResponse(String command, String response) {
		try{
			File file = new File(Environment.getExternalStorageDirectory(), response);
			if(file.exists())
				Timber.d("doc does exist");
			else
				Timber.d("doc does not exist %s", file.getAbsolutePath());
			
			//work out the mime type from the file extension
		    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		    if(mime==null){
		        mime= "*/*";
		    }
		    	 
		    //create a new intent
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		     
		    intent.setDataAndType(Uri.fromFile(file), mime);
		    startActivity(intent);
		} catch (Exception e){
			UniversalMethods.showAlert(getActivity(), "This document was unable to be opened.");
		}
		
		listViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A category id of "-1" matches every document. Otherwise a document must be in the category's
	 * objectArray, and a null objectArray matches nothing. This method relies on fillOriginalArray
	 * having already created activeArray.
	 */
	@Override
	public void categoryButtonSelected(SectionCategory category, View view){
		activeArray.clear();
		for(Document document : getBusiness().documentArray){
			if((category.objectArray != null && category.objectArray.contains(document.theId)) 
					|| category.theId.equals("-1")){
				if(document.hideFromMainSection == false && document.userHasPermission(getActivity(), getBusiness())){
					activeArray.add(document);
				}
			}
		}
		
		listViewAdapter.notifyDataSetChanged();
	}
}
