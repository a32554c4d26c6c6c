// Stand-in for the Bukkit API: something in the world with a position and a velocity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uniqueId;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean gravity = true;
    private String customName;
    private boolean dead;
    private int teleports;

    public Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location to) { location = to.clone(); teleports++; return true; }
    public int getTeleportCount() { return teleports; }
    /**
     * The entity's own vector is returned, so changing it changes the entity's velocity; Bukkit
     * returns a copy.
     */
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    public void remove() { dead = true; }
    public boolean isDead() { return dead; }
}
