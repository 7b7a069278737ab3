package com.talnomex.conference.fragment;

/**
 * The socials section shown full width (MainActivity's two-pane layout hides its details pane).
 * SocialsFragment is that screen, so the logic stays there.
 */
public class SocialsContainerFragment extends SocialsFragment {
}
