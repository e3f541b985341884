/*
 * Builds one JSON event per sendLog call from a name, a timestamp and the pairs staged through
 * addLogArgs, then passes its text to the SSWebLog instance.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSSharedAppContext;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameWebLog
{
	private static Hashtable<String, String> mMapLogs = new Hashtable<String, String>();
	
	public static void addLogArgs(String key, String value)
	{
		mMapLogs.put(key, value);
	}
	
	public static void sendLog(String sName)
	{
		try 
		{
			JSONObject jobj = new JSONObject();
			jobj.put("event", sName);
			jobj.put("time", SSWebLog.getStringTime());
			if (!mMapLogs.isEmpty())
			{
				for(Map.Entry<String, String> elems : mMapLogs.entrySet())
				{
					// Staged pairs are put after event and time, so a staged key named event or
					// time replaces those values.
					jobj.put(elems.getKey(), elems.getValue());
				}
			}
			
			SSWebLog.inst().addLog(jobj.toString());
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// This sits outside the try, so staged pairs are dropped even when building the event
		// fails.
		mMapLogs.clear();
	}
	
	public static String getDeviceID()
	{
		return SSUDID.getSSUDID(SSSharedAppContext.sharedInstance());
	}
}
