package com.talnomex.conference.support;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Method;

import server.ConferenceServer;

/**
 * The Robolectric runner of every test that reaches the conference server:
 * {@code @RunWith(ServerTestRunner.class)}. It starts the backend stand-in once per JVM on a free
 * port and sets the system property conference.server (which Customization reads when it loads)
 * before any test or app class loads. The stand-in's classes (and org.json, which its methods take
 * and return) stay outside Robolectric's sandbox class loaders, so every test class shares the one
 * server, and a test can read and change its state through Backend.store(). Before each test the
 * state goes back to the seed.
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
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		ConferenceServer.getStore().reload();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
