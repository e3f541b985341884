/*
 * Exercises SSGameAudioPlayer's static playback calls on Robolectric's MediaPlayer shadow. The
 * first test covers looping play, the position after simulated time, pause and resume, volume and
 * release. The second checks that starting another song releases the first player and closes its
 * file stream. Both tests read the class's player and stream fields directly.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SSGameAudioPlayerTest {

    /** A song file that the device would read as 3 s long */
    private static File song() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shark.ogg");
        try (FileOutputStream os = new FileOutputStream(song)) {
            os.write(new byte[64]);
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        return song;
    }

    @Test
    public void playPauseResumeVolumeAndRelease() throws Exception {
        File song = song();
        SSGameAudioPlayer.playAudio(song.getPath(), true);
        MediaPlayer player = SSGameAudioPlayer.mMediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(3.0, SSGameAudioPlayer.getTotalPlayTime(), 0.001);
        // Advancing the main looper by 1500 ms moves the shadow's play position to 1500 ms, read
        // as 1.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1.5, SSGameAudioPlayer.getCurrentPlayTime(), 0.01);

        SSGameAudioPlayer.pause();
        assertFalse(player.isPlaying());
        SSGameAudioPlayer.resume();
        assertTrue(player.isPlaying());
        // The volume 0.25 reaches the player as 0.25f; only the left channel is checked.
        SSGameAudioPlayer.setVolume(0.25);
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0.001);

        SSGameAudioPlayer.release();
        // After release the total play time reads 0.0.
        assertEquals(0.0, SSGameAudioPlayer.getTotalPlayTime(), 0.0);
    }

    @Test
    public void playingAnotherSongReleasesTheOneBefore() throws Exception {
        File song = song();
        SSGameAudioPlayer.playAudio(song.getPath(), false);
        MediaPlayer first = SSGameAudioPlayer.mMediaPlayer;
        // Keeps the first player and its stream before the second playAudio replaces both fields.
        FileInputStream firstFile = SSGameAudioPlayer.mFI;
        SSGameAudioPlayer.playAudio(song.getPath(), false);
        // END is the shadow state after release(). Together with the closed channel, this shows
        // that the old player and its file were both let go.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertFalse(firstFile.getChannel().isOpen());
        assertTrue(SSGameAudioPlayer.mMediaPlayer.isPlaying());
        SSGameAudioPlayer.release();
    }
}
