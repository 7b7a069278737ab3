package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's information (or an event category's): about text, places, contacts, speakers, and
 * the sponsor-like lists, each a list of groups.
 */
public class EventInfo {

	private String title;
	private String details;
	private List<Place> places;
	private List<Contact> contacts;
	private ArrayList<Person> speakers;
	private List<List<Sponsor>> leadSponsors;
	private List<List<Sponsor>> exhibitors;
	private List<List<Sponsor>> shoppingc;
	private List<List<Sponsor>> shoppingn;
	// the menu's content pages and web links (the event's settings)
	private List<Page> pages = new ArrayList<Page>();
	private List<Page> webLinks = new ArrayList<Page>();
	// the menu's places groups (id and name) and the sections the event turns on
	private List<Page> placesGroups = new ArrayList<Page>();
	private List<String> sections = new ArrayList<String>();

	public EventInfo(String title, String details, List<Place> places, List<Contact> contacts,
			ArrayList<Person> speakers, List<List<Sponsor>> leadSponsors, List<List<Sponsor>> exhibitors,
			List<List<Sponsor>> shoppingc, List<List<Sponsor>> shoppingn) {
		this.title = title;
		this.details = details;
		this.places = places;
		this.contacts = contacts;
		this.speakers = speakers;
		this.leadSponsors = leadSponsors;
		this.exhibitors = exhibitors;
		this.shoppingc = shoppingc;
		this.shoppingn = shoppingn;
	}

	public String getTitle() {
		return title;
	}

	public String getDetails() {
		return details;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public ArrayList<Person> getSpeakers() {
		return speakers;
	}

	public List<List<Sponsor>> getLeadSponsors() {
		return leadSponsors;
	}

	public List<List<Sponsor>> getExhibitors() {
		return exhibitors;
	}

	public List<List<Sponsor>> getShoppingc() {
		return shoppingc;
	}

	public List<List<Sponsor>> getShoppingn() {
		return shoppingn;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public List<Page> getWebLinks() {
		return webLinks;
	}

	public void setWebLinks(List<Page> webLinks) {
		this.webLinks = webLinks;
	}

	public List<Page> getPlacesGroups() {
		return placesGroups;
	}

	public void setPlacesGroups(List<Page> placesGroups) {
		this.placesGroups = placesGroups;
	}

	public List<String> getSections() {
		return sections;
	}

	/** The lead sponsors when sponsorsList, else the exhibitors. */
	public List<List<Sponsor>> getSponsorsOrExhibitors(boolean sponsorsList) {
		return sponsorsList ? leadSponsors : exhibitors;
	}
}
