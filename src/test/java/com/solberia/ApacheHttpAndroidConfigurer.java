package com.solberia;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Registered in META-INF/services, so every Robolectric sandbox leaves org.apache.http.* to
 * httpclient 4.5.14 (android-all carries a few stray copies that break https), and the backend
 * replacement (stubs.backend) to the JVM's own class loader, so that one server serves all tests.
 */
public class ApacheHttpAndroidConfigurer extends AndroidConfigurer {
    public ApacheHttpAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("stubs.backend.");
    }
}
