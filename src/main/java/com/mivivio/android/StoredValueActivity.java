/*
 * Supplies a StoredValueFragment, tagged with its TAG, as this activity's pane.
 */
package com.mivivio.android;

public class StoredValueActivity extends BaseActivity {
	@Override
	protected TaggedFragment onCreatePane() {
	    TaggedFragment fragment = new StoredValueFragment();
	    fragment.setFragmentTag(StoredValueFragment.TAG);
	    return fragment;
	}
}
