package com.talnomex.conference.model;

import com.jalvito.util.PreferencesUtil;

/**
 * A colour category of sessions: an agenda or an event (type 1 chapter events, 2 international
 * events, 0 others) with its dates. The screens build it from the COLOR_CAT_* preferences that
 * JSonParser.getSessionList writes; type and dates come from COLOR_CAT_TYPE_<id>,
 * COLOR_CAT_DATE_FROM_<id> and COLOR_CAT_DATE_TO_<id>.
 */
public class ColorCategory {

	private int id;
	private String name;
	private int color;
	private int type;
	private String dateFrom;
	private String dateTo;

	public ColorCategory(int id, String name, int color) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.type = PreferencesUtil.getInt("COLOR_CAT_TYPE_" + id);
		this.dateFrom = PreferencesUtil.getString("COLOR_CAT_DATE_FROM_" + id);
		this.dateTo = PreferencesUtil.getString("COLOR_CAT_DATE_TO_" + id);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public int getType() {
		return type;
	}

	public String getDateFrom() {
		return dateFrom;
	}

	public String getDateTo() {
		return dateTo;
	}
}
