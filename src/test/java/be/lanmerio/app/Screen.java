/*
 * Collects views of a given type by walking a view tree depth-first, parent before children, and
 * builds test lookups on that walk. The lookups are the topmost match under the window's decor
 * view, a button matched by its exact text, and the status text. When nothing matches, the button
 * and status lookups throw AssertionError, and the first-match lookup fails on the empty list.
 */
package be.lanmerio.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds the views that the activities build in code. */
final class Screen {
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        // isInstance also matches subclasses, so asking for TextView also returns buttons, which
        // extend it.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return out;
    }
    static <T extends View> T first(Activity activity, Class<T> type) { return views(activity.getWindow().getDecorView(), type).get(0); }
    static Button button(Activity activity, String text) {
        for (Button b : views(activity.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("Geen knop " + text);
    }
    /** The status line: the only plain TextView that the activities add. */
    static String status(Activity activity) {
        // The search covers only the content view, and the exact class test skips subclasses such
        // as Button.
        for (TextView t : views(activity.findViewById(android.R.id.content), TextView.class))
            if (t.getClass() == TextView.class) return t.getText().toString();
        throw new AssertionError("Geen statusregel");
    }
}
