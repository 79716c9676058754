/*
 * Shows a header naming the route above a ViewPager of trip pages. The adapter builds three
 * TripFragment instances up front and keeps them in a SparseArray keyed by page position. As a
 * result getCount returns 3, and getItem hands back a prebuilt fragment instead of making a new
 * one. getFragment asks the adapter's instantiateItem for a position, which returns the fragment
 * the pager holds there. It relies on onCreateView having run, because that is where vp_pager is
 * set.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.R;

/**
 * Pager for swiping between different trips for the same departure/arrival locations
 */
public class TripPagerFragment extends TaggedFragment {
    
    private ViewPager vp_pager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentContent = inflater.inflate(R.layout.fragment_trip_pager, container, false);
        
        TextView t_header = (TextView) fragmentContent.findViewById(R.id.pager_header);
        t_header.setText("100 Example Avenue Sampletown, CT to\nCentral Park Zoo, NY");
        
        // The adapter is given the activity's fragment manager, not a child manager of this
        // fragment, so page fragments are managed at activity level.
        TripFragmentPagerAdapter adapterPager = new TripFragmentPagerAdapter(getActivity()
                .getSupportFragmentManager());
        vp_pager = (ViewPager) fragmentContent.findViewById(R.id.pager);
        vp_pager.setAdapter(adapterPager);
        
        return fragmentContent;
    }
    
    public Fragment getFragment(int position) {
        return (Fragment) vp_pager.getAdapter().instantiateItem(vp_pager,
                position);
    }
    
    /**
     * Fragment page adapter
     */
    public class TripFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keys are page positions 0 to 2. The entries are filled once in the constructor and never
         * replaced.
         */
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        
        // Constructor calls super() and accepts one argument for fragment manager
        public TripFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.append(0, new TripFragment());
            fragments.append(1, new TripFragment());
            fragments.append(2, new TripFragment());
        }
        
        // Return the fragment for the page
        @Override
        public Fragment getItem(int position) {
            return (fragments != null && fragments.size() >= position ? fragments.get(position)
                    : null);
        }
        
        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are one-based, so position 0 gives "Itinerary #1".
            return "Itinerary #" + String.valueOf(position + 1);
        }
        
        // Returns the number of pages possible to scroll to
        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
