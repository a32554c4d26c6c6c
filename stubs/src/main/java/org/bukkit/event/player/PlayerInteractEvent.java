// Stand-in for the Bukkit API: a player right-clicks with the held item, on a block or in the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * There is no getAction or getHand here, unlike Bukkit.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final ItemStack item;
    private final Block clickedBlock;

    public PlayerInteractEvent(Player player, ItemStack item, Block clickedBlock) {
        super(player);
        this.item = item;
        this.clickedBlock = clickedBlock;
    }

    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
}
