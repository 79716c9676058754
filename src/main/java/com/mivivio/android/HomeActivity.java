/*
 * Activity whose pane, supplied through BaseActivity's onCreatePane, is a new HomeFragment.
 */
package com.mivivio.android;

public class HomeActivity extends BaseActivity {

	@Override
	protected TaggedFragment onCreatePane() {
		return new HomeFragment();
	}
}
