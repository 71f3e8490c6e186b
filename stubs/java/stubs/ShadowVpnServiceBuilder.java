package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the OS tunnel device: a Robolectric shadow of VpnService.Builder that records what
 * the builder was given and, on establish(), keeps it as the last tunnel and returns a descriptor
 * of a scratch file in its place, whose detachFd() gives its number.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What one builder was given. */
    public static class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<Integer> families = new ArrayList<>();
        public int mtu;
        public String session;
    }

    private static Tunnel lastEstablished;

    @RealObject VpnService.Builder realBuilder;
    private final Tunnel tunnel = new Tunnel();

    /** The tunnel of the last establish(), or null. */
    public static Tunnel getLastEstablished() {
        return lastEstablished;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tunnel.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tunnel.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        tunnel.families.add(family);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tunnel.session = session;
        return realBuilder;
    }

    /** As the real one, a package that is not installed cannot be allowed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        tunnel.allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastEstablished = tunnel;
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        ParcelFileDescriptor file = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        // The JVM's FileDescriptor cannot be detached as Android's can: the number is handed over
        // and the scratch file closed, as nothing reads the tunnel here.
        return new ParcelFileDescriptor(file) {
            @Override
            public int detachFd() {
                int fd = file.getFd();
                try {
                    close();
                } catch (IOException ignored) {
                    // The number is handed over all the same.
                }
                return fd;
            }
        };
    }
}
