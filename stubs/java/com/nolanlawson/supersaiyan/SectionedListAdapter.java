// Stand-in for the SuperSaiyanScrollView library's SectionedListAdapter (not served): wraps a sub-adapter
// and inserts a header row before each section. Sections keep the order in which they first appear in
// the sub-adapter; items keep their sub-adapter order within a section. The sub-adapter's getView is
// called with its own position, so click handlers set up there see the sub-adapter's index.
package com.nolanlawson.supersaiyan;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter {

    private final Context context;
    private final BaseAdapter subAdapter;
    private final Sectionizer<Object> sectionizer;

    /** One entry per row: a header's section name, or null for an item row. */
    private final List<CharSequence> rowSections = new ArrayList<CharSequence>();
    /** One entry per row: the sub-adapter position for item rows, -1 for headers. */
    private final List<Integer> rowSubPositions = new ArrayList<Integer>();

    private SectionedListAdapter(Context context, BaseAdapter subAdapter, Sectionizer<Object> sectionizer) {
        this.context = context;
        this.subAdapter = subAdapter;
        this.sectionizer = sectionizer;
        subAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuildRows();
                SectionedListAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuildRows();
                SectionedListAdapter.super.notifyDataSetInvalidated();
            }
        });
        rebuildRows();
    }

    /** Recomputes the sections from the sub-adapter's current items, then notifies observers. */
    @Override
    public void notifyDataSetChanged() {
        rebuildRows();
        super.notifyDataSetChanged();
    }

    private void rebuildRows() {
        rowSections.clear();
        rowSubPositions.clear();
        int count = subAdapter.getCount();
        if (sectionizer == null) {
            for (int i = 0; i < count; i++) {
                rowSections.add(null);
                rowSubPositions.add(i);
            }
            return;
        }
        Map<String, List<Integer>> sections = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < count; i++) {
            CharSequence name = sectionizer.toSection(subAdapter.getItem(i));
            String key = name == null ? "" : name.toString();
            List<Integer> members = sections.get(key);
            if (members == null) {
                members = new ArrayList<Integer>();
                sections.put(key, members);
            }
            members.add(i);
        }
        for (Map.Entry<String, List<Integer>> section : sections.entrySet()) {
            rowSections.add(section.getKey());
            rowSubPositions.add(-1);
            for (Integer subPosition : section.getValue()) {
                rowSections.add(null);
                rowSubPositions.add(subPosition);
            }
        }
    }

    private boolean isHeader(int position) {
        return rowSubPositions.get(position) < 0;
    }

    @Override
    public int getCount() {
        return rowSubPositions.size();
    }

    @Override
    public Object getItem(int position) {
        if (isHeader(position)) {
            return rowSections.get(position);
        }
        return subAdapter.getItem(rowSubPositions.get(position));
    }

    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            return -1;
        }
        return subAdapter.getItemId(rowSubPositions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return subAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return subAdapter.getViewTypeCount();
        }
        return subAdapter.getItemViewType(rowSubPositions.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (isHeader(position)) {
            return false;
        }
        return subAdapter.isEnabled(rowSubPositions.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeader(position)) {
            TextView header = convertView instanceof TextView ? (TextView) convertView : newHeaderView();
            header.setText(rowSections.get(position));
            return header;
        }
        return subAdapter.getView(rowSubPositions.get(position), convertView, parent);
    }

    private TextView newHeaderView() {
        TextView header = new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        header.setPadding(pad, pad / 2, pad, pad / 2);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
        header.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return header;
    }

    /** Builds a SectionedListAdapter around a sub-adapter. */
    public static class Builder {

        private final Context context;
        private final BaseAdapter subAdapter;
        private Sectionizer<Object> sectionizer;

        private Builder(Context context, BaseAdapter subAdapter) {
            this.context = context;
            this.subAdapter = subAdapter;
        }

        public static Builder create(Context context, BaseAdapter subAdapter) {
            return new Builder(context, subAdapter);
        }

        /** The sectionizer receives the sub-adapter's getItem(i) values. */
        @SuppressWarnings("unchecked")
        public <E> Builder setSectionizer(Sectionizer<E> sectionizer) {
            this.sectionizer = (Sectionizer<Object>) sectionizer;
            return this;
        }

        public SectionedListAdapter build() {
            return new SectionedListAdapter(context, subAdapter, sectionizer);
        }
    }
}
