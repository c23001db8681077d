/*
 * Runs as a bound service whose binder forwards recording and raw data commands to a native
 * library, which is loaded only under uid 0. Binder calls such as startCapture hand a duplicated
 * descriptor and a listener to AudioCapture, and those callbacks, plus the PCM listener installed
 * by init, reach native code through jniCmd with one of the command constants and the unused slots
 * left null or 0. Clients should call setMp3LibInfo before init, because init reads the static
 * library name and paths once and marks the service initialized whether or not loading succeeded.
 * The send family passes byte arrays and an optional descriptor straight to jniBBRec.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import c.e.a.h.q;

import java.io.File;
import java.lang.reflect.Method;

class BBRootService extends q {
    static {
        // The native library is only loaded when running as root
        if (android.os.Process.myUid() == 0) {
            // Under any other uid the native methods stay unlinked, so calling any of them throws
            // UnsatisfiedLinkError.
            System.loadLibrary("bbrecserver");
        }
    }
    private static final String LOG_TAG = "ZENRILIN";
    private static final int CMD_CHECK_101 = 101;
    private static final int CMD_CHECK_102 = 102;
    private static final int CMD_CHECK_103 = 103;
    private static final int CMD_INIT_201 = 201;
    private static final int CMD_LOG_202 = 202;
    private static final int CMD_LOAD_MP3_301 = 301;
    private static final int CMD_START_RECORD_302 = 302;
    private static final int CMD_WRITE_PCM_303 = 303;
    private static final int CMD_STOP_RECORD_304 = 304;
    private static final int CMD_FINISH_401 = 401;
    private static final int CMD_REPORT_402 = 402;
    /**
     * Single native entry point for every command: the command code picks the action, and each
     * caller fills only the slots it needs.
     */
    private native static Object jniCmd(int cmd, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, int int1, int int2, int int3, int int4, int int5, int int6, long longArg, float floatArg);
    private native static Object jniBBRec(byte[] inData, byte[] outData, int outFD);
    /**
     * These four statics are set by setMp3LibInfo and read by loadMp3Library; they stay null until
     * a client supplies them.
     */
    private static String mp3LibName;
    private static String mp3LibPath1;
    private static String mp3LibPath2;
    private static String mp3LibPath3;
    /**
     * Static, so it is shared by every binder instance; init sets it once and nothing here clears
     * it.
     */
    private static boolean initialized = false;

    @Override
    public IBinder g(@NonNull Intent intent) {
        Log.d(LOG_TAG, "BBRootService: onBind");
        return new RootServiceBinder();
    }

    @Override
    public void j(@NonNull Intent intent) {
        Log.d(LOG_TAG, "BBRootService: onRebind, daemon process reused");
    }

    @Override
    public boolean k(@NonNull Intent intent) {
        Log.d(LOG_TAG, "BBRootService: onUnbind, client process unbound");
        return false;
    }

    class RootServiceBinder extends IBBRootService.Stub {

        @Override
        public int getPid() {
            return android.os.Process.myPid();
        }

        @Override
        public int getUid() {
            return android.os.Process.myUid();
        }

        @Override
        public int getProcessGroup(int pid) {
            // Returned unchanged when the reflective lookup or call throws, so the caller cannot
            // tell it apart from a failed query except by this value.
            int procgrp = 999;
            try {
                Class<?> classProcess = Class.forName("android.os.Process");
                Method procMethod = classProcess.getMethod("getProcessGroup",
                        new Class[]{int.class});
                // The receiver argument is ignored for a static method, so passing the Class
                // object works.
                procgrp = (Integer) procMethod.invoke(classProcess, pid);
            } catch (Exception e) {
            }
            return procgrp;
        }

        @Override
        public boolean setProcessGroup(int pid, int procgrp) {
            try {
                Class<?> classProcess = Class.forName("android.os.Process");
                Method procMethod = classProcess.getMethod("setProcessGroup",
                        new Class[]{int.class, int.class});
                procMethod.invoke(classProcess, pid, procgrp);
                return true;
            } catch (Exception e) {
            }
            // Reached when any exception, including a missing method or a denied call, is
            // swallowed above.
            return false;
        }

        @Override
        public int init() {
            // Loads the MP3 library once and routes captured PCM data to the native side
            if (!initialized) {
                // With no library info set, this returns false and no PCM listener is installed,
                // yet initialized still becomes true below, so a later init does not retry.
                boolean loadOK = loadMp3Library();
                if (loadOK) {
                    AudioCapture.setPcmListener(new AudioCapture.PcmListener() {
                        @Override
                        public void onStart(int pcmFD, boolean useFloat, int pcmChannel, int pcmSampleRate, int pcmBuffLen) {
                            startPcmRecording(pcmFD, useFloat, pcmChannel, pcmSampleRate, pcmBuffLen);
                        }

                        @Override
                        public void stop() {
                            stopPcmRecording();
                        }

                        @Override
                        public void onData(byte[] pcmBuff, int pcmBuffLen) {
                            writePcmData(pcmBuff, pcmBuffLen);
                        }
                    });
                }
                initialized = true;
            }
            return 0;
        }

        @Override
        public int startCapture(int clipFormat, int audioSource, int channelMask, int channelCount,
                      int sampleRate, int audioEncoder, String fileName, ParcelFileDescriptor pfd) {
            // Sends the native init command on every capture start, independent of the initialized
            // flag.
            initRecorder();
            ParcelFileDescriptor pfdMp3 = null;
            try {
                // The duplicate gives the capture its own descriptor, so the caller may close pfd;
                // a null pfd throws inside the try and ends in the -1 return.
                pfdMp3 = pfd.dup();
            } catch (Exception e) {
            }
            if (pfdMp3 == null) {
                return -1;
            }
            AudioCapture.start(new AudioCapture.RecordListener() {
                @Override
                public void onStarted() {
                    logNative("== R1 ==");
                }
                @Override
                public void onStopped() {
                    logNative("== R2 ==");
                    finishRecording();
                }
                @Override
                public void onEnded() {
                    logNative("== R3 ==");
                }

                @Override
                public void onError(int errNumber, String errMsg) {
                    logNative(errMsg);
                }

                @Override
                public void onFileFinished(long startTime1, long startTime2, long endTime, int errNumber, String fileName) {
                    logNative("== R4 ==");
                    // Integer division truncates milliseconds to seconds, e.g. 12345 becomes 12;
                    // startTime2 is not passed on.
                    int startSec = (int) (startTime1/1000l);
                    int endSec = (int) (endTime/1000l);
                    reportRecordingTimes(startSec, endSec, errNumber, fileName);
                }
            }, clipFormat, audioSource, channelMask, channelCount, sampleRate, audioEncoder, fileName, pfdMp3);
            return 0;
        }

        @Override
        public int stopCapture() {
            AudioCapture.stop();
            return 0;
        }

        @Override
        public boolean isInitialized() {
            return initialized;
        }

        @Override
        public void send(byte[] send) {
            // An outFD of -1 tells the native side that no descriptor accompanies the data.
            jniBBRec(send, null, -1);
        }

        @Override
        public int sendReceive(byte[] inData, byte[] outData) {
            // The native result is unboxed as an Integer and returned as is.
            return (Integer) jniBBRec(inData, outData, -1);
        }

        @Override
        public int sendReceiveWithFd(byte[] inData, byte[] outData, ParcelFileDescriptor recordFD) {
            int outFD = -1;
            try {
                // If recordFD is null or already closed, the exception is swallowed and the call
                // proceeds with -1, the same as sendReceive.
                outFD = recordFD.getFd();
            } catch (Exception e) {
            }
            return (Integer) jniBBRec(inData, outData, outFD);
        }

        @Override
        public ParcelFileDescriptor sendReceiveFd(byte[] inData, byte[] outData) {
            int outFD = (Integer) jniBBRec(inData, outData, -1);
            if (outFD >= 0) {
                try {
                    // adoptFd takes ownership of the native descriptor, so closing the returned
                    // object closes it; negative results or a failed adopt give null.
                    return ParcelFileDescriptor.adoptFd(outFD);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        public void sendWithFd(byte[] inData, ParcelFileDescriptor recordFD) {
            int outFD = -1;
            try {
                outFD = recordFD.getFd();
            } catch (Exception e) {
            }
            jniBBRec(inData, null, outFD);
        }

        @Override
        public boolean isCapturing() {
            return AudioCapture.isCapturing();
        }

        @Override
        public int getBitness() {
            // Maps the native float check to 32 when it reports 1, and to 64 otherwise.
            return isFloatSupported() ? 32 : 64;
        }

        @Override
        public int setMp3LibInfo(Bundle mp3LibInfo) {
            // Missing keys yield null, which loadMp3Library treats the same as an empty entry and
            // skips.
            mp3LibName = mp3LibInfo.getString("Mp3LibName");
            mp3LibPath1 = mp3LibInfo.getString("Mp3LibPath1");
            mp3LibPath2 = mp3LibInfo.getString("Mp3LibPath2");
            mp3LibPath3 = mp3LibInfo.getString("Mp3LibPath3");
            return 0;
        }
    }

    public static void startPcmRecording(int pcmFD, boolean useFloat, int pcmChannel, int pcmSampleRate, int pcmBuffLen) {
        // The boolean travels as 1 or 0 in the second int slot, after the descriptor in the first.
        BBRootService.jniCmd(CMD_START_RECORD_302, null, null,
                null, null, null, null,
                pcmFD, useFloat?1:0, pcmChannel, pcmSampleRate, pcmBuffLen, 0,0, 0);
    }

    public static void stopPcmRecording() {
        BBRootService.jniCmd(CMD_STOP_RECORD_304, null, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0);
    }

    public static void writePcmData(byte[] pcmBuff, int pcmBuffLen) {
        // The buffer goes in the first object slot and its valid length in the first int slot, so
        // only pcmBuffLen bytes are meant to be written.
        BBRootService.jniCmd(CMD_WRITE_PCM_303, pcmBuff, null,
                null, null, null, null,
                pcmBuffLen, 0, 0, 0, 0, 0,0, 0);
    }

    public static void finishRecording() {
        BBRootService.jniCmd(CMD_FINISH_401, null, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0);
    }

    public static void reportRecordingTimes(int startTime, int endTime, int errNumber, String filePath) {
        // The path rides in the first object slot; start, end and error number fill the first
        // three int slots.
        BBRootService.jniCmd(CMD_REPORT_402, filePath, null,
                null, null, null, null,
                startTime, endTime, errNumber, 0, 0, 0,0, 0);
    }

    public static void logNative(String log) {
        jniCmd(CMD_LOG_202, log, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0);
    }

    public static void initRecorder() {
        jniCmd(CMD_INIT_201, null, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0);
    }

    public static boolean isFloatSupported() {
        // Only an exact native result of 1 counts as true; any other integer is false.
        return ((Integer) jniCmd(CMD_CHECK_102, null, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0))==1;
    }

    public static boolean checkRootAccess() {
        return ((Integer) jniCmd(CMD_CHECK_101, null, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0))==1;
    }

    public static boolean isDeviceSupported() {
        return ((Integer) jniCmd(CMD_CHECK_103, null, null,
                null, null, null, null,
                0, 0, 0, 0, 0, 0,0, 0))==1;
    }

    public static boolean loadMp3Library() {
        int loaded = 0;
        // An empty or null name skips every attempt, so the method returns false without calling
        // native code.
        if (mp3LibName!=null && mp3LibName.length()>0) {
            if (mp3LibPath1 != null && mp3LibPath1.length() > 0) {
                // For example, path "/data/x" and name "libm.so" give "/data/x/libm.so", since
                // File.separator is "/" on Android.
                loaded = (Integer) jniCmd(CMD_LOAD_MP3_301, mp3LibPath1 + File.separator + mp3LibName, null,
                        null, null, null, null,
                        0, 0, 0, 0, 0, 0,0, 0);
            }
            // Each later path is tried only while the previous attempts have returned 0, so the
            // first nonzero result wins.
            if (loaded==0 && mp3LibPath2 != null && mp3LibPath2.length() > 0) {
                loaded = (Integer) jniCmd(CMD_LOAD_MP3_301, mp3LibPath2 + File.separator + mp3LibName, null,
                        null, null, null, null,
                        0, 0, 0, 0, 0, 0,0, 0);
            }
            if (loaded==0 && mp3LibPath3 != null && mp3LibPath3.length() > 0) {
                loaded = (Integer) jniCmd(CMD_LOAD_MP3_301, mp3LibPath3 + File.separator + mp3LibName, null,
                        null, null, null, null,
                        0, 0, 0, 0, 0, 0,0, 0);
            }
            // Last attempt: load by bare library name
            if (loaded==0) {
                // Unlike the path attempts, this passes 1 in the first int slot.
                loaded = (Integer) jniCmd(CMD_LOAD_MP3_301, mp3LibName, null,
                        null, null, null, null,
                        1, 0, 0, 0, 0, 0,0, 0);
            }
        }
        // Any nonzero native result counts as loaded.
        return loaded!=0;
    }
}
