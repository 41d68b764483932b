// The host's Robolectric runner: as on a device, where the app's Apache HTTP client comes from its
// own library, the sandbox takes org.apache.http from the class path (httpclient) and not from
// android-all, whose SSL socket factory does not fit httpclient's connection operator.
package com.brivorio.android.lepton.vce3d;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner
{
    public HostRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
