// Stand-in for mobile-ffmpeg's FFmpeg: hands each command to the ffmpeg program of the host (the
// Debian ffmpeg package), since mobile-ffmpeg's native library cannot load here.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final String TAG = "mobile-ffmpeg";

    /** Exit code reported when the ffmpeg program cannot be run at all. */
    private static final int RETURN_CODE_NOT_RUN = 1;

    private static final AtomicLong NEXT_EXECUTION_ID = new AtomicLong(1);

    private FFmpeg() {
    }

    /**
     * Runs ffmpeg with the space-separated arguments of command (after -y -nostdin -hide_banner) on
     * a new thread, logging its output, and then calls callback with this execution's id and
     * ffmpeg's exit code (1 when the program cannot be started). Returns the execution id, a new
     * one for each call.
     */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long executionId = NEXT_EXECUTION_ID.getAndIncrement();
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-y");
        args.add("-nostdin");
        args.add("-hide_banner");
        for (String token : command.split(" ")) {
            if (!token.isEmpty()) {
                args.add(token);
            }
        }
        Thread thread = new Thread(() -> {
            int returnCode = run(executionId, args);
            Log.d(TAG, "Execution " + executionId + " ended with return code " + returnCode);
            if (callback != null) {
                callback.apply(executionId, returnCode);
            }
        }, "mobile-ffmpeg-" + executionId);
        thread.start();
        return executionId;
    }

    private static int run(long executionId, List<String> args) {
        Log.d(TAG, "Execution " + executionId + ": " + String.join(" ", args));
        Process process;
        try {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(TAG, "Execution " + executionId + ": ffmpeg could not be started", e);
            return RETURN_CODE_NOT_RUN;
        }
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = output.readLine()) != null) {
                Log.v(TAG, line);
            }
        } catch (IOException e) {
            Log.w(TAG, "Execution " + executionId + ": output could not be read", e);
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return RETURN_CODE_NOT_RUN;
        }
    }
}
