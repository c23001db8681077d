package com.zenrilin.recorder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the app's native libraries libzenrilin_base (ZenrilinBase.jniBas and
 * RecordService's native members) and libbbmonserver (MonService.jniBBMon), which cannot be had
 * here. loadLibrary loads nothing; the calls do their work in Java. It grants no licence.
 */
public class NativeLib {
    private static final Object monLock = new Object();
    private static boolean monStopRequested = false;

    public static void loadLibrary(String name) {
    }

    /** libzenrilin_base entry: action 1 records a pair of strings in the log. */
    public static Object jniBas(int action, Object arg1, Object arg2) {
        if (action == 1) {
            RecordService.setNativeFileFlag("BAS " + arg1 + " " + arg2, true, true);
        }
        return null;
    }

    /** libbbmonserver entry: op 1 runs the monitor and blocks until op 2 asks it to stop. */
    public static Object jniBBMon(int op) {
        synchronized (monLock) {
            if (op == 1) {
                monStopRequested = false;
                while (!monStopRequested) {
                    try {
                        monLock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else if (op == 2) {
                monStopRequested = true;
                monLock.notifyAll();
            }
        }
        return null;
    }

    /**
     * libbbrecserver entry: check 103 answers 1 when its audio capture supports this device's
     * hardware, which the system property zenrilin.device.supported decides (default "true";
     * "false" plays an unsupported device); 0 otherwise.
     */
    public static Object jniCmd(int cmd) {
        return cmd == 103 && Boolean.parseBoolean(System.getProperty("zenrilin.device.supported", "true")) ? 1 : 0;
    }

    /** Deterministic checksum of four values (CRC32 of their bytes). */
    public static int checksum(int a, int b, int c, int d) {
        CRC32 crc = new CRC32();
        for (int v : new int[]{a, b, c, d}) {
            for (int i = 0; i < 4; i++) crc.update((v >>> (8 * i)) & 0xFF);
        }
        return (int) crc.getValue();
    }

    /**
     * The audio session of the call-recording-fix module. The module is taken as installed when
     * its install zip is in the module dir; its module.prop gives versionCode (the server side)
     * and optionally minClientVersion. 0 ok, -200 client too old, -201 no module, -100 server
     * too old.
     */
    public static int audioSessionInfo(String moduleZip, int clientVersion, int minServerVersion) {
        int version = -1;
        int minClient = 0;
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(moduleZip));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals("module.prop")) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("versionCode=")) version = Integer.parseInt(line.substring(12).trim());
                        if (line.startsWith("minClientVersion=")) minClient = Integer.parseInt(line.substring(17).trim());
                    }
                    break;
                }
            }
            zis.close();
        } catch (Exception e) {
            version = -1;
        }
        if (version < 0) return -201;
        if (minClient > clientVersion) return -200;
        if (version < minServerVersion) return -100;
        return 0;
    }
}
