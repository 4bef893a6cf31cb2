package com.pelsavio.tmmssuite.wtp.jni;

import java.io.FileDescriptor;

/**
 * Static entry points into the "tmms-exec" native library, which loads when the class first loads.
 */
public class TmmsExec {
	
	static {
		// Throws UnsatisfiedLinkError at class load if the library is absent, so no method here is
		// usable then.
		System.loadLibrary("tmms-exec");
	}
	
	/**
	 * Create a subprocess.
	 *
	 * @param cmd The command to execute
	 * @param arg0 The first argument to the command
	 * @param arg1 The second argument to the command
	 * @param arg2 The third argument to the command
	 * @param arg3 The fourth argument to the command
	 * @param arg4 The fifth argument to the command
	 * @param arg5 The sixth argument to the command
	 * @param arg6 The seventh argument to the command
	 * @param arg7 The eighth argument to the command
	 * @param processId A one-element array for the process ID of the
	 * started process.
	 * @return the file descriptor of the started process.
	 *
	 */
	public native static FileDescriptor createSubprocess(
            String cmd, String arg0, String arg1, String arg2,
            String arg3, String arg4, String arg5, String arg6,
            String arg7, int[] processId);

	/**
	 * Set the window size for a given pty.
	 */
	public native static void setPtyWindowSize(FileDescriptor fd,
			int row, int col, int xpixel, int ypixel);
	
	
	/**
	 * Waits for the given process to finish.
	 *
	 * @return The exit value of the process being waited on
	 *
	 */
	public native static int waitFor(int processId);
}
