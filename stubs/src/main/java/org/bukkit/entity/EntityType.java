// Stand-in for the Bukkit API: the entity type that the plug-in spawns.
package org.bukkit.entity;

/**
 * Only ARMOR_STAND; Bukkit's EntityType lists every entity type.
 */
public enum EntityType { ARMOR_STAND }
