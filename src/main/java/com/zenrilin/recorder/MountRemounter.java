/*
 * Makes sure the filesystem mounted exactly at a given path is read-only or read-write, and
 * remounts it through a shell when it is not. Each lookup reads and parses /proc/mounts, and after
 * a remount the table is read again to check the result.
 */
package com.zenrilin.recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MountRemounter {

	/**
	 * Returns true when the mount is already in the wanted mode or reaches it after the remount,
	 * and false when no entry has exactly this mount point.
	 */
	public static boolean remountIfNeeded(ShellExecutor.PersistentShell shell, String path, boolean setReadonly) {
		boolean result = false;
		MountEntry oldEntry = findMountEntry(shell, path);
		if (oldEntry != null) {
			// options is a set of comma-separated tokens, so this matches the whole ro token, not
			// a substring.
			boolean isReadonly = oldEntry.options.contains("ro");
			boolean isReadWrite = oldEntry.options.contains("rw");
			boolean isRemountNeeded = (setReadonly && !isReadonly) || (!setReadonly && !isReadWrite);
			if (!isRemountNeeded) {
				result = true;
			} else {
				// Reached only when the mode is wrong; for example, setReadonly false with options
				// {ro,relatime} runs "mount -o remount,rw <device> <mountpoint>".
				String mountMode = isReadonly ? "rw" : "ro"; // Toggled to correct state
				String cmd = String.format("%s -o remount,%s %s %s", "mount", mountMode, oldEntry.device, oldEntry.mountPoint);
				shell.runCommandInShell(cmd, null, 0);
				MountEntry newEntry = findMountEntry(shell, path);
				if (newEntry != null) {
					boolean isNewReadonly = newEntry.options.contains("ro");
					boolean isNewReadWrite = newEntry.options.contains("rw");
					if ((setReadonly && isNewReadonly) || (!setReadonly && isNewReadWrite)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	private static MountEntry findMountEntry(ShellExecutor.PersistentShell shell, String mountpoint) {
		ArrayList<MountEntry> entryList = readMountEntries(shell);
		MountEntry result = null;
		// When a mount point appears more than once, the first line wins.
		for (MountEntry entry : entryList) {
			if (entry.mountPoint.equals(mountpoint)) {
				result = entry;
				break;
			}
		}
		return result;
	}

	private static ArrayList<MountEntry> readMountEntries(ShellExecutor.PersistentShell shell) {
		ArrayList<MountEntry> result = new ArrayList<MountEntry>();
		ArrayList<String> logs = new ArrayList<String>();
		shell.runCommandInShell("cat /proc/mounts", logs, 2);
		for (String log : logs) {
			String[] tags = log.split(" ");
			// The first four fields are device, mount point, filesystem type and options; shorter
			// lines are skipped.
			if (tags.length >= 4) {
				MountEntry entry = new MountEntry(tags[0], tags[1], tags[2], tags[3]);
				result.add(entry);
			}
		}
		return result;
	}

	static class MountEntry {
		final String device;
		final String mountPoint;
		final String fsType;
		final Set<String> options;

		public MountEntry(String device, String mountPoint, String fsType, String optionsRaw) {
			this.device = device;
			this.mountPoint = mountPoint;
			this.fsType = fsType;
			this.options = new HashSet<String>(Arrays.asList(optionsRaw.split(",")));
		}

		@Override
		public String toString() {
			return String.format("%s %s %s %s", device, mountPoint, fsType, options);
		}
	}
}
