package com.zenrilin.recorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Whether clips can be recorded in format 6 (AAC): an AAC encoder must be listed by the device.
 */
public class EncoderCapabilities {
  private static final String AAC_MIME = "audio/mp4a-latm";

  public static boolean isAvailable() {
    return isAacEncoderAvailable();
  }

  public static boolean isAacEncoderAvailable() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      return false;
    }
    try {
      for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
        if (!info.isEncoder()) {
          continue;
        }
        for (String type : info.getSupportedTypes()) {
          if (AAC_MIME.equalsIgnoreCase(type)) {
            return true;
          }
        }
      }
    } catch (Exception e) {
    }
    return false;
  }
}
