package pl.alvora.skybreaker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private enum GameState { WAITING, RUNNING }

    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration classes;
    private FileConfiguration powerups;
    private FileConfiguration events;

    private final Map<String, GameSession> games = new HashMap<>();
    private final Map<UUID, String> playerArena = new HashMap<>();
    private final Set<UUID> activeShields = new HashSet<>();
    private final Map<UUID, Long> survivorAbilityCooldowns = new HashMap<>();
    private final Random random = new Random();

    private static final class GameSession {
        final String id;
        final Set<UUID> players = new LinkedHashSet<>();
        final Set<UUID> survivors = new LinkedHashSet<>();
        final Set<UUID> spectators = new LinkedHashSet<>();
        final Map<UUID, GameMode> previousGameModes = new HashMap<>();
        final Map<String, Material> changedBlocks = new LinkedHashMap<>();
        final Map<UUID, PowerupSpawn> powerupSpawns = new LinkedHashMap<>();
        UUID breaker;
        Location breakerLockLocation;
        GameState state = GameState.WAITING;
        int countdown;
        int timeLeft;
        String currentEvent = "none";
        String eventDisplay = "None";
        int eventTimeLeft;
        BukkitTask countdownTask;
        BukkitTask gameTask;
        BukkitTask powerupTask;

        GameSession(String id) {
            this.id = id;
        }
    }

    private static final class PowerupSpawn {
        final UUID id;
        final String powerupId;
        final Location location;
        final long expiresAt;
        final List<Entity> entities;

        PowerupSpawn(UUID id, String powerupId, Location location, long expiresAt, List<Entity> entities) {
            this.id = id;
            this.powerupId = powerupId;
            this.location = location;
            this.expiresAt = expiresAt;
            this.entities = entities == null ? new ArrayList<>() : entities;
        }
    }

    private boolean consumeShieldAndRescue(Player player, String arenaId, String mode) {
        if (!activeShields.remove(player.getUniqueId())) return false;
        Location spawn = randomSurvivorSpawn(arenaId);
        if (spawn == null) spawn = locFromConfig("arenas." + arenaId + ".waiting-lobby");
        if (spawn != null) player.teleport(spawn);
        String path = mode.equals("outside-region") ? "powerups.shield-used-boundary" : "powerups.shield-used";
        msg(player, path);
        sendConfiguredTitle(player, "powerup-shield-used");
        return true;
    }

    private void markFrostArea(Location center, int radius, int timeLeft) {
        if (center == null || center.getWorld() == null) return;
        int columns = Math.max(2, timeLeft / 8);
        for (int i = 0; i < columns; i++) {
            final int step = i;
            long delay = i * 8L + 1L;
            runDelayed(delay, () -> spawnParticleSafe(center.clone().add(0.5, 0.9, 0.5), "SNOWFLAKE", 18 + step * 3, Math.max(0.3, radius * 0.45), 0.15, Math.max(0.3, radius * 0.45), 0.01));
        }
    }

    private void markMeteorStrike(Location center, int timeLeft) {
        if (center == null || center.getWorld() == null) return;
        int columns = Math.max(2, timeLeft / 6);
        for (int i = 0; i < columns; i++) {
            final int step = i;
            long delay = i * 6L + 1L;
            // the flame column descends a little further with each step
            runDelayed(delay, () -> {
                spawnParticleSafe(center.clone().add(0.5, 4.0 - Math.min(3.5, step * 0.45), 0.5), "FLAME", 10, 0.12, 0.12, 0.12, 0.01);
                spawnParticleSafe(center.clone().add(0.5, 0.2, 0.5), "LAVA", 3, 0.5, 0.1, 0.5, 0.0);
            });
        }
    }

    private int breakSphere(GameSession gameSession, Location center, int radius) {
        if (center == null || center.getWorld() == null) return 0;
        int count = 0;
        int r = Math.max(1, radius);
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
        double rr = (r + 0.25) * (r + 0.25);
        for (int x = cx - r; x <= cx + r; x++) for (int y = cy - r; y <= cy + r; y++) for (int z = cz - r; z <= cz + r; z++) {
            double dx = x - cx, dy = y - cy, dz = z - cz;
            if (dx * dx + dy * dy + dz * dz <= rr) count += breakOne(gameSession, center.getWorld().getBlockAt(x, y, z));
        }
        return count;
    }

    private int breakRing(GameSession gameSession, Location center, int radius) {
        if (center == null || center.getWorld() == null) return 0;
        int count = 0;
        int r = Math.max(1, radius);
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
        for (int x = cx - r; x <= cx + r; x++) for (int z = cz - r; z <= cz + r; z++) {
            count += breakOne(gameSession, center.getWorld().getBlockAt(x, cy, z));
            if (r > 1) count += breakOne(gameSession, center.getWorld().getBlockAt(x, cy - 1, z));
        }
        return count;
    }

    private int breakCross(GameSession gameSession, Location center, int length) {
        if (center == null || center.getWorld() == null) return 0;
        int count = 0;
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
        for (int i = -length; i <= length; i++) {
            count += breakOne(gameSession, center.getWorld().getBlockAt(cx + i, cy, cz));
            count += breakOne(gameSession, center.getWorld().getBlockAt(cx, cy, cz + i));
        }
        return count;
    }

    private int breakOne(GameSession gameSession, Block block) {
        if (block == null || block.getType() == Material.AIR || !insideArena(gameSession.id, block.getLocation())) return 0;
        Material old = block.getType();
        String key = blockKey(block.getLocation());
        if (!gameSession.changedBlocks.containsKey(key)) gameSession.changedBlocks.put(key, old);
        block.setType(Material.AIR);
        return 1;
    }

    private int breakCube(GameSession gameSession, Location center, int radius) {
        if (center == null || center.getWorld() == null) return 0;
        int broken = 0;
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int y = cy - radius; y <= cy + radius; y++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    Location loc = new Location(center.getWorld(), x, y, z);
                    if (!insideArena(gameSession.id, loc)) continue;
                    Block block = center.getWorld().getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type == Material.AIR) continue;
                    String key = blockKey(block.getLocation());
                    if (!gameSession.changedBlocks.containsKey(key)) {
                        gameSession.changedBlocks.put(key, type);
                    }
                    block.setType(Material.AIR);
                    broken++;
                }
            }
        }
        return broken;
    }

    private void useSurvivorAbility(Player player) {
        String arenaId = playerArena.get(player.getUniqueId());
        if (arenaId == null) return;
        GameSession gameSession = games.get(arenaId);
        if (gameSession == null || gameSession.state != GameState.RUNNING || !gameSession.survivors.contains(player.getUniqueId())) {
            msg(player, "survivor-classes.not-survivor");
            return;
        }
        String classId = selectedSurvivorClass(player.getUniqueId());
        long now = System.currentTimeMillis();
        long cooldown = survivorCooldown(classId);
        long last = survivorAbilityCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < cooldown) {
            msg(player, "survivor-classes.cooldown", "%time%", String.format(Locale.US, "%.1f", (cooldown - (now - last)) / 1000.0));
            return;
        }
        survivorAbilityCooldowns.put(player.getUniqueId(), now);

        String type = classes.getString("survivor-classes." + classId + ".type", "JUMP").toUpperCase(Locale.ROOT);
        if (type.equals("JUMP")) {
            double power = classes.getDouble("survivor-classes." + classId + ".power", 0.90D);
            player.setVelocity(new Vector(0, power, 0));
        } else if (type.equals("DASH")) {
            double strength = classes.getDouble("survivor-classes." + classId + ".strength", 1.40D);
            double yaw = Math.toRadians(player.getLocation() == null ? 0 : player.getLocation().getYaw());
            Vector forward = new Vector(-Math.sin(yaw) * strength, 0.22, Math.cos(yaw) * strength);
            player.setVelocity(forward);
        } else if (type.equals("SHIELD")) {
            activeShields.add(player.getUniqueId());
        } else if (type.equals("RESTORE")) {
            int restored = restoreBlocks(gameSession, classes.getInt("survivor-classes." + classId + ".blocks", 10));
            msg(player, "survivor-classes.restore", "%blocks%", String.valueOf(restored));
        } else if (type.equals("FEATHER")) {
            double power = classes.getDouble("survivor-classes." + classId + ".power", 0.45D);
            player.setVelocity(new Vector(0, power, 0));
            activeShields.add(player.getUniqueId());
        }

        incStat(player.getUniqueId(), "survivor-abilities-used", 1);
        msg(player, "survivor-classes.activated", "%class%", survivorClassDisplay(classId));
        sendConfiguredTitle(player, "survivor-ability-used");
    }

    private void schedulePowerups(String arenaId) {
        GameSession gameSession = games.get(arenaId);
        if (gameSession == null || !powerups.getBoolean("settings.enabled", true)) return;
        int interval = Math.max(5, powerups.getInt("settings.interval-seconds", 20));
        if (hasRoundEvent(gameSession, "double_powerups")) {
            interval = Math.max(1, (int) Math.round(interval * (events.getInt("events.double_powerups.interval-percent", 50) / 100.0D)));
        }
        gameSession.powerupTask = Bukkit.getScheduler().runTaskTimer(this, () -> spawnRandomPowerup(arenaId), interval * 20L, interval * 20L);
    }

    private void spawnRandomPowerup(String arenaId) {
        GameSession gameSession = games.get(arenaId);
        if (gameSession == null || gameSession.state != GameState.RUNNING || gameSession.survivors.isEmpty()) return;
        int max = Math.max(1, powerups.getInt("settings.max-active", 5));
        if (gameSession.powerupSpawns.size() >= max) return;
        List<String> enabled = enabledPowerups();
        if (enabled.isEmpty()) return;
        String powerupId = enabled.get(random.nextInt(enabled.size()));
        Location spawn = randomPowerupLocation(arenaId);
        if (spawn == null) return;
        spawnPowerup(gameSession, powerupId, spawn);
    }

    private List<String> enabledPowerups() {
        List<String> result = new ArrayList<>();
        ConfigurationSection section = powerups.getConfigurationSection("powerups");
        if (section == null) return result;
        for (String id : section.getKeys(false)) {
            if (powerups.getBoolean("powerups." + id + ".enabled", true)) result.add(id);
        }
        return result;
    }

    private Location randomPowerupLocation(String arenaId) {
        Location p1 = locFromConfig("arenas." + arenaId + ".pos1");
        Location p2 = locFromConfig("arenas." + arenaId + ".pos2");
        if (p1 == null || p2 == null || p1.getWorld() == null) return null;
        World world = p1.getWorld();
        int minX = Math.min(p1.getBlockX(), p2.getBlockX());
        int maxX = Math.max(p1.getBlockX(), p2.getBlockX());
        int minY = Math.min(p1.getBlockY(), p2.getBlockY());
        int maxY = Math.max(p1.getBlockY(), p2.getBlockY());
        int minZ = Math.min(p1.getBlockZ(), p2.getBlockZ());
        int maxZ = Math.max(p1.getBlockZ(), p2.getBlockZ());
        // pick random columns and look for the highest solid block with air above it
        for (int tries = 0; tries < 120; tries++) {
            int x = minX + random.nextInt(Math.max(1, maxX - minX + 1));
            int z = minZ + random.nextInt(Math.max(1, maxZ - minZ + 1));
            for (int y = maxY; y >= minY; y--) {
                Block floor = world.getBlockAt(x, y, z);
                Block air = world.getBlockAt(x, y + 1, z);
                if (floor.getType() != Material.AIR && air.getType() == Material.AIR) {
                    return new Location(world, x + 0.5, y + 1.05, z + 0.5);
                }
            }
        }
        // fall back to the position of a survivor inside the arena
        GameSession gameSession = games.getOrDefault(arenaId, new GameSession(arenaId));
        for (UUID uuid : gameSession.survivors) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.getLocation() != null && insideArena(arenaId, player.getLocation())) return player.getLocation().clone();
        }
        return null;
    }

    private void spawnPowerup(GameSession gameSession, String powerupId, Location location) {
        if (location == null || location.getWorld() == null) return;
        String base = "powerups." + powerupId;
        String name = color(powerups.getString(base + ".display-name", powerupId));
        int expire = Math.max(5, powerups.getInt("settings.despawn-seconds", 25));
        Material icon = material(powerups.getString(base + ".icon", powerups.getString(base + ".material", "NETHER_STAR")), Material.NETHER_STAR);
        List<Entity> entities = new ArrayList<>();
        try {
            Item item = location.getWorld().dropItem(location, new ItemStack(icon));
            item.setPickupDelay(Integer.MAX_VALUE);
            item.setVelocity(new Vector(0, 0, 0));
            try { item.setGravity(false); } catch (Throwable ignored) {}
            try { item.setCustomName(name); } catch (Throwable ignored) {}
            entities.add(item);
        } catch (Throwable ignored) {}
        entities.addAll(spawnPowerupHologram(location, name, expire));
        PowerupSpawn spawn = new PowerupSpawn(UUID.randomUUID(), powerupId, location.clone(), System.currentTimeMillis() + expire * 1000L, entities);
        gameSession.powerupSpawns.put(spawn.id, spawn);
        runDelayed(expire * 20L, () -> {
            GameSession latest = games.get(gameSession.id);
            if (latest != null) removePowerup(latest, spawn.id, false);
        });
        broadcast(gameSession, "powerups.spawned", "%powerup%", name, "%arena%", displayName(gameSession.id), "%seconds%", String.valueOf(expire));
    }

    private List<Entity> spawnPowerupHologram(Location location, String name, int expire) {
        List<Entity> entities = new ArrayList<>();
        String line1 = messages.getString("messages.powerups.hologram.name", "&6%powerup%").replace("%powerup%", name).replace("%seconds%", String.valueOf(expire));
        String line2 = messages.getString("messages.powerups.hologram.timer", "&7Expires in &f%seconds%s").replace("%powerup%", name).replace("%seconds%", String.valueOf(expire));
        entities.add(spawnHologramLine(location.clone().add(0, 0.95, 0), line1));
        entities.add(spawnHologramLine(location.clone().add(0, 0.70, 0), line2));
        return entities;
    }

    private Entity spawnHologramLine(Location location, String text) {
        try {
            ArmorStand stand = (ArmorStand) location.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setCustomName(color(text));
            stand.setCustomNameVisible(true);
            try { stand.setMarker(true); } catch (Throwable ignored) {}
            try { stand.setSmall(true); } catch (Throwable ignored) {}
            return stand;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void checkPowerupCollection(GameSession gameSession, Player player) {
        if (gameSession.powerupSpawns.isEmpty()) return;
        double radius = Math.max(0.5, powerups.getDouble("settings.pickup-radius", 1.35));
        double radiusSq = radius * radius;
        for (PowerupSpawn spawn : new ArrayList<>(gameSession.powerupSpawns.values())) {
            if (spawn.location == null || player.getLocation() == null) continue;
            if (!sameWorld(spawn.location, player.getLocation())) continue;
            if (distanceSquared(spawn.location, player.getLocation()) <= radiusSq) {
                applyPowerup(gameSession, player, spawn.powerupId);
                removePowerup(gameSession, spawn.id, true);
                return;
            }
        }
    }

    private void removePowerup(GameSession gameSession, UUID id, boolean collected) {
        PowerupSpawn spawn = gameSession.powerupSpawns.remove(id);
        if (spawn == null) return;
        for (Entity entity : spawn.entities) {
            try {
                if (entity != null && !entity.isDead()) entity.remove();
            } catch (Throwable ignored) {}
        }
    }

    private void cleanupPowerups(GameSession gameSession) {
        for (UUID id : new ArrayList<>(gameSession.powerupSpawns.keySet())) {
            removePowerup(gameSession, id, false);
        }
    }

    private boolean sameWorld(Location a, Location b) {
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().getName().equals(b.getWorld().getName());
    }

    private void applyPowerup(GameSession gameSession, Player player, String powerupId) {
        String base = "powerups." + powerupId;
        String type = powerups.getString(base + ".type", powerupId).toUpperCase(Locale.ROOT);
        String name = color(powerups.getString(base + ".display-name", powerupId));
        if (type.equals("SHIELD")) {
            activeShields.add(player.getUniqueId());
            incStat(player.getUniqueId(), "powerups-collected", 1);
            msg(player, "powerups.received", "%powerup%", name);
            sendConfiguredTitle(player, "powerup-received");
            return;
        }
        if (type.equals("COINS")) {
            int coins = powerups.getInt(base + ".coins", 10);
            addCoins(player.getUniqueId(), coins);
            incStat(player.getUniqueId(), "powerups-collected", 1);
            msg(player, "powerups.coins", "%powerup%", name, "%coins%", String.valueOf(coins));
            sendConfiguredTitle(player, "powerup-received");
            return;
        }
        if (type.equals("RESTORE")) {
            int restored = restoreBlocks(gameSession, powerups.getInt(base + ".blocks", 12));
            incStat(player.getUniqueId(), "powerups-collected", 1);
            msg(player, "powerups.restore", "%powerup%", name, "%blocks%", String.valueOf(restored));
            sendConfiguredTitle(player, "powerup-received");
            return;
        }
        incStat(player.getUniqueId(), "powerups-collected", 1);
        msg(player, "powerups.received", "%powerup%", name);
        sendConfiguredTitle(player, "powerup-received");
    }

    private int restoreBlocks(GameSession gameSession, int limit) {
        List<String> keys = new ArrayList<>(gameSession.changedBlocks.keySet());
        Collections.shuffle(keys, random);
        int restored = 0;
        for (String key : keys) {
            if (restored >= limit) break;
            Material material = gameSession.changedBlocks.remove(key);
            Location location = deserialize(key);
            if (material == null || location == null || location.getWorld() == null) continue;
            location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()).setType(material);
            restored++;
        }
        return restored;
    }

    private Location randomSurvivorSpawn(String arenaId) {
        List<String> spawns = arenas.getStringList("arenas." + arenaId + ".player-spawns");
        if (spawns.isEmpty()) return locFromConfig("arenas." + arenaId + ".waiting-lobby");
        return deserialize(spawns.get(random.nextInt(spawns.size())));
    }

}
