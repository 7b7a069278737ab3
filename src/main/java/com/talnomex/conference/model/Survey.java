package com.talnomex.conference.model;

import java.util.List;

/**
 * A survey question of the feedback. Type 4 is a choice among answers; questionAnswer holds the
 * ids (as text) of the answers chosen.
 */
public class Survey {

	private int id;
	private int type;
	private String questionText;
	private List<Answer> answers;
	private List<String> questionAnswer;

	public Survey(int id, int type, String questionText, List<Answer> answers, List<String> questionAnswer) {
		this.id = id;
		this.type = type;
		this.questionText = questionText;
		this.answers = answers;
		this.questionAnswer = questionAnswer;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getQuestionText() {
		return questionText;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public List<String> getQuestionAnswer() {
		return questionAnswer;
	}
}
