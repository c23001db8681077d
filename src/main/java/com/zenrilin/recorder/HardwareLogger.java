/*
 * Appends lines to one log file in the app's log directory, either directly through writeLog or on
 * a single background thread through writeInBackground. Each writeLog call opens the file, seeks
 * to its end, writes one entry and closes it again, so no handle stays open between entries.
 * appendToBuffer only collects text in memory under bufferLock, and flushBuffer later hands the
 * whole buffer to the background writer as a single entry. The size limit is checked only when the
 * file is opened: an oversized file is deleted and a new one started.
 */
package com.zenrilin.recorder;

import android.os.Build;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HardwareLogger {

    /**
     * 512 KiB (524288 bytes); it is tested before each entry is written, so the file can end up
     * one entry over it before the next open starts it over.
     */
    private static final int MAX_FILE_SIZE = 512 * 1024;
    /**
     * Tested before each append, so the buffer can pass it by one line: at 65535 chars a 1000-char
     * line still goes in, giving 66535, and every later append is dropped until flushBuffer runs.
     */
    private static final int MAX_BUFFER_SIZE = 64 * 1024;
    private static final int BUFFER_INITIAL_CAPACITY = 2 * 1024;
    private static final String LOG_FILE_PATH =
            DeviceUtils.getLogDir() + File.separator + "hardware_lg.sta";
    
    /**
     * Set only by openLogFile and cleared by closeFile; it stays null when opening fails, and then
     * writeEntry writes nothing.
     */
    private static RandomAccessFile logFile = null;
    private static StringBuilder buffer = null;
    
    /**
     * Guards buffer; flushBuffer takes the class lock first and then this one, while
     * appendToBuffer takes only this one.
     */
    private static Object bufferLock = new Object();
    
    /**
     * One worker thread, so queued entries reach the file in the order they were submitted.
     */
    private static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    
    private static void closeFile() {
        if (logFile != null) {
            try{
                logFile.close();
            } catch (Exception e){
            }
            logFile = null;
        }
    }
    
    public static synchronized void deleteLogFile() {
        closeFile();
        File objFile = new File(LOG_FILE_PATH);
        if (objFile.exists()) {
            objFile.delete();
        }        
    }
    
    // opens the log file for appending, starting over once it exceeds the size limit
    private static void openLogFile() {
        if (logFile == null) {
            DeviceUtils.createLogDir();
            File objFile = new File(LOG_FILE_PATH);
            if (objFile.exists()) {
                if (objFile.length() > MAX_FILE_SIZE) {
                    objFile.delete();
                    objFile = new File(LOG_FILE_PATH);
                }
            } 
            try {
                logFile = new RandomAccessFile(objFile, "rw");
                // Moves to the current end so new bytes are appended instead of overwriting the
                // start of the file.
                logFile.seek(objFile.length());
            } catch (Exception e){
            }            
        }
    }
    
    private static void writeEntry(String logLine, boolean newLine) {
        if (logFile != null) {
            String curDate = DeviceUtils.formatDate(
                    System.currentTimeMillis(), 9999, true, true);
            String androidVersion = Build.VERSION.RELEASE;
            String appVersion = DeviceUtils.getAppVersion();
            
            // Layout is "<date> <release>/<appVersion>  <line>", with two spaces before the text;
            // a null line leaves just the prefix.
            String entry = curDate + " " + androidVersion + "/" + appVersion
                    + "  " + (logLine == null ? "" : logLine);
            if (newLine) {
                entry += "\n";
            }
            try{
                // getBytes uses the platform default charset, and write errors are swallowed so a
                // failed log write never reaches the caller.
                logFile.write(entry.getBytes());
            } catch (Exception e){
            }            
        }
    }
    
    public static void writeInBackground(final String argLine, 
            final boolean argNewLine) {
        Runnable logRunnable = new Runnable() {
            @Override
            public void run() {
                DeviceUtils.setMediumPriority();
                writeLog(argLine, argNewLine);
            }
        };
        
        logExecutor.execute(logRunnable);        
    }
    
    public static void appendToBuffer(String argLine, boolean argNewLine) {
        synchronized (bufferLock) {
            if (buffer == null) {
                buffer = new StringBuilder(BUFFER_INITIAL_CAPACITY);
            }
            if (buffer.length() < MAX_BUFFER_SIZE) {
                if (argLine != null && argLine.length() > 0) {
                    buffer.append(argLine);
                }
                if (argNewLine) {
                    buffer.append("\n");
                }
            }
        }
    }
    
    /**
     * Synchronized on the class, so direct and background writes, and deleteLogFile, never
     * interleave their open, write and close steps.
     */
    public static synchronized void writeLog(String logLine, boolean newLine) {
        openLogFile();
        writeEntry(logLine, newLine);
        closeFile();
    }    
    
    
    public static synchronized void flushBuffer() {
        synchronized (bufferLock) {
            if (buffer != null && buffer.length() > 0) {
                // Written with newLine false, so the entry ends with a newline only if the last
                // append added one; the whole buffer gets a single timestamp prefix. Setting
                // buffer to null makes the next append start a fresh builder.
                writeInBackground(buffer.toString(), false);
                buffer = null;
            }
        }
    }
    
}
