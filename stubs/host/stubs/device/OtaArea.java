// OTA requests to the device's secure service app stand-in. APPLY_OTA: the package on external
// storage (/ota/update.zip, or update.zip in the directory "otapath" names) is installed through
// recovery, that is the device restarts into recovery ("recovery-update"). TRIGGER_OTA: an A/B
// payload (package "otaurl", the payload's "offset" and "size" in it, its properties as "headers")
// is applied as the update engine does, only when it matches its FILE_SIZE and FILE_HASH; then the
// device restarts into the updated slot. The answer is the result of the ordered broadcast.
package stubs.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

class OtaArea implements SecureArea {

    static final String APPLY_OTA = SecureDevice.action("APPLY_OTA");
    static final String TRIGGER_OTA = SecureDevice.action("TRIGGER_OTA");

    @Override
    public String[] actions() {
        return new String[]{APPLY_OTA, TRIGGER_OTA};
    }

    @Override
    public void handle(SecureRequest request) {
        PowerManager power = (PowerManager) request.context.getSystemService(Context.POWER_SERVICE);
        if (APPLY_OTA.equals(request.intent.getAction())) {
            String dir = request.intent.getStringExtra("otapath");
            File updatePackage = dir == null || dir.isEmpty()
                    ? new File(Environment.getExternalStorageDirectory(), "ota/update.zip") : new File(dir, "update.zip");
            if (updatePackage.exists()) power.reboot("recovery-update");
            return;
        }
        String problem = payloadProblem(request.intent);
        if (problem == null) {
            request.setResult("OTA applied, restarting");
            power.reboot(null);
        } else {
            request.setResult("OTA not applied: " + problem);
        }
    }

    /** What keeps the update engine from applying the payload; null when nothing does. */
    private static String payloadProblem(Intent intent) {
        long offset = intent.getLongExtra("offset", -1);
        long size = intent.getLongExtra("size", -1);
        try (RandomAccessFile file = new RandomAccessFile(Uri.parse(intent.getStringExtra("otaurl")).getPath(), "r")) {
            Properties headers = new Properties();
            headers.load(new StringReader(String.join("\n", intent.getStringArrayExtra("headers"))));
            if (offset < 0 || size != Long.parseLong(headers.getProperty("FILE_SIZE", "-1")) || offset + size > file.length()) {
                return "payload size mismatch";
            }
            byte[] payload = new byte[(int) size];
            file.seek(offset);
            file.readFully(payload);
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload));
            return hash.equals(headers.getProperty("FILE_HASH")) ? null : "payload hash mismatch";
        } catch (Exception e) {
            return e.toString();
        }
    }
}
