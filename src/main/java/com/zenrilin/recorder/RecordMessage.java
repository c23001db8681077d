package com.zenrilin.recorder;

/**
 * The "recording failed" text for one recorder setup, and whether it is shown.
 */
public class RecordMessage {
    public String message;
    public boolean enabled;

    public RecordMessage(int outputMode, int audioSource, int outputFormat, int audioEncoder) {
        // Mode 0 is a call, any other mode a voice memo.
        message = BBApplication.getAppContext().getString(outputMode == 0
                ? R.string.msg_record_failed_call : R.string.msg_record_failed_memo)
                + " (" + audioSource + ", " + outputFormat + ", " + audioEncoder + ")";
        enabled = true;
    }
}
