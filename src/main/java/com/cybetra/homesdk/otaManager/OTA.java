package com.cybetra.homesdk.otaManager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.BuildPropParser;
import com.cybetra.homesdk.R;
import com.cybetra.homesdk.SessionManager;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.accountManager.TokenListener;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.common.Utility;
import com.cybetra.homesdk.infoManager.Info;
import com.cybetra.homesdk.rest.CallBackListener;
import com.cybetra.homesdk.rest.HttpGetRequest;
import com.cybetra.homesdk.rest.VerifyHttpURL;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Singleton reached through the static instance field; the constructor is private, so callers
 * outside the class cannot create another one. Many helpers used here without a definition in this
 * class, such as verifyToken, sendMessage, isPolaris, isQPerf, getUserInfo and the platform
 * checks, come from the AccountManager superclass.
 */
public class OTA extends AccountManager {

    /**
     * Result codes passed as the second argument of sendMessage so the caller's Handler can tell
     * outcomes apart; every event sends one code together with a text. Some failure paths below
     * send the bare number 35 instead of a named constant, so a Handler has to treat that value as
     * a generic failure too. DEVICE_NOT_SUPPORT_GMS is sent only by the attestation check inside
     * verifyOTA.
     */
    public static final int OTA_VERSION_RESPONSE_AVAILABLE = 68;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_SUCCESS = 1;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_ERROR = 2;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE = 3;
    public static final int OTA_DOWNLOAD_LOCAL_FILE_SUCCESS = 4;
    public static final int OTA_DOWNLOAD_LOCAL_FILE_ERROR = 5;
    public static final int OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE = 6;
    public static final int OTA_DOWNLOAD_GENERIC_ERROR = 7;
    public static final int OTA_VERIFY_SIGN_SUCCESS = 10;
    public static final int OTA_VERIFY_SIGN_ERROR = 11;
    public static final int OTA_VERIFY_SIGN_PERCENTAGE = 12;
    public static final int OTA_VERIFY_FILE_ERROR = 13;
    public static final int OTA_CHECK_STATUS_OLD = 20;
    public static final int OTA_CHECK_STATUS_NEW = 21;
    public static final int OTA_CHECK_STATUS_SAME = 22;
    public static final int OTA_CHECK_STATUS_GENERIC_ERROR = 23;
    public static final int OTA_APPLY_FILE_ERROR = 30;
    public static final int OTA_APPLY_IN_PROGRESS = 31;
    public static final int OTA_DOWNLOAD_REMOTE_FILE_ALREADY_DOWNLOADED = 32;
    public static final int OTA_DIRECTORY_CLEARED = 33;
    public static final int OTA_EXISTING_ZIPFILE_READ_ERROR = 34;
    public static final int DEVICE_NOT_SUPPORT_GMS = 701;

    
    /**
     * Log tag used with android.util.Log; most other logging goes through PrintLog, which does not
     * take this tag.
     */
    private static final String TAG = "OTA API";

    /**
     * Action of the ordered broadcast sent by applyEloOTA. It is built by appending to the ACTION
     * prefix inherited from AccountManager.
     */
    private static final String ACTION_APPLY_OTA = ACTION + "APPLY_OTA";

    /**
     * Base host read from the HOST property by setPropDetails. The serial-number based queries
     * append their own paths to it, so it must be loaded before those run. It is an instance field
     * while the URLs below are static.
     */
    private String DEFAULT_OTA_URL;
    /**
     * Status URLs, one per platform variant. getDefaultStatusUrl picks one by AndroidVersion. They
     * start empty, but setPropDetails assigns getProperty results straight to them, so after a
     * load any key that is missing from the file becomes null rather than "".
     */
    private static String DEFAULT_STATUS_URL = "";
    private static String DEFAULT_STATUS_URL_ISER_1 = "";
    private static String DEFAULT_STATUS_URL_ISER_3 = "";
    private static String DEFAULT_STATUS_URL_ISER_3_AOSP = "";
    private static String DEFAULT_STATUS_URL_ISER_4 = "";
    private static String DEFAULT_STATUS_URL_ISER_4_AOSP = "";
    private static String DEFAULT_STATUS_URL_ISER_4_VAL = "";
    private static String DEFAULT_STATUS_URL_ISER_4_AOSP_VAL = "";

    /**
     * Prefixes to which a version string and a fixed package or config file name are appended by
     * getCustomOtaZipUrl and getCustomOtaConfigUrl. They therefore need whatever trailing
     * separator the server layout expects.
     */
    private static String CUSTOM_OTA_ZIP_URL = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_1 = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_3 = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_3_AOSP = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_4 = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_4_AOSP = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_4_VAL = "";
    private static String CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL = "";

    /**
     * Complete package URLs for the default case, where no URL, version or local file is given.
     * getDefaultOtaZipUrl selects one with the same AndroidVersion mapping that
     * getDefaultStatusUrl uses.
     */
    private static String DEFAULT_OTA_ZIP_URL = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_1 = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_3 = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_3_AOSP = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_4 = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_4_AOSP = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_4_VAL = "";
    private static String DEFAULT_OTA_ZIP_URL_ISER_4_AOSP_VAL = "";

    /**
     * Format templates for the version list request. formatOtaAvailableVersionUrl fills them with
     * String.format, passing userId first and orgId second, so each template needs two
     * placeholders in that order.
     */
    private static String OTA_AVAILABLE_VERSION_URL = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_1 = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_3 = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_3_AOSP = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_4 = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_4_VAL = "";
    private static String OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP_VAL = "";

    /**
     * Name of the downloaded package file. It is also the title given to the DownloadManager
     * request, and getInProgressDownloadID and removeContentFromDownloadQueue find queue entries
     * by comparing titles with it. Renaming it would leave earlier downloads unmatched.
     */
    private String OTA_FILE_NAME = "update.zip";

    /**
     * Created eagerly when the class loads. It is reassigned only by clone.
     */
    public static OTA instance = new OTA();

    /**
     * Written on the local-copy thread and read by the caller after join(). It is cleared at the
     * start of each local-path call, so no value carries over between calls.
     */
    private volatile boolean success = true;

    /**
     * Private so that OTA.instance stays the way callers reach this class.
     */
    private OTA() {
    }

    /**
     * Besides returning the copy, this stores it in the static instance field. Any later caller
     * that reads OTA.instance then gets the copy and not the object that was cloned.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        instance = (OTA) super.clone();
        return instance;
    }

    /**
     * @param context     Application context, since it is a non static method, the context will be used .
     * @param accessToken Access token used to authorize the call.
     *                    **** use the method getAccessToken() which it will provide the correct token. ****
     * @param otaURL      Url where the OTA file is located. <br/>
     * @param uri         Uri of the file. Use ACTION_GET_CONTENT intent in order to get the Uri of the choose file (.zip). <br/>
     * @param otaVersion  OTA version you want to update to.<br/>
     * @param handler     Handler where the response will be handled.<br/>
     *                    <br/>
     *                    startDownloadUpgradePackage() -  This method will perform operations to download OTA file to local memory.<br/>
     *                    The url is used if given, otherwise the version, the local file uri or the default url. <br/>
     *                    <br/>
     *                    Check handler message Codes: <br/>
     *                    OTA_DOWNLOAD_REMOTE_FILE_SUCCESS,<br/>
     *                    OTA_DOWNLOAD_REMOTE_FILE_ERROR,<br/>
     *                    OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE,<br/>
     *                    OTA_DOWNLOAD_GENERIC_ERROR <br/>
     */
    public void startDownloadUpgradePackage(Context context, String accessToken, String otaURL, Uri uri, String otaVersion, Handler handler) {
        // Has to run before prepareDownloadOTA, since every URL getter used on that path reads the
        // fields it loads.
        setPropDetails(context);
        PrintLog.v("startDownloadUpgradePackage");
        // This listener only overrides onSuccess, so the download logic runs only after the token
        // has been accepted. What the caller sees on a rejected token depends on verifyToken.
        this.verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String msg) {
                prepareDownloadOTA(context, accessToken, otaURL, uri, otaVersion, handler);
            }
        });
    }

    /**
     * Derives the URL of the JSON config that sits next to a package. It cuts the package URL at
     * its last '/' and appends a config file name, choosing the AOSP name when the URL contains
     * "+ap" or "+av" and the GMS name when it contains "+p" or "+v". For example
     * ".../4.0.1+ap/pkg.zip" becomes ".../4.0.1+ap/" followed by the AOSP config name. "+p" is not
     * a substring of "+ap", so the two markers do not overlap. A URL without any marker yields "".
     */
    private String getConfigUrlFromOtaUrl(String url, final Handler handler){
        String configUrl = "";
        // An empty input reports code 35 and returns "". downloadApplyOTA only calls this with a
        // non-empty URL, so on that path this branch is not reached.
        if (url.isEmpty()) {
            sendMessage(handler, 35,"OTA URL is empty");
            return "";
        }
        if(url.contains("+p") || url.contains("+ap")){
            configUrl = url.substring(0, url.lastIndexOf("/"));
            if(url.contains("+ap")) {
                Log.d(TAG, "User provided URL for 4.0 perf AOSP");
                configUrl = configUrl + "/elo-aosp-ota-config.json";
                Log.d(TAG, configUrl);
            }
            else{
                Log.d(TAG, "User provided URL for 4.0 perf GMS");
                configUrl = configUrl + "/elo-ota-config.json";
                Log.d(TAG, configUrl);
            }
        }
        // Runs after the perf block. If a URL carries both a perf and a val marker, this second
        // assignment wins.
        if(url.contains("+v") || url.contains("+av")) {
            configUrl = url.substring(0, url.lastIndexOf("/"));
            if(url.contains("+av")) {
                Log.d(TAG, "User provided URL for 4.0 val AOSP");
                configUrl = configUrl + "/elo-aosp-ota-config.json";
                Log.d(TAG, configUrl);
            }
            else {
                Log.d(TAG, "User provided URL for 4.0 val GMS");
                configUrl = configUrl + "/elo-ota-config.json";
                Log.d(TAG, configUrl);
            }
        }
        return configUrl;
    }


    /**
     * Chooses the package source in a fixed priority: an explicit URL, then a version string, then
     * a local file path, then the platform default. Every successful path ends in
     * OTAUtils.getInstance(context, configUrl, packageUrl, handler).startOtaService(); every
     * failing path sends a code instead. All three string arguments are dereferenced with isEmpty,
     * so callers must pass "" rather than null for a source they do not use.
     */
    private void downloadApplyOTA(final Context context, final String token, final String otaURL, final String otaPath, final String otaVersion, final Handler handler) {
        if (!otaURL.isEmpty()) {
            PrintLog.d("Using user provided OTA url");
            // Two checks in sequence: the package URL is verified first, and only then the config
            // URL derived from it. OTAUtils is started only after both have passed.
            this.verifyURL(context, otaURL, handler, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    final String configUrl = getConfigUrlFromOtaUrl(otaURL, handler);
                    // No marker in the URL gives an empty config URL. The flow then stops here
                    // without sending anything to the handler, because getConfigUrlFromOtaUrl
                    // reports only an empty input.
                    if(configUrl.isEmpty())
                        return;
                    OTA.this.verifyURL(context, configUrl, handler, new CallBackListener() {
                        @Override
                        public void onSuccess(String response) {
                            OTAUtils otaUtils = OTAUtils.getInstance(context, configUrl, otaURL, handler);
                            otaUtils.startOtaService();
                        }

                        @Override
                        public void onFailure(String errorResponse) {
                            PrintLog.e("OTA url is not valid");
                            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR,"Config url is not valid");
                        }
                    });
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.e("OTA url is not valid");
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR,"OTA url is not valid");
                }
            });
        } else if (!otaVersion.isEmpty()) {

            // In this branch the version string is turned into server paths built from the
            // CUSTOM_OTA_ZIP_URL prefixes, with no server query.
            if(!isPolaris(context)) {

                PrintLog.d("Polaris :downloadApplyOTA : Not Polaris" + otaVersion);

                final String otaUrl = getCustomOtaZipUrl(otaVersion);
                // getCustomOtaConfigUrl returns a value only when isQPerf or isQVal holds. On
                // other platforms configUrl is "", and "" is what gets verified below.
                final String configUrl = getCustomOtaConfigUrl(otaVersion);

                this.verifyURL(context, configUrl, handler, new CallBackListener() {

                    @Override
                    public void onSuccess(String response) {
                        OTAUtils otaUtils = OTAUtils.getInstance(context, configUrl, otaUrl, handler);
                        otaUtils.startOtaService();
                    }

                    @Override
                    public void onFailure(String errorResponse) {
                        PrintLog.d("Polaris :downloadApplyOTA : OTA URL is not valid");
                        sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                    }
                });

            }else {

                // From Android Q on, the serial number is obtained from another component through
                // an ordered broadcast. Earlier releases read Build.SERIAL directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    // The same properties file choice that setPropDetails makes. It is needed here
                    // because TOKEN_MAGIC from that file goes into the serial request as an extra.
                    boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));

                    String propFileName;
                    if (isPolaris) {
                        propFileName = AccountManager.instance.getSelectedServerFromSettings(context);
                    } else {
                        propFileName = context.getResources().getString(R.string.properties);
                    }
                    final Properties sdkProp = this.loadProperties(context, propFileName);
                    Intent serialIntent = new Intent();
                    serialIntent.setAction(Info.ACTION_GET_SERIAL_NO);
                    serialIntent.putExtra("TOKEN", sdkProp.getProperty("TOKEN_MAGIC"));
                    final String packageName = context.getPackageName();
                    serialIntent.putExtra("SDK_PACKAGE_NAME", packageName);
                    // The receiver given to sendOrderedBroadcast runs after all other receivers,
                    // and getResultData returns what they set. The broadcast requires the named
                    // permission, so only receivers holding it see the request. If no receiver
                    // supplies a value, the serial is null and getDefaultOTAForPolaris reports the
                    // missing serial.
                    context.sendOrderedBroadcast(serialIntent, "elo.permission.ELO_SECURE", new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String serialNo = this.getResultData();
                            getDefaultOTAForPolaris(context, token, serialNo, otaVersion, handler);
                        }
                    }, null, Activity.RESULT_OK, null, null);
                } else {
                    startDownloadUpgradePackageForPolaris(context, token, android.os.Build.SERIAL,  otaVersion, handler);
                }
            }
        } else if (!otaPath.isEmpty()) {
            Log.i(TAG, "downloading local file");
            sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE, "Downloading local file ...");

            try {
                // The copy runs on its own thread, but join() below blocks the caller until it
                // finishes. That is why success can be read right after it. Each call starts
                // from failure, so nothing is carried over from an earlier call.
                success = false;
                // Anonymous thread that does the copy. Its outcome is handed back only through the
                // success field and handler messages.
                Thread copyThread = new Thread() {
                    @Override
                    public void run() {
                        FileChannel source = null;
                        FileChannel destination = null;
                        long bytes = 0;
                        try {
                            File file = new File(otaPath);
                            if (!file.exists()) {
                                sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "File does not exist");
                                // success is set only by a package already in place, or by the
                                // finally block when any bytes were copied.
                                success = false;
                            } else {
                                // Nothing to copy if the file is already at '/storage/self/primary/ota.zip'
                                if (otaPath.equals("/storage/self/primary/ota.zip") && new File(otaPath).exists()) {
                                    Log.d(TAG, "File exists at expected location");
                                    sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE, "File exists at expected location");
                                    success = true;
                                } else {
                                    // Opening the destination with FileOutputStream truncates any
                                    // earlier copy, so a shorter new package does not keep
                                    // trailing bytes from an older one.
                                    source = new FileInputStream(new File(otaPath)).getChannel();
                                    destination = new FileOutputStream(new File("/storage/self/primary/ota.zip")).getChannel();
                                    // transferFrom copies from position 0 up to source.size()
                                    // bytes and returns the count written. A zero-byte source
                                    // leaves the count at 0, so success is not set.
                                    bytes = destination.transferFrom(source, 0, source.size()); //Return the number of bytes transferred
                                    if (bytes == 0)
                                        sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "Local file is empty");
                                }
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            success = false;
                            sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "Error Downloading Local File");
                        } finally {
                            try {
                                if (source != null) {
                                    source.close();
                                }
                                if (destination != null) {
                                    destination.close();
                                }
                                // A copy that moved any bytes is counted as success even if
                                // closing a channel threw afterwards, because the flag is set
                                // after both close calls and the catch only prints.
                                if (bytes != 0)
                                    success = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                copyThread.start();
                copyThread.join();

                if (success) {
                    sendMessage(handler, OTA_DOWNLOAD_LOCAL_FILE_SUCCESS, "Successfully downloaded local File");
                    // The config URL is "" on this path, unlike the remote paths, which always
                    // give OTAUtils a config URL.
                    OTAUtils otaUtils = OTAUtils.getInstance(context, "", "file:///storage/self/primary/ota.zip", handler);
                    otaUtils.startOtaService();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The default case: check the platform's status URL, then start OTAUtils with that
            // status URL and the platform's default package URL.
            PrintLog.d("Using the default OTA url");

            if(!isPolaris(context)) {
                String statusUrl = getDefaultStatusUrl();

                verifyURL(context, statusUrl, handler, new CallBackListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Both getters are read again inside the callback. A setPropDetails call
                        // from another entry point in the meantime would change the URLs used
                        // here.
                        OTAUtils otaUtils = OTAUtils.getInstance(context, getDefaultStatusUrl(), getDefaultOtaZipUrl(), handler);
                        otaUtils.startOtaService();
                    }

                    @Override
                    public void onFailure(String errorResponse) {
                        PrintLog.e("OTA url is not valid");
                        sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                    }
                });
            }else {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    // Same serial lookup as in the version branch. otaVersion is known to be empty
                    // here, so an empty version goes into the query.
                    boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));

                    String propFileName;
                    if (isPolaris) {
                        propFileName = AccountManager.instance.getSelectedServerFromSettings(context);
                    } else {
                        propFileName = context.getResources().getString(R.string.properties);
                    }
                    final Properties sdkProp = this.loadProperties(context, propFileName);
                    Intent serialIntent = new Intent();
                    serialIntent.setAction(Info.ACTION_GET_SERIAL_NO);
                    serialIntent.putExtra("TOKEN", sdkProp.getProperty("TOKEN_MAGIC"));
                    final String packageName = context.getPackageName();
                    serialIntent.putExtra("SDK_PACKAGE_NAME", packageName);
                    context.sendOrderedBroadcast(serialIntent, "elo.permission.ELO_SECURE", new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String serialNo = this.getResultData();
                            getDefaultOTAForPolaris(context, token, serialNo, otaVersion, handler);
                        }
                    }, null, Activity.RESULT_OK, null, null);
                } else {
                    // Before Android Q this branch downloads through DownloadManager, unlike the Q
                    // and later branch above, which goes through OTAUtils.
                    startDownloadUpgradePackageForPolaris(context, token, android.os.Build.SERIAL,  otaVersion, handler);
                }
            }
        }
    }

    /**
     * Asks the update server which package to use for this device. The query joins the model
     * label, the requested version, the serial and a fixed vendor value to DEFAULT_OTA_URL, then
     * reads result.ota.build and result.ota.download from the JSON reply. For example, model L,
     * version 1.2 and serial S give BASE_URL + "?model=L&version=1.2&serial=S&vendor=" + the
     * vendor. After the build URL passes verification, the download URL is queued through
     * startDownloadPackageUpgrade.
     */
    private void startDownloadUpgradePackageForPolaris(final Context context, final String token, String serialNo,
                                                       final String otaVersion, final Handler handler) {
        // An empty or null serial stops the call before any network work and sends a message read
        // from string resources.
        if (TextUtils.isEmpty(serialNo)) {
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }
        PrintLog.d("Polaris : startDownloadUpgradePackageForPolaris");
        AndroidVersion androidVersion = getAndroidVersion();
        String model = androidVersion.getLabel();
        String vendor = "elo";

        String BASE_URL = DEFAULT_OTA_URL + "/devices/ota-updates";
        String URL = BASE_URL +"?model=" + model + "&version=" + otaVersion + "&serial=" + serialNo + "&vendor=" + vendor;

        new HttpGetRequest(URL, token, new CallBackListener() {
            @Override
            public void onSuccess(String response) {
                PrintLog.d("response >> " + response);
                if(response != null) {
                    // getOtaBuildUrl returns "" when the reply lacks the expected JSON. That empty
                    // value is what verifyURL then checks.
                    String OtaBuildUrl = getOtaBuildUrl(response, "build");
                    String downloadUrl = getOtaBuildUrl(response, "download");

                    // The inner callback parses the same reply again and verifies the same build
                    // URL a second time. Only the second successful verification starts the
                    // download.
                    verifyURL(context, OtaBuildUrl, handler, new CallBackListener() {
                        @Override
                        public void onSuccess(String verifiedUrl) {

                            PrintLog.d("response >> " + response);
                            if(response != null) {
                                final String OtaBuildUrl = getOtaBuildUrl(response, "build");
                                final String downloadUrl = getOtaBuildUrl(response, "download");

                                verifyURL(context, OtaBuildUrl, handler, new CallBackListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        // downloadUrl is the path that is fetched. The parsed
                                        // build URL is used only when downloadUrl is not http or
                                        // https, in which case startDownloadPackageUpgrade treats
                                        // it as a content Uri and copies from it.
                                        startDownloadPackageUpgrade(context, downloadUrl, Uri.parse(OtaBuildUrl), handler);
                                    }

                                    @Override
                                    public void onFailure(String errorResponse) {
                                        PrintLog.e("OTA url is not valid");
                                        sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                                    }
                                });
                            } else {
                                sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get Default OTA url. No data sent by server:" + response);
                            }
                        }

                        @Override
                        public void onFailure(String errorResponse) {
                            PrintLog.e("OTA url is not valid");
                            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                        }
                    });
                } else {
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get Default OTA url. No data sent by server:" + response);
                }
            }

            @Override
            public void onFailure(String errorResponse) {
                PrintLog.e("getAvailableVersion >> " + errorResponse);
                // Server errors are passed through unchanged under the unnamed code 35.
                sendMessage(handler, 35, errorResponse);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Same server query as startDownloadUpgradePackageForPolaris. Here the reply is not downloaded
     * through DownloadManager: the build URL becomes the config URL and the download URL becomes
     * the package URL for OTAUtils.
     */
    private void getDefaultOTAForPolaris(final Context context, final String token, String serialNo,
                                          String otaVersion, final Handler handler) {
        PrintLog.d("Polaris : getDefaultOTAForPolaris");
        if (TextUtils.isEmpty(serialNo)) {
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }
        AndroidVersion androidVersion = getAndroidVersion();
        String model = androidVersion.getLabel();
        String vendor = "elo";

        String BASE_URL = DEFAULT_OTA_URL + "/devices/ota-updates";
        String URL = BASE_URL +"?model=" + model + "&version=" + otaVersion + "&serial=" + serialNo + "&vendor=" + vendor;

        new HttpGetRequest(URL, token, new CallBackListener() {
            @Override
            public void onSuccess(String response) {
                PrintLog.d("response >> " + response);
                if(response != null) {
                    final String OtaBuildUrl = getOtaBuildUrl(response, "build");
                    final String downloadUrl = getOtaBuildUrl(response, "download");

                    verifyURL(context, OtaBuildUrl, handler, new CallBackListener() {
                        @Override
                        public void onSuccess(String response) {
                            OTAUtils otaUtils = OTAUtils.getInstance(context, OtaBuildUrl, downloadUrl, handler);
                            otaUtils.startOtaService();
                        }

                        @Override
                        public void onFailure(String errorResponse) {
                            PrintLog.e("OTA url is not valid");
                            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                        }
                    });
                } else {
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get Default OTA url. No data sent by server:" + response);
                }
            }

            @Override
            public void onFailure(String errorResponse) {
                PrintLog.e("getAvailableVersion >> " + errorResponse);
                sendMessage(handler, 35, errorResponse);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads result.ota.<key> from a JSON reply. A from value of "build", in any letter case,
     * selects the build field, and any other value selects download. A parse error or a missing
     * object or field is printed and turned into "".
     */
    private String getOtaBuildUrl(String response, String from){
        try {
            final JSONObject defaultOTAJsonObj = new JSONObject(response);
            JSONObject result = defaultOTAJsonObj.getJSONObject("result");
            JSONObject ota = result.getJSONObject("ota");
            if(from.equalsIgnoreCase("build")){
                return ota.getString("build");
            }else{
                return ota.getString("download");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param context     Application context, since it is a non static method, the context will be used .
     * @param accessToken Access token used to authorize the call.
     *                    **** use the method getAccessToken() which it will provide the correct token. ****
     * @param otaURL      Url where the OTA file is located. <br/>
     * @param otaPath     Path of a local OTA file (.zip). <br/>
     * @param otaVersion  OTA version to download and apply. <br/>
     * @param handler     Handler where the response will be handled.<br/>
     *                    <br/>
     *                    downloadApplyABOTA() - Downloads and applies the OTA from the given url, version or local path,
     *                    falling back to the default OTA url when none is given. <br/>
     */
    public void downloadApplyABOTA(final Context context, final String accessToken, final String otaURL, final String otaPath, final String otaVersion, final Handler handler) {
        // Loads the URL fields before the token check so downloadApplyOTA sees this call's
        // configuration.
        setPropDetails(context);
        PrintLog.v("startDownloadUpgradePackage");
        this.verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String msg) {

                // Runs on whatever thread verifyToken uses to call back. The local-path branch of
                // downloadApplyOTA blocks that thread until its copy finishes.
                downloadApplyOTA(context, accessToken, otaURL, otaPath, otaVersion, handler);
            }
        });
    }

    /**
     * The DownloadManager counterpart of downloadApplyOTA, with the same source priority: an
     * explicit URL, then a version, then a content Uri, then the platform default. Every path ends
     * in startDownloadPackageUpgrade, which downloads or copies into the /ota directory on
     * external storage. url and versions must be non-null.
     */
    private void prepareDownloadOTA(final Context context, final String token, final String url, Uri uri, final String versions, final Handler handler) {
        if (!url.isEmpty()) {
            PrintLog.d("Using user provided OTA url");
            startDownloadPackageUpgrade(context, url, uri, handler);
        } else if (!versions.isEmpty()) {

            PrintLog.d("update user provided otaVersion" + versions);

            if (!isPolaris(context)) {
                // Unlike the config URL getter, getCustomOtaZipUrl produces a URL on every
                // platform, so non-Q devices can use this branch.
                final String uriPath = getCustomOtaZipUrl(versions);
                startDownloadPackageUpgrade(context, uriPath, uri, handler);
            }else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));

                    String propFileName;
                    if (isPolaris) {
                        propFileName = AccountManager.instance.getSelectedServerFromSettings(context);
                    } else {
                        propFileName = context.getResources().getString(R.string.properties);
                    }
                    final Properties sdkProp = this.loadProperties(context, propFileName);
                    Intent serialIntent = new Intent();
                    serialIntent.setAction(Info.ACTION_GET_SERIAL_NO);
                    serialIntent.putExtra("TOKEN", sdkProp.getProperty("TOKEN_MAGIC"));
                    final String packageName = context.getPackageName();
                    serialIntent.putExtra("SDK_PACKAGE_NAME", packageName);
                    context.sendOrderedBroadcast(serialIntent, "elo.permission.ELO_SECURE", new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String serialNo = this.getResultData();
                            // The requested version goes into the server query. The server reply
                            // decides which file is downloaded.
                            startDownloadUpgradePackageForPolaris(context, token, serialNo, versions, handler);
                        }
                    }, null, Activity.RESULT_OK, null, null);
                } else {
                    startDownloadUpgradePackageForPolaris(context, token, android.os.Build.SERIAL, versions, handler);
                }
            }

        } else if (uri != null) {
            Log.i(TAG, "downloading local file");
            // url is "" here, so startDownloadPackageUpgrade skips the http branch and copies the
            // content Uri through copyLocalFile.
            startDownloadPackageUpgrade(context, url, uri, handler);
        } else {
            PrintLog.d("Using the default OTA url");

            if (!isPolaris(context)) {
                String statusUrl = getDefaultStatusUrl();
                verifyURL(context, statusUrl, handler, new CallBackListener() {
                    @Override
                    public void onSuccess(String url) {
                        // checkOTAUrlStatus calls onSuccess only when the published build time is
                        // newer than this device's build time, so the default package is
                        // downloaded only in that case. When it is not newer, the handler has
                        // already received OTA_CHECK_STATUS_SAME or OTA_CHECK_STATUS_OLD from
                        // validateParseResponse, and onFailure only logs.
                        checkOTAUrlStatus(context, statusUrl, handler, new CallBackListener() {
                            @Override
                            public void onSuccess(String newPath) {
                                PrintLog.d("prepareDownloadOTA >> selecting OTA URL");
                                String otaFileUrl = getDefaultOtaZipUrl();
                                startDownloadPackageUpgrade(context, otaFileUrl, null, handler);
                            }

                            @Override
                            public void onFailure(String errorResponse) {
                                PrintLog.d("prepareDownloadOTA >>" + errorResponse);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorResponse) {
                        PrintLog.e("OTA url is not valid");
                        sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                    }
                });
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    PrintLog.d("getAvailableVersions " + isPolaris(context));
                    boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));

                    String propFileName;
                    if (isPolaris) {
                        propFileName = AccountManager.instance.getSelectedServerFromSettings(context);
                    } else {
                        propFileName = context.getResources().getString(R.string.properties);
                    }
                    final Properties sdkProp = this.loadProperties(context, propFileName);
                    Intent serialIntent = new Intent();
                    serialIntent.setAction(Info.ACTION_GET_SERIAL_NO);
                    serialIntent.putExtra("TOKEN", sdkProp.getProperty("TOKEN_MAGIC"));
                    final String packageName = context.getPackageName();
                    serialIntent.putExtra("SDK_PACKAGE_NAME", packageName);
                    context.sendOrderedBroadcast(serialIntent, "elo.permission.ELO_SECURE", new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String serialNo = this.getResultData();
                            // The device's own incremental version goes into the query, so the
                            // server decides which update applies to the installed build.
                            startDownloadUpgradePackageForPolaris(context, token, serialNo, Build.VERSION.INCREMENTAL, handler);
                        }
                    }, null, Activity.RESULT_OK, null, null);
                } else {
                    startDownloadUpgradePackageForPolaris(context, token, android.os.Build.SERIAL, Build.VERSION.INCREMENTAL, handler);
                }
            }
        }
    }

    /**
     * Starts getting a package from one of two sources. An http or https uriPath is queued with
     * DownloadManager and then polled; otherwise a non-null uri is copied locally. The opening
     * test reads as (uriPath non-empty) or (uri non-null), because && binds tighter than ||.
     */
    private void startDownloadPackageUpgrade(Context context, String uriPath, Uri uri, Handler handler) {


        PrintLog.v("startDownloadUpgradePackage");
        if (uriPath != null && !uriPath.isEmpty() || uri != null) {
            if (uriPath.startsWith("http://") || uriPath.startsWith("https://")) {

                // For most platforms any file already at the primary package location ends the
                // call with ALREADY_DOWNLOADED, whatever its version. Only when isIseries1 holds
                // is the build.prop inside the package compared with the installed version.
                if (checkIfUpdatePackageExists()) {
                    if (!isIseries1()) {
                        PrintLog.v("Newer version is already downloaded, finish startDownloadUpgradePackage()");
                        sendMessage(handler, OTA_DOWNLOAD_REMOTE_FILE_ALREADY_DOWNLOADED, "Newer version is already downloaded");
                        return;
                    }
                    // Check if downloaded package is newer version for iSeries 1

                    String buildPropStr = extractBuildProp();

                    Scanner scanner = new Scanner(buildPropStr);
                    // now read the file line by line...

                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if (line.contains("ro.build.version.incremental")) {

                            // <start of string> --> ro.build.version.incremental=2.2.0
                            // substring(29) ==> 2.2.0

                            String updatePackageVersion = line.substring(29);
                            String installedVersion = android.os.Build.VERSION.INCREMENTAL;

                            try {
                                // isUpdateVersionNewer throws when a version has fewer than three
                                // dot-separated parts or a part that is not a number. That sends
                                // code 35 and stops without downloading. For example a package at
                                // 2.2.0 with 2.1.9 installed counts as newer and ends the call.
                                boolean isPackageNewer = isUpdateVersionNewer(installedVersion, updatePackageVersion);
                                if (isPackageNewer) {
                                    PrintLog.d("Newer version is already downloaded, finish startDownloadUpgradePackage()");
                                    sendMessage(handler, OTA_DOWNLOAD_REMOTE_FILE_ALREADY_DOWNLOADED, "Newer version is already downloaded");
                                    scanner.close();
                                    return;
                                }
                                else{
                                    // An older or equal package falls through to a fresh download,
                                    // which deletes the existing file first. If build.prop has no
                                    // incremental line, the loop ends without a decision and the
                                    // download also goes ahead.
                                    scanner.close();
                                }
                            } catch (Exception e) {
                                PrintLog.e("isUpdateVersionNewer exception" + e);
                                sendMessage(handler, 35, "isUpdateVersionNewer exception: " + e.getMessage());
                                return;
                            }

                            break;
                        }
                    }
                }

                // The download Uri comes from uriPath. The uri parameter is used only in the
                // local-copy branch.
                Uri uriDownload = Uri.parse(uriPath);
                String updatePackageLocation = "/ota/";
                // Start a wakelock
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                assert pm != null;
                // Created here but acquired and released only inside getOtaDownloadStatus, so the
                // screen is held on only while the poll loop runs.
                PowerManager.WakeLock mWakelock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "OTA Wakelock");

                long downloadId;
                File file = new File(Environment.getExternalStorageDirectory() + updatePackageLocation + OTA_FILE_NAME);
                // An active download with the same title is reused, and only its progress is
                // polled, so repeated calls do not queue the same package twice.
                downloadId = getInProgressDownloadID(context, OTA_FILE_NAME);

                if (downloadId == -1) {


                    // remove already downloaded file
                    if (file.exists()) {
                        PrintLog.i("File exists");
                        file.delete();
                    }
                    // Clears every queue entry with this title, finished or failed, so later title
                    // scans do not find leftovers.
                    removeContentFromDownloadQueue(context, OTA_FILE_NAME);
                    try {
                        // downloadFile returns 0L when it cannot set even the fallback location.
                        // Polling id 0 then finds no entry and reports a download failure.
                        downloadId = downloadFile(uriDownload, updatePackageLocation, OTA_FILE_NAME, context);
                    } catch (Exception e) {
                        sendMessage(handler, OTA_DOWNLOAD_GENERIC_ERROR, "downloadFile Exception: " + e.getMessage());
                        PrintLog.e("downloadFile Exception: " + e);
                        return;
                    }
                } else {
                    PrintLog.d("Download Already in progress: id " + downloadId);
                }

                // Start and execute the asynctask
                new getOtaDownloadStatus(context, downloadId, mWakelock, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (uri != null) {
                Log.i(TAG, "Copy OTA from local path :" + uri);
                // copyLocalFile runs on the thread pool, so this method returns before the copy
                // has started.
                new copyLocalFile(context, uri, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                sendMessage(handler, OTA_DOWNLOAD_GENERIC_ERROR, "Invalid url or file path: " + uriPath);
                Log.i(TAG, "downloadOTA - invalid url: " + uriPath);
            }

        } else {
            sendMessage(handler, OTA_DOWNLOAD_GENERIC_ERROR, "Url and uri is null/empty. URL: " + uriPath);
            // Show the error message
            PrintLog.e("downloadOTA - Url is null/empty. URL: " + uriPath);
        }

    }

    /**
     * check for any download currently in progress in the
     * downloadManage queue.
     *
     * @param contentName -name of the content to match
     * @return - returns the downloadId of the current running task if present in
     * the DM queue otherwise returns -1
     */

    private long getInProgressDownloadID(Context context, String contentName) {

        // Scans every DownloadManager entry, since the query has no filter, and returns the id of
        // the first entry whose title matches and whose status is paused, pending or running.
        // Completed and failed entries are skipped. Any error, including a missing column or a
        // null manager, is logged and yields -1.
        long downloadId = -1;
        DownloadManager.Query q = new DownloadManager.Query();
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(q);
            if (c.moveToFirst()) {
                do {
                    if (contentName.equals(c.getString(c.getColumnIndex(
                            DownloadManager.COLUMN_TITLE)))) {

                        // Check the status of this downloadId, its possible that
                        // this is a completed or failed entry and we should consider
                        // this invalid.
                        int status = c.getInt(
                                c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_PAUSED ||
                                status == DownloadManager.STATUS_PENDING ||
                                status == DownloadManager.STATUS_RUNNING) {
                            PrintLog.v("getInProgressDownloadID - OTA file download in progress status [" + status + "]");

                            // The id column is read as a string and parsed. A non-numeric value
                            // throws into the outer catch, and -1 is returned.
                            downloadId = Long.valueOf(c.getString(c.getColumnIndex(
                                    DownloadManager.COLUMN_ID)));

                            break;
                        }
                    }
                } while (c.moveToNext());
            }

            c.close();
        } catch (Exception e) {
            PrintLog.e("Exception: getInProgressDownloadID : " + e);
        }

        return downloadId;
    }

    /**
     * Returns a pair: index 0 holds the DownloadManager status and index 1 a percentage from 0 to
     * 100. An id that is no longer in the queue gives STATUS_FAILED with 0 percent, which ends the
     * poll loop in getOtaDownloadStatus.
     */
    private int[] getDownloadStatus(Long downloadId, Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);


        int[] status = new int[]{0, 0};

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);

        assert dm != null;
        Cursor cursor = dm.query(q);

        //Check if download is still in progress or finished
        if (!cursor.moveToFirst()) {
            PrintLog.i("getDownloadStatus: [" + downloadId + "] Download not in queue");
            status[0] = DownloadManager.STATUS_FAILED;
            cursor.close();
            return status; // Return since the download queue is empty
        }
        int bytes_downloaded = cursor.getInt(cursor
                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int bytes_total = cursor.getInt(cursor
                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        int statusVal = cursor.getInt(cursor
                .getColumnIndex(DownloadManager.COLUMN_STATUS));

        cursor.close();


        int progress = 0;
        // Check to prevent divide by zero error below.
        if (bytes_total > 0) {
            // Calc download completion percentage
            try {
                if (bytes_downloaded == -1)
                    bytes_downloaded = 0;

                // The product is taken in long so that multiplying by 100 cannot overflow int. As
                // int it would overflow once about 21 MB had been downloaded. For example
                // 52,428,800 of 104,857,600 bytes gives 5,242,880,000 / 104,857,600 = 50.
                long bytesDownloadedInLong = bytes_downloaded * 100L;
                long totalBytesInLong = bytes_total;
                progress = (int) (bytesDownloadedInLong / totalBytesInLong);

                // Reported sizes can let the ratio pass 100, so the value is capped to keep the
                // percentage in range.
                if (progress > 100) {
                    PrintLog.d("bytes_total :" + bytes_total + "    bytes_downloaded :" + bytes_downloaded + "    statusVal :" + statusVal);
                    PrintLog.d("Download Progress Exceeds 100% so set download progress= 100");
                    progress = 100;
                }
            } catch (ArithmeticException e) {
                PrintLog.e("getDownloadStatus - Arithmetic Exception" + e);
            } catch (Exception e) {
                PrintLog.e("getDownloadStatus - Exception" + e);

            }
        }
        // When the total size is still unknown (zero or negative), the real status goes back with
        // 0 percent.
        status[0] = statusVal;
        status[1] = progress;

        return status;
    }

    /**
     * Looks only at the primary location under external storage, not at the app-specific fallback
     * that downloadFile may use.
     */
    private boolean checkIfUpdatePackageExists() {
        PrintLog.v("checkIfUpdatePackageExists()");
        File file = new File(Environment.getExternalStorageDirectory() + "/ota/" + OTA_FILE_NAME);
        if (file.exists()) {
            PrintLog.v("File exists");
            return true;
        }
        PrintLog.v("File does not exist");
        return false;
    }

    /**
     * Returns the full text of the first zip entry whose name contains "build.prop", or "" when
     * the package is missing, cannot be opened or has no such entry. A package that cannot be
     * opened as a zip is deleted so that the next download starts clean. An empty result gives the
     * caller's Scanner no lines, so the download goes ahead.
     */
    private String extractBuildProp() {
        PrintLog.v("extractBuildProp");
        String buildPropFeed = "";
        String zipFilePath = Environment.getExternalStorageDirectory() + "/ota/" + OTA_FILE_NAME;

        File updateZipFile = new File(zipFilePath);

        if (updateZipFile.exists()) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(zipFilePath);
            } catch (IOException e) {
                PrintLog.e("zipfile exception, file may be corrupt, removing for re-download" + e);
                File file = new File(zipFilePath);
                boolean deleted = file.delete();
                if (deleted)
                    PrintLog.i("Error reading existing zipfile");
                else
                    PrintLog.d("Unable to delete corrupt update package");
                return "";
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry.getName().contains("build.prop")) {
                    InputStream stream = null;
                    try {
                        stream = zipFile.getInputStream(entry);
                    } catch (IOException e) {
                        PrintLog.e("exception at zipFile.getInputStream" + e);
                    }
                    // Entries are read in archive order and the first match wins, so a package
                    // with several build.prop files is judged by the first one.
                    buildPropFeed = convertStreamToString(stream);

                    // break out of loop since we have found build.prop
                    // and converted to string
                    return buildPropFeed;
                }
            }
        }
        else{
            PrintLog.d("Update zip file not found");
            return "";
        }

        PrintLog.v("Couldn't find build.prop, returning empty string");
        return buildPropFeed;
    }

    // Compare current and downloaded package versions
    private boolean isUpdateVersionNewer(String currentVersion, String updateVersion) {

        String[] current = currentVersion.split("\\.");
        String[] update = updateVersion.split("\\.");

        boolean res = false;

        if (Integer.parseInt(update[0]) > Integer.parseInt(current[0])) {
            PrintLog.d("if major is greater, return true");
            res = true;
        } else if (Integer.parseInt(update[0]) == Integer.parseInt(current[0])) {
            PrintLog.d("if majors are equal");
            if (Integer.parseInt(update[1]) > Integer.parseInt(current[1])) {
                PrintLog.d("check if minor is greater");
                res = true;
            } else if (Integer.parseInt(update[1]) == Integer.parseInt(current[1])) {
                PrintLog.d("if minors are equal");
                if (Integer.parseInt(update[2]) > Integer.parseInt(current[2])) {
                    PrintLog.d("check if patch is greater");
                    res = true;
                }
            }
        }
        return res;
    }


    /**
     * Removes every queue entry whose title equals contentName, whatever its status. Errors while
     * reading the cursor are logged, and removal stops at that point.
     */
    private void removeContentFromDownloadQueue(Context context, String contentName) {
        DownloadManager.Query q = new DownloadManager.Query();
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(q);
            if (c.moveToFirst()) {
                do {
                    if (contentName.equals(c.getString(c.getColumnIndex(
                            DownloadManager.COLUMN_TITLE)))) {
                        long downloadId = Long.valueOf(c.getString(c.getColumnIndex(
                                DownloadManager.COLUMN_ID)));
                        PrintLog.d("Remove content from download queue downloadId = " + downloadId + " contentName = " + contentName);
                        removeContentFromDownloadList(context, downloadId);
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            PrintLog.e("Exception: removeContentFromDownloadQueue" + e);
        }
    }

    /**
     * Asks DownloadManager to drop one entry. The result only decides which log line is written;
     * callers get nothing back.
     */
    private void removeContentFromDownloadList(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null && downloadId == dm.remove(downloadId)) {
            PrintLog.i("removeContentFromDownloadList : " + downloadId);
        } else {
            PrintLog.i("FAIL removeContentFromDownloadList : " + downloadId);
        }
    }

    /**
     * Queues the package for DownloadManager with the package file name as title, first targeting
     * the /ota directory on external storage. If enqueue throws SecurityException, the same
     * request is redirected to the app's own Downloads directory and queued again. Returns the
     * download id, or 0L when the fallback directory cannot be used.
     */
    private Long downloadFile(Uri uri, String destination, String fileName, Context context) throws Exception {
        PrintLog.v("downloadFile : uri " + uri + "  Name: " + fileName);
        Long reference;

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        final File root = new File(Environment.getExternalStorageDirectory() + "/ota");
        // The primary destination always uses OTA_FILE_NAME, not the fileName argument. The
        // argument sets only the title.
        Uri path = Uri.withAppendedPath(Uri.fromFile(root), OTA_FILE_NAME);
        request.setTitle(fileName);
        request.setDescription("OTA");

        try {
            request.setDestinationUri(path);// Download to the ota directory on external storage
        } catch (IllegalStateException e) {
            throw new Exception("Failed to download OTA to the primary location." + e.toString());
        }
        try {
            //If permission access failed
            assert downloadManager != null;
            reference = downloadManager.enqueue(request);
        } catch (SecurityException e) {
            PrintLog.d("Trying the secondary location. " + e);
            //delete old file from secondary location
            File secondaryLocation = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ota/" + OTA_FILE_NAME);
            if (secondaryLocation.exists()) {
                boolean isDeleted = secondaryLocation.delete();
                PrintLog.i("secondaryLocation >> " + isDeleted);
            }
            try {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "/ota/" + OTA_FILE_NAME);
            } catch (IllegalStateException e1) {
                PrintLog.e("The external storage directory cannot be found or created.");
                return 0L;
            }
            reference = downloadManager.enqueue(request);
        }
        return reference;
    }

    /**
     * The \A delimiter matches only at the start of input, so the whole stream comes back as one
     * token. An empty stream gives "".
     */
    private String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Runs the URL check only when Utility reports the network online; VerifyHttpURL then runs on
     * the thread pool and calls the listener. When offline, the handler gets
     * OTA_CHECK_STATUS_GENERIC_ERROR and the listener is never called, so flows that wait on it
     * stop there.
     */
    private void verifyURL(Context context, String otaUrl, final Handler handler, final CallBackListener callBackListener) {

        if (Utility.checkNetworkOnline(context)) {
            new VerifyHttpURL(otaUrl, callBackListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            PrintLog.e("Network connection error");
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Network connection error");
        }
    }

    /**
     * Deletes the package at the primary location. OTA_DIRECTORY_CLEARED is sent whether or not a
     * file was there; only the text differs. The fallback location is left alone.
     */
    private void deleteDownloadedOTA(Handler statusHandler){
        File file = new File(Environment.getExternalStorageDirectory() + "/ota/" + OTA_FILE_NAME);
        if (file.exists()) {
            boolean deleted = file.delete();
            PrintLog.d("deleteDownloadedOTA deleted" + deleted);
            sendMessage(statusHandler, OTA_DIRECTORY_CLEARED, "OTA directory has been cleared");
        }else{
            sendMessage(statusHandler, OTA_DIRECTORY_CLEARED, "No update file was found");
        }
    }

    /**
     * Refused with code 35 on the Q perf and val variants; other platforms verify the signature
     * through verifyOTA.
     */
    public void verifyEloOTA(final Context context, final String accessToken, final Handler handler) {
        setPropDetails(context);
        verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String msg) {
                if (isQPerf() || isQVal())
                    sendMessage(handler, 35, "This API is depricated in Android Q");
                else
                    verifyOTA(context, handler);
            }
        });
    }

    /**
     * Checks the downloaded package with RecoverySystem.verifyPackage on a new thread and maps its
     * progress to handler messages. Reaching 100 sends OTA_VERIFY_SIGN_SUCCESS. On Oreo and later
     * AOSP devices a package whose metadata names an 8.1 GMS build also needs a stored attestation
     * flag; without it DEVICE_NOT_SUPPORT_GMS is sent. When the primary file is missing, the
     * app-specific fallback path is tried with the same checks.
     */
    private void verifyOTA(final Context context, final Handler handler) {

        final RecoverySystem.ProgressListener recoveryVerifyListener =
                new RecoverySystem.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        // Success is inferred from progress reaching 100, not from verifyPackage
                        // returning. Because the attestation check runs after verifyPackage
                        // returns, a caller can see OTA_VERIFY_SIGN_SUCCESS and then
                        // DEVICE_NOT_SUPPORT_GMS for the same package.
                        if (progress >= 100) {
                            sendMessage(handler, OTA_VERIFY_SIGN_SUCCESS, "100");
                        } else {
                            sendMessage(handler, OTA_VERIFY_SIGN_PERCENTAGE, "" + progress);
                        }
                    }
                };


        Thread t1 = new Thread(new Runnable() {
            public void run() {
                String sdCard = Environment.getExternalStorageDirectory().toString();
                final String updatePackageLocation = sdCard + "/ota/" + OTA_FILE_NAME;
                final File recoveryFile = new File(updatePackageLocation);

                try {
                    // A missing file at the primary path comes out of verifyPackage as
                    // FileNotFoundException, which selects the fallback branch below.
                    RecoverySystem.verifyPackage(recoveryFile, recoveryVerifyListener, null);

                    if (onOREOPlatformAndHigher()) {
                        if (isIseriesOreoAOSP()) {
                            // Reads the current-build value from the package metadata. Only the
                            // exact text 8.1_gms, in any case, triggers the attestation check.
                            final String updateVersionType = checkOTAUpdateVersion(updatePackageLocation);

                            if ("8.1_gms".equalsIgnoreCase(updateVersionType)) {
                                PrintLog.d("8.1 gms OTA");
                                boolean isAttestationKeyProvisioned = getAttestationKeyProvisioned(context);
                                if (isAttestationKeyProvisioned)
                                    PrintLog.d("Success: Google Attestation Key verification");
                                else {
                                    PrintLog.d("Fail: Google Attestation Key verification");
                                    sendMessage(handler, DEVICE_NOT_SUPPORT_GMS, "DEVICE_NOT_SUPPORT_GMS");
                                    return;
                                }
                            } else {
                                PrintLog.d("Not a 8.1 gms OTA, No need to check google key");
                            }
                        } else
                            PrintLog.d("GMS Build");
                    }

                } catch (FileNotFoundException exc) {
                    // The fallback path matches the one used by downloadFile when the primary
                    // enqueue is refused.
                    File secondaryLocation = new File(
                            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                            "ota/" + OTA_FILE_NAME);
                    if (!secondaryLocation.exists()) {
                        sendMessage(handler, OTA_VERIFY_FILE_ERROR, "OTA File not found at: " + secondaryLocation.getAbsolutePath());
                    } else {
                        PrintLog.d("OTA file found at secondary location: " + secondaryLocation);
                        try {
                            RecoverySystem.verifyPackage(secondaryLocation, recoveryVerifyListener, null);
                            // The same attestation key check as for the primary location.
                            if (onOREOPlatformAndHigher() && isIseriesOreoAOSP()
                                    && "8.1_gms".equalsIgnoreCase(checkOTAUpdateVersion(secondaryLocation.getPath()))
                                    && !getAttestationKeyProvisioned(context)) {
                                PrintLog.d("Fail: Google Attestation Key verification");
                                sendMessage(handler, DEVICE_NOT_SUPPORT_GMS, "DEVICE_NOT_SUPPORT_GMS");
                            }
                        } catch (Exception exc1) {
                            sendMessage(handler, OTA_VERIFY_FILE_ERROR, exc1.getMessage() + "");
                        }
                    }

                } catch (IOException exc) {

                    sendMessage(handler, OTA_VERIFY_FILE_ERROR, exc.getMessage() + "");
                } catch (SignatureException exc) {

                    sendMessage(handler, OTA_VERIFY_SIGN_ERROR, exc.getMessage() + "");
                } catch (SecurityException exc) {

                    sendMessage(handler, OTA_VERIFY_FILE_ERROR, exc.getMessage() + "");
                } catch (GeneralSecurityException exc) {
                    sendMessage(handler, OTA_VERIFY_FILE_ERROR, exc.getMessage() + "");
                } catch (Exception exc) {
                    sendMessage(handler, OTA_VERIFY_FILE_ERROR, exc.getMessage() + "");
                }
            }
        });
        t1.start();

    }


    /**
     * Lists the versions the server offers for androidVersion. On a device where isPolaris is
     * false it uses the account-based URL from getOtaAvailableVersionUrl, which falls back to the
     * device's own variant when androidVersion is null. In the isPolaris case it uses a
     * serial-based query that needs a non-null androidVersion and otherwise reports an error. The
     * list arrives as one comma-separated string under OTA_VERSION_RESPONSE_AVAILABLE.
     */
    public void getAvailableVersions(final Context context, final String accessToken,
                                     final AndroidVersion androidVersion, final Handler handler) {
        setPropDetails(context);
        verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String msg) {
                PrintLog.d("getAvailableVersions " + msg);
                if (!isPolaris(context)) {
                    getAvailableVersion(accessToken, androidVersion, handler);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));

                        String propFileName;
                        if (isPolaris) {
                            propFileName = AccountManager.instance.getSelectedServerFromSettings(context);
                        } else {
                            propFileName = context.getResources().getString(R.string.properties);
                        }
                        final Properties sdkProp = loadProperties(context, propFileName);
                        Intent serialIntent = new Intent();
                        serialIntent.setAction(Info.ACTION_GET_SERIAL_NO);
                        serialIntent.putExtra("TOKEN", sdkProp.getProperty("TOKEN_MAGIC"));
                        final String packageName = context.getPackageName();
                        serialIntent.putExtra("SDK_PACKAGE_NAME", packageName);
                        context.sendOrderedBroadcast(serialIntent, "elo.permission.ELO_SECURE", new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String serialNo = this.getResultData();
                                // The serial comes back through the broadcast result, so this
                                // check runs only after the broadcast has finished.
                                if (androidVersion != null)
                                    getAvailableVersionForPolaris(context, serialNo, accessToken, androidVersion.getLabel(), handler);
                                else
                                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:");
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    } else {

                        if (androidVersion != null) {
                            getAvailableVersionForPolaris(context, android.os.Build.SERIAL, accessToken, androidVersion.getLabel(), handler);
                        } else
                            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:");
                    }
                }
            }
        });
    }

    /**
     * Needs the list from getUserInfo to hold exactly two entries, read as user id then
     * organisation id. With any other size this method sends nothing itself. The reply counts as
     * valid only if it textually contains "data":.
     */
    private void getAvailableVersion(String accessToken, AndroidVersion androidVersion, final Handler handler){
        ArrayList<String> user = getUserInfo(accessToken, handler);
        PrintLog.d("user >> " + user.size());
        if (user.size() == 2) {

            String userId = user.get(0), orgId = user.get(1);
            String url = getOtaAvailableVersionUrl(userId, orgId, androidVersion);

            new HttpGetRequest(url, accessToken, new CallBackListener() {
                @Override
                public void onSuccess(String response) {
                    PrintLog.d("response >> " + response);
                    // A plain substring test, not a JSON parse. Any reply containing that key text
                    // goes on to getVersionList.
                    if (response.contains("\"data\":")) {
                        List<String> versions = getVersionList(response, false);
                        String versionsString = getVersionList(versions);
                        sendMessage(handler, OTA_VERSION_RESPONSE_AVAILABLE, versionsString);
                    } else {
                        PrintLog.e("getAvailableVersion : Failed to get OTA versions. No data sent by server:" + response);
                        sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:" + response);
                    }
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.e("getAvailableVersion >> " + errorResponse);
                    sendMessage(handler, 35, errorResponse);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Serial-based version query: DEFAULT_OTA_URL plus a path, the model label and the serial. For
     * example model L and serial S give BASE_URL + "?model=L&serial=S". A reply is accepted when
     * it contains the text "result":, and versions are pulled from its "version" keys.
     */
    private void getAvailableVersionForPolaris(Context context, String serialNo, String accessToken, String model, final Handler handler){
        PrintLog.d("Polaris : getAvailableVersionForPolaris");
        if (TextUtils.isEmpty(serialNo)) {
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, context.getString(R.string.serial_no_require));
            return;
        }

        // This path differs from the single-package query used by the download methods, so the two
        // server endpoints are not interchangeable.
        String BASE_URL = DEFAULT_OTA_URL + "/devices/ota/updates";
        String URL = BASE_URL +"?model=" + model + "&serial=" + serialNo;

        new HttpGetRequest(URL, accessToken, new CallBackListener() {
            @Override
            public void onSuccess(String response) {
                PrintLog.d("response >> " + response);
                if(response.contains("\"result\":")) {
                    List<String> versions = getVersionList(response, true);
                    String versionsString = getVersionList(versions);
                    sendMessage(handler, OTA_VERSION_RESPONSE_AVAILABLE, versionsString);
                }else{
                    PrintLog.e("getAvailableVersion : Failed to get OTA versions. No data sent by server:" + response);
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Failed to get OTA versions. No data sent by server:" + response);
                }
            }

            @Override
            public void onFailure(String errorResponse) {
                PrintLog.e("getAvailableVersion >> " + errorResponse);
                sendMessage(handler, 35, errorResponse);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pulls version strings out of raw JSON text by splitting on the key followed by a quote and
     * colon. Every piece after the first starts at the value's opening quote, and the text up to
     * the next quote is kept. For example [{"version":"2.1.0"},{"version":"1.9.0"}] gives 2.1.0
     * and 1.9.0, sorted to 1.9.0, 2.1.0. A space after the colon, or a value that is not a string,
     * shifts this extraction.
     */
    private List<String> getVersionList(String response, boolean isPolaris){
        String[] chunks = null;
        if(isPolaris) {
            PrintLog.d("Polaris : getVersionList" + response);
            // The marker version": also matches the end of otaVersion":, so in this mode both keys
            // are picked up.
            chunks = response.split("version\":");
        }else{
            chunks = response.split("otaVersion\":");
        }
        int i = 0;
        List<String> versions = new ArrayList<String>();
        for(String chunk: chunks){
            if(i >= 1)
                versions.add(chunk.substring(1, chunk.indexOf("\"", 1)));
            i++;
        }

        // The sort compares strings, so "10.0.0" sorts before "9.0.0".
        Collections.sort(versions);
        return versions;
    }

    /**
     * Joins the versions with commas and no trailing comma. For example ["1.9.0","2.1.0"] gives
     * "1.9.0,2.1.0", and an empty list gives "".
     */
    private String getVersionList(List<String> versions){
        StringBuilder joined = new StringBuilder();
        for (String version : versions)
            joined.append(version).append(",");
        if (joined.length() > 0)
            joined = new StringBuilder(joined.substring(0, joined.length() - 1));
        return joined.toString();
    }

    /**
     * @param context     Application context, since it is a non static method, the context will be used .
     * @param accessToken Access token used to authorize the call.
     *                    **** use the method getAccessToken() which it will provide the correct token. ****
     * @param handler     Handler where the response will be handled.
     *                    <br/>
     *                    applyOTA() - apply the downloaded OTA.
     */
    public void applyOTA(Context context, String accessToken, Handler handler) {

        if(isQPerf() || isQVal())
            sendMessage(handler, 35, "This API is depricated in Android Q");
        else {
            setPropDetails(context);
            applyEloOTA(context, accessToken, handler);
        }
    }

    /**
     * Chooses where the package lies and asks another component to install it through an ordered
     * broadcast. A package at the primary path sends an empty otapath extra. Otherwise, if the
     * app-specific ota directory exists, its path with a trailing '/' is sent.
     * registerInvalidActionReceiver is called right after the broadcast so the caller can hear
     * back about it.
     */
    private void applyEloOTA(Context context, String oauthToken, Handler handler) {
        String sdCard = Environment.getExternalStorageDirectory().toString();
        String otaPath = sdCard + "/ota/" + OTA_FILE_NAME;

        File secondaryLocation = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ota");
        String secondaryLoc = secondaryLocation.getAbsolutePath() + "/";
        File file = new File(otaPath);

        if (!file.exists()) {
            // Only the fallback directory's existence is tested, not whether the package file
            // exists inside it.
            if (!secondaryLocation.exists()) { //If file does not exist on primary and secondary location
                sendMessage(handler, OTA_APPLY_FILE_ERROR, "OTA File not found at: " + otaPath);
            } else {
                PrintLog.d("secondaryLocation OTA is applying. Please wait...");
                sendMessage(handler, OTA_APPLY_IN_PROGRESS, "OTA is applying. Please wait...");
                // a confirmation intent need to be sent to OTA Manager
                Intent applyIntent = getEloIntentWithFlag(context, oauthToken, OTA.ACTION_APPLY_OTA);
                applyIntent.putExtra("otapath", secondaryLoc);
                // No result receiver is passed, so this method does not learn the outcome. Only
                // OTA_APPLY_IN_PROGRESS is sent before the broadcast.
                context.sendOrderedBroadcast(applyIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
                registerInvalidActionReceiver(context, handler);
            }
        } else {
            PrintLog.d("OTA is applying. Please wait...");
            sendMessage(handler, OTA_APPLY_IN_PROGRESS, "OTA is applying. Please wait...");
            // a confirmation intent need to be sent to OTA Manager
            Intent applyIntent = getEloIntentWithFlag(context, oauthToken, OTA.ACTION_APPLY_OTA);
            applyIntent.putExtra("otapath", "");
            context.sendOrderedBroadcast(applyIntent, "elo.permission.ELO_SECURE", null, null, Activity.RESULT_OK, null, null);
            registerInvalidActionReceiver(context, handler);
        }
    }

    /**
     * @param context      Application context, since it is a non static method, the context will be used .
     * @param accessToken  Access token used to authorize the call.
     *                     **** use the method getAccessToken() which it will provide the correct token. ****
     * @param buildPropUrl Url (http, https or file) of the build properties to compare against.<br/>
     *                     If this field is empty the default status url of the device platform is used. <br/>
     * @param handler      Handler where the response will be handled.
     *                     <br/>
     *                     checkOTAStatus() - this method will check the status of the OTA URL, verify build props for new or older OTA version. <br/>
     *                     <br/>
     *                     Check handler message Codes: <br/>
     *                     OTA_CHECK_STATUS_OLD, <br/>
     *                     OTA_CHECK_STATUS_GENERIC_ERROR, <br/>
     *                     OTA_CHECK_STATUS_SAME, <br/>
     *                     OTA_CHECK_STATUS_NEW <br/>
     */
    public void checkOTAStatus(final Context context, String accessToken, final String buildPropUrl, final Handler handler) {
        setPropDetails(context);
        verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String msg) {
                checkOTA(context, buildPropUrl, handler);
            }
        });
    }

    private void checkOTA(final Context context, String buildPropUrl, final Handler handler) {

        if(TextUtils.isEmpty(buildPropUrl)){
            buildPropUrl = getDefaultStatusUrl();
        }

        if (buildPropUrl.startsWith("http://") || buildPropUrl.startsWith("https://")) {
            // The callbacks need an effectively final copy, because buildPropUrl may have been
            // reassigned above.
            final String finalBuildPropUrl = buildPropUrl;
            verifyURL(context, buildPropUrl, handler, new CallBackListener() {
                @Override
                public void onSuccess(String url) {
                    // The listener here only logs. The handler has already been told the result by
                    // validateParseResponse, so no further message is needed.
                    checkOTAUrlStatus(context, finalBuildPropUrl, handler, new CallBackListener() {
                        @Override
                        public void onSuccess(String newPath) {
                            PrintLog.d("checkOTA onSuccess");
                        }

                        @Override
                        public void onFailure(String errorResponse) {
                            PrintLog.d("checkOTA onFailure");
                        }
                    });
                }

                @Override
                public void onFailure(String errorResponse) {
                    PrintLog.e("OTA url is not valid");
                    sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "OTA url is not valid");
                }
            });
        } else if (buildPropUrl.startsWith("file://")) {
            // USB paths under /storage/usb are mapped to /mnt/media_rw/<volume uuid>
            if (buildPropUrl.contains("usb")) {
                PrintLog.e("Android api" + Build.VERSION.SDK_INT + "and url contain USB");

                String localBuildPropPath = buildPropUrl.replaceFirst("file:///storage/usb", "");
                buildPropUrl = "file:///mnt/media_rw/" + getUsbUuid(context) + localBuildPropPath;
            }
            PrintLog.d("URL for Build.prop file :" + buildPropUrl);
            checkOTAFileStatus(context, buildPropUrl.replaceFirst("file://", ""), handler);
        } else {
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Invalid url or file path. buildPropUrl: '" + buildPropUrl + "'");
            PrintLog.e("checkOTAStatus - invalid url. buildPropUrl: '" + buildPropUrl + "'");
        }

    }

    /**
     * Fetches the published build information on AsyncTask's shared executor. On the Q perf and
     * val variants the body is read as JSON; on other platforms it is parsed as build.prop text.
     * The listener gets onSuccess("True") only when validateParseResponse finds the remote build
     * newer, and onFailure("False") otherwise. Exceptions send code 35, and the listener is then
     * not called at all.
     */
    private void checkOTAUrlStatus(final Context context, final String otaStatusUrl, final Handler handler, final CallBackListener callBackListener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                boolean isOTAChanged;
                try {
                    URL buildPropURL = new URL(otaStatusUrl);
                    if (isQPerf() || isQVal()) {
                        URLConnection connection = buildPropURL.openConnection();
                        // The reader uses the platform default charset and joins lines without
                        // separators. That works for JSON because line breaks there are only
                        // whitespace.
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        StringBuilder resposeStrBuilder = new StringBuilder();
                        while ((inputLine = in.readLine()) != null)
                            resposeStrBuilder.append(inputLine);
                        in.close();

                        JSONObject jsonParser = new JSONObject(resposeStrBuilder.toString());
                        Log.d(TAG, jsonParser.toString());

                        isOTAChanged = validateParseResponse(null, true, handler, jsonParser);
                    } else {
                        BuildPropParser buildPropParser = getTargetPackagePropertyList(buildPropURL, context);
                        isOTAChanged = validateParseResponse(buildPropParser, true, handler, null);
                    }

                    if (isOTAChanged) {
                        callBackListener.onSuccess("True");
                    } else {
                        callBackListener.onFailure("False");
                    }

                } catch (MalformedURLException e) {
                    PrintLog.e("OTA url MalformedURLException: " + e.getMessage());
                    sendMessage(handler, 35, "OTA url MalformedURLException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(handler, 35, "OTA url Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Local-file version of checkOTAUrlStatus, with the same format choice by platform. It has no
     * callback, so the handler messages from validateParseResponse are the only result. A missing
     * file is reported as an invalid path.
     */
    private void checkOTAFileStatus(Context context, String filePah, Handler handler) {
        try {
            File file = new File(filePah);
            if (file.exists()) {

                if (isQPerf() || isQVal()) {
                    InputStream is = new FileInputStream(file);
                    String jsonTxt = isToString(is);
                    is.close();
                    Log.d(TAG, "Buildprop: " + jsonTxt);
                    JSONObject json = new JSONObject(jsonTxt);
                    validateParseResponse(null, false, handler, json);
                } else {
                    BuildPropParser buildPropParser = new BuildPropParser(file, context);
                    validateParseResponse(buildPropParser, false, handler, null);
                }
            } else {
                sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "Invalid url or file path: " + filePah);
            }
        } catch (IOException e) {
            PrintLog.e("BuildPropParser IOException" + e.getMessage());
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "checkOTAFileStatus Exception: " + e.getMessage());
        } catch (Exception e) {
            PrintLog.e("BuildPropParser Exception" + e.getMessage());
            sendMessage(handler, OTA_CHECK_STATUS_GENERIC_ERROR, "checkOTAFileStatus" + e.getMessage());
        }
    }


    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks. A read error is only printed, and
     * whatever text was read up to then is returned.
     */
    private String isToString(InputStream is) {
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        try {
            Reader in = new InputStreamReader(is, "UTF-8");
            for (; ; ) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toString();
    }


    /**
     * Decides whether a newer build exists by comparing the remote build time with Build.TIME,
     * which is in milliseconds. The remote value is in seconds and is multiplied by 1000. For
     * example a build-timestamp of 1600000000 becomes 1,600,000,000,000 ms; against a device time
     * of 1,590,000,000,000 that sends OTA_CHECK_STATUS_NEW and returns true. Only the NEW case
     * returns true.
     */
    private boolean validateParseResponse(BuildPropParser buildPropParser, boolean isRemoteURL, final Handler handler, JSONObject jsonObject) {
        if (buildPropParser != null || jsonObject != null) {
            long buildUTC = Build.TIME;
            String remoteBuildVersion = "";
            long remoteBuildUTC = 0;
            try {
                PrintLog.d("validateParseResponse not null");
                // Which source is read depends on the platform, not on which argument is non-null.
                // A JSON object passed on a non-Q device is ignored, and the remote time stays 0.
                if (isQPerf() || isQVal()) {
                    Log.d(TAG, "Is 4.0 device");
                    if (jsonObject != null) {
                        String build_date = jsonObject.getString("build-timestamp");
                        remoteBuildVersion = jsonObject.getString("build-version");
                        if (remoteBuildVersion == null)
                            remoteBuildVersion = "";

                        Log.d(TAG,remoteBuildVersion);
                        if (build_date == null)
                            build_date = "0";
                        Log.d(TAG,build_date);
                        remoteBuildUTC = Long.parseLong(build_date) * 1000L;
                    }
                } else {
                    Log.d(TAG, "Is not 4.0 device");
                    if (buildPropParser != null) {
                        String build_date = buildPropParser.getProp("ro.build.date.utc");
                        remoteBuildVersion = buildPropParser.getProp("ro.build.version.incremental");
                        if (remoteBuildVersion == null)
                            remoteBuildVersion = "";
                        if (build_date == null)
                            build_date = "0";
                        remoteBuildUTC = Long.parseLong(build_date) * 1000L;
                    }
                }
            } catch (Exception e) {
                // After a parse error the remote time is still 0, so the comparison below also
                // sends OTA_CHECK_STATUS_OLD after this code-35 message.
                PrintLog.e("build_date parse error:" + e);
                sendMessage(handler, 35, "build_date parse error:\n" + e.getMessage());
            }

            if (remoteBuildUTC > buildUTC) {
                sendMessage(handler, OTA_CHECK_STATUS_NEW, "New OTA Available " + remoteBuildVersion);
                return true;
            } else if (remoteBuildUTC == buildUTC) {
                sendMessage(handler, OTA_CHECK_STATUS_SAME, "Device is up to Date");
            } else {
                sendMessage(handler, OTA_CHECK_STATUS_OLD, "No New OTA available");
            }
        } else {
            PrintLog.e("BuildPropParser is null");
            sendMessage(handler, 35, "checkOTAStatusFromURLAndDownload - BuildPropParser is null");
        }

        return false;
    }


    /**
     * Downloads the whole URL body into memory in 150 KB reads and hands the bytes to
     * BuildPropParser. The loop ends when read returns 0 or -1. An I/O error propagates to the
     * caller, where checkOTAUrlStatus turns it into code 35.
     */
    private BuildPropParser getTargetPackagePropertyList(URL buildPropURL, Context context) throws Exception {
        InputStream inputStream;
        buildPropURL.openConnection();
        inputStream = buildPropURL.openStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[150 * 1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        return new BuildPropParser(baos, context);
    }


    /**
     * Returns the uuid of the first removable, non-primary volume that isSDCard does not claim, or
     * null when there is none. getStorageVolumes lists every attached volume.
     */
    private String getUsbUuid(Context context) {
        String retUUID = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            List<StorageVolume> volumes = storageManager.getStorageVolumes(); //providing StorageVolume instances for all attached volumes.
            for (StorageVolume vol : volumes) {
                if (!vol.isPrimary() && vol.isRemovable()) {
                    String uuid = vol.getUuid();
                    if (!isSDCard(uuid)) {
                        retUUID = uuid;
                        break;
                    }
                }
            }
        }
        return retUUID;
    }

    /**
     * Counts a volume as an SD card when a /storage/<uuid> directory exists for it. A null uuid is
     * never an SD card; the path built from it is only logged.
     */
    private boolean isSDCard(String uuid) {
        File SDCardPath = new File("/storage/" + uuid);
        PrintLog.i("isSDCard : " + SDCardPath);
        if (uuid != null) {
            if (SDCardPath.exists()) {
                PrintLog.i("SD card path : " + SDCardPath);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the asset properties file: when the secure setting isPolaris reads "true", in any
     * case, the name comes from getSelectedServerFromSettings, otherwise from a string resource.
     * Boolean.parseBoolean treats a missing setting as false. Every URL field is overwritten from
     * that file, so a key missing there leaves its field null. If the file cannot be loaded, all
     * fields keep their values from the previous call.
     */
    private void setPropDetails(Context context){
        PrintLog.d("SetPropDetail");
        boolean isPolaris = Boolean.parseBoolean(Settings.Secure.getString(context.getContentResolver(), "isPolaris"));

        String propFileName;
        if(isPolaris){
            propFileName = AccountManager.instance.getSelectedServerFromSettings(context);
        }else{
            propFileName = context.getResources().getString(R.string.properties);
        }
        Properties prop = loadProperties(context, propFileName);

        if(prop != null) {
            DEFAULT_OTA_URL = prop.getProperty("HOST");
            DEFAULT_STATUS_URL = prop.getProperty("DEFAULT_STATUS_URL");

            DEFAULT_STATUS_URL_ISER_1 = prop.getProperty("DEFAULT_STATUS_URL_ISER_1");
            DEFAULT_STATUS_URL_ISER_3 = prop.getProperty("DEFAULT_STATUS_URL_ISER_3");
            DEFAULT_STATUS_URL_ISER_3_AOSP = prop.getProperty("DEFAULT_STATUS_URL_ISER_3_AOSP");
            DEFAULT_STATUS_URL_ISER_4 = prop.getProperty("DEFAULT_STATUS_URL_ISER_4");
            DEFAULT_STATUS_URL_ISER_4_AOSP = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_AOSP");
            DEFAULT_STATUS_URL_ISER_4_VAL = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_VAL");
            DEFAULT_STATUS_URL_ISER_4_AOSP_VAL = prop.getProperty("DEFAULT_STATUS_URL_ISER_4_AOSP_VAL");

            CUSTOM_OTA_ZIP_URL = prop.getProperty("CUSTOM_OTA_ZIP_URL");
            CUSTOM_OTA_ZIP_URL_ISER_1 = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_1");
            CUSTOM_OTA_ZIP_URL_ISER_3 = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_3");
            CUSTOM_OTA_ZIP_URL_ISER_3_AOSP = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_3_AOSP");
            CUSTOM_OTA_ZIP_URL_ISER_4 = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4");
            CUSTOM_OTA_ZIP_URL_ISER_4_AOSP = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_AOSP");
            CUSTOM_OTA_ZIP_URL_ISER_4_VAL = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_VAL");
            CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL = prop.getProperty("CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL");

            DEFAULT_OTA_ZIP_URL = prop.getProperty("DEFAULT_OTA_ZIP_URL");
            DEFAULT_OTA_ZIP_URL_ISER_1 = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_1");
            DEFAULT_OTA_ZIP_URL_ISER_3 = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_3");
            DEFAULT_OTA_ZIP_URL_ISER_3_AOSP = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_3_AOSP");
            DEFAULT_OTA_ZIP_URL_ISER_4 = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4");
            DEFAULT_OTA_ZIP_URL_ISER_4_AOSP = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_AOSP");
            DEFAULT_OTA_ZIP_URL_ISER_4_VAL = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_VAL");
            DEFAULT_OTA_ZIP_URL_ISER_4_AOSP_VAL = prop.getProperty("DEFAULT_OTA_ZIP_URL_ISER_4_AOSP_VAL");

            OTA_AVAILABLE_VERSION_URL = prop.getProperty("OTA_AVAILABLE_VERSION_URL");
            OTA_AVAILABLE_VERSION_URL_ISER_1 = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_1");
            OTA_AVAILABLE_VERSION_URL_ISER_3 = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_3");
            OTA_AVAILABLE_VERSION_URL_ISER_3_AOSP = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_3_AOSP");
            OTA_AVAILABLE_VERSION_URL_ISER_4 = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4");
            OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP");
            OTA_AVAILABLE_VERSION_URL_ISER_4_VAL = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_VAL");
            OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP_VAL = prop.getProperty("OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP_VAL");
        }else{
            PrintLog.d("Properties is null");
        }
    }

    /**
     * Loads a properties file from the app's assets. Any failure, including a missing file, is
     * printed and returns null. The stream is closed by try-with-resources on both paths.
     */
    private Properties loadProperties(Context context, String propFileName) {
        Properties properties = new Properties();
        AssetManager assetManager = context.getAssets();

        try (InputStream inputStream = assetManager.open(propFileName)) {
            properties.load(inputStream);

        } catch (IOException e) {
            PrintLog.d("loadProperties IOException File not found in asset folder"+ e);
            e.printStackTrace();
            return null;

        } catch (Exception e) {
            PrintLog.d("Exception asset folder"+ e);
            e.printStackTrace();
            return null;
        }
        return properties;
    }

    /**
     * Builds the version-list URL for the given platform variant, or for the device's own variant
     * when none is given. The switch has no default, so a variant without a case returns "".
     */
    private String getOtaAvailableVersionUrl(String userId, String orgId, AndroidVersion androidVersion) {
        String availableVersionUrl = "";
        if(androidVersion == null) {
            PrintLog.d("androidVersion is null so use device androidVersion to get available version url");
            androidVersion = getAndroidVersion();
        }
        switch (androidVersion) {
            case ANDROID_Q_GMS_PERF:
                PrintLog.d("I-SERIES-4 GMS PERF Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_4, userId, orgId);
                break;
            case ANDROID_Q_AOSP_PERF:
                PrintLog.d("I-SERIES-4 AOSP PERF Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP, userId, orgId);
                break;
            case ANDROID_Q_GMS_VAL:
                PrintLog.d("I-SERIES-4 GMS VAL Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_4_VAL, userId, orgId);
                break;
            case ANDROID_Q_AOSP_VAL:
                PrintLog.d("I-SERIES-4 AOSP VAL Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_4_AOSP_VAL, userId, orgId);
                break;
            case ANDROID_OREO_AOSP:
                PrintLog.d("I-SERIES-3 AOSP Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_3_AOSP, userId, orgId);
                break;
            case ANDROID_OREO_GMS:
                PrintLog.d("I-SERIES-3 GMS Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_3, userId, orgId);
                break;
            case ANDROID_NOGUAT_AOSP:
                PrintLog.d("I-SERIES-2 Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL, userId, orgId);
                break;
            case ANDROID_KITKAT_AOSP:
                PrintLog.d("I-SERIES-1 Build");
                availableVersionUrl = formatOtaAvailableVersionUrl(OTA_AVAILABLE_VERSION_URL_ISER_1, userId, orgId);
                break;
        }

        return availableVersionUrl;
    }

    private String formatOtaAvailableVersionUrl(String server_url, String userId, String orgId) {
        String url = String.format(server_url, userId, orgId);
        if (TextUtils.isEmpty(url))
            return "";

        return url;
    }

    /**
     * Maps the device's AndroidVersion to its status URL field. The result is whatever
     * setPropDetails loaded, which can be null when that key was absent from the file.
     */
    private String getDefaultStatusUrl() {
        String statusUrl = "";
        AndroidVersion androidVersion = getAndroidVersion();
        switch (androidVersion) {
            case ANDROID_Q_GMS_PERF:
                statusUrl = DEFAULT_STATUS_URL_ISER_4;
                break;
            case ANDROID_Q_AOSP_PERF:
                statusUrl = DEFAULT_STATUS_URL_ISER_4_AOSP;
                break;
            case ANDROID_Q_GMS_VAL:
                statusUrl = DEFAULT_STATUS_URL_ISER_4_VAL;
                break;
            case ANDROID_Q_AOSP_VAL:
                statusUrl = DEFAULT_STATUS_URL_ISER_4_AOSP_VAL;
                break;
            case ANDROID_OREO_AOSP:
                statusUrl = DEFAULT_STATUS_URL_ISER_3_AOSP;
                break;
            case ANDROID_OREO_GMS:
                statusUrl = DEFAULT_STATUS_URL_ISER_3;
                break;
            case ANDROID_NOGUAT_AOSP:
                statusUrl = DEFAULT_STATUS_URL;
                break;
            case ANDROID_KITKAT_AOSP:
                statusUrl = DEFAULT_STATUS_URL_ISER_1;
                break;
        }
        return statusUrl;
    }

    /**
     * Same mapping as getDefaultStatusUrl but onto the default package URL fields, so the status
     * check and the package it leads to stay on the same platform variant.
     */
    private String getDefaultOtaZipUrl() {
        String otaFileUrl = "";
        AndroidVersion androidVersion = getAndroidVersion();
        switch (androidVersion) {
            case ANDROID_Q_GMS_PERF:  //Iseries 4 Perf
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_4;
                break;
            case ANDROID_Q_AOSP_PERF:  //Iseries 4 Perf
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_4_AOSP;
                break;
            case ANDROID_Q_GMS_VAL:    //Iseries 4 Val
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_4_VAL;
                break;
            case ANDROID_Q_AOSP_VAL:    //Iseries 4 Val
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_4_AOSP_VAL;
                break;
            case ANDROID_OREO_AOSP:
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_3_AOSP;
                break;
            case ANDROID_OREO_GMS:
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_3;
                break;
            case ANDROID_NOGUAT_AOSP:
                otaFileUrl = DEFAULT_OTA_ZIP_URL;
                break;
            case ANDROID_KITKAT_AOSP:
                otaFileUrl = DEFAULT_OTA_ZIP_URL_ISER_1;
                break;
        }
        return otaFileUrl;
    }

    /**
     * Builds a config URL only on the Q perf and val variants, choosing the AOSP or GMS config
     * name by the matching isQ...AOSP check. Every other platform gets "".
     */
    private String getCustomOtaConfigUrl(String otaVersion) {
        String url = "";
        if (isQPerf()) {//iseries 4 Perf
            if (isQPerfAOSP()) {//iseries 4 Perf AOSP
                PrintLog.d("update zip file url: iseries 4 Perf AOSP");
                url = CUSTOM_OTA_ZIP_URL_ISER_4_AOSP + otaVersion + "/elo-aosp-ota-config.json";
            } else {//iseries 4 Perf GMS
                PrintLog.d("update zip file url: iseries 4 Perf GMS");
                url = CUSTOM_OTA_ZIP_URL_ISER_4 + otaVersion + "/elo-ota-config.json";
            }
        } else if (isQVal()) { //iseries 4 Val
            if (isQValAOSP()){  //iseries 4 Val AOSP
                PrintLog.d("update zip file url: iseries 4 Val AOSP");
                url = CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL + otaVersion + "/elo-aosp-ota-config.json";
            } else {    //iseries 4 Val GMS
                PrintLog.d("update zip file url: iseries 4 Val GMS");
                url = CUSTOM_OTA_ZIP_URL_ISER_4_VAL + otaVersion + "/elo-ota-config.json";
            }
        }
        return url;
    }

    /**
     * Builds the package URL for a requested version. Q devices choose by their own variant.
     * Elsewhere a version starting with "4." selects the Oreo-era prefixes, with "+a" in the
     * version choosing AOSP, and any other version uses the older prefixes chosen by isIseries1.
     * For example "4.1.2+a" on a non-Q device gives CUSTOM_OTA_ZIP_URL_ISER_3_AOSP + "4.1.2+a" +
     * "/" + the AOSP package name.
     */
    private String getCustomOtaZipUrl(String otaVersion) {
        String url;
        if (isQPerf()) {//iseries 4 Perf

            if(isQPerfAOSP()){//iseries 4 Perf AOSP
                PrintLog.d("update zip file url: iseries 4 Perf AOSP");
                url = CUSTOM_OTA_ZIP_URL_ISER_4_AOSP + otaVersion + "/elo-i-series-4_0-perf-aosp-ota.zip";
            }else {//iseries 4 Perf GMS
                PrintLog.d("update zip file url: iseries 4 Perf GMS");
                url = CUSTOM_OTA_ZIP_URL_ISER_4 + otaVersion + "/elo-i-series-4_0-perf-ota.zip";
            }

        } else if (isQVal()) { //iseries 4 Val

            if(isQValAOSP()){  //iseries 4 Val AOSP
                PrintLog.d("update zip file url: iseries 4 Val AOSP");
                url = CUSTOM_OTA_ZIP_URL_ISER_4_AOSP_VAL + otaVersion + "/elo-i-series-4_0-val-aosp-ota.zip";
            } else {    //iseries 4 Val GMS
                PrintLog.d("update zip file url: iseries 4 Val GMS");
                url = CUSTOM_OTA_ZIP_URL_ISER_4_VAL + otaVersion + "/elo-i-series-4_0-val-ota.zip";
            }
        }else if (otaVersion.startsWith("4.")) {

            if(otaVersion.contains("+a")){//iseries3 AOSP
                PrintLog.d("update zip file url: iseries3 AOSP");
                url = CUSTOM_OTA_ZIP_URL_ISER_3_AOSP + otaVersion + "/iseries-3_0-AOSP-ota.zip";
            } else {//iseries3 GMS
                PrintLog.d("update zip file url: iseries3 GMS");
                url = CUSTOM_OTA_ZIP_URL_ISER_3 + otaVersion + "/iseries-3_0-GMS-ota.zip";
            }

        }else{
            if(!isIseries1()){  //iseries2 AOSP
                url = CUSTOM_OTA_ZIP_URL + otaVersion + "/ic-paris-refresh-ota.zip";
            }else {   //iseries1 AOSP
                url = CUSTOM_OTA_ZIP_URL_ISER_1 + otaVersion + "/ic-athens-ota.zip";
            }
        }
        return url;
    }

    /**
     * Classifies the device in a fixed order: the Oreo-and-later check first, then Q perf, then Q
     * val, and only then the Oreo AOSP or GMS split. Devices below Oreo are split by isIseries1.
     * The order matters because a Q device also passes the Oreo check.
     */
    private AndroidVersion getAndroidVersion() {
        if (onOREOPlatformAndHigher()) { //ISeries 3 or above (OREO platform)
            if (isQPerf()) {
                PrintLog.d("AndroidVersion : I-SERIES-4 PERF");
                if (isQPerfAOSP()) {//ISeries 4 Perf AOSP
                    PrintLog.d("AndroidVersion : I-SERIES-4 PERF");
                    return AndroidVersion.ANDROID_Q_AOSP_PERF;

                } else {//ISeries 4 Perf GMS
                    return AndroidVersion.ANDROID_Q_GMS_PERF;
                }
            } else if (isQVal()) { //ISeries 4 Val
                PrintLog.d("AndroidVersion : I-SERIES-4 VAL");
                if(isQValAOSP()){ //ISeries 4 Val AOSP
                    PrintLog.d("AndroidVersion : I-SERIES-4 VAL");
                    return AndroidVersion.ANDROID_Q_AOSP_VAL;

                }else{ //ISeries 4 Val GMS
                    return AndroidVersion.ANDROID_Q_GMS_VAL;
                }
            } else {
                if (isIseriesOreoAOSP()) {//ISeries 3 AOSP
                    PrintLog.d("AndroidVersion : I-SERIES-3 AOSP");
                    return AndroidVersion.ANDROID_OREO_AOSP;

                } else {//ISeries 3 GMS
                    PrintLog.d("AndroidVersion : I-SERIES-3 GMS");
                    return AndroidVersion.ANDROID_OREO_GMS;
                }
            }
        }
        if(!isIseries1()){  //ISeries 2
            PrintLog.d("AndroidVersion : I-SERIES-2 AOSP");
            return AndroidVersion.ANDROID_NOGUAT_AOSP;

        }else{              //ISeries 1
            PrintLog.d("AndroidVersion : I-SERIES-1 AOSP");
            return AndroidVersion.ANDROID_KITKAT_AOSP;
        }
    }

    /**
     * The flag is a string kept by SessionManager with "null" as its default when no value is
     * stored. Only "true", in any letter case, counts as provisioned.
     */
    private boolean getAttestationKeyProvisioned(Context mContext) {
        String isAttestationKeyProvisioned = "";
        SessionManager sessionManager = SessionManager.getInstance(mContext);

        isAttestationKeyProvisioned = sessionManager.get("isAttestationKeyProvisioned", "null");
        PrintLog.d("isAttestationKeyProvisioned:- pref Val: " + isAttestationKeyProvisioned);

        if("true".equalsIgnoreCase(isAttestationKeyProvisioned))
            return true;
        else
            return false;
    }

    /**
     * Reads the "current-build" value from the metadata entry of the OTA package.
     *
     * @param input Path of the OTA package
     */
    private String checkOTAUpdateVersion(String input) {
        if (TextUtils.isEmpty(input)) {
            PrintLog.e("checkOTAUpdateVersion: File can not be null or empty.");
            return "";
        }

        // All three streams are closed by try-with-resources, including on the early return from
        // inside the loop.
        try (FileInputStream inputStream = new FileInputStream(input);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
             ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream)) {
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String[] dirStruct = zipEntry.getName().split("/");
                String fileName = dirStruct[dirStruct.length - 1];
                // Matches an entry named metadata in any directory, because only the last path
                // segment is compared.
                if (fileName.equals("metadata")) {
                    int bufferSize = 1024 * 8;
                    byte[] buffer = new byte[bufferSize];
                    // Reads the entry in 8 KB buffers and scans each buffer's lines for one
                    // starting with current-build=. split with limit 2 keeps everything after the
                    // first '=', so current-build=8.1_gms returns 8.1_gms.
                    while (zipInputStream.read(buffer) != -1) {
                        String file = new String(buffer, StandardCharsets.UTF_8);
                        String[] fileStrArray = file.split("\n");
                        for (String strArray : fileStrArray) {
                            if (strArray.startsWith("current-build=")) {
                                String[] lineToFind = strArray.split("=", 2);
                                PrintLog.d("checkOTAUpdateVersion: " + Arrays.toString(lineToFind));
                                if (lineToFind.length == 2) {
                                    PrintLog.d("checkOTAUpdateVersion: " + lineToFind[1]);
                                    return lineToFind[1];
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Copies a package chosen by content Uri into the primary /ota location under external
     * storage, overwriting any earlier package. Progress is published as a whole percentage and
     * forwarded to the handler as OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE. Only rising values are sent,
     * so the handler never sees the same or a lower percentage twice.
     */
    private class copyLocalFile extends AsyncTask<Void, String, Void> {
        Uri fileUri;
        Handler copyHandler;
        Context ctx;

        private copyLocalFile(Context context, Uri uri, Handler handler) {
            this.fileUri = uri;
            this.copyHandler = handler;
            this.ctx = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream input;
            OutputStream output;
            int count;
            byte data[] = new byte[1024];
            String sdCard = Environment.getExternalStorageDirectory().toString();
            final File RECOVERY_DIR = new File(sdCard + "/ota");
            final String updatePackageLocation = sdCard + "/ota/" + OTA_FILE_NAME;

            long total = 0;
            int percentage = 0;

            try {
                // mkdirs returns false when the directory already exists, so its result is only
                // logged and is not treated as an error.
                boolean isDirectoryCreated = RECOVERY_DIR.mkdirs();
                PrintLog.d("isDirectoryCreated >> " + isDirectoryCreated);

                File targetFile = new File(updatePackageLocation);
                // createNewFile returns false for an existing file. The FileOutputStream below
                // truncates it either way.
                boolean isFileCreated = targetFile.createNewFile();
                PrintLog.d("isFileCreated >> " + isFileCreated);
                boolean isFileReadable = targetFile.setReadable(true);

                PrintLog.d("isFileReadable >> " + isFileReadable);

                if (fileUri != null) {
                    input = new FileInputStream(this.ctx.getContentResolver().openAssetFileDescriptor(fileUri, "r").getFileDescriptor());
                    output = new FileOutputStream(targetFile);
                    AssetFileDescriptor afd = ctx.getContentResolver().openAssetFileDescriptor(fileUri, "r");
                    // The length comes from a second descriptor opened on the same Uri. For
                    // example 1,048,576 of 4,194,304 bytes gives 25 percent. An unknown length of
                    // -1 makes every progress value negative, so no percentage is published.
                    long lengthOfFile = afd.getLength();
                    int progress = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        progress = (int) ((total * 100) / lengthOfFile);
                        if (progress > 0 && progress > percentage) {
                            percentage = progress;
                            publishProgress("" + progress);
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    // Success is sent from the background thread once both streams are closed.
                    // Progress messages instead travel through onProgressUpdate on the main
                    // thread, so a success message can reach the handler before the last
                    // percentage.
                    sendMessage(copyHandler, OTA_DOWNLOAD_LOCAL_FILE_SUCCESS, "Copy local OTA file successfully");
                    PrintLog.i("copyLocalFile - Copy local OTA file successfully");
                } else {
                    PrintLog.i("copyLocalFile - File not exists");
                    sendMessage(copyHandler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, "File Uri null " + fileUri);
                }

            } catch (IOException e) {
                PrintLog.e("copyLocalFile - IOException" + e);
                sendMessage(copyHandler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, e.getMessage());
            } catch (Exception e) {
                PrintLog.e("copyLocalFile - Exception");
                sendMessage(copyHandler, OTA_DOWNLOAD_LOCAL_FILE_ERROR, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            sendMessage(copyHandler, OTA_DOWNLOAD_LOCAL_FILE_PERCENTAGE, progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * Polls one DownloadManager id every second while holding the wake lock built in
     * startDownloadPackageUpgrade. While running, it sends the percentage; on success or failure
     * it sends the final code and stops. Paused and pending states are only logged. An exception
     * during one poll sends OTA_DOWNLOAD_REMOTE_FILE_ERROR but the loop keeps polling.
     */
    private class getOtaDownloadStatus extends AsyncTask<Void, String, Void> {

        private long downloadId;
        private Handler downloadHandler;
        private PowerManager.WakeLock mWakelock;
        private Context context;

        private getOtaDownloadStatus(Context context, long downloadId, PowerManager.WakeLock pWakelock, Handler handler) {
            this.downloadId = downloadId;
            this.downloadHandler = handler;
            this.context = context;
            this.mWakelock = pWakelock;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Acquired without a timeout, so the release in the finally block is what ends it.
                // The loop exits only on success, failure or a null context.
                mWakelock.acquire();

                // Start checking for download status
                while (true) {
                    try {
                        if (context == null)
                            break;

                        int[] status = getDownloadStatus(downloadId, context);
                        if (status[0] == DownloadManager.STATUS_SUCCESSFUL) {

                            PrintLog.d("Download Successful status, percent = " + status[0] + "," + status[1]);
                            sendMessage(downloadHandler, OTA_DOWNLOAD_REMOTE_FILE_SUCCESS, "Downloaded OTA file successfully");
                            break;
                        } else if (status[0] == DownloadManager.STATUS_FAILED) {
                            sendMessage(downloadHandler, OTA_DOWNLOAD_REMOTE_FILE_ERROR, "Failed to download OTA");
                            PrintLog.d("Download Failed status, percent = " + status[0] + "," + status[1]);
                            break;
                        } else if (status[0] == DownloadManager.STATUS_PAUSED) {
                            PrintLog.d("Download Paused status, percent = " + status[0] + "," + status[1]);
                        } else if (status[0] == DownloadManager.STATUS_PENDING) {
                            PrintLog.d("Download Pending status, percent = " + status[0] + "," + status[1]);
                        } else {
                            PrintLog.d("Download Running status, percent = " + status[0] + "," + status[1]);
                            sendMessage(downloadHandler, OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE, status[1] + "");
                        }
                    } catch (Exception e) {
                        sendMessage(downloadHandler, OTA_DOWNLOAD_REMOTE_FILE_ERROR, "Failed to download OTA: " + e.getMessage());
                        PrintLog.e("getOtaDownloadStatus() exception" + e);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                PrintLog.e("getOtaDownloadStatus exception" + e);
            } finally {
                try {
                    // isHeld guards the release, because releasing a lock that is not held would
                    // throw.
                    if (mWakelock.isHeld())      // release wake lock
                        mWakelock.release();
                } catch (Exception e) {
                    PrintLog.e("getOtaDownloadStatus exception" + e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            sendMessage(downloadHandler, OTA_DOWNLOAD_REMOTE_FILE_PERCENTAGE, progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }


}
