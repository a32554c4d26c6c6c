// Stand-in for the Bukkit API: the particles that the plug-in and its default files name.
package org.bukkit;

/**
 * Bukkit's Particle has many more constants than these.
 */
public enum Particle {
    CLOUD, CRIT, END_ROD, EXPLOSION, FIREWORK, FLAME, HAPPY_VILLAGER, HEART, LAVA, NOTE, PORTAL, SLIME, SNOWFLAKE, SOUL_FIRE_FLAME, WITCH
}
