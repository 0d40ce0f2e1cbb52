/*
 * Checks that a track's context menu on the Audio554517 screen sets it as ringtone, notification
 * or alarm sound through SetRingtoneService. A fake media-store provider, registered in setUp
 * under both authority forms, records the rows the service inserts. assertSet follows the system
 * default URI for a type back to its row and checks the file path and flag stored there. Each test
 * picks a menu group (1 ringtone, 2 notification, 3 alarm, which sets type 4) and a track, then
 * waits for the service's RINGTONE_SET or ERROR broadcast. Other tests cover the permission dialog
 * and pages, refusals shown as toasts, and remote tracks taken from a local HTTP server or a
 * registered cache map.
 */
package com.mivorio.rhomairama.car;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Sounds set through the screen's context menu and SetRingtoneService. 1 ringtone, 2 notification, 4 alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The OS's media store: keeps the added rows and types them by file name. */
    public static class Media extends ContentProvider {
        /**
         * Row with id i is rows.get(i - 1), because insert returns an id equal to the list size
         * after adding, so the first row gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * The type is guessed from the file name in the row's _data path.
         */
        public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(row(uri).getAsString("_data")); }
        /**
         * Queries return null, and updates and deletes change nothing; the tests read rows only
         * through row().
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /**
     * A new provider for each test instance, so rows from other tests never show up.
     */
    private final Media media = new Media();
    private List<Intent> answers;
    private Host host;
    private Audio554517 screen;

    @Before
    public void setUp() {
        host = new Host();
        // Reached with and without the user id RingtoneManager adds.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Collected in arrival order; assertSet removes each answer it checks.
        answers = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        screen = Robolectric.buildActivity(Audio554517.class).setup().get();
        // Menus are built for a track index, so the test waits until the list has rows.
        host.await(() -> screen.recyclerView.getChildCount() > 0);
    }

    // The write-settings page's answer is an app-op.
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this process's uid and package: MODE_ALLOWED when
        // allowed, MODE_ERRORED otherwise.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // The track's menu entry of the group, or null.
    private MenuItem entry(int group, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onTrackContextMenu(menu, track);
        // A negative index means no item has that group, as when the ringtone entry is left out.
        int i = menu.findGroupIndex(group);
        return i < 0 ? null : menu.getItem(i);
    }

    private void select(int group, int track) {
        screen.onContextItemSelected(entry(group, track));
    }

    // Waits for the answer; the audio must be in the type's folder and its row the default.
    private void assertSet(int type, String name, byte[] audio) throws Exception {
        host.await(() -> !answers.isEmpty());
        // remove(0) consumes the answer, so a later assertSet in the same test waits for the next
        // one.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.remove(0).getAction());
        // Type 1 maps to Ringtones, 2 to Notifications, and any other, here 4, to Alarms.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                type == 1 ? "Ringtones" : type == 2 ? "Notifications" : "Alarms"), name);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // Follows the default URI for the type to the fake store's row, which must point at the
        // file and carry the type's flag, for example is_alarm for type 4.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals(file.getPath(), row.getAsString("_data"));
        assertTrue(row.getAsBoolean(type == 1 ? "is_ringtone" : type == 2 ? "is_notification" : "is_alarm"));
    }

    private byte[] asset(String name) throws Exception {
        return host.app.getAssets().open("Audio554517/" + name).readAllBytes();
    }

    @Test
    public void setsEachSoundFromAnAssetTrack() throws Exception {
        select(1, 0);
        assertSet(1, "morning_tone.wav", asset("morning_tone.wav"));
        select(2, 1);
        assertSet(2, "evening_tone.wav", asset("evening_tone.wav"));
        // Group 3 is the alarm entry; the service sets it as type 4.
        select(3, 0);
        assertSet(4, "morning_tone.wav", asset("morning_tone.wav"));
    }

    // With neither write-settings nor storage granted yet.
    @Test
    public void asksForWriteSettingsFirst() throws Exception {
        // With both refused, the screen asks for write-settings first, through a dialog.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        select(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting a sound needs permission to change system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs queued work so the dialog's click takes effect.
        host.pump();
        // Cancel dropped the request: no page opens, and a later result 50 asks nothing.
        allowWriteSettings(true);
        // A late result for request code 50 after the cancel must not start the permission flow
        // again.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(false);
        select(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // Confirming opens the system write-settings page for a result, with request code 50.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", page.intent.getAction());
        assertEquals(50, page.requestCode);
        // The page answers CANCELED on back; the screen checks the permission itself.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        // Then the storage permission page, answered as the OS does.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The next page for result is the storage permission request; it answers with the
        // permission's name and result 0, granted, after which the service runs.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        assertSet(2, "evening_tone.wav", asset("evening_tone.wav"));
    }

    @Test
    public void refusesWhatCannotBeSet() {
        // Track 3 is a live stream and is refused as a notification sound with a toast.
        select(2, 3);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        MenuItem ringtone = entry(1, 0);
        // With no phone radio, the ringtone entry is not added to the menu.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1, 0));
        // From a menu opened while the radio was there.
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        // Without mounted external storage the alarm is refused as well; none of the three
        // refusals starts the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    // A remote track comes from its cached copy, else the server; a failed fetch answers ERROR.
    @Test
    public void remoteTrackComesFromTheCacheOrTheServer() throws Exception {
        // Port 0 takes a free port, which is read back below to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/drive.wav", exchange -> {
            // A content length of 6 matches the bytes of "served".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("served".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://localhost:" + server.getAddress().getPort() + "/drive.wav";
            ringtone(uri);
            assertSet(1, "drive.wav", "served".getBytes());

            Path copy = Files.write(Files.createTempFile("drive", ".wav"), "cached".getBytes());
            // A cache entry with a path and its flag set is used instead of the server, so the
            // file now holds "cached".
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.setPath(uri, copy.toString());
            cache.setFlag(uri, true);
            AudioCacheService.registerCacheMap("audio_cache.dat", cache);
            ringtone(uri);
            assertSet(1, "drive.wav", "cached".getBytes());

            // No context serves /gone.wav, so the download fails and the error message names that
            // file.
            ringtone(uri.replace("drive", "gone"));
            host.await(() -> !answers.isEmpty());
            assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(0).getAction());
            assertTrue(answers.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("gone.wav"));
        } finally {
            // Unregisters the cache map so it does not carry into other tests.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            server.stop(0);
        }
    }

    // Starts the service on a remote track as the screen does.
    private void ringtone(String uri) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.source = AudioItem.Source.REMOTE;
        // Type 1, ringtone, with the remote item passed as an extra.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 1));
    }
}
