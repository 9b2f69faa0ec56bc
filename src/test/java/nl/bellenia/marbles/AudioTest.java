/*
 * Checks the audio bridge of MarblesMain: media player loading, music start, volume, pause and
 * stop, looping sounds through the SoundPool, and the count check on init. Before each test,
 * keyAssetsByOffset makes each APK asset's file descriptor resolve to a data source named by its
 * start offset, so the shadow MediaPlayer and SoundPool can tell assets apart. It also registers a
 * duration for the jazz loop so that player can be prepared. loadAudio calls java_initMediaPlayers
 * with the counts that are accepted, since 51 or 1 throw, and waits until audioLoaded turns true.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends MarblesTestBase {
    @Before
    public void keyAssetsByOffset() throws Exception {
        // each asset is stored at its own offset in the APK
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        start();
        long offset = activity.getAssets().openFd("marbles/audio/music/music_game_182_jazzloop.mp3").getStartOffset();
        // ShadowMediaPlayer needs media info for a data source before it can be prepared;
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new MediaInfo(1000, 0));
    }

    @After
    public void resetDataSources() {
        DataSource.reset();
    }

    private void loadAudio() throws InterruptedException {
        activity.java_initMediaPlayers(52, 2);
        await(() -> {
            // Read under the activity's lock, so a value written by the loading thread is seen
            // here.
            synchronized (activity) {
                return activity.audioLoaded;
            }
        });
    }

    @Test
    public void musicRequestedBeforeLoadingPlaysOnceEveryAssetIsLoaded() throws Exception {
        activity.java_playMusic(1);
        // Before loading, the id is kept as pending instead of being played; the -1 after loading
        // shows it was taken up.
        assertEquals(1, activity.pendingMusicId);

        loadAudio();
        assertEquals(-1, activity.pendingMusicId);
        assertTrue(activity.musicPlayer.isPlaying());
    }

    @Test
    public void musicVolumePauseAndStopReachThePlayer() throws Exception {
        loadAudio();
        activity.java_playMusic(1);
        // Runs what playMusic posted to the main looper, so the player has started before its
        // shadow is inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = shadowOf(activity.musicPlayer);

        activity.java_setMusicVolume(0.25f);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        activity.java_setMusicPaused(true);
        assertEquals(State.PAUSED, player.getState());
        activity.java_setMusicPaused(false);
        assertEquals(State.STARTED, player.getState());
        // Music id 0 stops the current player.
        activity.java_playMusic(0);
        assertEquals(State.STOPPED, player.getState());
    }

    @Test
    public void soundPlaysItsFileLoopingAtQuarterVolumeAndStops() throws Exception {
        loadAudio();
        activity.java_playSound(3, true);
        // The sound starts off the main thread; streamIds[3] becomes nonzero once SoundPool has
        // returned a stream id.
        await(() -> activity.streamIds[3] != 0);

        long offset = activity.getAssets().openFd("marbles/audio/game/CLOCK.mp3").getStartOffset();
        // Playback fields: sound id, left and right volume 0.25, priority 1, loop -1 (repeat until
        // stopped), rate 1.0; a single entry shows the file was played once.
        assertEquals(List.of(new Playback(activity.soundIds[3], 0.25f, 0.25f, 1, -1, 1.0f)),
                shadowOf(activity.soundPool).getPathPlaybacks("asset@" + offset));

        activity.java_stopSound(3);
        await(() -> activity.streamIds[3] == 0);
    }

    @Test
    public void countsThatDoNotMatchTheTablesThrow() {
        // A count that is one off from either accepted value is rejected.
        assertThrows(RuntimeException.class, () -> activity.java_initMediaPlayers(51, 2));
        assertThrows(RuntimeException.class, () -> activity.java_initMediaPlayers(52, 1));
    }
}
