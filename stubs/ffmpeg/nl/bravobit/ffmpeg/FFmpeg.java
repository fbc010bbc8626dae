package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the FFmpeg wrapper library, which no registry serves. Instead of a binary bundled
 * with the app it runs the machine's own ffmpeg (Debian's, found on the PATH) with the given
 * arguments, off the main thread, and reports to the handler on the main thread.
 */
public class FFmpeg {
    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Whether the binary can be run here. */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(BINARY, "-version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs ffmpeg with these arguments: onStart, onProgress for each line it prints, then
     * onSuccess or onFailure with all it printed, then onFinish.
     */
    public void execute(final String[] command, final ExecuteBinaryResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success;
            try {
                List<String> args = new ArrayList<>();
                args.add(BINARY);
                args.addAll(Arrays.asList(command));
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    final String message = line;
                    output.append(line).append('\n');
                    main.post(() -> handler.onProgress(message));
                }
                success = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage());
                success = false;
            }
            final boolean succeeded = success;
            main.post(() -> {
                if (succeeded) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }).start();
    }
}
