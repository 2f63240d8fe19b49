/*
 * Starts an external command as a child process and copies its standard output and error into
 * caller-supplied streams on two background threads, returning the exit code. The started process
 * is kept in a static field so that killChildProcess, called from another thread such as a
 * shutdown hook, can destroy it. Because that field is shared, only the most recently started
 * child is tracked. Errors raised inside either copying thread are stored and rethrown by exec
 * once the process has ended and both threads have finished.
 */
package io.milerix.platform.job.dispatcher.core.launcher.emr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EMRProcessRunner {

    public static int exec(String[] cmdArray, OutputStream stdoutSink,
                           OutputStream stderrSink, File workingDirectory)
            throws InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);
        // Merging happens only when there is a stdout sink and no stderr sink. When both are null,
        // nothing is merged and both streams are read and discarded.
        if (stdoutSink != null && stderrSink == null) {
            // redirect standard error to standard output
            processBuilder.redirectErrorStream(true);
        }
        if (workingDirectory != null) {
            processBuilder.directory(workingDirectory);
        }
        int exitVal = 0;
        BufferedInputStream processInStream = null;
        BufferedInputStream processErrStream = null;
        Thread stdoutThread = null;
        Thread stderrThread = null;
        try {
            // The handle replaces any earlier one in the static field, which is what
            // killChildProcess destroys.
            process = processBuilder.start();
            processInStream = new BufferedInputStream(process.getInputStream());
            ShellPipe stdoutPipe = new ShellPipe(processInStream, stdoutSink);
            stdoutThread = new Thread(stdoutPipe, "stdout");
            stdoutThread.start();
            processErrStream = new BufferedInputStream(process.getErrorStream());

            ShellPipe stderrPipe = new ShellPipe(processErrStream, stderrSink);
            stderrThread = new Thread(stderrPipe, "stderr");
            stderrThread.start();

            // Both pipes are already running, so the child can never block forever on a full
            // output pipe while this thread waits.
            exitVal = process.waitFor();

            // Joining before checking the stored exceptions ensures all output has been copied and
            // any pipe failure has been recorded.
            stdoutThread.join();
            stderrThread.join();
            // Stdout's failure is checked first, so if both pipes failed only the stdout exception
            // propagates.
            Exception stdoutException = stdoutPipe.getException();
            if (stdoutException != null) {
                throw stdoutException;
            }
            Exception stderrException = stderrPipe.getException();
            if (stderrException != null) {
                throw stderrException;
            }

        } catch (Exception t) {
            // ensure not "zombie processes"
            if (process != null) {
                // Destroy errors are ignored so the cleanup below still runs and the original
                // exception is the one rethrown.
                try {
                    process.destroy();
                } catch (Exception e) {}
            }

            // ShellPipe checks its interrupt flag only after a read returns, so this join can wait
            // until the stream yields another byte or ends.
            if (stdoutThread != null) {
                try {
                    stdoutThread.interrupt();
                    stdoutThread.join();
                } catch (Exception e) {}
            }

            if (stderrThread != null) {
                try {
                    stderrThread.interrupt();
                    stderrThread.join();
                } catch (Exception e) {}
            }

            // An InterruptedException, including one recorded by a pipe, propagates as is. Every
            // other exception, such as an IOException from a pipe, is wrapped in a
            // RuntimeException.
            if (t instanceof InterruptedException) {
                throw (InterruptedException)t;
            } else {
                throw new RuntimeException(t);
            }
        } finally {
            // The buffered process streams are closed whether exec returns or throws, and close
            // errors are ignored.
            if (processInStream != null) {
                try {
                    processInStream.close();
                } catch (Exception e) {}
            }

            if (processErrStream != null) {
                try {
                    processErrStream.close();
                } catch (Exception e) {}
            }
        }
        return exitVal;
    }

    /**
     * A null file means no sink for that stream. For example, a stdout file with a null stderr
     * file merges stderr into the stdout file, while a null stdout file discards stdout.
     */
    public static int exec(String[] cmdArray, File stdout, File stderr, File workingDir)
            throws InterruptedException, IOException {
        OutputStream stdoutSink = null;
        OutputStream stderrSink = null;
        try {
            if ( stdout != null ) {
                stdoutSink = new BufferedOutputStream(new FileOutputStream(stdout));
            }

            if ( stderr != null ) {
                stderrSink = new BufferedOutputStream(new FileOutputStream(stderr));
            }
            return exec(cmdArray, stdoutSink, stderrSink, workingDir);
        } finally {
            // The nested finally closes the stderr sink even if closing the stdout sink throws.
            // Closing also flushes whatever is still buffered, and runs even if opening the stderr
            // file failed.
            try{
                if(stdoutSink!=null) { stdoutSink.close(); }
            } finally {
                if(stderrSink!=null) { stderrSink.close(); }
            }
        }
    }

    // destroy the running child process, if any
    public static void killChildProcess() {
        // This runs on whatever thread calls it. A failure from destroy is rethrown unchecked.
        if ( process != null) {
            try {
                process.destroy();
            } catch (Exception t) {
                throw new RuntimeException(t);
            }
        }
    }

    // record a process handle for killing
    private static Process process = null;

    // sends a stream to an OutputStream
    static class ShellPipe implements Runnable {
        private InputStream source = null;
        private OutputStream sink = null;
        /**
         * The field is volatile so the exception written by the pipe thread is visible to the
         * thread calling getException.
         */
        private volatile Exception pipeException = null;

        public ShellPipe (InputStream source, OutputStream sink) throws FileNotFoundException {
            this.source = source;
            this.sink = sink;
        }

        @Override
        public void run() {
            try {
                // A one-byte buffer makes every read return a single byte. That lets the newline
                // check below see each byte and flush the sink after every line.
                byte[] buffer = new byte[1];
                int numBytes = 0;
                while ( (numBytes = source.read(buffer)) != -1) {
                    // Thread.interrupted clears the flag, and the pipe stops at the next byte with
                    // an InterruptedException stored for exec.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // With no sink, the stream is still read to its end so the child is not
                    // blocked, and the bytes are dropped.
                    if (sink == null) {
                        continue;
                    }
                    sink.write(buffer, 0, numBytes);
                    if (numBytes==1 && buffer[0] == '\n') {
                        sink.flush();
                    }
                }
            } catch (Exception x) {
                // Every exception ends the copy and is stored rather than thrown, so run itself
                // never fails. The sink is not closed here.
                this.pipeException = x;
            }
        }

        public Exception getException() {
            return this.pipeException;
        }
    }
}
