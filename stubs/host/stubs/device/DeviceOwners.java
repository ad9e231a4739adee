// Stand-in for the device policy service's answers on the device owner that Robolectric's
// DevicePolicyManager leaves out: the owner of the calling user, clearing the owner app, and the
// device's provisioning: a kiosk in the field has this app set up as device owner (an active
// admin) before the app first starts, which Robolectric can only be told after the app is created.
// provision() sets the owner that every device policy manager created after it starts with, until
// provision(null); a run that provisions ends with that.
// Applied to every run through src/test/resources/robolectric.properties.
package stubs.device;

import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DeviceOwners extends ShadowDevicePolicyManager {
    private static ComponentName provisioned;

    /** The device owner the device is provisioned with, before the app starts. */
    public static void provision(ComponentName deviceOwner) {
        provisioned = deviceOwner;
    }

    @Implementation
    @Override
    protected void __constructor__(Context context, IDevicePolicyManager service) {
        super.__constructor__(context, service);
        if (provisioned != null) setDeviceOwner(provisioned);
    }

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
