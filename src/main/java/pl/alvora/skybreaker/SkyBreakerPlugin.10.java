package pl.alvora.skybreaker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration menus;
    private FileConfiguration gameplay;
    private FileConfiguration achievements;
    private FileConfiguration scoreboards;
    private FileConfiguration data;

    private final Map<String, GameSession> games = new HashMap<>();
    private final Map<UUID, String> playerArena = new HashMap<>();
    private final Map<UUID, Long> protectionMessageCooldowns = new HashMap<>();
    private enum GameState { WAITING, RUNNING }

    private enum WizardStep {
        REGION,
        WAITING_LOBBY,
        PLAYER_SPAWNS,
        BREAKER_SPAWN,
        SPECTATOR_SPAWN
    }

    private void applyScoreboard(Player player, String title, List<String> lines) {
        try {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null)
                return;
            Scoreboard scoreboard = manager.getNewScoreboard();
            Objective objective = scoreboard.registerNewObjective("skybreaker", "dummy", color(title));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);

            int maxLines = Math.max(1, scoreboards.getInt("settings.max-lines", 15));
            maxLines = Math.min(maxLines, 15);
            int lineCount = Math.min(maxLines, lines.size());
            int score = lineCount;
            Set<String> usedEntries = new HashSet<>();
            for (String line : lines) {
                if (score <= 0)
                    break;

                String safeLine = color(line);
                if (safeLine.length() > 40)
                    safeLine = safeLine.substring(0, 40);
                // scoreboard entries must be unique, so duplicates get a reset code appended
                while (usedEntries.contains(safeLine))
                    safeLine = safeLine.length() >= 40 ? safeLine.substring(0, 38) + "\u00a7r" : safeLine + "\u00a7r";
                usedEntries.add(safeLine);
                objective.getScore(safeLine).setScore(score--);
            }
            player.setScoreboard(scoreboard);
        } catch (Throwable throwable) {
            if (scoreboards.getBoolean("settings.debug-errors", false))
                getLogger().warning("Scoreboard update failed safely: " + throwable.getClass().getSimpleName() + ": "
                        + throwable.getMessage());
        }
    }

    private void clearScoreboard(Player player) {
        try {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null)
                return;
            player.setScoreboard(manager.getMainScoreboard());
        } catch (Throwable ignored) {
        }
    }

    private boolean gameplayBool(String path, boolean defaultValue) {
        return gameplay == null ? defaultValue : gameplay.getBoolean(path, defaultValue);
    }

    private boolean isArenaPlayer(Player player) {
        return player != null && playerArena.containsKey(player.getUniqueId());
    }

    private void msgCooldown(Player player, String text) {
        long now = System.currentTimeMillis();
        long cooldown = Math.max(250L,
                gameplay == null ? 1500L : gameplay.getLong("gameplay.protection.message-cooldown-ms", 1500L));
        long last = protectionMessageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < cooldown)
            return;
        protectionMessageCooldowns.put(player.getUniqueId(), now);
        msg(player, text);
    }

    private void clearGameItems(Player player) {
        if (player == null)
            return;

        clearArenaLobbyItems(player);
        for (int slot = 0; slot < Math.min(9, player.getInventory().getSize()); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (isBreakerWeapon(item) || isSurvivorAbilityItem(item) || isArenaLeaveItem(item)
                    || isArenaClassSelector(item)) {
                player.getInventory().setItem(slot, null);
            }
        }
    }

    private void applyGameMode(Player player, String path, GameMode fallback) {
        String configured = gameplay == null ? null : gameplay.getString(path, fallback == null ? "KEEP" : fallback.name());
        if (configured == null || configured.equalsIgnoreCase("KEEP"))
            return;
        try {
            player.setGameMode(GameMode.valueOf(configured.toUpperCase(Locale.ROOT)));
        } catch (Throwable ignored) {
        }
    }

    private void applySpectatorState(GameSession session, Player player) {
        if (session != null)
            session.previousGameModes.putIfAbsent(player.getUniqueId(), player.getGameMode());
        if (gameplayBool("gameplay.spectator.use-spectator-gamemode", true))
            applyGameMode(player, "gameplay.game-modes.spectator", GameMode.SPECTATOR);
    }

    private void restorePlayerState(GameSession session, Player player) {
        if (player == null || session == null)
            return;
        GameMode original = session.previousGameModes.remove(player.getUniqueId());
        if (original != null && gameplayBool("gameplay.game-modes.restore-on-leave", true)) {
            try {
                player.setGameMode(original);
            } catch (Throwable ignored) {
            }
        }
        try {
            player.setFireTicks(0);
        } catch (Throwable ignored) {
        }
    }

    private void giveSpectatorItems(Player player) {
        if (!gameplayBool("gameplay.spectator.leave-item.enabled", true))
            return;
        int slot = Math.max(0, Math.min(8, gameplay.getInt("gameplay.spectator.leave-item.slot", 8)));
        player.getInventory().setItem(slot, named(
                new ItemStack(material(menus.getString("items.arena-hotbar.leave.material", "BARRIER"), Material.BARRIER)),
                menus.getString("items.arena-hotbar.leave.name", "&cLeave Arena"),
                menus.getStringList("items.arena-hotbar.leave.lore")));
    }

    private void giveArenaLobbyItems(Player player) {
        if (!gameplay.getBoolean("gameplay.lobby-items.enabled", true))
            return;

        int selectorSlot = Math.max(0, Math.min(8, gameplay.getInt("gameplay.lobby-items.class-selector-slot", 0)));
        int leaveSlot = Math.max(0, Math.min(8, gameplay.getInt("gameplay.lobby-items.leave-slot", 8)));

        player.getInventory().setItem(selectorSlot, named(
                new ItemStack(material(menus.getString("items.arena-hotbar.class-selector.material", "NETHER_STAR"),
                        Material.NETHER_STAR)),
                menus.getString("items.arena-hotbar.class-selector.name", "&bSelect Breaker Class"),
                menus.getStringList("items.arena-hotbar.class-selector.lore")));

        player.getInventory().setItem(leaveSlot, named(
                new ItemStack(material(menus.getString("items.arena-hotbar.leave.material", "BARRIER"), Material.BARRIER)),
                menus.getString("items.arena-hotbar.leave.name", "&cLeave Arena"),
                menus.getStringList("items.arena-hotbar.leave.lore")));
    }

    private void clearArenaLobbyItems(Player player) {
        if (!gameplay.getBoolean("gameplay.lobby-items.clear-on-leave", true))
            return;

        int selectorSlot = Math.max(0, Math.min(8, gameplay.getInt("gameplay.lobby-items.class-selector-slot", 0)));
        int leaveSlot = Math.max(0, Math.min(8, gameplay.getInt("gameplay.lobby-items.leave-slot", 8)));

        ItemStack selector = player.getInventory().getItem(selectorSlot);
        ItemStack leave = player.getInventory().getItem(leaveSlot);

        if (isArenaClassSelector(selector))
            player.getInventory().setItem(selectorSlot, null);
        if (isArenaLeaveItem(leave))
            player.getInventory().setItem(leaveSlot, null);
    }

    private void teleportAfterLeave(Player player) {
        if (!gameplay.getBoolean("gameplay.leave.teleport-to-world-spawn", true))
            return;
        try {
            if (player.getLocation() == null || player.getLocation().getWorld() == null)
                return;
            Location spawn = player.getLocation().getWorld().getSpawnLocation();
            player.teleport(spawn);
        } catch (Throwable ignored) {
        }
    }

    private int minPlayers() {
        return Math.max(1, gameplay.getInt("gameplay.min-players", 4));
    }

    private String playerLimitText(String arenaId) {
        int limit = arenas.getInt("arenas." + arenaId + ".player-limit", -1);
        return limit == -1 ? messages.getString("words.unlimited", "unlimited") : String.valueOf(limit);
    }

    private boolean shouldBlockArenaChat(Player player) {
        String arenaId = playerArena.get(player.getUniqueId());
        if (arenaId == null || !gameplayBool("gameplay.chat.block-during-game", true))
            return false;
        GameSession session = games.get(arenaId);
        return session != null && session.state == GameState.RUNNING;
    }

    private boolean shouldAnnounceCountdown(int time) {
        if (time <= 5)
            return true;
        List<String> raw = gameplay.getStringList("announcements.countdown-seconds");
        for (String s : raw)
            if (parseInt(s, -1) == time)
                return true;
        return time == 30 || time == 15 || time == 10;
    }

    private void announceGlobal(String key, String arenaId, String... replacements) {
        if (!gameplay.getBoolean("announcements.global.enabled", true))
            return;
        for (Player player : onlinePlayersSafe()) {
            if (!gameplay.getBoolean("announcements.global.include-arena-players", false) && arenaId != null
                    && arenaId.equals(playerArena.get(player.getUniqueId())))
                continue;
            msg(player, key, replacements);
        }
    }

    private void broadcast(GameSession session, String key, String... replacements) {
        for (UUID id : session.players) {
            Player player = Bukkit.getPlayer(id);
            if (player != null)
                msg(player, key, replacements);
        }
    }

    private String nameOf(UUID id) {
        Player player = id == null ? null : Bukkit.getPlayer(id);
        return player == null ? "Unknown" : player.getName();
    }

    private void incStat(UUID id, String key, int amount) {
        String path = "players." + id + ".stats." + key;
        data.set(path, data.getInt(path, 0) + amount);
        checkAchievements(id);
    }

    private void addCoins(UUID id, int amount) {
        String path = "players." + id + ".coins";
        data.set(path, data.getInt(path, 0) + amount);
        checkAchievements(id);
    }

    private int stat(UUID id, String key) {
        return data.getInt("players." + id + ".stats." + key, 0);
    }

    private void recordName(Player player) {
        data.set("players." + player.getUniqueId() + ".name", player.getName());
    }

    private void sendStats(Player player) {
        msg(player, "stats.header");
        msg(player, "stats.coins", "%coins%", String.valueOf(coins(player.getUniqueId())));
        msg(player, "stats.games-played", "%value%", String.valueOf(stat(player.getUniqueId(), "games-played")));
        msg(player, "stats.breaker-wins", "%value%", String.valueOf(stat(player.getUniqueId(), "breaker-wins")));
        msg(player, "stats.survivor-wins", "%value%", String.valueOf(stat(player.getUniqueId(), "survivor-wins")));
        msg(player, "stats.players-dropped", "%value%", String.valueOf(stat(player.getUniqueId(), "players-dropped")));
        msg(player, "stats.powerups", "%value%", String.valueOf(stat(player.getUniqueId(), "powerups-collected")));
    }

    private String applyPlayerPlaceholders(String text, Player player) {
        UUID id = player.getUniqueId();
        return text.replace("%breaker_chance%", String.valueOf(breakerChance(id))).replace("%coins%",
                String.valueOf(coins(id))).replace("%games_played%", String.valueOf(stat(id, "games-played")))
                .replace("%breaker_wins%", String.valueOf(stat(id, "breaker-wins"))).replace("%survivor_wins%",
                        String.valueOf(stat(id, "survivor-wins")))
                .replace("%players_dropped%", String.valueOf(stat(id, "players-dropped"))).replace("%powerups_collected%",
                        String.valueOf(stat(id, "powerups-collected")))
                .replace("%survivor_abilities_used%", String.valueOf(stat(id, "survivor-abilities-used")));
    }

    private void sendAchievements(Player player) {
        msg(player, "achievements.header");
        ConfigurationSection sec = achievements.getConfigurationSection("achievements");
        if (sec == null) {
            msg(player, "achievements.none");
            return;
        }
        for (String id : sec.getKeys(false)) {
            msg(player, hasAchievement(player.getUniqueId(), id) ? "achievements.line-unlocked" : "achievements.line-locked",
                    "%achievement%", achievementName(id), "%progress%", achievementProgress(player.getUniqueId(), id));
        }
    }

    private ItemStack achievementItem(Player player, String id) {
        boolean unlocked = hasAchievement(player.getUniqueId(), id);
        Material mat = material(achievements.getString("achievements." + id + ".material", unlocked ? "LIME_DYE" : "GRAY_DYE"),
                unlocked ? Material.LIME_DYE : Material.GRAY_DYE);
        List<String> lore = new ArrayList<>();
        for (String line : achievements.getStringList("achievements." + id + ".lore"))
            lore.add(line
                    .replace("%progress%", achievementProgress(player.getUniqueId(), id))
                    .replace("%reward%", String.valueOf(achievements.getInt("achievements." + id + ".reward-coins", 0)))
                    .replace("%status%",
                            unlocked ? messages.getString("words.unlocked", "Unlocked")
                                    : messages.getString("words.locked", "Locked")));
        if (lore.isEmpty())
            lore.add("&7Progress: &f" + achievementProgress(player.getUniqueId(), id));
        return named(new ItemStack(mat),
                (unlocked ? messages.getString("words.selected-prefix", "&a\u2714 ") : "&c") + achievementName(id), lore);
    }

    private boolean hasAchievement(UUID id, String achievement) {
        return data.getStringList("players." + id + ".achievements").contains(achievement);
    }

    private String achievementName(String id) {
        return achievements.getString("achievements." + id + ".display-name", id);
    }

    private String achievementProgress(UUID id, String achievementId) {
        String stat = achievements.getString("achievements." + achievementId + ".stat", "coins");
        int required = achievements.getInt("achievements." + achievementId + ".required", 1);
        int current = stat.equalsIgnoreCase("coins") ? coins(id) : stat(id, stat);
        return Math.min(current, required) + "/" + required;
    }

    private void checkAchievements(UUID id) {
        ConfigurationSection sec = achievements == null ? null : achievements.getConfigurationSection("achievements");
        if (sec == null)
            return;
        List<String> unlocked = new ArrayList<>(data.getStringList("players." + id + ".achievements"));
        boolean changed = false;
        for (String achievement : sec.getKeys(false)) {
            if (unlocked.contains(achievement)
                    || !achievements.getBoolean("achievements." + achievement + ".enabled", true))
                continue;
            String stat = achievements.getString("achievements." + achievement + ".stat", "coins");
            int required = achievements.getInt("achievements." + achievement + ".required", 1);
            int value = stat.equalsIgnoreCase("coins") ? coins(id) : stat(id, stat);
            if (value >= required) {
                unlocked.add(achievement);
                changed = true;
                int reward = achievements.getInt("achievements." + achievement + ".reward-coins", 0);
                if (reward > 0)
                    data.set("players." + id + ".coins", data.getInt("players." + id + ".coins", 0) + reward);
                Player player = Bukkit.getPlayer(id);
                if (player != null) {
                    msg(player, "achievements.unlocked", "%achievement%", achievementName(achievement), "%coins%",
                            String.valueOf(reward));
                    sendConfiguredTitle(player, "achievement-unlocked");
                }
            }
        }
        if (changed)
            data.set("players." + id + ".achievements", unlocked);
    }

    private void sendLeaderboard(CommandSender sender, String stat) {
        String s = stat.toLowerCase(Locale.ROOT).replace('_', '-');
        Set<String> allowed = new HashSet<>(Arrays.asList("coins", "games-played", "breaker-wins", "survivor-wins",
                "players-dropped", "powerups-collected", "survivor-abilities-used"));
        if (!allowed.contains(s)) {
            msg(sender, "leaderboard.invalid", "%stats%", String.join(", ", allowed));
            return;
        }
        ConfigurationSection players = data.getConfigurationSection("players");
        msg(sender, "leaderboard.header", "%stat%", s);
        if (players == null) {
            msg(sender, "leaderboard.empty");
            return;
        }
        List<String> ids = new ArrayList<>(players.getKeys(false));
        ids.sort((Comparator<String>) (a, b) -> Integer.compare(valueForLeaderboard(b, s), valueForLeaderboard(a, s)));
        int position = 0;
        for (String id : ids) {
            if (position >= 10)
                break;
            int value = valueForLeaderboard(id, s);
            if (value <= 0 && !s.equals("coins"))
                continue;
            position++;
            msg(sender, "leaderboard.line", "%position%", String.valueOf(position), "%player%",
                    data.getString("players." + id + ".name", id.substring(0, Math.min(8, id.length()))), "%value%",
                    String.valueOf(value));
        }
        if (position == 0)
            msg(sender, "leaderboard.empty");
    }

    private int valueForLeaderboard(String id, String stat) {
        return stat.equals("coins") ? data.getInt("players." + id + ".coins", 0)
                : data.getInt("players." + id + ".stats." + stat, 0);
    }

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

    private static final class ShotData {
        final String arenaId;
        final UUID shooter;
        final String classId;
        final String type;
        final int radius;

        ShotData(String arenaId, UUID shooter, String classId, String type, int radius) {
            this.arenaId = arenaId;
            this.shooter = shooter;
            this.classId = classId;
            this.type = type;
            this.radius = radius;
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

    private static final class ArenaWizard {
        final String id;
        boolean editing;
        WizardStep step = WizardStep.REGION;
        Location pos1;
        Location pos2;
        Location waitingLobby;
        Location breakerSpawn;
        Location spectatorSpawn;

        List<Location> playerSpawns = new ArrayList<>();

        ArenaWizard(String id) {
            this.id = id;
        }
    }

    private static final class ChatInput {
        final String type;
        final String arenaId;

        ChatInput(String type, String arenaId) {
            this.type = type;
            this.arenaId = arenaId;
        }
    }
}
