package pl.alvora.skybreaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private FileConfiguration classes;
    private FileConfiguration cosmetics;
    private FileConfiguration gameplay;
    private FileConfiguration battlepass;
    private FileConfiguration events;
    private FileConfiguration data;

    private final Map<String, GameSession> games = new HashMap<>();

    private final Map<UUID, String> playerArena = new HashMap<>();
    private final Map<UUID, Long> shotCooldowns = new HashMap<>();
    private final Set<UUID> activeShields = new HashSet<>();
    private final Map<UUID, Long> survivorAbilityCooldowns = new HashMap<>();

    private final Map<UUID, ShotData> projectileShots = new HashMap<>();

    private final Random random = new Random();

    private enum GameState { WAITING, RUNNING }

    private static final class ShotData {
        final String arenaId; final UUID shooter; final String classId; final String type; final int radius;
        ShotData(String arenaId, UUID shooter, String classId, String type, int radius) { this.arenaId = arenaId; this.shooter = shooter; this.classId = classId; this.type = type; this.radius = radius; }
    }

    private static final class GameSession {
        final String id;
        final Set<UUID> players = new LinkedHashSet<>();
        final Set<UUID> survivors = new LinkedHashSet<>();
        final Set<UUID> spectators = new LinkedHashSet<>();
        final Map<UUID, GameMode> previousGameModes = new HashMap<>();
        final Map<String, org.bukkit.Material> changedBlocks = new LinkedHashMap<>();
        final Map<UUID, PowerupSpawn> powerupSpawns = new LinkedHashMap<>();
        UUID breaker;
        Location breakerLockLocation;
        GameState state = GameState.WAITING;
        int countdown; int timeLeft;
        String currentEvent = "none"; String eventDisplay = "None"; int eventTimeLeft;
        org.bukkit.scheduler.BukkitTask countdownTask, gameTask, powerupTask;
        GameSession(String id) { this.id = id; }
    }

    private void endGame(String id, boolean survivorsWon) {
        GameSession s = games.remove(id); if (s == null) return;
        cancelTask(s.countdownTask); cancelTask(s.gameTask); cancelTask(s.powerupTask);
        cleanupPowerups(s); removeProjectilesForArena(id);
        for (UUID uuid : s.players) { activeShields.remove(uuid); survivorAbilityCooldowns.remove(uuid); shotCooldowns.remove(uuid); }
        resetArena(s);
        if (s.state == GameState.RUNNING) {
            if (survivorsWon) {
                for (UUID uuid : s.survivors) {
                    incStat(uuid, "survivor-wins", 1);
                    addCoins(uuid, gameplay.getInt("rewards.coins-survivor-win", 25));
                    addPassXp(uuid, battlepass.getInt("xp.survivor-win", 30));
                }
                if (s.breaker != null) incStat(s.breaker, "breaker-losses", 1);
                broadcast(s, "game.survivors-win", "%arena%", displayName(id));
                announceGlobal("global.survivors-win", id, "%arena%", displayName(id));
            } else {
                if (s.breaker != null) {
                    incStat(s.breaker, "breaker-wins", 1);
                    addCoins(s.breaker, gameplay.getInt("rewards.coins-breaker-win", 40));
                    addPassXp(s.breaker, battlepass.getInt("xp.breaker-win", 40));
                }
                for (UUID uuid : s.survivors) incStat(uuid, "survivor-losses", 1);
                broadcast(s, "game.breaker-win", "%arena%", displayName(id), "%breaker%", nameOf(s.breaker));
                announceGlobal("global.breaker-win", id, "%arena%", displayName(id), "%breaker%", nameOf(s.breaker));
            }
        }
        for (UUID uuid : new ArrayList<>(s.players)) { playerArena.remove(uuid); Player p = Bukkit.getPlayer(uuid); if (p != null) { clearGameItems(p); restorePlayerState(s, p); teleportAfterLeave(p); updateScoreboard(p); } }
        saveData();
    }


    private void fireBreakerWeapon(Player player) {
        String id = playerArena.get(player.getUniqueId()); if (id == null) return;
        GameSession s = games.get(id);
        if (s == null || s.state != GameState.RUNNING || !player.getUniqueId().equals(s.breaker)) { msg(player, "game.not-breaker"); return; }

        String classId = selectedClass(player.getUniqueId());
        long now = System.currentTimeMillis();
        long cd = classes.getLong("classes." + classId + ".cooldown-ms", classes.getLong("classes.bomber.cooldown-ms", 1_000));
        if (hasRoundEvent(s, "rapid_fire")) cd = Math.max(100L, Math.round(cd * (events.getInt("events.rapid_fire.cooldown-percent", 50) / 100.0)));
        long last = shotCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < cd) {
            msg(player, "game.weapon-cooldown", "%time%", String.format(java.util.Locale.US, "%.1f", (cd - (now - last)) / 1000.0));
            return;
        }
        shotCooldowns.put(player.getUniqueId(), now);

        String type = classes.getString("classes." + classId + ".type", "CUBE").toUpperCase(java.util.Locale.ROOT);
        int radius = classes.getInt("classes." + classId + ".radius", 1);
        int range = classes.getInt("classes." + classId + ".range", 45);

        if (type.equals("LASER")) {
            org.bukkit.block.Block target = null;
            // Looked up reflectively so servers without getTargetBlockExact still load the plugin
            try { target = (org.bukkit.block.Block) player.getClass().getMethod("getTargetBlockExact", int.class).invoke(player, range); } catch (Throwable ignored) {}
            if (target == null) { msg(player, "game.no-target"); return; }
            showLaserEffect(player.getEyeLocation(), target.getLocation(), classId);
            playImpactEffect(target.getLocation(), classId, "laser");
            int laserDestroyed = breakLaser(s, player.getEyeLocation(), target.getLocation(), Math.max(0, radius));
            msg(player, "game.weapon-fired", "%blocks%", String.valueOf(laserDestroyed)); return;
        }
        launchBreakerProjectile(player, s, classId, type, radius, range);
    }

    private void launchBreakerProjectile(Player player, GameSession session, String classId, String type, int radius, int range) {
        try {
            Snowball shot = player.launchProjectile(Snowball.class);
            Material item = material(classes.getString("classes." + classId + ".projectile.material", "SLIME_BALL"), Material.SLIME_BALL);
            try { shot.setItem(new ItemStack(item)); } catch (Throwable ignored) {}
            double speed = classes.getDouble("classes." + classId + ".projectile.speed", 1.65D);
            shot.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(speed));
            try { shot.setGravity(classes.getBoolean("classes." + classId + ".projectile.gravity", false)); } catch (Throwable ignored) {}
            projectileShots.put(shot.getUniqueId(), new ShotData(session.id, player.getUniqueId(), classId, type, radius));
            msg(player, "game.weapon-launched", "%class%", classDisplay(classId));
            int life = classes.getInt("classes." + classId + ".projectile.life-ticks", Math.max(40, (int) Math.ceil(range / Math.max(0.2D, speed))));
            runDelayed(Math.max(20, life), () -> { projectileShots.remove(shot.getUniqueId()); try { if (!shot.isDead()) shot.remove(); } catch (Throwable ignored) {} });
            startProjectileTrail(shot, player.getUniqueId(), classId);
        } catch (Throwable ex) {
            // Projectile could not be launched: hit the targeted block directly instead
            org.bukkit.block.Block target = null;
            try { target = (org.bukkit.block.Block) player.getClass().getMethod("getTargetBlockExact", int.class).invoke(player, range); } catch (Throwable ignored) {}
            if (target == null) { msg(player, "game.no-target"); return; }
            handleBreakerImpact(session, player.getUniqueId(), classId, type, radius, target.getLocation());
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        ShotData data = projectileShots.remove(projectile.getUniqueId());
        if (data == null) return;
        Location hit = null;
        if (event.getHitBlock() != null) hit = event.getHitBlock().getLocation();
        else if (event.getHitEntity() != null) hit = event.getHitEntity().getLocation();
        else hit = projectile.getLocation();
        try { projectile.remove(); } catch (Throwable ignored) {}
        GameSession s = games.get(data.arenaId);
        if (s == null || s.state != GameState.RUNNING || hit == null || !insideArena(data.arenaId, hit)) return;
        handleBreakerImpact(s, data.shooter, data.classId, data.type, data.radius, hit);
    }

    private void handleBreakerImpact(GameSession session, UUID shooter, String classId, String type, int radius, Location center) {
        playImpactEffect(center, classId, type);
        if (type.equals("METEOR") || type.equals("FROST")) {
            int delay = classes.getInt("classes." + classId + ".delay-ticks", type.equals("FROST") ? 45 : 30);
            Player p = Bukkit.getPlayer(shooter); if (p != null) msg(p, "game.weapon-primed", "%class%", classDisplay(classId));
            if (type.equals("FROST")) markFrostArea(center, radius, delay); else markMeteorStrike(center, delay);
            runDelayed(Math.max(1, delay), () -> { GameSession s2 = games.get(session.id); if (s2 == null || s2.state != GameState.RUNNING) return; playImpactEffect(center, classId, type + "-impact"); int destroyed = type.equals("METEOR") ? breakSphere(s2, center, radius) : breakRing(s2, center, radius); Player p2 = Bukkit.getPlayer(shooter); if (p2 != null) msg(p2, "game.weapon-fired", "%blocks%", String.valueOf(destroyed)); }); return;
        }
        int destroyed;
        if (type.equals("SNIPER")) destroyed = breakCross(session, center, Math.max(1, classes.getInt("classes." + classId + ".cross-size", 2)));
        else if (type.equals("GRAVITY")) destroyed = breakColumn(session, center, radius, classes.getInt("classes." + classId + ".depth", 8));
        else if (type.equals("VOID")) destroyed = pullSurvivors(session, center, classes.getDouble("classes." + classId + ".pull-radius", 6.0D)) + breakRing(session, center, Math.max(1, radius));
        else destroyed = breakCube(session, center, radius);
        Player p = Bukkit.getPlayer(shooter); if (p != null) msg(p, "game.weapon-fired", "%blocks%", String.valueOf(destroyed));
    }

    private void startProjectileTrail(Projectile projectile, UUID shooter, String classId) {
        int every = Math.max(1, classes.getInt("classes." + classId + ".projectile.trail-ticks", 2));
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> { if (projectile == null || projectile.isDead() || !projectileShots.containsKey(projectile.getUniqueId())) { cancelTask(holder[0]); return; } Location loc = projectile.getLocation(); String trail = selectedCosmetic(shooter, "shooting"); spawnParticleSafe(loc, cosmetics.getString("cosmetics.shooting.items." + trail + ".particle", classes.getString("classes." + classId + ".projectile.particle", "SLIME")), 5, 0.08, 0.08, 0.08, 0.0); }, 1L, every);
    }

    private void showLaserEffect(Location start, Location end, String classId) {
        if (start == null || end == null || start.getWorld() == null || end.getWorld() == null || !start.getWorld().getName().equals(end.getWorld().getName())) return;
        String particle = classes.getString("classes." + classId + ".laser.particle", "END_ROD");
        int steps = Math.max(1, (int) Math.ceil(distance(start, end) * 3.0D));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Location p = new Location(start.getWorld(), start.getX() + (end.getX() - start.getX()) * t, start.getY() + (end.getY() - start.getY()) * t, start.getZ() + (end.getZ() - start.getZ()) * t);
            spawnParticleSafe(p, particle, 1, 0, 0, 0, 0);
        }
    }

    private void playImpactEffect(Location center, String classId, String type) {
        if (center == null || center.getWorld() == null) return;
        spawnParticleSafe(center.clone().add(0.5, 0.7, 0.5), classes.getString("classes." + classId + ".impact.particle", "EXPLOSION"), classes.getInt("classes." + classId + ".impact.count", 8), 0.35, 0.35, 0.35, 0.02);
        playSoundSafe(center, classes.getString("classes." + classId + ".impact.sound", "ENTITY_GENERIC_EXPLODE"), 1.0F, 1.25F);
    }

    private void spawnParticleSafe(Location location, String name, int count, double offX, double offY, double offZ, double speed) {
        if (location == null || location.getWorld() == null || name == null || name.equalsIgnoreCase("none")) return;
        try { Particle particle = particleByName(name); if (particle == null) return; location.getWorld().spawnParticle(particle, location, Math.max(1, count), offX, offY, offZ, speed); } catch (Throwable ignored) {}
    }

    private Particle particleByName(String value) {
        if (value == null) return null;
        List<String> names = new ArrayList<>();
        String upper = value.toUpperCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        names.add(upper);
        // Particle names differ between server versions, so try the known aliases too
        if (upper.equals("VILLAGER_HAPPY")) names.add("HAPPY_VILLAGER");
        if (upper.equals("HAPPY_VILLAGER")) names.add("VILLAGER_HAPPY");
        if (upper.equals("SPELL_WITCH")) names.add("WITCH");
        if (upper.equals("WITCH")) names.add("SPELL_WITCH");
        if (upper.equals("FIREWORKS_SPARK")) names.add("FIREWORK");
        if (upper.equals("FIREWORK")) names.add("FIREWORKS_SPARK");
        if (upper.equals("EXPLOSION_NORMAL")) names.add("EXPLOSION");
        if (upper.equals("EXPLOSION")) names.add("EXPLOSION_NORMAL");
        if (upper.equals("SNOWFLAKE")) names.add("SNOW_SHOVEL");
        if (upper.equals("REVERSE_PORTAL")) names.add("PORTAL");
        if (upper.equals("ELECTRIC_SPARK")) names.add("CRIT");
        for (String candidate : names) {
            try { return Particle.valueOf(candidate); } catch (Throwable ignored) {}
        }
        return null;
    }

    private void playSoundSafe(Location location, String name, float volume, float pitch) {
        if (location == null || location.getWorld() == null || name == null || name.equalsIgnoreCase("none")) return;
        try { location.getWorld().playSound(location, Sound.valueOf(name.toUpperCase(java.util.Locale.ROOT)), volume, pitch); } catch (Throwable ignored) {}
    }

    private void removeProjectilesForArena(String arenaId) {
        Iterator<Map.Entry<UUID, ShotData>> it = projectileShots.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().arenaId.equals(arenaId)) it.remove();
    }

    private int breakColumn(GameSession s, Location center, int radius, int depth) {
        if (center == null || center.getWorld() == null) return 0; int cx = center.getBlockX(), topY = center.getBlockY(), cz = center.getBlockZ(); int count = 0;
        for (int x = cx - radius; x <= cx + radius; x++) for (int y = topY; y >= topY - depth; y--) for (int z = cz - radius; z <= cz + radius; z++) { Location loc = new Location(center.getWorld(), x, y, z); if (!insideArena(s.id, loc)) continue; org.bukkit.block.Block block = center.getWorld().getBlockAt(x, y, z); if (block.getType() == org.bukkit.Material.AIR) continue; String key = blockKey(block.getLocation()); s.changedBlocks.putIfAbsent(key, block.getType()); block.setType(org.bukkit.Material.AIR); count++; }
        return count;
    }

    private int breakLaser(GameSession s, Location start, Location end, int width) {
        if (start == null || end == null || start.getWorld() == null || end.getWorld() == null || !start.getWorld().getName().equals(end.getWorld().getName())) return 0;
        int steps = Math.max(1, (int) Math.ceil(distance(start, end))); int count = 0; Set<String> done = new HashSet<>();
        for (int i = 0; i <= steps; i++) { double t = (double) i / steps; Location p = new Location(start.getWorld(), start.getX() + (end.getX() - start.getX()) * t, start.getY() + (end.getY() - start.getY()) * t, start.getZ() + (end.getZ() - start.getZ()) * t); if (!done.add(blockKey(p))) continue; count += breakCube(s, p, width); }
        return count;
    }

    private int pullSurvivors(GameSession s, Location center, double radius) {
        if (center == null || center.getWorld() == null) return 0; int count = 0; double r2 = radius * radius;
        Location destination = new Location(center.getWorld(), center.getX() + 0.5, center.getY() + 1.2, center.getZ() + 0.5);
        for (UUID uuid : new ArrayList<>(s.survivors)) { Player p = Bukkit.getPlayer(uuid); if (p == null || p.getLocation() == null || p.getLocation().getWorld() == null || !p.getLocation().getWorld().getName().equals(center.getWorld().getName())) continue; if (distanceSquared(p.getLocation(), center) <= r2) { p.teleport(destination); msg(p, "game.void-pulled"); count++; } }
        return count;
    }

    private UUID chooseBreakerByChance(List<UUID> players) {
        if (players == null || players.isEmpty()) return null;
        int best = Integer.MIN_VALUE; List<UUID> chosen = new ArrayList<>();
        for (UUID uuid : players) { int chance = breakerChance(uuid); if (chance > best) { best = chance; chosen.clear(); chosen.add(uuid); } else if (chance == best) chosen.add(uuid); }
        return chosen.get(random.nextInt(chosen.size()));
    }

    private int breakerChance(UUID uuid) { return Math.max(0, Math.min(100, data.getInt("players." + uuid + ".breaker-chance", 0))); }
    private void setBreakerChance(UUID uuid, int value) { data.set("players." + uuid + ".breaker-chance", Math.max(0, Math.min(100, value))); }
    private void updateBreakerChances(GameSession s) {
        int gain = Math.max(0, gameplay.getInt("gameplay.breaker-chance.gain-per-survivor-round", 10));
        int max = Math.max(0, Math.min(100, gameplay.getInt("gameplay.breaker-chance.max", 100)));
        for (UUID uuid : s.players) {
            if (uuid.equals(s.breaker)) {
                setBreakerChance(uuid, gameplay.getInt("gameplay.breaker-chance.reset-after-breaker", 0));
                incStat(uuid, "breaker-games", 1);
            } else {
                setBreakerChance(uuid, Math.min(max, breakerChance(uuid) + gain));
                incStat(uuid, "survivor-games", 1);
            }
        }
        saveData();
    }

}
