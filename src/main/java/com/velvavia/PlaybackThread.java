/*
 * Streams 16-bit mono PCM at 44100 Hz to an AudioTrack on its own thread. Callers feed samples
 * through bufferSamples, which packs them into chunks of half the output byte size and queues a
 * copy of each full chunk. run takes chunks off the queue and writes them until the thread is
 * interrupted, then pauses, flushes and releases the track.
 */
package com.velvavia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

class PlaybackThread extends Thread {
	private LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
	private Object lock = new Object();
	private int outputBufferSizeInBytes;
	private int outputBufferSizeInSamples;
	private short buffer[][];
	private int bufferPosition;
	private int bufferIndex;

	public PlaybackThread(int outputBufferSizeInBytes) {
		this.outputBufferSizeInBytes = outputBufferSizeInBytes;
		// Two bytes per 16-bit sample, e.g. 4096 bytes gives 2048-sample chunks.
		this.outputBufferSizeInSamples = outputBufferSizeInBytes / 2;
		buffer = new short[10][];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = new short[outputBufferSizeInSamples];
		}
		bufferPosition = 0;
		bufferIndex = 0;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100 /* sampleRateInHz */, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, outputBufferSizeInBytes, AudioTrack.MODE_STREAM);
		audioTrack.play();
		try {
			while (true) {
				// take blocks while the queue is empty, and an interrupt here ends playback.
				short[] buffer = queue.take();
				audioTrack.write(buffer, 0, buffer.length);
			}

		} catch (InterruptedException e) {
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.release();
			return;
		}
	}

	public synchronized void bufferSamples(short[] incomingSamples) throws InterruptedException {
		for (int i = 0; i < incomingSamples.length; i++) {
			// A full chunk is queued only when one more sample arrives after it fills.
			if (bufferPosition == outputBufferSizeInSamples) {
				queue.put(buffer[bufferIndex].clone());
				bufferPosition = 0;
				bufferIndex++;
				if (bufferIndex == buffer.length) {
					bufferIndex = 0;
				}
			}
			buffer[bufferIndex][bufferPosition++] = incomingSamples[i];
		}
	}
}
