/*
 * Entry point that only forwards to RecordService.sendAudioInfo, targeting API 23.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(23)
public class ServiceBootstrap {
    public static void initService(Context context) {
        RecordService.sendAudioInfo();
    }
}
