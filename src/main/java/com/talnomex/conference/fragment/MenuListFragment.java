/*
 * Builds the app's side menu as a list of entries, each pairing a label with a fragment to open.
 * buildItems reads the event info from App and switches in preferences, and returns the entries in
 * a fixed order. MenuAdapter holds that list and draws each row with its badge and, for the
 * selected position, the highlight. A tap goes through selectListItem, which either opens the
 * login prompt for a guest or marks the row and hands the entry's fragment to
 * MainActivity.switchContent. The list is built in onCreateView and again in onOpened, and each
 * rebuild creates new fragment instances.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Page;
import com.talnomex.iotglobal.R;
import com.talnomex.util.SettingsDialog;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The side menu of MainActivity: a header with the signed-in user (it opens SettingsDialog) and
 * the sections that the event's data and preferences turn on. Item 0 is home (the schedule) and
 * position 3 is messages when the event has the chat. The list is the same for guests and users,
 * so a position handed through the login ("pos") still names the same entry.
 */
public class MenuListFragment extends ListFragment {

	public enum MenuType {
		BLUR, PLAIN
	}

	public static MenuType MENU_TYPE = MenuType.PLAIN;

	/**
	 * The host activity. After the no-argument constructor it is null, and onCreateView then takes
	 * it from getActivity().
	 */
	MainActivity main;
	/**
	 * Created with the fragment so that onCreateView can give it the built entries before
	 * onActivityCreated attaches it to the ListView.
	 */
	public MenuAdapter adapter = new MenuAdapter();
	/**
	 * Index of the highlighted row, which getView compares against each position. A rebuild of the
	 * list does not reset it, so it stays a plain index into whatever list is current.
	 */
	int selected = 0;
	ImageView userImg;
	TextView userName, userCompany;

	/** One menu entry: its label, the fragment it opens, whether a guest must sign in first and the badge counter it shows. */
	public static class SampleItem {
		public String tag;
		public Fragment fragment;
		public boolean needsLogin;
		public String badgeKey;

		public SampleItem(String tag, Fragment fragment, boolean needsLogin, String badgeKey) {
			this.tag = tag;
			this.fragment = fragment;
			this.needsLogin = needsLogin;
			this.badgeKey = badgeKey;
		}
	}

	/**
	 * The framework recreates fragments through this constructor, so main is left for onCreateView
	 * to fill.
	 */
	public MenuListFragment() {
	}

	public MenuListFragment(MainActivity main) {
		this.main = main;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (main == null)
			main = (MainActivity) getActivity();
		View v = inflater.inflate(R.layout.menu_list, container, false);
		userImg = (ImageView) v.findViewById(R.id.menu_user_img);
		userName = (TextView) v.findViewById(R.id.menu_user_name);
		userCompany = (TextView) v.findViewById(R.id.menu_user_company);
		// Tapping the header opens the settings dialog, not a menu entry.
		v.findViewById(R.id.menu_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SettingsDialog(main).show();
			}
		});
		// The entries are built from the event data and preferences as they are when the view is
		// made.
		adapter.setItems(buildItems());
		updateUserImg();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The ListFragment's list view exists only once the view has been created, so the adapter
		// is attached here.
		setListAdapter(adapter);
	}

	/** The entries in their fixed order, each only when the event's data or preferences turn it on. */
	List<SampleItem> buildItems() {
		List<SampleItem> items = new ArrayList<SampleItem>();
		EventInfo info = App.getEventInfo();
		items.add(new SampleItem(getString(R.string.schedule), new ScheduleViewPagerFragment(), false, null));
		// messages stay at position 3 (MainActivity's push opens) with the people in one entry or two
		SampleItem eventInfo = new SampleItem(getString(R.string.event_info), new EventInfoFragment(), false, null);
		// With SEPARATE_PEOPLE, attendees and speakers take positions 1 and 2, and event info
		// moves below messages. Otherwise event info is at 1 and the combined people entry at 2.
		if (PreferencesUtil.getBoolean("SEPARATE_PEOPLE")) {
			items.add(new SampleItem(StringManager.getString(main, "attendees"), people(PeopleFragment.ATTENDEES), false, null));
			items.add(new SampleItem(StringManager.getString(main, "speakers"), people(PeopleFragment.SPEAKERS), false, null));
		} else {
			items.add(eventInfo);
			items.add(new SampleItem(getString(R.string.people), new PeopleDelegatesFragment(), false, null));
		}
		if (PreferencesUtil.getBoolean("USER_CHAT"))
			items.add(new SampleItem(StringManager.getString(main, "messages_menu"), new MessagesFragment(), true, "MSG_EXCLAMATION"));
		// Event info is added exactly once: in the else branch above, or here after messages when
		// the people were split.
		if (!items.contains(eventInfo))
			items.add(eventInfo);
		// Without event info, every section check below is false and the sponsor, places, pages
		// and links blocks are skipped.
		List<String> sections = info != null ? info.getSections() : new ArrayList<String>();
		if (sections.contains("forum"))
			items.add(new SampleItem(StringManager.getString(main, "forum_menu"), new ForumFragment(), true, "MSG_EXCLAMATION"));
		if (sections.contains("appointments"))
			items.add(new SampleItem(getString(R.string.appointments), new CalendarViewPagerFragment(), true, "INVITATION_EXCLAMATION"));
		if (sections.contains("calendar"))
			items.add(new SampleItem(getString(R.string.calendar), new WebCalendarFragment(), true, null));
		// Chapter events (type 1) and international events (type 2) each appear only if some
		// colour category has that type.
		if (hasCategoryType(1))
			items.add(new SampleItem(getString(R.string.menu_chapter_events), eventCategories(1), false, null));
		if (hasCategoryType(2))
			items.add(new SampleItem(getString(R.string.menu_intl_events), eventCategories(2), false, null));
		if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0)
			items.add(new SampleItem(getString(R.string.legend), new CategoriesFragment(), false, null));
		// Feedback is split per category only when there is more than one colour category. With
		// one or none, the plain feedback screen opens.
		if (sections.contains("feedback"))
			items.add(new SampleItem(getString(R.string.feedback), PreferencesUtil.getInt("COLOR_CAT_COUNT") > 1
					? new FeedbackCategoriesFragment() : new FeedbackFragment(), false, null));
		if (sections.contains("survey"))
			items.add(new SampleItem(getString(R.string.survey), new SurveyFragment(), false, null));
		if (sections.contains("questions"))
			items.add(new SampleItem(getString(R.string.questions), new QuestionsFragment(), false, null));
		if (sections.contains("polls"))
			items.add(new SampleItem(getString(R.string.polls), new PollsFragmentV2(), false, null));
		if (sections.contains("files"))
			items.add(new SampleItem(getString(R.string.files), new SlideDecsFragment(), false, null));
		// Each sponsor-like list adds an entry only when it is non-empty (see addSponsors). Every
		// places group gets its own entry, titled with the group's name.
		if (info != null) {
			addSponsors(items, info.getLeadSponsors(), getString(R.string.sponsors), new SponsorsFragment(), true);
			addSponsors(items, info.getExhibitors(), getString(R.string.exhibitors), new SponsorsFragment(), false);
			addSponsors(items, info.getShoppingc(), getString(R.string.shopping_centers), new ShoppingcFragment(), true);
			addSponsors(items, info.getShoppingn(), getString(R.string.shopping_networks), new ShoppingnFragment(), true);
			for (Page group : info.getPlacesGroups()) {
				PlacesGroupFragment f = new PlacesGroupFragment();
				f.initData(group.getId(), group.getName());
				items.add(new SampleItem(group.getName(), f, false, null));
			}
		}
		// Floorplan and image both use the map_plan title, so an event with both sections shows
		// two entries with the same label.
		if (sections.contains("floorplan"))
			items.add(new SampleItem(getString(R.string.map_plan), new FloorplanImageFragment(), false, null));
		if (sections.contains("image"))
			items.add(new SampleItem(getString(R.string.map_plan), new ImageFragment(), false, null));
		// An empty DIRECTIONS_URL preference leaves out the directions entry.
		if (PreferencesUtil.getString("DIRECTIONS_URL").length() > 0)
			items.add(new SampleItem(getString(R.string.menu_how_to_get_there), new WebViewFragment(), false, null));
		if (sections.contains("news"))
			items.add(new SampleItem(getString(R.string.news), new NewsFragment(), false, "NEWS_EXCLAMATION"));
		if (sections.contains("rss")) {
			RSSFragment f = new RSSFragment();
			f.setTitle(getString(R.string.menu_rss));
			items.add(new SampleItem(f.getTitle(), f, false, "NEWS_EXCLAMATION"));
		}
		if (sections.contains("gallery"))
			items.add(new SampleItem(getString(R.string.gallery), new GalleryFragment(), false, null));
		// Socials come after the gallery and before the event's own pages and web links, which
		// close the list.
		addSocials(items);
		if (info != null) {
			for (Page page : info.getPages())
				items.add(new SampleItem(page.getName(), new PageFragment(page), false, null));
			for (Page link : info.getWebLinks())
				items.add(new SampleItem(link.getName(), new WebPageFragment(link.getName(), link.getUrl()), false, null));
		}
		return items;
	}

	private PeopleFragment people(int type) {
		PeopleFragment f = new PeopleFragment();
		f.setPeopleType(type);
		return f;
	}

	private EventCategoriesFragment eventCategories(int type) {
		EventCategoriesFragment f = new EventCategoriesFragment();
		f.setType(type);
		return f;
	}

	/**
	 * Walks the colour categories by index: for index i the category id is read from
	 * COLOR_CAT_ID_i, and its type from COLOR_CAT_TYPE_<id>. E.g. with COLOR_CAT_COUNT 2 and ids 5
	 * and 7, the types stored under 5 and 7 are compared. A count of 0 returns false.
	 */
	private boolean hasCategoryType(int type) {
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			if (PreferencesUtil.getInt("COLOR_CAT_TYPE_" + PreferencesUtil.getInt("COLOR_CAT_ID_" + i)) == type)
				return true;
		}
		return false;
	}

	/**
	 * Adds nothing for a null or empty list. Otherwise the given fragment is titled and set to the
	 * sponsors or the exhibitors list before it is added.
	 */
	private void addSponsors(List<SampleItem> items, List<?> groups, String title, AboutThisApp f, boolean sponsorsList) {
		if (groups == null || groups.isEmpty())
			return;
		f.setTitle(title);
		if (sponsorsList)
			f.setSponsorsList();
		else
			f.setExhibitorsList();
		items.add(new SampleItem(title, f, false, null));
	}

	/** One social: its own screen; more than one: the socials list. */
	private void addSocials(List<SampleItem> items) {
		boolean facebook = PreferencesUtil.getString("FACEBOOK_URL").length() > 0;
		boolean starpin = PreferencesUtil.getString("STARPIN_URL").length() > 0;
		boolean twitter = PreferencesUtil.getString("TWITTER_URL").length() > 0;
		// E.g. Facebook and Twitter both set gives 2 and the socials list. Only Twitter gives 1
		// and TwitterFragment. Starpin set always leads to the socials list. Nothing set adds no
		// entry.
		int count = (facebook ? 1 : 0) + (starpin ? 1 : 0) + (twitter ? 1 : 0);
		if (count > 1 || starpin)
			items.add(new SampleItem(getString(R.string.socials), new SocialsContainerFragment(), false, null));
		else if (facebook)
			items.add(new SampleItem(getString(R.string.facebook_title), new SocialWebViewFragment(SocialWebViewActivity.socialWebFacebook), false, null));
		else if (twitter)
			items.add(new SampleItem(getString(R.string.twitter_title), new TwitterFragment(), false, null));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectListItem(position);
	}

	/** Opens the entry; a guest gets the login prompt for an entry that needs a signed-in user. */
	public void selectListItem(int pos) {
		// Positions can come from outside the list (e.g. one handed through the login), so any
		// index the current list does not have is ignored.
		if (pos < 0 || pos >= adapter.getCount())
			return;
		SampleItem item = (SampleItem) adapter.getItem(pos);
		// The row is not highlighted when the login prompt opens. The prompt is given the position
		// of the entry.
		if (item.needsLogin && !Util.isLogged()) {
			WarningDialog.initLoginDialog(main, pos);
			return;
		}
		// The row is highlighted first, then the content is switched to this entry's fragment
		// instance.
		changeSelection(pos);
		main.switchContent(item.fragment);
	}

	/** Highlights the entry without opening it. */
	public void changeSelection(int pos) {
		selected = pos;
		// Redraws every row, since getView reads selected for each one.
		adapter.notifyDataSetChanged();
	}

	/** Redraws the badges from the counters. */
	public void checkBudges() {
		adapter.notifyDataSetChanged();
	}

	/** The header: the signed-in user's photo, name and company. */
	public void updateUserImg() {
		// Before onCreateView the header views do not exist, so a call made then does nothing.
		if (userName == null)
			return;
		userName.setText(PreferencesUtil.getString("USER_NAME"));
		userCompany.setText(PreferencesUtil.getString("USER_COMPANY"));
		if (!Util.isLogged()) {
			userImg.setImageResource(R.drawable.user_picture_placeholder);
			return;
		}
		// Asks for a square image the size of the 56dp header, in pixels. E.g. if the conversion
		// gives 112, the path ends in /112x112.jpg.
		int px = (int) Calculation.convertDpToPixel(56, main);
		String url = Customization.STATIC_USER + PreferencesUtil.getInt("USER_ID") + "/" + px + "x" + px + ".jpg";
		// Using the timestamp as Glide's signature makes a changed USER_IMAGE_TIMESTAMP load as a
		// new image instead of the cached one. The circle crop is applied on load.
		Glide.with(this).load(url).placeholder(R.drawable.user_picture_placeholder)
				.signature(new StringSignature(PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP") + ""))
				.bitmapTransform(new CropCircleTransformation(main)).into(userImg);
	}

	/** The event's data may have come in since the menu was built (e.g. the categories with the schedule). */
	public void onOpened() {
		// Rebuilding creates new fragment instances for every entry, while the selected index
		// stays as it was.
		adapter.setItems(buildItems());
		updateUserImg();
	}

	public void onClosed() {
	}

	/**
	 * Holds the current entries. setItems replaces the whole list; it does not merge.
	 */
	public class MenuAdapter extends BaseAdapter {
		List<SampleItem> items = new ArrayList<SampleItem>();

		public void setItems(List<SampleItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so an id is stable only while the list is unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below is set on each call. That way a reused row
			// never keeps the previous entry's text, badge or highlight.
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_row, parent, false);
			SampleItem item = items.get(position);
			((TextView) convertView.findViewById(R.id.menu_row_title)).setText(item.tag);
			TextView badge = (TextView) convertView.findViewById(R.id.menu_row_badge);
			// An entry without a badge key reads as 0, and a counter of 0 or less hides the badge.
			int count = item.badgeKey == null ? 0 : PreferencesUtil.getInt(item.badgeKey);
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			badge.setText(String.valueOf(count));
			convertView.setBackgroundResource(position == selected ? R.color.row_header : android.R.color.transparent);
			return convertView;
		}
	}
}
