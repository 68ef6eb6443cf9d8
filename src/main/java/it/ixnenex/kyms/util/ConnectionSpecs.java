package it.ixnenex.kyms.util;

import com.squareup.okhttp.ConnectionSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The connection specs the browser's HTTP client tries: modern TLS, then older TLS for servers
 * that need it, and plain HTTP.
 */
public final class ConnectionSpecs {
    public static final List<ConnectionSpec> SPECS = Collections.unmodifiableList(Arrays.asList(
            ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
}
