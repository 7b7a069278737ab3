/*
 * Collects the speakers from App's person map and returns them as a new sorted list, so callers
 * may change it without touching the map.
 */
package com.talnomex.conference.model;

import com.talnomex.conference.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PersonFactory {

	/** The event's speakers (featured or not) among App's people, by last then first name. */
	public static List<Person> getSpeakers() {
		List<Person> speakers = new ArrayList<Person>();
		// The map's iteration order is not relied on; the sort below sets the final order.
		for (Person p : App.getPersonMap().values()) {
			if (p.getType() == Person.PersonTypeSpeaker || p.getType() == Person.PersonTypeSpeakerFeatured) {
				speakers.add(p);
			}
		}
		// Sorts by last name ignoring case, then by first name. For example, "smith Bob" and
		// "Smith Anna" tie on the last name, so Anna comes first.
		Collections.sort(speakers, new Comparator<Person>() {
			@Override
			public int compare(Person a, Person b) {
				int c = a.getLastName().compareToIgnoreCase(b.getLastName());
				return c != 0 ? c : a.getFirstName().compareToIgnoreCase(b.getFirstName());
			}
		});
		return speakers;
	}
}
