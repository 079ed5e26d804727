/*
 * Serves as the game's main Cocos2d-x activity. It wires up analytics, social, billing and ad
 * services and passes deep links to native code. Setup in onCreate runs only when the activity is
 * the root of its task, while deep-link handling runs every time. It runs in both onCreate and
 * onNewIntent: the link is stored through NativeUtil.pushShareKey, then an event runnable is
 * queued on the GL thread. Two task queues exist. queueUITask runs work on the thread that owns
 * the handler by draining a static queue. queue hands work to the Cocos2d-x GL surface.
 */
package com.zalbetra.vegasscratch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.amazon.android.Kiwi;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalbetra.tools.Ads;
import com.zalbetra.tools.Global;
import com.zalbetra.tools.IQueueableActivity;
import com.zalbetra.tools.NativeUtil;
import com.zalbetra.tools.adm.ADMHelper;
import com.zalbetra.tools.billing.BillingHelper;
import com.zalbetra.tools.fb.FacebookHelper;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class VegasScratch extends Cocos2dxActivity implements IQueueableActivity
{
    public static final String TAG = "VegasScratch";

    /**
     * Static and thread-safe, so every instance shares it, and any thread can add tasks while the
     * handler's thread drains them.
     */
    private static Queue<Runnable> _queued_tasks = new LinkedBlockingQueue<Runnable>();

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * activity; each message it gets drains the whole shared queue.
     */
    Handler _queue_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            executeUITasks();
        }
    };

    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
        Kiwi.onCreate(this, true);
        // Landscape is requested only for the task root, before super.onCreate builds the view.
        if (isTaskRoot()) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                Log.d(TAG, "Orientation change to SensorLandscape");
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        MultiDex.install(getApplicationContext());
		super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        String intentAction = intent.getAction();
        final Uri data = intent.getData();

		// A non-root instance, such as one started on top of an existing task, skips all setup. It
		// does not reinitialise the SDKs or replace the main activity held by Global, but it still
		// handles a deep link below.
		if (isTaskRoot()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Global.setMainActivity(this);
            Global.m_SavedInstanceState = savedInstanceState;

            // Extend the layout into the display cutout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }

            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Initialise FB SDK
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(this);
            }
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            Log.d(TAG," fb sdk version => " + FacebookSdk.getSdkVersion());

            // after init SDK
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this.getApplication());
            AppsFlyerLib.getInstance().start(this.getApplication());

            BillingHelper.startUp(this);

            if (getGLSurfaceView() != null) {					// Don't allow multitouch for this game
                getGLSurfaceView().setMultipleTouchEnabled(false);
            }

            // A failure here is logged so startup still reaches Ads.initAds.
            try {
                ADMHelper.init();
            } catch(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            Ads.initAds(this);
        }
        // On launch, a link is used only when the intent has both an action and data.
        if (intentAction != null && data != null) {
            String data_s = data.toString();
            Log.i(TAG, "onCreate deeplink: " + data_s);
            NativeUtil.pushShareKey(data_s);
            queue(new NativeUtil.SendDeepLinkEventInvoker());
        }
	}

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final Uri data = intent.getData();
        // Unlike onCreate, any data URI counts here, whatever the intent's action.
        if (data != null) {
            final String data_s = data.toString();
            NativeUtil.pushShareKey(data_s);
            queue(new NativeUtil.SendDeepLinkEventInvoker());
        }
    }

    @Override
    public void onResume() {
        Kiwi.onResume(this);
        super.onResume();
        BillingHelper.onResume();
    }

    @Override
	public void onStart()
	{
        Kiwi.onStart(this);
		super.onStart();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When Kiwi reports the result as handled, neither the Cocos2d-x base class nor
        // FacebookHelper sees it.
        if (Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        FacebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        FacebookHelper.onSaveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void queueUITask(Runnable r) {
        queueUITask(r, 0);
    }

    @Override
    public void queueUITask(Runnable r, long delay)
    {
        // A delayed task is posted on its own, so a drain of the shared queue can't run it early.
        if (delay > 0) {
            _queue_handler.postDelayed(r, delay);
            return;
        }
        _queued_tasks.add(r);

        // With delay 0 here, the empty message asks the handler to drain the queue as soon as
        // possible; several quick calls may post several messages, and the later ones find the
        // queue empty.
        _queue_handler.sendEmptyMessageDelayed(0, delay);
    }

    @Override
    public void executeUITasks()
    {
        // Drains until poll returns null, so tasks added while draining run in the same pass; an
        // exception from one task stops the rest of this pass.
        while(true)
        {
            Runnable r = _queued_tasks.poll();
            if (r == null) break;

            r.run();
        }
    }

    @Override
    public void queue(Runnable r)
    {
        // Without a GL surface view the runnable is dropped, not held for later.
        if (Cocos2dxGLSurfaceView.getInstance() == null)
        {
            return;
        }
        Cocos2dxGLSurfaceView.getInstance().queueEvent(r);
    }

    static class multitouchTask implements Runnable {
        public multitouchTask() {
        }

        @Override
        public void run() {
        }
    }

}
