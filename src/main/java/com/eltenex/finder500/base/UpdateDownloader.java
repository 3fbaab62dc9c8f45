package com.eltenex.finder500.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.eltenex.finder500.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the app's update file from R.string.update_url into Download and tells the outcome in a
 * toast. doInBackground runs on a worker thread; onPostExecute runs on the UI thread.
 */
public class UpdateDownloader extends AsyncTask<Void, Void, String> {
    private final Context context;
    private boolean saved;

    public UpdateDownloader(Context context) {
        super();
        this.context = context;
    }

    public void download() {
        execute();
    }

    /**
     * Returns the saved file's path, or the error message when the fetch or the write fails.
     */
    @Override
    protected String doInBackground(Void... voids) {
        try {
            URL url = new URL(context.getString(R.string.update_url));
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + Environment.DIRECTORY_DOWNLOADS + File.separator + new File(url.getPath()).getName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            saved = true;
            return file.getAbsolutePath();
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Toast.makeText(context, context.getString(saved ? R.string.update_saved : R.string.update_failed, result), Toast.LENGTH_LONG).show();
    }
}
