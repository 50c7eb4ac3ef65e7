package vendorcloud;

import java.io.IOException;

/**
 * One cloud stand-in per test sandbox; each use points SFAuthManager's server (-Dsf.auth.ip) at it.
 */
public final class TestCloud {
    private static VendorCloudServer server;
    private static String url;

    public static synchronized VendorCloudServer server() {
        if (server == null) {
            try {
                server = new VendorCloudServer();
                url = server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("sf.auth.ip", url);
        return server;
    }

    public static String url() {
        server();
        return url;
    }
}
