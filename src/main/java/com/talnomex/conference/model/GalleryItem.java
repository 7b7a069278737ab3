package com.talnomex.conference.model;

import java.io.Serializable;

/** A photo of the gallery: its image name on the server, its likes and whether I liked it. */
public class GalleryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String image;
	public int votes;
	public boolean voted;

	public GalleryItem(int id, String image, int votes, boolean voted) {
		this.id = id;
		this.image = image;
		this.votes = votes;
		this.voted = voted;
	}
}
