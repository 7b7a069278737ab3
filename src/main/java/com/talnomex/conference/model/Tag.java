package com.talnomex.conference.model;

/** A skill tag in the tag editor, checked when it is one of mine. */
public class Tag {

	private String tag;
	private boolean checked;

	public Tag(String tag, boolean checked) {
		this.tag = tag;
		this.checked = checked;
	}

	public String getTag() {
		return tag;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
