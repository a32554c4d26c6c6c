// Stand-in for the Bukkit API: makes scoreboards; the main one shows nothing.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
    public Scoreboard getMainScoreboard() { return main; }
}
