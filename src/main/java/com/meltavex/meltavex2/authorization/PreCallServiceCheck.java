package com.meltavex.meltavex2.authorization;

import android.content.Context;

import com.meltavex.meltavex2.cloud.BYRESTConnector;

/**
 * Asks the server whether it takes requests; it does not while in maintenance.
 */
public class PreCallServiceCheck {
	private final BYRESTConnector connector;

	private PreCallServiceCheck(BYRESTConnector connector) {
		this.connector = connector;
	}

	public static PreCallServiceCheck getInstance(BYRESTConnector connector) {
		return new PreCallServiceCheck(connector);
	}

	public boolean serverRequestGranted(Context context) throws Exception {
		return Boolean.parseBoolean(connector.requestResource("/PreCallServiceCheck", null, null, false));
	}
}
