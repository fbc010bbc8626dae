package nl.bravobit.ffmpeg;

/**
 * Stand-in for the FFmpeg wrapper library's response handler (the library is not served by any
 * registry): FFmpeg.execute calls these on the main thread, each doing nothing unless overridden.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of ffmpeg's output. */
    public void onProgress(String message) {
    }

    /** The whole output of a run that exited with 0. */
    public void onSuccess(String message) {
    }

    /** The whole output of a run that could not start or exited otherwise. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
