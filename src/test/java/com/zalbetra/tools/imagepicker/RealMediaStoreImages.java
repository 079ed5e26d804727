package com.zalbetra.tools.imagepicker;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own MediaStore shadow answers every getBitmap with a 100x100 placeholder; this
 * empty shadow takes its place, so MediaStore's real code decodes the picked image.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaStoreImages {
}
