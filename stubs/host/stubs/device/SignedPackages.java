// Stand-in for the device's record of how installed apps are signed: on a device every installed
// package has its signing certificate, which Robolectric's package manager leaves out. Asked for
// GET_SIGNATURES, a package without one gets the certificate in signing-cert.der.
// Applied to every run through src/test/resources/robolectric.properties.
package stubs.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackages extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {new Signature(certificate())};
        }
        return info;
    }

    private static byte[] certificate() {
        try (InputStream in = SignedPackages.class.getResourceAsStream("signing-cert.der")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
