/*
 * Checks the ringtone, notification and alarm entries of the Audio296991 context menu under
 * Robolectric. An entry is picked with TrackInfoTest.select and the host is pumped; assertSet then
 * reads the new default back from the media store and compares its bytes with the source track.
 * External storage is marked mounted before each test, and host services are stopped after it.
 * Write-settings access is steered through the shadow app-ops mode, and storage through the shadow
 * grant and rationale state; askBoth and answer go through the two confirm dialogs in that order.
 */
package com.mivorio.dev712252.app778962;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import host.Host;
import java.io.InputStream;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the context menu's ringtone (1), notification (2) and alarm (3) entries and their permission flows. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    private static Audio296991 start() {
        Audio296991 activity = Robolectric.buildActivity(Audio296991.class).setup().get();
        Host.pump();
        return activity;
    }

    private void canWriteSettings(boolean allowed) {
        // allowed maps to MODE_ALLOWED, anything else to MODE_ERRORED, for this process's uid and
        // package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Asserts the confirm dialog's message and presses its positive button. */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Idling the main looper after the click lets the dialog's handler run before the caller
        // goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The type's default is the track, in the type's public folder with only its type's flag (read back). */
    private void assertSet(int type, String dir, String file, String title) throws Exception {
        // Finds the current default for the type, then queries that media row for its title, path,
        // name and the three type flags.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] columns = {AudioColumns.TITLE, AudioColumns.RELATIVE_PATH, AudioColumns.DISPLAY_NAME,
                AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
        try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // One joined string is compared, e.g. "Night Tone|Alarms|night_tone.wav|0|0|1" for an
            // alarm, so a mismatch shows every column at once; the trailing slash of RELATIVE_PATH
            // is removed first.
            assertEquals(title + "|" + dir + "|" + file + "|" + (type == TYPE_RINGTONE ? 1 : 0) + "|"
                            + (type == TYPE_NOTIFICATION ? 1 : 0) + "|" + (type == TYPE_ALARM ? 1 : 0),
                    row.getString(0) + "|" + row.getString(1).replaceAll("/$", "") + "|" + row.getString(2)
                            + "|" + row.getInt(3) + "|" + row.getInt(4) + "|" + row.getInt(5));
        }
        // If the stream URL ends with the file name, the source bytes are fetched from that URL;
        // otherwise they come from the bundled asset folder. The media copy must match byte for
        // byte.
        String stream = app.getString(R.string.Audio296991_stream_file_url);
        try (InputStream copy = app.getContentResolver().openInputStream(uri);
             InputStream track = stream.endsWith("/" + file) ? new URL(stream).openStream()
                     : app.getAssets().open("Audio296991/playlist_778962_712252_296991/" + file)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultOfItsType() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Audio296991 activity = start();
        // Rows 0, 1 and 3 with groups 1, 2 and 3 set the ringtone, notification and alarm defaults
        // respectively.
        TrackInfoTest.select(activity, 0, 1);
        TrackInfoTest.select(activity, 1, 2);
        TrackInfoTest.select(activity, 3, 3); // the stream file, not downloaded
        Host.pump();
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.wav", "Morning Tone");
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "noon_tone.wav", "Noon Tone");
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "night_tone.wav", "Night Tone");
        // Exactly three BROADCAST_RINGTONE_SET broadcasts are expected, one for each entry.
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getAction()
                .equals(SetRingtoneService.BROADCAST_RINGTONE_SET)).count());
    }

    /** Without either permission: the write-settings screen, then the storage rationale; true grants both. */
    private Audio296991 askBoth(boolean grantSettings) {
        // Write-settings is denied and a storage rationale is due, so picking the alarm entry on
        // row 2 first shows the write-settings confirm.
        canWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio296991 activity = start();
        TrackInfoTest.select(activity, 2, 3);
        confirm(activity.getString(R.string.write_settings_permission_request));
        // The confirm must start the manage-write-settings screen for this package's "package:"
        // URI. The mode is changed before RESULT_OK is delivered, so the activity sees the new
        // state on return.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        canWriteSettings(grantSettings);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        return activity;
    }

    private static void answer(Audio296991 activity, int result) {
        confirm(activity.getString(R.string.file_save_permission_request));
        // The request must ask for storage alone, and the result is fed back with that request's
        // own code.
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {result});
        Host.pump();
    }

    @Test
    public void withoutPermissionsTheRationaleAsksAndAGrantFinishesTheJob() throws Exception {
        Audio296991 activity = askBoth(true);
        // The grant is also recorded in the shadow's package state, not only in the result array.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening_tone.wav", "Evening Tone");
    }

    @Test
    public void aDenialLeavesNothingSet() {
        Audio296991 activity = askBoth(false);
        Host.pump();
        // Back from settings without the grant: no storage step follows.
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // A second run with write-settings granted reaches the storage request, and denying that
        // request must leave no alarm default.
        activity = askBoth(true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void liveStreamAndPhonelessDeviceGetTheirMessages() {
        shadowOf(app).grantPermissions(STORAGE);
        Audio296991 activity = start();
        // Row 4 is the live stream; its notification entry only shows a toast.
        TrackInfoTest.select(activity, 4, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, row 0 no longer offers a group-1 entry, so select throws. A hand-built
        // item in group 1 is then sent directly to reach the message.
        assertThrows(AssertionError.class, () -> TrackInfoTest.select(activity, 0, 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }
}
