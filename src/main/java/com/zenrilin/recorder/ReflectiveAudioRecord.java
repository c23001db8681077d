package com.zenrilin.recorder;

import android.media.AudioRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * An AudioRecord built with fixed, always accepted arguments and then re-initialised by reflection
 * with a channel mask that the public constructor rejects. When the re-initialisation fails the
 * record is left uninitialised, which the caller reports.
 */
public class ReflectiveAudioRecord extends AudioRecord {
    private static volatile boolean internalCapture = false;

    public ReflectiveAudioRecord(int source, int rate, int channelConfig, int encoding,
                                 int bufferSize) {
        super(source, rate, channelConfig, encoding, bufferSize);
    }

    /** Set while the placeholder record is constructed. */
    public static void enableInternalCapture() {
        internalCapture = true;
    }

    public static void disableInternalCapture() {
        internalCapture = false;
    }

    public void initReflectively(int source, int rate, int channelConfig, int encoding,
                                 int bufferSize) {
        try {
            setField("mRecordSource", source);
            setField("mSampleRate", rate);
            setField("mChannelMask", channelConfig);
            setField("mChannelCount", Integer.bitCount(channelConfig));
            setField("mAudioFormat", encoding);
            Method check = AudioRecord.class.getDeclaredMethod("audioBuffSizeCheck", int.class);
            check.setAccessible(true);
            check.invoke(this, bufferSize);
        } catch (Exception e) {
            try {
                setField("mState", STATE_UNINITIALIZED);
            } catch (Exception ignored) {
            }
        }
    }

    private void setField(String name, int value) throws Exception {
        Field field = AudioRecord.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(this, value);
    }
}
