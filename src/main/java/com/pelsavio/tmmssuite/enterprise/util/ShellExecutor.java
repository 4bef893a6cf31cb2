/*
 * Starts one process, writes a second command to its standard input after the word exec, waits for
 * it to exit and gathers stdout, stderr and the exit code into an ExecResult. If the process
 * cannot start, the result carries exit code -1, which isNotFound reports and toString labels as
 * su not found.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ShellExecutor {
	
	public ExecResult exec2(String command,String command2) throws InterruptedException, IOException {
		Process proc = null;
		
	    DataOutputStream os = null;
	    
	    try 
	    {
	        proc = Runtime.getRuntime().exec(command);
	    } catch (IOException e) {
	    		e.printStackTrace();
	    		return new ExecResult(null, null, -1);
	    }
	    
	    try 
	    {
	        os = new DataOutputStream(proc.getOutputStream());
	        // If command is a shell, exec replaces it with command2, so the exit value awaited
	        // below is command2's.
	        os.writeBytes("exec " + command2 + "\n");
	        os.flush();
	        
	        int exitValue = proc.waitFor();
	        String inputStream = readStream(proc.getInputStream());
	        String errorStream = readStream(proc.getErrorStream());
	
	        return new ExecResult(inputStream, errorStream, exitValue);
	        
	    } finally {
		    try {
				if (proc != null) proc.destroy();
	            if (os != null) os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	private String readStream(InputStream is) throws IOException {
		DataInputStream dis = null;
		
		try {
			dis = new DataInputStream(is);
			
			// only read when data is already available
			if (dis.available() > 0) {
				// With nothing buffered the result is null, not an empty string; lines are joined
				// with "\n" and no trailing newline.
				StringBuilder sb = new StringBuilder( dis.readLine());
				
				while (dis.available() > 0) {
					sb.append("\n").append(dis.readLine());
				}	
				
				return sb.toString();
			}

			return null;
		} finally {
			if (dis != null) {
				try { dis.close(); } catch (IOException e) {e.printStackTrace();}
			}
		}
	}
	
	public static final class ExecResult {
		final String output;
		final String error;
		final int exitCode;
		
		public ExecResult(String output, String error, int exitCode) {
			this.output = output;
			this.error = error;
			this.exitCode = exitCode;
		}
		
		public boolean isSuccess() {
			return exitCode == 0;
		}
		
		public boolean isPermissionDenied() {
			// 255 counts as permission denied and -1 as not found, the same -1 that exec2 sets
			// when the process fails to start.
			return exitCode == 255;
		}
		
		public boolean isNotFound() {
			return exitCode == -1;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("result code(").append(exitCode).append(") -- ");
			
			if (isNotFound()) {
				sb.append("su not found");
			} else {
				sb.append(output).append(" ; ").append(error);
			}
			
			return sb.toString();
		}
	}
}
