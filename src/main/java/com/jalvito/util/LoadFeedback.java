package com.jalvito.util;

import com.talnomex.conference.parser.JSonParser;

/**
 * Loads the event's feedback at start. JSonParser.getFeedback leaves it in App (App.getFeedback())
 * and keeps the reply as feedback.json, the copy the feedback screens read offline.
 */
public class LoadFeedback {

	public void loadData() {
		WebServiceClient.doGet(NetworkUtils.FEEDBACK_SERVICE, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				if (new JSonParser().getFeedback(response) == null)
					LogUtil.logE("feedback not loaded");
			}

			@Override
			public void onError(Exception e) {
				LogUtil.logE("feedback not loaded: " + e);
			}
		});
	}
}
