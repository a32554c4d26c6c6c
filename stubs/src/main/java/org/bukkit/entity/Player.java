// Stand-in for the Bukkit API: a connected player; what it receives is printed as [NAME] text.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final Inventory inventory = new Inventory(36, "");
    private GameMode gameMode = GameMode.SURVIVAL;
    private int heldItemSlot;
    private InventoryView openInventory;
    private Scoreboard scoreboard;
    private int fireTicks;

    public Player(Server server, String name, boolean op, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }
    /**
     * Every permission follows op status here; Bukkit also grants players permissions whose
     * default is true.
     */
    @Override public boolean hasPermission(String permission) { return op; }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " | " + subtitle);
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public Inventory getInventory() { return inventory; }
    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    /**
     * This is null until set; in Bukkit a player always has a scoreboard, the main one by default.
     */
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public InventoryView getOpenInventory() { return openInventory; }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(top);
        return openInventory;
    }

    public void closeInventory() { openInventory = null; }

    // The first block that is not AIR along the view, within range blocks of the eyes.
    public Block getTargetBlockExact(int range) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (int i = 0; i <= range * 20; i++) {
            Block block = eye.getWorld().getBlockAt(eye.getBlockX(), eye.getBlockY(), eye.getBlockZ());
            if (block.getType() != Material.AIR) return block;
            eye.add(step.getX(), step.getY(), step.getZ());
        }
        return null;
    }

    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        if (type != Snowball.class) throw new IllegalArgumentException("Cannot launch " + type.getSimpleName());
        Location eye = getEyeLocation();
        Snowball snowball = new Snowball(eye);
        // Launched at one block a tick with no spread; Bukkit throws a snowball at 1.5 with a
        // slight random spread.
        snowball.setVelocity(eye.getDirection());
        return type.cast(getLocation().getWorld().addEntity(snowball));
    }
}
