/*
 * Loads a virtual background's image file off the main thread and logs one that can't be
 * decoded.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;

public class BackgroundImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private String path;

    @Override
    protected Bitmap doInBackground(String... paths) {
        path = paths[0];
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            AMLogManager.getInstance().sendErrorMessageWithStr("background image can't be decoded: " + path, "BackgroundImageLoadTask");
        }
    }
}
