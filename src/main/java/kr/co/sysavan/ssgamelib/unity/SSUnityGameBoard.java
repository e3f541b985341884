package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameBoard;

public class SSUnityGameBoard {


    private static 	SSUnityGameBoard    mInst = null;
    private             String              mUnityListener = null;
    private             SSUnityCBHandler    mUnityCBHandler = null;


    public static SSUnityGameBoard sharedInstance() {
        if (mInst == null) {
            mInst = new SSUnityGameBoard();
            mInst.initHandler();
        }
        return mInst;
    }


    void initHandler() {
        SSGameBoard.setUnityHandler ( new SSGameBoard.SSGameBoardUnityHandler() {

            @Override
            public void onClosed() {
                if(mUnityCBHandler != null){
                    final String funcName = "OnBoardClosed";
                    mUnityCBHandler.CallFunc( mUnityListener, funcName, "" );
                }
            }
        } );
    }


    public void setUnityCBHandler(SSUnityCBHandler SSUnityCBHandler) {
        mUnityCBHandler = SSUnityCBHandler;
    }


    public void setUnityListener(String unityListener) {
        mUnityListener = unityListener;
    }


    public void showBoardPage(String gameId, String userId, String boardName, String boardRegionCode, boolean isShowNotice, String lang, String appGroupName, String reserved) {
        SSGameBoard.showBoardPage(gameId, userId, boardName, boardRegionCode, isShowNotice, lang, appGroupName, reserved);
    }
}
