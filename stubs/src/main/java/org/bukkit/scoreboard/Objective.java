// Stand-in for the Bukkit API: a titled list of entries with scores.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final String displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot displaySlot;

    Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
    public DisplaySlot getDisplaySlot() { return displaySlot; }
    public void setDisplaySlot(DisplaySlot slot) { displaySlot = slot; }
    /**
     * A null entry is accepted here; Bukkit throws IllegalArgumentException for it.
     */
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, key -> new Score()); }
    public Map<String, Score> getScores() { return scores; }
}
