/*
 * Bridges SSGameBoard to a Unity-side listener. A single lazily created instance registers a close
 * handler with SSGameBoard, and that handler forwards board-closed events to the named listener
 * through the stored callback handler.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameBoard;

public class SSUnityGameBoard {


    private static 	SSUnityGameBoard    mInst = null;
    private             String              mUnityListener = null;
    private             SSUnityCBHandler    mUnityCBHandler = null;


    public static SSUnityGameBoard sharedInstance() {
        if (mInst == null) {
            mInst = new SSUnityGameBoard();
            // The handler is registered only when the instance is first built, so later
            // sharedInstance calls reuse that one registration.
            mInst.initHandler();
        }
        return mInst;
    }


    void initHandler() {
        SSGameBoard.setUnityHandler ( new SSGameBoard.SSGameBoardUnityHandler() {

            @Override
            public void onClosed() {
                // Close events are dropped until setUnityCBHandler is called, and the listener
                // name stays null unless setUnityListener was called.
                if(mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc( mUnityListener, "OnBoardClosed", "" );
                }
            }
        } );
    }


    public void setUnityCBHandler(SSUnityCBHandler handler) {
        mUnityCBHandler = handler;
    }


    public void setUnityListener(String unityListener) {
        mUnityListener = unityListener;
    }


    public void showBoardPage(String boardId, String boardName, String language, String tag, boolean isFullscreen, String userName, String nickname, String region) {
        SSGameBoard.showBoardPage(boardId, boardName, language, tag, isFullscreen, userName, nickname, region);
    }
}
