package com.talnomex.conference.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.iotglobal.R;

import java.util.Locale;

/**
 * The "calendar" section: the event's web calendar page of the signed-in user, served by the
 * conference server (Customization.SERVER), in a WebView as WebCalendarActivity shows it.
 */
public class WebCalendarFragment extends Fragment {

	WebView webView;
	String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.web_calendar, container, false);
		url = Customization.SERVER + "/calendar/#/myCalendar/?eventToken=" + Customization.getEventToken()
				+ "&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&clientID=" + Customization.CLIENT_ID
				+ "&lang=" + Locale.getDefault().getLanguage();
		webView = (WebView) v.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		return v;
	}
}
