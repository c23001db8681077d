/*
 * Records audio to a file through one of two backends: a MediaRecorder writing straight to a file
 * descriptor, or an AudioRecord whose periodic callback reads PCM and sends it on. On the
 * AudioRecord path the data can be downmixed, downsampled and gain-scaled, then written as a mono
 * WAV file or handed to RecordService's encoder or raw writer. A static instance guarded by a lock
 * holds the active engine; start() stops any previous one, configures a fresh one and runs startup
 * on the calling thread. A stop or a startup failure tears resources down and reports the outcome
 * through onRecordingSaved, after which the listener is cleared. Static helpers also build and
 * release recorders outside the engine.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.DataOutput;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The class is its own MediaRecorder error listener, so backend errors during a MediaRecorder
 * session arrive in onError below.
 */
@SuppressLint("InlinedApi")
public class AudioRecordHelper implements MediaRecorder.OnErrorListener {

    /**
     * The engine that the static query and stop methods act on; it is set by start() before
     * configuration and cleared at the end of every stop or failed start.
     */
    private static AudioRecordHelper instance;
    /**
     * Static so the last known session id survives after the instance is cleared; startRecording
     * resets it to 0 and getAudioSessionId refreshes it.
     */
    private static int audioSessionId;
    private static final Object instanceLock = new Object();

    private volatile RecordingListener listener = null;
    private volatile MediaRecorder recorderBackend = null;
    private volatile AudioRecord audioRecorder = null;
    private volatile RandomAccessFile rawAccess = null;
    private volatile DescriptorStream pipeStream = null;

    private volatile boolean recording = false;
    private volatile boolean starting = false;
    private volatile boolean stopping = false;
    private volatile boolean errorOccurred = false;
    /**
     * True while startup is in progress and false once it succeeds; the value at teardown is
     * passed to onRecordingSaved as the completed flag.
     */
    private volatile boolean savedComplete = false;
    /**
     * Set from outside through setStopPending; it ends the start retry loop early, adds a pause in
     * stopInternal, and forces savedComplete to true in the final report.
     */
    private volatile boolean pendingStop = false;

    private volatile ParcelFileDescriptor outputDescriptor = null;

    private volatile long startTimeMs;
    private volatile long lastTimeMs;
    private volatile long endTimeMs;

    /**
     * Count of PCM bytes written after the 44-byte WAV header; updateWavHeader writes it into the
     * size fields.
     */
    private volatile int bytesWritten;

    /**
     * Channel count of the WAV output; configure always sets it to 1, so the WAV path writes mono.
     */
    private int numChannels;
    private int channelCountIn;
    private int outChannels;
    private int outSampleRate;
    private int hwSampleRate;
    private int altChannelConfig;
    private int audioSource;
    private int outputFormat;
    private int audioEncoder;

    private byte[] readBuffer;
    private byte[] encodeBuffer;
    private int chunkSize;
    private int bufferSize;
    private short bytesPerSample;
    private int frameSize;
    /**
     * Frames between periodic callbacks; configure derives it from a 150 ms interval and may
     * enlarge it to satisfy the minimum buffer size.
     */
    private int notificationPeriodFrames;

    /**
     * Chosen by configure: useService sends PCM to RecordService's encoder, rawPipe to its raw
     * writer, and when neither is set the AudioRecord path writes the WAV file itself.
     */
    private boolean useService;
    private boolean rawPipe;
    private boolean useAudioRecord;
    private boolean autoSampleRate;

    private volatile String fileName;

    private volatile int outputMode;
    private int audioFormat;
    private int audioFormat2;
    private int extraParam;
    private int channelCount;
    private int requestedRate;

    private volatile int lastReportedBytes;
    private static final int NOTIFY_INTERVAL_MS = 150;

    // --- Public inner types ---

    public interface RecordingListener {

        /**
         * Called at the start of startRecording before any backend is created.
         */
        void onStartRequested();

        /**
         * Called with a user-facing message on startup failure, MediaRecorder error or WAV write
         * failure; the boolean is passed on from the engine.
         */
        void onError(String message, boolean showMessage);

        /**
         * Receives true once the AudioRecord is initialized and false once the MediaRecorder is
         * prepared.
         */
        void onRecorderPrepared(boolean audioRecord);

        /**
         * Called once per session, after teardown and after the listener field has been cleared,
         * with the start, last-activity and end times, the error flag and the completed flag.
         */
        void onRecordingSaved(boolean withMetadata, long startedAt, long stoppedAt,
                              long finishedAt, boolean errored, boolean completed, String path);

        /**
         * Called from stopInternal only when startup had already finished.
         */
        void onStopping(boolean finalizing);

        /**
         * Called before each of the up to three startRecording attempts.
         */
        void onAudioRecordStarted(boolean retry);

        /**
         * Called after either backend has started and the start flags have been cleared.
         */
        void onRecordingStarted(boolean restarted);

        void onMediaRecorderStarted(boolean retry);
    }

    /**
     * Runs on each position notification, every notificationPeriodFrames frames. It reads at most
     * chunkSize bytes and routes them to one of three sinks chosen by useService and rawPipe.
     */
    private AudioRecord.OnRecordPositionUpdateListener periodListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // Zero or a negative error code ends the callback without writing anything.
            int bytesRead = recorder.read(readBuffer, 0, readBuffer.length);
            if (bytesRead <= 0) {
                return;
            }

            if (useService || rawPipe) {
                // When channel count and rate already match the output, the raw buffer goes out
                // unchanged and the conversion copy is skipped.
                if (outChannels == channelCountIn && outSampleRate == hwSampleRate) {
                    if (useService) {
                        RecordService.feedEncoder(readBuffer, bytesRead, 0);
                    } else {
                        RecordService.feedRawWriter(readBuffer, bytesRead);
                    }
                    return;
                }
                // Gain 0 here, so service and raw-pipe data is only downmixed or downsampled,
                // never scaled.
                int converted = resampleBuffer(bytesPerSample, channelCountIn, hwSampleRate,
                        readBuffer, bytesRead, outChannels, outSampleRate, 0, encodeBuffer);
                if (useService) {
                    RecordService.feedEncoder(encodeBuffer, converted, 0);
                } else {
                    RecordService.feedRawWriter(encodeBuffer, converted);
                }
                return;
            }

            // rawAccess is used below API 21 and pipeStream from API 21; both are null on the
            // service and raw-pipe paths, so this only writes WAV data.
            DataOutput out = (rawAccess == null) ? pipeStream : rawAccess;
            if (out == null) {
                return;
            }
            try {
                // The WAV path converts to numChannels (mono) and applies extraParam as the gain.
                int converted = resampleBuffer(bytesPerSample, channelCountIn, hwSampleRate,
                        readBuffer, bytesRead, numChannels, outSampleRate, extraParam, encodeBuffer);
                out.write(encodeBuffer, 0, converted);
                bytesWritten += converted;
                // Refresh the WAV header every 5 MB so a partial file stays playable
                if (bytesWritten - lastReportedBytes > 5242880) {
                    lastReportedBytes = bytesWritten;
                    updateWavHeader();
                }
            } catch (IOException e) {
                // A write failure ends the session: stopInternal finalizes the header, releases
                // the recorder and reports with the error flag set.
                if (listener != null) {
                    listener.onError(BBApplication.getAppContext().getString(R.string.msgBufferFlush)
                            + "[" + e.getMessage() + "]", true);
                }
                errorOccurred = true;
                savedComplete = false;
                stopInternal();
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {}
    };

    /**
     * Instances are made only by start(), which registers them before configuring.
     */
    private AudioRecordHelper() {}

    private static void setInstance(AudioRecordHelper ref) {
        synchronized (instanceLock) {
            instance = ref;
        }
    }

    private static AudioRecordHelper getInstance() {
        synchronized (instanceLock) {
            return instance;
        }
    }

    private static void clearInstance() {
        setInstance(null);
    }

    /**
     * Reads the flags of whichever engine is registered; returns false when none is.
     */
    public static boolean isRecording() {
        AudioRecordHelper ref = getInstance();
        return ref != null ? ref.recording : false;
    }

    public static boolean isStarting() {
        AudioRecordHelper ref = getInstance();
        return ref != null ? ref.starting : false;
    }

    /**
     * Returns the live AudioRecord or null, typed as Object.
     */
    public static Object getAudioRecord() {
        AudioRecordHelper ref = getInstance();
        return ref != null ? ref.audioRecorder : null;
    }

    /**
     * Refreshes the id from the active AudioRecord if there is one, otherwise returns the last
     * stored value.
     */
    public static int getAudioSessionId() {
        AudioRecordHelper ref = getInstance();
        if (ref != null) {
            ref.updateSessionId();
        }
        return audioSessionId;
    }

    private void updateSessionId() {
        // The session id getter needs API 16, and a MediaRecorder session leaves the stored value
        // unchanged.
        if (audioRecorder != null && Build.VERSION.SDK_INT >= 16) {
            audioSessionId = audioRecorder.getAudioSessionId();
        }
    }

    public static void setStopPending(boolean pending) {
        AudioRecordHelper ref = getInstance();
        if (ref != null) {
            ref.pendingStop = pending;
        }
    }

    /**
     * Only for mode 0 on the matching board and builds, it replaces the rate with the candidate
     * nearest half the request; otherwise the rate passes through unchanged.
     */
    private static int fixSampleRate(int mode, int rate) {
        int[] candidates = {
                4000, 8000, 11025, 16000, 22050, 32000, 37800, 44056, 44100,
                47250, 48000, 50000, 50400, 88200, 96000, 176400, 192000, 352800
        };
        if (mode == 0) {
            String board = Build.BOARD;
            // On older exynos990 builds, use the standard rate nearest to half the requested one
            if (board != null && board.toLowerCase().equals("exynos990")
                    && Build.TIME < 1583800000000L) {
                int half = rate / 2;
                // Starting from the largest candidate means any candidate up to that distance
                // wins. Example: rate 96000 gives half 48000, an exact match, so 48000 is
                // returned; rate 44100 gives 22050.
                int bestDiff = candidates[candidates.length - 1];
                int result = rate;
                for (int i = 0; i < candidates.length; i++) {
                    int diff = Math.abs(candidates[i] - half);
                    if (diff < bestDiff) {
                        result = candidates[i];
                        bestDiff = diff;
                    }
                }
                return result;
            }
        }
        return rate;
    }

    // --- Static factory methods ---

    public static AudioRecord createAudioRecord(int source, int channels, int encoding,
                                                int rate, boolean autoClean, boolean testRead) {
        DeviceInfo.logDashLine();
        // Zero arguments fall back to defaults: source 1, channel value 2, encoding value 16, and
        // 8000 Hz on an emulator or 44100 Hz otherwise.
        int src = (source == 0) ? 1 : source;
        int chn = (channels == 0) ? 2 : channels;
        int enc = (encoding == 0) ? 16 : encoding;
        int sr = (rate == 0) ? (DeviceInfo.isEmulator() ? 8000 : 44100) : rate;
        // The values are passed to the platform in this order unchanged; a negative error result
        // from getMinBufferSize leaves totalBuf at 0 or below, so null is returned.
        int minBuf = AudioRecord.getMinBufferSize(sr, enc, chn);
        int totalBuf = minBuf * 2;
        AudioRecord result = null;
        if (totalBuf > 0) {
            AudioRecord rec = null;
            boolean ok = false;
            // The test read asks for half the buffer, which equals the platform minimum.
            int verifyBytes = totalBuf / 2;
            byte[] tmp = new byte[verifyBytes];
            try {
                rec = new AudioRecord(src, sr, enc, chn, totalBuf);
                ok = true;
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    ok = false;
                } else if (autoClean) {
                    rec.startRecording();
                    ok = rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                    if (!ok) {
                        throw new Exception();
                    }
                    if (testRead) {
                        ok = rec.read(tmp, 0, verifyBytes) > 0;
                        if (!ok) {
                            throw new Exception();
                        }
                    }
                }
            } catch (Exception e) {
                ok = false;
            }
            // Any failed check or exception stops the recorder if it is running and releases it,
            // so the caller gets either a usable recorder or null.
            if (!ok && rec != null) {
                if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    try { rec.stop(); } catch (Exception e) {}
                }
                try { rec.release(); } catch (Exception e) {}
                rec = null;
            }
            result = rec;
        }
        DeviceInfo.logDoubleLine();
        return result;
    }

    /**
     * Stop and release errors are swallowed so that release is always attempted.
     */
    public static void releaseAudioRecord(AudioRecord rec) {
        DeviceInfo.logDashLine();
        if (rec != null) {
            if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try { rec.stop(); } catch (Exception e) {}
            }
            try { rec.release(); } catch (Exception e) {}
        }
        DeviceInfo.logDoubleLine();
    }

    public static MediaRecorder createMediaRecorder(FileDescriptor target, int source,
                                                    int encoder, int format) {
        DeviceInfo.logDashLine();
        int src = (source == 0) ? 1 : source;
        int enc = 0;
        int fmt = 0;
        // A non-positive encoder or a negative format replaces both values with the defaults 1 and
        // 3 together.
        if (encoder <= 0 || format < 0) {
            enc = 1;
            fmt = 3;
        } else {
            enc = encoder;
            fmt = format;
        }
        boolean ok = false;
        MediaRecorder rec = null;
        // The recorder is returned already started; any failure in setup, prepare or start yields
        // null after a best-effort stop and release.
        try {
            rec = new MediaRecorder();
            rec.setAudioSource(src);
            rec.setOutputFormat(fmt);
            rec.setAudioEncoder(enc);
            rec.setOutputFile(target);
            rec.prepare();
            rec.start();
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        if (!ok && rec != null) {
            try { rec.stop(); } catch (Exception e) {}
            try { rec.release(); } catch (Exception e) {}
            rec = null;
        }
        DeviceInfo.logDoubleLine();
        return rec;
    }

    public static void releaseMediaRecorder(MediaRecorder rec) {
        DeviceInfo.logDashLine();
        if (rec != null) {
            // stop() throws on a recorder that never started; that is swallowed so release still
            // runs.
            try { rec.stop(); } catch (Exception e) {}
            try { rec.release(); } catch (Exception e) {}
        }
        DeviceInfo.logDoubleLine();
    }

    /**
     * Returns false below API 14; other values count as supported except 16 and 12, and from API
     * 18 also 48. startRecording uses this to choose between a plain and a reflective AudioRecord.
     */
    public static boolean isEncoderSupported(int encoder) {
        if (Build.VERSION.SDK_INT < 14) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 18) {
            return (encoder != 16 && encoder != 12);
        }
        return (encoder != 16 && encoder != 12 && encoder != 48);
    }

    // --- Core recording engine ---

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        DeviceInfo.logDashLine();
        RecordLog.logStarred("65");
        RecordLog.logInfo("- " + what + ", " + extra + " -");
        // Errors during a stop are ignored, because stopInternal sets stopping and the teardown
        // already under way would be reentered.
        if (!stopping) {
            RecordMessage msg = new RecordMessage(outputMode, audioSource, outputFormat, audioEncoder);
            if (listener != null) {
                listener.onError(msg.message, msg.enabled);
            }
            errorOccurred = true;
            savedComplete = false;
            stopInternal();
        }
        RecordLog.logHashed("65");
        DeviceInfo.logDoubleLine();
    }

    /**
     * Teardown used only when startup fails; it releases without stopping. An exception while
     * closing one stream skips the remaining closes in that block, and both backend references are
     * nulled whatever happens.
     */
    private void releaseResources() {
        DeviceInfo.logDashLine();
        RecordLog.logStarred("64");
        if (useService) {
            RecordService.clearRoutes();
        }
        if (rawPipe) {
            RecordService.resetNativeCounters();
        }
        try {
            if (rawAccess != null) { rawAccess.close(); rawAccess = null; }
            if (pipeStream != null) { pipeStream.close(); pipeStream = null; }
            if (outputDescriptor != null) { outputDescriptor.close(); outputDescriptor = null; }
        } catch (Exception e) {
            DeviceInfo.logDebugStub("- " + "ERR1" + " -");
            RecordLog.logInfo("- " + "ERR1" + " -");
        }
        try {
            if (audioRecorder != null) { audioRecorder.release(); }
            if (recorderBackend != null) { recorderBackend.release(); }
        } catch (Exception e) {
            DeviceInfo.logDebugStub("- " + "ERR2" + " -");
            RecordLog.logInfo("- " + "ERR2" + " -");
        }
        audioRecorder = null;
        recorderBackend = null;
        RecordLog.logHashed("64");
        DeviceInfo.logDoubleLine();
    }

    /**
     * Runs synchronously on the caller's thread and does nothing if already recording. On success
     * starting is cleared and onRecordingStarted fires; any exception releases everything, reports
     * once through onRecordingSaved and unregisters the instance.
     */
    private void startRecording() {
        DeviceInfo.logDashLine();
        RecordLog.logStarred("62");
        if (!recording) {
            recording = true;
            startTimeMs = System.currentTimeMillis();
            lastTimeMs = startTimeMs;
            audioSessionId = 0;
            starting = true;
            stopping = false;
            // Stays true through startup, so a failure before the first read reports completed =
            // true; the ERR3 path and a successful start set it to false.
            savedComplete = true;
            try {
                if (listener != null) {
                    listener.onStartRequested();
                }
                if (useAudioRecord) {
                    // channelCountIn equals channelCount through selectRate, so ratioA is 1;
                    // ratioB exceeds 1 only when fixSampleRate lowered the hardware rate. Example:
                    // chunkSize 26460 with both ratios 1 gives an encodeBuffer of 27484 bytes.
                    float ratioA = channelCount / (float) channelCountIn;
                    float ratioB = requestedRate / (float) hwSampleRate;
                    int outputEstimate = (int) (chunkSize * ratioA * ratioB) + 1024;
                    readBuffer = new byte[chunkSize];
                    encodeBuffer = new byte[outputEstimate];
                    bytesWritten = 0;
                    lastReportedBytes = 0;
                    rawAccess = null;
                    pipeStream = null;
                    // Below API 21 the file is opened by path as a RandomAccessFile; from API 21 a
                    // ParcelFileDescriptor from the clip location is wrapped in a
                    // DescriptorStream.
                    if (Build.VERSION.SDK_INT < 21) {
                        String desc = FileManager.getClipLocation().path
                                + File.separator + fileName;
                        rawAccess = new RandomAccessFile(desc, "rw");
                    } else {
                        ParcelFileDescriptor descriptor = FileManager.getClipLocation()
                                .openFileDescriptor2(fileName, false, true);
                        pipeStream = new DescriptorStream(descriptor);
                    }
                    // After the descriptor is handed to RecordService, the local stream is closed
                    // and nulled. The periodic callback then takes the service branch, and
                    // teardown does not close it again.
                    if (useService) {
                        RecordService.startEncoder(pipeStream.getFd(), outputFormat, audioEncoder,
                                chunkSize, outChannels, outSampleRate,
                                SampleRates.encoderSetting(audioEncoder));
                        if (pipeStream != null) {
                            pipeStream.close();
                        }
                        pipeStream = null;
                    } else if (rawPipe) {
                        // The raw writer receives the integer descriptor of whichever stream is
                        // open; both local streams are then closed and nulled.
                        int ptr = (rawAccess != null)
                                ? DeviceInfo.getFileDescriptorInt(rawAccess.getFD())
                                : pipeStream.getFd();
                        RecordService.startRawWriter(ptr, false, outChannels, outSampleRate, chunkSize);
                        if (rawAccess != null) {
                            rawAccess.close();
                        }
                        if (pipeStream != null) {
                            pipeStream.close();
                        }
                        rawAccess = null;
                        pipeStream = null;
                    } else {
                        // PCM WAV header; the size fields are filled in by updateWavHeader()
                        int avgBps = bytesPerSample * outSampleRate * numChannels;
                        int blockAlign = bytesPerSample * numChannels;
                        int bitsPerSample = bytesPerSample * 8;
                        DataOutput out = (rawAccess == null) ? pipeStream : rawAccess;
                        out.writeBytes("RIFF");
                        out.writeInt(0);
                        out.writeBytes("WAVE");
                        out.writeBytes("fmt ");
                        out.writeInt(Integer.reverseBytes(16));
                        out.writeShort(Short.reverseBytes((short) 1));
                        out.writeShort(Short.reverseBytes((short) numChannels));
                        out.writeInt(Integer.reverseBytes(outSampleRate));
                        out.writeInt(Integer.reverseBytes(avgBps));
                        out.writeShort(Short.reverseBytes((short) blockAlign));
                        out.writeShort(Short.reverseBytes((short) bitsPerSample));
                        out.writeBytes("data");
                        out.writeInt(0);
                    }
                    // audioFormat2 and audioFormat are passed in this order to the constructor. A
                    // value that isEncoderSupported accepts takes the reflective route instead.
                    if (!isEncoderSupported(audioFormat2)) {
                        audioRecorder = new AudioRecord(audioSource, requestedRate,
                                audioFormat2, audioFormat, bufferSize);
                    } else {
                        // A placeholder recorder with fixed arguments is built between enabling
                        // and disabling internal capture, then initialized again reflectively with
                        // the real parameters.
                        ReflectiveAudioRecord.enableInternalCapture();
                        audioRecorder = new ReflectiveAudioRecord(1,
                                DeviceInfo.isEmulator() ? 8000 : 44100, 16, 2, 64);
                        ReflectiveAudioRecord.disableInternalCapture();
                        ((ReflectiveAudioRecord) audioRecorder).initReflectively(
                                audioSource, requestedRate, audioFormat2, audioFormat, bufferSize);
                    }
                    if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new Exception("ERR1");
                    }
                    // The listener is attached before start so that the periodic reads begin as
                    // soon as recording does.
                    audioRecorder.setRecordPositionUpdateListener(periodListener);
                    audioRecorder.setPositionNotificationPeriod(notificationPeriodFrames);
                    if (listener != null) {
                        listener.onRecorderPrepared(true);
                    }
                    // Up to three start attempts, 250 ms apart; a pending stop also ends the loop,
                    // but then the state check below still throws unless recording began.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        if (listener != null) {
                            listener.onAudioRecordStarted(false);
                        }
                        audioRecorder.startRecording();
                        if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
                                || pendingStop) {
                            break;
                        }
                        try { Thread.sleep(250); } catch (Exception e) {}
                    }
                    if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        throw new Exception("ERR2");
                    }
                    if (listener != null) {
                        listener.onMediaRecorderStarted(false);
                    }
                    // One blocking read confirms that data flows; these bytes are not written to
                    // the output.
                    int got = audioRecorder.read(readBuffer, 0, readBuffer.length);
                    if (got <= 0) {
                        savedComplete = false;
                        throw new Exception("ERR3");
                    }
                } else {
                    // The descriptor is kept in outputDescriptor so that stopInternal or
                    // releaseResources can close it.
                    outputDescriptor = FileManager.getClipLocation()
                            .openFileDescriptor2(fileName, false, true);
                    recorderBackend = new MediaRecorder();
                    recorderBackend.setOnErrorListener(this);
                    recorderBackend.setAudioSource(audioSource);
                    recorderBackend.setOutputFormat(outputFormat);
                    recorderBackend.setAudioChannels(outChannels);
                    // With autoSampleRate the platform's default rate is used; a negative encoder
                    // likewise leaves the encoder unset.
                    if (!autoSampleRate) {
                        recorderBackend.setAudioSamplingRate(requestedRate);
                    }
                    if (audioEncoder >= 0) {
                        recorderBackend.setAudioEncoder(audioEncoder);
                    }
                    recorderBackend.setOutputFile(outputDescriptor.getFileDescriptor());
                    recorderBackend.prepare();
                    if (listener != null) {
                        listener.onRecorderPrepared(false);
                    }
                    recorderBackend.start();
                    if (listener != null) {
                        listener.onMediaRecorderStarted(true);
                    }
                }
                savedComplete = false;
                starting = false;
                lastTimeMs = System.currentTimeMillis();
                if (listener != null) {
                    listener.onRecordingStarted(false);
                }
            } catch (Exception e) {
                String err = "-- " + e.getMessage() + " --";
                DeviceInfo.logDebugStub(err);
                RecordLog.logInfo(err);
                RecordMessage msg = new RecordMessage(outputMode, audioSource,
                        outputFormat, audioEncoder);
                if (listener != null) {
                    listener.onError(msg.message, msg.enabled);
                }
                releaseResources();
                recording = false;
                errorOccurred = true;
                starting = false;
                endTimeMs = System.currentTimeMillis();
                if (listener != null) {
                    // The listener is cleared before the callback so that no later path can report
                    // the same session twice.
                    RecordingListener notifyRef = listener;
                    listener = null;
                    if (pendingStop) {
                        savedComplete = true;
                    }
                    notifyRef.onRecordingSaved(false, startTimeMs, lastTimeMs, endTimeMs,
                            errorOccurred, savedComplete, fileName);
                }
                clearInstance();
            }
        }
        RecordLog.logHashed("62");
        DeviceInfo.logDoubleLine();
    }

    /**
     * Safe to call when idle: stopInternal is skipped and nothing is reported.
     */
    public static void stopCurrent() {
        AudioRecordHelper ref = getInstance();
        if (ref != null) {
            ref.stopInternal();
        }
    }

    /**
     * Synchronized, so a stop from a caller and one from the error or periodic callback run one
     * after the other; the second finds recording false and only clears the instance.
     */
    private synchronized void stopInternal() {
        DeviceInfo.logDashLine();
        RecordLog.logStarred("63");
        // Setting stopping first makes onError ignore errors raised while the backend is being
        // stopped.
        stopping = true;
        if (recording) {
            if (!starting && listener != null) {
                listener.onStopping(false);
            }
            try {
                if (useAudioRecord) {
                    // The WAV sizes are written before the recorder stops, so the header matches
                    // the data already written.
                    if (bytesWritten > 0) {
                        updateWavHeader();
                    }
                    audioRecorder.stop();
                    audioRecorder.release();
                } else {
                    recorderBackend.stop();
                    recorderBackend.release();
                }
            } catch (Exception e) {
                String err = "-- " + e.getMessage() + " --";
                DeviceInfo.logDebugStub(err);
                RecordLog.logInfo(err);
            }
            if (useService) {
                RecordService.clearRoutes();
            }
            if (rawPipe) {
                RecordService.resetNativeCounters();
            }
            // A stop that arrives during startup with a pending stop waits 300 ms before the
            // streams are closed.
            if (starting && pendingStop) {
                try { Thread.sleep(300); } catch (Exception e) {}
            }
            try {
                if (rawAccess != null) { rawAccess.close(); rawAccess = null; }
                if (pipeStream != null) { pipeStream.close(); pipeStream = null; }
                if (outputDescriptor != null) { outputDescriptor.close(); outputDescriptor = null; }
            } catch (Exception e) {}
            audioRecorder = null;
            recorderBackend = null;
            recording = false;
            endTimeMs = System.currentTimeMillis();
            // The same once-only report as the failure path; pendingStop forces completed to true.
            if (listener != null) {
                RecordingListener notifyRef = listener;
                listener = null;
                if (pendingStop) {
                    savedComplete = true;
                }
                notifyRef.onRecordingSaved(false, startTimeMs, lastTimeMs, endTimeMs,
                        errorOccurred, savedComplete, fileName);
            }
        }
        stopping = false;
        // Runs whether or not a recording existed, so the registered instance is always dropped.
        clearInstance();
        RecordLog.logHashed("63");
        DeviceInfo.logDoubleLine();
    }

    /** Writes the RIFF chunk size (offset 4) and data chunk size (offset 40) of the WAV file. */
    private void updateWavHeader() {
        // Only the self-written WAV path has a header; the current write position is saved and
        // restored so appending continues at the end. Example: 88200 data bytes give a RIFF size
        // of 88236 and a data size of 88200. Write errors are ignored.
        if (useService || rawPipe || (rawAccess == null && pipeStream == null)) {
            return;
        }
        try {
            if (rawAccess != null) {
                long pos = rawAccess.getFilePointer();
                rawAccess.seek(4L);
                rawAccess.writeInt(Integer.reverseBytes(36 + bytesWritten));
                rawAccess.seek(40L);
                rawAccess.writeInt(Integer.reverseBytes(bytesWritten));
                rawAccess.seek(pos);
            } else {
                long pos = pipeStream.getPosition();
                pipeStream.seek(4L);
                pipeStream.writeInt(Integer.reverseBytes(36 + bytesWritten));
                pipeStream.seek(40L);
                pipeStream.writeInt(Integer.reverseBytes(bytesWritten));
                pipeStream.seek(pos);
            }
        } catch (IOException e) {}
    }

    // --- Public API ---

    public static void start(RecordingListener listener, int outMode,
                             int fileFormat, int source, int encoding, int encoding2,
                             int channelConfig2, int nativeChannels, int sampleRate,
                             int encoder, int outputRate, int flags, String filePath) {
        // Stops any existing session before registering the new one, so at most one engine is
        // registered at a time.
        stopCurrent();
        AudioRecordHelper engine = new AudioRecordHelper();
        setInstance(engine);
        // Arguments are passed by position, so start's outputRate arrives as configure's flags and
        // start's flags as volumeGain.
        engine.configure(listener, outMode, fileFormat, source, encoding,
                encoding2, channelConfig2, nativeChannels, sampleRate,
                encoder, outputRate, flags, filePath);
        engine.startRecording();
    }

    /**
     * Downsamples and/or reduces the channel count of PCM data; when reducing to one
     * channel the source channel is rotated frame by frame.
     */
    private int resampleBuffer(int byteCount, int srcChannels, int srcRate,
                               byte[] src, int srcLen, int dstChannels, int dstRate,
                               int gain, byte[] dst) {
        // The output can have fewer channels than the input but never more.
        if (dstChannels > srcChannels) {
            dstChannels = srcChannels;
        }
        int samples = byteCount * srcChannels;
        // Example: 16-bit stereo gives 4 bytes per frame, so 4096 bytes make 1024 frames; from
        // 48000 Hz to 16000 Hz, srcFrames is 341.
        int totalFrames = srcLen / samples;
        int srcFrames;
        if (srcRate > dstRate) {
            srcFrames = (int) (totalFrames * ((float) dstRate / srcRate));
        } else {
            srcFrames = totalFrames;
        }
        int chnCount = srcChannels;
        int srcIdx = 0;
        int dstIdx = 0;
        int channel = 0;
        for (int i = 0; i < srcFrames; i++) {
            // For mono output the copied channel rotates each output frame through the input
            // channels, so stereo input takes left, right, left and so on.
            int frameStart = srcIdx + byteCount * channel;
            if (gain == 0) {
                for (int j = 0; j < byteCount * dstChannels; j++) {
                    dst[dstIdx++] = src[frameStart++];
                }
            } else {
                dstIdx += applyGain(byteCount, dstChannels, src, frameStart, dst, dstIdx, gain);
            }
            if (dstChannels == 1) {
                channel++;
                if (channel == chnCount) {
                    channel = 0;
                }
            }
            // Jumps to the next source frame picked by proportional stepping. In the example
            // above, 1024 / 341 steps about 3 frames, so output frame i reads input frame
            // (i+1)*1024/341. A rate that is not lowered copies frames one to one.
            srcIdx = samples * ((i + 1) * totalFrames / srcFrames);
        }
        return dstIdx;
    }

    /** Scales 8- or 16-bit samples by (gain + 100) percent; returns the bytes produced. */
    private int applyGain(int byteCount, int channels, byte[] src, int srcOff,
                          byte[] dst, int dstOff, int gain) {
        int outIdx = 0;
        // Sample widths other than 1 or 2 bytes produce no output bytes.
        if (byteCount != 1 && byteCount != 2) {
            return outIdx;
        }
        for (int i = 0; i < channels; i++) {
            int scaled;
            if (byteCount == 1) {
                // Example: gain 50 scales by 150%, so 1000 becomes 1500. The result is limited
                // to the sample range before it is narrowed to bytes.
                scaled = src[srcOff + i] * (gain + 100) / 100;
                scaled = Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, scaled));
            } else {
                int off = (i * 2) + srcOff;
                // The little-endian sample is rebuilt from an unsigned low byte and a
                // sign-carrying high byte. Example: bytes 0x10, 0x00 give 16, and gain 100 doubles
                // it to 32.
                int sample = (src[off] & 0xFF) + (src[off + 1] << 8);
                scaled = sample * (gain + 100) / 100;
                scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            }
            if (byteCount == 1) {
                dst[dstOff] = (byte) scaled;
                outIdx++;
            } else {
                // Written little-endian at dstOff; the returned count advances the caller's index.
                dst[dstOff] = (byte) scaled;
                dst[dstOff + 1] = (byte) (scaled >> 8);
                outIdx += 2;
            }
        }
        return outIdx;
    }

    /**
     * Falls back when the platform reports no valid minimum: a value of 1 for default or 16-bit
     * PCM and 2 otherwise is passed to RecordService.calcBufferSize, and the result is doubled.
     */
    private int getBufferSize(int sampleRate, int channels, int encoding) {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channels, encoding);
        if (minSize <= 0) {
            int bits = (encoding == AudioFormat.ENCODING_DEFAULT
                    || encoding == AudioFormat.ENCODING_PCM_16BIT) ? 1 : 2;
            int fallback = RecordService.calcBufferSize(sampleRate, bits, channels);
            minSize = fallback * 2;
        }
        return minSize;
    }

    private void configure(RecordingListener listener, int outMode, int fileFormat,
                           int source, int encoding, int encoding2, int channelConfig2,
                           int nativeChannels, int sampleRate, int encoder, int flags,
                           int volumeGain, String name) {
        DeviceInfo.logDashLine();
        int maxChn;
        // File format 31 limits output to one channel and selects the raw pipe; other formats take
        // their limit from the encoder.
        if (fileFormat == 31) {
            maxChn = 1;
        } else {
            maxChn = SampleRates.maxChannels(encoder);
        }
        this.listener = listener;
        this.outputMode = outMode;
        this.outputFormat = fileFormat;
        this.audioSource = source;
        this.audioFormat = encoding;
        this.audioFormat2 = encoding2;
        this.altChannelConfig = channelConfig2;
        this.channelCount = nativeChannels;
        this.numChannels = 1;
        // Too many channels fall back to mono. Example: 2 native channels with a limit of 1 give
        // outChannels 1.
        this.outChannels = (nativeChannels > maxChn) ? 1 : nativeChannels;
        this.requestedRate = sampleRate;
        this.audioEncoder = encoder;
        this.autoSampleRate = flags == -1;
        // flags -1 means an automatic rate. Any flags value above the requested rate is ignored;
        // example: 48000 with flags 16000 gives 16000, then the result is capped at the hardware
        // rate.
        this.outSampleRate = (flags == -1 || flags > sampleRate) ? sampleRate : flags;
        this.extraParam = volumeGain;
        this.outputDescriptor = null;
        this.fileName = name;
        this.useService = SettingsActivity.isAltEncoderAvailable(outMode, outputFormat);
        this.rawPipe = (fileFormat == 31);
        this.useAudioRecord = SettingsActivity.isWithoutEncoderChoice(outMode, outputFormat);
        this.channelCountIn = selectRate(outMode, channelCount);
        this.hwSampleRate = fixSampleRate(outMode, requestedRate);
        if (outSampleRate > hwSampleRate) {
            outSampleRate = hwSampleRate;
        }
        this.bytesPerSample = (short) ((audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1);
        this.frameSize = bytesPerSample * channelCount;
        // Example: 44100 Hz gives 6615 frames per 150 ms; at 16-bit stereo, frameSize 4,
        // bufferSize is 6615*4*2 = 52920 and chunkSize 26460.
        this.notificationPeriodFrames = requestedRate * NOTIFY_INTERVAL_MS / 1000;
        this.bufferSize = notificationPeriodFrames * frameSize * 2;
        int minBuf = getBufferSize(requestedRate, audioFormat2, audioFormat) * 2;
        // An alternative channel configuration can raise the required minimum, and the larger
        // value is kept.
        if (altChannelConfig != 0 && altChannelConfig != audioFormat2) {
            int minAlt = getBufferSize(requestedRate, altChannelConfig, audioFormat) * 2;
            if (minBuf < minAlt) {
                minBuf = minAlt;
            }
        }
        if (bufferSize < minBuf) {
            // The size is rounded down to whole frames and one frame is added. Example: minBuf
            // 60002 with frameSize 4 gives 60004, and the period becomes 60004/2/4 = 7500 frames.
            bufferSize = (minBuf / frameSize) * frameSize + frameSize;
            notificationPeriodFrames = bufferSize / 2 / frameSize;
        }
        this.chunkSize = bufferSize / 2;
        // Any existing file with the target name is deleted before recording begins.
        FileManager.getClipLocation().deleteFile(fileName);
        recording = false;
        errorOccurred = false;
        DeviceInfo.logDoubleLine();
    }

    /**
     * Returns its second argument unchanged, so channelCountIn always equals the requested channel
     * count.
     */
    private static int selectRate(int mode, int rate) {
        return rate;
    }
}
