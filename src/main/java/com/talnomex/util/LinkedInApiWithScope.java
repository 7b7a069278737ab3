package com.talnomex.util;

import org.scribe.builder.api.LinkedInApi;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * LinkedIn's OAuth 1.0a API asking for the member's basic profile (name, headline, picture) and
 * e-mail address, which the sign-in passes on to the server to build the user's profile.
 * ServiceBuilder.provider creates it through the no-argument constructor.
 */
public class LinkedInApiWithScope extends LinkedInApi {

	public LinkedInApiWithScope() {
		super(new LinkedHashSet<String>(Arrays.asList("r_basicprofile", "r_emailaddress")));
	}
}
