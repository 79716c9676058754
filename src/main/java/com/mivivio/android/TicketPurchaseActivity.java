/*
 * Hosts the ticket purchase page and decides whether it loads with the user's stored auth token.
 * After creation, a non-empty stored token is checked with AuthorizeTokenService behind a progress
 * dialog. On success the page loads with the token. On failure the stored token and logged-in flag
 * are cleared, a login dialog is offered, and the page loads without a token. With no stored token
 * the page loads without one at once. The back key first closes the help slider, then returns the
 * web view to the start page, and only then falls back to the default.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.ThreadHandler;

public class TicketPurchaseActivity extends BaseActivity implements LoginFragment.OnLoginListener {
	private String startPageUrl;
	/**
	 * Optional station names from the starting intent's extras, passed along each time the
	 * purchase page is loaded; they are null when absent.
	 */
	private String departStation;
	private String arriveStation;

	/**
	 * Set through setWebView; while it is null, onBackPressed skips the start-page branch.
	 */
	private WebView webView;

	private ThreadHandler authorizeTokenHandler = new ThreadHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setPageTitle(R.string.purchase_tickets);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null && extras.size() > 0) {
			departStation = extras.getString("departingStation");
			arriveStation = extras.getString("arrivingStation");
		}

		authorizeTokenHandler.listener = new AuthorizeTokenListener();
	}

	@Override
	protected TaggedFragment onCreatePane() {
		TicketPurchaseFragment fragment = new TicketPurchaseFragment();
		fragment.setFragmentTag(TicketPurchaseFragment.TAG);
		return fragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the handler's listener is already set before the service can
		// report back.
		UserData userData = StoredData.getInstance(this).getUserData();
		String authToken = userData.getAuthToken();
		// Without a token the page is loaded right away with an empty token string, and the
		// service is not called.
		if (!Utilities.isNullOrEmpty(authToken)) {
			showProgressDialog();
			AuthorizeTokenService authorizeTokenService = new AuthorizeTokenService(this, authorizeTokenHandler, userData.getEmail(), authToken);
			authorizeTokenService.hideErrors(true);
			authorizeTokenService.execute();
		} else {
			TicketPurchaseFragment fragment = (TicketPurchaseFragment) getSupportFragmentManager().findFragmentByTag(TicketPurchaseFragment.TAG);
			if (fragment != null) {
				fragment.startLoadUrl("", departStation, arriveStation);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reattaches this activity to the handler each time it returns to the foreground; this
		// pairs with pause in onPause and with setActivity(null) in onDestroy.
		authorizeTokenHandler.setActivity(this);
		authorizeTokenHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		authorizeTokenHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		authorizeTokenHandler.setActivity(null);
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setStartPageUrl(String startPageUrl) {
		this.startPageUrl = startPageUrl;
	}

	public String getStartPageUrl() {
		return startPageUrl;
	}

	@Override
	public void onBackPressed() {
		HelpSlider helpSlider = getHelpSlider();
		// An open help slider takes the back press before the web view does.
		if (helpSlider != null && helpSlider.isShowing()) {
			helpSlider.hide();
		} else if (webView != null && webView.canGoBack() && !TextUtils.isEmpty(startPageUrl)
				&& !webView.getUrl().contentEquals(startPageUrl) && !webView.getUrl().contains("finished")) {
			// Back from a page other than the start page jumps straight to the start page rather
			// than one step back in history. A URL containing "finished", or a web view with no
			// history, falls through to the default instead.
			webView.loadUrl(startPageUrl);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onLoggedIn() {
		// Restarting with the same intent keeps the station extras, and onPostCreate runs again to
		// check the newly stored token.
		finish();
		startActivity(getIntent());
	}

	private class AuthorizeTokenListener implements ThreadHandler.ThreadListener {

		@Override
		public void threadSuccess() {
			dismissProgressDialog();
			TicketPurchaseFragment fragment = (TicketPurchaseFragment) getSupportFragmentManager().findFragmentByTag(TicketPurchaseFragment.TAG);
			if (fragment != null) {
				UserData userData = StoredData.getInstance(TicketPurchaseActivity.this).getUserData();
				fragment.startLoadUrl(userData.getAuthToken(), departStation, arriveStation);
			}
		}

		@Override
		public void threadError(Message msg) {
			UserData userData = StoredData.getInstance(TicketPurchaseActivity.this).getUserData();
			// The rejected token and logged-in flag are cleared and committed to storage, so the
			// next start skips the token check.
			userData.setAuthToken("");
			userData.setLoggedIn(false);
			StoredData.setUserData(userData);
			StoredData.getInstance(TicketPurchaseActivity.this).commitUserData();
			dismissProgressDialog();

			new AlertDialog.Builder(TicketPurchaseActivity.this).setTitle(R.string.authtoken_invalid_title)
					.setMessage(R.string.authtoken_invalid_msg).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							LoginFragment fragment = new LoginFragment();
							fragment.setFragmentTag(LoginFragment.TAG);
							// LoginFragment replaces the content; this activity is its
							// OnLoginListener and restarts itself in onLoggedIn.
							getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment, LoginFragment.TAG).commit();
						}
					}).show();

			// The page is loaded without a token right after the dialog is shown, whichever button
			// is later chosen.
			TicketPurchaseFragment fragment = (TicketPurchaseFragment) getSupportFragmentManager().findFragmentByTag(TicketPurchaseFragment.TAG);
			if (fragment != null) {
				fragment.startLoadUrl("", departStation, arriveStation);
			}
		}
	}
}
