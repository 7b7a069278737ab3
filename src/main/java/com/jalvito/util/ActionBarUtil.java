package com.jalvito.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.iotglobal.R;

/**
 * The event's look: the theme, the toolbar that every screen uses as its action bar, and the
 * event colour (Customization.getActionbarBackground()) on bars, tabs, headers and selections.
 * Customization.getThemeType() 0 means a light bar with dark text and icons, any other value a
 * dark bar with light ones.
 */
public class ActionBarUtil {

	public enum IconType {
		BACK, NONE, HAMBURGER
	}

	// The theme that the activities set before super.onCreate; chosen by setTheme().
	public static int THEME = R.style.AppTheme_DarkBar;

	public static void setTheme() {
		THEME = Customization.getThemeType() == 0 ? R.style.AppTheme_LightBar : R.style.AppTheme_DarkBar;
	}

	/**
	 * Makes the layout's toolbar (R.id.toolbar) the activity's action bar, in the bar's text
	 * colour, with a back arrow, a menu (hamburger) icon or no icon as its home button.
	 */
	public static void initToolbar(AppCompatActivity activity, IconType iconType) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// layouts that fragments share with activities keep the toolbar hidden until an activity uses it
		toolbar.setVisibility(View.VISIBLE);
		// once per toolbar: a new action bar would not know the custom view (tabs) the last one added
		if (toolbar.getTag(R.id.toolbar) == null) {
			activity.setSupportActionBar(toolbar);
			toolbar.setTag(R.id.toolbar, activity);
		}
		int font = getActionBarFontColor();
		toolbar.setTitleTextColor(font);
		toolbar.setSubtitleTextColor(font);
		Drawable overflow = toolbar.getOverflowIcon();
		if (overflow != null)
			toolbar.setOverflowIcon(tint(overflow));
		ActionBar actionBar = activity.getSupportActionBar();
		if (iconType == IconType.NONE) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		} else {
			actionBar.setHomeAsUpIndicator(getIcon(iconType == IconType.BACK ? R.drawable.ab_back : R.drawable.ab_menu));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public static void initActionBar(ActionBar supportActionBar) {
		supportActionBar.setBackgroundDrawable(new ColorDrawable(getActionBarColor()));
	}

	/** The event colour (the action bar's background). */
	public static int getActionBarColor() {
		return Color.parseColor(Customization.getActionbarBackground());
	}

	/** The colour of text and icons on the action bar. */
	private static int getActionBarFontColor() {
		return ContextCompat.getColor(App.getContext(),
				Customization.getThemeType() == 0 ? R.color.ab_font_on_light_bar : R.color.ab_font_on_dark_bar);
	}

	/** Text in the event colour (section headers). */
	public static void setTextActionBarColor(TextView... textViews) {
		for (TextView textView : textViews)
			textView.setTextColor(getActionBarColor());
	}

	/** The selected row on tablets: a light tint of the event colour, so the rows' dark text stays readable. */
	public static int getSelectionColor() {
		return getSelectionColorAlpha();
	}

	/** The selected button of a button group: the event colour at a quarter opacity. */
	public static int getSelectionColorAlpha() {
		return (getActionBarColor() & 0x00ffffff) | 0x40000000;
	}

	/** The line under the selected tab; the tabs sit on the event colour. */
	public static int getTabIndicatorColor() {
		return getActionBarFontColor();
	}

	public static void initTabIndicator(ExceptionFriendlyTabIndicator mIndicator, View mIndicatorLayout) {
		mIndicator.setBackgroundColor(getActionBarColor());
		if (mIndicatorLayout != null)
			mIndicatorLayout.setBackgroundColor(getActionBarColor());
	}

	public static void initTabLayout(TabLayout tabLayout, View view) {
		int font = getActionBarFontColor();
		tabLayout.setBackgroundColor(getActionBarColor());
		tabLayout.setTabTextColors((font & 0x00ffffff) | 0xb0000000, font);
		if (view != null)
			view.setBackgroundColor(getActionBarColor());
	}

	/** The search field on the action bar (style 1, the only one used): text in the bar's text colour. */
	public static void setEditTextTheme(EditText search, int style) {
		int font = getActionBarFontColor();
		search.setTextColor(font);
		search.setHintTextColor((font & 0x00ffffff) | 0x99000000);
	}

	/** Tints the underline of input fields. */
	public static void setWidgetBackgroundTintColor(int color, EditText... editTexts) {
		for (EditText editText : editTexts)
			ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
	}

	/** Tints the image of image views (arrows). */
	public static void setWidgetSourceTintColor(int color, ImageView... imageViews) {
		for (ImageView imageView : imageViews)
			imageView.setColorFilter(color);
	}

	/** The clear button of the search field, a drawable id. */
	public static int getXIcon() {
		return R.drawable.ab_x;
	}

	public static Drawable getComposeIcon() {
		return getIcon(R.drawable.ab_compose);
	}

	public static Drawable getProfileIcon() {
		return getIcon(R.drawable.ab_profile);
	}

	public static Drawable getRefreshIcon() {
		return getIcon(R.drawable.ab_refresh);
	}

	public static Drawable getSearchIcon() {
		return getIcon(R.drawable.ab_search);
	}

	/** The marker of a place on the maps. */
	public static Bitmap getMapPin() {
		return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ab_map_pin);
	}

	/**
	 * The session category with the given id, from the preferences the event info leaves:
	 * COLOR_CAT_NAME_<id> and COLOR_CAT_COLOR_<id>.
	 */
	public static ColorCategory getColorCategory(int id) {
		return new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
				PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
	}

	private static Drawable getIcon(int id) {
		return tint(ContextCompat.getDrawable(App.getContext(), id));
	}

	private static Drawable tint(Drawable drawable) {
		Drawable tinted = drawable.mutate();
		tinted.setColorFilter(getActionBarFontColor(), PorterDuff.Mode.SRC_IN);
		return tinted;
	}
}
