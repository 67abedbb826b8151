/*
 * Stand-in for the push SDK's PushManager (com.igexin.sdk), which no registry serves. It holds only
 * the members that the app calls and keeps no connection to a push service: initialize makes this
 * device's client id, and bindAlias / unBindAlias keep the alias that pushes would be addressed to.
 * A push reaches the app as a broadcast with the action "com.igexin.sdk.action.MESSAGE", whose
 * extras carry the int "action" (10001 for a payload message) and the byte[] "payload".
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
	private static PushManager instance;
	private String clientId;
	private String alias;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public synchronized void initialize(Context context) {
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
	}

	/** Null until initialize has run. */
	public synchronized String getClientid(Context context) {
		return clientId;
	}

	/** Fails before initialize or for an empty alias. */
	public synchronized boolean bindAlias(Context context, String alias) {
		if (clientId == null || alias == null || alias.isEmpty()) {
			return false;
		}
		this.alias = alias;
		return true;
	}

	/** Succeeds only for the alias that is bound. */
	public synchronized boolean unBindAlias(Context context, String alias, boolean isSelf) {
		if (alias == null || !alias.equals(this.alias)) {
			return false;
		}
		this.alias = null;
		return true;
	}
}
