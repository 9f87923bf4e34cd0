// Stand-in for eu.janmuller.android.simplecropimage.CropImage (the simplecropimage library): an
// Activity that crops without asking the user, using the Android Bitmap APIs only.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the image at the IMAGE_PATH extra, cuts the largest centred part with the ASPECT_X:ASPECT_Y
 * ratio (Integer extras; without them the whole image is kept), writes it back to the same path as
 * JPEG and finishes with RESULT_OK and the IMAGE_PATH extra. When the path is missing or the image
 * can't be read or written, it finishes with RESULT_CANCELED. It shows nothing.
 */
public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the path and aspect extras are read; the library's other options, such as output
        // size and scaling, have no effect here.
        String path = intent.getStringExtra(IMAGE_PATH);
        int aspectX = intent.getIntExtra(ASPECT_X, 0);
        int aspectY = intent.getIntExtra(ASPECT_Y, 0);

        if (path != null && crop(path, aspectX, aspectY)) {
            Intent result = new Intent();
            result.putExtra(IMAGE_PATH, path);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static boolean crop(String path, int aspectX, int aspectY) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            Log.e(TAG, "cannot read the image " + path);
            return false;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (w <= 0 || h <= 0) return false;
        int cropW = w;
        int cropH = h;
        if (aspectX > 0 && aspectY > 0) {
            // the largest cropW x cropH with cropW / cropH == aspectX / aspectY inside w x h
            if ((long) w * aspectY > (long) h * aspectX) {
                cropW = Math.max(1, (int) ((long) h * aspectX / aspectY));
            } else {
                cropH = Math.max(1, (int) ((long) w * aspectY / aspectX));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(path));
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot write the image " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
            if (cropped != source) cropped.recycle();
            source.recycle();
        }
    }
}
