/*
 * Shows native message boxes on behalf of Unity and reports the pressed button to the Unity
 * listener as an underscore-joined string. The first sharedInstance call registers the result
 * handler. show fills SSGameMsgBox's button list and then opens the box.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameMsgBox;

public class SSUnityGameMsgBox {
	private static SSUnityGameMsgBox mInst;
	public static SSUnityGameMsgBox sharedInstance() {
		if (mInst == null) {
			mInst = new SSUnityGameMsgBox();
			mInst.initHandler();
		}
		return mInst;
	}
	
	void initHandler() {
		SSGameMsgBox.setUnityHandler(new SSGameMsgBox.SSGameMsgBoxUnityHandler() {
			@Override
			public void onMsgBoxResult(int result, int buttonIndex) {
				if (mUnityCBHandler != null) {
					// The payload is the result followed by the button index; for example, result
					// 1 and button 2 give "1_2".
					String str = Integer.toString(result);
					str += "_" + Integer.toString(buttonIndex);
					mUnityCBHandler.CallFunc(mUnityListener, "OnMsgBoxResult", str);
				}
			}
			@Override
			public void onMsgInputBoxResult(int result, int buttonIndex,
					String inputValue) {
				if (mUnityCBHandler != null) {
					String str = Integer.toString(result);
					str += "_" + Integer.toString(buttonIndex);
					// inputValue is appended as is and may itself contain underscores, so only the
					// first two underscores separate fields.
					str += "_" + inputValue;
					mUnityCBHandler.CallFunc(mUnityListener, "OnMsgInputBoxResult", str);
				}
			}
		});
	}
	
	private String mUnityListener = null;
	private SSUnityCBHandler mUnityCBHandler = null;
	
	public void setUnityCBHandler(SSUnityCBHandler handler) {
		mUnityCBHandler = handler;
	}
	
	public void setUnityListener(String listenerNodeName) {
		mUnityListener = listenerNodeName;
	}
	
	
	public void show(int id, String title, String msg, String[] btns, int option) {
		// btns must be non-null. Buttons are added after the reset, in array order.
		SSGameMsgBox.reset();
		for (int i = 0; i < btns.length; ++i) {
			SSGameMsgBox.addBtn(btns[i]);
		}
		SSGameMsgBox.showMsgBox(title, msg, id, id);
	}
}
