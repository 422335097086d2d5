/*
 * Builds the lecture studio screen in code and keeps one lesson open at a time, reading and
 * writing its meta.json through Store. The title and notes go back to disk before switching
 * lessons, on pause and before a run, and open refreshes the fields, the WebView map and the
 * status line from disk. Recording runs on its own thread, which streams 16 kHz mono PCM from the
 * microphone into a numbered WAV part and fills in the header sizes once the stop flag is cleared.
 * Making a mindmap hands the lesson to LocalProcessing on a background thread, and running marks
 * that lesson as busy until the UI thread clears it and reopens the lesson.
 */
package be.lanmerio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Opnameatelier: neemt een college op, schrijft het uit en ordent alles in een mindmap. */
public class MainActivity extends Activity {
    private EditText title, notes;
    private TextView status;
    private WebView map;
    private Button record, make;
    /**
     * id is the lesson on screen. running is the lesson whose processing run is busy, or null, and
     * it is read and written only from UI-thread callbacks.
     */
    private String id, running;
    private Thread recorder;
    /**
     * The UI thread clears this flag to end the recorder thread's read loop, and volatile makes
     * that change visible there without a lock.
     */
    private volatile boolean recording;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        LinearLayout lessons = new LinearLayout(this); root.addView(lessons);
        button(lessons, "Nieuwe les", this::newLesson);
        button(lessons, "Lessen", this::lessons);
        LinearLayout work = new LinearLayout(this); root.addView(work);
        record = button(work, "Opnemen", this::toggleRecording);
        make = button(work, "Mindmap maken", this::process);
        // This button goes straight to WhisperEngine and leaves running and the buttons alone; the
        // run's own ending re-enables them.
        button(work, "Stoppen", WhisperEngine::cancel);
        title = new EditText(this); title.setHint("Titel van het college"); title.setSingleLine(true); root.addView(title);
        notes = new EditText(this); notes.setHint("Aantekeningen");
        notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); notes.setGravity(Gravity.TOP);
        notes.setMinLines(3); notes.setMaxLines(8); root.addView(notes);
        status = new TextView(this); status.setPadding(16, 4, 16, 4); status.setTextSize(13); root.addView(status);
        map = new WebView(this);
        map.getSettings().setBuiltInZoomControls(true); map.getSettings().setDisplayZoomControls(false);
        root.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Store.list returns the newest lesson first, so the latest lesson reopens at start, and
        // an empty store gets a fresh lesson.
        String[] ids = Store.list(this);
        try { open(ids.length > 0 ? ids[0] : Store.create(this)); } catch (Exception e) { status.setText(e.getMessage()); }
    }

    private Button button(LinearLayout row, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        // A width of 0 with weight 1 shares each row equally among its buttons.
        row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); b.setOnClickListener(v -> action.run());
        return b;
    }

    /** Shows a lecture with its notes, its mindmap and its last error. */
    private void open(String session) {
        id = session;
        try {
            JSONObject meta = Store.load(this, id);
            title.setText(meta.optString("title")); notes.setText(meta.optString("text"));
            File html = new File(Store.dir(this, id), "mindmap.html");
            // A lesson without mindmap.html gets a blank page, so the previous lesson's map does
            // not stay visible.
            if (html.exists()) map.loadDataWithBaseURL(null, Store.read(html), "text/html", "UTF-8", null); else map.loadUrl("about:blank");
            // The status shows a saved error first, then a ready map, and otherwise the number of
            // recorded parts.
            String error = meta.optString("error");
            status.setText(!error.isEmpty() ? error : html.exists() ? "Mindmap klaar. Knijp om te zoomen."
                    : Store.audio(this, id).length + " opnamedelen. Neem op of schrijf aantekeningen en maak dan de mindmap.");
        } catch (Exception e) { status.setText(e.getMessage()); }
    }

    private void save() {
        // While its run is busy, the run owns "text": the transcript must not be overwritten.
        if (id == null || id.equals(running)) return;
        String t = title.getText().toString(), n = notes.getText().toString();
        // Store.edit rereads meta.json under Store's lock, so keys a run wrote, such as "error",
        // survive this change.
        try { Store.edit(this, id, object -> object.put("title", t).put("text", n)); } catch (Exception e) { status.setText(e.getMessage()); }
    }

    private void newLesson() {
        // Any recording is finished and the current fields are stored before the screen switches
        // to another lesson.
        stopRecording(); save();
        try { open(Store.create(this)); } catch (Exception e) { status.setText(e.getMessage()); }
    }

    private void lessons() {
        String[] ids = Store.list(this), labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A lesson whose meta.json cannot be read still gets a label built from its id.
            try { labels[i] = Store.load(this, ids[i]).optString("title").trim(); } catch (Exception e) { labels[i] = ""; }
            // Ids are creation times.
            if (labels[i].isEmpty()) labels[i] = "Les zonder titel · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(Long.parseLong(ids[i])));
        }
        // ids and labels share indexes, so the clicked position picks the lesson to open.
        new AlertDialog.Builder(this).setTitle("Lessen").setItems(labels, (d, i) -> { stopRecording(); save(); open(ids[i]); }).show();
    }

    private void toggleRecording() {
        // A second press on the same button stops the current recording.
        if (recorder != null) { stopRecording(); return; }
        if (id.equals(running)) { status.setText("Wacht tot de verwerking klaar is."); return; }
        try {
            // LocalProcessing transcribes a lecture once, so a later part would never be heard.
            if (Store.load(this, id).has("transcribed")) { status.setText("Deze les is al uitgeschreven. Start een nieuwe les om verder op te nemen."); return; }
        } catch (Exception e) { status.setText(e.getMessage()); return; }
        // Without the permission, the request is made and this method runs again from
        // onRequestPermissionsResult with request code 1.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1); return; }
        // The buffer holds at least 32 000 bytes, one second at 16 000 two-byte samples, and each
        // read asks for that many bytes.
        int size = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 32_000);
        AudioRecord input = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (input.getState() != AudioRecord.STATE_INITIALIZED) { input.release(); status.setText("Microfoon niet beschikbaar."); return; }
        // The part number follows the existing count: with two parts the new file is deel-003.wav.
        // Zero padding keeps Store.audio's name sort in recording order up to 999 parts.
        File part = new File(Store.dir(this, id), String.format(Locale.ROOT, "deel-%03d.wav", Store.audio(this, id).length + 1));
        // The flag is set before the thread starts, so its loop does not end at once.
        input.startRecording(); recording = true;
        recorder = new Thread(() -> {
            try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                // Room for the header, which gets its sizes when the recording stops.
                out.write(new byte[44]);
                // Reads that return 0 or less write nothing, and the loop keeps polling until the
                // flag is cleared.
                byte[] buffer = new byte[size]; int read;
                while (recording) if ((read = input.read(buffer, 0, buffer.length)) > 0) out.write(buffer, 0, read);
                // The file length minus 44 is the PCM byte count: one second of audio gives 32 000
                // data bytes in a 32 044-byte file.
                out.seek(0); out.write(header(out.length() - 44));
            } catch (IOException e) { runOnUiThread(() -> status.setText("Opname kon niet worden bewaard.")); }
            finally { input.stop(); input.release(); }
        });
        recorder.start();
        record.setText("Stop opname"); status.setText("Opname loopt · " + part.getName());
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code != 1) return;
        // A granted microphone restarts the recording the user asked for.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) toggleRecording();
        else status.setText("Zonder toegang tot de microfoon kan er niet worden opgenomen.");
    }

    private void stopRecording() {
        if (recorder == null) return;
        recording = false;
        // join waits until the thread has written the header and released the microphone, so the
        // part count shown next, and any save or run after it, sees a finished file.
        try { recorder.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        recorder = null;
        record.setText("Opnemen"); status.setText(Store.audio(this, id).length + " opnamedelen bewaard.");
    }

    /** The 44-byte header of a 16 kHz mono 16-bit PCM WAV file, as WhisperEngine.transcribe reads it. */
    static byte[] header(long data) {
        // The RIFF size is 36 plus the data size, that is, the file length minus 8. The byte rate
        // is 32 000 (16 000 × 1 channel × 2 bytes), the block align is 2, and all sizes are
        // written as 32-bit ints.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + data)).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) data).array();
    }

    private void process() {
        // Only one run is allowed at a time, across all lessons.
        if (running != null) return;
        stopRecording(); save();
        // session pins the run to its lesson even if another lesson is opened. Progress and the
        // final reopen touch the screen only while that lesson is still shown.
        String session = running = id;
        make.setEnabled(false); status.setText("Verwerking starten…");
        // The cancel state is reset before the run starts, so an earlier press of Stoppen does not
        // end this run.
        WhisperEngine.resetCancellation();
        new Thread(() -> {
            try { LocalProcessing.run(this, session, detail -> runOnUiThread(() -> { if (session.equals(id)) status.setText(detail); })); }
            catch (Exception e) {
                // Without a network the model download only names the host it could not find.
                String message = e instanceof UnknownHostException ? "Geen internetverbinding: het gratis spraakmodel kon niet worden gedownload. Probeer later opnieuw."
                        : e.getMessage() == null ? e.toString() : e.getMessage();
                // A failure to store the error is ignored, so the run still reaches its ending
                // below.
                try { Store.edit(this, session, object -> object.put("error", message)); } catch (Exception ignored) { }
            }
            // Whatever the outcome, running is cleared and the button re-enabled on the UI thread,
            // and open then shows the saved text, map or error.
            runOnUiThread(() -> { running = null; make.setEnabled(true); if (session.equals(id)) open(session); });
        }).start();
    }

    /**
     * Pausing stores the typed title and notes.
     */
    @Override protected void onPause() { save(); super.onPause(); }
    /**
     * Stopping the recording first lets its thread release the microphone before the screen goes
     * away.
     */
    @Override protected void onDestroy() { stopRecording(); map.destroy(); super.onDestroy(); }
}
