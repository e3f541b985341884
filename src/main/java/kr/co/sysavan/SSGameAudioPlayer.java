/*
 * Plays one audio file at a time through a single shared static MediaPlayer. playAudio tears down
 * any previous player and stream before opening the new file. The other methods act on the current
 * player, or do nothing once release has cleared it.
 */
package kr.co.sysavan;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public class SSGameAudioPlayer {

	static MediaPlayer mMediaPlayer;
	static int mLatestPos;
	
	public static void playAudio(String path, boolean isLoop) {
		
		// Releasing first keeps only one player and one open stream alive, because the
		// reassignment below would otherwise leave the earlier player running.
		release();
		mMediaPlayer = new MediaPlayer();
		
		try {
			
			mFI = new FileInputStream(path);
			
			mMediaPlayer.setDataSource(mFI.getFD());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mMediaPlayer.setLooping(isLoop);
			
			// prepare() blocks until the file is ready, so start() runs on a prepared player. Any
			// failure is only printed, and mMediaPlayer stays set but silent.
			mMediaPlayer.prepare();
			
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static FileInputStream mFI;
	
	public static void release() {
		
		if(mMediaPlayer!=null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			// the stream stays null when opening the file failed
			if (mFI != null) {
				try {
					mFI.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		mMediaPlayer = null;
		
	}
	
	public static void pause() {
		
		if(mMediaPlayer!=null) {
			mMediaPlayer.pause();
		}
	}
	
	public static void resume() {
		
		if(mMediaPlayer!=null) {
			mMediaPlayer.start();
		}
	}
	
	public static double getTotalPlayTime() {
		
		if(mMediaPlayer!=null) {
			// Milliseconds are divided by 1000f to give seconds, so 2500 ms returns 2.5.
			return mMediaPlayer.getDuration()/1000f;
		}
		return 0.0f;
	}
	public static double getCurrentPlayTime() {
		
		if(mMediaPlayer!=null) {
			return mMediaPlayer.getCurrentPosition()/1000f;
		}
		return 0.0f;
		
	}
	
	public static void setVolume(double v) {
		
		if(mMediaPlayer!=null) {
			mMediaPlayer.setVolume( (float)v, (float)v);
		}
		
	}
}
