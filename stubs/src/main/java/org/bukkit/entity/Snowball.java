// Stand-in for the Bukkit API: a thrown snowball, shown as an item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Snowball extends Projectile {
    private ItemStack item;

    public Snowball(Location location) {
        super(location);
    }

    public void setItem(ItemStack item) { this.item = item; }
}
