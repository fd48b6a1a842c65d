/*
 * Declares the contract between JavaScript and native code for the NexNative module. A concrete
 * subclass must implement every abstract method, and React Native registers it under NAME through
 * getName. Methods that take a Promise return their result later by resolving or rejecting it.
 * Void methods send nothing back to JavaScript. Because the class extends
 * ReactContextBaseJavaModule, the application context given to the constructor stays available to
 * subclasses.
 */
package online.alrezo.mobile.nativemodule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Codegen-style base class declaring the methods exposed to JavaScript
 * as the NexNative module.
 */
public abstract class NativeNexNativeSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * JavaScript looks the module up by this exact string, so renaming it breaks every call from
     * the JS side unless that side changes too.
     */
    public static final String NAME = "NexNative";

    /**
     * The context goes to the base class, which holds it so subclasses can reach it through
     * getReactApplicationContext.
     */
    public NativeNexNativeSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Each Promise-taking method must settle its promise once in the subclass; if it never
     * resolves or rejects, the awaiting JavaScript call never completes.
     */
    @ReactMethod public abstract void getAppInfo(Promise promise);
    @ReactMethod public abstract void getSystemSettings(Promise promise);
    @ReactMethod public abstract void copyText(String text);
    /**
     * Structured payloads such as notification or call details arrive as one JSON string
     * rather than a bridge map.
     */
    @ReactMethod public abstract void showMessageNotification(String json);
    @ReactMethod public abstract void cancelAllNotifications();
    @ReactMethod public abstract void cancelNotification(String tag);
    @ReactMethod public abstract void getPushToken(Promise promise);
    @ReactMethod public abstract void deletePushToken(Promise promise);
    @ReactMethod public abstract void openNotificationSettings();
    @ReactMethod public abstract void setScreenOrientation(String mode);
    @ReactMethod public abstract void canUseFullScreenIntent(Promise promise);
    @ReactMethod public abstract void showIncomingCall(String json);
    @ReactMethod public abstract void dismissIncomingCall();
    @ReactMethod public abstract void openInstallPermissionSettings();
    @ReactMethod public abstract void canInstallPackages(Promise promise);
    /**
     * The update flow is split across separate calls whose order JavaScript drives itself, and
     * installUpdate receives a file path rather than the URL passed here.
     */
    @ReactMethod public abstract void downloadUpdate(String url, String sha256, String fileName, Promise promise);
    @ReactMethod public abstract void cancelUpdateDownload();
    @ReactMethod public abstract void installUpdate(String filePath, Promise promise);
    @ReactMethod public abstract void clearUpdateFiles();
    @ReactMethod public abstract void startCallService(String json, Promise promise);
    @ReactMethod public abstract void stopCallService();
    @ReactMethod public abstract void consumeLaunchAction(Promise promise);
    @ReactMethod public abstract void setImmersive(boolean enabled);
    /**
     * The secure and pref families share the same key and value shape and accept only strings, so
     * callers must serialize any other type before storing it.
     */
    @ReactMethod public abstract void secureSet(String key, String value, Promise promise);
    @ReactMethod public abstract void secureGet(String key, Promise promise);
    @ReactMethod public abstract void secureDelete(String key, Promise promise);
    @ReactMethod public abstract void prefSet(String key, String value, Promise promise);
    @ReactMethod public abstract void prefGet(String key, Promise promise);
    @ReactMethod public abstract void prefDelete(String key, Promise promise);
    @ReactMethod public abstract void getAudioRoutes(Promise promise);
    @ReactMethod public abstract void setAudioRoute(String routeId, Promise promise);
    @ReactMethod public abstract void startCallAudio(boolean speakerphone);
    @ReactMethod public abstract void stopCallAudio();
    @ReactMethod public abstract void setMicMuted(boolean muted);
    @ReactMethod public abstract void playSound(String name);
    @ReactMethod public abstract void startSoundLoop(String name);
    @ReactMethod public abstract void stopSoundLoop();
    @ReactMethod public abstract void soundboardStatus(Promise promise);
    /**
     * headersJson carries request headers as one JSON string, and gain is a double because
     * JavaScript numbers always cross the bridge as doubles.
     */
    @ReactMethod public abstract void soundboardPrepare(String url, String headersJson, Promise promise);
    @ReactMethod public abstract void soundboardPreview(String url, String headersJson, double gain, Promise promise);
    @ReactMethod public abstract void soundboardStop();
    @ReactMethod public abstract void soundboardForget(String url);
    @ReactMethod public abstract void startVoiceRecording(Promise promise);
    @ReactMethod public abstract void stopVoiceRecording(Promise promise);
    @ReactMethod public abstract void cancelVoiceRecording();
    @ReactMethod public abstract void getVoiceRecordingLevel(Promise promise);
    @ReactMethod public abstract void cacheMedia(String url, Promise promise);
    /**
     * bars, startMs, lengthMs and the later maxWidth and quality are declared double for the same
     * bridge reason, even where whole numbers are expected.
     */
    @ReactMethod public abstract void audioFileInfo(String uri, double bars, Promise promise);
    @ReactMethod public abstract void audioFileTrim(String uri, double startMs, double lengthMs, Promise promise);
    @ReactMethod public abstract void captureVideoFrame(String trackId, double maxWidth, double quality, Promise promise);
    @ReactMethod public abstract void staticFrame(String url, String headersJson, Promise promise);
    @ReactMethod public abstract void downloadFile(String url, String headersJson, String fileName, String mimeType, Promise promise);
    @ReactMethod public abstract void writeCacheFile(String base64, String fileName, Promise promise);
    @ReactMethod public abstract void setAppLanguage(String tag);

    /**
     * These two methods are the pair a JavaScript NativeEventEmitter calls as subscriptions are
     * added and removed, and count is the number of subscriptions being removed.
     */
    @ReactMethod public abstract void addListener(String eventName);
    @ReactMethod public abstract void removeListeners(double count);
}
