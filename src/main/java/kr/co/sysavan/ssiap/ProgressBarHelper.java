/*
 * Holds a single spinner ProgressDialog together with its message. The message can survive
 * activity recreation: handleOnSaveInstanceState writes it into the bundle, and handleOnCreate
 * reads it back and shows the dialog again.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

class ProgressBarHelper
{
	ProgressDialog mPbVerify;
	String mPbText;

	/**
	 *
	 * <pre>
	 * ProgressBar 를 onCreate 를 통해 보여주게끔 하는 함수.
	 * </pre>
	 */
	public void handleOnCreate(Activity act, Bundle bundle)
	{
		if ( bundle == null )
			return;

		mPbText = bundle.getString( "mPbText" );

		if ( mPbText != null )
		{
			handleShowProgressBar(act, mPbText);
		}
	}

	public void handleShowProgressBar(Activity act, String text)
	{
		// Dismisses any existing dialog first, so at most one stays open.
		if ( mPbVerify != null )
		{
			mPbVerify.dismiss();
			mPbVerify = null;
		}
		
		mPbText = text;

		mPbVerify = new ProgressDialog( act );
		mPbVerify.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		// Not cancelable, so only handleHideProgressBar removes it.
		mPbVerify.setCancelable( false );
		mPbVerify.setMessage( text );
		mPbVerify.show();

	}

	public void handleHideProgressBar()
	{
		if ( mPbVerify != null )
		{
			mPbVerify.dismiss();
			mPbVerify = null;
			// The text is cleared only when a dialog existed, because the shown state is derived
			// from the text.
			mPbText = null;
		}
	}

	public boolean handleIsShownProgressBar()
	{
		// Reports the remembered text rather than the dialog, which also holds just after a
		// restore.
		return mPbText != null;
	}

	protected void handleOnSaveInstanceState(Bundle outState)
	{
		outState.putString( "mPbText", mPbText );
	}

}
