package com.talnomex.conference.fragment;

/**
 * The people list of the meeting screens (ProfileActivityMeeting, ProfileFragmentMeeting). It is
 * PeopleFragment, whose rows already open those screens, under the name they use: staticPeople,
 * tagClick and searchTag() are PeopleFragment's own, so a tag tapped in a meeting profile
 * filters the people list that is shown.
 */
public class PeopleFragmentMeeting extends PeopleFragment {
}
