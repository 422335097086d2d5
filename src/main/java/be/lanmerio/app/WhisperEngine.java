/*
 * Downloads a fixed speech model once, checks it by exact size and SHA-256, and runs native speech
 * recognition over 16-bit mono WAV files in 30-second chunks. ensureModel supplies the file the
 * constructor loads into a native context, whose handle stays in pointer until close frees it.
 * transcribe feeds each chunk's samples to the native decoder, passing the tail of the text so far
 * as the prompt for the next chunk. A static cancel flag, also pushed into native code, is polled
 * between steps so a running download or transcription stops with an IOException.
 */
package be.lanmerio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class WhisperEngine implements AutoCloseable {
    private static final String MODEL_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/5359861c739e955e79d9a303bcbc70fb988958b1/ggml-base.bin";
    private static final String MODEL_SHA256 = "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe";
    private static final long MODEL_BYTES = 147951465L;
    public interface Progress { void report(String detail); }
    /**
     * Shared by all instances and threads; volatile so a cancel from another thread is seen by the
     * next check.
     */
    public static volatile boolean cancelled;
    /**
     * Native context handle from load; zero means none or already freed.
     */
    private long pointer;
    public static void cancel() { cancelled = true; setCancelled(true); }
    public static void resetCancellation() { cancelled = false; setCancelled(false); }
    public static File ensureModel(Context context, Progress progress) throws Exception {
        File model = new File(context.getFilesDir(), "ggml-base.bin");
        SharedPreferences prefs = context.getSharedPreferences("model", Context.MODE_PRIVATE);
        String verifiedKey = "verified-" + MODEL_SHA256;
        // Reuses the model only with the exact size and a stored flag tied to this hash; a
        // right-sized file without the flag is downloaded again.
        if (model.exists() && model.length() == MODEL_BYTES && prefs.getBoolean(verifiedKey, false)) return model;
        File partial = new File(context.getFilesDir(), "ggml-base.bin.download");
        // Needs room for the model plus 30 MB spare, checked before any network access.
        if (context.getFilesDir().getUsableSpace() < MODEL_BYTES + 30_000_000L) {
            throw new IOException("Onvoldoende ruimte voor het gratis spraakmodel (148 MB).");
        }
        URL address = new URL(MODEL_URL);
        HttpsURLConnection connection = null;
        try {
            int redirects = 0;
            // Follows up to 6 redirects by hand so the protocol of each hop can be checked; any
            // final status other than 200 is an error.
            while (redirects++ < 6) {
                check();
                connection = (HttpsURLConnection) address.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                int status = connection.getResponseCode();
                if (status < 300 || status >= 400) {
                    if (status != 200) throw new IOException("Gratis spraakmodel niet bereikbaar (HTTP " + status + "). Probeer later opnieuw.");
                    break;
                }
                String location = connection.getHeaderField("Location");
                // Location may be relative, so it is resolved against the current URL.
                address = new URL(address, location);
                if (!"https".equals(address.getProtocol())) throw new IOException("Onveilige modeldownload geweigerd");
                connection.disconnect();
            }
            if (connection == null || connection.getResponseCode() != 200) throw new IOException("Modeldownload niet beschikbaar");
            MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            long copied = 0; int lastPercent = -1;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65_536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    check();
                    copied += read;
                    // Stops as soon as more than the expected byte count arrives.
                    if (copied > MODEL_BYTES) throw new IOException("Onverwachte modelgrootte");
                    output.write(buffer, 0, read); hasher.update(buffer, 0, read);
                    // Reports only when the whole percent changes, so at most 101 reports; e.g.
                    // 73975733 of 147951465 bytes gives 50%.
                    int percent = (int) (copied * 100 / MODEL_BYTES);
                    if (percent != lastPercent) { lastPercent = percent; progress.report("Gratis spraakmodel downloaden · " + percent + "% (eenmalig)"); }
                }
                // Syncs the file to disk before the hash check and the rename make it the model.
                output.getFD().sync();
            }
            StringBuilder digest = new StringBuilder();
            // Builds the lowercase hex form of the digest to compare with MODEL_SHA256.
            for (byte value : hasher.digest()) digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (copied != MODEL_BYTES || !MODEL_SHA256.equals(digest.toString())) throw new IOException("Modeldownload onvolledig of bestandscontrole mislukt. Probeer opnieuw.");
            if (!partial.renameTo(model)) throw new IOException("Spraakmodel kon niet worden bewaard");
            // The flag is written only after the rename succeeds; commit writes it synchronously.
            prefs.edit().putBoolean(verifiedKey, true).commit();
            return model;
        } finally { if (connection != null) connection.disconnect(); if (partial.exists()) partial.delete(); }
    }
    public WhisperEngine(File model) throws Exception { pointer = load(model.getAbsolutePath()); if (pointer == 0) throw new IOException("Spraakmodel kon niet laden. Mogelijk heeft deze gsm te weinig werkgeheugen."); }
    public String transcribe(File wav, String prompt, Progress progress) throws Exception {
        StringBuilder text = new StringBuilder();
        try (RandomAccessFile input = new RandomAccessFile(wav, "r")) {
            if (input.length() < 44) throw new IOException("Opnamedeel is beschadigd");
            byte[] header = new byte[44]; input.readFully(header);
            // Checks single bytes of the 44-byte header: the first letters of the RIFF and WAVE
            // tags, channel count 1 at offset 22 and 16 bits per sample at offset 34; the sample
            // rate is not checked.
            if (header[0] != 'R' || header[8] != 'W' || header[22] != 1 || header[34] != 16) throw new IOException("Alleen de eigen mono-WAV-opnames worden ondersteund");
            long total = input.length() - 44, remaining = total, processed = 0;
            // 30 seconds of 16 kHz 16-bit mono audio per chunk
            byte[] bytes = new byte[16_000 * 30 * 2]; String context = prompt;
            while (remaining > 0) {
                check();
                // The last chunk may be shorter; an odd trailing byte is read but not turned into
                // a sample.
                int request = (int) Math.min(bytes.length, remaining); input.readFully(bytes, 0, request);
                int samples = request / 2; float[] audio = new float[samples]; double power = 0;
                // Little-endian 16-bit samples are scaled to -1..1 and their squares summed; bytes
                // 0x00, 0x40 give 16384, i.e. 0.5.
                for (int i = 0; i < samples; i++) { int value = (short) ((bytes[i*2] & 255) | (bytes[i*2+1] << 8)); audio[i] = value / 32768f; power += audio[i] * audio[i]; }
                // 32000 bytes are one second of 16 kHz 16-bit mono, so this shows whole seconds
                // done out of the total.
                progress.report("Spraak herkennen op je gsm · " + (processed / 32_000) + " / " + (total / 32_000) + " seconden");
                // Chunks whose mean square is at most 0.0000005 count as silence and skip the
                // decoder, but still count toward progress.
                if (samples > 0 && power / samples > 0.0000005) {
                    // Uses one thread fewer than the cores, kept between 1 and 4; 8 cores give 4,
                    // 2 cores give 1.
                    String part = decode(pointer, audio, context, Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)));
                    check();
                    if (part == null) throw new IOException("Spraakherkenning mislukt");
                    // Keeps at most the last 300 characters of the text so far as the next chunk's
                    // prompt.
                    if (!part.trim().isEmpty()) { text.append(part.trim()).append(' '); context = text.substring(Math.max(0, text.length() - 300)); }
                }
                remaining -= request; processed += request;
            }
        }
        return text.toString().trim();
    }
    public static void check() throws IOException { if (cancelled) throw new IOException("Verwerking gestopt. Opname en afgewerkte tekstonderdelen blijven bewaard."); }
    /**
     * Zeroes the handle after freeing, so a second close does nothing.
     */
    @Override public void close() { if (pointer != 0) { free(pointer); pointer = 0; } }
    private static native long load(String model);
    private static native void free(long ctx);
    private static native String decode(long ctx, float[] audio, String prompt, int threads);
    private static native void setCancelled(boolean cancelled);
    static { System.loadLibrary("studiewhisper"); }
}
