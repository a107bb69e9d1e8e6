/*
 * Starts the backend replacement once per JVM on a free loopback port, copies everything printed
 * to System.out into console, and passes the server address to the app through the breath.urlhead
 * system property. The class-loader configuration keeps the backend package and this runner out of
 * Robolectric's instrumented loader.
 */
package com.privilin.breath;

import java.io.OutputStream;
import java.io.PrintStream;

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
	/** What the backend replacement printed on its console (the codes it would text). */
	public static final StringBuffer console = new StringBuffer();

	public BreathTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// Robolectric builds one runner per test class, so the lock and the null check make the
		// first construction the only one that wraps System.out and starts the server.
		synchronized (BreathTestRunner.class) {
			if (server == null) {
				final PrintStream out = System.out;
				// Each byte still goes to the original stream and is also appended to console as
				// one char, so tests can read what the backend printed.
				System.setOut(new PrintStream(new OutputStream() {
					@Override
					public void write(int b) {
						out.write(b);
						console.append((char) b);
					}
				}, true));
				server = BackendServer.start(0);
				System.setProperty("breath.urlhead", "http://127.0.0.1:" + server.port());
			}
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Because this runner is excluded too, sandboxed tests and the runner share one copy of
		// its static server and console.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("backend.")
				.doNotAcquireClass(BreathTestRunner.class.getName()).build();
	}
}
