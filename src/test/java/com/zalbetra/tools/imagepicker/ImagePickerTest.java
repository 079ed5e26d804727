package com.zalbetra.tools.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalbetra.vegasscratch.GameHost;
import com.zalbetra.vegasscratch.VegasScratch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private VegasScratch activity;

    @Before
    public void startApp() {
        activity = GameHost.start(new Intent(Intent.ACTION_MAIN));
    }

    /** A JPEG of the given size, and its EXIF orientation when not 0. */
    private File jpeg(int width, int height, int exifOrientation) throws Exception {
        File file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Zero means no orientation tag is written, so the file carries none.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    private ShadowActivity.IntentForResult openPicker() {
        ImagePicker.openImage();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void pickedImageReachesTheGameAsJpeg() throws Exception {
        // getNextStartedActivityForResult takes the first open's request off the queue here, so
        // the result below answers the second open.
        openPicker();
        ShadowActivity.IntentForResult picker = openPicker();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        File picked = jpeg(1200, 800, 0);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        GameHost.idleGL();

        // The expected bytes come from the same helpers applied to the same file, so the native
        // log's byte count must match exactly.
        Bitmap resized = ImagePicker.getResizedBitmap(BitmapFactory.decodeByteArray(Files.readAllBytes(picked.toPath()), 0, (int) picked.length()), 400);
        byte[] expected = ImagePicker.bitmapToByteArray(resized);
        assertEquals(Arrays.asList("ImagePickerResult bytes=" + expected.length), GameHost.nativeLog());
        // Traced: the longer side, 1200, becomes 400, and the height is 800 * 400 / 1200 = 266.67,
        // which comes out as 266.
        assertEquals("400x266", size(resized));
        // 0xFF 0xD8 is the JPEG start-of-image marker, showing the bytes are JPEG and not raw
        // pixels.
        assertEquals((byte) 0xFF, expected[0]);
        assertEquals((byte) 0xD8, expected[1]);
        // Sizes are scaled up as well as down: for 50x100 the longer side, 100, becomes 400, and
        // the width becomes 50 * 400 / 100 = 200.
        assertEquals("200x400", size(ImagePicker.getResizedBitmap(Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888), 400)));
    }

    @Test
    public void imagesAreTurnedUpright() throws Exception {
        Bitmap image = Bitmap.createBitmap(400, 266, Bitmap.Config.ARGB_8888);
        // Only the file's EXIF tag matters here; the 400x266 bitmap passed in is what is rotated,
        // so 90 degrees swaps it to 266x400.
        assertEquals("266x400", size(ImagePicker.rotateImageIfRequired(image, activity,
                Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90)))));
        // A 180-degree turn keeps width and height.
        assertEquals("400x266", size(ImagePicker.rotateImageIfRequired(image, activity,
                Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_180)))));

        Uri exifOnly = Uri.parse("content://picker/images/1");
        byte[] rotated270 = Files.readAllBytes(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_270).toPath());
        // This content URI has no file behind it, only a stream of a JPEG tagged 270, so the
        // orientation must be read from the stream.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(exifOnly, () -> new ByteArrayInputStream(rotated270));
        assertEquals("266x400", size(ImagePicker.rotateImageIfRequired(image, activity, exifOnly)));

        Uri mediaStore = Uri.parse("content://picker/images/2");
        RoboCursor orientation = new RoboCursor();
        orientation.setColumnNames(Collections.singletonList(MediaStore.Images.Media.ORIENTATION));
        orientation.setResults(new Object[][] {{90}});
        shadowOf(activity.getContentResolver()).setCursor(mediaStore, orientation);
        // A second content URI has no stream but a MediaStore cursor whose ORIENTATION column is
        // 90, and that alone must turn the image.
        assertEquals("266x400", size(ImagePicker.rotateImageIfRequired(image, activity, mediaStore)));
    }

    @Test
    public void cancelMissingOrUnreadableImagesHandNull() throws Exception {
        ShadowActivity.IntentForResult picker = openPicker();
        // createTempFile leaves the file empty, so it cannot be decoded.
        File unreadable = File.createTempFile("broken", ".jpg", activity.getCacheDir());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        // Three results are answered: cancelled, OK with no data, and OK with the empty file; each
        // must send one null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unreadable)));
        // A request code that is not the picker's is not handled: the call returns false and sends
        // nothing, so the count below stays at three.
        assertFalse(new ImagePicker().onActivityResult(picker.requestCode + 1, Activity.RESULT_OK, null));
        GameHost.idleGL();

        assertEquals(Collections.nCopies(3, "ImagePickerResult null"), GameHost.nativeLog());
    }
}
