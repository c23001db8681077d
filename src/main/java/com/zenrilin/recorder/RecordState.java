/*
 * Holds the stored result of audio session setup and tests on it, plus Android version checks.
 * initialize() warms up the microphone and stores the code returned by
 * RecordService.getAudioSessionInfo, and the is... methods compare that stored code with fixed
 * constants. Setup runs again whenever RecordService.isCodecReady() reports false, even after it
 * has already run once.
 */
package com.zenrilin.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class RecordState {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_PAUSED = 2;
	/**
	 * Same value as STATE_IDLE.
	 */
	public static final int STATE_STOPPED = 0;

	public static final int ERROR_NO_DEVICE = -214;
	public static final int ERROR_UNKNOWN = -100;
	public static final int ERROR_INIT_FAILED = -101;
	public static final int ERROR_BUSY = -102;
	public static final int ERROR_PERMISSION = -103;
	public static final int ERROR_NOT_SUPPORTED = -104;
	public static final int ERROR_NO_MEMORY = -121;
	public static final int ERROR_SERVICE_DEAD = -200;
	public static final int ERROR_START_FAILED = -201;
	public static final int ERROR_STOP_FAILED = -202;
	public static final int ERROR_READ_FAILED = -203;
	public static final int ERROR_WRITE_FAILED = -204;
	public static final int ERROR_CONFIG = -205;
	public static final int ERROR_STATE = -206;
	public static final int ERROR_TIMEOUT = -207;
	public static final int ERROR_OVERFLOW = -208;
	public static final int ERROR_UNDERFLOW = -209;
	public static final int ERROR_FILE = -210;
	public static final int ERROR_DISK_FULL = -211;
	public static final int ERROR_IO = -212;
	public static final int ERROR_CANCELLED = -213;

	private static int state = 0;
	private static boolean initialized = false;
	/**
	 * Both values are passed unchanged to RecordService.getAudioSessionInfo.
	 */
	private static final int SAMPLE_RATE_HZ = 1320;
	private static final int ENCODING_FORMAT = 2002;

	public static int initialize() {
		int result = 0;
		if (!initialized || !RecordService.isCodecReady()) {
			warmUpAudioRecord();
			result = RecordService.getAudioSessionInfo(SAMPLE_RATE_HZ, ENCODING_FORMAT);
			initialized = true;
		}
		// When setup is skipped, state becomes 0 rather than keeping the earlier code.
		state = result;
		return result;
	}

	public static boolean isNoPermission() {
		// True only when the last initialize() stored ERROR_SERVICE_DEAD.
		return (state == ERROR_SERVICE_DEAD);
	}

	public static boolean isNoDevice() {
		// True only when the stored code is ERROR_START_FAILED.
		return (state == ERROR_START_FAILED);
	}

	public static boolean isStopped() {
		// True only when the stored code is ERROR_UNKNOWN.
		return (state == ERROR_UNKNOWN);
	}

	public static boolean isReady() {
		// False before the first initialize(); after that, true only when the stored code is 0.
		return (initialized && state == STATE_IDLE);

	}

	// Opens and immediately releases a microphone AudioRecord before the session is set up.
	private static void warmUpAudioRecord() {
		int sampleRate;
		// 8000 Hz on an emulator and 44100 Hz otherwise; the buffer is twice the minimum.
		if (DeviceUtils.isEmulator()) {
			sampleRate = 8000;
		} else {
			sampleRate = 44100;
		}
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		// getMinBufferSize returns a negative error code for unsupported parameters, so the
		// doubled value stays non-positive and the warm-up is skipped; exceptions from the
		// constructor are ignored.
		if (bufferSize > 0) {
			try {
				new AudioRecord(
						MediaRecorder.AudioSource.MIC,
						sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize).release();
			} catch (Exception e) {
			}
		}
	}

	public static void release2() {
	}

	public static boolean isBeforeLollipop() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
	}

	public static boolean isLollipopSeries() {
		// Lollipop (21) <= ver. < Oreo (26)
		int sdk = Build.VERSION.SDK_INT;
		return (sdk >= 21) && (sdk < 26);
	}

	public static boolean isLollipopOrLater() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	public static boolean isOreoOrLater() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
	}

	public static boolean isBeforeLollipopSdk() {
		return isBeforeLollipop();
	}

}
