// Stand-in for the Bukkit API: the sounds that the plug-in and its default files name.
package org.bukkit;

/**
 * Bukkit has many more sounds than these.
 */
public enum Sound {
    BLOCK_GLASS_BREAK, ENTITY_FIREWORK_ROCKET_BLAST, ENTITY_GENERIC_EXPLODE, ENTITY_LIGHTNING_BOLT_THUNDER, ENTITY_PLAYER_LEVELUP
}
