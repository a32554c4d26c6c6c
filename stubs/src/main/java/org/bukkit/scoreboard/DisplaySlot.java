// Stand-in for the Bukkit API: where an objective shows.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
