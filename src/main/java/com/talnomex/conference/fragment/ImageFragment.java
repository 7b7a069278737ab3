package com.talnomex.conference.fragment;

/**
 * The image menu section (titled map_plan, shown full width): the floor plan image, zoomable, as
 * FloorplanImageFragment shows it.
 */
public class ImageFragment extends FloorplanImageFragment {
}
