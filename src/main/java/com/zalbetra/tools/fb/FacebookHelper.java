/*
 * Static bridge between native game code and the Facebook SDK for login, logout, link sharing,
 * game requests and deleting pending app requests. Most entry points first call lazyInit, which
 * needs the main activity, fills the read permissions and builds the share dialog once. Dialog
 * work is queued with Global.runUITask, and outcomes go back to native code by queuing
 * FBNativeInvoker wrappers with Global.runGLTask. The static m_CallbackManager is shared: login
 * and the request dialogs each replace it, and the host activity must pass its results into
 * onActivityResult so that the newest manager's callbacks fire.
 */
package com.zalbetra.tools.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.zalbetra.tools.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	private static String TAG = "FacebookHelper";
	/**
	 * Set once lazyInit gets past its activity check; nothing resets it, so the permissions are
	 * added only once.
	 */
	private static boolean m_Inited = false;
	private static boolean m_Request_login = false;
	/**
	 * Read permissions passed to logInWithReadPermissions by login.
	 */
	private static List<String> m_Read_permissions = new ArrayList<String>();
	private static List<String> m_Publish_permissions = new ArrayList<String>();
	/**
	 * Replaced with a new manager by login, InviteTask and SendRequestDialogTask, so
	 * onActivityResult only feeds the callbacks registered on the latest manager; the share
	 * dialog's callback is on the one created in lazyInit.
	 */
	private static CallbackManager m_CallbackManager;
	private static ShareDialog m_ShareDialog = null;

    // Session states
    public static final byte kClosed = 0;
    public static final byte kTokenLoaded = 1;
    public static final byte kOpend = 2;

	private static GameRequestDialog mRequestDialog;

	/**
	 * If no main activity is available it throws and leaves m_Inited false, so a later call tries
	 * again.
	 */
	public static void lazyInit() throws Exception {
		if (m_Inited)
			return;

		if (Global.getMainActivity() == null) {
			Log.d(TAG, "Global.GetMainContext() is NULL");
			throw new Exception();
		}

		// Set before the rest of the setup, so if a later step throws, the next call returns early
		// instead of adding the permissions a second time.
		m_Inited = true;
        m_Read_permissions.add("public_profile");
        m_Read_permissions.add("user_friends");
        m_Read_permissions.add("user_birthday");
        m_Read_permissions.add("user_gender");
        m_Read_permissions.add("email");
		m_CallbackManager = CallbackManager.Factory.create();
		m_ShareDialog = new ShareDialog(Global.getMainActivity());
		m_ShareDialog.registerCallback(m_CallbackManager, new FacebookCallback<Sharer.Result>() {
			public void onSuccess(Sharer.Result result) {
			}

			public void onCancel() {
			}

            public void onError(FacebookException error) {
            }
		});

        // Tries to build a token from the intent that launched the main activity; both callbacks
        // are empty, so neither outcome reaches native code.
        AccessToken.createFromNativeLinkingIntent(
                Global.getMainActivity().getIntent(),
                TAG,
                new AccessToken.AccessTokenCreationCallback() {
                    @Override
                    public void onError(FacebookException exception) {
                    }

                    @Override
                    public void onSuccess(AccessToken token) {
                    }
                });

	}

    /**
     * Reports one login result per attempt through OnRespondedLoginInvoker, either at once when a
     * token already exists or later from the SDK callbacks.
     */
    public static void login() throws Exception {
		lazyInit();
        m_Request_login = true;
        Activity activity = Global.getMainActivity();

		// token already loaded
		if (AccessToken.getCurrentAccessToken() != null) {
            Global.runGLTask(new FBNativeInvoker.OnRespondedLoginInvoker(0,
                                         "ok",
                                         "",
                                         AccessToken.getCurrentAccessToken().getToken()));
			return;
		}

        ConnectivityManager conn_mgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new manager is created for this login; the callback below fires only after
        // onActivityResult passes the login activity's result into it.
        m_CallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(activity, m_Read_permissions);
        LoginManager.getInstance().registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResults) {
                // After the SDK login succeeds, the user id comes from a separate profile request,
                // so success is reported only after that request completes.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResults.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // A missing response object or one without "id" is reported as
                                    // code 1, "error".
                                    if (object == null) {
                                        Global.runGLTask(new FBNativeInvoker.OnRespondedLoginInvoker(
                                                                 1,
                                                                 "error",
                                                                 "",
                                                                 ""));
                                        return;
                                    }

                                    if (object.has("id") == false) {
                                        Global.runGLTask(new FBNativeInvoker.OnRespondedLoginInvoker(
                                                                 1,
                                                                 "error",
                                                                 "",
                                                                 ""));
                                        return;
                                    }

                                    String strUserID = object.getString("id");
                                    // The token is read again from the SDK's current token rather
                                    // than from loginResults.
                                    Global.runGLTask(new FBNativeInvoker.OnRespondedLoginInvoker(
                                                             0,
                                                             "ok",
                                                             strUserID,
                                                             AccessToken.getCurrentAccessToken().getToken()));

                                } catch (JSONException e) {
                                    // A JSON failure here is only logged, so native code gets no
                                    // login result for this attempt.
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel is the one case that reports code 2.
                Global.runGLTask(new FBNativeInvoker.OnRespondedLoginInvoker(
                                         2,
                                         "cancel",
                                         "",
                                         ""));
            }

            @Override
            public void onError(FacebookException exception) {
                Global.runGLTask(new FBNativeInvoker.OnRespondedLoginInvoker(
                                         1,
                                         "error",
                                         "",
                                         ""));
            }
        });
        return;
	}

	/**
	 * Ends the SDK session and clears m_Request_login; no result is sent to native code.
	 */
	public static void logout() throws Exception {
		lazyInit();
        m_Request_login = false;
        LoginManager.getInstance().logOut();
	}

	public static void RequestGetMyInfo() throws Exception {
	}

	/**
	 * The link travels in a Bundle to SharePostTask, which runs later through Global.runUITask and
	 * sends no result back to native code.
	 */
	public static void sharePost(String link) throws Exception {
		lazyInit();
		Bundle postparams = new Bundle();
		postparams.putString("link", link);
		Global.runUITask(new SharePostTask(postparams));
	}

	public static void getFriendList(){

	}

	/**
	 * to is a comma-separated id list; an empty string leaves "to" unset so the dialog opens
	 * without preset recipients, and a null to throws before anything is queued. actiontype is
	 * stored on the task as its userdata.
	 */
	public static void sendRequest(String to,String title,String message,int actiontype) throws Exception{
		lazyInit();
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("message",message);

        if(to.length() > 0){
        	params.putString("to", to);
        }

        Global.runUITask(new SendRequestDialogTask(params,actiontype));
	}

    public static void inviteFriends(String to,String title,String message) throws Exception{

	}

	public static void invite() throws Exception{
		lazyInit();
	    Global.runUITask(new InviteTask());
	}

	/**
	 * Unlike the other entry points it does not call lazyInit; the Graph API "limit" parameter
	 * caps one listing page at 50 requests, so each call deletes at most 50.
	 */
	public static void removeAppRequests() {

    	Bundle params = new Bundle();
        params.putString("limit", "50");
        Global.runUITask(new RemoveAppRequestsTask(params));
    }

    public static void onSaveInstanceState(Bundle bundle) {

    }

    /**
     * Issues an async Graph DELETE on the request id with the current token; the empty callback
     * means neither success nor failure is reported.
     */
    public static void removeAppRequestItem(String requestid) throws Exception {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + requestid,
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                    }
                }).executeAsync();
    }

    /**
     * The host activity must call this from its own onActivityResult; the null check covers calls
     * made before lazyInit or login has created a manager.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_CallbackManager != null) {
			m_CallbackManager.onActivityResult(requestCode,resultCode,data);
		}
	}

	public static AccessToken getActiveSession(Context context) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) token = AccessToken.getCurrentAccessToken();
		return token;
	}

	/**
	 * Unlike the overloads below, this one calls lazyInit first and so throws if no main activity
	 * is available.
	 */
	public static byte getSessionState() throws Exception {
		lazyInit();
		AccessToken token = AccessToken.getCurrentAccessToken();
		return getSessionState(token);
	}

	public static byte getSessionState(Context context) throws Exception {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			return kClosed;
		}
		return getSessionState(token);
	}

	/**
	 * Any non-null token counts as kOpend and null as kClosed; kTokenLoaded is never returned
	 * here.
	 */
	public static byte getSessionState(AccessToken token) throws Exception {
		if (token == null) {
			return kClosed;
		}

		if (token != null) {
			// token already loaded
			return kOpend;
		}

		return kClosed;
	}

    /**
     * Returns the current token's getToken(); an empty string means there is no current
     * token.
     */
    public static String getAccessToken() throws Exception {
		// Calls lazyInit first, so this throws rather than returning "" when no main activity is
		// available.
		lazyInit();
		AccessToken token = AccessToken.getCurrentAccessToken();
		if(token != null)
			return token.getToken();
		else
			return "";
    }

	public static class inviteFriendTask{
	}

	/**
	 * Shows a game request dialog limited to friends who do not use the app and reports 1 on
	 * success, or 0 on cancel, error or any exception while building or showing it.
	 */
	public static class InviteTask implements Runnable{
		@Override
        public void run() {
            try {
				{
					GameRequestDialog requestDialog = new GameRequestDialog(Global.getMainActivity());
					GameRequestContent content = new GameRequestContent.Builder()
							.setTitle("Play the best Vegas slots here")
							.setMessage("Play VEGAS LIVE! Enjoy top-rated slots, video poker, black jack, and roulette. Get free coins now!")
							.setFilters(GameRequestContent.Filters.APP_NON_USERS)
							.build();
					requestDialog.show(content);

					// The callback is attached after show; it still receives the dialog result,
					// because that result comes back later through onActivityResult into this new
					// manager.
					m_CallbackManager = CallbackManager.Factory.create();
					requestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
						@Override
						public void onSuccess(GameRequestDialog.Result result) {
                            Global.runGLTask(new FBNativeInvoker.OnRespondedInviteInvoker(
                                                   (byte)1));
                        }

						@Override
						public void onCancel() {
                            Global.runGLTask(new FBNativeInvoker.OnRespondedInviteInvoker(
                                                   (byte)0));
                        }

						@Override
						public void onError(FacebookException error) {
                            Global.runGLTask(new FBNativeInvoker.OnRespondedInviteInvoker(
                                                   (byte)0));
                        }
					});
				}
            } catch (Exception e) {
                // Any failure while building or showing the dialog is reported as 0, so native
                // code still gets exactly one answer.
                Log.e(TAG, e.toString(), e);
                Global.runGLTask(new FBNativeInvoker.OnRespondedInviteInvoker(
                                       (byte)0));
                
            } 
        }
	}

	/**
	 * Runs on the UI thread. Any exception reports status 0 to native code.
	 */
	public static class SendRequestDialogTask implements Runnable {
		Bundle _params = null;
		int _userdata = 0;
		public SendRequestDialogTask(Bundle params,int userdata) {
			_params = params;
			_userdata = userdata;
		}

		@Override
        public void run() {
            try 
			{
				// If "to" was never set, the request has no preset recipients. For example, "1,2"
				// becomes the recipients ["1","2"].
				String strTo = _params.getString("to");
				List<String> filterIDs = strTo == null ? null : Arrays.asList(strTo.split(","));

				GameRequestDialog requestDialog = new GameRequestDialog(Global.getMainActivity());
				GameRequestContent content = new GameRequestContent.Builder()
						.setMessage(_params.getString("message"))
						.setTitle(_params.getString("title"))
						.setRecipients(filterIDs)
						.build();
				requestDialog.show(content);
				// As in InviteTask, the new manager takes over onActivityResult, so later results
				// from earlier login or invite flows no longer reach their callbacks.
				m_CallbackManager = CallbackManager.Factory.create();
				requestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
                        // Success sends status 1; cancel, error and the catch below all send 0.
                        Global.runGLTask(new FBNativeInvoker.OnRespondedSendRequestInvoker(
                                               1));
                    }

					@Override
					public void onCancel() {
                        Global.runGLTask(new FBNativeInvoker.OnRespondedSendRequestInvoker(
                                               0));
                    }

					@Override
					public void onError(FacebookException error) {
                        Global.runGLTask(new FBNativeInvoker.OnRespondedSendRequestInvoker(
                                               0));
                    }
				});					
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                Global.runGLTask(new FBNativeInvoker.OnRespondedSendRequestInvoker(
                                       0));  // failed
                
            } 
        }
	}
		
	/**
	 * Shows the link only when ShareDialog.canShow allows it; otherwise nothing is shown and
	 * nothing is reported. It uses the m_ShareDialog built in lazyInit, so sharePost's lazyInit
	 * call must have succeeded first.
	 */
	public static class SharePostTask implements Runnable {
		Bundle _params = null;
		public SharePostTask(Bundle params) {
			_params = params;
		}

		@Override
        public void run() {
            try {       
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse(_params.getString("link")))
							.build();
					// WEB mode shows the share as a web dialog; its outcome goes to the empty
					// callback from lazyInit.
					m_ShareDialog.show(linkContent,ShareDialog.Mode.WEB);
				}        		        	      	
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            } 
        }

	}

	/**
	 * Adds the current token just before running the request, so it uses whatever session exists
	 * at run time rather than when the task was created.
	 */
	public static class OpenGraphTask implements Runnable {
		public GraphRequest m_Req = null;
		public OpenGraphTask(GraphRequest req) {
			m_Req  = req;
		}

		@Override
		public void run() {
			try {
				m_Req.setAccessToken(AccessToken.getCurrentAccessToken());
				m_Req.executeAsync();						
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				try {
					// On failure the request's own callback gets a null response, so code waiting
					// on it still sees a completion.
					m_Req.getCallback().onCompleted(null);
				} catch (Exception ex) {
					Log.e(TAG, e.toString(), e);
				}
			}
		}
	};

	/**
	 * Lists pending app requests with the given parameters and then deletes each one by id through
	 * removeAppRequestItem.
	 */
	public static class RemoveAppRequestsTask implements Runnable {
		Bundle _params;
		public RemoveAppRequestsTask(Bundle params){
			_params = params;
		}

		@Override
        public void run() {
            try {
            	new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me/apprequests",
					_params,
					HttpMethod.GET,
					new GraphRequest.Callback() {
					    public void onCompleted(GraphResponse response) {
					        JSONObject json;
					        try {
					        	// A missing response or body ends the pass silently, and nothing
					        	// is deleted.
					        	if (response == null) return;
					            json = response.getJSONObject();
					            if(json == null) return;
					            // getJSONArray throws when "data" is absent, which the outer catch
					            // logs.
					            JSONArray jarray = json.getJSONArray("data");
					            for (int i=0; i<jarray.length(); i++) { 
					                // Each row has its own try, so a row without an id or a failed
					                // delete is logged and the loop goes on to the next row.
					                try	{
					                    JSONObject row = jarray.getJSONObject(i);
					                    removeAppRequestItem(row.getString("id"));
					                }catch (Exception e){
					                    Log.e(TAG, "removeAppRequestItem", e);
					                }
					            }
					        } catch(Exception e) {
					           Log.e(TAG, "unexpected exception", e); 
					        }
					    }
					}
				).executeAsync();					
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            } 
		}		
	}
}
