/*
 * Runs shell commands as child processes and drains each process's stdout and stderr on its own
 * StreamReader thread. One-shot helpers either wait for the process to exit or, when a listener is
 * given, wait on a LineCountLatch of two that each reader ticks when it finishes. A collecting
 * listener can trip that latch early once its line cap is hit. runRootCommands feeds commands plus
 * "exit" to an sh or su process over stdin, and retries su from fixed paths when spawning it by
 * name fails. PersistentShell keeps one shell alive on a worker thread and frames each batch
 * between echoed marker lines so that batch's output can be picked out.
 */
package com.zenrilin.recorder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellExecutor {

  /**
   * Called once per line read; the latch is passed so a listener can end the caller's wait early
   * with countLine(true).
   */
  public interface OutputListener {
    public void onLine(String line, LineCountLatch latch);
  }

  /**
   * Reads one stream line by line and hands each line to the listener. It counts once on the latch
   * when it finishes for any reason (end of stream, stop request, read error or null stream), so a
   * latch of two is met after both readers end.
   */
  private static class StreamReader extends Thread {
    private InputStream stream = null;
    private OutputListener listener = null;
    private LineCountLatch latch = null;
    private volatile boolean stopRequested = false;

    public StreamReader(InputStream inputStream, OutputListener outputListener, LineCountLatch countLatch) {
      stream = inputStream;
      listener = outputListener;
      latch = countLatch;
    }

    /**
     * The flag is checked only before each readLine, so a reader blocked inside a read sees it
     * after the next line or the end of stream, unless the interrupt ends the read first.
     */
    public void stopReading() {
      stopRequested = true;
      interrupt();
    }

    @Override
    public void run() {
      if (stream != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        try {
          // Any read error, including one caused by the interrupt from stopReading, ends the loop
          // quietly and falls through to the close and the latch count.
          while (!stopRequested && (line = reader.readLine()) != null) {
            if (listener != null) {
              listener.onLine(line, latch);
            }
          }
        } catch (Exception ex) {}
        try {
          reader.close();
        } catch (Exception ex) {}
      }
      if (latch != null) {
        latch.countLine(false);
      }
    }
  }

  /**
   * Blocks the thread that constructed it until countLine has run limit times or once with
   * stopEarly. It wakes that thread by interrupting it, not with wait/notify.
   */
  public static class LineCountLatch {
    /**
     * Captured at construction, so await only returns promptly when called from the creating
     * thread, as both run helpers do.
     */
    private Thread waiterThread = Thread.currentThread();
    private volatile int count = 0;
    private int limit = 0;

    public LineCountLatch(int maxLines) {
      limit = maxLines;
      count = 0;
    }

    /**
     * Calls after the limit is reached do nothing, so late or duplicate counts are harmless. With
     * limit 2, the first finished reader moves count to 1, and the second moves it to 2 and
     * interrupts the waiter. stopEarly jumps straight to the limit, ending the wait before either
     * stream closes.
     */
    public synchronized void countLine(boolean stopEarly) {
      if (count < limit) {
        if (stopEarly) {
          count = limit;
        } else {
          count++;
        }
        if (count >= limit && waiterThread.isAlive()) {
          waiterThread.interrupt();
        }
      }
    }

    /**
     * Sleeps in very long steps and relies on the interrupt from countLine to wake. count is
     * re-checked after every wake-up, so a stray interrupt does not end the wait, and an
     * already-met limit returns at once.
     */
    public void await() {
      while (count < limit && waiterThread.isAlive()) {
        try {
          Thread.sleep(10000000);
        } catch (Exception ex) {}
      }
    }
  }

  /**
   * Tried in order only when spawning "su" by name throws; only the first path that exists gets an
   * exec attempt.
   */
  private static final String[] SU_PATHS = {
    "/sbin/su",
    "/system/bin/su",
    "/system/xbin/su",
    "/system/sd/bin/su",
    "/system/sd/xbin/su",
    "/su/su",
    "/su/bin/su",
    "/su/xbin/su",
    "/data/bin/su",
    "/data/xbin/su",
    "/data/local/bin/su",
    "/data/local/xbin/su"
  };

  /**
   * Returns the process exit code, or -1 if spawning or waiting throws. Both streams are read and
   * discarded so the command does not stall on a full pipe.
   */
  public static int runCommand(String shellCommand) {
    int exitCode = -1;
    try {
      Process process = Runtime.getRuntime().exec(shellCommand);
      StreamReader stdoutPipe = new StreamReader(process.getInputStream(), null, null);
      StreamReader stderrPipe = new StreamReader(process.getErrorStream(), null, null);
      stdoutPipe.start();
      stderrPipe.start();
      exitCode = process.waitFor();
      process.destroy();
    } catch (Exception ex) {}
    return exitCode;
  }

  /**
   * With at least one listener, the result is 0 once both readers finish or a listener trips the
   * latch, and the process exit code is never read. With no listeners it is the code from waitFor.
   * Any exception leaves -1.
   */
  public static int runCommandWithOutput(String shellCommand, OutputListener stdoutListener, OutputListener stderrListener) {
    int exitCode = -1;
    try {
      LineCountLatch latch = null;
      // Must be created on this thread, because the latch captures the current thread as the one
      // to interrupt.
      if (stdoutListener != null || stderrListener != null) {
        latch = new LineCountLatch(2);
      }
      Process process = Runtime.getRuntime().exec(shellCommand);
      DataOutputStream stdinWriter = new DataOutputStream(process.getOutputStream());
      StreamReader stdoutPipe = new StreamReader(process.getInputStream(), stdoutListener, latch);
      StreamReader stderrPipe = new StreamReader(process.getErrorStream(), stderrListener, latch);
      stdoutPipe.start();
      stderrPipe.start();
      if (latch != null) {
        latch.await();
        exitCode = 0;
        // After an early stop the streams may still be open, so the readers are told to stop
        // before the joins below.
        stdoutPipe.stopReading();
        stderrPipe.stopReading();
      } else {
        exitCode = process.waitFor();
      }
      try {
        stdinWriter.close();
      } catch (Exception ex) {}
      try {
        stdoutPipe.join();
      } catch (Exception ex) {}
      try {
        stderrPipe.join();
      } catch (Exception ex) {}
      process.destroy();
    } catch (Exception ex) {}
    return exitCode;
  }

  public static int runCommandCollect(String shellCommand, final ArrayList<String> output, final int maxLines) {
    return runCommandWithOutput(shellCommand,
        output != null ? new OutputListener() {
          @Override
          public void onLine(String line, LineCountLatch latch) {
            if (maxLines != 0 && output.size() >= maxLines) {
              if (latch != null) {
                latch.countLine(true);
              }
            } else {
              output.add(line);
            }
          }
        } : null, null);
  }

  /**
   * Returns -1 if no shell starts or any later step throws. Otherwise it returns 0 when a listener
   * is set, because the output is waited for through the latch, or the shell's exit code from
   * waitFor.
   */
  public static int runRootCommands(boolean useRoot, String[] commands, OutputListener stdoutListener, OutputListener stderrListener) {
    String shellPath = useRoot ? "su" : "sh";
    Process process = null;
    DataOutputStream stdinWriter = null;
    StreamReader stdoutPipe = null;
    StreamReader stderrPipe = null;
    boolean spawnFailed = false;
    int exitCode = -1;
    try {
      process = Runtime.getRuntime().exec(shellPath);
    } catch (Exception ex) {
      spawnFailed = true;
    }
    // fall back to the first su binary found at a known location
    if (spawnFailed && useRoot) {
      for (int i = 0; i < SU_PATHS.length; i++) {
        if (!new File(SU_PATHS[i]).exists()) {
          continue;
        }
        try {
          process = Runtime.getRuntime().exec(SU_PATHS[i]);
          spawnFailed = false;
        } catch (Exception ex) {}
        // The loop stops after the first existing path even if its exec throws, leaving
        // spawnFailed true.
        break;
      }
    }
    if (!spawnFailed) {
      exitCode = 0;
      try {
        LineCountLatch latch = null;
        if (stdoutListener != null || stderrListener != null) {
          latch = new LineCountLatch(2);
        }
        stdinWriter = new DataOutputStream(process.getOutputStream());
        stdoutPipe = new StreamReader(process.getInputStream(), stdoutListener, latch);
        stderrPipe = new StreamReader(process.getErrorStream(), stderrListener, latch);
        stdoutPipe.start();
        stderrPipe.start();
        for (int i = 0; i < commands.length; i++) {
          if (commands[i] == null) {
            continue;
          }
          stdinWriter.writeBytes(commands[i]);
          stdinWriter.writeBytes("\n");
          stdinWriter.flush();
        }
        // The trailing exit ends the shell after the batch, which closes its streams so the
        // readers finish and count down the latch.
        stdinWriter.writeBytes("exit\n");
        stdinWriter.flush();
        if (latch != null) {
          latch.await();
          stdoutPipe.stopReading();
          stderrPipe.stopReading();
        } else {
          exitCode = process.waitFor();
        }
        try {
          stdinWriter.close();
        } catch (Exception ex) {}
        try {
          stdoutPipe.join();
        } catch (Exception ex) {}
        try {
          stderrPipe.join();
        } catch (Exception ex) {}
        process.destroy();
      } catch (Exception ex) {
        exitCode = -1;
        if (stdinWriter != null) {
          try {
            stdinWriter.close();
          } catch (Exception closeEx) {}
        }
        process.destroy();
      }
    }
    return exitCode;
  }

  /**
   * Applies the same capped collecting listener as runCommandCollect to a command batch; stderr
   * lines are dropped.
   */
  public static int runRootCommandsCollect(boolean useRoot, String[] commands, final ArrayList<String> output, final int maxLines) {
    return runRootCommands(useRoot, commands,
        output != null ? new OutputListener() {
          @Override
          public void onLine(String line, LineCountLatch latch) {
            if (maxLines != 0 && output.size() >= maxLines) {
              if (latch != null) {
                latch.countLine(true);
              }
            } else {
              output.add(line);
            }
          }
        } : null, null);
  }

  public static int runRootCommandCollect(boolean useRoot, String command, ArrayList<String> output, int maxLines) {
    String[] commands = {command};
    return runRootCommandsCollect(useRoot, commands, output, maxLines);
  }

  /**
   * Keeps one shell on a worker thread, whose process, stdin and reader fields are set when the
   * shell starts and reset to null when it exits. Both readers feed one shared output list, which
   * is guarded by synchronizing on the list itself.
   */
  public static class PersistentShell {
    public static final String BEGIN_MARKER = "1234aBCd5678EfgH";
    public static final String END_MARKER   = "9876IjkL5432MnoP";
    /**
     * Shared by all instances and built once in start: END_MARKER is 16 characters, so the loop
     * appends it 256 times to reach exactly 4096.
     */
    private static String markerPadding = null;
    private ArrayList<String> output = new ArrayList<String>();
    private Thread worker = null;
    private Process process = null;
    private DataOutputStream stdin = null;
    private StreamReader stdoutReader = null, stderrReader = null;
    private int maxLines = 0;
    /**
     * Takes lines from both stdout and stderr, so their order follows thread timing. Lines beyond
     * maxLines are dropped, including marker lines, and with maxLines 0 nothing is kept.
     */
    private OutputListener lineListener = new OutputListener() {
      @Override
      public void onLine(String line, LineCountLatch latch) {
        synchronized (output) {
          if (output.size() < maxLines) {
            output.add(line);
          }
        }
      }
    };

    public ArrayList<String> getOutput() {
      return output;
    }

    /**
     * Only writes "exit" and returns at once; the worker thread clears the fields after the
     * process ends.
     */
    public void exit() {
      if (stdin != null) {
        try {
          stdin.writeBytes("exit\n");
          stdin.flush();
        } catch (Exception ex) {}
      }
    }

    /**
     * Spawns a shell only when none is running and returns true at once otherwise, keeping the old
     * maxLines. Returns whether stdin appeared within about one second; false can also mean a slow
     * start, after which the worker may still set stdin.
     */
    public boolean start(final boolean runAsRoot, int maxLineCount) {
      if (markerPadding == null) {
        StringBuilder padBuilder = new StringBuilder(4160);
        while (padBuilder.length() < 4096) {
          padBuilder.append(END_MARKER);
        }
        markerPadding = padBuilder.toString();
      }
      boolean success = true;
      if (!isRunning()) {
        maxLines = maxLineCount;
        Runnable task = new Runnable() {
          @Override
          public void run() {
            DeviceUtils.setMediumPriority();
            String shellPath = runAsRoot ? "su" : "sh";
            boolean spawnFailed = false;
            try {
              process = Runtime.getRuntime().exec(shellPath);
            } catch (Exception ex) {
              spawnFailed = true;
            }
            if (spawnFailed && runAsRoot) {
              for (int i = 0; i < SU_PATHS.length; i++) {
                if (!new File(SU_PATHS[i]).exists()) {
                  continue;
                }
                try {
                  process = Runtime.getRuntime().exec(SU_PATHS[i]);
                  spawnFailed = false;
                } catch (Exception ex) {}
                break;
              }
            }
            if (!spawnFailed) {
              try {
                stdin = new DataOutputStream(process.getOutputStream());
                stdoutReader = new StreamReader(process.getInputStream(), lineListener, null);
                stderrReader = new StreamReader(process.getErrorStream(), lineListener, null);
                stdoutReader.start();
                stderrReader.start();
                process.waitFor();
                try {
                  stdin.close();
                } catch (Exception ex) {}
                try {
                  stdoutReader.join();
                } catch (Exception ex) {}
                try {
                  stderrReader.join();
                } catch (Exception ex) {}
                process.destroy();
              } catch (Exception ex) {}
              // Clearing these lets a later start spawn a fresh shell. On a spawn failure this is
              // skipped, but the worker thread ending still makes isRunning false.
              worker    = null;
              process   = null;
              stdin     = null;
              stdoutReader = null;
              stderrReader = null;
            }
          }
        };
        worker = new Thread(task);
        worker.start();
        // wait up to one second for the shell's stdin to become available
        for (int i = 0; i < 5 && stdin == null; i++) {
          try {
            Thread.sleep(200);
          } catch (Exception ex) {}
        }
        success = (stdin != null);
      }
      return success;
    }

    public boolean isRunning() {
      return (worker != null && worker.isAlive());
    }

    /**
     * Synchronized so batches from different callers do not interleave in the shared output.
     * Returns false for null or empty commands, no running shell, a write error, or a timeout.
     * Without capturedOutput it returns true as soon as the batch is written.
     */
    public synchronized boolean runCommands(String[] commands, ArrayList<String> capturedOutput, int timeoutSeconds) {
      synchronized (output) {
        output.clear();
      }
      if (capturedOutput != null) {
        capturedOutput.clear();
      }
      boolean success = false;
      if (commands != null && commands.length > 0) {
        if (isRunning()) {
          // The batch is an echo of BEGIN_MARKER, each non-empty command on its own line, then an
          // echo of the padding line that contains END_MARKER.
          String commandText = "";
          if (capturedOutput != null) {
            commandText += "echo " + BEGIN_MARKER + "\n";
          }
          for (String command : commands) {
            if (command != null && command.length() > 0) {
              commandText += command + "\n";
            }
          }
          if (capturedOutput != null) {
            commandText += "echo " + markerPadding + "\n";
          }
          try {
            stdin.writeBytes(commandText);
            stdin.flush();
            if (capturedOutput != null) {
              // collect the lines printed between the begin and end markers
              int startIndex = -1;
              int endIndex   = -1;
              // Polls every 200 ms, so timeoutSeconds 3 gives 15 attempts, about three seconds.
              // The begin marker is searched from the end so the latest one wins. Once found, its
              // index is kept and later passes search only for the end marker.
              for (int attempt = 0; attempt < timeoutSeconds * 5; attempt++) {
                synchronized (output) {
                int totalLines = output.size();
                if (startIndex < 0) {
                  for (int i = totalLines - 1; i >= 0; i--) {
                    if (output.get(i).contains(BEGIN_MARKER)) {
                      startIndex = i;
                      break;
                    }
                  }
                }
                if (startIndex >= 0) {
                  for (int i = startIndex + 1; i < totalLines; i++) {
                    if (output.get(i).contains(END_MARKER)) {
                      endIndex = i;
                      break;
                    }
                  }
                }
                }
                if (startIndex >= 0 && endIndex > startIndex) {
                  break;
                }
                try {
                  Thread.sleep(200);
                } catch (Exception ex) {}
              }
              synchronized (output) {
              // Copies lines strictly between the markers and skips any that still contain a
              // marker. For example, output [BEGIN, "a", "b", padding] gives startIndex 0,
              // endIndex 3 and capturedOutput ["a", "b"].
              if (startIndex >= 0 && endIndex > startIndex && endIndex < output.size()) {
                for (int i = startIndex + 1; i < endIndex; i++) {
                  String line = output.get(i);
                  if (!line.contains(BEGIN_MARKER) && !line.contains(END_MARKER)) {
                    capturedOutput.add(line);
                  }
                }
                success = true;
              }
              }
            } else {
              success = true;
            }
          } catch (Exception ex) {}
        }
      }
      return success;
    }

    public boolean runCommandInShell(String command, ArrayList<String> capturedOutput, int timeoutSeconds) {
      String[] commands = {command};
      return runCommands(commands, capturedOutput, timeoutSeconds);
    }
  }
}
