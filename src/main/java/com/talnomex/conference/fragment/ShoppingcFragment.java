package com.talnomex.conference.fragment;

import com.talnomex.conference.App;
import com.talnomex.conference.model.Sponsor;

import java.util.List;

/**
 * The shopping centres menu section: the event info's shoppingc groups, listed, loaded and opened
 * the way the sponsors section (AboutThisApp) does it.
 */
public class ShoppingcFragment extends AboutThisApp {

	@Override
	List<List<Sponsor>> getGroups() {
		return App.getEventInfo().getShoppingc();
	}
}
