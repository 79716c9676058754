/*
 * Supplies BaseActivity's pane: a new RegistrationManagementFragment tagged with that fragment's
 * TAG.
 */
package com.mivivio.android;

public class RegistrationManagementActivity extends BaseActivity {
	public static final String TAG = RegistrationManagementActivity.class.getSimpleName();
	@Override
	protected TaggedFragment onCreatePane() {
		TaggedFragment fragment = new RegistrationManagementFragment();
		fragment.setFragmentTag(RegistrationManagementFragment.TAG);
		return fragment;
	}
}
