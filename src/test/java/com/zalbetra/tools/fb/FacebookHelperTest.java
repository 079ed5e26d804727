/*
 * Runs FacebookHelper's login, session, share, request and invite calls against the real Facebook
 * SDK in a fresh activity. Login and dialogs open FacebookActivity for a result. The tests read
 * the intent that was started, then pass a result back through the activity so the SDK's callbacks
 * run, and compare what the game received in GameHost.nativeLog. Setup clears the current token
 * and m_Inited so FacebookHelper sets itself up again in every test.
 */
package com.zalbetra.tools.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.zalbetra.tools.Global;
import com.zalbetra.vegasscratch.GameHost;
import com.zalbetra.vegasscratch.VegasScratch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    private VegasScratch activity;

    @Before
    public void startApp() throws Exception {
        activity = GameHost.start(new Intent(Intent.ACTION_MAIN));
        AccessToken.setCurrentAccessToken(null);
        setInited(false);
    }

    /** FacebookHelper sets itself up once a process: each test starts a new one. */
    private static void setInited(boolean inited) throws Exception {
        // m_Inited is private and static, so it is written by reflection with a null target.
        Field field = FacebookHelper.class.getDeclaredField("m_Inited");
        field.setAccessible(true);
        field.setBoolean(null, inited);
    }

    private static AccessToken token(String value) {
        // Builds a token for the fixed user "fb-user" with only the public_profile permission.
        return new AccessToken(value, FacebookSdk.getApplicationId(), "fb-user", Collections.singletonList("public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
    }

    /** The Facebook screen last started for a result; it must be Facebook's own activity. */
    private ShadowActivity.IntentForResult facebookScreen() {
        // Idling first lets a login or dialog call that was queued to the UI thread actually start
        // its screen.
        GameHost.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Hands the screen's result back through VegasScratch.onActivityResult, as Android does. */
    private void finish(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        GameHost.idle();
    }

    private static void waitForNative(int lines) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, for callbacks that idling alone doesn't finish.
        for (int i = 0; i < 100 && GameHost.nativeLog().size() < lines; i++) {
            Thread.sleep(100);
            GameHost.idle();
        }
    }

    @Test
    public void loginWithACachedToken() throws Exception {
        // With a current token, login is expected to answer straight away with errorcode 0 and
        // that token, without opening a screen; userid stays empty.
        AccessToken.setCurrentAccessToken(token("cached-token"));
        FacebookHelper.login();
        GameHost.idleGL();
        assertEquals(Arrays.asList("onRespondedLogin errorcode=0 msg=ok userid= token=cached-token"), GameHost.nativeLog());
    }

    @Test
    public void loginScreenResultsReachTheGame() throws Exception {
        FacebookHelper.login();
        // A canceled screen is expected to give errorcode 2 with msg=cancel.
        finish(facebookScreen(), Activity.RESULT_CANCELED, null);
        FacebookHelper.login();
        // RESULT_OK with no data is expected to give errorcode 1 with msg=error.
        finish(facebookScreen(), Activity.RESULT_OK, null);

        FacebookHelper.login();
        ShadowActivity.IntentForResult screen = facebookScreen();
        // The login request is read from the started intent so that the result below can answer
        // that exact request.
        LoginClient.Request request = screen.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        finish(screen, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
                LoginClient.Result.Companion.createTokenResult(request, token("new-token"))));
        waitForNative(3);

        assertEquals(Arrays.asList("onRespondedLogin errorcode=2 msg=cancel userid= token=",
                "onRespondedLogin errorcode=1 msg=error userid= token=",
                "onRespondedLogin errorcode=1 msg=error userid= token="), GameHost.nativeLog());
        // The SDK makes the token from the result its current token.
        assertEquals("new-token", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void sessionTokenAndLogout() throws Exception {
        // With no current token, the session is closed and the access token is empty.
        assertEquals(FacebookHelper.kClosed, FacebookHelper.getSessionState());
        assertEquals("", FacebookHelper.getAccessToken());

        AccessToken token = token("session-token");
        AccessToken.setCurrentAccessToken(token);
        assertEquals(FacebookHelper.kOpend, FacebookHelper.getSessionState());
        assertEquals("session-token", FacebookHelper.getAccessToken());

        // logout is expected to clear the SDK's current token.
        FacebookHelper.logout();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(FacebookHelper.kClosed, FacebookHelper.getSessionState());
    }

    private static Bundle params(ShadowActivity.IntentForResult screen) {
        // Dialog parameters sit in the "params" bundle inside the protocol method args.
        return screen.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
    }

    /** Facebook's screen answers with the request's call id: the results, or a cancel. */
    private void answer(ShadowActivity.IntentForResult screen, Bundle results) {
        // A null results bundle is sent as a cancel carrying FacebookOperationCanceledException;
        // any other bundle goes back as RESULT_OK.
        finish(screen, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(
                screen.intent, results, results == null ? new FacebookOperationCanceledException() : null));
    }

    @Test
    public void sharePostShowsTheWebShareDialog() throws Exception {
        FacebookHelper.sharePost("https://example.com/vegas");
        ShadowActivity.IntentForResult screen = facebookScreen();
        // sharePost is expected to use the share action with the link as href.
        assertEquals("share", screen.intent.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        assertEquals("https://example.com/vegas", params(screen).getString("href"));
    }

    @Test
    public void gameRequestsAndInvitesReportTheirResults() throws Exception {
        Bundle sent = new Bundle();
        sent.putString("request", "request-1");
        FacebookHelper.sendRequest("1,2", "Free coins", "Take these", 0);
        ShadowActivity.IntentForResult screen = facebookScreen();
        assertEquals("1,2", params(screen).getString("to"));
        answer(screen, sent);
        FacebookHelper.sendRequest("1,2", "Free coins", "Take these", 0);
        answer(facebookScreen(), null);
        // An empty recipient list is expected to leave the "to" parameter out entirely.
        FacebookHelper.sendRequest("", "Free coins", "Take these", 0);
        screen = facebookScreen();
        assertNull(params(screen).getString("to"));
        answer(screen, sent);

        FacebookHelper.invite();
        screen = facebookScreen();
        // invite is expected to limit its recipients to app_non_users.
        assertEquals("app_non_users", params(screen).getString("filters"));
        answer(screen, sent);
        FacebookHelper.invite();
        answer(facebookScreen(), null);
        GameHost.idleGL();

        // Requests report code 1 when results come back and code 0 on a cancel; invites report
        // success=1 or success=0 in the same way.
        assertEquals(Arrays.asList("onRespondedSendRequest code=1", "onRespondedSendRequest code=0", "onRespondedSendRequest code=1",
                "onRespondedInvite success=1", "onRespondedInvite success=0"), GameHost.nativeLog());
    }

    @Test
    public void removeAppRequestsHandlesTheFailedAnswer() throws Exception {
        // Debug request logging is switched on so the SDK logs the Graph request and its response;
        // it is switched off again after the wait.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookHelper.removeAppRequests();
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("FacebookSDK.Response").isEmpty(); i++) {
            Thread.sleep(100);
            GameHost.idle();
        }
        FacebookSdk.setIsDebugEnabled(false);

        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.Request").stream().anyMatch(l -> l.msg.contains("/me/apprequests?")));
        // The apprequests call is expected to come back with an error, and FacebookHelper is
        // expected to log nothing about that failure.
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.Response").get(0).msg.startsWith("Response <Error>"));
        assertTrue(ShadowLog.getLogsForTag("FacebookHelper").isEmpty());
    }

    @Test
    public void lazyInitWaitsForTheMainActivity() throws Exception {
        // With no main activity set, lazyInit is expected to throw; once Global holds the activity
        // again, the same call must complete.
        Global.setMainActivity(null);
        assertThrows(Exception.class, FacebookHelper::lazyInit);
        Global.setMainActivity(activity);
        FacebookHelper.lazyInit();
    }
}
