// Screenshot requests to the device's secure service app stand-in: the screen (a blank bitmap of
// the display's size) is written as PNG where the SDK then reads it: the SDK's folder under the
// device's /sdcard, or the file and folder the request names.
package stubs.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ScreenshotArea implements SecureArea {

    static final String CAPTURE = SecureDevice.action("SCREEN_CAPTURE");

    @Override
    public String[] actions() {
        return new String[]{CAPTURE};
    }

    @Override
    public void handle(SecureRequest request) {
        Intent in = request.intent;
        boolean named = "true".equals(in.getStringExtra("fromSDK"));
        String folder = named ? String.valueOf(in.getStringExtra("filePath")).replaceFirst("^/sdcard", "") : "/elo/screenshot";
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder),
                named ? in.getStringExtra("fileName") : "ic-screenshot.png");
        DisplayMetrics metrics = request.context.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            request.setResult("" + screen.compress(Bitmap.CompressFormat.PNG, 100, out));
        } catch (IOException e) {
            request.setResult("false");
        }
    }
}
