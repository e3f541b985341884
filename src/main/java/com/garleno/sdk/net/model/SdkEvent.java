/*
 * Maps tracking event names to enum constants, and rekeys a string-keyed map of string lists by
 * those constants, dropping any name it does not recognize.
 */
package com.garleno.sdk.net.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public enum SdkEvent {

	Start("start"),
	FirstQuartile("firstQuartile"),
	MidPoint("midpoint"),
	ThirdQuartile("thirdQuartile"),
	Complete("complete"),
	CreativeView("creativeView"),
	Mute("mute"),
	UnMute("unmute"),
	Resume("resume"),
	Pause("pause"),
	Close("close"),
	Click("click"),
	Skip("skip"),
	Impression("impression"),
	/**
	 * Unlike the other names this one starts with a capital letter, and lookup is case-sensitive,
	 * so "clickThrough" does not match.
	 */
	ClickThrough("ClickThrough"),
	Error("error");
	

	private String event;

	private SdkEvent(String event) {

		this.event = event;
	}

	/**
	 * Linear scan with exact string equality; unknown or null input returns null, e.g. "Midpoint"
	 * yields null because only "midpoint" matches.
	 */
	public static SdkEvent toSdkEvent(String event) {

		SdkEvent result = null;
		for (SdkEvent value : SdkEvent.values()) {

			if (value.getEvent().equals(event)) {

				result = value;
				break;
			}
		}

		return result;
	}

	/**
	 * Keys that toSdkEvent resolves to null are skipped, and the same list reference from the
	 * input is stored as the value.
	 */
	public static HashMap<SdkEvent, List<String>> toSdkEventsMap(Map<String, List<String>> othereventsMap) {

		HashMap<SdkEvent, List<String>> result = new HashMap<SdkEvent, List<String>>();

    	Set<Entry<String, List<String>>> entries = othereventsMap.entrySet();
    	for (Entry<String, List<String>> entry : entries) {
    		
    		SdkEvent event = SdkEvent.toSdkEvent(entry.getKey());
			if (event != null) {
				
    			result.put(event, entry.getValue());
    			
			}
    	}

		return result;
	}
	
	public String getEvent() {

		return event;
	}
}
