// Stand-in for the device's recovery system checking an OTA package (RecoverySystem.verifyPackage,
// whose own check needs the device's libraries): every file in the package must be signed with
// the device's OTA certificate (ota-cert.der, as the device's otacerts), checked as the package
// is read, with the progress to the listener. Applied with @Config(shadows = ...) in the tests.
package stubs.device;

import android.os.RecoverySystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class Recovery {

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        if (!packageFile.exists()) {
            throw new FileNotFoundException(packageFile + " (No such file or directory)");
        }
        Certificate trusted;
        try (InputStream in = Recovery.class.getResourceAsStream("ota-cert.der")) {
            trusted = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        if (listener != null) listener.onProgress(0);
        long total = packageFile.length();
        long done = 0;
        try (JarFile jar = new JarFile(packageFile, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().matches("META-INF/[^/]*\\.(MF|SF|RSA|DSA|EC)")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || !signers[0].getSignerCertPath().getCertificates().get(0).equals(trusted)) {
                    throw new SignatureException("signature verification failed: " + entry.getName());
                }
                done += entry.getCompressedSize();
                if (listener != null) listener.onProgress((int) Math.min(99, done * 100 / total));
            }
        } catch (SecurityException e) {
            throw new SignatureException(e.getMessage());
        }
        if (listener != null) listener.onProgress(100);
    }
}
