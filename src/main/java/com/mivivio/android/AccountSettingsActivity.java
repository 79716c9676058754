/*
 * Hosts AccountSettingsFragment in the base layout and closes itself once the fragment reports
 * logout.
 */
package com.mivivio.android;

public class AccountSettingsActivity extends BaseActivity implements AccountSettingsFragment.OnLogoutListener {

	@Override
	protected TaggedFragment onCreatePane() {
		return new AccountSettingsFragment();
	}

	@Override
	public void onLoggedOut() {
		finish();
	}

}
