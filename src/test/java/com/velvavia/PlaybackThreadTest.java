/*
 * Tests PlaybackThread against a Robolectric shadow of AudioTrack that logs each write, pause,
 * flush and release into one shared list. The first test feeds nine zero samples to a thread built
 * with 8 and expects exactly two writes of four samples, then pause, flush and release after
 * interrupt. The second queues thirteen numbered samples before starting and expects the first
 * twelve written one at a time, in order. Both tests poll the log with a bounded sleep loop, then
 * interrupt and join.
 */
package com.velvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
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
		/**
		 * CopyOnWriteArrayList because the playback thread appends while the test thread reads
		 * size and compares; it is static so the shadow and the test share it, which is why
		 * newTrack clears it before each test.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			// Logs only the slice handed over, e.g. offset 4 and size 4 log elements 4 to 7, and
			// reports every requested short as written.
			calls.add("write " + Arrays.toString(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts)));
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

	@Before
	public void newTrack() {
		RecordingAudioTrack.calls.clear();
	}

	@Test
	public void fullBlocksArePlayedAndInterruptReleasesTheTrack() throws Exception {
		PlaybackThread playback = new PlaybackThread(8);
		playback.start();
		playback.bufferSamples(new short[9]);
		// Waits at most 100 × 20 ms = 2 s for both writes, so a slow thread fails the assertion
		// rather than hanging the test.
		for (int i = 0; i < 100 && RecordingAudioTrack.calls.size() < 2; i++) Thread.sleep(20);
		playback.interrupt();
		playback.join(2000);

		assertFalse(playback.isAlive());
		assertEquals(Arrays.asList("write [0, 0, 0, 0]", "write [0, 0, 0, 0]", "pause", "flush", "release"), RecordingAudioTrack.calls);
	}

	@Test
	public void blocksQueuedAheadOfPlaybackKeepTheirSamples() throws Exception {
		PlaybackThread playback = new PlaybackThread(2);
		short[] samples = new short[13];
		List<String> expected = new ArrayList<>();
		for (short i = 0; i < samples.length; i++) {
			samples[i] = i;
			if (i < 12) expected.add("write [" + i + "]");
		}
		// Buffering before start queues all thirteen samples ahead of playback; the check is that
		// none is lost or reordered.
		playback.bufferSamples(samples);
		playback.start();
		for (int i = 0; i < 100 && RecordingAudioTrack.calls.size() < 12; i++) Thread.sleep(20);
		playback.interrupt();
		playback.join(2000);

		assertEquals(expected, RecordingAudioTrack.calls.subList(0, 12));
	}
}
