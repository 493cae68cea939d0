package no.dalletro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The product images: fetched once from their URL into the app's image folder, read from there
 * afterwards, and removed when the products are downloaded again.
 */
public class RRFileUtil {

    private static final String IMAGE_DIRECTORY = "images";

    private static File imageFile(String url, Context context) {
        File directory = new File(context.getFilesDir(), IMAGE_DIRECTORY);
        directory.mkdirs();
        return new File(directory, Integer.toHexString(url.hashCode()));
    }

    /** The stored copy of the image, fetched first when there is none; null if it can't be had. */
    private static File fetchImage(String url, Context context) {
        File file = imageFile(url, context);
        if (!file.exists()) {
            File part = new File(file.getPath() + ".part");
            try {
                InputStream in = new URL(url).openStream();
                try {
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                part.renameTo(file);
            } catch (Exception e) {
                part.delete();
                return null;
            }
        }
        return file;
    }

    public static Bitmap loadImage(String url, Context context) {
        File file = fetchImage(url, context);
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }

    /** The image scaled from medium density to the screen's density. */
    public static Bitmap loadScaledBitmap(String url, Context context) {
        File file = fetchImage(url, context);
        if (file == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** Removes the stored images. */
    public static void cleanUp(Context context) {
        File[] files = new File(context.getFilesDir(), IMAGE_DIRECTORY).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
