/*
 * onHandleIntent maps the requested type to a public folder and a MediaStore flag, then openAudio
 * picks the source stream and copy writes it to the target file before the MediaStore insert and
 * the default change. IntentService runs each intent on its worker thread, one at a time, so
 * copies never overlap. Every outcome is reported only as a local broadcast, sent through
 * broadcast.
 */
package com.mivorio.rhomairama.car;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio into the
 * matching public folder of external storage, adds the copy to the MediaStore and makes it the
 * system default of that type. Answers with RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.rhomairama.car.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.rhomairama.car.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.rhomairama.car.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.rhomairama.car.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.rhomairama.car.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is 1 ringtone, 2 notification or 4 alarm, as RingtoneManager numbers them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the ringtone is set; any type other than ringtone or notification,
        // not just the alarm value, takes the alarm branch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder cannot be made, opening the output file in copy
            // throws an IOException, which ends in the ERROR broadcast.
            dir.mkdirs();
            // The copy is named after the uri's last segment, so ".../tracks/drive.wav" becomes
            // "drive.wav", and a later track with the same last segment replaces that file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // copy closes the stream that openAudio returns, even when the copy fails.
            copy(openAudio(item, folder), file);

            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            Uri uri = this.getContentResolver().insert(contentUri, values);
            // A refused insert is turned into an IOException so it takes the same error path as a
            // failed copy.
            if (uri == null) {
                throw new IOException(this.getString(R.string.unable_to_add_to_media_store, path));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            this.broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            // The message goes under FileDownloader's error key, so listeners can read both
            // services' errors with the same extra.
            error.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, e.toString());
            this.broadcast(error);
        }
    }

    /**
     * An asset lies under the playlist folder (the uri alone when there is none). A remote track
     * is read from its downloaded copy when the cache has one, else from the server.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            return this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // When no map is registered under that name, or it has no file for the uri, the track is
        // read from its URL.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        File cached = cacheMap != null ? cacheMap.getCachedFile(item.uri) : null;
        if (cached != null) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list the default category, or the broadcast will not match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
