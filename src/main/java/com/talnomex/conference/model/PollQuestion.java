package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/** The live poll question of a session and its answers. */
public class PollQuestion {

	public String question;
	public List<PollAnswer> answers = new ArrayList<PollAnswer>();

	public static class PollAnswer {
		public int id;
		public String text;

		public PollAnswer(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}
}
