/*
 * Runs the app's tests under Robolectric with one class-loading change made for each test method.
 */
package com.zalsatix.odisha.mina;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that takes org.apache.http from the class path, not from android-all. */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> c) throws InitializationError {
		super(c);
	}

	/**
	 * Builds on the default configuration, so every package other than org.apache.http keeps its
	 * usual handling.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
