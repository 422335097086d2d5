/*
 * Checks a mindmap JSON against size limits and renders it as an HTML page with an inline SVG. The
 * centre box holds the title, and branch boxes are stacked down the right side, each joined to the
 * centre by a coloured curve. Box heights come from greedy word wrapping, so layout and drawing
 * must use the same wrap widths and 23-pixel line step.
 */
package be.lanmerio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapHtml {
    static final String[] COLORS = {"#245f73", "#7954a2", "#23756a", "#9a622f", "#4c68a2", "#9a4976"};

    /**
     * Limits: title up to 300 characters, 1 to 20 branches, branch title up to 250 characters, at
     * most 12 points of up to 1200 characters each.
     */
    public static void validate(JSONObject data) throws Exception {
        if (data.getString("title").length() > 300) throw new Exception("Mindmaptitel te lang");
        JSONArray branches = data.getJSONArray("branches");
        if (branches.length() < 1 || branches.length() > 20) throw new Exception("Ongeldige mindmapstructuur");
        for (int i = 0; i < branches.length(); i++) {
            JSONObject branch = branches.getJSONObject(i);
            if (branch.getString("title").length() > 250 || branch.getJSONArray("points").length() > 12) throw new Exception("Mindmaptak te groot");
            JSONArray points = branch.getJSONArray("points");
            for (int j = 0; j < points.length(); j++) if (points.getString(j).length() > 1200) throw new Exception("Mindmappunt te lang");
        }
    }

    static String esc(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Greedy wrapping after collapsing whitespace, with words longer than maximum cut into chunks.
     * Example: wrap("abcdefgh ij", 5) gives "abcde", "fgh", "ij". Empty text gives an empty list.
     */
    static ArrayList<String> wrap(String text, int maximum) {
        ArrayList<String> out = new ArrayList<>();
        String current = "";
        for (String word : text.replaceAll("\\s+", " ").split(" ")) {
            while (word.length() > maximum) {
                if (!current.isEmpty()) { out.add(current); current = ""; }
                out.add(word.substring(0, maximum));
                word = word.substring(maximum);
            }
            if ((current + " " + word).trim().length() > maximum && !current.isEmpty()) { out.add(current); current = ""; }
            current = (current + " " + word).trim();
        }
        if (!current.isEmpty()) out.add(current);
        return out;
    }

    private static String label(List<String> lines, int x, int y, String color, int size, boolean strong) {
        StringBuilder out = new StringBuilder("<text fill=\"" + color + "\" font-size=\"" + size + "\"" + (strong ? " font-weight=\"700\"" : "") + ">");
        for (int i = 0; i < lines.size(); i++) out.append("<tspan x=\"").append(x).append("\" y=\"").append(y + i * 23).append("\">").append(esc(lines.get(i))).append("</tspan>");
        return out.append("</text>").toString();
    }

    public static String render(JSONObject data) throws Exception {
        validate(data);
        JSONArray branches = data.getJSONArray("branches");
        int[] tops = new int[branches.length()], heights = new int[branches.length()];
        int top = 40;
        for (int i = 0; i < branches.length(); i++) {
            JSONObject branch = branches.getJSONObject(i);
            // Box height is 50 plus 23 per title line plus, for each point, 23 per line and 12.
            // Example: a one-line title with points of one and two lines gives 50+23+35+58 = 166.
            int height = 50 + wrap(branch.getString("title"), 47).size() * 23;
            JSONArray points = branch.getJSONArray("points");
            for (int j = 0; j < points.length(); j++) height += wrap(points.getString(j), 52).size() * 23 + 12;
            tops[i] = top; heights[i] = height; top += height + 28;
        }
        // The height grows with the stacked boxes, including the last 28-pixel gap, but never
        // drops below 360, and the centre box sits at half of it.
        int width = 1080, height = Math.max(360, top + 20), centre = height / 2;
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + width + " " + height + "\" width=\"" + width + "\" height=\"" + height + "\" role=\"img\" aria-label=\"Mindmap\" style=\"font-family:system-ui,sans-serif\">");
        svg.append("<rect width=\"").append(width).append("\" height=\"").append(height).append("\" fill=\"#f3f6f5\"/>");
        ArrayList<String> centreLines = wrap(data.getString("title"), 24);
        int centreHeight = Math.max(100, 38 + centreLines.size() * 24);
        // Curves run from the centre box's right edge at x 325 to the vertical middle of each
        // branch box at x 430, with colours repeating after six branches.
        for (int i = 0; i < branches.length(); i++) svg.append("<path d=\"M 325 ").append(centre).append(" C 380 ").append(centre).append(" 365 ").append(tops[i] + heights[i] / 2).append(" 430 ").append(tops[i] + heights[i] / 2).append("\" fill=\"none\" stroke=\"").append(COLORS[i % COLORS.length]).append("\" stroke-width=\"3\"/>");
        // The label's first baseline is raised by half the extra lines, so the title stays
        // vertically centred in its box.
        svg.append("<rect x=\"35\" y=\"").append(centre - centreHeight / 2).append("\" width=\"290\" height=\"").append(centreHeight).append("\" rx=\"18\" fill=\"#245f73\"/>").append(label(centreLines, 54, centre - (centreLines.size() - 1) * 23 / 2, "white", 20, true));
        for (int i = 0; i < branches.length(); i++) {
            JSONObject branch = branches.getJSONObject(i);
            String color = COLORS[i % COLORS.length];
            svg.append("<rect x=\"430\" y=\"").append(tops[i]).append("\" width=\"605\" height=\"").append(heights[i]).append("\" rx=\"16\" fill=\"white\" stroke=\"").append(color).append("\" stroke-width=\"2\"/>");
            ArrayList<String> titleLines = wrap(branch.getString("title"), 47);
            // Baselines must follow the same steps as the height computation above, or text would
            // overflow its box.
            int y = tops[i] + 34;
            svg.append(label(titleLines, 451, y, color, 20, true));
            y += titleLines.size() * 23 + 13;
            JSONArray points = branch.getJSONArray("points");
            for (int j = 0; j < points.length(); j++) {
                ArrayList<String> lines = wrap(points.getString(j), 52);
                // The bullet sits 5 pixels above the first baseline of its point.
                svg.append("<circle cx=\"453\" cy=\"").append(y - 5).append("\" r=\"3\" fill=\"").append(color).append("\"/>");
                svg.append(label(lines, 465, y, "#23384d", 17, false));
                y += lines.size() * 23 + 12;
            }
        }
        svg.append("</svg>");
        return "<!doctype html><html lang=\"nl\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=0.5, maximum-scale=5\"><title>" + esc(data.getString("title")) + "</title><style>body{margin:0;background:#f3f6f5;color:#23384d;font:16px system-ui}header{padding:16px 24px}svg{display:block}@media print{svg{width:100%;height:auto}header{display:none}}</style><header><strong>" + esc(data.getString("title")) + "</strong><p>Mindmap uit je collegeaantekeningen · controleer de inhoud met de opname. Knijp om te zoomen.</p></header>" + svg + "</html>";
    }
}
