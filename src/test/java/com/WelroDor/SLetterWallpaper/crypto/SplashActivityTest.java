/*
 * Runs MainActivity under Robolectric against a local ConfigServer that serves this package's
 * config file, checking the splash layout, the brand overlay, the fetch-and-cache path, both error
 * dialogs, decodeData and encrypted storage. One server lives for the whole class, and a second is
 * started and stopped at once to get a port with no listener for the server-down cases. Before
 * each test the apiclient.endpoint system property is pointed at the live server, and asynchronous
 * outcomes are awaited by idling the main looper in a timed loop.
 */
package com.WelroDor.SLetterWallpaper.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.WelroDor.SLetterWallpaper.MainActivity;
import com.WelroDor.SLetterWallpaper.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import configserver.ConfigServer;

/** The splash screen's own jobs, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The server serves this file's parent directory, and the file name must be the package name
     * plus .json, or the server answers 404.
     */
    private static final Path CONFIG = Paths.get("stubs/server/configs/com.WelroDor.SLetterWallpaper.json");
    private static ConfigServer server;
    private static String stoppedServer;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ConfigServer(0, CONFIG.getParent());
        // Bound and then stopped, so its address is one where requests fail, which gives a
        // server-down endpoint.
        ConfigServer stopped = new ConfigServer(0, CONFIG.getParent());
        stoppedServer = "http://127.0.0.1:" + stopped.port() + "/";
        stopped.stop();
    }

    @Before
    public void pointApiClientAtServer() {
        // Reset before each test because the cache test switches the property to the stopped
        // server partway through.
        System.setProperty("apiclient.endpoint", "http://127.0.0.1:" + server.port() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static MainActivity start(boolean network) {
        if (!network) {
            Context app = RuntimeEnvironment.getApplication();
            // With no active network info the activity takes its no-connection path, so tests
            // started this way need no server.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper so posted callbacks run and sleeping 10
     * ms between checks; on timeout it just returns, and the next assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean requested(String query) {
        // Matches the logged request URL by substring, so the query must appear in the same order,
        // as in pkg=com.WelroDor.SLetterWallpaper&cc=unk.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit Tag")) {
            if (item.msg.contains("/api/v1/hello?" + query)) {
                return true;
            }
        }
        return false;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensWithSpinnerShowingAndOverlayHidden() {
        MainActivity activity = start(true);
        ProgressBar spinner = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo_appygen).getVisibility());
    }

    @Test
    public void brandOverlayLinksToBrandThenFadesOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ((SplashActivity) controller.get()).linksEnabled = true;
        MainActivity activity = controller.setup().get();
        View overlay = activity.findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        activity.findViewById(R.id.text_appygen).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The brand link carries utm parameters, with the package name as utm_content.
        assertEquals("https://splashbuilder.example?utm_source=ag_mobile_app&utm_medium=splash_screen&utm_medium"
                + "&utm_content=com.WelroDor.SLetterWallpaper", intent.getDataString());

        // At 2400 ms the overlay is still shown; after 1500 ms more, 3900 ms in all, it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void fetchCachesTheBodyAndLaunchesTheConfigThenTheCacheServesWhenTheServerIsDown() throws Exception {
        MainActivity fetched = start(true);
        waitFor(() -> fetched.config != null);
        // cc is unk while no network country ISO is set; the second launch below expects fr after
        // setting it.
        assertTrue(requested("pkg=com.WelroDor.SLetterWallpaper&cc=unk"));
        // The cache holds the response body as it was received, the encrypted hex, not the decoded
        // JSON.
        assertEquals(ConfigServer.encode(new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8)), fetched.loadSavedData());
        AppConfig config = fetched.config;
        assertEquals("S Letter Wallpaper\nWallpapers with the letter S & more", ShadowToast.getTextOfLatestToast());
        assertEquals("https://cdn.example.com/sletter/thumb.png", config.thumbUrl);
        assertEquals("https://cdn.example.com/sletter/icon.png", config.iconUrl);
        assertEquals("https://play.example.com/store/apps/details?id=com.WelroDor.SLetterWallpaper", config.shareUrl);
        assertEquals("https://play.example.com/store/apps/developer?id=WelroDor", config.moreUrl);
        assertEquals("market://details?id=com.WelroDor.SLetterWallpaper", config.rateUrl);
        assertEquals("https://welrodor.example.com/privacy", config.privacyUrl);
        assertEquals("mailto:contact@welrodor.example.com", config.contactUrl);
        // A premium value of "false" gives Boolean.FALSE, not null.
        assertEquals(Boolean.FALSE, config.premium);
        assertTrue(config.enabled && config.visible && !config.locked);
        assertEquals(3, config.priority);

        // This launch runs in the same application, so its prefs still hold the first body; the
        // fetch to the stopped server fails and the cached config is launched.
        System.setProperty("apiclient.endpoint", stoppedServer);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        MainActivity cached = start(true);
        waitFor(() -> cached.config != null);
        assertTrue(requested("pkg=com.WelroDor.SLetterWallpaper&cc=fr"));
        assertEquals("S Letter Wallpaper", cached.config.title);
    }

    @Test
    public void serverDownWithNothingCachedShowsServerDownDialog() throws Exception {
        // Robolectric gives each test a fresh application, so no cached body exists here.
        System.setProperty("apiclient.endpoint", stoppedServer);
        MainActivity activity = start(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Oops, our server is down for maintenance."));
        assertNull(activity.config);
    }

    @Test
    public void noNetworkDialogOkayClosesTheScreen() {
        MainActivity activity = start(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("Your device is not connected to the internet."));
        // The positive button finishes the activity once the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyDecodedDataShowsServerDownDialogAndCancelClosesTheScreen() throws Exception {
        MainActivity activity = start(false);
        // An encoded empty string decrypts without error but yields no data, which is handled like
        // a server failure.
        activity.handleData(ConfigServer.encode(""), false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("Oops, our server is down for maintenance."));
        assertNull(activity.config);
        // Cancelling the dialog also finishes the activity.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decodeDataReadsTheServersEncodingOnly() throws Exception {
        MainActivity activity = start(false);
        // The JSON is URL-encoded and encrypted, and decodeData returns it with the escaped
        // slashes turned into plain ones, while the space, é, & and ü come back unchanged.
        assertEquals("{\"url\":\"https://a.example/b c\",\"t\":\"é & ü\"}",
                activity.decodeData(ConfigServer.encode("{\"url\":\"https:\\/\\/a.example\\/b c\",\"t\":\"é & ü\"}")));
        // Input that is not hex gives null rather than throwing.
        assertNull(activity.decodeData("not hex at all!"));

        // Valid ciphertext of the URL-encoded form of {} under another key and a zero IV;
        // decodeData must still return null for it.
        Cipher other = Cipher.getInstance("AES/CBC/PKCS5Padding");
        other.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("another-key-0123".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(new byte[16]));
        StringBuilder hex = new StringBuilder();
        for (byte b : other.doFinal("%7B%7D".getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b));
        }
        assertNull(activity.decodeData(hex.toString()));
    }

    @Test
    public void cacheAndBackupAreStoredEncrypted() {
        MainActivity activity = start(false);
        assertNull(activity.loadSavedData());
        activity.saveData("cached-response-body");
        assertEquals("cached-response-body", activity.loadSavedData());
        activity.saveBackup("backup-payload");
        // The backup is readable through EncryptedPrefs with the preferences file, that secret and
        // hashed names, under key bkpad.
        assertEquals("backup-payload",
                new EncryptedPrefs(activity, "preferences", "AOIFDc8795ZD5", true).get("bkpad"));

        Map<String, ?> stored = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getAll();
        // Exactly two entries, the cache and the backup, share the preferences file.
        assertEquals(2, stored.size());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            String plain = entry.getKey() + "=" + entry.getValue();
            // No hashed name and no encrypted value may contain a plain name or payload.
            assertFalse(plain, plain.contains("data") || plain.contains("bkpad")
                    || plain.contains("cached-response-body") || plain.contains("backup-payload"));
        }
    }
}
