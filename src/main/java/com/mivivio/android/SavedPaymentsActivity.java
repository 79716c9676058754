/*
 * Supplies BaseActivity's pane: a new SavedPaymentsFragment tagged with that fragment's TAG.
 */
package com.mivivio.android;

public class SavedPaymentsActivity extends BaseActivity {
	@Override
	protected TaggedFragment onCreatePane() {
		TaggedFragment fragment = new SavedPaymentsFragment();
		fragment.setFragmentTag(SavedPaymentsFragment.TAG);
		return fragment;
	}
}
