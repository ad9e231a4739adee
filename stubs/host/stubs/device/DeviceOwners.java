// Stand-in for the device policy service's answers on the device owner that Robolectric's
// DevicePolicyManager leaves out: the owner of the calling user, and clearing the owner app.
// Applied to every run through src/test/resources/robolectric.properties.
package stubs.device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DeviceOwners extends ShadowDevicePolicyManager {

    @Implementation
    protected ComponentName getDeviceOwnerComponentOnCallingUser() {
        return getDeviceOwnerComponentOnAnyUser();
    }

    /** Only the owner app itself may give up being the device owner. */
    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        ComponentName owner = getDeviceOwnerComponentOnAnyUser();
        if (owner == null || !owner.getPackageName().equals(packageName)) {
            throw new SecurityException(packageName + " is not the device owner");
        }
        setDeviceOwner(null);
        removeActiveAdmin(null);
        removeActiveAdmin(owner);
    }
}
