/*
 * Turns a stored session into a mindmap. If the session is not yet transcribed, each audio file is
 * transcribed or read from its cached .txt, and the parts are joined under [Deel n] markers. The
 * transcript is saved into the session text before the mindmap is built. The mindmap is then
 * generated from the reloaded text, written as JSON and HTML, and the session is marked processed.
 */
package be.lanmerio.app;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

public final class LocalProcessing {
    public static void run(Context context, String id, WhisperEngine.Progress progress) throws Exception {
        JSONObject meta = Store.load(context, id);
        File sessionDir = Store.dir(context, id);
        File[] audioFiles = Store.audio(context, id);
        if (!meta.has("transcribed") && audioFiles.length > 0) {
            boolean needsModel = false;
            // The speech model is loaded only if at least one audio file lacks its cached
            // transcript.
            for (File source : audioFiles) if (!new File(sessionDir, source.getName() + ".txt").exists()) needsModel = true;
            WhisperEngine engine = null;
            try {
                if (needsModel) { File model = WhisperEngine.ensureModel(context, progress); progress.report("Spraakmodel laden…"); WhisperEngine.check(); engine = new WhisperEngine(model); }
                StringBuilder transcript = new StringBuilder();
                String prompt = meta.optString("title");
                for (int i = 0; i < audioFiles.length; i++) {
                    WhisperEngine.check();
                    int number = i + 1;
                    File cachedText = new File(sessionDir, audioFiles[i].getName() + ".txt");
                    String part;
                    if (cachedText.exists()) part = Store.read(cachedText);
                    else {
                        part = engine.transcribe(audioFiles[i], prompt, message -> progress.report("Deel " + number + "/" + audioFiles.length + " · " + message));
                        Store.write(cachedText, part);
                    }
                    transcript.append("[Deel ").append(number).append("]\n").append(part).append("\n\n");
                    // Each later part is prompted with the last 300 characters of the previous
                    // part, and the first part with the session title.
                    prompt = part.substring(Math.max(0, part.length() - 300));
                }
                String result = transcript.toString().trim();
                Store.edit(context, id, object -> {
                    String notes = object.optString("text");
                    // Existing notes are kept, and the transcript follows a [Transcript] line that
                    // LocalMindmap strips. Setting "transcribed" makes later runs skip this block.
                    object.put("text", notes.trim().isEmpty() ? result : notes + "\n\n[Transcript]\n" + result)
                        .put("transcribed", System.currentTimeMillis());
                });
            } finally { if (engine != null) engine.close(); }
        }
        WhisperEngine.check();
        // Reloaded because the edit above changed the stored text that the local meta still lacks.
        meta = Store.load(context, id);
        progress.report("Mindmap automatisch ordenen…");
        JSONObject mindmap = LocalMindmap.generate(meta.optString("title"), meta.optString("text"));
        Store.write(new File(sessionDir, "mindmap.json"), mindmap.toString(2));
        Store.write(new File(sessionDir, "mindmap.html"), MapHtml.render(mindmap));
        Store.edit(context, id, object -> object.put("processed", System.currentTimeMillis()).put("error", ""));
    }
}
