// Stand-in for the Bukkit API: an entity that the server flies each tick until it hits a block.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {
    public Projectile(Location location) {
        super(UUID.randomUUID(), location);
    }
}
