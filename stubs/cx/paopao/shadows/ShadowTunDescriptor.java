/*
 * Part of the VPN device stand-in under Robolectric: the TUN descriptor that ShadowVpnBuilder gives
 * hands its number over on detachFd, which Android's own code can't do on the JVM.
 */
package cx.paopao.shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        // Detached, the descriptor no longer owns the number and needs no close.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(descriptor, "mGuard"), "close");
        return getFd();
    }
}
