// Stand-in for the device's secure service app (package com.elo.secure) that the device SDK
// talks to: under Robolectric it receives the SDK's ordered broadcasts and service starts and
// answers them as the SDK's receivers expect. Each area of requests (tokens, device info, and
// later OTA, packages, settings, ...) is a SecureArea in its own file, registered in AREAS.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.MessageQueue;

import com.cybetra.homesdk.consts.Consts;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

public class SecureDevice {

    public static final String PACKAGE = "com.elo.secure";
    public static final String SERVICE = PACKAGE + ".EloAPIService";
    public static final String PERMISSION = "elo.permission.ELO_SECURE";
    /** What the SDK's properties assets give as TOKEN_MAGIC, accepted like a token. */
    public static final String TOKEN_MAGIC = "homesdk-token-magic";
    /** What the SDK's sdk.properties gives as OFFLINE_TOKEN_MAGIC. */
    public static final String OFFLINE_TOKEN_MAGIC = "~offline~";

    /** The areas the device answers; a new area adds itself here. */
    private static final SecureArea[] AREAS = {new TokenArea(), new InfoArea(), new OtaArea(), new PackageArea(), new SettingsArea(),
            new PowerArea(), new ScreenshotArea(), new PeripheralArea(), new NetworkArea()};

    /**
     * The device's /sdcard: one place for the whole run, as the SDK's path constants expect,
     * emptied for each new device.
     */
    private static final Path SDCARD = Paths.get("target", "device-sdcard-" + ProcessHandle.current().pid()).toAbsolutePath();

    private final String serialNo;
    private final Set<String> offlineTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, SecureArea> byAction = new HashMap<>();
    private Predicate<String> onlineTokens = token -> false;
    private Application app;
    private BroadcastReceiver receiver;
    private MessageQueue.IdleHandler idleHandler;
    private int servicesSeen;

    public SecureDevice(String serialNo) {
        this.serialNo = serialNo;
        for (SecureArea area : AREAS) {
            for (String action : area.actions()) byAction.put(action, area);
        }
    }

    public String serialNo() {
        return serialNo;
    }

    /** Also accepts the tokens this check passes (e.g. SdkCloud::issued). */
    public SecureDevice acceptOnlineTokens(Predicate<String> check) {
        onlineTokens = check;
        return this;
    }

    /** A new offline token, signed by this device. */
    public String issueOfflineToken() {
        String token = OFFLINE_TOKEN_MAGIC + UUID.randomUUID();
        offlineTokens.add(token);
        return token;
    }

    public boolean isOfflineToken(String token) {
        return token != null && offlineTokens.contains(token);
    }

    /** Whether a request with this token is allowed. */
    public boolean accepts(String token) {
        return token != null && (TOKEN_MAGIC.equals(token) || offlineTokens.contains(token) || onlineTokens.test(token));
    }

    /** persist.sys.devicemode: "core", "connect", "control"; "" on a standard Android device. */
    public void setDeviceMode(String mode) {
        ShadowSystemProperties.override("persist.sys.devicemode", mode);
    }

    /**
     * Puts the service app on the device of the Robolectric application: the package is
     * installed, the application holds the service's permission, and the service answers the
     * application's broadcasts and (whenever the main looper idles, or on serve()) its service
     * starts.
     */
    public SecureDevice install(Application app) {
        this.app = app;
        if (Files.exists(SDCARD)) {
            try (Stream<Path> files = Files.walk(SDCARD)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).grantPermissions(PERMISSION);
        servicesSeen = shadowOf(app).getAllStartedServices().size();
        IntentFilter filter = new IntentFilter();
        for (String action : byAction.keySet()) filter.addAction(action);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatch(new SecureRequest(SecureDevice.this, context, intent, this));
            }
        };
        app.registerReceiver(receiver, filter);
        idleHandler = () -> {
            serve();
            return true;
        };
        Looper.getMainLooper().getQueue().addIdleHandler(idleHandler);
        return this;
    }

    public void uninstall() {
        if (app == null) return;
        Looper.getMainLooper().getQueue().removeIdleHandler(idleHandler);
        app.unregisterReceiver(receiver);
        shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
        app = null;
    }

    /** Answers the service starts aimed at the service app since the last call. */
    public void serve() {
        if (app == null) return;
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; servicesSeen < started.size(); servicesSeen++) {
            Intent intent = started.get(servicesSeen);
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                dispatch(new SecureRequest(this, app, intent, null));
            }
        }
    }

    private void dispatch(SecureRequest request) {
        SecureArea area = byAction.get(request.intent.getAction());
        if (area == null) return;
        if (area.needsToken() && !accepts(request.token())) request.refuse();
        else area.handle(request);
    }

    /** The SDK's action prefix, for the areas. */
    static String action(String name) {
        return Consts.ACTION + name;
    }
}
