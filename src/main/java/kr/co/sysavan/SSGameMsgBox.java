/*
 * Shows Android alert dialogs, plain or with one text field, for native or Unity callers and
 * reports which button was pressed. Callers call reset, then addBtn once per button (one to three
 * get laid out), then showMsgBox or showMsgInputBox, which posts a ShowMsgBox message. The handler
 * builds the dialog from the bundle and the current button list. Each button or a cancel posts a
 * MsgBoxMessage back to the same handler, which passes seqid, button index and any typed text
 * through the queue object to the Unity handler if one is set, or else to the native callbacks.
 * mPrevData drops a repeat of the same request until an answer arrives.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.smartstudygames.ssglib.R;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class SSGameMsgBox 
{
    public interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage {}

    /**
     * Native receivers, used only when no Unity handler is set; idx is the button position, or 99
     * for a cancel.
     */
    public static native void onSSGameMsgBoxResult(int seqid, int idx);

    public static native void onSSGameMsgInputBoxResult(int seqid, int idx, String msg);
    
    enum Msg 
    {
    	ShowMsgBox,
    	MsgBoxMessage,
    }

    public static void setActivity(Activity act) {
        mAct = act;
    }
    
    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }
    
    /**
     * Replaces the button list. showInternal reads the list only when the handler runs, so
     * resetting for a new dialog before the previous one is built also changes that earlier
     * dialog's buttons.
     */
    public static void reset()
    {
        mArrBtns = new ArrayList<String>(); 
    }
    
    public static void addBtn(String msg)
    {
        mArrBtns.add(msg);
    }
    
    /**
     * Runs on the handler thread but hands delivery to the queue object, choosing the input
     * callback by the type key copied from the original request.
     */
    public static void msgBoxMessageInternal(final Bundle bundle)
    {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                if (bundle.getString("type").equals("inputbox")) {
                    if (mUnityHandler != null) {
                        mUnityHandler.onMsgInputBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"), bundle.getString("input"));
                    } else {
                        onSSGameMsgInputBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"), bundle.getString("input"));
                    }
                } else {
                    if (mUnityHandler != null) {
                        mUnityHandler.onMsgBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"));
                    } else {
                        onSSGameMsgBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"));
                    }
                }
                // Clearing the last request key lets an identical title, message and code be shown
                // again once this answer is delivered.
                mPrevData = "";
            }
        });
    }
    
    /**
     * When set, results go here instead of to the native methods, for both message boxes and input
     * boxes.
     */
    public static void setUnityHandler(SSGameMsgBoxUnityHandler unityHandler)
    {
        mUnityHandler = unityHandler;
    }
    
    public static void showInternal(final Bundle bundle)
    {
        String title = bundle.getString("title");
        String msg = bundle.getString("msg");
        final String type = bundle.getString("type");
        final int seqid = bundle.getInt("seqid"); 
        // mAct must be set through setActivity before the first request, since both the builder
        // and the inflater use it.
        AlertDialog.Builder dlg = new AlertDialog.Builder(mAct).setTitle(title).setMessage(msg);
        LayoutInflater layoutInflater = null;
        View view = null;
        final EditText edInputBox;

        // Only input boxes inflate the layout and capture its EditText; for message boxes
        // edInputBox stays null, so no input key is sent.
        if ( type.equals("inputbox") ) {
            layoutInflater = (LayoutInflater)mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.msginputbox, null);
            dlg.setView(view);

            edInputBox = view.findViewById(R.id.editTextDialogUserInput);
        } else {
            edInputBox = null;
        }

        // Cancelling, for example with the back key, reports index 99 and empty text for input
        // boxes, and it is the only way to answer a dialog when the button count is not 1, 2 or 3.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            	Message msg = new Message();
    	        msg.what = Msg.MsgBoxMessage.ordinal();
                Bundle bundle = new Bundle();
                bundle.putInt("idx", 99);
                bundle.putString("type", type);
                bundle.putInt("seqid", seqid);
                if ( edInputBox != null ) {
                    bundle.putString("input", "");
                }
    	        msg.setData(bundle);
    	        mHandler.sendMessage(msg);
            }
        });

        // The button count picks the slots: one uses positive; two use positive and negative;
        // three use positive, neutral and negative; the index reported is the button's position in
        // mArrBtns.
        if ( mArrBtns.size() == 1 )
    		dlg.setPositiveButton(mArrBtns.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message msg = new Message();
                        msg.what = Msg.MsgBoxMessage.ordinal();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", type);
                        // A single button always reports index 0.
                        bundle.putInt("idx", 0);
                        bundle.putInt("seqid", seqid);
                        if ( edInputBox != null ) {
                        	bundle.putString("input", edInputBox.getText().toString());
                        }
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                });
    	else if ( mArrBtns.size() == 2 ) {
    		dlg.setPositiveButton(mArrBtns.get(0), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Message msg = new Message();
    				msg.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
                    // Each listener is bound to one button, so which maps positive to 0 and
                    // negative to 1, matching the order in mArrBtns.
                    if ( which == DialogInterface.BUTTON_POSITIVE )
                    	bundle.putInt("idx", 0);
                    else if ( which == DialogInterface.BUTTON_NEGATIVE )
                    	bundle.putInt("idx", 1);
                    if ( edInputBox != null ) {
                    	bundle.putString("input", edInputBox.getText().toString());
                    }
                    bundle.putInt("seqid", seqid);
    				msg.setData(bundle);
    				mHandler.sendMessage(msg);
    			}
    		});
    		dlg.setNegativeButton(mArrBtns.get(1), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Message msg = new Message();
    				msg.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
                    if ( which == DialogInterface.BUTTON_POSITIVE )
                    	bundle.putInt("idx", 0);
                    else if ( which == DialogInterface.BUTTON_NEGATIVE )
                    	bundle.putInt("idx", 1);
                    if ( edInputBox != null ) {
                    	bundle.putString("input", edInputBox.getText().toString());
                    }
                    bundle.putInt("seqid", seqid);
    				msg.setData(bundle);
    				mHandler.sendMessage(msg);
    			}
    		});
    	}
    	else if ( mArrBtns.size() == 3 ) {
    		dlg.setPositiveButton(mArrBtns.get(0), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Message msg = new Message();
    				msg.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
    				// With three buttons the neutral slot holds the middle entry, giving positive
    				// 0, neutral 1 and negative 2.
    				if ( which == DialogInterface.BUTTON_POSITIVE )
    					bundle.putInt("idx", 0);
    				else if ( which == DialogInterface.BUTTON_NEUTRAL )
    					bundle.putInt("idx", 1);
    				else if ( which == DialogInterface.BUTTON_NEGATIVE )
    					bundle.putInt("idx", 2);
                    bundle.putInt("seqid", seqid);
                    if ( edInputBox != null ) {
                        bundle.putString("input", edInputBox.getText().toString());
                    }
    				msg.setData(bundle);
    				mHandler.sendMessage(msg);
    			}
			});
    		dlg.setNeutralButton(mArrBtns.get(1), new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			Message msg = new Message();
	    			msg.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
	    			if ( which == DialogInterface.BUTTON_POSITIVE )
	    				bundle.putInt("idx", 0);
	    			else if ( which == DialogInterface.BUTTON_NEUTRAL )
	    				bundle.putInt("idx", 1);
	    			else if ( which == DialogInterface.BUTTON_NEGATIVE )
	    				bundle.putInt("idx", 2);
	                bundle.putInt("seqid", seqid);
                    if ( edInputBox != null ) {
                        bundle.putString("input", edInputBox.getText().toString());
                    }
	    			msg.setData(bundle);
	    			mHandler.sendMessage(msg);
	    		}
			});
    		dlg.setNegativeButton(mArrBtns.get(2), new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			Message msg = new Message();
	    			msg.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
	    			if ( which == DialogInterface.BUTTON_POSITIVE )
	    				bundle.putInt("idx", 0);
	    			else if ( which == DialogInterface.BUTTON_NEUTRAL )
	    				bundle.putInt("idx", 1);
	    			else if ( which == DialogInterface.BUTTON_NEGATIVE )
	    				bundle.putInt("idx", 2);
	                bundle.putInt("seqid", seqid);
                    if ( edInputBox != null ) {
                        bundle.putString("input", edInputBox.getText().toString());
                    }
	    			msg.setData(bundle);
	    			mHandler.sendMessage(msg);
	    		}
    		});
    	}
    	
    	dlg.show();
    }

    /**
     * Key of the last request, in the form title_msg_code; it is reset to empty after each answer.
     */
    private static String mPrevData = "";

    /**
     * Key example: title Error, msg Retry and code 3 give Error_Retry_3, and if the previous key
     * matches it ignoring case, the call returns without posting. seqid is not part of the key, so
     * requests that differ only in seqid are dropped; code is used for nothing else.
     */
    public static void showMsgBox(String title, String msg, int seqid, int code) {
        String strPrevData = mPrevData;
        // The key is stored before the comparison, so a dropped duplicate leaves the same key in
        // place.
        mPrevData = String.format(Locale.US, "%s_%s_%d", title, msg, code);
        if( mPrevData.equalsIgnoreCase(strPrevData) == true ) {
            return;
        }

        Message msgHandler = new Message();
        msgHandler.what = Msg.ShowMsgBox.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putString("type", "msgbox");
        bundle.putInt("seqid", seqid);
        msgHandler.setData(bundle);
        mHandler.sendMessage(msgHandler);
    }

    /**
     * Uses the same de-duplication as showMsgBox and shares mPrevData, so a message box and an
     * input box with equal title, message and code also suppress each other.
     */
    public static void showMsgInputBox(String title, String msg, int seqid, int code) {
        String strPrevData = mPrevData;
        mPrevData = String.format(Locale.US, "%s_%s_%d", title, msg, code);
        if( mPrevData.equalsIgnoreCase(strPrevData) == true ) {
            return;
        }

        Message msgHandler = new Message();
        msgHandler.what = Msg.ShowMsgBox.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putString("type", "inputbox");
        bundle.putInt("seqid", seqid);
        msgHandler.setData(bundle);
        mHandler.sendMessage(msgHandler);
    }
    
    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    private static ArrayList<String> mArrBtns = new ArrayList<String>();
    
    /**
     * Tied to the looper of the thread that first loads this class; dialogs are built and results
     * routed there, and what must be 0 or 1.
     */
    static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            Msg _msg = Msg.values()[msg.what];
            switch (_msg) {
	            case ShowMsgBox:
	            	showInternal(msg.getData());
	            	break;
	            case MsgBoxMessage:
	            	msgBoxMessageInternal(msg.getData());
	            	break;
            }
        }
    };

    private static SSGameMsgBoxUnityHandler mUnityHandler = null;

    /**
     * Alternative receiver set through setUnityHandler; it gets the same seqid, idx and text the
     * native callbacks would get.
     */
    public interface SSGameMsgBoxUnityHandler {
    	void onMsgBoxResult(int seqid, int idx);
    	void onMsgInputBoxResult(int seqid, int idx, String msg);
    }
}
