package com.talnomex.conference.fragment;

/**
 * The people list of the meeting screens (ProfileActivityMeeting, ProfileFragmentMeeting). It is
 * PeopleFragment, whose rows already open those screens, under the name they use: staticPeople,
 * tagClick and searchTag() are PeopleFragment's own, so a tag tapped in a meeting profile
 * filters PeopleFragment's list (PeopleDelegatesFragment reads the same tagClick).
 */
public class PeopleFragmentMeeting extends PeopleFragment {
}
