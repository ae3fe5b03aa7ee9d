package nl.valnoren.igrow.testing;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (found through META-INF/services/org.robolectric.config.AndroidConfigurer).
 * android-all holds stripped, older copies of a few org.apache.http classes (SSLSocketFactory,
 * HttpConnectionParams, ...) and Robolectric's sandbox prefers android-all's copy over the class path.
 * Leaving org.apache.http to the normal class loader makes httpclient/httpcore 4.5's classes win,
 * because httpclient is declared before android-all in pom.xml.
 */
public class HttpClientFirstConfigurer extends AndroidConfigurer {
    public HttpClientFirstConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
