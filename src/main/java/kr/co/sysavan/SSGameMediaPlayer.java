/*
 * Drives a full-screen movie surface for native code: public calls record parameters in static
 * fields and post a Msg to mHandler, which builds, plays and tears down the player when it handles
 * the message. InitPlayer adds a SurfaceView to the parent layout and wraps it in SSMoviePlayer.
 * PlayMovie starts playback from an asset or a URL. ReleasePlayer undoes both. setLayoutParent and
 * setActivity must come before initPlayer, and InitPlayer must be handled before PlayMovie.
 * Playback states reach native code through onSSGameMediaPlayerPlayState, wrapped in a Runnable
 * and passed to the queue object.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSMoviePlayer;

public class SSGameMediaPlayer 
{
    public interface SSMediaPlayerQueueMessage extends CommonGLQueueMessage {}

    /**
     * Receives the EventState ordinal plus one, so Play arrives as 1 and Stop as 4.
     */
    public static native void onSSGameMediaPlayerPlayState(int state);

    enum EventState
    {
        EventStatePlay,
        EventStatePause,
        EventStateResume,
        EventStateStop,
    }

    enum Msg 
    {
        InitPlayer,
        PlayMovie,
        ReleasePlayer,
    }
    
    /**
     * Every native state callback is handed to this object's run rather than called straight from
     * the player listeners.
     */
    static CommonGLQueueMessage mQueueMessage;
    static View mLayoutParent = null;
    static Activity mActivity = null;
    static SurfaceView mSvMovie = null;
    static SSMoviePlayer mMoviePlayer = null;
    static AssetFileDescriptor mAfd = null;
    static String mUrl = "";
    static boolean mFromAsset = false;
    static boolean mBGMode = false;
    
    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }
    
    public static void setLayoutParent(View view) {
    	mLayoutParent = view;
    }
    
    public static void setActivity(Activity activity) {
    	mActivity = activity;
    }

    /**
     * Returns without queuing anything when the parent or activity is unset, so no surface or
     * player is created and a later PlayMovie finds no player unless one was built earlier.
     */
    public static void initPlayer(boolean bBGMode) {
    	if (mLayoutParent == null) {
    		return ;
    	}
    	if (mActivity == null) {
    		return ;
    	}
    	
    	mBGMode = bBGMode;
    	mHandler.sendEmptyMessage(Msg.InitPlayer.ordinal());
    }
    
    public static void playMovie(String url, boolean bFromAsset) {
        // These shared fields are read later on the handler thread, so if playMovie is called
        // twice before the handler runs, both messages play the latest URL and source.
        mUrl = url;
        mFromAsset = bFromAsset;
    	mHandler.sendEmptyMessage(Msg.PlayMovie.ordinal());
    }
    
    /**
     * Closes the asset descriptor, detaches the surface, then releases the player, nulling each so
     * a second call does nothing; the parent must be a FrameLayout for the cast.
     */
    public static void releasePlayerInternal() {
    	if (mAfd != null) {
    		try {
    			mAfd.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		mAfd = null;
    	}
    	
    	if (mSvMovie != null) {
    		FrameLayout main_layout = (FrameLayout)mLayoutParent;
        	main_layout.removeView(mSvMovie);
        	mSvMovie = null;
    	}
    	
    	if (mMoviePlayer != null) {
    		mMoviePlayer.release();
    		mMoviePlayer = null;
    	}
    }
    
    public static void releasePlayer() {
    	mHandler.sendEmptyMessage(Msg.ReleasePlayer.ordinal());
    }
    
    /**
     * Relies on initPlayerInternal having created mMoviePlayer; for assets the descriptor stays
     * open in mAfd until the player is released.
     */
    public static void playMovieInternal() {
    		if (mFromAsset) {
    			try
    			{
    			// Any exception from opening or playing the asset is caught and dropped, so no
    			// Play state is reported in that case.
    			mAfd = mActivity.getResources().getAssets().openFd(mUrl);
    			mMoviePlayer.play(mAfd);
    			mMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    				@Override
    				public void onPrepared(MediaPlayer mp) {
    					mQueueMessage.run(new Runnable() {
    						@Override
    						public void run() {
    							onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal() + 1);
    						}
    					});
    				}
    			});
    			} catch (Exception e) {
    				
    			}
    		} else {
	    		mMoviePlayer.play(mUrl);
	    		mMoviePlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// Removes itself on the first update, so Play (1) is reported once per
						// stream and not for every buffering percent.
						mp.setOnBufferingUpdateListener(null);
						mQueueMessage.run(new Runnable() {
	                        @Override
	                        public void run() {
	                        	onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal() + 1);
	                        }
						});
					}
				});
    		}
    		// Attached in both branches; on completion native code gets EventStateStop ordinal 3
    		// plus one, that is 4.
    		if (mMoviePlayer != null) {
    			mMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mQueueMessage.run(new Runnable() {
	                        @Override
	                        public void run() {
	                        	onSSGameMediaPlayerPlayState(EventState.EventStateStop.ordinal() + 1);
	                        }
	                    });
					}
    			});
    		}
    }
    
    public static void initPlayerInternal() {
    	// Releasing first keeps repeated InitPlayer messages from stacking surfaces or keeping the
    	// previous player alive.
    	releasePlayerInternal();
    	
    	FrameLayout main_layout = (FrameLayout)mLayoutParent;
    	// FILL_PARENT in both axes makes the movie surface cover the whole parent layout.
    	ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	mSvMovie = new SurfaceView(mActivity);
    	mSvMovie.setLayoutParams(param);
    	main_layout.addView(mSvMovie);
    	mMoviePlayer = new SSMoviePlayer(mActivity, mSvMovie);
    }
    
    /**
     * The no-argument constructor ties this handler to the looper of the thread that first loads
     * the class; what is a Msg ordinal, and any value outside 0 to 2 throws on lookup.
     */
    static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            Msg _msg = Msg.values()[msg.what];
            switch (_msg) {
            case InitPlayer:
            	initPlayerInternal();
            	break;
            case PlayMovie:
            	playMovieInternal();
            	break;
            case ReleasePlayer:
            	releasePlayerInternal();
            	break;
            }
        }
    };
}
