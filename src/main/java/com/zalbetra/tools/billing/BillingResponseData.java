/*
 * Six fields filled by plain setters that store each value as given, with no checks; there are no
 * getters, so readers reach the fields through package access or reflection such as JNI.
 */
package com.zalbetra.tools.billing;

/**
 * One billing result as the game's native side reads it, field by field.
 */
public class BillingResponseData {
	/**
	 * Any field no setter touches keeps its empty or zero default.
	 */
	int    errorcode    = 0;
	String userId       = "";
	String productid    = "";
	String token        = "";
	String userdata     = "";
	long   purchaseTime = 0;

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setProductid(String productid) {
		this.productid = productid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserdata(String userdata) {
		this.userdata = userdata;
	}

	public void setPurchaseTime(long purchaseTime) {
		this.purchaseTime = purchaseTime;
	}
}
