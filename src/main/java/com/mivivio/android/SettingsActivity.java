/*
 * Hosts the settings screens and routes fragment callbacks between them: a registered username
 * goes to the SettingsFragment found by tag, a login pushes AccountSettingsFragment onto the back
 * stack, and a logout pops the whole back stack.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mivivio.R;

public class SettingsActivity extends BaseActivity implements SettingsFragment.OnUsernameRegisteredListener, LoginFragment.OnLoginListener, AccountSettingsFragment.OnLogoutListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}
	
	
	
	@Override
	protected TaggedFragment onCreatePane() {
	    TaggedFragment fragment = new SettingsFragment();
	    // Same key onUsernameRegistered later looks up.
	    fragment.setFragmentTag(SettingsFragment.TAG);
	    return fragment;
	}

	@Override
	public void onUsernameRegistered(String username) {
		SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
		// If no fragment is found under that tag, the username is dropped.
		if (settingsFragment != null) {
			settingsFragment.setUsername(username);
		}
	}

	@Override
	public void onLoggedIn() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, new AccountSettingsFragment());
		ft.addToBackStack(null);
		ft.commit();
		
	}

	@Override
	public void onLoggedOut() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, undoing the
		// login's push.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
