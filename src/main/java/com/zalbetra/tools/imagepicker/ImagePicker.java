/*
 * Lets native Cocos2d-x code ask the user to pick an image and get it back as JPEG bytes through
 * the native ImagePickerResult callback. openImage creates one shared listener, registers it once,
 * then starts a GET_CONTENT request for any image type. The chosen image comes back in
 * onActivityResult. It is decoded, scaled to fit a 400-pixel box and turned upright from
 * MediaStore or EXIF orientation data. It is then encoded and handed to native code. Cancellation
 * or any failure after the picker returns reports null instead.
 */
package com.zalbetra.tools.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePicker implements PreferenceManager.OnActivityResultListener
{
    private static String TAG = "ImagePicker";
    /**
     * Request code that tags the picker launch, so onActivityResult can tell its own result from
     * other activities' results.
     */
    private static final int IMAGE_PICKER_ACTIVITY = 591850;

    /**
     * The listener is created on the first openImage call and then kept for the process;
     * m_Initialized stops it being registered with Cocos2dxHelper more than once.
     */
    static private ImagePicker m_Self;
    static private boolean m_Initialized;

    public static void openImage()
    {
        if (!m_Initialized) {
            m_Initialized = true;
            m_Self = new ImagePicker();
            Cocos2dxHelper.addOnActivityResultListener(m_Self);
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try
        {
            // If no activity can take the intent, the exception is only logged and native code
            // gets no ImagePickerResult call for this request.
            Cocos2dxHelper.getActivity().startActivityForResult(intent, IMAGE_PICKER_ACTIVITY);
        }
        catch(Exception e)
        {
            Log.i(TAG, e.toString());
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning false for other request codes leaves those results to other listeners.
        if (requestCode != IMAGE_PICKER_ACTIVITY) return false;

        if (resultCode == Activity.RESULT_OK) {
            final Uri imageURI = data.getData();
            if (imageURI != null) {
                try
                {
            		Bitmap imageBMP = MediaStore.Images.Media.getBitmap(Cocos2dxHelper.getActivity().getContentResolver(), imageURI);
                    if (imageBMP != null) {
                        // Scaling runs before rotation, so the rotate works on the small bitmap; a
                        // 90 or 270 degree turn only swaps width and height, so both stay within
                        // 400.
                        Bitmap resizedImagePB = getResizedBitmap(imageBMP, 400);		// Fit within 400 pixels, keeping the aspect ratio
                        resizedImagePB = rotateImageIfRequired(resizedImagePB, Cocos2dxHelper.getActivity(), imageURI);
                        ImagePickerResult(bitmapToByteArray(resizedImagePB));
                        return true;
                    }
                }
                catch(Exception e)
                {
                    Log.i(TAG, e.toString());
                }
            }
        }
        // Reached on cancel, a missing URI, a null bitmap or any exception above, so native code
        // always gets one callback per result, with null for failure.
        ImagePickerResult(null);
        return false;
    }

    public native static void ImagePickerResult(final byte[] image_data);

    /**
     * Scales so the longer side equals maxSize, keeping the aspect ratio and truncating the other
     * side. Example: 1200x800 gives ratio 1.5 and 400x266; 800x1200 gives 266x400. Smaller images
     * are enlarged the same way, so 200x100 becomes 400x200.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        float ratioBitmap = (float) image.getWidth() / (float) image.getHeight();
        int finalWidth = maxSize, finalHeight = maxSize;

        if (ratioBitmap > 1) {
            finalHeight = (int) ((float) maxSize / ratioBitmap);
        } else {
            finalWidth = (int) ((float) maxSize * ratioBitmap);
        }
        return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 98 of 100 keeps the picture close to the bitmap; JPEG stores no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 98,stream);
        return stream.toByteArray();
    }

    ////////////////////////////////////////////////////////
    // Rotates the image if required to be upright.

    public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) {
        String orientationColumn[] = {MediaStore.Images.Media.ORIENTATION};
        int orientation = 0;

        // A non-content URI, such as a file URI, is read as a file path, and its EXIF orientation
        // alone decides the rotation.
        if (!selectedImage.getScheme().equals("content")) {
            try {
                ExifInterface ei = new ExifInterface(selectedImage.getPath());
                switch (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return rotateImage(img, 90);
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return rotateImage(img, 180);
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return rotateImage(img, 270);
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        return img;
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Exif err1 : "+e.toString());
                return img;
            }
        }

        // For content URIs the MediaStore orientation column is tried first; its value is used
        // directly as the rotation in degrees.
        Cursor cur = context.getContentResolver().query(selectedImage, orientationColumn, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            orientation = cur.getInt(0);
            cur.close();
            // A zero orientation or no row falls through to the EXIF check below rather than
            // returning the bitmap unchanged.
            if (orientation > 0) {
                return rotateImage(img, orientation);
            }
        }
        else
        {
            if (cur != null) cur.close();
        }

        try {
            // ExifInterface can read from an InputStream only from API 24 on; older devices skip
            // this step and keep the bitmap as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream in = context.getContentResolver().openInputStream(selectedImage);
                ExifInterface ei = new ExifInterface(in);
                in.close();
                switch (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return rotateImage(img, 90);
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return rotateImage(img, 180);
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return rotateImage(img, 270);
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        return img;
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Exif err0 : "+e.toString());
        }

        return img;
    }

    /**
     * Rotates around the origin with bilinear filtering; createBitmap sizes the result to the
     * rotated bounds. If it throws, the unrotated bitmap is returned.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }
        catch (Exception e) {
            return img;
        }
    }
}
