/*
 * Checks under Robolectric, against the local test server, the main screen after the app starts:
 * the side menu's sections and titles, tabs in the toolbar, the header and profile editing,
 * badges, the sign-in prompt for guests, pushes and their banners, camera photos for the gallery
 * and the tablet details pane. Helpers drive the screen as a user would. start runs StartActivity
 * to load the event, signInAndOpen signs in and builds MainActivity from the intent the sign-in
 * screen started, and openMenu, click and badge work on the drawer's list by label. Each helper
 * that reads fragments idles the main looper first, so posted fragment transactions have run. The
 * main field holds the screen built most recently and is shared by the helpers.
 */
package com.talnomex.conference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.fragment.EventInfoAboutFragment;
import com.talnomex.conference.fragment.ImageFragment;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.NewsFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.support.Backend;
import com.talnomex.conference.support.ServerTestRunner;
import com.talnomex.iotglobal.R;
import com.talnomex.util.SettingsDialog;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v7.widget.Toolbar;
import android.support.design.widget.TabLayout;
import com.jalvito.util.Customization;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.SocialWebViewFragment;
import com.talnomex.conference.fragment.SocialsContainerFragment;
import com.talnomex.conference.fragment.TwitterFragment;
import com.talnomex.util.AddPictureDialog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: the schedule, the side menu and its header, badges, the login gate, the tablet panes. */
@RunWith(ServerTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by open() and read by every helper, so a test that opens a second screen checks the
	 * newer one from then on.
	 */
	private MainActivity main;

	/** The app's start (StartActivity loads the event), then the sign-in screen's way to MainActivity. */
	private MainActivity signInAndOpen(int pos) {
		return signInAndOpen("anna@example.com", "anna123", pos);
	}

	private MainActivity signInAndOpen(String email, String password, int pos) {
		// The event is loaded before signing in, as at a real app start.
		start();
		SignInActivity signIn = SignInActivityTest.signIn(email, password);
		Backend.waitUntil("the main screen", () -> signIn.isFinishing());
		// The sign-in screen's own intent is reused, so MainActivity gets the extras it chose plus
		// the pos to open.
		Intent intent = shadowOf(signIn).getNextStartedActivity().putExtra("pos", pos);
		return open(Robolectric.buildActivity(MainActivity.class, intent));
	}

	private static void start() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Backend.waitUntil("the event's info", () -> start.isFinishing());
	}

	private MainActivity open(ActivityController<MainActivity> controller) {
		main = controller.setup().get();
		// Idling runs the fragment transactions that setup() posted, so content() finds the first
		// section.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private Fragment content() {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	private String title() {
		CharSequence t = main.getSupportActionBar().getTitle();
		// A missing action bar title reads as an empty string, which the People section expects.
		return t == null ? "" : t.toString();
	}

	/** Opens the drawer with the hamburger; the menu's list. */
	private ListView openMenu() {
		// The hamburger is the home menu item.
		shadowOf(main).clickMenuItem(android.R.id.home);
		// the drawer slides in as the screen is drawn
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// The drawer is drawn and the looper advanced up to 20 times, 50 ms each, so the drawer
		// has about one second to open before the assertion fails.
		for (int i = 0; i < 20 && !main.drawerLayout.isDrawerOpen(Gravity.START); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			main.getWindow().getDecorView().draw(canvas);
		}
		assertTrue(main.drawerLayout.isDrawerOpen(Gravity.START));
		return (ListView) main.findViewById(android.R.id.list);
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(((MenuListFragment.SampleItem) list.getAdapter().getItem(i)).tag);
		return labels;
	}

	private static View row(ListView list, String label) {
		// indexOf finds the first row with the label, so for "Floor plan", which appears twice,
		// this is the first one.
		return list.getAdapter().getView(labels(list).indexOf(label), null, list);
	}

	private static String badge(ListView list, String label) {
		TextView badge = (TextView) row(list, label).findViewById(R.id.menu_row_badge);
		// A hidden badge reads as an empty string, so a cleared badge and an empty one compare
		// alike.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	private void click(ListView list, String label) {
		int pos = labels(list).indexOf(label);
		// The click passes a freshly inflated row view with the position as both position and id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void afterSignInTheMenuOpensEachSectionWithItsTitleAndBackReturnsToTheSchedule() {
		signInAndOpen(-1);
		assertTrue(content() instanceof ScheduleViewPagerFragment);
		ListView list = openMenu();
		List<String> seedSections = Arrays.asList("Schedule", "Event info", "People", "Messages", "Forum", "Appointments",
				"Calendar", "Chapter Events", "Int'l Events", "Legend", "Feedback", "Survey", "Questions", "Polls", "Files", "Sponsors",
				"Exhibitors", "Shopping centres", "Shopping networks", "Around the venue", "Getting there", "Floor plan", "Floor plan",
				"How to get there", "News", "RSS", "Gallery",
				"Socials", "Venue guide", "Event website");
		assertEquals(seedSections, labels(list));
		// Every section after the Schedule is opened, checked and left with back, and the menu is
		// reopened after each one.
		for (String label : seedSections.subList(1, seedSections.size())) {
			click(list, label);
			Fragment section = content();
			// The fragment shown must be the very fragment held by that menu item.
			assertEquals(label, ((MenuListFragment.SampleItem) list.getAdapter().getItem(labels(list).indexOf(label))).fragment, section);
			// Two sections show a title other than their label: People shows none and "How to get
			// there" shows its own page title.
			String expected = label.equals("People") ? "" : label.equals("How to get there") ? "Jak trafi\u0107" : label;
			assertEquals(expected, title());
			// The test lets the section's pending server calls settle before back is pressed.
			Backend.settle();
			main.onBackPressed();
			assertTrue(label, content() instanceof ScheduleViewPagerFragment);
			list = openMenu();
		}
		click(list, "Legend");
		ListView legend = (ListView) content().getView().findViewById(R.id.schedule_list);
		// The Legend section lists as many rows as the colour category count saved in the
		// preferences.
		assertEquals(PreferencesUtil.getInt("COLOR_CAT_COUNT"), legend.getAdapter().getCount());
	}

	/** The texts of the tabs that the toolbar holds. */
	private List<String> toolbarTabs() {
		List<String> tabs = new ArrayList<String>();
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// Only toolbar children that hold a tab layout add tabs, and a child without one is
			// skipped by the null check.
			TabLayout tabLayout = (TabLayout) toolbar.getChildAt(i).findViewById(R.id.tablayout);
			for (int t = 0; tabLayout != null && t < tabLayout.getTabCount(); t++)
				tabs.add(tabLayout.getTabAt(t).getText().toString());
		}
		return tabs;
	}

	@Test
	public void aSectionOpenedAfterTheScheduleShowsOnlyItsOwnBar() {
		signInAndOpen(-1);
		// The schedule puts its two tabs in the toolbar.
		assertEquals(Arrays.asList("Schedule", "Favorites"), toolbarTabs());
		click(openMenu(), "News");
		// Opening News removes the schedule's tabs, so no tabs from a previous section are left
		// behind.
		assertEquals(new ArrayList<String>(), toolbarTabs());
		assertEquals("News", title());
		click(openMenu(), "People");
		assertEquals(Arrays.asList("Speakers", "Attendees"), toolbarTabs());
	}

	@Test
	public void theHeaderShowsTheUserAndSettingsEditsTheProfile() {
		signInAndOpen(-1);
		TextView name = (TextView) main.findViewById(R.id.menu_user_name);
		TextView company = (TextView) main.findViewById(R.id.menu_user_company);
		assertEquals("Anna Schmidt", name.getText().toString());
		// The company line joins the company and the job title with " / ".
		assertEquals("Acme Devices / Product manager", company.getText().toString());

		main.findViewById(R.id.menu_header).performClick();
		// Tapping the header opens a SettingsDialog, whose edit button starts the profile screen
		// for a result.
		SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.settings_dialog_edit_btn).performClick();
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

		EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
		// The profile fields fill only after the profile has loaded from the server.
		Backend.waitUntil("my profile", () -> ((TextView) profile.findViewById(R.id.edit_profile_first_name)).length() > 0);
		((TextView) profile.findViewById(R.id.edit_profile_first_name)).setText("Annabel");
		((TextView) profile.findViewById(R.id.edit_profile_company)).setText("Nimbus Labs");
		shadowOf(profile).clickMenuItem(R.id.done);
		// Done saves to the server and finishes the screen with RESULT_OK.
		Backend.waitUntil("the save", () -> profile.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		// The result is handed back to the main screen by hand, which then updates its header.
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals("Annabel Schmidt", name.getText().toString());
		// Only the start is checked, since the job title follows the company.
		assertTrue(company.getText().toString().startsWith("Nimbus Labs"));
	}

	@Test
	public void badgesShowTheCountersAndClearWhenTheSectionOpens() {
		// The counters are stored before the screen is built, so the menu reads them when it first
		// shows.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 2);
		PreferencesUtil.putInt("INVITATION_EXCLAMATION", 1);
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 3);
		signInAndOpen(-1);
		ListView list = openMenu();
		// The Forum badge shows the same count as Messages, 2, and the Schedule has no badge.
		assertEquals(Arrays.asList("", "2", "2", "1", "3"), Arrays.asList(badge(list, "Schedule"), badge(list, "Messages"),
				badge(list, "Forum"), badge(list, "Appointments"), badge(list, "News")));

		click(list, "Messages");
		// Opening Messages clears both the Messages and the Forum badges.
		assertEquals(Arrays.asList("", ""), Arrays.asList(badge(list, "Messages"), badge(list, "Forum")));
		click(openMenu(), "News");
		assertTrue(content() instanceof NewsFragment);
		click(openMenu(), "Appointments");
		list = openMenu();
		// News and Appointments are cleared once each has been opened.
		assertEquals(Arrays.asList("", ""), Arrays.asList(badge(list, "News"), badge(list, "Appointments")));
	}

	@Test
	public void aGuestSignsInFromAGatedEntryAndLandsOnIt() {
		start();
		// No one has signed in, so the screen opens as a guest.
		open(Robolectric.buildActivity(MainActivity.class));
		ListView list = openMenu();
		for (String gated : Arrays.asList("Forum", "Appointments", "Calendar", "Messages")) {
			click(list, gated);
			// A gated section keeps the schedule in place and shows a sign-in prompt instead.
			assertTrue(gated, content() instanceof ScheduleViewPagerFragment && ShadowDialog.getLatestDialog().isShowing());
		}
		WarningDialog prompt = (WarningDialog) ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.warning_dialog_ok_btn).performClick();
		Intent welcome = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// pos is 3, the menu index of Messages, the last gated section tapped.
		assertEquals(3, welcome.getIntExtra("pos", -1));

		// Signing in with that pos lands straight on Messages.
		signInAndOpen(welcome.getIntExtra("pos", -1));
		assertTrue(content() instanceof MessagesFragment);
		assertEquals("Messages", title());
	}

	@Test
	public void theMenuShowsOnlyWhatTheEventTurnsOn() throws Exception {
		// The event's settings are changed in the server's store before start(), so the loaded
		// event carries them.
		JSONObject settings = Backend.store().object("event").getJSONObject("settings");
		settings.put("separate_people", true).put("user_chat", false).put("starpin_url", "").put("twitter_url", "")
				.put("directions_url", "").put("sections", new JSONArray().put("news")).put("places_groups", new JSONArray())
				.put("pages", new JSONArray()).put("web_links", new JSONArray());
		start();
		open(Robolectric.buildActivity(MainActivity.class));
		Backend.settle();
		ListView list = openMenu();
		assertEquals(Arrays.asList("Schedule", "Attendees", "Speakers", "Event info", "Chapter Events", "Int'l Events",
				"Legend", "Sponsors", "Exhibitors", "Shopping centres", "Shopping networks", "News", "Facebook"), labels(list));
		click(list, "Speakers");
		// The Speakers entry opens PeopleFragment set to the speakers type.
		assertEquals(PeopleFragment.SPEAKERS, ((PeopleFragment) content()).peopleType);
		Backend.settle();
		assertEquals("Speakers", title());
		click(openMenu(), "Facebook");
		assertTrue(content() instanceof SocialWebViewFragment);
		assertEquals("Facebook", title());

		// With the Facebook address emptied and a Twitter address set, the app is started again
		// and Twitter replaces Facebook.
		settings.put("facebook_url", "").put("twitter_url", "/social/twitter");
		start();
		open(Robolectric.buildActivity(MainActivity.class));
		click(openMenu(), "Twitter");
		assertTrue(content() instanceof TwitterFragment);
		assertEquals("Twitter", title());
	}

	@Test
	public void aMessagePushShowsTheBannerAndOpensMessagesOnlyOnce() {
		signInAndOpen(-1);
		// A DISPLAY_MESSAGE broadcast of type 1 carries the sender's id and name for the banner.
		main.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 1).putExtra("id", 6)
				.putExtra("name", "Ben Okafor").putExtra("message", "New message").putExtra("body", "Hi Anna"));
		shadowOf(Looper.getMainLooper()).idle();
		View banner = main.findViewById(R.id.button_notification_ll);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Hi Anna", ((TextView) main.findViewById(R.id.button_notification_body)).getText().toString());
		// Tapping the banner opens the conversation with the sender whose id was in the broadcast.
		banner.performClick();
		Intent conversation = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivateConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(6, conversation.getIntExtra("id", -1));

		// A notification tap starts MainActivity with id_notification, which opens Messages.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id_notification", 6);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push);
		open(controller);
		assertTrue(content() instanceof MessagesFragment);
		main.onBackPressed();
		// Pause and resume leave the schedule in place, so the notification's extra opens Messages
		// only once.
		controller.pause().resume();
		assertTrue(content() instanceof ScheduleViewPagerFragment);
	}

	/** The push service's part: its broadcast to the app's listener, the data as string extras (README). */
	static void deliver(String action, String... data) {
		// The broadcast is limited to the app's package.
		Intent push = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The arguments are read as key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < data.length; i += 2)
			push.putExtra(data[i], data[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String bannerTitle() {
		return ((TextView) main.findViewById(R.id.button_notification_title)).getText().toString();
	}

	@Test
	public void aPushedMessageRaisesTheMessagesBadgeAndItsBannerOpensTheConversation() {
		signInAndOpen("ben@example.com", "ben123", -1);
		deliver("com.google.android.c2dm.intent.RECEIVE", "type", "1", "id", "2", "name", "Tomasz Nowak",
				"image_timestamp", "1", "message", "New message from Tomasz Nowak", "body", "See you at Hall B");
		ListView list = openMenu();
		assertEquals("1", badge(list, "Messages"));
		// The banner shows the push's message as its title.
		assertEquals("New message from Tomasz Nowak", bannerTitle());
		main.findViewById(R.id.button_notification_ll).performClick();
		Intent conversation = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivateConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(2, conversation.getIntExtra("id", -1));
		// The conversation intent carries the sender's id and name from the push.
		assertEquals("Tomasz Nowak", conversation.getStringExtra("name"));
		click(list, "Messages");
		assertEquals("", badge(list, "Messages"));
	}

	@Test
	public void pushedNewsAndInvitationsRaiseTheirBadgesAndTheInvitationsBannerOpensTheAppointment() {
		signInAndOpen("ben@example.com", "ben123", -1);
		deliver("com.google.android.c2dm.intent.RECEIVE", "type", "3", "message", "Keynote moved to Hall A");
		deliver("com.google.android.c2dm.intent.RECEIVE", "type", "4", "invId", "2", "message", "Anna Schmidt invites you");
		ListView list = openMenu();
		// The type 3 and type 4 pushes each raise their own badge by 1.
		assertEquals(Arrays.asList("1", "1"), Arrays.asList(badge(list, "News"), badge(list, "Appointments")));
		// The banner shows the last push, so its title is the appointment one.
		assertEquals(main.getString(R.string.appointment), bannerTitle());
		main.findViewById(R.id.button_notification_ll).performClick();
		Intent appointment = shadowOf(main).getNextStartedActivity();
		assertEquals(CalendarAppointmentDetailsActivity.class.getName(), appointment.getComponent().getClassName());
		// The banner opens the appointment whose id came in the invId extra.
		assertEquals(2, appointment.getIntExtra("appointment_id", -1));
	}

	@Test
	public void beforeAndroid13TheBannersTakeBroadcastsOnlyFromSendersSignedAsTheApp() throws Exception {
		// SDK_INT is lowered only while the screens are built, so their receivers are registered
		// as on that level, and it is set back in finally even if signing in fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		WebPageActivity page;
		try {
			signInAndOpen("ben@example.com", "ben123", -1);
			page = Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra("url", Customization.SERVER).putExtra("title", "Venue")).setup().get();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// another app, which lacks the signature permission
		PackageInfo other = new PackageInfo();
		// The other package is installed in the shadow package manager so that a context for it
		// can be created.
		other.packageName = "com.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		RuntimeEnvironment.getApplication().createPackageContext("com.example.other", 0)
				.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 3).putExtra("message", "Spoofed"));
		shadowOf(Looper.getMainLooper()).idle();
		// Neither screen shows a broadcast sent from the other package.
		assertEquals(View.GONE, main.findViewById(R.id.button_notification_ll).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.button_notification_ll).getVisibility());

		// The same kind of message sent through the app's push path shows on both screens.
		deliver("com.google.android.c2dm.intent.RECEIVE", "type", "3", "message", "Keynote moved to Hall A");
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_notification_ll).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_notification_ll).getVisibility());
	}

	@Test
	public void aCameraPhotoForTheGalleryIsTurnedAndHandedToTheCropScreen() throws Exception {
		signInAndOpen(-1);
		click(openMenu(), "Gallery");
		Backend.settle();
		// a back camera whose sensor lies at 90 degrees, as in most phones
		Camera.CameraInfo back = new Camera.CameraInfo();
		// The sensor orientation is 90 degrees, and the display is at its default rotation.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// In portrait the 300x200 photo is turned a quarter, so the crop screen gets 200x300.
		assertEquals(Arrays.asList(200, 300), takePhoto());
		// held in landscape the sensor's picture is upright already
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Arrays.asList(300, 200), takePhoto());
	}

	/** A 300x200 photo from the camera, through the gallery's add button; the size the crop screen gets. */
	private List<Integer> takePhoto() throws Exception {
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.gallery_add, 0);
		((AddPictureDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.add_picture_dialog_camera_btn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The photo is written to the path the crop intent is expected to carry, as a camera app
		// would write it.
		String photo = SDCardUtil.getContentDir(main) + "/photo.jpg";
		FileOutputStream out = new FileOutputStream(photo);
		// A 300x200 JPEG from the server stands in for the camera's output.
		out.write(Backend.get(Customization.STATIC_USER + "7/300x200.jpg"));
		out.close();

		// The camera's result is returned as RESULT_OK with no data, so the app must read the
		// photo from its file.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals(CropImageGallery.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo, crop.getStringExtra("image-path"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decoding only the bounds reads the width and height without loading the pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo, size);
		return Arrays.asList(size.outWidth, size.outHeight);
	}

	@After
	public void backToAPhone() {
		// Resets the large-screen flag, so a later test lays out as a phone again.
		Util.setIfXlarge(false);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheDetailsPaneWaitsWithNextFragment() {
		signInAndOpen(-1);
		View details = main.findViewById(R.id.content_main_details);
		click(openMenu(), "Appointments");
		// On a large landscape screen, Appointments shows the details pane with NextFragment
		// waiting in it.
		assertEquals(View.VISIBLE, details.getVisibility());
		assertTrue(details() instanceof NextFragment);
		click(openMenu(), "News");
		// News hides the details pane.
		assertEquals(View.GONE, details.getVisibility());
		click(openMenu(), "Legend");
		assertEquals(View.VISIBLE, details.getVisibility());
		ListView list = openMenu();
		// lastIndexOf picks the second "Floor plan" entry, which opens an ImageFragment.
		int image = labels(list).lastIndexOf("Floor plan");
		list.performItemClick(list.getAdapter().getView(image, null, list), image, image);
		assertTrue(content() instanceof ImageFragment);
		assertEquals("Floor plan", title());
		assertEquals(View.GONE, details.getVisibility());
		// Legend first brings the pane back, so that Socials can be seen to hide it again.
		click(openMenu(), "Legend");
		click(openMenu(), "Socials");
		assertTrue(content() instanceof SocialsContainerFragment);
		assertEquals(View.GONE, details.getVisibility());
		click(openMenu(), "Event info");
		assertEquals(View.VISIBLE, details.getVisibility());
		// Event info shows its about fragment in the details pane.
		assertTrue(details() instanceof EventInfoAboutFragment);
		main.onBackPressed();
		assertTrue(content() instanceof ScheduleViewPagerFragment);
		// After back, the pane shows the schedule's first session once it has loaded.
		Backend.waitUntil("the first session in the pane", () -> details() instanceof SessionFragment);
	}

	private Fragment details() {
		// The looper is idled first, so pending transactions into the pane have run before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
	}
}
