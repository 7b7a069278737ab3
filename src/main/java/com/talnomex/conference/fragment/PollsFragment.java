package com.talnomex.conference.fragment;

/**
 * The "polls" section under its first name; PollsFragmentV2 holds the section.
 */
public class PollsFragment extends PollsFragmentV2 {
}
