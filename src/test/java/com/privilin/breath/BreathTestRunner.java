package com.privilin.breath;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement (stubs/backend), started once per
 * JVM on a free loopback port before any app class reads Params.URLHEAD. The backend classes stay
 * outside the sandbox, so tests see the same server the app talks to.
 */
public class BreathTestRunner extends RobolectricTestRunner {
	public static BackendServer server;

	public BreathTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		synchronized (BreathTestRunner.class) {
			if (server == null) {
				server = BackendServer.start(0);
				System.setProperty("breath.urlhead", "http://127.0.0.1:" + server.port());
			}
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("backend.")
				.doNotAcquireClass(BreathTestRunner.class.getName()).build();
	}
}
