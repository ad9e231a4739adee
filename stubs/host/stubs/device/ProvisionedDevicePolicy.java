// Stand-in for the device's provisioning: a kiosk in the field has this app set up as device
// owner (an active admin) before the app first starts, which Robolectric's device policy manager
// can only be told after the app is created. provision() sets the owner that every device policy
// manager created after it starts with. Applied through src/test/resources/robolectric.properties.
package stubs.device;

import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ProvisionedDevicePolicy extends ShadowDevicePolicyManager {
    private static ComponentName owner;

    /** The device owner the device is provisioned with, before the app starts. */
    public static void provision(ComponentName deviceOwner) {
        owner = deviceOwner;
    }

    @Implementation
    @Override
    protected void __constructor__(Context context, IDevicePolicyManager service) {
        super.__constructor__(context, service);
        if (owner != null) setDeviceOwner(owner);
    }
}
