/*
 * Fetches one audio file over HTTP on a background AsyncTask and reports the outcome on the UI
 * thread together with the position it was built with, so the caller knows which item the file
 * belongs to. Bytes go to a ".part" file first. That file is renamed to the final name only after
 * a 200 response has been copied in full, so the final path appears only when a download
 * completes.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one audio file from the audio server, <server>/<productId>/<cpid>/<audio>, into
 * destination/temp/cpid/audio. The server is the preference "audio_server", by default the
 * string resource of that name.
 */
public class DownLoadUtils {
    private final String audio;
    private final String destination;
    private final String cpid;
    /**
     * Passed back unchanged in both callbacks.
     */
    private final int position;
    private final String productId;
    private DownLoadVoiceResult voiceResult;

    /** Both calls come on the UI thread. */
    public interface DownLoadVoiceResult {
        void downLoadSuccess(String path, int index);

        void downLoadFail(int index);
    }

    public DownLoadUtils(String audio, String destination, String cpid, int position, String productId) {
        this.audio = audio;
        this.destination = destination;
        this.cpid = cpid;
        this.position = position;
        this.productId = productId;
    }

    public void setVoiceResult(DownLoadVoiceResult voiceResult) {
        this.voiceResult = voiceResult;
    }

    /** Starts the download off the UI thread; a failed one leaves no file. */
    public void execute() {
        Context context = MyApplication.getInstance();
        // Read on every execute, so a changed preference applies to the next download.
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("audio_server", context.getString(R.string.audio_server));
        // For example, server "S", product "p", course "c1" and audio "w.mp3" give "S/p/c1/w.mp3".
        final String url = server + "/" + productId + "/" + cpid + "/" + audio;
        // destination must end in a separator, as getCurrentDestination's value does, giving
        // ".../voice/temp/c1/w.mp3".
        final File file = new File(destination + "temp" + File.separator + cpid + File.separator + audio);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File part = new File(file.getPath() + ".part");
                try {
                    // The result of mkdirs is ignored; if the folder is missing, opening the part
                    // file throws an IOException, which counts as a failure.
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Any status other than 200 fails without reading a body.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return false;
                        }
                        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // A failed rename also counts as a failed download.
                    return part.renameTo(file);
                } catch (IOException e) {
                    return false;
                } finally {
                    // After a successful rename there is no ".part" left, so this removes only a
                    // partial file from a failed attempt.
                    part.delete();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // With no listener, the outcome is dropped.
                if (voiceResult == null) {
                    return;
                }
                if (success) {
                    voiceResult.downLoadSuccess(file.getPath(), position);
                } else {
                    voiceResult.downLoadFail(position);
                }
            }
        }.execute();
    }
}
