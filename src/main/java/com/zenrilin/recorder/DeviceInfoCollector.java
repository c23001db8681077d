package com.zenrilin.recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes device data for a recording-issue report into the log folder under the storage root:
 * hardware_cp.dat (the CPU description) and hardware_rp.dat (the app's settings).
 */
public class DeviceInfoCollector {
    private final String logDir;

    public DeviceInfoCollector(String storageRoot, String tempDir) {
        this.logDir = storageRoot + File.separator + RecorderConstants.logSubPath;
        new File(logDir).mkdirs();
        DeviceInfo.copyFileOverwrite("/proc/cpuinfo", logDir + File.separator + RecorderConstants.hardwareCpFileName);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(BBApplication.getPreferences().getAll()).entrySet()) {
            if (!e.getKey().equals("pref_item_password")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        try (FileOutputStream out = new FileOutputStream(logDir + File.separator + RecorderConstants.hardwareRpFileName)) {
            out.write(sb.toString().getBytes());
        } catch (Exception e) {
        }
    }
}
