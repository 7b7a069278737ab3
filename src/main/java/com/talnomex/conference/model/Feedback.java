package com.talnomex.conference.model;

import java.util.List;

/**
 * The user's feedback of the event: the ratings of the sessions (rate panels) and the survey
 * questions, overall (QuestionsActivity type 1) and additional (type 2), with the answers given.
 */
public class Feedback {

	private List<Rate> ratePanels;
	private List<Survey> overall;
	private List<Survey> additional;

	public Feedback(List<Rate> ratePanels, List<Survey> overall, List<Survey> additional) {
		this.ratePanels = ratePanels;
		this.overall = overall;
		this.additional = additional;
	}

	public List<Rate> getRatePanels() {
		return ratePanels;
	}

	public List<Survey> getOverall() {
		return overall;
	}

	public List<Survey> getAdditional() {
		return additional;
	}
}
