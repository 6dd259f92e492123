/*
 * Shows a grid of the business's photo thumbnails, filtered by the current category. When the
 * category has subcategories, a header spinner picks one subcategory as a further filter.
 * reloadGridView rebuilds activeArray from the business photo list, and ListViewAdapter draws that
 * array. Tapping a photo opens PhotoGalleryFragment with the full photo list plus the category and
 * subcategory id, and the gallery applies the same filtering. The inherited lastIndex records the
 * grid's scroll position on a tap, and onResume restores it and reapplies the category.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;

import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollPassingGridView;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.SubCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends CategoryFragment {

    private static final long serialVersionUID = 3391865493498243826L;
    /**
     * null means no subcategory filter. Only the spinner's selection sets it.
     */
    private SubCategory selectedSubCategory = null;
    /**
     * The filtered list the adapter reads. It is created here before the first reload, because
     * reloadGridView clears it.
     */
    private ArrayList<PhotoItem> activeArray;
    private ListViewAdapter listViewAdapter;
    public ScrollPassingGridView lv;

    public PhotosFragment() {
    }

    public static PhotosFragment newInstance(Section visibleSection, boolean ignorePageUpdates, SectionCategory sectionCategory) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", visibleSection);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("categoryObject", sectionCategory);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activeArray = new ArrayList<PhotoItem>();
        View returnedView = inflater.inflate(R.layout.photos_fragment, container, false);
        lv = (ScrollPassingGridView) returnedView.findViewById(R.id.gridView1);

        // The adapter is attached before reloadGridView, so the first notifyDataSetChanged reaches
        // the grid.
        listViewAdapter = new ListViewAdapter();
        lv.setAdapter(listViewAdapter);
        reloadGridView();


        View headerView = returnedView.findViewById(R.id.headerLayout);
        if (categoryObject != null) {

            int numberOfSubCategories = categoryObject.subCategoriesArray.size();
            // The spinner is shown only for a category that has subcategories; otherwise the
            // header is hidden.
            if (numberOfSubCategories > 0) {
                headerView.setBackgroundColor(getBusiness().primaryColor);
                Spinner spinnerView = (Spinner) headerView.findViewById(R.id.spinner1);

                List<String> spinnerArray =  new ArrayList<String>();
                // Spinner positions match the indices of subCategoriesArray, which lets
                // onItemSelected look up the subcategory by pos.
                for (int i = 0; i < categoryObject.subCategoriesArray.size(); i++) {
                    spinnerArray.add(categoryObject.subCategoriesArray.get(i).name);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), R.layout.spinner_textview, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerView.setAdapter(adapter);

                spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                        selectedSubCategory = categoryObject.subCategoriesArray.get(pos);
                        reloadGridView();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

            } else {
                headerView.setVisibility(View.GONE);
            }
        } else {
            headerView.setVisibility(View.GONE);
        }
        return returnedView;
    }

    public void reloadGridView() {
        // The list is emptied and the grid notified before the list is rebuilt, and the grid is
        // notified again once the list is full.
        activeArray.clear();
        listViewAdapter.notifyDataSetChanged();
        ArrayList<PhotoItem> businessPhotosArray = getBusiness().photoItems;
        for (PhotoItem item : businessPhotosArray) {

            // A photo passes the category test if there is no category, if the category's
            // objectArray lists its id, or if the category id is "-1". It must then pass the
            // subcategory test the same way. For example, with category ids [p1, p2], subcategory
            // ids [p2] and photos p1, p2 and p3, only p2 is kept. A null categoryObject
            // short-circuits the test before theId is read.
            if ( categoryObject == null || (categoryObject.objectArray != null && categoryObject.objectArray.contains(item.theId)) || categoryObject.theId.equals("-1") ) {
                if (selectedSubCategory == null || selectedSubCategory.theId.equalsIgnoreCase("-1") || selectedSubCategory.objectArray.contains(item.theId)) {
                    activeArray.add(item);
                }
            }

        }
        listViewAdapter.notifyDataSetChanged();
    }

    public class ListViewAdapter extends BaseAdapter implements Serializable {

        private static final long serialVersionUID = -6847761075168728914L;
        public int getCount() {
            if (activeArray == null)
                return 0;
            else
                return activeArray.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, final ViewGroup parent) {

            // Reuses a recycled cell when the grid passes one, and inflates a new cell only
            // otherwise.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) PhotosFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.photo_item, parent, false);
            }
            final PhotoItem item = activeArray.get(position);

            ReusedImageView thumbnail = (ReusedImageView) view.findViewById(R.id.photoImageView);
            thumbnail.setImageWithName(item.imageName);
            // The listener is reattached on every bind, so a recycled cell opens the photo at its
            // current position.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // "-1" means no subcategory. The selected subcategory's id is sent only when
                    // the section, the category and the subcategory are all set.
                    String subCategoryId = "-1";
                    if (PhotosFragment.this.currentSection != null && PhotosFragment.this.categoryObject != null && selectedSubCategory != null) {
                        subCategoryId = selectedSubCategory.theId;
                    }

                    // Records the first visible grid position so onResume can scroll back to it.
                    lastIndex = ((GridView) PhotosFragment.this.getView().findViewById(R.id.gridView1)).getFirstVisiblePosition();
                    // Passes the full business photo list rather than activeArray; the gallery
                    // rebuilds the same filter from the category and subcategory id.
                    PhotoGalleryFragment.pushToPhotoGalleryFragment(getActivity(), getBusiness().photoItems, activeArray.get(position), PhotosFragment.this.currentSection, PhotosFragment.this.categoryObject, subCategoryId);
                }

            });
            return view;
        }
    }

    public void onResume() {
        super.onResume();

        // Reapplies the category, which rebuilds activeArray from the current business photos.
        if (categoryObject != null) {
            categoryButtonSelected(categoryObject);
        }

        listViewAdapter.notifyDataSetChanged();
        // Restores the saved scroll position once, then resets both markers to -1 so later resumes
        // keep the grid where it is.
        if ( lastIndex != -1 || ( lastTop != -1 ) ) {
            ScrollPassingGridView lv2 = (ScrollPassingGridView) this.getView().findViewById(R.id.gridView1);
            lv2.setSelection(lastIndex);
            lastIndex = -1;
            lastTop = -1;
        }
    }

    public void categoryButtonSelected(SectionCategory sectionCategory) {
        this.categoryButtonSelected(sectionCategory, this.getView());
    }

    /**
     * Replaces the category and rebuilds the grid. returnedView is not used, and
     * selectedSubCategory keeps its current value.
     */
    public void categoryButtonSelected(SectionCategory sectionCategory, View returnedView) {
        categoryObject = sectionCategory;
        this.reloadGridView();
    }
}
