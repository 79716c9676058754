/*
 * Supplies a new LoginFragment as its pane and finishes itself once notified of a successful
 * login.
 */
package com.mivivio.android;

public class LoginActivity extends BaseActivity implements LoginFragment.OnLoginListener {
  
  @Override
  protected TaggedFragment onCreatePane() { 
    return new LoginFragment();
  }
  
  @Override
  public void onLoggedIn() {
    finish();
  }
}
