package com.talnomex.conference.model;

/**
 * A meeting of the user's calendar with another person, at a place of the meeting places
 * (placeId, or customPlaceId for a place typed in). meetingDate is in seconds. meetingStatus is
 * "pending" (my request, not answered), "waiting" (an invitation to me), "accepted" or
 * "rejected"; meetingStatusText is its text for display.
 */
public class CalendarDayAppointment {

	private int id;
	private int personId;
	private String personName;
	private String personCompany;
	private String personPosition;
	private int placeId;
	private int customPlaceId;
	private String place;
	private String placeAddress;
	private long meetingDate;
	private String meetingStatus;
	private String meetingStatusText;
	private String note;

	public CalendarDayAppointment(int id, int personId, String personName, String personCompany,
			String personPosition, int placeId, int customPlaceId, String place, String placeAddress,
			long meetingDate, String meetingStatus, String meetingStatusText, String note) {
		this.id = id;
		this.personId = personId;
		this.personName = personName;
		this.personCompany = personCompany;
		this.personPosition = personPosition;
		this.placeId = placeId;
		this.customPlaceId = customPlaceId;
		this.place = place;
		this.placeAddress = placeAddress;
		this.meetingDate = meetingDate;
		this.meetingStatus = meetingStatus;
		this.meetingStatusText = meetingStatusText;
		this.note = note;
	}

	public int getId() {
		return id;
	}

	public int getPersonId() {
		return personId;
	}

	public String getPersonName() {
		return personName;
	}

	public String getPersonCompany() {
		return personCompany;
	}

	public String getPersonPosition() {
		return personPosition;
	}

	public int getPlaceId() {
		return placeId;
	}

	public int getCustomPlaceId() {
		return customPlaceId;
	}

	public String getPlace() {
		return place;
	}

	public String getPlaceAddress() {
		return placeAddress;
	}

	public long getMeetingDate() {
		return meetingDate;
	}

	public String getMeetingStatus() {
		return meetingStatus;
	}

	public String getMeetingStatusText() {
		return meetingStatusText;
	}

	public String getNote() {
		return note;
	}
}
