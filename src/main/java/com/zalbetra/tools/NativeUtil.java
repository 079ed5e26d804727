/*
 * Keeps a last-in-first-out stack of non-empty deep-link keys behind static push and pop methods,
 * and copies text to the system clipboard on the UI thread. It also requests screen orientations,
 * maps the display rotation to a code from 1 to 4, and plays vibrations by level. The static
 * methods share m_DeepLinkList and m_CopyText, and every platform call goes through
 * Global.getMainActivity(). SendDeepLinkEventInvoker wraps the native sendDeepLinkEvent in a
 * Runnable so it can be handed to code that runs Runnables.
 */
package com.zalbetra.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

public class NativeUtil {
    /**
     * Used as a stack: pushShareKey appends at the end and popDeepLinkKey removes from the end, so
     * the newest key comes out first.
     */
    public static ArrayList<String> m_DeepLinkList = new ArrayList<String>();
    /**
     * Holds the text from the latest copyText call. The posted task reads this field when it runs,
     * so two calls made before either task runs both copy the second text.
     */
    public static String m_CopyText = "";

    /**
     * Null and empty keys are dropped without notice. Duplicates are kept, so the same key can be
     * popped more than once.
     */
    public static void pushShareKey(String sharekey) {
        if (sharekey != null) {
            if (sharekey.length() == 0) {
                return;
            }
        } else {
            return;
        }
        m_DeepLinkList.add(sharekey);
    }

    /**
     * Returns "" when the stack is empty. After pushing "a" and then "b", successive calls return
     * "b", then "a", then "".
     */
    public static String popDeepLinkKey() {
        String ret = "";
        if (m_DeepLinkList.size() > 0) {
            ret = m_DeepLinkList.get(m_DeepLinkList.size() - 1);
            m_DeepLinkList.remove(m_DeepLinkList.size() - 1);
        }

        return ret;
    }

    public static int deeplinkTotal() {
        return m_DeepLinkList.size();
    }

    public static void copyText(String text) {
        m_CopyText = text;
        // The clipboard write is posted through Global.runUITask. A failure there is only logged
        // and never reaches the caller.
        Global.runUITask(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) Global.getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("VS UserID", m_CopyText);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception ex) {
                    Log.e("NativeUtil", ex.getMessage(), ex);
                }
            }
        });
    }

    // The Display Orientation : 1 - portrait / 2 - reverse portrait / 3 - reverse landscape / 4 - landscape
    public static void setAutoRotate(boolean on) {
        // Sensor landscape lets the screen follow the device between both landscape sides. Turning
        // rotation off locks the screen to the code getOrientation reports now, so it stays where
        // it is. A code outside 1 to 4 leaves the request unchanged.
        if (on) {
            Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            int nRotation = getOrientation();
            if (nRotation == 1) {
                Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (nRotation == 2) {
                Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (nRotation == 3) {
                Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (nRotation == 4) {
                Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    public static void changeToPortrait() {
        Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void changeToLandscape() {
        Global.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Maps Display.getRotation() to the codes listed above. Normally ROTATION_0 gives 1, 180 gives
     * 2, 270 gives 3 and 90 gives 4. For example, an upright portrait screen reports ROTATION_0
     * and yields 1.
     */
    public static int getOrientation() {
        try {
            WindowManager windowManager = (WindowManager) Global.getMainActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int nRotation = display.getRotation();
                int nResult = 0;
                int nOrient = Global.getMainActivity().getRequestedOrientation();

                // Rotation 0 or 180 while a landscape orientation is requested is treated as
                // landscape. In that case the second table is used: ROTATION_0 becomes 4 and
                // ROTATION_180 becomes 3.
                if ((nRotation == Surface.ROTATION_0 || nRotation == Surface.ROTATION_180) && (nOrient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || nOrient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || nOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
                    nResult = 1;
                }

                if (nResult != 0) {
                    if (nRotation == Surface.ROTATION_0) {
                        nRotation = 4;
                    } else if (nRotation == Surface.ROTATION_180) {
                        nRotation = 3;
                    } else if (nRotation == Surface.ROTATION_270) {
                        nRotation = 2;
                    } else if (nRotation == Surface.ROTATION_90) {
                        nRotation = 1;
                    }
                } else {
                    if (nRotation == Surface.ROTATION_0) {
                        nRotation = 1;
                    } else if (nRotation == Surface.ROTATION_180) {
                        nRotation = 2;
                    } else if (nRotation == Surface.ROTATION_270) {
                        nRotation = 3;
                    } else if (nRotation == Surface.ROTATION_90) {
                        nRotation = 4;
                    }
                }
                return nRotation;
            }
        } catch (Exception e) {
            Log.d("vegasscratch", "setAutoRotate : " + e.toString());
        }
        // Returns 4 (landscape) when there is no default display or when any lookup throws.
        return 4;
    }

    /**
     * On API 26 and later, levels 1 to 4 give a 6 ms pulse at amplitudes 160, 190, 220 and 255,
     * out of a maximum of 255. Level 0 gives a 100 ms pulse at the default amplitude. Below API 26
     * only level 0 vibrates, for 100 ms. Any other level, or a device without a vibrator, does
     * nothing.
     */
    public static void vibrate(int nVibratePrefs) {
        try {
            Vibrator v = (Vibrator) Global.getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);

            if (!v.hasVibrator())
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (nVibratePrefs == 1) {
                    v.vibrate(VibrationEffect.createOneShot(6, 160));
                } else if (nVibratePrefs == 2) {
                    v.vibrate(VibrationEffect.createOneShot(6, 190));
                } else if (nVibratePrefs == 3) {
                    v.vibrate(VibrationEffect.createOneShot(6, 220));
                } else if (nVibratePrefs == 4) {
                    v.vibrate(VibrationEffect.createOneShot(6, 255));
                } else if (nVibratePrefs == 0) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } else {
                if (nVibratePrefs == 0) {
                    v.vibrate(100);
                }
            }
        } catch (Exception e) {
            Log.d("vegasscratch", "vibrate :" + nVibratePrefs);
        }
    }

    public static class SendDeepLinkEventInvoker implements Runnable {
        public SendDeepLinkEventInvoker() {

        }

        @Override
        public void run() {
            sendDeepLinkEvent();
        }
    }

    /**
     * Implemented in native code through JNI. A call throws UnsatisfiedLinkError unless a loaded
     * native library provides it.
     */
    private static native void sendDeepLinkEvent();
}
