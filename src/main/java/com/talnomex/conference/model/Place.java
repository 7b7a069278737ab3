package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A place: a venue of the event, a place of a places category, or a meeting place. A meeting
 * place that the user typed in is a custom place (customPlace, with customId; -1 when new).
 * The photo is Customization.STATIC_PLACE + id + ... when timestamp > 0.
 */
public class Place implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int customId = -1;
	private boolean customPlace;
	private String name = "";
	private String address = "";
	private String description = "";
	private String email = "";
	private String phone = "";
	private String url = "";
	private String lat = "";
	private String lon = "";
	private String imgUrl = "";
	private int timestamp;

	public Place() {
	}

	public Place(int id, String name, String address, String description, String email, String phone, String url,
			String lat, String lon, String imgUrl, int timestamp) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.description = description;
		this.email = email;
		this.phone = phone;
		this.url = url;
		this.lat = lat;
		this.lon = lon;
		this.imgUrl = imgUrl;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCustomId() {
		return customId;
	}

	public void setCustomId(int customId) {
		this.customId = customId;
	}

	public boolean isCustomPlace() {
		return customPlace;
	}

	public void setCustomPlace(boolean customPlace) {
		this.customPlace = customPlace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getUrl() {
		return url;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
