/*
 * Plays one video at a time on a SurfaceView through a MediaPlayer that is rebuilt for each play
 * call. Each play overload waits for the surface: until the surface callback marks it created, the
 * call re-posts itself every 50 ms and returns false. Once the surface exists, playInternal
 * releases any previous player, builds a fresh one that forwards events to the caller's listeners,
 * and restarts a poller that reports the first rendered frame. After playInternal, each overload
 * sets a data source and prepares synchronously. Playback starts when the player reports a video
 * size.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SSMoviePlayer implements SurfaceHolder.Callback
{
	private Context mContext = null;

	private MediaPlayer mMediaPlayer = null;
	private SurfaceView mSv = null;
	private SurfaceHolder mSh = null;

	private Boolean mIsSurfaceCreated = false;
	/**
	 * Both handlers post to the looper of the thread that created this object.
	 */
	Handler mPlayHandler = new Handler();
	
	private OnCompletionListener mOnCompletionListener = null;
	private OnPreparedListener mOnPreparedListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnRenderStartAtFirst mOnRenderStartAtFirst = null;

	private Handler mHandler = null;
	// polls until playback position advances, then reports the first render
	private Runnable mCheckerRenderStart = new Runnable()
	{
		@Override
		public void run()
		{
			if (null != mMediaPlayer)
			{
				// A position above zero is taken as the first rendered frame. The listener then
				// fires once and polling stops. While the position is still zero, it re-checks
				// every 100 ms.
				if (0 < mMediaPlayer.getCurrentPosition())
				{
					if(null != mOnRenderStartAtFirst)
					{
						mOnRenderStartAtFirst.onRenderStartFromFirst();
					}					
				}
				else
				{
					mHandler.postDelayed(mCheckerRenderStart, 100);
				}
			}
		}
	};

	public SSMoviePlayer(Context ctx, SurfaceView sv)
	{
		mContext = ctx;
		mSv = sv;

		mSh = mSv.getHolder();
		// The surface callback only keeps mIsSurfaceCreated up to date, and every play overload
		// reads that flag.
		mSh.addCallback(this);
		mSh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mHandler = new Handler();
	}

	public interface OnRenderStartAtFirst
	{
		void onRenderStartFromFirst();
	}

	public void setOnPreparedListener(OnPreparedListener listener)
	{
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
		mOnBufferingUpdateListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener)
	{
		this.mOnErrorListener = listener;
	}

	public void setOnRenderStartAtFirst(OnRenderStartAtFirst listener)
	{
		mOnRenderStartAtFirst = listener;
	}

	public MediaPlayer getMediaPlayer()
	{
		return mMediaPlayer;
	}

	public Boolean pause()
	{
		// Returns true only when a playing player was actually paused.
		if( ((null!=mMediaPlayer) && mMediaPlayer.isPlaying()) )
		{
			mMediaPlayer.pause();
			return true;
		}
		return false;
	}

	public Boolean resume()
	{
		// Returns true only when an existing, not yet playing player was started. It returns false
		// when there is no player.
		if( ( (null!=mMediaPlayer) && !mMediaPlayer.isPlaying()) )
		{
			mMediaPlayer.start();
			return true;
		}
		return false;
	}

	public void release()
	{
		if (null != mMediaPlayer)
		{
			// The volume is muted before stopping. The field is then cleared, so later calls see
			// no player.
			mMediaPlayer.setVolume(0, 0);
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void playInternal()
	{
		if (null != mMediaPlayer)
		{
			release();
		}

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDisplay(mSh);
		// Removing any pending check first keeps only one poller running for the new player.
		mHandler.removeCallbacks(mCheckerRenderStart);
		mHandler.post(mCheckerRenderStart);
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				if (null != mOnPreparedListener)
				{
					mOnPreparedListener.onPrepared(mediaPlayer);
				}
			}
		});
		mMediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				if (null != mOnBufferingUpdateListener)
				{
					mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
				}
			}
		});
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				mHandler.removeCallbacks(mCheckerRenderStart);
				if (null != mOnCompletionListener)
				{
					mOnCompletionListener.onCompletion(player);
				}
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener()
		{
			@Override
			public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
			{
				// Playback begins here, when the player reports a video size, rather than directly
				// after prepare in the play methods.
				mMediaPlayer.start();
			}
		});
		mMediaPlayer.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				mHandler.removeCallbacks(mCheckerRenderStart);
				if (null != mOnErrorListener)
				{
					mOnErrorListener.onError(mediaPlayer, what, extra);
				}
				// Returning false tells MediaPlayer the error was not handled, so it then calls
				// the completion listener as well.
				return false;
			}
		});
	}

	public Boolean play(final int resId)
	{
		if (mIsSurfaceCreated == false)
		{
			// While the surface is missing, each deferred call re-posts itself, so the first call
			// returns false even if playback later succeeds.
			mPlayHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					play(resId);					
				}
			}, 50);
			return false;
		}

		playInternal();

		try
		{
			AssetFileDescriptor astFd = mContext.getResources().openRawResourceFd(resId);
			mMediaPlayer.setDataSource(astFd.getFileDescriptor(), astFd.getStartOffset(), astFd.getLength());
			// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
			astFd.close();
			mMediaPlayer.prepare();
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public Boolean play(final FileDescriptor fd)
	{
		if (mIsSurfaceCreated == false)
		{
			mPlayHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					play(fd);					
				}
			}, 50);
			return false;
		}

		playInternal();
		try 
		{
			mMediaPlayer.setDataSource(fd);
			mMediaPlayer.prepare();
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public Boolean play(final AssetFileDescriptor afd)
	{
		if (mIsSurfaceCreated == false)
		{
			mPlayHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					play(afd);					
				}
			}, 50);
			return false;
		}

		playInternal();
		try 
		{
			// Unlike the resource overload, this one leaves closing the descriptor to the caller.
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMediaPlayer.prepare();
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public Boolean play(final String movieFilePathStr)
	{
		if (mIsSurfaceCreated == false)
		{
			mPlayHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					play(movieFilePathStr);					
				}
			}, 50);
			return false;
		}

		playInternal();

		try
		{
			mMediaPlayer.setDataSource(movieFilePathStr);
			mMediaPlayer.prepare();
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mIsSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing the flag sends later play calls back into the 50 ms wait until a new surface is
		// created.
		mIsSurfaceCreated = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
}
