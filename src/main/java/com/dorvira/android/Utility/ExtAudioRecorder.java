/*
 * Records the microphone into a WAV file, with calls made in a fixed order: setOutputFile,
 * prepare, start, stop, then release. prepare opens the AudioRecord and truncates the file behind
 * a 44-byte header. start copies PCM from a worker thread to the end of the file and counts the
 * bytes in dataBytes. stop joins that thread and rewrites the header with the final count.
 */
package com.dorvira.android.Utility;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file: prepare writes a header, start reads
 * AudioRecord on a worker thread, stop fills in the header's sizes.
 */
public class ExtAudioRecorder {
    /**
     * Used both to open the AudioRecord and for the header's sample-rate and byte-rate fields, so
     * the two always agree.
     */
    private static final int SAMPLE_RATE = 44100;

    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private String filePath;
    private Thread readThread;
    private volatile boolean recording;
    /**
     * PCM bytes written after the header; only the worker thread writes it, and stop reads it
     * after join, which makes the thread's last count visible.
     */
    private int dataBytes;

    /** Compressed recording is not offered; both answer a WAV recorder. */
    public static ExtAudioRecorder getInstance(boolean compressed) {
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    public void prepare() throws IOException {
        // The floor of 4096 keeps the record buffer at least as large as the chunk that start
        // reads at a time.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IOException("AudioRecord could not be initialised");
        }
        file = new RandomAccessFile(filePath, "rw");
        // Truncating drops any longer earlier recording at the same path, so stale audio cannot
        // remain after the new data.
        file.setLength(0);
        dataBytes = 0;
        // Writes a placeholder header with sizes of zero; stop rewrites it once the data length is
        // known.
        writeHeader();
    }

    public void start() {
        audioRecord.startRecording();
        recording = true;
        final byte[] buffer = new byte[4096];
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // A zero or negative count, which AudioRecord returns as an error code, is
                    // skipped, and the loop reads again while recording stays set.
                    if (read <= 0) continue;
                    try {
                        file.write(buffer, 0, read);
                        dataBytes += read;
                    } catch (IOException e) {
                        // A write failure ends the loop; stop still joins and writes the header
                        // with the bytes counted so far.
                        recording = false;
                    }
                }
            }
        });
        readThread.start();
    }

    public void stop() {
        recording = false;
        try {
            // Joining first ensures no chunk is written after the header is rewritten and that
            // dataBytes is final.
            if (readThread != null) readThread.join();
            audioRecord.stop();
            writeHeader();
            file.close();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        readThread = null;
        dataBytes = 0;
    }

    public void release() {
        if (audioRecord != null) audioRecord.release();
        audioRecord = null;
    }

    private void writeHeader() throws IOException {
        // Two bytes per mono 16-bit sample: 44100 × 2 = 88200 bytes per second.
        int byteRate = SAMPLE_RATE * 2;
        file.seek(0);
        file.writeBytes("RIFF");
        // RIFF sizes are little-endian while RandomAccessFile writes big-endian, hence
        // reverseBytes; the 36 covers the header bytes after this field, so 88200 data bytes give
        // 88236.
        file.writeInt(Integer.reverseBytes(36 + dataBytes));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));      // PCM
        file.writeShort(Short.reverseBytes((short) 1));      // mono
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        file.writeInt(Integer.reverseBytes(byteRate));
        file.writeShort(Short.reverseBytes((short) 2));      // block align
        file.writeShort(Short.reverseBytes((short) 16));     // bits per sample
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataBytes));
        // Moves the file pointer back to the end so the worker's next write appends after the
        // audio rather than over the header.
        file.seek(file.length());
    }
}
