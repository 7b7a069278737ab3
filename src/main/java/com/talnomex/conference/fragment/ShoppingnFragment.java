package com.talnomex.conference.fragment;

import com.talnomex.conference.App;
import com.talnomex.conference.model.Sponsor;

import java.util.List;

/**
 * The shopping networks menu section: the event info's shoppingn groups, listed, loaded and opened
 * the way the sponsors section (AboutThisApp) does it.
 */
public class ShoppingnFragment extends AboutThisApp {

	@Override
	List<List<Sponsor>> getGroups() {
		return App.getEventInfo().getShoppingn();
	}
}
