package com.cybetra.homesdk.otaManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import com.cybetra.homesdk.R;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.consts.Consts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The A/B update that OTA hands over to on Android Q and later. A configuration (JSON with
 * "build-version" and "build-timestamp" in seconds), when given, must describe a build newer than
 * the running one, since the device's update engine applies no older build. The package (http,
 * https or file URL) is fetched to external storage /ota/update.zip; its payload (payload.bin,
 * stored uncompressed: offset and size in the package) and the payload's properties
 * (payload_properties.txt) go to the device's secure service (TRIGGER_OTA), which applies them.
 * The caller's Handler gets OTA's codes, then the service's answer as code 35.
 */
public class OTAUtils extends Consts {

    private static final String ACTION_TRIGGER_OTA = ACTION + "TRIGGER_OTA";

    private final Context context;
    private final String configUrl;
    private final String otaUrl;
    private final Handler handler;

    private OTAUtils(Context context, String configUrl, String otaUrl, Handler handler) {
        this.context = context;
        this.configUrl = configUrl;
        this.otaUrl = otaUrl;
        this.handler = handler;
    }

    /** The update of the package at otaUrl, described by the configuration at configUrl ("" for none). */
    public static OTAUtils getInstance(Context context, String configUrl, String otaUrl, Handler handler) {
        return new OTAUtils(context, configUrl, otaUrl, handler);
    }

    public void startOtaService() {
        new ApplyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Checks, fetches and reads the package in the background; hands it over on the main thread. */
    private class ApplyTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            try {
                if (!configUrl.isEmpty() && !isNewerBuild()) {
                    return null;
                }
            } catch (Exception e) {
                PrintLog.e("OTAUtils config: " + e);
                sendMessage(handler, OTA.OTA_CHECK_STATUS_GENERIC_ERROR, "OTA config error: " + e.getMessage());
                return null;
            }
            File updatePackage;
            try {
                updatePackage = fetchPackage();
            } catch (Exception e) {
                PrintLog.e("OTAUtils download: " + e);
                sendMessage(handler, OTA.OTA_DOWNLOAD_REMOTE_FILE_ERROR, "Failed to download OTA: " + e.getMessage());
                return null;
            }
            try {
                long[] payload = storedEntry(updatePackage, "payload.bin");
                String properties = entryText(updatePackage, "payload_properties.txt");
                if (payload == null || properties == null) {
                    sendMessage(handler, OTA.OTA_VERIFY_FILE_ERROR, "No A/B payload in the OTA package: " + otaUrl);
                    return null;
                }
                Intent intent = getEloIntentWithFlag(context, tokenMagic(), ACTION_TRIGGER_OTA);
                intent.putExtra("otaurl", Uri.fromFile(updatePackage).toString());
                intent.putExtra("offset", payload[0]);
                intent.putExtra("size", payload[1]);
                intent.putExtra("headers", properties.trim().split("\\s*\n\\s*"));
                return intent;
            } catch (Exception e) {
                PrintLog.e("OTAUtils package: " + e);
                sendMessage(handler, OTA.OTA_VERIFY_FILE_ERROR, "OTA package error: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            if (intent == null) {
                return;
            }
            sendMessage(handler, OTA.OTA_APPLY_IN_PROGRESS, "OTA is applying. Please wait...");
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", orderedBroadCastReceiver(handler), null, Activity.RESULT_OK, null, null);
        }
    }

    /** Reports how the configured build compares with the running one; true when it is newer. */
    private boolean isNewerBuild() throws Exception {
        HttpURLConnection connection = open(configUrl);
        JSONObject config;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(in, text, 0);
            config = new JSONObject(text.toString("UTF-8"));
        }
        long remoteBuildUTC = Long.parseLong(config.getString("build-timestamp")) * 1000L;
        if (remoteBuildUTC > Build.TIME) {
            sendMessage(handler, OTA.OTA_CHECK_STATUS_NEW, "New OTA Available " + config.optString("build-version"));
            return true;
        } else if (remoteBuildUTC == Build.TIME) {
            sendMessage(handler, OTA.OTA_CHECK_STATUS_SAME, "Device is up to Date");
        } else {
            sendMessage(handler, OTA.OTA_CHECK_STATUS_OLD, "No New OTA available");
        }
        return false;
    }

    /** The package: a file URL as it is, else downloaded (with its percentage) to /ota/update.zip. */
    private File fetchPackage() throws IOException {
        if (otaUrl.startsWith("file://")) {
            return new File(Uri.parse(otaUrl).getPath());
        }
        File updatePackage = new File(Environment.getExternalStorageDirectory(), "ota/update.zip");
        updatePackage.getParentFile().mkdirs();
        HttpURLConnection connection = open(otaUrl);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(updatePackage)) {
            copy(in, out, connection.getContentLengthLong());
        }
        sendMessage(handler, OTA.OTA_DOWNLOAD_REMOTE_FILE_SUCCESS, "Downloaded OTA file successfully");
        return updatePackage;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Http request failed: response code: " + responseCode + " url: " + url);
        }
        return connection;
    }

    /** Copies the stream; with a known total, each higher percentage goes to the handler. */
    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int percentage = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            done += count;
            if (total > 0 && done * 100 / total > percentage) {
                percentage = (int) (done * 100 / total);
                sendMessage(handler, OTA.OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE, "" + percentage);
            }
        }
    }

    /**
     * Where the data of an uncompressed entry lies in the zip, {offset, size}, from the zip's
     * central directory and the entry's local header; null when there is no such entry.
     */
    private static long[] storedEntry(File zip, String name) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            int tailLength = (int) Math.min(file.length(), 22 + 65535);
            ByteBuffer tail = read(file, file.length() - tailLength, tailLength);
            int end = tailLength - 22;
            while (end >= 0 && tail.getInt(end) != 0x06054b50) {
                end--;
            }
            if (end < 0) {
                throw new IOException("not a zip file");
            }
            ByteBuffer dir = read(file, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int p = 0; p + 46 <= dir.limit(); ) {
                int nameLength = dir.getShort(p + 28) & 0xffff;
                String entry = new String(dir.array(), p + 46, nameLength, StandardCharsets.UTF_8);
                if (entry.equals(name) && dir.getShort(p + 10) == ZipEntry.STORED) {
                    long header = dir.getInt(p + 42) & 0xffffffffL;
                    ByteBuffer local = read(file, header, 30);
                    return new long[]{header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff),
                            dir.getInt(p + 20) & 0xffffffffL};
                }
                p += 46 + nameLength + (dir.getShort(p + 30) & 0xffff) + (dir.getShort(p + 32) & 0xffff);
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(position);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private String entryText(File zip, String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = zipFile.getInputStream(entry)) {
                copy(in, text, 0);
            }
            return text.toString("UTF-8");
        }
    }

    /** The requests of the SDK that carry no user token show the device service TOKEN_MAGIC. */
    private String tokenMagic() throws IOException {
        boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));
        String propFileName = isPolaris ? AccountManager.instance.getSelectedServerFromSettings(context)
                : context.getResources().getString(R.string.properties);
        Properties sdkProp = new Properties();
        try (InputStream in = context.getAssets().open(propFileName)) {
            sdkProp.load(in);
        }
        return sdkProp.getProperty("TOKEN_MAGIC");
    }
}
