/*
 * Takes an audio item, its playlist folder and a RingtoneManager sound type from the intent, and
 * opens the track's bytes with open. It builds MediaStore values that flag the entry as exactly
 * one of ringtone, notification or alarm, and never as music. It then inserts an entry whose file
 * lands in the public folder for that type, copies the bytes into it and makes its URI the default
 * sound for the type. Any IOException or RuntimeException, including a null item, ends in an ERROR
 * broadcast; otherwise RINGTONE_SET is broadcast.
 */
package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the public folder
 * for that kind of sound, adds it to the MediaStore as such a sound and makes it the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the intent extras and of the broadcast actions; the callers' extras such as NAME +
     * "AUDIO_ITEM" must use it too.
     */
    private static final String NAME = "com.fennorex.anachidhamasiya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
        String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Set to ERROR by the catch below, so a single broadcast reports either outcome.
        String event = "RINGTONE_SET";
        try (InputStream in = open(item, folder)) {
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the item's URI, e.g. "track1.wav", and the MIME
            // type is looked up from that name's extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            OutputStream out;
            // Before Android 10 the service writes the file itself at an absolute path and records
            // that path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the public folder it is given.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert leaves out null too, which the check below turns into an
                // IOException.
                out = sound != null ? getContentResolver().openOutputStream(sound) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet, and the FileOutputStream below needs it.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            // Reaching the catch here makes the broadcast ERROR without touching the default
            // sound.
            if (sound == null || out == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Closes the output even when the copy fails part way; the input is closed by the
            // outer try.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    copy.write(buffer, 0, n);
                }
            }
            // Runs only after every byte is copied, so the default never points at a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        // Sent after either outcome, with action NAME + "RINGTONE_SET" or NAME + "ERROR".
        sendBroadcast(new Intent(NAME + event).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's bytes: an asset under the playlist's folder, a web file or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An empty or null folder means the asset lies at the root; folder "Audio93103" with uri
        // "track1.wav" opens "Audio93103/track1.wav".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isWebUri()) {
            return new URL(item.uri).openStream();
        }
        // Any item that is neither an asset nor a web URI is read as a file path.
        return new FileInputStream(item.uri);
    }
}
