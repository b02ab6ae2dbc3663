/*
 * Loads a picked image from a content URI as a downscaled bitmap, optionally rotated upright, and
 * writes a JPEG copy of it to a temporary file. getBitmap drives the flow: it asks
 * resolveBitmapOrientation for a rotation in degrees, decodes the image twice through the
 * activity's content resolver (once for size, once for pixels), hands the result to
 * applyOrientation, then compresses it into the file held in mUploadingFile. encodeTobase64 is
 * static and sits outside that flow, turning any bitmap into a Base64 JPEG string.
 */
package com.wellavex.engage.utility;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUploadsHelper {
    private final String TAG = "StoryCreateFragment";
    private Activity activity;
    /**
     * Temporary JPEG from the latest getBitmap call; each call creates a new file and replaces
     * this reference.
     */
    private File mUploadingFile;

    public PhotoUploadsHelper(Activity act){
        this.activity = act;
    }
    /**
     * A FileNotFoundException, or a file that decodes to no image, shows a toast and returns null.
     * Any other IOException returns whatever bitmap was decoded so far, which may be null.
     */
    public Bitmap getBitmap(Uri uri, boolean orientationCheck){
        Log.d(TAG, "Selected Image URI: " + uri.toString());

        Bitmap bitmap = null;
        InputStream in = null;
        OutputStream os = null;
        int orientation = 0;
        try{
            // get image orientation
            if(orientationCheck) {
                // Needs only the URI, so it runs before any decoding; an exception thrown here
                // ends the method through the catches below with bitmap still null.
                orientation = resolveBitmapOrientation(uri);
                Log.d(TAG, "Orientation: " + orientation);
            }

            // read bitmap dimensions
            in = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // read dimensions only
            // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null, only
            // filling outWidth and outHeight for the scale below.
            BitmapFactory.decodeStream(in, null, options);

            // Scale is the larger of the rounded height and width ratios to 640, and stays 1 when
            // neither side exceeds 640; for 3000x2000, 2000/640 rounds to 3 and 3000/640 rounds to
            // 5, so scale is 5.
            int scale=1;
            int imageDimensionLimit = 640;
            if (options.outHeight > imageDimensionLimit) {
                scale = (int) Math.round((double) options.outHeight / (double) imageDimensionLimit);
            }
            if (options.outWidth > imageDimensionLimit) {
                int scaleW =(int) Math.round((double) options.outWidth / (double) imageDimensionLimit);
                scale = (scaleW > scale) ? scaleW : scale;
            }

            options.inJustDecodeBounds = false; // read full data
            // The decoder rounds inSampleSize down to a power of two, so a scale of 5 decodes at
            // 1/4 (750x500 in the example above), and a side can still end up over 640.
            options.inSampleSize = scale; // set scaling

            // The bounds pass consumed the stream, so the pixel pass needs a freshly opened one.
            in.close(); // reopen stream after reading dimensions
            in = activity.getContentResolver().openInputStream(uri);

            bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                // Thrown as FileNotFoundException so an undecodable URI reaches the same catch
                // that shows the toast.
                throw new FileNotFoundException("No image in " + uri);
            }

            if(orientationCheck) {
                bitmap = applyOrientation(bitmap, orientation);
            }

            mUploadingFile = File.createTempFile("uploading", "jpg");
            mUploadingFile.deleteOnExit();
            os = new FileOutputStream(mUploadingFile);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The JPEG at quality 82 is built in memory and copied to the file in one write; the
            // caller still gets the uncompressed bitmap, not one re-read from this JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, baos);
            byte[] image = baos.toByteArray();
            os.write(image, 0, image.length);
            // Uses 1000 bytes per KB with no decimals, e.g. 153600 bytes logs as 154 KB.
            Log.d(TAG, String.format("Image size: %,.0f KB", image.length/ 1000.0));
            baos.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(activity, "Error when selecting image.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    /**
     * Returns degrees from the EXIF tag read through the URI's path, or from the media store
     * orientation column when EXIF gives no positive value.
     */
    private int resolveBitmapOrientation(Uri uri) throws IOException {
        ExifInterface exif = new ExifInterface(uri.getPath());

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        int degrees = 0;
        // getAttributeInt returns the -1 default when the tag is absent; that case and
        // ORIENTATION_UNDEFINED (0) both take the media store branch.
        if (orientation > 0) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                // Mirrored orientations also fall through here and produce no rotation, since only
                // the three pure rotations are mapped.
                default:
                    degrees = 0;
                    break;
            }
        } else if (activity.getContentResolver() != null) {
            // no EXIF data, fall back to the media store orientation column
            Cursor cursor = activity.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                    null,
                    null,
                    null);
            if (cursor != null) {
                int count = cursor.getCount();
                // Only a single matching row is used; zero or several rows leave degrees at 0.
                if (count == 1) {
                    cursor.moveToFirst();
                    degrees = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return degrees;
    }

    /**
     * Rotating by 90 or 270 swaps the dimensions, e.g. 750x500 becomes 500x750; the final true
     * argument enables filtering during the transform.
     */
    private Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        // create new Matrix to transform it using the orientation
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotatedBitmap=Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return rotatedBitmap;
    }
    /**
     * Compresses at quality 100, and Base64.DEFAULT wraps the output into lines, so the returned
     * string contains newline characters.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }
}
