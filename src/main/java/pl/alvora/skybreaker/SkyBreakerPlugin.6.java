package pl.alvora.skybreaker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration menus;
    private FileConfiguration cosmetics;
    private FileConfiguration gameplay;
    private FileConfiguration battlepass;
    private FileConfiguration events;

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
    private final Map<String, GameSession> games = new HashMap<>();

    private final Map<UUID, String> playerArena = new HashMap<>();
    private final Map<UUID, Long> shotCooldowns = new HashMap<>();
    private final Set<UUID> activeShields = new HashSet<>();
    private final Map<UUID, Long> survivorAbilityCooldowns = new HashMap<>();
    private final Random random = new Random();

    private ItemStack cosmeticItem(Player p, String category, String id, boolean shop) {
        String path = "cosmetics." + category + ".items." + id;
        boolean owned = hasCosmetic(p, category, id);
        boolean selected = selectedCosmetic(p.getUniqueId(), category).equalsIgnoreCase(id);
        int price = cosmetics.getInt(path + ".price", 0);
        Material mat = material(cosmetics.getString(path + ".material", "NETHER_STAR"), Material.NETHER_STAR);
        List<String> lore = shop ? (owned ? menus.getStringList("items.cosmetics.owned-lore") : menus.getStringList("items.cosmetics.buy-lore")) : (selected ? menus.getStringList("items.cosmetics.selected-lore") : menus.getStringList("items.cosmetics.select-lore"));
        List<String> out = new ArrayList<>();
        for (String l : lore) out.add(l.replace("%cosmetic%", cosmeticDisplay(category, id)).replace("%type%", cosmeticTypeName(category)).replace("%price%", String.valueOf(price)).replace("%coins%", String.valueOf(p == null ? 0 : coins(p.getUniqueId()))).replace("%status%", selected ? messages.getString("words.selected", "Selected") : (owned ? messages.getString("words.owned", "Owned") : messages.getString("words.locked", "Locked"))));
        String prefix = selected ? messages.getString("words.selected-prefix", "&a✔ ") : (owned ? messages.getString("words.owned-prefix", "&b") : messages.getString("words.shop-prefix", "&e"));
        return named(new ItemStack(mat), prefix + cosmeticDisplay(category, id), out);
    }

    private void handleArenaJoinClick(Player p, int slot) {
        ConfigurationSection cs = arenas.getConfigurationSection("arenas");
        int guiSlot = 10;
        if (cs == null) return;
        // Arena slots skip the menu's border columns
        for (String id : cs.getKeys(false)) { if (guiSlot == 17 || guiSlot == 26 || guiSlot == 35) guiSlot += 2; if (guiSlot >= 44) break; if (guiSlot == slot) { p.closeInventory(); joinArena(p, id); return; } guiSlot++; }
    }

    private void joinArena(Player p, String arena) {
        recordName(p);
        if (!arenas.contains("arenas." + arena)) { msg(p, "arena.not-found", "%arena%", arena); return; }
        if (!arenaEnabled(arena)) { msg(p, "game.arena-disabled", "%arena%", displayName(arena)); return; }
        List<String> problems = validateArena(arena);
        if (!problems.isEmpty()) { msg(p, "game.arena-not-ready", "%arena%", arena, "%issues%", String.valueOf(problems.size())); return; }
        if (playerArena.containsKey(p.getUniqueId())) leaveArena(p, false);

        GameSession game = games.computeIfAbsent(arena, GameSession::new);
        int max = arenas.getInt("arenas." + arena + ".player-limit", -1);
        if (max > 0 && game.players.size() >= max) { msg(p, "game.arena-full", "%arena%", arena); return; }
        if (game.state == GameState.RUNNING) { msg(p, "game.already-running", "%arena%", arena); return; }

        game.players.add(p.getUniqueId());
        playerArena.put(p.getUniqueId(), arena);
        game.previousGameModes.putIfAbsent(p.getUniqueId(), p.getGameMode());
        Location l = locFromConfig("arenas." + arena + ".waiting-lobby");
        if (l != null) p.teleport(l);
        giveArenaLobbyItems(p);
        updateScoreboard(p);

        int startPlayers = minPlayers();
        int needed = Math.max(0, startPlayers - game.players.size());
        String limitText = playerLimitText(arena);
        msg(p, "game.joined", "%arena%", displayName(arena), "%players%", String.valueOf(game.players.size()), "%limit%", limitText, "%min%", String.valueOf(startPlayers), "%needed%", String.valueOf(needed));
        broadcast(game, "game.player-joined", "%player%", p.getName(), "%arena%", displayName(arena), "%players%", String.valueOf(game.players.size()), "%limit%", limitText, "%min%", String.valueOf(startPlayers), "%needed%", String.valueOf(needed));
        if (needed > 0) {
            broadcast(game, "game.waiting-for-players", "%arena%", displayName(arena), "%needed%", String.valueOf(needed), "%min%", String.valueOf(startPlayers), "%players%", String.valueOf(game.players.size()), "%limit%", limitText);
            announceGlobal("global.waiting-for-players", arena, "%arena%", displayName(arena), "%needed%", String.valueOf(needed), "%min%", String.valueOf(startPlayers), "%players%", String.valueOf(game.players.size()), "%limit%", limitText);
        }
        if (game.players.size() >= startPlayers && gameplay.getBoolean("gameplay.auto-start.enabled", true)) startCountdown(arena);
    }

    private void leaveArena(Player p, boolean notifyPlayer) {
        String arena = playerArena.remove(p.getUniqueId());
        if (arena == null) { if (notifyPlayer) msg(p, "game.not-in-arena"); return; }
        GameSession game = games.get(arena);
        if (game != null) {
            UUID id = p.getUniqueId();
            boolean wasRunning = game.state == GameState.RUNNING;
            boolean wasBreaker = game.breaker != null && game.breaker.equals(id);
            boolean wasSurvivor = game.survivors.remove(id);
            game.spectators.remove(id);
            game.players.remove(id);
            activeShields.remove(id);
            shotCooldowns.remove(id);
            survivorAbilityCooldowns.remove(id);
            clearGameItems(p);
            restorePlayerState(game, p);
            teleportAfterLeave(p);
            updateScoreboard(p);
            if (notifyPlayer) msg(p, "game.left", "%arena%", displayName(arena));
            broadcast(game, "game.player-left", "%player%", p.getName(), "%players%", String.valueOf(game.players.size()), "%limit%", playerLimitText(arena));
            if (game.players.isEmpty()) endGame(arena, false);
            else if (wasRunning && wasBreaker) endGame(arena, true);
            else if (wasRunning && wasSurvivor) { incStat(id, "survivor-losses", 1); checkWin(arena); }
            else if (!wasRunning && game.players.size() < minPlayers()) {
                if (game.countdownTask != null) { cancelTask(game.countdownTask); game.countdownTask = null; game.countdown = 0; broadcast(game, "game.countdown-cancelled"); }
            }
        }
    }

    private void startCountdown(String arena) {
        GameSession game = games.get(arena);
        if (game == null || game.state != GameState.WAITING || game.countdownTask != null) return;
        game.countdown = gameplay.getInt("gameplay.auto-start.countdown-seconds", 15);
        game.countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            GameSession current = games.get(arena);
            if (current == null || current.state != GameState.WAITING) return;
            if (current.players.size() < minPlayers()) { cancelTask(current.countdownTask); current.countdownTask = null; broadcast(current, "game.countdown-cancelled"); return; }
            if (current.countdown <= 0) { cancelTask(current.countdownTask); current.countdownTask = null; startGame(arena, Bukkit.getConsoleSender()); return; }
            if (shouldAnnounceCountdown(current.countdown)) {
                broadcast(current, "game.countdown", "%arena%", displayName(arena), "%seconds%", String.valueOf(current.countdown));
                if (current.countdown <= gameplay.getInt("announcements.global.starting-soon-threshold-seconds", 10)) {
                    announceGlobal("global.starting-soon", arena, "%arena%", displayName(arena), "%seconds%", String.valueOf(current.countdown), "%players%", String.valueOf(current.players.size()));
                }
            }
            current.countdown--;
        }, 0L, 20L);
    }

    private void startGame(String arena, CommandSender sender) { startGame(arena, sender, false); }
    private void startGame(String arena, CommandSender sender, boolean fromForceStart) {
        GameSession game = games.get(arena);
        if (game == null || game.players.isEmpty()) { msg(sender, "game.no-players", "%arena%", arena); return; }
        if (!arenaEnabled(arena)) { msg(sender, "game.arena-disabled", "%arena%", displayName(arena)); return; }
        if (!validateArena(arena).isEmpty()) { msg(sender, "game.arena-not-ready", "%arena%", arena, "%issues%", String.valueOf(validateArena(arena).size())); return; }
        int minPlayers = minPlayers();
        if (!fromForceStart && game.players.size() < minPlayers) { msg(sender, "game.not-enough-players", "%min%", String.valueOf(minPlayers)); return; }
        int minForce = Math.max(1, gameplay.getInt("gameplay.force-start.minimum-players", 1));
        if (fromForceStart && game.players.size() < minForce) { msg(sender, "game.force-start-needs-players", "%min%", String.valueOf(minForce)); return; }
        cancelTask(game.countdownTask);
        game.countdownTask = null;
        game.countdown = 0;
        game.state = GameState.RUNNING;
        game.survivors.clear();
        game.survivors.addAll(game.players);
        game.spectators.clear();
        game.changedBlocks.clear();
        chooseRoundEvent(game);

        game.breaker = chooseBreakerByChance(new ArrayList<>(game.players));
        updateBreakerChances(game);
        game.survivors.remove(game.breaker);

        List<String> spawns = arenas.getStringList("arenas." + arena + ".player-spawns");
        int spawnIndex = 0;
        for (UUID id : game.players) {
            addPassXp(id, battlepass.getInt("xp.game-played", 10));
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            game.previousGameModes.putIfAbsent(id, player.getGameMode());
            clearArenaLobbyItems(player);
            if (id.equals(game.breaker)) {
                Location l = locFromConfig("arenas." + arena + ".breaker-spawn");
                if (l != null) { player.teleport(l); game.breakerLockLocation = l.clone(); }
                applyGameMode(player, "gameplay.game-modes.breaker", null);
                giveBreakerWeapon(player);
                sendConfiguredTitle(player, "game-breaker");
            } else {
                Location l = deserialize(spawns.get(spawnIndex++ % spawns.size()));
                if (l != null) player.teleport(l);
                applyGameMode(player, "gameplay.game-modes.survivor", null);
                giveSurvivorAbilityItem(player);
                sendConfiguredTitle(player, "game-survivor");
            }
            incStat(id, "games-played", 1);
            updateScoreboard(player);
        }
        game.timeLeft = gameplay.getInt("gameplay.round-duration-seconds", 180);
        broadcast(game, "game.started", "%arena%", displayName(arena), "%breaker%", nameOf(game.breaker), "%time%", String.valueOf(game.timeLeft));
        announceGlobal("global.started", arena, "%arena%", displayName(arena), "%breaker%", nameOf(game.breaker), "%time%", String.valueOf(game.timeLeft));
        game.gameTask = Bukkit.getScheduler().runTaskTimer(this, () -> tickGame(arena), 20L, 20L);
        schedulePowerups(arena);
        checkWin(arena);
    }

    private void chooseRoundEvent(GameSession game) {
        game.currentEvent = "none";
        game.eventDisplay = messages.getString("events.none", "None");
        game.eventTimeLeft = 0;
        if (events == null || !events.getBoolean("settings.enabled", true)) return;
        int chance = Math.max(0, Math.min(100, events.getInt("settings.chance-percent", 100)));
        if (random.nextInt(100) >= chance) return;
        ConfigurationSection section = events.getConfigurationSection("events");
        if (section == null) return;
        List<String> choices = new ArrayList<>();
        for (String id : section.getKeys(false)) {
            if (!events.getBoolean("events." + id + ".enabled", true)) continue;
            int weight = Math.max(1, events.getInt("events." + id + ".weight", 1));
            for (int i = 0; i < weight; i++) choices.add(id);
        }
        if (choices.isEmpty()) return;
        String selected = choices.get(random.nextInt(choices.size()));
        game.currentEvent = selected;
        game.eventDisplay = color(events.getString("events." + selected + ".display-name", selected));
        game.eventTimeLeft = events.getInt("events." + selected + ".duration-seconds", 0);
        broadcast(game, "events.started", "%event%", game.eventDisplay, "%arena%", displayName(game.id));
        for (UUID id : game.players) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) sendConfiguredTitle(player, "event-started");
        }
    }

    private boolean hasRoundEvent(GameSession game, String id) {
        return game != null && game.currentEvent != null && game.currentEvent.equalsIgnoreCase(id);
    }

    private void tickGame(String arena) {
        GameSession game = games.get(arena);
        if (game == null || game.state != GameState.RUNNING) return;
        game.timeLeft--;
        if (game.eventTimeLeft > 0) {
            game.eventTimeLeft--;
            if (game.eventTimeLeft == 0) {
                broadcast(game, "events.ended", "%event%", game.eventDisplay, "%arena%", displayName(arena));
                game.currentEvent = "none";
                game.eventDisplay = messages.getString("events.none", "None");
            }
        }
        if (game.timeLeft == 60 || game.timeLeft == 30 || game.timeLeft <= 10) broadcast(game, "game.time-left", "%seconds%", String.valueOf(game.timeLeft));
        if (game.timeLeft <= 0) endGame(arena, true);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        String arena = playerArena.get(p.getUniqueId());
        if (arena == null) return;
        GameSession game = games.get(arena);
        if (game == null || game.state != GameState.RUNNING) return;

        if (game.breaker != null && game.breaker.equals(p.getUniqueId()) && gameplayBool("gameplay.breaker.freeze-at-spawn", true)) {
            Location to = e.getTo();
            Location lock = game.breakerLockLocation;
            if (to != null && lock != null && movedPosition(lock, to)) {
                // Keep the breaker at the spawn position but let them look around
                e.setTo(new Location(lock.getWorld(), lock.getX(), lock.getY(), lock.getZ(), to.getYaw(), to.getPitch()));
            }
            return;
        }
        if (!game.survivors.contains(p.getUniqueId())) return;

        checkPowerupCollection(game, p);
        if (e.getTo() != null && gameplayBool("gameplay.elimination.outside-region.enabled", true) && !insidePlayableArea(arena, e.getTo())) {
            if (consumeShieldAndRescue(p, arena, "outside-region")) return;
            eliminate(p, arena, "outside-region");
            return;
        }
        int voidY = gameplay.getInt("gameplay.void-y", -64);
        if (p.getLocation().getY() <= voidY) {
            if (consumeShieldAndRescue(p, arena, "void")) return;
            eliminate(p, arena, "void");
        }
    }

    private boolean movedPosition(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) return false;
        if (!a.getWorld().getName().equals(b.getWorld().getName())) return true;
        return Math.abs(a.getX() - b.getX()) > 0.015 || Math.abs(a.getY() - b.getY()) > 0.015 || Math.abs(a.getZ() - b.getZ()) > 0.015;
    }

    private void eliminate(Player p, String arena) { eliminate(p, arena, "void"); }
    private void eliminate(Player p, String arena, String reason) {
        GameSession game = games.get(arena);
        if (game == null || !game.survivors.remove(p.getUniqueId())) return;
        incStat(p.getUniqueId(), "survivor-losses", 1);
        if (game.breaker != null) { incStat(game.breaker, "players-dropped", 1); addCoins(game.breaker, gameplay.getInt("rewards.coins-per-drop", 5)); addPassXp(game.breaker, battlepass.getInt("xp.players-dropped", 5)); }
        game.spectators.add(p.getUniqueId());
        activeShields.remove(p.getUniqueId());
        clearGameItems(p);
        playDeathCosmetic(p);
        applySpectatorState(game, p);
        Location l = locFromConfig("arenas." + arena + ".spectator-spawn");
        if (l != null) p.teleport(l);
        giveSpectatorItems(p);
        updateScoreboard(p);
        msg(p, reason.equals("outside-region") ? "game.eliminated-outside-region" : "game.eliminated", "%arena%", displayName(arena), "%player%", p.getName(), "%remaining%", String.valueOf(game.survivors.size()));
        msg(p, "game.now-spectating", "%arena%", displayName(arena));
        sendConfiguredTitle(p, "game-eliminated");
        broadcast(game, reason.equals("outside-region") ? "game.player-left-region" : "game.player-dropped", "%arena%", displayName(arena), "%player%", p.getName(), "%remaining%", String.valueOf(game.survivors.size()));
        announceGlobal(reason.equals("outside-region") ? "global.boundary-elimination" : "global.elimination", arena, "%arena%", displayName(arena), "%player%", p.getName(), "%remaining%", String.valueOf(game.survivors.size()));
        checkWin(arena);
    }

    private void checkWin(String arena) {
        GameSession game = games.get(arena);
        if (game == null || game.state != GameState.RUNNING) return;
        if (game.survivors.isEmpty()) endGame(arena, false);
    }

}
