/*
 * Drives MainActivity end to end under Robolectric: it opens the studio from WebsiteActivity's
 * button and compares the files Store leaves with what the screen shows. The helpers fill the two
 * text fields, feed the shadow microphone one second of square wave, set up the model state a
 * finished check leaves, and wait on the Mindmap maken button, which stays disabled while a run is
 * busy. The tests cover notes turned into a mindmap and reopened from the lesson list, the WAV
 * header of a recorded part, transcription with cached per-part text, a stopped run that resumes,
 * a failed model download, an empty lesson and an unknown lesson id.
 */
package be.lanmerio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first test checks that each branch title it gets back appears somewhere in these three
     * lines.
     */
    static final String NOTES = "De cel is de kleinste eenheid van het leven. Mitochondriën leveren energie aan de cel.\n"
            + "De celkern bewaart het erfelijk materiaal van de cel. Ribosomen bouwen eiwitten volgens het erfelijk materiaal.\n"
            + "Het celmembraan regelt het transport van stoffen. Chloroplasten zorgen voor fotosynthese in plantencellen.";

    /** Opened the way WebsiteActivity's button opens it. */
    static MainActivity studio() {
        Activity site = WebsiteActivityTest.launch().setup().get();
        Screen.button(site, "Opnameatelier").performClick();
        // The studio is built from the intent that the website's click started.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(site).getNextStartedActivity()).setup().get();
    }
    /**
     * The fields are in view order: the title comes first and the notes second.
     */
    static List<EditText> fields(Activity a) { return Screen.views(a.getWindow().getDecorView(), EditText.class); }
    /**
     * Store.list sorts newest first, so this is the most recent lesson.
     */
    static String session(Context context) { return Store.list(context)[0]; }
    /**
     * This is the last HTML that MainActivity.open loaded into the WebView.
     */
    static String html(Activity a) { return shadowOf(Screen.first(a, WebView.class)).getLastLoadDataWithBaseURL().data; }

    /** Runs "Mindmap maken"; await waits until the run hands its result back to the screen. */
    static void make(Activity a) throws Exception { Screen.button(a, "Mindmap maken").performClick(); await(a); }
    static void await(Activity a) throws Exception {
        Button make = Screen.button(a, "Mindmap maken");
        // The loop polls every 5 ms and idles the main looper so that posted runOnUiThread tasks
        // run. Without idling, the run's final task would never re-enable the button. After 30
        // seconds the test fails.
        for (long end = System.currentTimeMillis() + 30_000; !make.isEnabled(); Thread.sleep(5)) {
            assertTrue("verwerking duurt te lang", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records one part from a microphone that gives a second of a loud square wave. */
    static void record(Activity a) throws Exception {
        // Written by the recording thread and polled here, so it must be seen across threads.
        AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The & ~1 keeps every read to whole 16-bit samples, and the min caps the total at
                // 32 000 bytes, one second at 16 kHz. Later reads return 0, which the recorder
                // loop skips.
                int n = Math.min(size, 32_000 - given.get()) & ~1;
                // Samples switch between +12 000 and -12 000 every 16 samples, which makes a 500
                // Hz square wave, and each sample is stored low byte first.
                for (int i = 0; i < n; i += 2) { short v = (short) ((given.get() + i) % 64 < 32 ? 12_000 : -12_000); buffer[offset + i] = (byte) v; buffer[offset + i + 1] = (byte) (v >> 8); }
                given.addAndGet(n);
                return n;
            }
        });
        // With the permission granted first, the click starts recording at once instead of asking.
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screen.button(a, "Opnemen").performClick();
        while (given.get() < 32_000) Thread.sleep(5);
        // Recording stops only after the whole second has been given, so the part holds exactly 32
        // 000 data bytes.
        Screen.button(a, "Stop opname").performClick();
    }

    /** The state that a finished, checked download of the speech model leaves. */
    static void modelReady(Context context) throws Exception {
        // The model file only gets a length; no content is written.
        try (RandomAccessFile model = new RandomAccessFile(new File(context.getFilesDir(), "ggml-base.bin"), "rw")) { model.setLength(147951465L); }
        context.getSharedPreferences("model", Context.MODE_PRIVATE).edit().putBoolean("verified-60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe", true).commit();
    }

    /**
     * This test makes a mindmap from notes, then reopens the lesson from the list.
     */
    @Test public void notesBecomeAMindmapOnScreenAndAnEarlierLectureReopens() throws Exception {
        MainActivity a = studio();
        fields(a).get(0).setText("Celbiologie");
        fields(a).get(1).setText(NOTES);
        make(a);
        String id = session(a);
        JSONArray branches = new JSONObject(Store.read(new File(Store.dir(a, id), "mindmap.json"))).getJSONArray("branches");
        // The three-line notes must give at least two branches.
        assertTrue(branches.length() >= 2);
        for (int i = 0; i < branches.length(); i++) {
            String title = branches.getJSONObject(i).getString("title");
            assertTrue(title, NOTES.toLowerCase().contains(title.toLowerCase()));
            // Each branch title must also appear as SVG text in the HTML on screen.
            assertTrue(html(a).contains(">" + title + "</tspan>"));
        }
        assertTrue(html(a).contains("<title>Celbiologie</title>"));
        assertEquals("Mindmap klaar. Knijp om te zoomen.", Screen.status(a));
        // The new lesson starts with empty notes.
        Screen.button(a, "Nieuwe les").performClick();
        assertEquals("", fields(a).get(1).getText().toString());
        Screen.button(a, "Lessen").performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list is newest first, so index 0 is the new untitled lesson and index 1 is the
        // earlier one.
        assertEquals("Celbiologie", list.getItems()[1].toString());
        list.clickOnItem(1);
        assertEquals(NOTES, fields(a).get(1).getText().toString());
        assertTrue(html(a).contains("<title>Celbiologie</title>"));
    }

    @Test public void recordingAsksForTheMicrophoneAndWritesAMonoWavPart() throws Exception {
        MainActivity a = studio();
        // Without the permission, the first click only asks for the microphone.
        Screen.button(a, "Opnemen").performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        record(a);
        File[] parts = Store.audio(a, session(a));
        assertEquals(1, parts.length);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(parts[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file holds the 44-byte header plus one second of 16-bit mono samples.
        assertEquals(44 + 32_000, wav.capacity());
        // The RIFF size field equals the file length minus 8.
        assertEquals("RIFF", new String(wav.array(), 0, 4)); assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // These offsets hold the format (1, PCM), the channel count, the sample rate and the bits
        // per sample.
        assertEquals(1, wav.getShort(20)); assertEquals(1, wav.getShort(22)); assertEquals(16000, wav.getInt(24)); assertEquals(16, wav.getShort(34));
        assertEquals(32_000, wav.getInt(40));
        // After stopping, the button's label is back to Opnemen.
        assertEquals("Opnemen", Screen.button(a, "Opnemen").getText().toString());
    }

    @Test public void aRecordedPartIsTranscribedWithTheCheckedModelAndMapped() throws Exception {
        MainActivity a = studio();
        modelReady(a);
        fields(a).get(0).setText("Hoorcollege");
        record(a);
        make(a);
        JSONObject meta = Store.load(a, session(a));
        assertEquals("", meta.getString("error"));
        // The saved text starts with the part marker and then the engine's text for that part.
        assertTrue(meta.getString("text").startsWith("[Deel 1]\nFragment van 1"));
        assertEquals(meta.getString("text"), fields(a).get(1).getText().toString());
        // Each transcribed part leaves its text next to the WAV file as NAME.wav.txt.
        assertTrue(new File(Store.dir(a, session(a)), "deel-001.wav.txt").exists());
        assertTrue(html(a).contains("<title>Hoorcollege</title>"));
        // A transcribed lecture takes no new part.
        Screen.button(a, "Opnemen").performClick();
        assertTrue(Screen.status(a).startsWith("Deze les is al uitgeschreven."));
        // The refused click made no new part.
        assertEquals(1, Store.audio(a, session(a)).length);
    }

    @Test public void stoppingSavesTheMessageKeepsTheCachedPartAndTheNextRunResumes() throws Exception {
        MainActivity a = studio();
        modelReady(a);
        // Two parts are recorded, so the run has a second part still to transcribe.
        record(a); record(a);
        String id = session(a);
        // What a run stopped during the second part leaves: the first part's text.
        Store.write(new File(Store.dir(a, id), "deel-001.wav.txt"), "Eerder uitgeschreven uitleg over mitochondriën en hun energie.");
        // Store's lock holds the run at its start until "Stoppen" has been pressed.
        synchronized (Store.class) { Screen.button(a, "Mindmap maken").performClick(); Screen.button(a, "Stoppen").performClick(); }
        // The stopped run still ends through the UI thread, which re-enables the button.
        await(a);
        String stopped = "Verwerking gestopt. Opname en afgewerkte tekstonderdelen blijven bewaard.";
        assertEquals(stopped, Store.load(a, id).getString("error"));
        assertEquals(stopped, Screen.status(a));
        assertTrue(new File(Store.dir(a, id), "deel-001.wav.txt").exists());
        // The first part's cached text is kept and the second part has none.
        assertFalse(new File(Store.dir(a, id), "deel-002.wav.txt").exists());
        make(a);
        String text = Store.load(a, id).getString("text");
        // The next run reuses the cached text for part 1 and transcribes only part 2.
        assertTrue(text, text.startsWith("[Deel 1]\nEerder uitgeschreven uitleg over mitochondriën en hun energie.\n\n[Deel 2]\nFragment van 1"));
        assertEquals("", Store.load(a, id).getString("error"));
    }

    @Test public void withoutNetworkTheModelDownloadFailsAndItsErrorIsSavedAndShown() throws Exception {
        MainActivity a = studio();
        // Without modelReady, the run has to fetch the model first.
        record(a);
        make(a);
        String error = "Geen internetverbinding: het gratis spraakmodel kon niet worden gedownload. Probeer later opnieuw.";
        assertEquals(error, Store.load(a, session(a)).getString("error"));
        assertEquals(error, Screen.status(a));
        assertFalse(new File(a.getFilesDir(), "ggml-base.bin").exists());
        // Neither the model nor its partial download is left behind.
        assertFalse(new File(a.getFilesDir(), "ggml-base.bin.download").exists());
        assertFalse(new File(Store.dir(a, session(a)), "mindmap.html").exists());
    }

    @Test public void withoutNotesOrAudioTheRunSavesAndShowsThatThereIsNoText() throws Exception {
        MainActivity a = studio();
        // A lesson with no notes and no audio is run as it is.
        make(a);
        assertEquals("Er is nog geen tekst voor een mindmap.", Store.load(a, session(a)).getString("error"));
        assertEquals("Er is nog geen tekst voor een mindmap.", Screen.status(a));
    }

    @Test public void aLectureThatIsGoneIsRefused() {
        // The id 123 has no folder, so the missing meta.json becomes Store's own message.
        Exception e = org.junit.Assert.assertThrows(Exception.class, () -> Store.load(studio(), "123"));
        assertEquals("Deze les bestaat niet meer.", e.getMessage());
    }
}
