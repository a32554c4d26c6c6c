// Stand-in for the Bukkit API: an item lying in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;
    private int pickupDelay;

    public Item(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
    /**
     * There is no getPickupDelay here, unlike Bukkit.
     */
    public void setPickupDelay(int ticks) { pickupDelay = ticks; }
}
