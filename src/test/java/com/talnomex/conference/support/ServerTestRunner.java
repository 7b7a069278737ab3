package com.talnomex.conference.support;

import com.talnomex.iotglobal.R;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import server.ConferenceServer;

/**
 * The Robolectric runner of every test that reaches the conference server:
 * {@code @RunWith(ServerTestRunner.class)}. It starts the backend stand-in once per JVM on a free
 * port and sets the system property conference.server (which Customization reads when it loads)
 * before any test or app class loads. The stand-in's classes (and org.json, which its methods take
 * and return) stay outside Robolectric's sandbox class loaders, so every test class shares the one
 * server, and a test can read and change its state through Backend.store(). Before each test the
 * state goes back to the seed, and the app's own statics (which Robolectric does not reset) go back
 * to the values a fresh process starts with. After each test it waits for the test's server calls
 * still running, so that their replies go with the test's main looper (which Robolectric then
 * clears) instead of reaching the next test.
 */
public class ServerTestRunner extends RobolectricTestRunner {

	public ServerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startOnce();
	}

	private static synchronized void startOnce() throws InitializationError {
		if (System.getProperty("conference.server") != null && ConferenceServer.getStore() != null) {
			return;
		}
		try {
			int port = ConferenceServer.start(0);
			System.setProperty("conference.server", "http://127.0.0.1:" + port);
		} catch (IOException e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server.")
				.doNotAcquirePackage("org.json.")
				// InstrumentationConfiguration.equals ignores the packages: without a class of its own,
				// this configuration would share the cached sandbox of a plain Robolectric test that ran
				// first, which loads its own ConferenceServer (whose store is null)
				.doNotAcquireClass(ConferenceServer.class.getName())
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		ConferenceServer.getStore().reload();
		resetAppStatics(sandbox.getRobolectricClassLoader());
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			Field field = Class.forName("com.jalvito.util.WebServiceClient", true, bootstrappedMethod.getDeclaringClass().getClassLoader())
					.getDeclaredField("executor");
			field.setAccessible(true);
			ThreadPoolExecutor calls = (ThreadPoolExecutor) field.get(null);
			// idle twice in a row: a call handed to a waiting thread counts once that thread takes it
			long end = System.currentTimeMillis() + 10000;
			int idle = 0;
			while (idle < 2 && System.currentTimeMillis() < end) {
				idle = calls.getActiveCount() == 0 ? idle + 1 : 0;
				if (idle < 2) {
					Thread.sleep(10);
				}
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			super.afterTest(method, bootstrappedMethod);
		}
	}

	/** Before the application is created (App.onCreate sets App's context). */
	private static void resetAppStatics(ClassLoader app) throws ReflectiveOperationException {
		String p = "com.talnomex.conference.";
		reset(app, "com.jalvito.util.Util", "ifXlarge", false);
		reset(app, "com.jalvito.util.ActionBarUtil", "THEME", R.style.AppTheme_DarkBar);
		reset(app, p + "App", "eventInfo", null, "sessionList", new ArrayList<Object>(), "personMap", new HashMap<Object, Object>(),
				"feedback", null, "news", new ArrayList<Object>(), "currentAgenda", 0, "change", false);
		reset(app, p + "activity.EditProfileActivity", "myTags", new ArrayList<Object>(), "defaultTags", new ArrayList<Object>());
		reset(app, p + "activity.ProfileActivity", "attendee", null);
		reset(app, p + "activity.ProfileActivityMeeting", "attendee", null);
		reset(app, p + "fragment.ProfileFragment", "attendee", null);
		reset(app, p + "fragment.ProfileFragmentMeeting", "attendee", null);
		reset(app, p + "adapter.SlideDecsSessionsListAdapter", "selected", 0);
		reset(app, p + "fragment.PeopleFragment", "staticPeople", null, "searchEnabled", false, "searchShown", false, "tagClick", "");
		reset(app, p + "fragment.EventInfoSpeakersFragment", "staticPeople", null, "searchEnabled", false, "tagClick", "");
		reset(app, p + "fragment.PeopleDelegatesFragment", "staticPeople", null, "searchEnabled", false);
		reset(app, p + "fragment.MessagesFragment", "searchEnabled", false);
		reset(app, p + "fragment.ForumFragment", "searchEnabled", false);
		reset(app, p + "fragment.PlacesGroupFragment", "tagClick", "");
		reset(app, p + "fragment.MenuListFragment", "MENU_TYPE", "PLAIN");
	}

	/** Sets the class's static fields: name, value, name, value... (an enum's by the constant's name). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void reset(ClassLoader app, String className, Object... fieldsAndValues) throws ReflectiveOperationException {
		Class<?> c = Class.forName(className, true, app);
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			Field f = c.getDeclaredField((String) fieldsAndValues[i]);
			f.setAccessible(true);
			Object value = fieldsAndValues[i + 1];
			f.set(null, f.getType().isEnum() ? Enum.valueOf((Class) f.getType(), (String) value) : value);
		}
	}
}
