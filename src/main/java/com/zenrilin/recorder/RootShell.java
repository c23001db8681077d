/*
 * Wraps one native shell session, started as su or sh, whose handle this object owns from
 * openShell until closeShell. runCommands writes a batch of commands and, when output is wanted,
 * adds an id command whose " gid=" output marks the end, then polls the native output buffer until
 * that marker appears. Any copy of the written commands in the output is cut off, and the lines
 * before the marker are returned.
 */
package com.zenrilin.recorder;

import java.util.ArrayList;

public class RootShell {

	/**
	 * 0 means no session is open.
	 */
	private long shellHandle = 0;	

    public boolean openShell(boolean asRoot, int waitCount) {
    	String cmdPath = asRoot ? "su" : "sh";
    	shellHandle = RecordService.getNativeIntAL(cmdPath, waitCount);
		return (shellHandle != 0);        	
    }
    
    public void closeShell() {    	
		if (shellHandle != 0) {						
			// Writes exit, waits 50 ms, then releases the handle through getNativeIntD.
			RecordService.getNativeIntALB(shellHandle, "exit\n", true);
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
			RecordService.getNativeIntD(shellHandle);
			shellHandle = 0;
		}    	
    }
    
    public boolean isOpen() {
    	boolean result = (shellHandle != 0);
    	if (result) {
    		// A non-zero handle is not enough on its own; the native check must also pass.
    		result = RecordService.isNativeFlagLong(shellHandle);
    	}
    	return result;
    }
    
    public synchronized boolean runCommands(String[] commands, ArrayList<String> logs, int waitCount) {    	
    	boolean result = false;
    	if (logs != null) {
    		logs.clear();
    	}
		if (commands != null && commands.length > 0) {		
		    if (isOpen()) {
				StringBuilder sb = new StringBuilder("");
				for (String command : commands) {
					if (command != null && command.length() > 0) {
						sb.append(command).append("\n");
					}
				}    
				if (logs != null) {
					sb.append("id").append("\n"); // Mark for the end command log.
				}
		    	String command = sb.toString();
		    	int res = RecordService.getNativeIntALB(shellHandle, command, true);
		    	// Success means the native write returned exactly the length of the command text.
		    	result = ((res == command.length()));
		    	if (result && logs != null) {
		    		String strLog = null;
		    		// Polls up to waitCount*3 times, 300 ms apart, so waitCount 2 waits about 1.8
		    		// s at most; it stops early when the native flag is set or the end marker
		    		// appears.
		    		for (int i = 0; i < (waitCount * 3); i++) {
		    	    	boolean bFlag = RecordService.isNativeFlagF2(shellHandle);
		    			strLog = RecordService.getNativeStringE(shellHandle);
		    			if (bFlag || strLog.contains(" gid=")) break;
		    			try {
	    					Thread.sleep(300);
	    				} catch (Exception e) {}
		    		}		    		
		    		if (strLog != null && strLog.contains(" gid=")) {
		    			int pos = strLog.indexOf(command);
		    			if (pos >= 0) {
		    				strLog = strLog.substring(pos + command.length());
		    			}		    			
		    			String[] distArray = DeviceUtils.splitTokens(strLog, "\n");
		    			for (String dist : distArray) {
		    				if (dist.contains(" gid=")) {
		    					break;
		    				}
		    				logs.add(dist); 			
		    			}		    			
		    		} else {
		    			// Without the end marker the call fails and logs stays empty.
		    			result = false;
		    		}
		    	}
		    }
		}
    	return result;
    }
    
    public boolean runCommand(String command, ArrayList<String> logs, int waitCount) {
    	return runCommands(new String[]{command}, logs, waitCount);
    }
    
    /**
     * Takes whatever is in the native output buffer at once, with no end marker or waiting; logs
     * is cleared even when no shell is open.
     */
    public void readOutput(ArrayList<String> logs) {
    	if (logs != null) {
    		logs.clear();
    		if (shellHandle != 0) {
    			String strLog = RecordService.getNativeStringE(shellHandle);
    			if (strLog != null && strLog.length() > 0) {
    				String[] distArray = DeviceUtils.splitTokens(strLog, "\n");
	    			for (String dist : distArray) {
	    				logs.add(dist);
	    			}
    			}
    		}
    	}    	
    }
    
}
