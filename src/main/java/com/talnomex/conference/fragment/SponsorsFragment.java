package com.talnomex.conference.fragment;

/**
 * The sponsors menu section. AboutThisApp is that screen (title, group, sponsors or exhibitors
 * list, loaded from the event info), so the logic stays there.
 */
public class SponsorsFragment extends AboutThisApp {
}
