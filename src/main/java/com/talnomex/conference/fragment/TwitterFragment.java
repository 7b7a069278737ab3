package com.talnomex.conference.fragment;

import com.talnomex.conference.activity.SocialWebViewActivity;

/**
 * The menu's Twitter section: the event's Twitter page (TWITTER_URL) in a web view, as
 * SocialWebViewFragment shows a social page.
 */
public class TwitterFragment extends SocialWebViewFragment {

	public TwitterFragment() {
		super(SocialWebViewActivity.socialWebTwitter);
	}
}
