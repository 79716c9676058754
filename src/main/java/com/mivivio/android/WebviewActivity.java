/*
 * Activity showing one web page in a WebView. Its fragment loads the URL found under "webviewUrl"
 * in its arguments.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends BaseActivity {

	@Override
	protected TaggedFragment onCreatePane() {
		return new WebviewFragment();
	}

	public static class WebviewFragment extends TaggedFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			WebView webView = new WebView(getActivity());
			//keeps the pages in this view instead of handing them to a browser
			webView.setWebViewClient(new WebViewClient());
			// The fragment must be created with an arguments bundle that holds the page's URL
			// under "webviewUrl".
			webView.loadUrl(getArguments().getString("webviewUrl"));
			return webView;
		}
	}
}
