/*
 * Wraps each result that the Facebook layer reports back to native code in a Runnable, so the
 * result can be queued and passed to its native method when run. Each invoker copies its arguments
 * into fields in its constructor and does nothing else until run() hands them to the matching
 * private native static method. Because those methods are private, code outside this class can
 * reach them only by building one of these invokers and running it.
 */
package com.zalbetra.tools.fb;

public class FBNativeInvoker {

	public static class OnRespondedInviteRequestInvoker{
	};

    /**
     * The byte is passed unchanged to native code: FacebookHelper sends 1 when the invite dialog
     * succeeds and 0 on cancel, error or exception.
     */
    public static class OnRespondedInviteInvoker implements Runnable{
    	byte _is_success = 0;
    	public OnRespondedInviteInvoker(byte is_success){
    		_is_success = is_success;
    	}

    	@Override
    	public void run() {
    		FBNativeInvoker.onRespondedInvite(_is_success);
    	}
    };

    public static class OnRespondedGetInvitableListInvoker implements Runnable{
    	byte _is_success = 0;
    	String _data = null;
    	public OnRespondedGetInvitableListInvoker(byte is_success,String data){
    		_is_success = is_success;
    		_data = data;
    	}

    	@Override
    	public void run() {
    		FBNativeInvoker.onRespondedGetInvitableList(_is_success,_data);
    	}
    };

    /**
     * FacebookHelper sends status 1 when the request dialog succeeds and 0 on cancel, error or any
     * exception.
     */
    public static class OnRespondedSendRequestInvoker implements Runnable{
    	int _status = 0;
    	public OnRespondedSendRequestInvoker(int status){
    		_status = status;
    	}

    	@Override
    	public void run() {
    		FBNativeInvoker.onRespondedSendRequest(_status);
    	}
    };

    public static class OnRespondedLogoutInvoker implements Runnable{
    	public OnRespondedLogoutInvoker(){}

    	@Override
    	public void run() {
    		FBNativeInvoker.onRespondedLogout();
    	}
    }

    public static class OnRespondedLoginInvoker implements Runnable{
    	int _errorcode = 0;
    	String _msg = "";
    	String _userid = "";
        String _token = "";
    	/**
    	 * FacebookHelper uses these codes: 0 with "ok", 1 with "error", 2 with "cancel"; userid
    	 * and token are empty strings in the failure and cancel cases.
    	 */
    	public OnRespondedLoginInvoker(int errorcode,String msg,String userid,String token){
    		_errorcode = errorcode;
    		_msg = msg;
    		_userid = userid;
            _token = token;
    	};

    	@Override
    	public void run() {
    		FBNativeInvoker.onRespondedLogin(_errorcode,_msg,_userid,_token);
    	}
    };

	/**
	 * These are implemented in native code and bound by name and signature, so the parameter types
	 * here must match the native side.
	 */
	private native static void onRespondedLogin(int iErrorCode,String strMsg,String strFBAccountId,String strToken);
	private native static void onRespondedLogout();
	private native static void onRespondedSendRequest(int iCode);
	private native static void onRespondedInvite(byte is_success);
	private native static void onRespondedGetInvitableList(byte is_success,String data);
}
