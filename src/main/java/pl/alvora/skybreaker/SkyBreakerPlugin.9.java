package pl.alvora.skybreaker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration classes;
    private FileConfiguration cosmetics;
    private FileConfiguration gameplay;
    private FileConfiguration scoreboards;
    private FileConfiguration storage;
    private FileConfiguration data;

    private final Map<String, GameSession> games = new HashMap<>();
    private final Map<UUID, String> playerArena = new HashMap<>();

    private BukkitTask scoreboardTask;
    private BukkitTask cosmeticsTask;

    private enum GameState { WAITING, RUNNING }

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

        GameSession(String id) { this.id = id; }
    }

    private void resetArena(GameSession game) {
        for (Map.Entry<String, Material> entry : game.changedBlocks.entrySet()) {
            Location loc = deserialize(entry.getKey());
            if (loc == null || loc.getWorld() == null) continue;
            Block block = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            block.setType(entry.getValue());
        }
        game.changedBlocks.clear();
    }

    private boolean insideArena(String arenaId, Location loc) {
        Location a = locFromConfig("arenas." + arenaId + ".pos1");
        Location b = locFromConfig("arenas." + arenaId + ".pos2");
        if (a == null || b == null || loc == null || loc.getWorld() == null || a.getWorld() == null) return false;
        if (!a.getWorld().getName().equals(loc.getWorld().getName())) return false;
        int minX = Math.min(a.getBlockX(), b.getBlockX());
        int maxX = Math.max(a.getBlockX(), b.getBlockX());
        int minY = Math.min(a.getBlockY(), b.getBlockY());
        int maxY = Math.max(a.getBlockY(), b.getBlockY());
        int minZ = Math.min(a.getBlockZ(), b.getBlockZ());
        int maxZ = Math.max(a.getBlockZ(), b.getBlockZ());
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    // Like insideArena, but with no upper height limit and a configurable tolerance below the floor.
    private boolean insidePlayableArea(String arenaId, Location loc) {
        Location a = locFromConfig("arenas." + arenaId + ".pos1");
        Location b = locFromConfig("arenas." + arenaId + ".pos2");
        if (a == null || b == null || loc == null || loc.getWorld() == null || a.getWorld() == null) return false;
        if (!a.getWorld().getName().equals(loc.getWorld().getName())) return false;
        int minX = Math.min(a.getBlockX(), b.getBlockX());
        int maxX = Math.max(a.getBlockX(), b.getBlockX());
        int minY = Math.min(a.getBlockY(), b.getBlockY());
        int minZ = Math.min(a.getBlockZ(), b.getBlockZ());
        int maxZ = Math.max(a.getBlockZ(), b.getBlockZ());
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        int tolerance = Math.max(0, gameplay.getInt("gameplay.elimination.outside-region.bottom-tolerance-blocks", 2));
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY - tolerance;
    }

    private void giveBreakerWeapon(Player player) {
        String selectedClass = selectedClass(player.getUniqueId());
        Material mat = material(classes.getString("classes." + selectedClass + ".weapon-material", classes.getString("classes." + selectedClass + ".material", "DIAMOND_HOE")), Material.DIAMOND_HOE);
        List<String> lore = new ArrayList<>();
        for (String line : messages.getStringList("items.breaker-weapon.lore")) lore.add(line.replace("%class%", classDisplay(selectedClass)));
        player.getInventory().setItem(0, named(new ItemStack(mat), messages.getString("items.breaker-weapon.name", "&dBreaker Blaster").replace("%class%", classDisplay(selectedClass)), lore));
    }

    private boolean isBreakerWeapon(ItemStack item) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().contains(color(messages.getString("items.breaker-weapon.match", "Breaker Blaster")));
    }

    private void giveSurvivorAbilityItem(Player player) {
        String selectedClass = selectedSurvivorClass(player.getUniqueId());
        Material mat = material(classes.getString("survivor-classes." + selectedClass + ".item-material", classes.getString("survivor-classes." + selectedClass + ".material", "FEATHER")), Material.FEATHER);
        List<String> lore = new ArrayList<>();
        for (String line : messages.getStringList("items.survivor-ability.lore")) {
            lore.add(line.replace("%class%", survivorClassDisplay(selectedClass))
                    .replace("%cooldown%", String.format(Locale.US, "%.1f", survivorCooldown(selectedClass) / 1000D)));
        }
        int slot = Math.max(0, Math.min(8, classes.getInt("survivor-settings.ability-item-slot", 1)));
        player.getInventory().setItem(slot, named(new ItemStack(mat), messages.getString("items.survivor-ability.name", "&a%class% Ability").replace("%class%", survivorClassDisplay(selectedClass)), lore));
    }

    private boolean isSurvivorAbilityItem(ItemStack item) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().contains(color(messages.getString("items.survivor-ability.match", "Ability")));
    }

    private String selectedClass(UUID id) {
        String selected = data.getString("players." + id + ".selected-class", "bomber");
        if (!classes.getBoolean("classes." + selected + ".enabled", true)) selected = "bomber";
        return selected == null || selected.isEmpty() ? "bomber" : selected;
    }

    private boolean hasClass(Player player, String className) {
        int price = classes.getInt("classes." + className + ".price", 0);
        if (price <= 0) return true;
        return data.getStringList("players." + player.getUniqueId() + ".unlocked-classes").contains(className);
    }

    private String selectedSurvivorClass(UUID id) {
        String selected = data.getString("players." + id + ".selected-survivor-class", classes.getString("survivor-settings.default-class", "jumper"));
        if (!classes.getBoolean("survivor-classes." + selected + ".enabled", true)) selected = classes.getString("survivor-settings.default-class", "jumper");
        return selected == null || selected.isEmpty() ? "jumper" : selected;
    }

    private boolean hasSurvivorClass(Player player, String className) {
        int price = classes.getInt("survivor-classes." + className + ".price", 0);
        if (price <= 0) return true;
        return data.getStringList("players." + player.getUniqueId() + ".unlocked-survivor-classes").contains(className);
    }

    private String survivorClassDisplay(String className) { return classes.getString("survivor-classes." + className + ".display-name", className); }
    private long survivorCooldown(String className) { return classes.getLong("survivor-classes." + className + ".cooldown-ms", 10000L); }
    private String classDisplay(String className) { return classes.getString("classes." + className + ".display-name", className); }
    private int coins(UUID id) { return data.getInt("players." + id + ".coins", 0); }

    private Material material(String name, Material fallback) {
        try { Material mat = Material.valueOf(String.valueOf(name).toUpperCase(Locale.ROOT)); return mat == null ? fallback : mat; }
        catch (Throwable ex) { return fallback; }
    }


    private double distance(Location a, Location b) {
        return Math.sqrt(distanceSquared(a, b));
    }

    private double distanceSquared(Location a, Location b) {
        if (a == null || b == null) return Double.MAX_VALUE;
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private String blockKey(Location loc) {
        return serialize(new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), 0, 0));
    }

    private Location deserialize(String s) {
        if (s == null) return null;
        String[] a = s.split(",");
        if (a.length < 6) return null;
        World w = Bukkit.getWorld(a[0]);
        if (w == null) return null;
        try { return new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Float.parseFloat(a[4]), Float.parseFloat(a[5])); }
        catch (Exception e) { return null; }
    }

    // Counts ticks down on a repeating task and runs the action once, cancelling itself first.
    private void runDelayed(long delay, Runnable runnable) {
        final long[] remaining = new long[]{Math.max(1L, delay)};
        final BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> {
            remaining[0]--;
            if (remaining[0] <= 0) {
                cancelTask(holder[0]);
                try { runnable.run(); }
                catch (Throwable ex) { getLogger().warning("Delayed task failed safely: " + ex.getMessage()); }
            }
        }, 1L, 1L);
    }

    private void cancelTask(BukkitTask task) {
        if (task == null) return;
        try { task.cancel(); } catch (Throwable ignored) { }
    }

    private void startCosmeticsTask() {
        cancelTask(cosmeticsTask);
        if (cosmetics == null || !cosmetics.getBoolean("settings.enabled", true)) return;
        long interval = Math.max(2L, cosmetics.getLong("settings.movement-trail-interval-ticks", 6L));
        cosmeticsTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : onlinePlayersSafe()) showMovementTrail(player);
        }, interval, interval);
    }

    private void restartCosmeticsTask() { startCosmeticsTask(); }

    private void showMovementTrail(Player player) {
        if (player == null || player.getLocation() == null) return;
        String selected = selectedCosmetic(player.getUniqueId(), "movement");
        if (selected == null || selected.equalsIgnoreCase("none")) return;
        String path = "cosmetics.movement.items." + selected;
        if (!cosmetics.getBoolean(path + ".enabled", true)) return;
        Location loc = player.getLocation().clone().add(0, 0.12D, 0);
        String particle = cosmetics.getString(path + ".particle", "VILLAGER_HAPPY");
        int count = Math.max(1, cosmetics.getInt(path + ".count", 2));
        spawnParticleSafe(loc, particle, count, 0.18D, 0.06D, 0.18D, 0.0D);
    }

    private void playDeathCosmetic(Player player) {
        if (player == null || player.getLocation() == null) return;
        String selected = selectedCosmetic(player.getUniqueId(), "death");
        if (selected == null || selected.equalsIgnoreCase("none")) return;
        String path = "cosmetics.death.items." + selected;
        if (!cosmetics.getBoolean(path + ".enabled", true)) return;
        Location loc = player.getLocation().clone();
        if (cosmetics.getBoolean(path + ".lightning", false)) {
            // Looked up reflectively so servers without this method are tolerated.
            try { loc.getWorld().getClass().getMethod("strikeLightningEffect", Location.class).invoke(loc.getWorld(), loc); } catch (Throwable ignored) {}
        }
        spawnParticleSafe(loc.clone().add(0, 1.0D, 0), cosmetics.getString(path + ".particle", "EXPLOSION"), cosmetics.getInt(path + ".count", 20), 0.45D, 0.45D, 0.45D, 0.02D);
        playSoundSafe(loc, cosmetics.getString(path + ".sound", "ENTITY_FIREWORK_ROCKET_BLAST"), 1.0f, 1.0f);
    }

    private void startScoreboardTask() {
        cancelTask(scoreboardTask);
        if (scoreboards == null || !scoreboards.getBoolean("settings.enabled", true)) return;
        long interval = Math.max(10L, scoreboards.getLong("settings.update-interval-ticks", 20L));
        scoreboardTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : onlinePlayersSafe()) updateScoreboard(player);
        }, 20L, interval);
    }

    private void restartScoreboardTask() { startScoreboardTask(); }

    // Calls getOnlinePlayers reflectively so both array and collection return types work.
    private List<Player> onlinePlayersSafe() {
        List<Player> out = new ArrayList<>();
        try {
            Object result = Bukkit.class.getMethod("getOnlinePlayers").invoke(null);
            if (result instanceof Iterable<?>) {
                for (Object obj : (Iterable<?>) result) if (obj instanceof Player) out.add((Player) obj);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    private void toggleScoreboard(Player player) {
        UUID id = player.getUniqueId();
        boolean enabled = data.getBoolean("players." + id + ".settings.scoreboard", true);
        data.set("players." + id + ".settings.scoreboard", !enabled);
        saveData();
        if (enabled) {
            clearScoreboard(player);
            msg(player, "scoreboard.disabled");
        } else {
            updateScoreboard(player);
            msg(player, "scoreboard.enabled");
        }
    }

    private void updateScoreboard(Player player) {
        if (player == null || scoreboards == null) return;
        if (!scoreboards.getBoolean("settings.enabled", true)) { clearScoreboard(player); return; }
        UUID uid = player.getUniqueId();
        if (!data.getBoolean("players." + uid + ".settings.scoreboard", true)) return;
        String arenaId = playerArena.get(uid);
        String mode = scoreboardMode(player, arenaId);
        if (!scoreboards.getBoolean("boards." + mode + ".enabled", true)) { clearScoreboard(player); return; }

        String path = "scoreboards." + mode;
        List<String> lines = messages.getStringList(path + ".lines");
        String title = messages.getString(path + ".title", "&b&lSkyBreaker");
        if ((lines == null || lines.isEmpty()) && !mode.equals("arena")) {
            lines = messages.getStringList("scoreboards.arena.lines");
            title = messages.getString("scoreboards.arena.title", title);
        }
        if (lines == null || lines.isEmpty()) lines = Arrays.asList("&7Configure me in messages.yml");
        applyScoreboard(player, title, replaceScoreboardLines(lines, player, arenaId));
    }

    private String scoreboardMode(Player player, String arenaId) {
        if (arenaId == null) return "lobby";
        GameSession game = games.get(arenaId);
        if (game != null && game.spectators.contains(player.getUniqueId())) return "spectator";
        if (game != null && game.state == GameState.RUNNING) return "ingame";
        return "waiting";
    }

    private void sendDoctor(CommandSender sender) {
        int total = 0, ready = 0, broken = 0, disabled = 0;
        ConfigurationSection sec = arenas == null ? null : arenas.getConfigurationSection("arenas");
        if (sec != null) {
            for (String id : sec.getKeys(false)) {
                total++;
                if (!arenaEnabled(id)) disabled++;
                else if (validateArena(id).isEmpty()) ready++;
                else broken++;
            }
        }
        msg(sender, "doctor.header");
        msg(sender, "doctor.arenas", "%total%", String.valueOf(total), "%ready%", String.valueOf(ready), "%broken%", String.valueOf(broken), "%disabled%", String.valueOf(disabled));
        msg(sender, "doctor.scoreboard", "%enabled%", String.valueOf(scoreboards != null && scoreboards.getBoolean("settings.enabled", true)));
        msg(sender, "doctor.storage", "%type%", storage == null ? "YAML" : storage.getString("storage.type", "YAML"));
        msg(sender, "doctor.messages");
    }

    private List<String> replaceScoreboardLines(List<String> input, Player player, String arenaId) {
        List<String> out = new ArrayList<>();
        GameSession game = arenaId == null ? null : games.get(arenaId);
        int playerCount = game == null ? 0 : game.players.size();
        int survivors = game == null ? 0 : game.survivors.size();
        String gameState = game == null ? messages.getString("words.idle", "Idle") : messages.getString("words." + game.state.name().toLowerCase(Locale.ROOT), game.state.name());
        String role = game != null && game.spectators.contains(player.getUniqueId()) ? messages.getString("words.spectator", "Spectator") :
                (game != null && player.getUniqueId().equals(game.breaker) ? messages.getString("words.breaker", "Breaker") : (arenaId == null ? messages.getString("words.none", "none") : messages.getString("words.survivor", "Survivor")));
        int spectators = game == null ? 0 : game.spectators.size();
        for (String raw : input) {
            String line = raw
                    .replace("%player%", player.getName())
                    .replace("%arena%", arenaId == null ? messages.getString("words.none", "none") : displayName(arenaId))
                    .replace("%arena_id%", arenaId == null ? messages.getString("words.none", "none") : arenaId)
                    .replace("%state%", gameState)
                    .replace("%role%", role)
                    .replace("%players%", String.valueOf(playerCount))
                    .replace("%survivors%", String.valueOf(survivors))
                    .replace("%spectators%", String.valueOf(spectators))
                    .replace("%time%", String.valueOf(game == null ? 0 : Math.max(0, game.timeLeft)))
                    .replace("%countdown%", String.valueOf(game == null ? 0 : Math.max(0, game.countdown)))
                    .replace("%breaker%", game == null ? messages.getString("words.none", "none") : nameOf(game.breaker))
                    .replace("%class%", classDisplay(selectedClass(player.getUniqueId())))
                    .replace("%survivor_class%", survivorClassDisplay(selectedSurvivorClass(player.getUniqueId())))
                    .replace("%coins%", String.valueOf(player == null ? 0 : coins(player.getUniqueId())))
                    .replace("%pass_level%", String.valueOf(passLevel(player.getUniqueId())))
                    .replace("%pass_xp%", String.valueOf(passXp(player.getUniqueId())))
                    .replace("%games_played%", String.valueOf(stat(player.getUniqueId(), "games-played")))
                    .replace("%breaker_wins%", String.valueOf(stat(player.getUniqueId(), "breaker-wins")))
                    .replace("%survivor_wins%", String.valueOf(stat(player.getUniqueId(), "survivor-wins")))
                    .replace("%players_dropped%", String.valueOf(stat(player.getUniqueId(), "players-dropped")))
                    .replace("%powerups_collected%", String.valueOf(stat(player.getUniqueId(), "powerups-collected")))
                    .replace("%breaker_chance%", String.valueOf(breakerChance(player.getUniqueId())));
            out.add(line);
        }
        return out;
    }
}
