/*
 * Runs one shell program, such as su, and sends it a single "exec" line on standard input. It then
 * waits for the process to exit and collects whatever is still buffered on stdout and stderr into
 * a CommandResult. If the program cannot be started, the result has exit code -1, which
 * CommandResult reports as su not found. The process is destroyed after its output is read.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ShellExecutor {
	/**
	 * shellFileContent is written after "exec " as one line, so the shell replaces itself with
	 * that command. For example, "sh /data/x.sh" is sent as "exec sh /data/x.sh\n".
	 */
	public CommandResult execute(String cmdPath, String shellFileContent) throws InterruptedException, IOException {

        String stdout = null;
        String stderr = null;
        int result = 0;

        Process su = null;
        DataOutputStream os = null;
        try {
            try {
            	// Only an IOException from exec is turned into the -1 result. A null or empty
            	// cmdPath raises a different exception that reaches the caller.
            	su = Runtime.getRuntime().exec(cmdPath);
            } catch (IOException e) {
                e.printStackTrace();
                return new CommandResult(null, null, -1);//su not found
            }

            os = new DataOutputStream(su.getOutputStream());
            os.writeBytes("exec "+ shellFileContent + "\n");
            os.flush();

            // The streams are read only after the process has exited, so the result holds only the
            // output that is still buffered at that point.
            result = su.waitFor();

            stdout = readStream(su.getInputStream());
            stderr = readStream(su.getErrorStream());
        } finally {
            try {
                if (su != null) {
                    su.destroy();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new CommandResult(stdout, stderr, result);
    }

    /**
     * Returns null when no bytes are available at the start. Otherwise it joins the lines with
     * "\n". Because available() drives the loop, reading stops as soon as the buffer is
     * momentarily empty, not at end of stream. The stream is closed in every case.
     */
    private String readStream(InputStream is) throws IOException {
        DataInputStream dataIs = null;
        String result = null;
        try {
            dataIs = new DataInputStream(is);
            String tmp = null;

            if (dataIs.available() > 0) {
                StringBuilder sb = new StringBuilder(dataIs.readLine());
                while (dataIs.available() > 0) {
                    tmp = dataIs.readLine();
                    sb.append("\n").append(tmp);
                }
                result = sb.toString();
            }
        }finally {
            if (dataIs != null) {
                try {
                    dataIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Immutable result of one run. An exitCode of -1 marks a launch failure.
     */
    public static final class CommandResult {
        final String stdout;
        final String stderr;
        final int exitCode;

        public CommandResult(String stdout, String stderr, int exitCode) {
            this.stdout = stdout;
            this.stderr = stderr;
            this.exitCode = exitCode;
        }

        public boolean isSuNotFound() {
            return exitCode == -1;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("result code(").append(exitCode).append(") -- ");
            if (isSuNotFound()) {
                sb.append("su not found");
            } else {
                // StringBuilder writes null output as the text "null", so a silent run prints
                // "result code(0) -- null ; null".
                sb.append(stdout).append(" ; ").append(stderr);
            }
            return sb.toString();
        }
    }


}
