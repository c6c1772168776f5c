/*
 * Runs once for every screen. Each test long-presses rows to open the screen's context menu and
 * picks the ringtone, notification, alarm or share entry. Results are checked through Robolectric
 * shadows: the default sound set with RingtoneManager, rows inserted into the content resolver,
 * the permission and settings requests the screen makes, started send intents, and toasts. setUp
 * marks external storage as mounted before every test, and tests that save a sound also grant
 * WRITE_EXTERNAL_STORAGE. contextMenu and choose find and click menu entries by their visible
 * titles, and assertDefaultIsTrack compares the default sound's bytes with the screen's asset
 * file.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/** Sets a row's track as ringtone, notification or alarm sound, and shares it, from each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * The screen activity class this instance runs against, supplied by the runner from screens().
     */
    private final Class<?> screen;
    private Application app;

    public RingtoneShareTest(Class<?> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppDriver.screens();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is the starting state; refusalsShowTheirMessages removes it later to
        // provoke the storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Long-presses row i; returns the context menu the screen shows. */
    private ListView contextMenu(Activity activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AppDriver.rowTitle(recycler, row);
        recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        // The menu shows as a framework AlertDialog, and its ListView holds one entry per choice.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses row i and taps the context-menu entry with that title. */
    private void choose(Activity activity, int row, int titleId) {
        ListView menu = contextMenu(activity, row);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text, taken from the same string resource the
            // caller names.
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                // getView builds the entry's view so that performItemClick has a view to pass;
                // both position and id are i.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no entry shows that title.
        throw new AssertionError("no context-menu entry " + title);
    }

    @Test
    public void eachTypeSetsThatDefaultToTheCopiedTrack() throws Exception {
        // Storage permission is granted up front, so no permission request interrupts the three
        // saves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = AppDriver.openScreen(screen);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Row i goes to type i (row 0 ringtone, row 1 notification, row 2 alarm), so each default
        // must hold a different track.
        for (int i = 0; i < types.length; i++) {
            choose(activity, i, entries[i]);
            AppDriver.runStartedServices();
            assertDefaultIsTrack(types[i], i);
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(app.getContentResolver()).getInsertStatements();
            // The latest media-store insert must flag the matching column, for example
            // IS_NOTIFICATION for row 1.
            assertEquals(Boolean.TRUE, inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(columns[i]));
        }
    }

    @Test
    public void withoutWriteSettingsTheRequestContinuesTheSave() throws Exception {
        // Denies the write-settings app op, so the screen has to ask for it before saving.
        setCanWriteSettings(false);
        Activity activity = AppDriver.openScreen(screen);
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen must be started for a result with request code 50.
        assertEquals(50, settings.requestCode);
        // The op is allowed before the result comes back, as if the user had turned the switch on.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The save goes on to ask for storage (request code 2 for a notification sound).
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, after the permission has already been granted on
        // the shadow application.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.runStartedServices();
        assertDefaultIsTrack(RingtoneManager.TYPE_NOTIFICATION, 1);
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        Activity activity = AppDriver.openScreen(screen);
        String[] titles = AppDriver.array(activity, screen.getSimpleName() + "_track_titles");
        choose(activity, 1, R.string.audio_context_menu_share);
        // Sharing a row sends the listening_to text with that row's title.
        assertShared(activity, activity.getString(R.string.listening_to, titles[1]));
        shadowOf(activity).clickMenuItem(R.id.share);
        // Nothing has played yet, so the menu share names the app.
        assertShared(activity, activity.getString(R.string.listening_to, activity.getString(R.string.app_name)));
        // Gives the row about to be played a 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppDriver.runStartedServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once row 2 is playing, the menu share names its title.
        assertShared(activity, activity.getString(R.string.listening_to, titles[2]));
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With phone type NONE the ringtone entry must be absent from row 0's menu.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Activity activity = AppDriver.openScreen(screen);
        ListView menu = contextMenu(activity, 0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            assertNotEquals(activity.getString(R.string.audio_context_menu_ringtone),
                    menu.getAdapter().getItem(i).toString());
        }
        // A ringtone choice that reaches the screen anyway is refused.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        // Item id 0 in group 1 is the choice the screen answers with the ringtone refusal toast.
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm choice is refused with the no-storage message that names
        // the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        AppDriver.runStartedServices();
        // Neither refusal may have set a default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The device's "modify system settings" switch for this app. */
    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // false maps to MODE_ERRORED and true to MODE_ALLOWED, both for this app's uid and
        // package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertShared(Activity activity, String text) {
        // Takes the next started activity, so each call consumes one share, in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The default of that type is the media-store entry holding the screen's track i. */
    private void assertDefaultIsTrack(int type, int i) throws Exception {
        String name = screen.getSimpleName();
        // Asset path of track i: for AudioX, AudioX/playlist_923303_417767_X/ followed by entry i
        // of AudioX_track_files.
        String asset = name + "/playlist_923303_417767_" + name.substring("Audio".length()) + "/"
                + AppDriver.array(app, name + "_track_files")[i];
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The media-store copy must match the asset byte for byte.
        assertArrayEquals(readAll(app.getAssets().open(asset)),
                readAll(app.getContentResolver().openInputStream(uri)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks until read returns -1, then closes the stream.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }
}
