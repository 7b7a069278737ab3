package com.talnomex.conference.model;

import java.util.List;

/** A time slot of a calendar day (timestamp in seconds) and the meetings in it. */
public class CalendarDayInterval {

	private long timestamp;
	private List<CalendarDayAppointment> appointments;

	public CalendarDayInterval(long timestamp, List<CalendarDayAppointment> appointments) {
		this.timestamp = timestamp;
		this.appointments = appointments;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<CalendarDayAppointment> getAppointments() {
		return appointments;
	}
}
