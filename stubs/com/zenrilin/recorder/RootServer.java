package com.zenrilin.recorder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Stand-in for root (su) and the bbrecserver root recording server, which this machine does not
 * have. "su" runs the command in the shell named by the system property zenrilin.su (default
 * "sh", i.e. this machine's shell as the current user); a shell that fails (e.g. "false") plays a
 * device where su is denied. The server is a flag started and stopped through that su; while it
 * runs, its commands go through the same shell.
 */
public class RootServer {
    /** Version the stand-in server reports (FixRecordIssueActivity.MIN_SERVER_VERSION is 1000). */
    public static final int SERVER_VERSION = 1000;
    private static volatile boolean running = false;

    /** Runs one command line through su; lines of stdout+stderr go to output when given. */
    public static int su(String command, ArrayList<String> output) {
        try {
            ProcessBuilder pb = new ProcessBuilder(suCommand(command));
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (output != null) output.add(line);
            }
            reader.close();
            return p.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The process arguments that run the command line through su. */
    public static String[] suCommand(String command) {
        return new String[] {System.getProperty("zenrilin.su", "sh"), "-c", command};
    }

    /** Starts the server as root; false when su refuses. */
    public static synchronized boolean start() {
        if (!running) running = (su("id", null) == 0);
        return running;
    }

    public static synchronized void stop() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    /** The server's version, 0 when it does not answer. */
    public static int version() {
        return running ? SERVER_VERSION : 0;
    }

    /** A command run by the server (as root); -1 when the server is not running. */
    public static int run(String command) {
        return running ? su(command, null) : -1;
    }
}
