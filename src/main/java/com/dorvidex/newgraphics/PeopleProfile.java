/*
 * Shows one person's profile page inside a tabbed scrolling container and lets the viewer copy
 * that person into the device's contacts. pushToPeopleProfile decides which tabs exist and in what
 * order, and newInstance packs the section, a scrolling flag and the person into fragment
 * arguments. onCreateView unpacks the person into the shared person field. onResume and
 * businessFinishedRefreshing then replace that field with the entry of the same id from the
 * business's current peopleArray and call loadPage, which binds every view and listener from it.
 * onCreateView must have set person before either of those runs, because both read person.theId.
 */
package com.dorvidex.newgraphics;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.People;
import com.dorvidex.models.Relationship;
import com.dorvidex.models.Section;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Implements NetworkOperator so databaseResponse can react to a password reset, and
 * RefreshInterface so businessFinishedRefreshing can rebind the page once the business data has
 * been reloaded.
 */
public class PeopleProfile extends CustomFragment implements DatabaseConnector.NetworkOperator, MainFragmentActivity.RefreshInterface
{
	private static final long serialVersionUID = 8279828733557757221L;
	/**
	 * Starts as the People passed in the arguments, then is swapped for the object with a matching
	 * id (compared case-insensitively) from getBusiness().peopleArray. Every binding and every
	 * contact insert reads from it.
	 */
	private People person;

	/**
	 * Returns the tab container for a person, or a home page when no person is given. The tab
	 * names and the fragments are kept in two parallel lists, so index i of one always labels
	 * index i of the other. Any change to one list has to be made to the other.
	 */
	public static CustomFragment pushToPeopleProfile(Activity activity, Business business, Section section, People eventPerson)
	{
		// A null person falls through to the else branch, which needs activity to be a
		// MainFragmentActivity or the cast throws ClassCastException.
		if(eventPerson != null)
		{
			ArrayList<String> categoryNameArray = new ArrayList<>();
			ArrayList<CustomFragment> categoryFragmentArray = new ArrayList<>();

			// Info is always added at index 0. It can only lose that position through the swap
			// below.
			categoryNameArray.add("Info");
			CustomFragment fragment = PeopleProfile.newInstance(section, true, eventPerson);
			categoryFragmentArray.add(fragment);

			// The attendance tab is considered only when a non-empty loginID is stored and
			// loginVisible is true. Otherwise the list goes straight on to Documents and
			// relationships.
			if(UniversalMethods.getStoredStringForKey(activity, "loginID") != null && UniversalMethods.getStoredStringForKey(activity, "loginID").length() > 0 && UniversalMethods.getStoredBoolForKey(activity, "loginVisible") == true)
			{
				boolean attendedBool = false;
				// Stops at the first event whose attendeesArray holds the person's id. One match
				// is enough, so a person attending three events still gets a single Attending tab.
				for(EventItem item : business.eventItems)
				{
					if(item.attendeesArray.contains(eventPerson.theId))
					{
						attendedBool = true;
						break;
					}
				}
				if(attendedBool == true)
				{
					categoryNameArray.add("Attending");
					fragment = EventsFragment.newInstance(section, true, null, eventPerson, null);
					categoryFragmentArray.add(fragment);
				}

				// At this point the lists hold only Info and, possibly, Attending, so a size above
				// 1 means Attending was added. When the logged-in id equals the person's id,
				// ignoring case, the two entries swap. For example ["Info","Attending"] becomes
				// ["Attending","Info"], and the fragment list is swapped the same way.
				if(categoryFragmentArray.size() > 1 && categoryNameArray.size() > 1 && UniversalMethods.getStoredStringForKey(activity, "loginID").equalsIgnoreCase(eventPerson.theId))
				{
					CustomFragment fragmentHolder = categoryFragmentArray.get(1);
					categoryFragmentArray.remove(1);
					categoryFragmentArray.add(0, fragmentHolder);

					String nameHolder = categoryNameArray.get(1);
					categoryNameArray.remove(1);
					categoryNameArray.add(0, nameHolder);
				}
			}

			// A Documents tab is added only when the person has at least one document.
			if(eventPerson.documentArray.size() > 0)
			{
				categoryNameArray.add("Documents");
				fragment = DocumentsFragment.newInstance(section, true, null, null, null, eventPerson, null);
				categoryFragmentArray.add(fragment);
			}

			// Adds one PeopleFragment tab per relationship, in list order and labelled with
			// relationship.name. Nothing removes duplicates, so two relationships with the same
			// name give two tabs with the same label.
			for(Relationship relationship : eventPerson.relationshipArray)
			{
				categoryNameArray.add(relationship.name);
				fragment = PeopleFragment.newInstance(section, true, null, null, relationship);
				categoryFragmentArray.add(fragment);
			}

			// The container's title comes from getDisplayString(false). It is handed a new
			// ArrayList copy of the fragment list, while the name list itself is passed as is.
			return ScrollingCategoryFragment.newInstance(section, true, eventPerson.getDisplayString(false), categoryNameArray, new ArrayList<CustomFragment>(categoryFragmentArray));
		}
		else
		{
			// Looks up a section by template id "3" on the hosting activity and falls back to the
			// home page built from it.
			Section newSection = ((MainFragmentActivity)activity).findSectionFromTemplate("3");
			return HomeFragment.newInstance(newSection, false);
		}
	}

	/**
	 * Stores the section and person with putSerializable, so both must be Serializable.
	 * fromScrolling is stored under the key "ignorePageUpdates", which is the key the base class
	 * setup presumably reads.
	 */
	public static PeopleProfile newInstance(Section section, boolean fromScrolling, People eventPerson)
	{
		PeopleProfile peopleProfile = new PeopleProfile();
		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putBoolean("ignorePageUpdates", fromScrolling);
		args.putSerializable("person", eventPerson);
		peopleProfile.setArguments(args);
		return peopleProfile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if(args != null)
		{
			// If the stored object is not a People, the ClassCastException is swallowed and person
			// keeps its previous value.
			try
			{
				Serializable sectionTest = args.getSerializable("person");
				if(sectionTest != null)
				{
					person = (People)sectionTest;
				}
			}
			catch(Exception barf){};
		}
		View view = inflater.inflate(R.layout.peopleprofile_fragment, container, false);
		// setupPage runs only when the inherited currentSection is set. It reads person's display
		// string, so it relies on the argument unpacking above having succeeded.
		if(currentSection != null)
		{
			setupPage(person.getDisplayString(), currentSection.theId, false, true);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Looks for the person by id in the business's current list. When no entry matches, the
		// object from the arguments stays in use.
		for(People eventPeople : getBusiness().peopleArray)
		{
			if(eventPeople.theId.equalsIgnoreCase(person.theId))
			{
				person = eventPeople;
				break;
			}
		}

		// getView returns the view built in onCreateView, so loadPage always binds into the same
		// inflated layout.
		View view = getView();
		loadPage(view);
	}

	/**
	 * Called on every resume and every business refresh. For that reason each view's visibility is
	 * set explicitly both ways and each listener is reassigned, so nothing depends on the previous
	 * binding.
	 */
	public void loadPage(View view)
	{
		ReusedImageView profileImageView	= (ReusedImageView)view.findViewById(R.id.profileImageView);
		TextView nameTextView				= (TextView)view.findViewById(R.id.nameTextView);
		TextView locationTextView			= (TextView)view.findViewById(R.id.locationTextView);
		TextView contactWordTextView		= (TextView)view.findViewById(R.id.contactWordTextView);
		TextView emailWordTextView			= (TextView)view.findViewById(R.id.emailWordTextView);
		TextView emailTextView				= (TextView)view.findViewById(R.id.emailTextView);
		TextView mobilePhoneWordTextView	= (TextView)view.findViewById(R.id.mobilePhoneWordTextView);
		TextView mobilePhoneTextView		= (TextView)view.findViewById(R.id.mobilePhoneTextView);
		TextView workPhoneWordTextView		= (TextView)view.findViewById(R.id.workPhoneWordTextView);
		TextView workPhoneTextView			= (TextView)view.findViewById(R.id.workPhoneTextView);
		TextView webWordTextView			= (TextView)view.findViewById(R.id.webWordTextView);
		TextView webTextView				= (TextView)view.findViewById(R.id.webTextView);
		TextView addressWordTextView		= (TextView)view.findViewById(R.id.addressWordTextView);
		TextView addressTextView			= (TextView)view.findViewById(R.id.addressTextView);
		TextView aboutWordTextView			= (TextView)view.findViewById(R.id.aboutWordTextView);
		TextView bioTextView				= (TextView)view.findViewById(R.id.bioTextView);

		View emailHolder					= view.findViewById(R.id.emailHolder);
		View mobilePhoneHolder				= view.findViewById(R.id.mobilePhoneHolder);
		View workPhoneHolder				= view.findViewById(R.id.workPhoneHolder);
		View webHolder						= view.findViewById(R.id.webHolder);
		View addressHolder					= view.findViewById(R.id.addressHolder);
		View contactHolder					= view.findViewById(R.id.contactHolder);
		View aboutHolder					= view.findViewById(R.id.aboutHolder);

		TextView editInfoTextView			= (TextView)view.findViewById(R.id.editInfoTextView);
		TextView basicInfoHeaderTextView	= (TextView)view.findViewById(R.id.basicInfoHeaderTextView);
		TextView actionHeaderTextView		= (TextView)view.findViewById(R.id.actionHeaderTextView);

		RelativeLayout peopleFacebookButton = (RelativeLayout)view.findViewById(R.id.peopleFacebookButton);
		RelativeLayout peopleTwitterButton	= (RelativeLayout)view.findViewById(R.id.peopleTwitterButton);
		RelativeLayout peopleLinkedInButton	= (RelativeLayout)view.findViewById(R.id.peopleLinkedInButton);
		RelativeLayout peopleGooglePlusButton = (RelativeLayout)view.findViewById(R.id.peopleGooglePlusButton);
		RelativeLayout businessFacebookButton = (RelativeLayout)view.findViewById(R.id.businessFacebookButton);
		RelativeLayout businessLinkedInButton = (RelativeLayout)view.findViewById(R.id.businessLinkedInButton);
		RelativeLayout addressBookButton	= (RelativeLayout)view.findViewById(R.id.addressBookButton);

		TextView facebookTextView			= (TextView)view.findViewById(R.id.facebookTextView);
		TextView twitterTextView			= (TextView)view.findViewById(R.id.twitterTextView);
		TextView linkedInTextView			= (TextView)view.findViewById(R.id.linkedInTextView);
		TextView googlePlusTextView			= (TextView)view.findViewById(R.id.googlePlusTextView);
		TextView businessFacebookTextView	= (TextView)view.findViewById(R.id.businessFacebookTextView);
		TextView businessLinkedInTextView	= (TextView)view.findViewById(R.id.businessLinkedInTextView);
		TextView addressBookTextView		= (TextView)view.findViewById(R.id.addressBookTextView);

		// All eight divider lines take the business divider colour. The social and address-book
		// labels take the secondary colour.
		view.findViewById(R.id.dividerLine1).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine2).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine3).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine4).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine5).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine6).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine7).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine8).setBackgroundColor(getBusiness().dividerColor);
		facebookTextView.setTextColor(getBusiness().secondaryColor);
		twitterTextView.setTextColor(getBusiness().secondaryColor);
		linkedInTextView.setTextColor(getBusiness().secondaryColor);
		googlePlusTextView.setTextColor(getBusiness().secondaryColor);
		businessFacebookTextView.setTextColor(getBusiness().secondaryColor);
		businessLinkedInTextView.setTextColor(getBusiness().secondaryColor);
		addressBookTextView.setTextColor(getBusiness().secondaryColor);

		// The address-book button is hidden only when a visible logged-in user is looking at their
		// own profile. It is shown in every other case.
		if(UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0 && (person.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "loginID")) && UniversalMethods.getStoredBoolForKey(getActivity(), "loginVisible") == true))
		{
			addressBookButton.setVisibility(View.GONE);
		}
		else
		{
			addressBookButton.setVisibility(View.VISIBLE);
		}

		addressBookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// If WRITE_CONTACTS is not granted, the permission is requested with request code
				// 2 and this click ends with no insert, so the contact is added only on a later
				// tap once the permission is held. An exception during the check leaves
				// hasPermission true.
				boolean hasPermission = true;
				try
				{
					if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
						hasPermission = false;
						ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_CONTACTS}, 2);
					}else{
						hasPermission = true;
					}
				}catch (Exception e){}

				if(hasPermission)
				{
					boolean alreadyExists = false;
					//Get name of user
					String name =	person.firstName+" "+
									person.lastName;
					String mobile = person.mobilePhone;
					String work = person.workPhone;
					String email = person.email;
					String company = person.company;
					String title = person.jobTitle;

					//Check if user already exists
					String[] projection = new String[] {
							ContactsContract.Data.DATA1
					};
					// Reads the DATA1 column of every Data row, whatever its MIME type, and
					// compares each value exactly and case-sensitively with "first last". For
					// example, any row whose DATA1 is "Ann Lee" blocks adding Ann Lee. The loop
					// keeps reading to the end of the cursor even after a match.
					Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,projection, null, null, null);
					try {
						while (c.moveToNext()) {
							String foundName = c.getString(0);
							Timber.d("test: %s", foundName);
							if (foundName != null && name != null) {
								if (foundName.equals(name)) {
									alreadyExists = true;
								}
							}
						}
					} finally {
						// The cursor is closed in finally, so it is released even if reading a row
						// throws.
						c.close();
					}

					if(alreadyExists == true)
					{
						UniversalMethods.showAlert(getActivity(), "A user with this name already exists in your contacts.");
					}
					else
					{
						Timber.d("Name: %s", name);
						//Set up values for each field
						ArrayList<ContentProviderOperation> ops = new ArrayList<>();

						// The raw contact insert is operation 0. Every later row uses
						// withValueBackReference on this index, so it receives the new raw contact
						// id from that operation's result. The raw contact is created with a null
						// account type and name.
						int rawContactInsertIndex = ops.size();
						ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
								.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
								.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
								.build());

						if (name != null) {
							Timber.d("Name2: %s", name);
							ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
									.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
									.build());
						}

						// Each phone row is skipped only when its field is null. Mobile and work
						// numbers become separate Phone rows, typed TYPE_MOBILE and TYPE_WORK.
						if (mobile != null) {
							Timber.d("Name3: %s", mobile);
							ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
									.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
									.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
									.build());
						}

						if (work != null) {
							ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
									.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, work)
									.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
									.build());
						}

						// The email is stored with TYPE_CUSTOM and no label value.
						if (email != null) {
							ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
									.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
									.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
									.build());
						}

						// The organization row is added only when both company and title are
						// non-empty. With only one of them present, neither is written.
						if (!company.equals("") && !title.equals("")) {
							ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
									.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
									.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
									.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
									.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
									.build());
						}

						// When the photo string is longer than 10 characters, the bitmap currently
						// drawn in profileImageView is captured from its drawing cache, rather
						// than fetched from the photo field. It is encoded as JPEG at quality 100
						// and stored as the contact photo.
						if(person.photo.length() > 10)
						{
							profileImageView.buildDrawingCache();
							Bitmap bmap = profileImageView.getDrawingCache();
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							byte[] byteArray = stream.toByteArray();

							ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex)
									.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray)
									.build());
						}

						try
						{
							// applyBatch submits all collected operations in one call. Any
							// exception from it, including from a single row, leads to the failure
							// alert instead of the success alert.
							getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
							Timber.d(" no error: ");

							UniversalMethods.showAlert(getActivity(), "The contact has been successfully added.");
						}catch (Exception e){
							e.printStackTrace();
							Timber.d(e, "error");

							UniversalMethods.showAlert(getActivity(), "Something went wrong while attempting to add the contact.");
						}
					}
				}
			}
		});

		// Body text uses one custom font and headings, labels and buttons use another. The
		// trailing true is passed only to the second call.
		UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{
				locationTextView,
				emailWordTextView,
				emailTextView,
				mobilePhoneWordTextView,
				mobilePhoneTextView,
				workPhoneWordTextView,
				workPhoneTextView,
				webWordTextView,
				webTextView,
				addressWordTextView,
				addressTextView,
				bioTextView,
		});
		UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{
				nameTextView,
				contactWordTextView,
				aboutWordTextView,
				editInfoTextView,
				basicInfoHeaderTextView,
				actionHeaderTextView,
				facebookTextView,
				twitterTextView,
				linkedInTextView,
				googlePlusTextView,
				businessFacebookTextView,
				businessLinkedInTextView,
				addressBookTextView,
		}, true);

		Timber.d("REUSE: SETTING ROUNDED OUT");
		// Loads the person's photo by name into the image view, with default_profile_pic as the
		// fallback drawable.
		profileImageView.setImageWithName(person.photo, R.drawable.default_profile_pic, true);
		nameTextView.setTextColor(getBusiness().primaryColor);
		contactWordTextView.setTextColor(getBusiness().primaryColor);
		aboutWordTextView.setTextColor(getBusiness().primaryColor);
		editInfoTextView.setTextColor(getBusiness().secondaryColor);

		locationTextView.setLinkTextColor(getBusiness().primaryColor);
		emailTextView.setLinkTextColor(getBusiness().primaryColor);
		mobilePhoneTextView.setLinkTextColor(getBusiness().primaryColor);
		workPhoneTextView.setLinkTextColor(getBusiness().primaryColor);
		webTextView.setLinkTextColor(getBusiness().primaryColor);
		addressTextView.setLinkTextColor(getBusiness().primaryColor);
		bioTextView.setLinkTextColor(getBusiness().primaryColor);

		// The displayed name is built from whichever of firstName and lastName are non-empty,
		// joined by a space. For example, "Ann" and "Lee" give "Ann Lee", and only "Lee" gives
		// "Lee". If the text is still empty after that, the company name is shown instead.
		if(person.firstName != null && person.firstName.length() > 0)
		{
			nameTextView.setText(person.firstName);
		}
		if(person.lastName != null && person.lastName.length() > 0)
		{
			if(nameTextView.getText().toString().length() > 0)
			{
				nameTextView.setText(nameTextView.getText()+" "+person.lastName);
			}
			else
			{
				nameTextView.setText(person.lastName);
			}
		}
		if(nameTextView.getText().toString().length() == 0)
		{
			nameTextView.setText(person.company);
		}
		// The line under the name comes from getSubstringProfile, set through setUpPageText rather
		// than setText.
		UniversalMethods.setUpPageText(locationTextView, person.getSubstringProfile());

		// Each social button is shown only when its link is non-empty, and tapping it opens that
		// link through openBrowser. The same pattern repeats for Twitter, LinkedIn, Google Plus
		// and the business Facebook and LinkedIn links.
		if(person.personalFacebook != null && person.personalFacebook.length() > 0)
		{
			peopleFacebookButton.setVisibility(View.VISIBLE);
			peopleFacebookButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UniversalMethods.openBrowser(getActivity(), person.personalFacebook);
				}
			});
		}
		else
		{
			peopleFacebookButton.setVisibility(View.GONE);
		}
		if(person.personalTwitter != null && person.personalTwitter.length() > 0)
		{
			peopleTwitterButton.setVisibility(View.VISIBLE);
			peopleTwitterButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UniversalMethods.openBrowser(getActivity(), person.personalTwitter);
				}
			});
		}
		else
		{
			peopleTwitterButton.setVisibility(View.GONE);
		}
		if(person.personalLinkedIn != null && person.personalLinkedIn.length() > 0)
		{
			peopleLinkedInButton.setVisibility(View.VISIBLE);
			peopleLinkedInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UniversalMethods.openBrowser(getActivity(), person.personalLinkedIn);
				}
			});
		}
		else
		{
			peopleLinkedInButton.setVisibility(View.GONE);
		}
		if(person.personalGooglePlus != null && person.personalGooglePlus.length() > 0)
		{
			peopleGooglePlusButton.setVisibility(View.VISIBLE);
			peopleGooglePlusButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UniversalMethods.openBrowser(getActivity(), person.personalGooglePlus);
				}
			});
		}
		else
		{
			peopleGooglePlusButton.setVisibility(View.GONE);
		}

		if(person.businessFacebook != null && person.businessFacebook.length() > 0)
		{
			businessFacebookButton.setVisibility(View.VISIBLE);
			businessFacebookButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UniversalMethods.openBrowser(getActivity(), person.businessFacebook);
				}
			});
		}
		else
		{
			businessFacebookButton.setVisibility(View.GONE);
		}
		if(person.businessLinkedIn != null && person.businessLinkedIn.length() > 0)
		{
			businessLinkedInButton.setVisibility(View.VISIBLE);
			businessLinkedInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UniversalMethods.openBrowser(getActivity(), person.businessLinkedIn);
				}
			});
		}
		else
		{
			businessLinkedInButton.setVisibility(View.GONE);
		}

		// The whole contact block is shown when areAllEmptyOrNull returns false for these nine
		// fields. Inside the block, each row is then shown or hidden on its own field.
		if(UniversalMethods.areAllEmptyOrNull(new String[]{
				person.email,
				person.workPhone,
				person.website,
				person.mobilePhone,
				person.address_line1,
				person.address_line2,
				person.city,
				person.state,
				person.zip}) == false)
		{
			contactHolder.setVisibility(View.VISIBLE);

			if(person.email != null && person.email.length() > 0)
			{
				emailHolder.setVisibility(View.VISIBLE);
				emailTextView.setText(person.email);
			}
			else
			{
				emailHolder.setVisibility(View.GONE);
			}

			if(person.mobilePhone != null && person.mobilePhone.length() > 0)
			{
				mobilePhoneHolder.setVisibility(View.VISIBLE);
				mobilePhoneTextView.setText(person.mobilePhone);
			}
			else
			{
				mobilePhoneHolder.setVisibility(View.GONE);
			}

			if(person.workPhone != null && person.workPhone.length() > 0)
			{
				String workPhoneNumber = person.workPhone;
				workPhoneHolder.setVisibility(View.VISIBLE);
				workPhoneTextView.setText(workPhoneNumber);
			}
			else
			{
				workPhoneHolder.setVisibility(View.GONE);
			}

			if(person.website != null && person.website.length() > 0)
			{
				webHolder.setVisibility(View.VISIBLE);
				webTextView.setText(person.website);
			}
			else
			{
				webHolder.setVisibility(View.GONE);
			}

			// The address row appears if any one of the five address fields is non-empty. Only the
			// non-empty lines are joined, with newlines between them.
			if((person.address_line1 != null && person.address_line1.length() > 0) ||
			   (person.address_line2 != null && person.address_line2.length() > 0) ||
			   (person.city != null && person.city.length() > 0) ||
			   (person.state != null && person.state.length() > 0) ||
			   (person.zip != null && person.zip.length() > 0))
			{
				addressHolder.setVisibility(View.VISIBLE);

				String theAddress = "";

				if(person.address_line1 != null && person.address_line1.length() > 0)
				{
					theAddress = theAddress+person.address_line1;
				}

				if(person.address_line2 != null && person.address_line2.length() > 0)
				{
					if(theAddress.length() > 0)
					{
						theAddress = theAddress+"\n";
					}
					theAddress = theAddress+person.address_line2;
				}

				if((person.city != null && person.city.length() > 0) ||
						(person.state != null && person.state.length() > 0) ||
						(person.zip != null && person.zip.length() > 0))
				{
					if(theAddress.length() > 0)
					{
						theAddress = theAddress+"\n";
					}
					// City, state and zip are always written together in the form "city, state
					// zip". For example "1 Main St" with city "Springfield", state "IL" and zip
					// "62701" gives "1 Main St\nSpringfield, IL 62701".
					theAddress = theAddress+person.city+", "+person.state+" "+person.zip;
				}

				addressTextView.setText(theAddress);
			}
			else
			{
				addressHolder.setVisibility(View.GONE);
			}
		}
		else
		{
			contactHolder.setVisibility(View.GONE);
		}

		// The About block follows the same rule as the contact block, but for the bio alone. When
		// it is shown, the bio text view is toggled again on the same field.
		if(UniversalMethods.areAllEmptyOrNull(new String[]{
				person.bio}) == false)
		{
			aboutHolder.setVisibility(View.VISIBLE);

			if(person.bio != null && person.bio.length() > 0)
			{
				bioTextView.setVisibility(View.VISIBLE);
				bioTextView.setText(person.bio);
			}
			else
			{
				bioTextView.setVisibility(View.GONE);
			}
		}
		else
		{
			aboutHolder.setVisibility(View.GONE);
		}

		// Uses the same own-profile test as the address-book button, but the other way round. Edit
		// is visible only to a visible logged-in user viewing their own profile, while the click
		// listener is attached either way.
		if(UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0 && (person.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "loginID")) && UniversalMethods.getStoredBoolForKey(getActivity(), "loginVisible") == true))
		{
			view.findViewById(R.id.editInfoButton).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.editInfoButton).setVisibility(View.GONE);
		}

		view.findViewById(R.id.editInfoButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the edit screen with the current section and whichever person object this
				// fragment currently holds.
				UniversalMethods.pushToFragment(getActivity(), EditProfile.newInstance(currentSection, false, person));
			}
		});
	}

	/**
	 * Acts only when the finished request is the resetPassword one. It asks the activity to
	 * refresh the business, passing this fragment as the RefreshInterface, and tells the user to
	 * check their email.
	 */
	@Override
	public void databaseResponse(String method, String message)
	{
		if(method.equalsIgnoreCase(DatabaseConnector.resetPassword))
		{
			((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(this, true);
			UniversalMethods.showAlert(getActivity(), "Please check your email for your password, then edit your profile and change your password.");
		}
	}

	@Override
	public void businessFinishedRefreshing()
	{
		// Repeats the id lookup from onResume, so the refreshed People object replaces the old one
		// before the page is rebound.
		for(People eventPeople : getBusiness().peopleArray)
		{
			if(eventPeople.theId.equalsIgnoreCase(person.theId))
			{
				person = eventPeople;
				break;
			}
		}

		View view = getView();
		loadPage(view);
	}
}
