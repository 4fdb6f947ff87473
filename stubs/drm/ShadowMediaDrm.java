/*
 * Stand-in for the Widevine DRM device, which Robolectric doesn't have: a shadow of
 * android.media.MediaDrm with only what YYSystem.getWidevineID calls. Its "deviceUniqueId" is made
 * once per stand-in, random as each device has its own. robolectric.properties names it.
 */
package drm;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    public static byte[] deviceUniqueId = new byte[32];

    static {
        new SecureRandom().nextBytes(deviceUniqueId);
    }

    /**
     * The scheme UUID is ignored, so any scheme opens, unlike MediaDrm, which throws
     * UnsupportedSchemeException for a scheme the device lacks.
     */
    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        return "deviceUniqueId".equals(propertyName) ? deviceUniqueId.clone() : null;
    }

    @Implementation
    protected void release() {
    }
}
