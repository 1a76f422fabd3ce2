package com.velvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackThreadTest.RecordingAudioTrack.class)
public class PlaybackThreadTest {

	// The host's audio device: records what reaches the track
	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		static final List<String> calls = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			calls.add("write " + sizeInShorts);
			return sizeInShorts;
		}

		@Implementation
		protected void native_pause() {
			calls.add("pause");
		}

		@Implementation
		protected void flush() {
			calls.add("flush");
		}

		@Implementation
		protected void native_release() {
			calls.add("release");
		}
	}

	@Test
	public void fullBlocksArePlayedAndInterruptReleasesTheTrack() throws Exception {
		PlaybackThread playback = new PlaybackThread(8);
		playback.start();
		playback.bufferSamples(new short[9]);
		for (int i = 0; i < 100 && RecordingAudioTrack.calls.size() < 2; i++) Thread.sleep(20);
		playback.interrupt();
		playback.join(2000);

		assertFalse(playback.isAlive());
		assertEquals(Arrays.asList("write 4", "write 4", "pause", "flush", "release"), RecordingAudioTrack.calls);
	}
}
