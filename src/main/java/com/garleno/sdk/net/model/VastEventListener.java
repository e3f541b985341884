/*
 * Callback contract for VAST success, errors with event data, and event logging.
 */
package com.garleno.sdk.net.model;

import com.garleno.sdk.utils.VastEventData;

public interface VastEventListener {

	void onVastSuccess();
	
	void onVastError(Exception e, VastEventData data);
	
	void logEvent(VastEventData data);
}
