/*
 * Keeps a map from pager position to the fragment currently instantiated there, so callers can get
 * the live page. Entries are added in instantiateItem and removed in destroyItem, so the map only
 * holds pages the adapter has not yet destroyed.
 */
package com.dorvidex.customclass;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager)
    {super(fragmentManager);}

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // This holds the fragment returned by the superclass, which may be restored from saved
        // state.
        registeredFragments.put(position, fragment);
        return fragment;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
    /**
     * Returns null for positions that are not instantiated right now.
     */
    public Fragment getRegisteredFragment(int position)
    { return registeredFragments.get(position);}
}
