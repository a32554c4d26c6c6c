// Stand-in for the Bukkit API: the one world, its blocks and entities; effects are printed.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * The spawn point is fixed here; in Bukkit the world's spawn can be changed.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /**
     * Unset blocks are AIR: this world has no terrain.
     */
    public Material getType(int x, int y, int z) { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }

    public void setType(int x, int y, int z, Material material) {
        if (material == Material.AIR) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, material);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.print("* particle " + particle + " at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("* sound " + sound + " at " + location);
    }

    public void strikeLightningEffect(Location location) {
        server.print("* lightning at " + location);
    }

    public Item dropItem(Location location, ItemStack stack) { return addEntity(new Item(location.clone(), stack)); }

    public Entity spawnEntity(Location location, EntityType type) {
        // Only armor stands can be spawned here; Bukkit spawns any spawnable entity type.
        if (type != EntityType.ARMOR_STAND) throw new IllegalArgumentException("Cannot spawn " + type);
        return addEntity(new ArmorStand(location.clone()));
    }

    public <T extends Entity> T addEntity(T entity) {
        entities.add(entity);
        return entity;
    }

    // The live entities; dead ones are dropped from the list as it is read.
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }
}
