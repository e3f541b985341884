/*
 * Passes URLs from Unity to SSGameWebView for display, logging each one first, through a single
 * lazily created instance.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.util.Log;

import kr.co.sysavan.SSGameWebView;

public class SSUnityGameWebView 
{
	private static SSUnityGameWebView    mInst = null;
	
    public static SSUnityGameWebView sharedInstance() {
        if (mInst == null) {
            mInst = new SSUnityGameWebView();
            mInst.initHandler();
        }
        return mInst;
    }

    
    /**
     * Registers nothing, so no web view events flow back to Unity.
     */
    void initHandler() 
    {
      
    }
    
    public void showWebView(final String url) {
    	Log.d("SSunityGameWebView", "Recvied Url -" + url);
    	SSGameWebView.showWebView(url);
    }
}
