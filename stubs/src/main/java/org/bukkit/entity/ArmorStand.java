// Stand-in for the Bukkit API: an armor stand, used as a floating name.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    private boolean visible = true;
    private boolean customNameVisible;
    private boolean marker;
    private boolean small;

    public ArmorStand(Location location) {
        super(UUID.randomUUID(), location);
    }

    /**
     * These setters only store the flag, while on a real server the stand's look changes.
     */
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setCustomNameVisible(boolean customNameVisible) { this.customNameVisible = customNameVisible; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public void setSmall(boolean small) { this.small = small; }
}
