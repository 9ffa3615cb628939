package com.gv.igv;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient's own org.apache.http classes, not android-all's old copies of some
 * of them, so that HttpClients.createDefault() works as on a device.
 */
public class IgvTestRunner extends RobolectricTestRunner {
    public IgvTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(IgvTestRunner.class.getName())
                .build();
    }
}
