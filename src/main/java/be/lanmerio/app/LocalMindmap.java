/*
 * Builds a mindmap JSON from lecture text without a network, grouping the text's own sentences
 * under key words. generate splits the text into units, links non-stop words that occur close
 * together, and ranks them with 30 rounds of weighted PageRank. The best-ranked words become
 * branch titles, each taking up to three units not yet used. The result passes MapHtml.validate
 * before it is returned.
 */
package be.lanmerio.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deterministische lokale extractie die oorspronkelijke zinnen ordent. */
public final class LocalMindmap {
    private static final Set<String> STOP = new HashSet<>(Arrays.asList("aan achter alle alleen alles als altijd andere anders beide ben bent bij binnen boven buiten daar daarom dat de deze die dit doen door dus een eens eigen eigenlijk elk elke en er even gaan gaat geen gegeven geweest goed hebben heeft heel het hier hoe hun iets in ja je jullie kan kunnen kun langs maar me meer men met mijn moet moeten na naar niet nog nu of om onder onze ons ook op over per reeds sinds soms te tegen toch toen tot tussen uit uw vaak van veel voor waar waarom was wat we weer wel welke werd worden wordt ze zeker zelf zich zijn zo zonder zowel bijvoorbeeld verschillende bepaalde bespreken besproken zeggen zegt gezegd eigenlijk beetje namelijk natuurlijk gewoon misschien mensen aantal uiteindelijk eerst nieuwe zoals dan want zeer echt onze jullie iedereen vervolgens hierdoor hiermee daarbij waarbij omdat terwijl echter tijdens volgens betreffende wanneer altijd maken maakt gemaakt laten laat kijken ziet zien weten weet weetwel hebben hadden hebben eens zou zullen zulke zullen willen willen mogelijk mogen mogen".split("\\s+")));
    /**
     * A letter followed by at least three letters or hyphens, so only words of four or more
     * characters count.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}][\\p{L}-]{3,}");

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(s.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String w = m.group();
            if (!STOP.contains(w)) out.add(w);
        }
        return out;
    }

    public static JSONObject generate(String title, String input) throws Exception {
        if (input.trim().isEmpty()) throw new Exception("Er is nog geen tekst voor een mindmap.");
        List<String> units = new ArrayList<>();
        // Splits after sentence punctuation plus whitespace, or at runs of newlines, so a line
        // without end punctuation stays one unit.
        for (String part : input.split("(?<=[.!?;])\\s+|\\n+")) {
            String p = part.trim();
            // Drops the [Deel n] markers that LocalProcessing writes and every fragment of 15
            // characters or fewer, which also removes a bare [Transcript] line.
            if (p.matches("\\[Deel \\d+\\]") || p.length() <= 15) continue;
            // Fragments over 550 characters are cut into pieces. Example: a 700-character fragment
            // whose last space at or before index 500 sits at 480 yields a 480-character unit and
            // a 219-character rest.
            while (p.length() > 550) {
                int c = 500;
                int space = p.lastIndexOf(' ', c);
                // A space before index 100, or none at all, is ignored, and the cut then falls
                // mid-word at 500.
                if (space >= 100) c = space;
                units.add(p.substring(0, c));
                p = p.substring(c).trim();
            }
            if (!p.isEmpty()) units.add(p);
        }
        if (units.isEmpty()) {
            // Used only when every fragment was too short. Marker lines are removed and the
            // remaining text becomes one unit, cut like a long fragment (at the last space or
            // newline at or before index 500) so that no point passes MapHtml's 1200 characters.
            String fallback = input.replaceAll("(?m)^\\[(?:Deel \\d+|Transcript)\\]\\s*$", "").trim();
            if (fallback.isEmpty()) throw new Exception("Geen verstaanbare spraak gevonden. Controleer je opname of voeg aantekeningen toe.");
            while (fallback.length() > 550) {
                int c = Math.max(fallback.lastIndexOf(' ', 500), fallback.lastIndexOf('\n', 500));
                if (c < 100) c = 500;
                units.add(fallback.substring(0, c));
                fallback = fallback.substring(c).trim();
            }
            units.add(fallback);
        }
        Map<String, Integer> freq = new HashMap<>();
        for (String u : units) for (String w : words(u)) freq.put(w, freq.getOrDefault(w, 0) + 1);
        List<String> vocab = new ArrayList<>(freq.keySet());
        // Most frequent first, with ties broken alphabetically, so the 250-word cap keeps the same
        // words on every run.
        vocab.sort((a, b) -> { int c = Integer.compare(freq.get(b), freq.get(a)); return c == 0 ? a.compareTo(b) : c; });
        if (vocab.size() > 250) vocab = new ArrayList<>(vocab.subList(0, 250));
        Set<String> valid = new HashSet<>(vocab);
        // Undirected co-occurrence graph: each pair of different vocabulary words within four
        // positions in one unit adds 1 to the edge in both directions.
        Map<String, Map<String, Double>> graph = new HashMap<>();
        for (String w : vocab) graph.put(w, new HashMap<>());
        List<Set<String>> unitWords = new ArrayList<>();
        for (String u : units) {
            List<String> ws = words(u);
            unitWords.add(new HashSet<>(ws));
            for (int i = 0; i < ws.size(); i++) {
                // Both words must be in the vocabulary, because graph has entries only for those
                // words.
                if (!valid.contains(ws.get(i))) continue;
                for (int j = i + 1; j < Math.min(ws.size(), i + 5); j++) {
                    String a = ws.get(i), b = ws.get(j);
                    if (!a.equals(b) && valid.contains(b)) {
                        graph.get(a).put(b, graph.get(a).getOrDefault(b, 0.0) + 1.0);
                        graph.get(b).put(a, graph.get(b).getOrDefault(a, 0.0) + 1.0);
                    }
                }
            }
        }
        Map<String, Double> rank = new HashMap<>(), outgoing = new HashMap<>();
        for (String w : vocab) { rank.put(w, 1.0); double sum = 0; for (double v : graph.get(w).values()) sum += v; outgoing.put(w, sum); }
        // Each round gives a word 0.15, plus 0.85 times each neighbour's rank times the edge
        // weight divided by that neighbour's total weight. A word with no edges ends at 0.15.
        for (int iter = 0; iter < 30; iter++) {
            Map<String, Double> next = new HashMap<>();
            for (String w : vocab) {
                double value = .15;
                for (Map.Entry<String, Double> e : graph.get(w).entrySet()) if (outgoing.get(e.getKey()) > 0) value += .85 * rank.get(e.getKey()) * e.getValue() / outgoing.get(e.getKey());
                next.put(w, value);
            }
            rank = next;
        }
        Map<String, Double> finalRank = rank;
        vocab.sort((a, b) -> { int c = Double.compare(finalRank.get(b), finalRank.get(a)); return c == 0 ? a.compareTo(b) : c; });
        JSONArray branches = new JSONArray();
        Set<Integer> used = new HashSet<>();
        // One branch per three units, at least 2 and at most 8: 4 units give 2, 15 give 5, 40 give
        // 8.
        int maxBranches = Math.min(8, Math.max(2, units.size() / 3));
        for (String topic : vocab) {
            if (branches.length() >= maxBranches) break;
            List<Integer> candidate = new ArrayList<>();
            // Units already placed under a higher-ranked topic are excluded, so no sentence
            // appears twice.
            for (int i = 0; i < units.size(); i++) if (!used.contains(i) && unitWords.get(i).contains(topic)) candidate.add(i);
            if (candidate.isEmpty()) continue;
            // Orders units by the summed rank of their distinct words divided by the square root
            // of that word count, highest first. Words outside the vocabulary add 0.
            candidate.sort((a, b) -> {
                double scoreA = 0, scoreB = 0; for (String w : unitWords.get(a)) scoreA += finalRank.getOrDefault(w, 0.0); for (String w : unitWords.get(b)) scoreB += finalRank.getOrDefault(w, 0.0);
                return Double.compare(scoreB / Math.sqrt(Math.max(1, unitWords.get(b).size())), scoreA / Math.sqrt(Math.max(1, unitWords.get(a).size())));
            });
            JSONArray points = new JSONArray();
            List<Set<String>> chosen = new ArrayList<>();
            // Skips a unit whose word set overlaps a chosen point by a Jaccard ratio above 0.70. A
            // skipped unit stays unused and can still serve a later topic.
            for (int idx : candidate) {
                boolean similar = false;
                for (Set<String> s : chosen) {
                    Set<String> union = new HashSet<>(s); union.addAll(unitWords.get(idx));
                    Set<String> inter = new HashSet<>(s); inter.retainAll(unitWords.get(idx));
                    if (!union.isEmpty() && (double) inter.size() / union.size() > .70) similar = true;
                }
                if (similar) continue;
                points.put(units.get(idx)); used.add(idx); chosen.add(unitWords.get(idx));
                if (points.length() == 3) break;
            }
            if (points.length() > 0) branches.put(new JSONObject().put("title", Character.toUpperCase(topic.charAt(0)) + topic.substring(1)).put("points", points));
        }
        // Reached when no unit contains a vocabulary word. The first 24 units are then placed in
        // order, three per branch.
        if (branches.length() == 0) {
            for (int start = 0; start < Math.min(units.size(), 24); start += 3) {
                JSONArray points = new JSONArray();
                for (int i = start; i < Math.min(units.size(), start + 3); i++) points.put(units.get(i));
                branches.put(new JSONObject().put("title", "Collegeonderdeel " + (start / 3 + 1)).put("points", points));
            }
        }
        // A blank title becomes the default, and a title over 300 characters makes validate throw.
        JSONObject out = new JSONObject().put("title", title.trim().isEmpty() ? "Mijn college" : title).put("branches", branches).put("method", "Lokale TextRank-extractie: oorspronkelijke zinnen gegroepeerd bij kernwoorden");
        MapHtml.validate(out);
        return out;
    }
}
