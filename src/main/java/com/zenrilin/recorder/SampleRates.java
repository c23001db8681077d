package com.zenrilin.recorder;

/**
 * Per-encoder limits of the MediaRecorder encoders (1 AMR_NB, 2 AMR_WB, 3 AAC, 4 HE_AAC,
 * 5 AAC_ELD).
 */
public class SampleRates {

    /** Largest channel count the encoder takes; AMR is mono only. */
    public static int maxChannels(int encoder) {
        switch (encoder) {
            case 3:
            case 4:
            case 5:
                return 2;
            default:
                return 1;
        }
    }

    /** Output sample rate of the encoder, handed to the service encoder. */
    public static int encoderSetting(int encoder) {
        switch (encoder) {
            case 1:
                return 8000;
            case 2:
                return 16000;
            case 3:
            case 4:
            case 5:
                return 44100;
            default:
                return 8000;
        }
    }
}
