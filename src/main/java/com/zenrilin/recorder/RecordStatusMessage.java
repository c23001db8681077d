/*
 * Builds a status text and an enabled flag from the call state, call direction and voice recording
 * source, using the app's string resources and the current audio mode. The constructor does all
 * the work, so both public fields are set once an instance exists.
 */
package com.zenrilin.recorder;

import android.media.AudioManager;

public class RecordStatusMessage {
    /**
     * Taken from a resource string whose "%s" tokens are filled by plain String.replace, not by
     * format arguments.
     */
    public String message;
    public boolean enabled;

    public RecordStatusMessage(int callState, int callDirection, int recordSource, int voiceRecordingSource) {
        String callDirIncomingText = BBApplication.getAppContext().getString(R.string.calldir_incoming);
        String callDirIncomingTextQuoted = "\"" + callDirIncomingText + "\"";
        String callDirOutgoingTextQuoted = "\"" + BBApplication.getAppContext().getString(R.string.calldir_outgoing) + "\"";
        String callRecSourceVoiceRecoderQuoted = "\"" + BBApplication.getAppContext().getString(R.string.options_general_recording_source_mic) + "\"";

        // Stays true on every path except the communication-mode check below.
        enabled = true;

        // Checked first, so this audio mode overrides every state and direction value.
        if(BBApplication.getAudioManager().getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            // Another call in communication mode is active
            message = BBApplication.getAppContext().getString(R.string.recording_status_other_call);
            enabled = false;
        } else if (callState == 1) {
            // Here only direction 1 leads to the source check; any other value, 5 included, gets
            // the quoted outgoing label.
            if (callDirection != 1){
                message = BBApplication.getAppContext().getString(R.string.recording_status_out_call).replace("%s", callDirOutgoingTextQuoted);
            }
            else{
                if (voiceRecordingSource == 3) {
                    message = BBApplication.getAppContext().getString(R.string.recording_status_out_call).replace("%s", callRecSourceVoiceRecoderQuoted);
                } else {
                    message = BBApplication.getAppContext().getString(R.string.recording_status_all_calls);
                }

            }
        } else{
            // Unlike the branch above, both 1 and 5 lead to the source check here, so direction 5
            // with state 0 reaches it.
            if (callDirection != 1 && callDirection != 5){
                String recordingTxt = BBApplication.getAppContext().getString(R.string.recording_status_in_calls);
                recordingTxt = recordingTxt.replace("%s1", callDirIncomingTextQuoted);
                // The first token gets the quoted incoming label, the second the unquoted one.
                message = recordingTxt.replace("%s2", callDirIncomingText);
            }
            else{
                // Source 3 inserts the quoted microphone label; any other value uses a text
                // without a placeholder.
                if (voiceRecordingSource == 3) {
                    message = BBApplication.getAppContext().getString(R.string.recording_status_in_call_source).replace("%s", callRecSourceVoiceRecoderQuoted);
                } else {
                    message = BBApplication.getAppContext().getString(R.string.recording_status_in_call);
                }
            }
        }
    }
}
