// Replacement for libffmpeg's FFmpeg (its Android ffmpeg binary can't run here): hands each command
// to Debian's ffmpeg (/usr/bin/ffmpeg) in a worker thread. Like the library, onStart is called at
// once and the other callbacks on the main thread: each output line to onProgress, then onSuccess
// or onFailure by the exit code, then onFinish. One command runs at a time.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final String FFMPEG_PATH = "/usr/bin/ffmpeg";

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Job runningJob;

    /**
     * One command: its process once started, and whether it was killed.
     */
    private static class Job {
        Process process;
        volatile boolean killed;
    }

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Nothing is copied: the machine's ffmpeg is used. Throws when there is none to run.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!new File(FFMPEG_PATH).canExecute()) {
            throw new FFmpegNotSupportedException(FFMPEG_PATH + " is missing");
        }
        handler.onStart();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess();
                handler.onFinish();
            }
        });
    }

    /**
     * Runs ffmpeg with the given arguments (without the program name).
     */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (runningJob != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final Job job = new Job();
        runningJob = job;
        final List<String> command = new ArrayList<>();
        command.add(FFMPEG_PATH);
        command.addAll(Arrays.asList(cmd));
        handler.onStart();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(job, command, handler);
            }
        }, "ffmpeg");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Kills the command that runs, if any; a killed command gets no more callbacks.
     */
    public synchronized boolean killRunningProcesses() {
        if (runningJob == null) {
            return false;
        }
        runningJob.killed = true;
        if (runningJob.process != null) {
            runningJob.process.destroyForcibly();
        }
        runningJob = null;
        return true;
    }

    private void runCommand(Job job, List<String> command, final ExecuteBinaryResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        boolean success;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            Process process = builder.start();
            synchronized (this) {
                job.process = process;
                if (job.killed) {
                    process.destroyForcibly();
                    return;
                }
            }
            // readLine splits on \r as well, so each progress report is a line of its own.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                final String progressLine = line;
                post(job, new Runnable() {
                    @Override
                    public void run() {
                        handler.onProgress(progressLine);
                    }
                });
            }
            success = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            success = false;
        }

        synchronized (this) {
            if (job.killed) {
                return;
            }
            runningJob = null;
        }
        final boolean succeeded = success;
        final String result = output.toString();
        post(job, new Runnable() {
            @Override
            public void run() {
                if (succeeded) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            }
        });
    }

    /**
     * Posts a callback to the main thread; it is dropped if its command is killed meanwhile.
     */
    private void post(final Job job, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!job.killed) {
                    callback.run();
                }
            }
        });
    }
}
