/*
 * Runs on the IntentService worker thread, one intent at a time. setRingtone reads the track,
 * folder and type from the intent, opens the matching asset, copies it into the shared audio
 * collection, registers it, and then points the system default of that type at the new entry.
 * onHandleIntent turns the result into a local broadcast and sends the error action both when
 * setRingtone returns false and when it throws. On Android 10 and later the copy goes through the
 * MediaStore; before that it is written as a file in the public directory.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a packaged track to public storage, adds it to the MediaStore and makes it the default
 * ringtone, notification sound or alarm. Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and actions share this prefix, so their names are unique to this service.
     */
    private static final String PREFIX = "com.JalteRen.ringthonepubgmobileofflinefree.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action and changes only on success, so every exit path, including an
        // exception, still sends a broadcast.
        String action = ACTION_ERROR;
        try {
            if (setRingtone(intent)) {
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        // An intent's categories must all appear in a receiver's filter, so a receiver must list
        // CATEGORY_DEFAULT to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setRingtone(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the ringtone type is used. Any value other than notification or
        // alarm also goes to the ringtones directory below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // When a folder is given, the asset is looked up under it; a null or empty folder means
        // the uri is a path from the assets root. For example, folder "sounds" with uri "a/b.mp3"
        // opens "sounds/a/b.mp3".
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        String directoryType;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directoryType = Environment.DIRECTORY_ALARMS;
        } else {
            directoryType = Environment.DIRECTORY_RINGTONES;
        }
        // Only the last path part becomes the file and display name, so "a/b.mp3" gives "b.mp3".
        String name = new File(item.uri).getName();

        ContentValues values = new ContentValues();
        // Without a title, the file name is used as the title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type is guessed from the name's extension; when it is unknown, no MIME column
        // is set.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Each flag is true only for its own type. For any other type value all three are false,
        // though the file still goes to the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The asset stream is opened before the branch and closed in the finally block, including
        // on the early false returns.
        InputStream in = getAssets().open(assetPath);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore picks the file, the copy goes through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH takes the same public directory name that the older branch writes
                // to.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                // The row is inserted before the data exists; the copy then fills the file behind
                // the returned content uri.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                // The result of mkdirs is ignored; if the directory cannot be made, the
                // FileOutputStream below throws and the error broadcast is sent.
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Any existing row for this path is deleted first, so the insert below gives the
                // file a single row with the new values.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            in.close();
        }
        // Reached only once a uri has been obtained; the default for the given type now points at
        // the new MediaStore row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. It closes the output stream in every case but
     * leaves the input stream to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
