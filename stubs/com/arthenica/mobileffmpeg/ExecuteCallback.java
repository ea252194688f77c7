// Stand-in for mobile-ffmpeg's ExecuteCallback: told the return code when an asynchronous FFmpeg
// execution ends.
package com.arthenica.mobileffmpeg;

@FunctionalInterface
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
