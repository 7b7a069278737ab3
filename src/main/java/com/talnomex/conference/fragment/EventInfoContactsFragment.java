package com.talnomex.conference.fragment;

/**
 * The event's contacts in the details pane. ContactsFragment is that screen, so the logic stays
 * there.
 */
public class EventInfoContactsFragment extends ContactsFragment {
}
