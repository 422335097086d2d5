/*
 * Checks the rules the studio's jobs rest on by calling LocalMindmap.generate, MapHtml.validate,
 * render and wrap, and WhisperEngine.transcribe directly with inputs built here. message runs code
 * that has to fail and returns its exception text, so each rule is pinned down by its exact Dutch
 * message. map builds mindmaps of chosen sizes to probe MapHtml's limits, and wav writes WAV files
 * through MainActivity.header with a patched channel count. The temporary folder holds the empty
 * model file and the WAV files for one test.
 */
package be.lanmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the studio's jobs rest on: LocalMindmap (L1), MapHtml (L2), WhisperEngine.transcribe (L3). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The helper returns the message of the exception that the code under test has to throw.
     */
    static String message(ThrowingRunnable run) { return assertThrows(Exception.class, run::run).getMessage(); }
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void mindmapRefusesTextWithoutSpeechOrNotes() {
        // Blank text fails with one message; text that holds only part markers fails with another.
        assertEquals("Er is nog geen tekst voor een mindmap.", message(() -> LocalMindmap.generate("Les", " \n ")));
        assertEquals("Geen verstaanbare spraak gevonden. Controleer je opname of voeg aantekeningen toe.",
                message(() -> LocalMindmap.generate("Les", "[Deel 1]\n\n[Transcript]\n")));
    }

    @Test public void mindmapKeepsWholeSentencesUnderTheirKeywordsAndDropsMarkers() throws Exception {
        String[] sentences = {
            "Fotosynthese zet licht om in chemische energie.", "Chlorofyl vangt het licht voor de fotosynthese.",
            "Planten maken glucose tijdens de fotosynthese.", "Mitochondriën verbranden glucose tot energie.",
            "Mitochondriën hebben een eigen erfelijk materiaal.", "Ribosomen bouwen eiwitten uit aminozuren.",
            "Aminozuren worden door ribosomen aaneengeschakeld.", "Het celmembraan regelt het transport van stoffen.",
            "Transport door het celmembraan kost soms energie."};
        // The title is blank, so the default title is expected, and the sentences are split over
        // two parts with markers.
        JSONObject map = LocalMindmap.generate("  ", "[Deel 1]\n" + String.join(" ", Arrays.copyOf(sentences, 5)) + "\n\n[Deel 2]\n" + String.join(" ", Arrays.copyOfRange(sentences, 5, 9)));
        assertEquals("Mijn college", map.getString("title"));
        JSONArray branches = map.getJSONArray("branches");
        // Nine units allow three branches.
        assertEquals(3, branches.length());
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < branches.length(); i++) {
            JSONObject branch = branches.getJSONObject(i);
            JSONArray points = branch.getJSONArray("points");
            // Every branch holds between one and three points.
            assertTrue(points.length() >= 1 && points.length() <= 3);
            for (int j = 0; j < points.length(); j++) {
                assertTrue(points.getString(j), Arrays.asList(sentences).contains(points.getString(j)));
                // A point belongs under a branch whose title it contains, ignoring case.
                assertTrue(points.getString(j).toLowerCase().contains(branch.getString("title").toLowerCase()));
                // No sentence may appear under two branches.
                assertTrue("een zin hoort bij één tak", seen.add(points.getString(j)));
            }
        }
    }

    /** Every point of a mindmap, branch by branch. */
    static List<String> points(JSONObject map) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray branches = map.getJSONArray("branches");
        for (int i = 0; i < branches.length(); i++) {
            JSONArray points = branches.getJSONObject(i).getJSONArray("points");
            for (int j = 0; j < points.length(); j++) out.add(points.getString(j));
        }
        return out;
    }

    @Test public void mindmapCutsLongSentencesAndFallsBackOnShortFragments() throws Exception {
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 1300) longText.append("Celbiologie beschrijft onderdelen ").append(longText.length()).append(' ');
        List<String> points = points(LocalMindmap.generate("Les", longText.toString().trim()));
        assertFalse(points.isEmpty());
        // Every point stays within 550 characters and is trimmed.
        for (String p : points) assertTrue(p.length() <= 550 && !p.startsWith(" ") && !p.endsWith(" "));
        // Every fragment is 15 characters or fewer, so the whole text becomes one point.
        JSONArray fallback = LocalMindmap.generate("Les", "[Deel 1]\nKorte cellen.\nVeel cellen.").getJSONArray("branches");
        // The fallback keeps the line break between the two fragments.
        assertEquals("Korte cellen.\nVeel cellen.", fallback.getJSONObject(0).getJSONArray("points").getString(0));
        // Many short note lines together pass the 1200-character limit of a point: the fallback is cut too.
        List<String> notes = points(LocalMindmap.generate("Les", "Celkern, DNA.\n".repeat(100)));
        // The first cut piece starts with whole lines joined by their line breaks.
        assertTrue(notes.get(0).startsWith("Celkern, DNA.\nCelkern"));
        for (String p : notes) assertTrue(p.length() <= 550);
    }

    static JSONObject map(String title, int branches, int points, int pointLength) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < branches; i++) {
            JSONArray p = new JSONArray();
            for (int j = 0; j < points; j++) p.put("x".repeat(pointLength));
            list.put(new JSONObject().put("title", "Tak " + i).put("points", p));
        }
        return new JSONObject().put("title", title).put("branches", list);
    }

    @Test public void mapHtmlChecksItsSizeLimits() throws Exception {
        // This is the largest mindmap accepted: a 300-character title and 20 branches of 12 points
        // of 1200 characters each.
        MapHtml.validate(map("t".repeat(300), 20, 12, 1200));
        // Each of the next checks goes one past a single limit.
        assertEquals("Mindmaptitel te lang", message(() -> MapHtml.validate(map("t".repeat(301), 1, 1, 1))));
        assertEquals("Ongeldige mindmapstructuur", message(() -> MapHtml.validate(map("Les", 0, 1, 1))));
        assertEquals("Ongeldige mindmapstructuur", message(() -> MapHtml.validate(map("Les", 21, 1, 1))));
        assertEquals("Mindmaptak te groot", message(() -> MapHtml.validate(map("Les", 1, 13, 1))));
        // Point length is checked by render; this case does not go through validate.
        assertEquals("Mindmappunt te lang", message(() -> MapHtml.render(map("Les", 1, 1, 1201))));
    }

    @Test public void mapHtmlEscapesAllTextAndWrapsLongWords() throws Exception {
        JSONObject map = new JSONObject().put("title", "<script>alert('x')</script>").put("branches", new JSONArray()
                .put(new JSONObject().put("title", "A & B").put("points", new JSONArray().put("\"citaat\" <b>vet</b>"))));
        String html = MapHtml.render(map);
        // Neither the script tag nor the bold tag survives as markup.
        assertFalse(html.contains("<script>") || html.contains("<b>"));
        assertTrue(html.contains("<title>&lt;script&gt;alert(&#39;x&#39;)&lt;/script&gt;</title>"));
        assertTrue(html.contains(">A &amp; B</tspan>"));
        // Double quotes and angle brackets in a point are escaped as entities.
        assertTrue(html.contains(">&quot;citaat&quot; &lt;b&gt;vet&lt;/b&gt;</tspan>"));
        assertTrue(html.contains("<svg ") && html.contains("</svg></html>"));
        // With width 3, a word longer than the width is split into pieces of 3, and "ij" stays on
        // a line of its own.
        assertEquals(Arrays.asList("abc", "def", "gh", "ij"), MapHtml.wrap("abcdefgh ij", 3));
    }

    static File wav(File file, int channels, short[] samples) throws Exception {
        // The data size is two bytes per sample.
        byte[] header = MainActivity.header(samples.length * 2L);
        // Byte 22 is the low byte of the channel count in the header.
        header[22] = (byte) channels;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            // Each sample is written low byte first, as in a real part.
            for (short s : samples) { out.write(s & 255); out.write(s >> 8 & 255); }
        }
        return file;
    }

    @Test public void transcribeReadsOnlyOwnMonoWavAndSkipsSilentChunks() throws Exception {
        File model = folder.newFile("model.bin");
        try (WhisperEngine engine = new WhisperEngine(model)) {
            // The audio is 70 seconds long at 16 000 samples per second.
            short[] audio = new short[16_000 * 70];
            // Chunk 1 (0-30 s) is silent, chunk 2 (30-60 s) is loud, the last 10 s are silent.
            for (int i = 16_000 * 30; i < 16_000 * 60; i++) audio[i] = (short) (i % 64 < 32 ? 8_000 : -8_000);
            List<String> progress = new ArrayList<>();
            // The model is an empty file here.
            String text = engine.transcribe(wav(folder.newFile("deel.wav"), 1, audio), "", progress::add);
            // Only the loud chunk reaches the decoder.
            assertEquals("Fragment van 30,0 seconden opgenomen met gemiddeld geluidsniveau 24 procent.", text);
            // Progress is reported at the start of every 30-second chunk, silent ones included.
            assertEquals(Arrays.asList("Spraak herkennen op je gsm · 0 / 70 seconden", "Spraak herkennen op je gsm · 30 / 70 seconden", "Spraak herkennen op je gsm · 60 / 70 seconden"), progress);
            // A file whose header says two channels is refused.
            assertEquals("Alleen de eigen mono-WAV-opnames worden ondersteund", message(() -> engine.transcribe(wav(folder.newFile("stereo.wav"), 2, new short[100]), "", p -> { })));
            File broken = folder.newFile("kort.wav");
            // Twenty bytes are fewer than the 44-byte header.
            try (FileOutputStream out = new FileOutputStream(broken)) { out.write(new byte[20]); }
            assertEquals("Opnamedeel is beschadigd", message(() -> engine.transcribe(broken, "", p -> { })));
        }
        // A model file that does not exist fails already in the constructor.
        assertEquals("Spraakmodel kon niet laden. Mogelijk heeft deze gsm te weinig werkgeheugen.", message(() -> new WhisperEngine(new File(folder.getRoot(), "ontbreekt.bin"))));
    }
}
