package be.lanmerio.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Lessen op de gsm: per les een map met meta.json, de opnamedelen en wat de verwerking maakt. */
public final class Store {
    public interface Edit { void apply(JSONObject object) throws Exception; }

    private static File root(Context context) { return new File(context.getFilesDir(), "sessions"); }
    public static File dir(Context context, String id) { return new File(root(context), id); }

    public static String create(Context context) throws Exception {
        // Ids are creation times, so sorting the names sorts the lessons by age.
        long time = System.currentTimeMillis();
        while (dir(context, Long.toString(time)).exists()) time++;
        File dir = dir(context, Long.toString(time));
        if (!dir.mkdirs()) throw new IOException("Les kon niet worden aangemaakt");
        write(new File(dir, "meta.json"), new JSONObject().put("title", "").put("text", "").put("error", "").toString());
        return dir.getName();
    }

    /** Newest first. */
    public static String[] list(Context context) {
        String[] ids = root(context).list();
        if (ids == null) return new String[0];
        Arrays.sort(ids, (a, b) -> b.compareTo(a));
        return ids;
    }

    // Load and edit share the class lock, so the processing thread and the screen never read a
    // half-written meta.json or lose each other's change.
    public static synchronized JSONObject load(Context context, String id) throws Exception {
        try { return new JSONObject(read(new File(dir(context, id), "meta.json"))); }
        catch (FileNotFoundException e) { throw new IOException("Deze les bestaat niet meer."); }
    }

    public static synchronized void edit(Context context, String id, Edit edit) throws Exception {
        JSONObject object = load(context, id);
        edit.apply(object);
        write(new File(dir(context, id), "meta.json"), object.toString());
    }

    /** The WAV parts in recording order; their cached texts (NAME.wav.txt) are left out. */
    public static File[] audio(Context context, String id) {
        File[] files = dir(context, id).listFiles((d, name) -> name.endsWith(".wav"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    public static String read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
    public static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
    }
}
