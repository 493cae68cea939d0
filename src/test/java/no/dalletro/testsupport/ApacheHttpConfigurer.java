package no.dalletro.testsupport;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

import standin.server.TicketServer;

/**
 * Robolectric plugin (META-INF/services): android-all carries old org.apache.http classes that the
 * sandbox would prefer; leaving the package to the normal class path gives HttpClient 4.5 to
 * NetworkDigestConnection. The stand-in ticket server (standin.server) is left to it as well, so
 * one server serves every sandbox; it starts here, before any app class reads its base URL.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {
    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("standin.server.");
        TicketServer.shared();
    }
}
