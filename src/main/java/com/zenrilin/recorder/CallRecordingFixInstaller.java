/*
 * Keeps copies of the install and uninstall archives bundled in the app assets inside a module
 * folder under baseDir. The copies are refreshed only when the bundled archive has a higher
 * versionCode than the one on disk. installModule reads both versions through readVersionCode,
 * which extracts just module.prop into workDir, parses it and deletes it. Both methods are
 * synchronized on the instance, so concurrent calls take turns using workDir.
 */
package com.zenrilin.recorder;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CallRecordingFixInstaller {
    private static final String MODULE_PACKAGE = "com.zenrilin.callrecordingfix";
    private static final String INSTALL_ZIP = "CallRecordingFix_Magisk_Install.zip";
    private static final String UNINSTALL_ZIP = "CallRecordingFix_Magisk_Uninstall.zip";
    private String baseDir;
    private String workDir;

    public CallRecordingFixInstaller(String baseDir, String workDir) {
        this.baseDir = baseDir;
        this.workDir = workDir;
    }

    public String getModuleDir() {
        // The module folder is baseDir and the fixed package-style name, joined by the platform
        // separator.
        return this.baseDir + File.separator + MODULE_PACKAGE;
    }

    /**
     * Returns 0 when extraction finds no module.prop, when the file has no versionCode line, or
     * when parsing fails. Callers treat 0 as unknown.
     */
    private synchronized int readVersionCode(InputStream input) {
        int versionCode = 0;
        ArrayList<String> filterList = new ArrayList<>();
        filterList.add("module.prop");
        File tempDir = new File(workDir);
        tempDir.mkdirs();
        // Only the module.prop entry is extracted, flattened into workDir. unzip returns the
        // number of files written, so 1 means it was found.
        if (ZipUtil.unzip(input, tempDir, filterList, true) == 1) {
            File propFile = new File(tempDir, "module.prop");
            if (propFile.exists()) {
                FileInputStream fis = null;
                BufferedReader reader = null;
                try {
                    fis = new FileInputStream(propFile);
                    reader = new BufferedReader(new InputStreamReader(fis));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        line = line.trim();
                        if (line.startsWith("versionCode=")) {
                            // 12 is the length of the versionCode= prefix, so versionCode=27
                            // yields 27. A non-numeric value throws, and the result stays 0.
                            versionCode = Integer.valueOf(line.substring(12));
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // Closing the reader also closes the file stream beneath it, so only one of
                    // the two is closed.
                    if (reader != null) {
                        reader.close();
                    } else if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
                // The extracted file is deleted so the next read starts from an empty workDir.
                propFile.delete();
            }
        }
        return versionCode;
    }

    public synchronized void installModule(Context context) {
        InputStream input = null;
        try {
            input = context.getAssets().open("callrecordingfix" + File.separator + INSTALL_ZIP);
        } catch (Exception e) {
            input = null;
        }
        int remoteVersion = 0;
        int currentVersion = 0;
        if (input != null) {
            // The asset stream is closed inside unzip once the version has been read.
            remoteVersion = readVersionCode(input);
            // The installed copy is read only when the asset has a valid version.
            if (remoteVersion > 0) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(new File(getModuleDir() + File.separator + INSTALL_ZIP));
                } catch (Exception e) {
                    fis = null;
                }
                if (fis != null) {
                    currentVersion = readVersionCode(fis);
                }
            }
        }
        // Example: asset version 3 against installed version 2 triggers a fresh copy, and so does
        // a missing installed archive, which gives 0. Equal versions, or an unreadable asset (0 >
        // 0 is false), leave the folder as it is. The folder is wiped first so no stale files
        // remain.
        if (remoteVersion > currentVersion) {
            DeviceUtils.deleteRecursive(new File(getModuleDir()));
            DeviceUtils.copyAsset("callrecordingfix" + File.separator + INSTALL_ZIP, getModuleDir(), INSTALL_ZIP);
            DeviceUtils.copyAsset("callrecordingfix" + File.separator + UNINSTALL_ZIP, getModuleDir(), UNINSTALL_ZIP);
        }
    }
}
