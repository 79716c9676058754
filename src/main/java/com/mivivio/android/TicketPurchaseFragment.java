/*
 * Hosts the ticket purchase site in a WebView and routes each navigation through the app: video
 * links open in an external player, the API's finished page starts a token-fetching service, and
 * links with the native scheme run app commands instead of loading. Native URLs have the form
 * scheme, command, slash, then ampersand-separated key=value pairs, which getNativeCommand and
 * getNativeParams split apart. The setauthtoken command saves the token and an optional email into
 * the stored user data and reloads the page. The alert command shows a dialog, and ticketshome
 * returns to the tickets screen. The progressShowing and stopped flags, set by the page callbacks
 * and the lifecycle methods, decide when the activity's progress dialog is shown and dismissed.
 * startLoadUrl needs onCreateView to have run first, since it uses the WebView created there.
 */
package com.mivivio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.GetTokensService;

import java.util.HashMap;
import java.util.Map;

public class TicketPurchaseFragment extends TaggedFragment {
	/**
	 * A URL containing this marker is never recorded as the start page in startLoadUrl.
	 */
	public static final String CHECKOUT = "checkout";
	/**
	 * Path appended to the API URL that marks a completed purchase.
	 */
	public static final String URL_FINISHED = "finished";

	/**
	 * Scheme prefix of links that run app commands instead of loading pages; the constants below
	 * name the commands and their parameter keys.
	 */
	private final static String NATIVE_COMMAND = "mivivio://";
	private final static String NATIVE_TICKETS_HOME = "ticketshome";
	private final static String NATIVE_ALERT = "alert";
	private final static String ALERT_TITLE = "title";
	private final static String ALERT_MESSAGE = "message";
	private final static String NATIVE_TOKEN = "setauthtoken";
	private final static String TOKEN_TITLE = "token";
	private final static String TOKEN_EMAIL = "emailaddress";

	private TextView t_pageUnavailable;

	public static final String TAG = TicketPurchaseFragment.class.getSimpleName();

	private WebView webView;

	/**
	 * True from a page start until a page finishes while the fragment is not stopped, so
	 * overlapping loads open only one progress dialog.
	 */
	private boolean progressShowing;
	/**
	 * Set in onStop and cleared in onResume; while true, finished pages leave the progress dialog
	 * and progressShowing untouched.
	 */
	private boolean stopped;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ticket_purchase, null);

		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_purchase);

		webView = (WebView) v.findViewById(R.id.web_view);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Requests focus on press and release so the WebView holds input focus; returning false
		// lets the WebView still handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		((TicketPurchaseActivity) getActivity()).setWebView(webView);

		t_pageUnavailable = (TextView) v.findViewById(R.id.page_unavailable);
		t_pageUnavailable.setVisibility(View.GONE);
		return v;
	}

	/**
	 * Decides for each navigation whether the app or the WebView handles it, and drives the
	 * progress dialog and the unavailable-page message.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			t_pageUnavailable.setVisibility(View.GONE);
			// Keep auth tokens out of the log
			if (!url.contains("authtoken")) {
				MyLog.e(TAG, "url: " + url);
			}
			if (url.endsWith(".mp4")) {
				// Hand videos to an external player
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/*");
				view.getContext().startActivity(intent);
			} else if (url.equalsIgnoreCase(Utilities.getApiUrl(getActivity()) + URL_FINISHED)) {
				// Purchase finished, so fetch the tokens of the day
				Intent intent = new Intent(getActivity(), GetTokensService.class);
				intent.putExtra("getTokenOfDay", true);
				getActivity().startService(intent);

				view.loadUrl(url);
			} else if (url.contains(NATIVE_COMMAND)) {
				if (url.contains(NATIVE_TOKEN)) {
					// The token command is acted on only when the page now shown shares scheme and
					// host with the tickets or API site; otherwise the navigation is dropped.
					if (!isOwnSitePage(view.getUrl())) {
						return true;
					}
					String nativeCommand = getNativeCommand(url);
					Map<String, String> params = getNativeParams(url, nativeCommand);
					if (params.containsKey(TOKEN_TITLE)) {
						String token = params.get(TOKEN_TITLE);
						String email = "";
						if (params.containsKey(TOKEN_EMAIL)) {
							email = params.get(TOKEN_EMAIL);
						}

						if (!Utilities.isNullOrEmpty(token)) {
							login(token, email);
						}

						// The reload happens whenever a token key is present, even when its value
						// is empty and no login was done.
						view.reload();
					}
				} else {
					nativeCallbacks(url);
				}

			} else {
				view.loadUrl(url);
			}

			// Returning true for every URL means the WebView never loads on its own; each page
			// load goes through the explicit loadUrl calls above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Only the first start in a sequence of redirects opens the dialog.
			if (!progressShowing) {
				progressShowing = true;
				((BaseActivity) getActivity()).showProgressDialog();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// While stopped, progressShowing stays true, so later page starts do not open another
			// dialog.
			if (!stopped) {
				((BaseActivity) getActivity()).dismissProgressDialog();
				progressShowing = false;
			}
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form data is resent on every resubmission without asking the user.
			resend.sendToTarget();
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			// Stops the failing load and blanks the view; each step swallows its own exception so
			// the unavailable message is still shown.
			try {
				webView.stopLoading();
			} catch (Exception e) {
			}
			try {
				webView.loadUrl("about:blank");
			} catch (Exception e) {
			}

			t_pageUnavailable.setVisibility(View.VISIBLE);

			super.onReceivedError(webView, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		stopped = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
	}

	public void startLoadUrl(String authToken, String departStation, String arriveStation) {
		String userAuthToken = "";
		// authToken must not be null; an empty token just leaves the authtoken parameter off the
		// URL.
		if (!authToken.isEmpty()) {
			userAuthToken = "&authtoken=" + authToken;
		}

		String url = Utilities.getTicketsUrl(getActivity()) + Utilities.getTransitId(getActivity()) + getString(R.string.slash)
				+ "?deviceid=" + Utilities.getDeviceId(getActivity()) + userAuthToken;

		String startUrl = ((TicketPurchaseActivity) getActivity()).getStartPageUrl();
		// The URL becomes the start page only when none is stored yet or the stored one is the
		// same, and it holds neither the checkout nor the native marker.
		if ((TextUtils.isEmpty(startUrl) || startUrl.contentEquals(url)) && !url.contains(CHECKOUT) && !url.contains(NATIVE_COMMAND)) {
			((TicketPurchaseActivity) getActivity()).setStartPageUrl(url);
		}

		webView.loadUrl(url.trim());
	}

	private void nativeCallbacks(String url) {
		String command = getNativeCommand(url);
		Map<String, String> params = getNativeParams(url, command);

		if (command.equalsIgnoreCase(NATIVE_ALERT)) {
			if (params.containsKey(ALERT_TITLE) && params.containsKey(ALERT_MESSAGE)) {
				new AlertDialog.Builder(getActivity()).setTitle(params.get(ALERT_TITLE)).setMessage(params.get(ALERT_MESSAGE))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.generic_error_title).setMessage(R.string.generic_error_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		} else if (command.equalsIgnoreCase(NATIVE_TICKETS_HOME)) {
			Intent intent = new Intent(getActivity(), TicketsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	}

	private boolean isOwnSitePage(String pageUrl) {
		if (TextUtils.isEmpty(pageUrl)) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		return hasSameOrigin(page, Utilities.getTicketsUrl(getActivity())) || hasSameOrigin(page, Utilities.getApiUrl(getActivity()));
	}

	private boolean hasSameOrigin(Uri page, String siteUrl) {
		if (TextUtils.isEmpty(siteUrl)) {
			return false;
		}
		Uri site = Uri.parse(siteUrl);
		return page.getHost() != null && page.getHost().equalsIgnoreCase(site.getHost()) && page.getScheme() != null
				&& page.getScheme().equalsIgnoreCase(site.getScheme());
	}

	private String getNativeCommand(String url) {
		return url.substring(url.lastIndexOf(NATIVE_COMMAND) + NATIVE_COMMAND.length(), url.lastIndexOf("/"));
	}

	private Map<String, String> getNativeParams(String url, String command) {
		String[] piece = url.substring(url.lastIndexOf(command) + command.length() + 1).split("&");
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < piece.length; i++) {
			String param = piece[i];
			// Skip pieces without a key=value pair, e.g. when the command has no parameters
			if (param.indexOf("=") < 0) {
				continue;
			}
			String key = Uri.decode(param.substring(0, param.indexOf("=")).replace("+", " ")).trim();
			// The value is the text after the key and its equals sign, so title=Hi gives Hi; plus
			// signs become spaces before percent-decoding.
			String value = Uri.decode(param.substring(param.indexOf(key) + key.length() + 1).replace("+", " ")).trim();
			params.put(key, value);
		}

		return params;
	}

	/**
	 * Marks the stored user as logged in by token and clears the Facebook and Google flags; the
	 * email is replaced only when one was given, and commitUserData persists the change.
	 */
	private void login(String token, String email) {
		UserData userData = StoredData.getInstance(getActivity()).getUserData();
		userData.setAuthToken(token);
		if (!Utilities.isNullOrEmpty(email)) {
			userData.setEmail(email);
		}
		userData.setLoggedIn(true);
		userData.setLoggedInFacebook(false);
		userData.setLoggedInGoogle(false);
		StoredData.setUserData(userData);
		StoredData.getInstance(getActivity()).commitUserData();
	}
}
