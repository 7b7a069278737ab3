package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;

import java.util.Locale;

/**
 * The "calendar" section: the event's web calendar page of the signed-in user, served by the
 * conference server (Customization.SERVER), in a WebView as WebCalendarActivity shows it.
 */
public class WebCalendarFragment extends WebViewFragment {

	public WebCalendarFragment() {
		super("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getArguments().putString("url", Customization.SERVER + "/calendar/#/myCalendar/?eventToken=" + Customization.getEventToken()
				+ "&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&clientID=" + Customization.CLIENT_ID
				+ "&lang=" + Locale.getDefault().getLanguage());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
