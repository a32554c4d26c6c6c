/*
 * Runs a round-based block-breaking minigame on a Bukkit server from one class that is at once the
 * command executor, tab completer and event listener. On enable it copies bundled YAML files into
 * the data folder, merges missing default keys into them, loads each into its own configuration,
 * and starts repeating tasks for scoreboards, data autosave and movement cosmetics. Admins define
 * arenas through a wand-and-chat wizard; players join an arena, a per-arena GameSession tracks the
 * lobby countdown, the chosen breaker, survivors, spectators, broken blocks and powerups, and
 * endGame restores the blocks and every player's state. Player progress (coins, stats, classes,
 * cosmetics, pass XP, crates, achievements) lives in the data configuration, saved by autosave and
 * after most purchases. Menus are chest inventories recognised only by their configured titles,
 * and a click is mapped back to an entry by replaying the same slot walk that built the menu.
 */
package pl.alvora.skybreaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.Vector;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Round state for one arena, created by joinArena on the first join and removed by endGame.
     * players holds everyone who joined, including those later eliminated; survivors and
     * spectators are subsets filled by startGame and eliminate. The three task fields are
     * cancelled together in endGame, and previousGameModes keeps each player's mode from the first
     * time it was stored so leaving can restore it.
     */
    private static final class GameSession {
        final String id;
        final Set<UUID> players = new LinkedHashSet<>();
        final Set<UUID> survivors = new LinkedHashSet<>();
        final Set<UUID> spectators = new LinkedHashSet<>();
        final Map<UUID, GameMode> previousGameModes = new HashMap<>();
        /**
         * Keyed by blockKey strings; each value is the block's material before its first break in
         * the round, so a block broken twice still restores to its original type.
         */
        final Map<String, Material> changedBlocks = new LinkedHashMap<>();
        final Map<UUID, PowerupSpawn> powerupSpawns = new LinkedHashMap<>();
        /**
         * Null until startGame picks one; compared with player ids by onMove, fireBreakerWeapon,
         * leaveArena and the scoreboard role text.
         */
        UUID breaker;
        /**
         * Copy of the breaker spawn taken at round start; onMove snaps the breaker back to this
         * position while letting them turn.
         */
        Location breakerLockLocation;
        GameState state = GameState.WAITING;
        /**
         * Lobby seconds remaining, decremented once per run of the countdown task; the round
         * starts on the run that finds it at zero or below.
         */
        int countdown;
        /**
         * Round seconds remaining, decremented once per second by tickGame; reaching zero ends the
         * round in the survivors' favour.
         */
        int timeLeft;
        /**
         * The id "none" means no round event; hasRoundEvent compares against this value
         * case-insensitively.
         */
        String currentEvent = "none";
        String eventDisplay = "None";
        /**
         * Seconds until the event ends; tickGame only counts it down while it is above zero, so a
         * configured duration of 0 keeps the event for the whole round.
         */
        int eventTimeLeft;
        BukkitTask countdownTask;
        BukkitTask gameTask;
        BukkitTask powerupTask;

        GameSession(String id) {
            this.id = id;
        }
    }

    /**
     * Snapshot taken when a breaker projectile is launched and stored in projectileShots under the
     * projectile's id, so the hit handler applies the class, type and radius that were active at
     * fire time.
     */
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

    /**
     * One admin's progress through arena setup. A new arena walks REGION, WAITING_LOBBY,
     * PLAYER_SPAWNS, BREAKER_SPAWN and SPECTATOR_SPAWN, collecting points in memory until
     * saveWizard writes them all; with editing set, the settings menu starts at a single step and
     * that step writes straight to the arena config and usually ends the wizard.
     */
    private static final class ArenaWizard {
        final String id;
        boolean editing;
        WizardStep step = WizardStep.REGION;
        Location pos1;
        Location pos2;
        Location waitingLobby;
        Location breakerSpawn;
        Location spectatorSpawn;
        /**
         * Only used for new arenas; edit mode appends spawns directly to the stored list instead.
         */
        List<Location> playerSpawns = new ArrayList<>();

        ArenaWizard(String id) {
            this.id = id;
        }
    }

    /**
     * A pending one-shot chat prompt: type is "create-arena", "rename" or "limit", and arenaId is
     * null for "create-arena".
     */
    private static final class ChatInput {
        final String type;
        final String arenaId;

        ChatInput(String type, String arenaId) {
            this.type = type;
            this.arenaId = arenaId;
        }
    }

    /**
     * Each handle is assigned in loadFiles; arenasFile and dataFile are also written again later
     * by saveArenas and saveData.
     */
    private File messagesFile;
    private File arenasFile;
    private File menusFile;
    private File classesFile;
    private File cosmeticsFile;
    private File powerupsFile;
    private File gameplayFile;
    private File achievementsFile;
    private File battlepassFile;
    private File cratesFile;
    private File scoreboardsFile;
    private File storageFile;
    private File eventsFile;
    private File dataFile;

    /**
     * Replaced wholesale by loadFiles, so a reload swaps every configuration at once; code reads
     * them at call time rather than caching values.
     */
    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration menus;
    private FileConfiguration classes;
    private FileConfiguration cosmetics;
    private FileConfiguration powerups;
    private FileConfiguration gameplay;
    private FileConfiguration achievements;
    private FileConfiguration battlepass;
    private FileConfiguration crates;
    private FileConfiguration scoreboards;
    private FileConfiguration storage;
    private FileConfiguration events;
    private FileConfiguration data;

    /**
     * Concurrent maps, since onChat reads and removes entries from the asynchronous chat event
     * while click and interact handlers change them on the main thread.
     */
    private final Map<UUID, ArenaWizard> wizards = new ConcurrentHashMap<>();
    private final Map<UUID, ChatInput> chatInputs = new ConcurrentHashMap<>();

    /**
     * Default weapon name used by giveBreakerWeapon when messages.yml has no name; isBreakerWeapon
     * matches by a separate configurable substring.
     */
    private static final String BREAKER_WEAPON_NAME = "&dBreaker Blaster";
    private static final String HOTBAR_CLASS_KEY = "skybreaker:class_selector";
    private static final String HOTBAR_LEAVE_KEY = "skybreaker:leave_arena";


    /**
     * Active sessions by arena id; an entry exists from the first join until endGame removes it.
     */
    private final Map<String, GameSession> games = new HashMap<>();
    /**
     * Which arena each player is in; the protection handlers, onMove and the scoreboard all decide
     * arena membership from this map alone.
     */
    private final Map<UUID, String> playerArena = new HashMap<>();
    /**
     * Epoch milliseconds of each breaker's last accepted shot, compared with the class cooldown in
     * fireBreakerWeapon.
     */
    private final Map<UUID, Long> shotCooldowns = new HashMap<>();
    /**
     * Players whose next void or boundary elimination is replaced by a teleport;
     * consumeShieldAndRescue removes the entry when it is used.
     */
    private final Set<UUID> activeShields = new HashSet<>();
    /**
     * Last protection message time per player, shared across all protection messages by
     * msgCooldown.
     */
    private final Map<UUID, Long> protectionMessageCooldowns = new HashMap<>();
    /**
     * Epoch milliseconds of each survivor's last ability use.
     */
    private final Map<UUID, Long> survivorAbilityCooldowns = new HashMap<>();
    /**
     * Projectiles still in flight, keyed by entity id; an entry goes away on hit, when the
     * projectile's life timer runs out, or when its arena ends.
     */
    private final Map<UUID, ShotData> projectileShots = new HashMap<>();

    private final Random random = new Random();
    private BukkitTask scoreboardTask;
    private BukkitTask dataSaveTask;
    private BukkitTask cosmeticsTask;

    @Override
    public void onEnable() {
        ensureFiles();
        loadFiles();
        PluginCommand command = getCommand("skybreaker");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
        PluginCommand sbCommand = getCommand("sb");
        if (sbCommand != null) {
            sbCommand.setExecutor(this);
            sbCommand.setTabCompleter(this);
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        startScoreboardTask();
        startDataAutosave();
        startCosmeticsTask();
        getLogger().info("SkyBreaker 2.0.27-alpha enabled.");
    }

    /**
     * Copies each bundled resource into the data folder only when no file of that name exists
     * there, so edited files are left as they are; config.yml is copied too, although the rest of
     * the class reads it only through reloadConfig.
     */
    private void ensureFiles() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        saveIfMissing("messages.yml");
        saveIfMissing("arenas.yml");
        saveIfMissing("menus.yml");
        saveIfMissing("classes.yml");
        saveIfMissing("cosmetics.yml");
        saveIfMissing("powerups.yml");
        saveIfMissing("gameplay.yml");
        saveIfMissing("achievements.yml");
        saveIfMissing("battlepass.yml");
        saveIfMissing("crates.yml");
        saveIfMissing("scoreboards.yml");
        saveIfMissing("storage.yml");
        saveIfMissing("events.yml");
        saveIfMissing("config.yml");
        saveIfMissing("data.yml");
    }

    /**
     * saveResource with replace false writes the jar copy of the named resource into the data
     * folder.
     */
    private void saveIfMissing(String name) {
        if (!new File(getDataFolder(), name).exists()) saveResource(name, false);
    }

    /**
     * Called at enable and by the reload subcommand; it reassigns every file handle and
     * configuration field, so any configuration captured earlier in a lambda keeps pointing at the
     * old object.
     */
    private void loadFiles() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        arenasFile = new File(getDataFolder(), "arenas.yml");
        menusFile = new File(getDataFolder(), "menus.yml");
        classesFile = new File(getDataFolder(), "classes.yml");
        cosmeticsFile = new File(getDataFolder(), "cosmetics.yml");
        powerupsFile = new File(getDataFolder(), "powerups.yml");
        gameplayFile = new File(getDataFolder(), "gameplay.yml");
        achievementsFile = new File(getDataFolder(), "achievements.yml");
        battlepassFile = new File(getDataFolder(), "battlepass.yml");
        cratesFile = new File(getDataFolder(), "crates.yml");
        scoreboardsFile = new File(getDataFolder(), "scoreboards.yml");
        storageFile = new File(getDataFolder(), "storage.yml");
        eventsFile = new File(getDataFolder(), "events.yml");
        dataFile = new File(getDataFolder(), "data.yml");
        messages = loadYamlWithDefaults(messagesFile, "messages.yml");
        arenas = loadYamlWithDefaults(arenasFile, "arenas.yml");
        menus = loadYamlWithDefaults(menusFile, "menus.yml");
        classes = loadYamlWithDefaults(classesFile, "classes.yml");
        cosmetics = loadYamlWithDefaults(cosmeticsFile, "cosmetics.yml");
        powerups = loadYamlWithDefaults(powerupsFile, "powerups.yml");
        gameplay = loadYamlWithDefaults(gameplayFile, "gameplay.yml");
        achievements = loadYamlWithDefaults(achievementsFile, "achievements.yml");
        battlepass = loadYamlWithDefaults(battlepassFile, "battlepass.yml");
        crates = loadYamlWithDefaults(cratesFile, "crates.yml");
        scoreboards = loadYamlWithDefaults(scoreboardsFile, "scoreboards.yml");
        storage = loadYamlWithDefaults(storageFile, "storage.yml");
        events = loadYamlWithDefaults(eventsFile, "events.yml");
        data = loadYamlWithDefaults(dataFile, "data.yml");
    }

    /**
     * Loads the file from disk, adds any keys present only in the jar copy, and saves the merged
     * result back so newly added default keys appear in the file. When the jar has no such
     * resource nothing is merged or saved; any failure is logged and the disk version is returned
     * unchanged.
     */
    private FileConfiguration loadYamlWithDefaults(File file, String resourceName) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        try (InputStream stream = getResource(resourceName)) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
                mergeDefaultsSafely(cfg, defaults);
                cfg.save(file);
            }
        } catch (Throwable throwable) {
            getLogger().warning("Could not merge defaults for " + resourceName + ": " + throwable.getMessage());
        }
        return cfg;
    }

    // Copies missing leaf values from the bundled defaults without overwriting existing ones
    private void mergeDefaultsSafely(FileConfiguration target, YamlConfiguration defaults) {
        try {
            // Methods are looked up by reflection on the runtime classes; getKeys(true) returns
            // every nested path, so a default tree a.b.c yields the keys a, a.b and a.b.c.
            Method getKeys = defaults.getClass().getMethod("getKeys", boolean.class);
            Method getValue = defaults.getClass().getMethod("get", String.class);
            Method contains = target.getClass().getMethod("contains", String.class);
            Method set = target.getClass().getMethod("set", String.class, Object.class);
            @SuppressWarnings("unchecked")
            Set<String> keys = (Set<String>) getKeys.invoke(defaults, true);
            for (String key : keys) {
                Object value = getValue.invoke(defaults, key);
                // Section values are skipped so an existing section in the target is never
                // replaced; their leaves still arrive separately through the deep key set.
                if (value instanceof ConfigurationSection) continue;
                boolean exists = (Boolean) contains.invoke(target, key);
                if (!exists) set.invoke(target, key, value);
            }
        } catch (Throwable throwable) {
            getLogger().warning("Could not merge defaults safely: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * A failed write is only logged; the in-memory arena configuration keeps the change and the
     * next successful save writes it.
     */
    private void saveArenas() {
        try {
            arenas.save(arenasFile);
        } catch (IOException exception) {
            getLogger().warning("Could not save arenas.yml: " + exception.getMessage());
        }
    }

    private void saveData() {
        try {
            data.save(dataFile);
        } catch (IOException exception) {
            getLogger().warning("Could not save data.yml: " + exception.getMessage());
        }
    }

    @Override
    public void onDisable() {
        cancelTask(scoreboardTask);
        cancelTask(dataSaveTask);
        cancelTask(cosmeticsTask);
        projectileShots.clear();
        // Iterates over a copy of the keys because endGame removes each session from games.
        for (String arenaId : new ArrayList<>(games.keySet())) { games.get(arenaId).state = GameState.WAITING; endGame(arenaId, false); }
        for (Player player : onlinePlayersSafe()) clearScoreboard(player);
        saveData();
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                sendHelp(sender);
                return true;
            }
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("reload")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                // reloadConfig refreshes config.yml, loadFiles re-reads the rest, and the three
                // tasks are restarted so changed intervals and enabled flags take effect without a
                // server restart.
                reloadConfig();
                loadFiles();
                restartScoreboardTask();
                restartDataAutosave();
                restartCosmeticsTask();
                msg(sender, "admin.reload");
                return true;
            }
            if (sub.equals("menu")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                openMainMenu(player);
                return true;
            }
            if (sub.equals("validate")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                validateAll(sender);
                return true;
            }
            if (sub.equals("doctor")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                sendDoctor(sender);
                return true;
            }
            if (sub.equals("join")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                if (args.length < 2) { msg(sender, "game.join-usage"); return true; }
                joinArena(player, sanitizeId(args[1]));
                return true;
            }
            if (sub.equals("leave")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                leaveArena(player, true);
                return true;
            }
            if (sub.equals("start")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                if (args.length < 2) { msg(sender, "game.start-usage"); return true; }
                startGame(sanitizeId(args[1]), sender, true);
                return true;
            }
            if (sub.equals("stats")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                recordName(player);
                sendStats(player);
                return true;
            }
            if (sub.equals("scoreboard")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                toggleScoreboard(player);
                return true;
            }
            if (sub.equals("storage")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                sendStorageInfo(sender);
                return true;
            }
            if (sub.equals("savedata")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                saveData();
                msg(sender, "storage.saved");
                return true;
            }
            if (sub.equals("achievements")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                recordName(player);
                sendAchievements(player);
                return true;
            }
            if (sub.equals("pass")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                recordName(player);
                openPass(player);
                return true;
            }
            if (sub.equals("crate")) {
                if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
                if (args.length < 2) { msg(sender, "crates.usage"); return true; }
                openCrate(player, sanitizeId(args[1]));
                return true;
            }
            if (sub.equals("givecrate")) {
                if (!perm(sender, "skybreaker.admin")) return true;
                if (args.length < 4) { msg(sender, "crates.give-usage"); return true; }
                // Arguments are the target's UUID string, a crate id and an amount; an unparsable
                // amount becomes 1, and giveCrateCommand raises anything below 1 to 1.
                giveCrateCommand(sender, args[1], sanitizeId(args[2]), parseInt(args[3], 1));
                return true;
            }
            if (sub.equals("top")) {
                // Has no permission or player check, so the console can use it; with no stat
                // argument it ranks coins.
                sendLeaderboard(sender, args.length >= 2 ? args[1] : "coins");
                return true;
            }
            if (sub.equals("arena")) return arenaCommand(sender, args);

            msg(sender, "general.unknown-command");
            return true;
        } catch (Throwable throwable) {
            getLogger().warning("Command failed safely: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            msg(sender, "general.command-error");
            return true;
        }
    }

    /**
     * The permission check runs before the player check, so a console sender with the permission
     * gets the players-only message. For create, an id that sanitizes to nothing, such as "!!!",
     * is rejected, and an existing arena id is refused; otherwise a fresh wizard starts and the
     * wand replaces hotbar slot 0.
     */
    private boolean arenaCommand(CommandSender sender, String[] args) {
        if (!perm(sender, "skybreaker.admin")) return true;
        if (!(sender instanceof Player player)) { msg(sender, "general.players-only"); return true; }
        if (args.length < 2) { msg(player, "arena.help"); return true; }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("create")) {
            if (args.length < 3) { msg(player, "arena.create-usage"); return true; }
            String arenaId = sanitizeId(args[2]);
            if (arenaId.isEmpty()) { msg(player, "arena.invalid-name"); return true; }
            if (arenas.contains("arenas." + arenaId)) { msg(player, "arena.already-exists", "%arena%", arenaId); return true; }
            ArenaWizard wizard = new ArenaWizard(arenaId);
            wizards.put(player.getUniqueId(), wizard);
            giveWizardStick(player);
            msg(player, "wizard.started", "%arena%", arenaId);
            msg(player, "wizard.step-region");
            sendConfiguredTitle(player, "wizard-region");
            return true;
        }
        if (action.equals("menu")) {
            openArenaList(player);
            return true;
        }
        if (action.equals("cancel")) {
            // Only forgets the wizard; points already collected for a new arena are discarded
            // because nothing was written yet, and the wand item stays in the inventory.
            wizards.remove(player.getUniqueId());
            msg(player, "wizard.cancelled");
            return true;
        }
        msg(player, "arena.help");
        return true;
    }


    /**
     * Only reports the configured storage values; the same defaults as startDataAutosave (enabled,
     * 120 seconds) are shown when keys are missing.
     */
    private void sendStorageInfo(CommandSender sender) {
        String type = storage.getString("storage.type", "YAML");
        String autosave = String.valueOf(storage.getBoolean("storage.yaml.autosave.enabled", true));
        String interval = String.valueOf(storage.getInt("storage.yaml.autosave.interval-seconds", 120));
        msg(sender, "storage.header");
        msg(sender, "storage.type", "%type%", type);
        msg(sender, "storage.autosave", "%enabled%", autosave, "%interval%", interval);
        msg(sender, "storage.note");
    }

    /**
     * Cancels any earlier timer first so a reload never leaves two autosave tasks running. The
     * interval is clamped to at least 15 seconds and converted to ticks at 20 per second; the
     * default 120 seconds gives 2400 ticks, used both as the first delay and as the period.
     */
    private void startDataAutosave() {
        cancelTask(dataSaveTask);
        if (storage == null || !storage.getBoolean("storage.yaml.autosave.enabled", true)) return;
        int interval = Math.max(15, storage.getInt("storage.yaml.autosave.interval-seconds", 120));
        dataSaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try { saveData(); } catch (Throwable throwable) { getLogger().warning("Autosave failed safely: " + throwable.getMessage()); }
        }, interval * 20L, interval * 20L);
    }

    private void restartDataAutosave() { startDataAutosave(); }

    /**
     * Lines come from help.lines in messages.yml and are only colour-translated; no placeholders
     * are replaced.
     */
    private void sendHelp(CommandSender sender) {
        List<String> lines = messages.getStringList("help.lines");
        for (String line : lines) sender.sendMessage(color(line));
    }

    /**
     * Sends the no-permission message itself, so callers just return when this yields false.
     */
    private boolean perm(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        msg(sender, "general.no-permission");
        return false;
    }

    // Menus
    private void openMainMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("main"), title("main"));
        fill(inv);
        set(inv, 10, item(Material.COMPASS, "main.play"));
        set(inv, 12, item(Material.EMERALD, "main.shop"));
        set(inv, 14, item(Material.DIAMOND_SWORD, "main.classes"));
        set(inv, 16, item(Material.ENDER_CHEST, "main.cosmetics"));
        set(inv, 20, item(Material.PLAYER_HEAD, "main.stats"));
        set(inv, 22, item(Material.BOOK, "main.pass"));
        set(inv, 24, item(Material.NETHER_STAR, "main.achievements"));
        player.openInventory(inv);
    }

    /**
     * The back button sits in the last slot, which the click handler finds as size("shop") minus
     * 1.
     */
    private void openShop(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop"), title("shop"));
        fill(inv);
        set(inv, 10, item(Material.DIAMOND_SWORD, "shop.breaker-classes"));
        set(inv, 12, item(Material.FEATHER, "shop.survivor-classes"));
        set(inv, 14, item(Material.ENDER_CHEST, "shop.cosmetics"));
        set(inv, 16, item(Material.BOOK, "shop.pass"));
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("classes"), title("classes"));
        fill(inv);
        set(inv, 11, item(Material.DIAMOND_SWORD, "classes.breaker"));
        set(inv, 15, item(Material.FEATHER, "classes.survivor"));
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Lists enabled breaker classes the player owns, in config order, from slot 10.
     * classIdByOwnedSlot maps a click back by repeating the same filters and slot walk, so both
     * must change together.
     */
    private void openBreakerClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("breaker-classes"), title("breaker-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("classes");
        // With a 27-slot menu the walk fills 10 to 16, jumps from 17 to 19, fills 19 to 25, then
        // jumps from 26 to 28, which is past the last usable slot, so at most 14 classes are
        // shown.
        int slot = 10;
        if (section != null) {
            for (String id : section.getKeys(false)) {
                if (!classes.getBoolean("classes." + id + ".enabled", true)) continue;
                if (!hasClass(player, id)) continue;
                // Skip the border columns of the menu
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                // Stops before the last slot, which holds the back button.
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot, classSelectItem(player, id));
                slot++;
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Same layout as the breaker list but for survivor classes; survivorClassIdByOwnedSlot replays
     * this walk to resolve clicks.
     */
    private void openSurvivorClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("survivor-classes"), title("survivor-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("survivor-classes");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!classes.getBoolean("survivor-classes." + key + ".enabled", true) || !hasSurvivorClass(player, key)) continue;
                // skip the border columns between rows
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, survivorClassSelectItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Shop view lists every enabled class, owned or not, so its slot positions differ from the
     * selection menu; classIdBySlotAll replays this walk.
     */
    private void openShopClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop-classes"), title("shop-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("classes");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!classes.getBoolean("classes." + key + ".enabled", true)) continue;
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, classShopItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Shop view of all enabled survivor classes; survivorClassIdBySlotAll replays this walk to
     * resolve clicks.
     */
    private void openShopSurvivorClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop-survivor-classes"), title("shop-survivor-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("survivor-classes");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!classes.getBoolean("survivor-classes." + key + ".enabled", true)) continue;
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, survivorClassShopItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Category buttons at 11, 13 and 15 open the selection views; the click handler uses the same
     * slots.
     */
    private void openCosmetics(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("cosmetics"), title("cosmetics"));
        fill(inv);
        set(inv, 11, item(Material.FEATHER, "cosmetics.movement"));
        set(inv, 13, item(Material.NETHER_STAR, "cosmetics.shooting"));
        set(inv, 15, item(Material.ARMOR_STAND, "cosmetics.death"));
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Same layout as the selection hub but with its own title, which routes clicks to the shop
     * branches.
     */
    private void openShopCosmetics(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop-cosmetics"), title("shop-cosmetics"));
        fill(inv);
        set(inv, 11, item(Material.FEATHER, "cosmetics.movement"));
        set(inv, 13, item(Material.NETHER_STAR, "cosmetics.shooting"));
        set(inv, 15, item(Material.ARMOR_STAND, "cosmetics.death"));
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * The menu key comes from the mode and category, so "death" in shop mode uses the
     * "shop-cosmetic-death" size and title. The selection view hides cosmetics the player does not
     * own, while the shop lists every enabled one; cosmeticIdBySlot replays this walk with the
     * same filters.
     */
    private void openCosmeticCategory(Player player, String category, boolean shop) {
        String path = shop ? "shop-cosmetic-" + category : "cosmetic-" + category;
        Inventory inv = Bukkit.createInventory(null, size(path), title(path));
        fill(inv);
        ConfigurationSection section = cosmetics == null ? null : cosmetics.getConfigurationSection("cosmetics." + category + ".items");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!cosmetics.getBoolean("cosmetics." + category + ".items." + key + ".enabled", true)) continue;
                if (!shop && !hasCosmetic(player, category, key)) continue;
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, cosmeticItem(player, category, key, shop));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Slot 4 shows overall progress; reward entries are listed for keys that parse to positive
     * integers, in config order, and other keys take no slot. passRewardLevelBySlot repeats the
     * same skip and walk to map a click to a level.
     */
    private void openPass(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("pass"), title("pass"));
        fill(inv);
        int level = passLevel(player.getUniqueId());
        int xp = passXp(player.getUniqueId());
        // Clamped to at least 1 because replacePassList takes xp modulo this value and passLevel
        // divides by it.
        int needed = Math.max(1, battlepass.getInt("settings.xp-per-level", 100));
        set(inv, 4, named(new ItemStack(Material.BOOK), menus.getString("items.pass.progress.name", "&eSeason Progress"), replacePassList(menus.getStringList("items.pass.progress.lore"), player, level, xp, needed, 0)));
        ConfigurationSection rewards = battlepass.getConfigurationSection("rewards");
        int slot = 10;
        if (rewards != null) {
            for (String key : rewards.getKeys(false)) {
                int reqLevel = parseInt(key, -1);
                if (reqLevel <= 0) continue;
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, passRewardItem(player, reqLevel));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openStatsMenu(Player player) {
        // Records the player's name first so leaderboards can show it later; the back button is at
        // slot 26.
        recordName(player);
        Inventory inv = Bukkit.createInventory(null, size("stats"), title("stats"));
        fill(inv);
        set(inv, 10, named(new ItemStack(Material.GOLD_INGOT), messages.getString("menus.stats.coins.name", "&eCoins"), replaceList(messages.getStringList("menus.stats.coins.lore"), player)));
        set(inv, 12, named(new ItemStack(Material.DIAMOND_SWORD), messages.getString("menus.stats.breaker.name", "&dBreaker"), replaceList(messages.getStringList("menus.stats.breaker.lore"), player)));
        set(inv, 14, named(new ItemStack(Material.FEATHER), messages.getString("menus.stats.survivor.name", "&aSurvivor"), replaceList(messages.getStringList("menus.stats.survivor.lore"), player)));
        set(inv, 16, named(new ItemStack(Material.TARGET), messages.getString("menus.stats.combat.name", "&cCombat"), replaceList(messages.getStringList("menus.stats.combat.lore"), player)));
        set(inv, 22, item(Material.NETHER_STAR, "main.achievements"));
        set(inv, 26, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Lists every configured achievement in config order, including disabled ones, which
     * checkAchievements never unlocks.
     */
    private void openAchievementsMenu(Player player) {
        recordName(player);
        Inventory inv = Bukkit.createInventory(null, size("achievements"), title("achievements"));
        fill(inv);
        ConfigurationSection section = achievements.getConfigurationSection("achievements");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, achievementItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Returns a new list; each line gets the player stat placeholders from
     * applyPlayerPlaceholders.
     */
    private List<String> replaceList(List<String> list, Player player) {
        List<String> result = new ArrayList<>();
        for (String line : list) result.add(applyPlayerPlaceholders(line, player));
        return result;
    }


    /**
     * Always 54 slots regardless of menus.yml; arena entries stop before slot 44, leaving room for
     * the back button at 49, so at most 28 arenas (10-16, 19-25, 28-34, 37-43) appear.
     * handleArenaJoinClick replays this walk.
     */
    private void openPublicArenaList(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, title("play-arenas"));
        fill(inv);
        ConfigurationSection section = arenas.getConfigurationSection("arenas");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= 44) break;
                set(inv, slot++, arenaPlayItem(key));
            }
        }
        set(inv, 49, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Admin view with the same 54-slot walk as the public list; slot 49 holds the create button
     * instead of a back button, and handleArenaListClick replays the walk.
     */
    private void openArenaList(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, title("arena-list"));
        fill(inv);
        ConfigurationSection section = arenas.getConfigurationSection("arenas");
        int slot = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= 44) break;
                set(inv, slot++, arenaItem(key));
            }
        }
        set(inv, 49, item(Material.LIME_DYE, "arena-list.create"));
        player.openInventory(inv);
    }

    /**
     * The arena id is substituted into the title, and onInventoryClick recovers it by stripping
     * the title's fixed prefix. Slot numbers must stay in step with handleArenaSettingsClick.
     */
    private void openArenaSettings(Player player, String arena) {
        Inventory inv = Bukkit.createInventory(null, 54, title("arena-settings").replace("%arena%", arena));
        fill(inv);
        set(inv, 4, arenaOverviewItem(arena));
        set(inv, 8, arenaToggleItem(arena));
        set(inv, 10, item(Material.NAME_TAG, "arena-settings.rename"));
        set(inv, 12, item(Material.PLAYER_HEAD, "arena-settings.limit"));
        set(inv, 14, item(Material.STICK, "arena-settings.region"));
        set(inv, 18, item(Material.EMERALD, "arena-settings.waiting-lobby"));
        set(inv, 20, item(Material.COMPASS, "arena-settings.player-spawns"));
        set(inv, 22, item(Material.DIAMOND_SWORD, "arena-settings.breaker-spawn"));
        set(inv, 24, item(Material.ENDER_PEARL, "arena-settings.spectator-spawn"));
        set(inv, 28, item(Material.ENDER_PEARL, "arena-settings.teleport-waiting"));
        set(inv, 30, item(Material.DIAMOND_SWORD, "arena-settings.teleport-breaker"));
        set(inv, 32, item(Material.COMPASS, "arena-settings.teleport-spectator"));
        set(inv, 34, item(Material.BARRIER, "arena-settings.clear-spawns"));
        set(inv, 40, item(Material.REDSTONE, "arena-settings.delete"));
        set(inv, 49, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    /**
     * Its title also carries the arena id after a fixed prefix; slots 11 and 15 are handled by
     * handleDeleteConfirmClick.
     */
    private void openDeleteConfirm(Player player, String arena) {
        Inventory inv = Bukkit.createInventory(null, 27, title("arena-delete-confirm").replace("%arena%", arena));
        fill(inv);
        set(inv, 11, item(Material.LIME_DYE, "arena-delete-confirm.cancel"));
        set(inv, 15, item(Material.REDSTONE, "arena-delete-confirm.confirm"));
        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        try {
            if (!(event.getWhoClicked() instanceof Player player)) return;
            String title = event.getView().getTitle();
            if (!isSkyTitle(title)) return;
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (title.equals(title("main"))) {
                if (slot == 12) openShop(player);
                else if (slot == 14) openClasses(player);
                else if (slot == 16) openCosmetics(player);
                else if (slot == 20) openStatsMenu(player);
                else if (slot == 22) openPass(player);
                else if (slot == 24) openAchievementsMenu(player);
                else if (slot == 10) openPublicArenaList(player);
                return;
            }
            if (title.equals(title("shop"))) {
                if (slot == 10) openShopClasses(player);
                else if (slot == 12) openShopSurvivorClasses(player);
                else if (slot == 14) openShopCosmetics(player);
                else if (slot == 16) openPass(player);
                else if (slot == size("shop") - 1) openMainMenu(player);
                return;
            }
            if (title.equals(title("classes"))) {
                if (slot == 11) openBreakerClasses(player);
                else if (slot == 15) openSurvivorClasses(player);
                else if (slot == size("classes") - 1) openMainMenu(player);
                return;
            }
            if (title.equals(title("breaker-classes"))) {
                if (slot == size("breaker-classes") - 1) openClasses(player);
                else handleClassSelectClick(player, slot);
                return;
            }
            if (title.equals(title("survivor-classes"))) {
                if (slot == size("survivor-classes") - 1) openClasses(player);
                else handleSurvivorClassSelectClick(player, slot);
                return;
            }
            if (title.equals(title("shop-classes"))) {
                if (slot == size("shop-classes") - 1) openShop(player);
                else handleClassShopClick(player, slot);
                return;
            }
            if (title.equals(title("shop-survivor-classes"))) {
                if (slot == size("shop-survivor-classes") - 1) openShop(player);
                else handleSurvivorClassShopClick(player, slot);
                return;
            }
            if (title.equals(title("cosmetics"))) {
                if (slot == 11) openCosmeticCategory(player, "movement", false);
                else if (slot == 13) openCosmeticCategory(player, "shooting", false);
                else if (slot == 15) openCosmeticCategory(player, "death", false);
                else if (slot == size("cosmetics") - 1) openMainMenu(player);
                return;
            }
            if (title.equals(title("shop-cosmetics"))) {
                if (slot == 11) openCosmeticCategory(player, "movement", true);
                else if (slot == 13) openCosmeticCategory(player, "shooting", true);
                else if (slot == 15) openCosmeticCategory(player, "death", true);
                else if (slot == size("shop-cosmetics") - 1) openShop(player);
                return;
            }
            if (title.equals(title("cosmetic-movement"))) {
                if (slot == size("cosmetic-movement") - 1) openCosmetics(player);
                else handleCosmeticSelectClick(player, "movement", slot);
                return;
            }
            if (title.equals(title("cosmetic-shooting"))) {
                if (slot == size("cosmetic-shooting") - 1) openCosmetics(player);
                else handleCosmeticSelectClick(player, "shooting", slot);
                return;
            }
            if (title.equals(title("cosmetic-death"))) {
                if (slot == size("cosmetic-death") - 1) openCosmetics(player);
                else handleCosmeticSelectClick(player, "death", slot);
                return;
            }
            if (title.equals(title("shop-cosmetic-movement"))) {
                if (slot == size("shop-cosmetic-movement") - 1) openShopCosmetics(player);
                else handleCosmeticShopClick(player, "movement", slot);
                return;
            }
            if (title.equals(title("shop-cosmetic-shooting"))) {
                if (slot == size("shop-cosmetic-shooting") - 1) openShopCosmetics(player);
                else handleCosmeticShopClick(player, "shooting", slot);
                return;
            }
            if (title.equals(title("shop-cosmetic-death"))) {
                if (slot == size("shop-cosmetic-death") - 1) openShopCosmetics(player);
                else handleCosmeticShopClick(player, "death", slot);
                return;
            }
            if (title.equals(title("pass"))) {
                if (slot == size("pass") - 1) openMainMenu(player);
                else handlePassClick(player, slot);
                return;
            }
            // Stats and achievements share a branch; slot 22 opens achievements only when the
            // stats menu was clicked.
            if (title.equals(title("stats")) || title.equals(title("achievements"))) {
                if (slot == size("achievements") - 1 || slot == size("stats") - 1) openMainMenu(player);
                else if (slot == 22 && title.equals(title("stats"))) openAchievementsMenu(player);
                return;
            }
            if (title.equals(title("play-arenas"))) {
                if (slot == 49) openMainMenu(player); else handleArenaJoinClick(player, slot);
                return;
            }
            if (title.equals(title("arena-list"))) {
                handleArenaListClick(player, slot);
                return;
            }
            // Per-arena menus carry the id at the end of the title: with a title "&8Settings:
            // %arena%" the prefix is the coloured "Settings: " text, and a view titled with that
            // prefix followed by "castle" yields the id "castle".
            String deletePrefix = title("arena-delete-confirm").replace("%arena%", "");
            if (title.startsWith(deletePrefix)) {
                handleDeleteConfirmClick(player, title.substring(deletePrefix.length()), slot);
                return;
            }
            String prefix = title("arena-settings").replace("%arena%", "");
            if (!title.startsWith(prefix)) return;
            handleArenaSettingsClick(player, title.substring(prefix.length()), slot);
        } catch (Throwable throwable) {
            getLogger().warning("Inventory click ignored safely: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Slot 49 closes the menu and waits for the new arena name in chat; any other slot replays
     * openArenaList's walk to find which arena was clicked.
     */
    private void handleArenaListClick(Player player, int slot) {
        if (slot == 49) {
            player.closeInventory();
            startChatInput(player, "create-arena", null);
            msg(player, "arena.chat-create-name");
            return;
        }
        ConfigurationSection section = arenas.getConfigurationSection("arenas");
        int current = 10;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (current == 17 || current == 26 || current == 35) current += 2;
                if (current >= 44) return;
                if (current == slot) { openArenaSettings(player, key); return; }
                current++;
            }
        }
    }

    /**
     * isWizardStick compares against this name after colour translation, so only a stick carrying
     * exactly this name acts as the wand.
     */
    private static final String WIZARD_STICK_NAME = "&bSkyBreaker Arena Wand";

    /**
     * WAITING covers both the lobby and a running countdown; RUNNING lasts from startGame until
     * endGame removes the session.
     */
    private enum GameState { WAITING, RUNNING }

    private enum WizardStep {
        REGION,
        WAITING_LOBBY,
        PLAYER_SPAWNS,
        BREAKER_SPAWN,
        SPECTATOR_SPAWN
    }

    /**
     * The arena is checked again because it may have been deleted since the menu opened. Slots 8,
     * 10, 12 and 28 to 34 act at once; slots 14 to 24 start an editing wizard for one point, and
     * slot 40 opens the delete confirmation. Other slots do nothing.
     */
    private void handleArenaSettingsClick(Player player, String id, int slot) {
        if (!arenas.contains("arenas." + id)) {
            msg(player, "arena.not-found", "%arena%", id);
            openArenaList(player);
            return;
        }

        if (slot == 49) {
            openArenaList(player);
            return;
        }
        if (slot == 8) {
            toggleArenaEnabled(player, id);
            openArenaSettings(player, id);
            return;
        }
        if (slot == 10) {
            player.closeInventory();
            startChatInput(player, "rename", id);
            msg(player, "arena.chat-rename", "%arena%", id);
            return;
        }
        if (slot == 12) {
            player.closeInventory();
            startChatInput(player, "limit", id);
            msg(player, "arena.chat-limit", "%arena%", id);
            return;
        }
        if (slot == 28) {
            teleportToConfiguredArenaPoint(player, id, "waiting-lobby", "arena.teleported-waiting");
            return;
        }
        if (slot == 30) {
            teleportToConfiguredArenaPoint(player, id, "breaker-spawn", "arena.teleported-breaker");
            return;
        }
        if (slot == 32) {
            teleportToConfiguredArenaPoint(player, id, "spectator-spawn", "arena.teleported-spectator");
            return;
        }
        if (slot == 34) {
            // Replacing the list with an empty one leaves the arena invalid until spawns are added
            // again, since validateArena requires at least one.
            arenas.set("arenas." + id + ".player-spawns", new ArrayList<>());
            saveArenas();
            msg(player, "arena.player-spawns-cleared", "%arena%", id);
            openArenaSettings(player, id);
            return;
        }

        // The wizard is built for every remaining slot but stored only by the branches below, so a
        // click on filler does nothing.
        ArenaWizard wizard = new ArenaWizard(id);
        wizard.editing = true;
        wizard.pos1 = locFromConfig("arenas." + id + ".pos1");
        wizard.pos2 = locFromConfig("arenas." + id + ".pos2");

        // pos1 is cleared so the next wand click sets the first corner again and the following one
        // the second, after which onInteract saves both and ends the wizard.
        if (slot == 14) {
            wizard.step = WizardStep.REGION;
            wizard.pos1 = null;
            wizards.put(player.getUniqueId(), wizard);
            giveWizardStick(player);
            msg(player, "wizard.edit-region", "%arena%", id);
            sendConfiguredTitle(player, "wizard-region");
            return;
        }
        // No wand is given for point steps; typing done in chat saves the player's current
        // standing position through advanceWizard.
        if (slot == 18) {
            wizard.step = WizardStep.WAITING_LOBBY;
            wizards.put(player.getUniqueId(), wizard);
            msg(player, "wizard.edit-waiting-lobby", "%arena%", id);
            sendConfiguredTitle(player, "wizard-waiting-lobby");
            return;
        }
        // In edit mode each done appends the current position to the stored spawn list and the
        // wizard stays open; cancel in chat ends it.
        if (slot == 20) {
            wizard.step = WizardStep.PLAYER_SPAWNS;
            wizards.put(player.getUniqueId(), wizard);
            msg(player, "wizard.edit-player-spawns", "%arena%", id);
            sendConfiguredTitle(player, "wizard-player-spawns");
            return;
        }
        if (slot == 22) {
            wizard.step = WizardStep.BREAKER_SPAWN;
            wizards.put(player.getUniqueId(), wizard);
            msg(player, "wizard.edit-breaker-spawn", "%arena%", id);
            sendConfiguredTitle(player, "wizard-breaker-spawn");
            return;
        }
        if (slot == 24) {
            wizard.step = WizardStep.SPECTATOR_SPAWN;
            wizards.put(player.getUniqueId(), wizard);
            msg(player, "wizard.edit-spectator-spawn", "%arena%", id);
            sendConfiguredTitle(player, "wizard-spectator-spawn");
            return;
        }
        if (slot == 40) {
            openDeleteConfirm(player, id);
        }
    }

    /**
     * Deletion is refused while any session exists for the arena, including a lobby that has not
     * started, because players would be left in an arena with no config.
     */
    private void handleDeleteConfirmClick(Player player, String id, int slot) {
        if (slot == 11) {
            msg(player, "arena.delete-cancelled", "%arena%", id);
            openArenaSettings(player, id);
            return;
        }
        if (slot == 15) {
            if (games.containsKey(id)) {
                msg(player, "arena.delete-running", "%arena%", id);
                openArenaSettings(player, id);
                return;
            }
            // Setting the arena path to null removes the whole arena section in one step.
            arenas.set("arenas." + id, null);
            saveArenas();
            msg(player, "arena.deleted", "%arena%", id);
            openArenaList(player);
        }
    }
    /**
     * A missing flag counts as enabled; the message reflects the new state, so an arena that was
     * enabled reports arena.disabled.
     */
    private void toggleArenaEnabled(Player player, String id) {
        boolean enabled = arenas.getBoolean("arenas." + id + ".enabled", true);
        arenas.set("arenas." + id + ".enabled", !enabled);
        saveArenas();
        msg(player, enabled ? "arena.disabled" : "arena.enabled", "%arena%", id);
    }

    /**
     * A point that is missing, unparsable or in an unloaded world is reported with its config key,
     * and the menu stays open; otherwise the menu closes before the teleport.
     */
    private void teleportToConfiguredArenaPoint(Player player, String id, String key, String messageKey) {
        Location location = locFromConfig("arenas." + id + "." + key);
        if (location == null) {
            msg(player, "arena.teleport-missing", "%arena%", id, "%point%", key);
            return;
        }
        player.closeInventory();
        player.teleport(location);
        msg(player, messageKey, "%arena%", id);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (isArenaClassSelector(event.getItem())) {
            event.setCancelled(true);
            openClasses(player);
            return;
        }
        if (isArenaLeaveItem(event.getItem())) {
            event.setCancelled(true);
            leaveArena(player, true);
            return;
        }
        if (isSurvivorAbilityItem(event.getItem())) {
            event.setCancelled(true);
            useSurvivorAbility(player);
            return;
        }
        if (isBreakerWeapon(event.getItem())) {
            event.setCancelled(true);
            fireBreakerWeapon(player);
            return;
        }
        ArenaWizard wizard = wizards.get(player.getUniqueId());
        if (wizard == null) {
            return;
        }
        if (!isWizardStick(event.getItem())) {
            return;
        }
        // Cancelled before the block check so the wand never breaks or uses blocks, even when the
        // click hits air.
        event.setCancelled(true);
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        // Only REGION uses clicked blocks; wand clicks during later steps are cancelled and
        // ignored, as those steps take the player's position from chat.
        if (wizard.step == WizardStep.REGION) {
            if (wizard.pos1 == null) {
                wizard.pos1 = block.getLocation();
                msg(player, "wizard.pos1-set");
            } else {
                wizard.pos2 = block.getLocation();
                msg(player, "wizard.pos2-set");
                // In edit mode the two new corners are saved and the wizard ends; a new arena
                // continues to the waiting lobby step instead.
                if (wizard.editing) {
                    setLoc("arenas." + wizard.id + ".pos1", wizard.pos1);
                    setLoc("arenas." + wizard.id + ".pos2", wizard.pos2);
                    saveArenas();
                    wizards.remove(player.getUniqueId());
                    msg(player, "wizard.region-saved", "%arena%", wizard.id);
                    return;
                }
                wizard.step = WizardStep.WAITING_LOBBY;
                msg(player, "wizard.step-waiting-lobby");
                sendConfiguredTitle(player, "wizard-waiting-lobby");
            }
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        ChatInput input = chatInputs.remove(player.getUniqueId());
        if (input != null) {
            event.setCancelled(true);
            runDelayed(1, () -> handleChatInput(player, input, event.getMessage()));
            return;
        }

        if (shouldBlockArenaChat(player)) {
            event.setCancelled(true);
            msg(player, "game.chat-blocked");
            return;
        }

        ArenaWizard wizard = wizards.get(player.getUniqueId());
        if (wizard == null) {
            return;
        }

        String message = event.getMessage().trim();
        if (message.equalsIgnoreCase("cancel")) {
            event.setCancelled(true);
            wizards.remove(player.getUniqueId());
            msg(player, "wizard.cancelled");
            return;
        }
        // done and next both advance; next differs only in the player spawns step, where it
        // finishes collecting spawns instead of adding one.
        if (message.equalsIgnoreCase("done") || message.equalsIgnoreCase("next")) {
            event.setCancelled(true);
            runDelayed(1, () -> advanceWizard(player, wizard, message.equalsIgnoreCase("next")));
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!isArenaPlayer(player)) {
            return;
        }
        if (!gameplayBool("gameplay.protection.block-breaking", true)) {
            return;
        }
        event.setCancelled(true);
        // Uses the shared message cooldown so holding the break button does not flood chat.
        msgCooldown(player, "protection.block-breaking");
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!isArenaPlayer(player)) {
            return;
        }
        if (!gameplayBool("gameplay.protection.block-placing", true)) {
            return;
        }
        event.setCancelled(true);
        msgCooldown(player, "protection.block-placing");
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!isArenaPlayer(player)) {
            return;
        }
        if (!gameplayBool("gameplay.protection.item-dropping", true)) {
            return;
        }
        event.setCancelled(true);
        msgCooldown(player, "protection.item-dropping");
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!isArenaPlayer(player)) {
            return;
        }
        if (!gameplayBool("gameplay.protection.item-pickup", true)) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onArenaDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        String id = playerArena.get(player.getUniqueId());
        if (id == null) {
            return;
        }
        GameSession session = games.get(id);
        if (session == null) {
            return;
        }
        if (session.state == GameState.WAITING && gameplayBool("gameplay.protection.cancel-waiting-damage", true)) {
            event.setCancelled(true);
            return;
        }
        if (session.spectators.contains(player.getUniqueId()) && gameplayBool("gameplay.spectator.cancel-damage", true)) {
            event.setCancelled(true);
            return;
        }
        if (session.state == GameState.RUNNING && gameplayBool("gameplay.protection.cancel-game-damage", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onArenaCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String id = playerArena.get(player.getUniqueId());
        if (id == null) {
            return;
        }
        GameSession session = games.get(id);
        if (session == null || session.state != GameState.RUNNING) {
            return;
        }
        if (!gameplayBool("gameplay.protection.block-commands-during-game", true)) {
            return;
        }
        String message = event.getMessage().toLowerCase(Locale.ROOT).trim();
        for (String allowed : gameplay.getStringList("gameplay.protection.command-whitelist")) {
            String normalized = allowed.toLowerCase(Locale.ROOT).trim();
            if (!normalized.isEmpty() && message.startsWith(normalized)) {
                return;
            }
        }
        event.setCancelled(true);
        msg(player, "protection.command-blocked");
    }

    @EventHandler
    public void onArenaQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (playerArena.containsKey(player.getUniqueId())) {
            leaveArena(player, false);
        }
    }

    /**
     * Runs one tick after done or next and records the player's current location rather than a
     * clicked block. In edit mode each point step saves to the arena config and ends the wizard,
     * except player spawns, which keep appending. For a new arena, waiting lobby leads to player
     * spawns, next moves on to the breaker spawn, and the spectator spawn step writes everything
     * through saveWizard.
     */
    private void advanceWizard(Player player, ArenaWizard wizard, boolean skipSpawn) {
        Location loc = player.getLocation();
        if (wizard.step == WizardStep.WAITING_LOBBY) {
            if (wizard.editing) {
                setLoc("arenas." + wizard.id + ".waiting-lobby", loc);
                saveArenas();
                wizards.remove(player.getUniqueId());
                msg(player, "wizard.waiting-lobby-saved", "%arena%", wizard.id);
                openArenaSettings(player, wizard.id);
                return;
            }
            wizard.waitingLobby = loc;
            wizard.step = WizardStep.PLAYER_SPAWNS;
            msg(player, "wizard.waiting-lobby-set");
            msg(player, "wizard.step-player-spawns");
            sendConfiguredTitle(player, "wizard-player-spawns");
        } else if (wizard.step == WizardStep.PLAYER_SPAWNS) {
            if (skipSpawn) {
                wizard.step = WizardStep.BREAKER_SPAWN;
                msg(player, "wizard.step-breaker-spawn");
                sendConfiguredTitle(player, "wizard-breaker-spawn");
                return;
            }
            if (wizard.editing) {
                // Reads the stored list, appends the serialized position and writes it back; with
                // 3 spawns stored, the message reports 4.
                List<String> raw = arenas.getStringList("arenas." + wizard.id + ".player-spawns");
                raw.add(serialize(loc));
                arenas.set("arenas." + wizard.id + ".player-spawns", raw);
                saveArenas();
                msg(player, "wizard.player-spawn-added", "%count%", String.valueOf(raw.size()));
                return;
            }
            // Kept in memory only; a cancelled wizard loses these points because nothing is
            // written until saveWizard.
            wizard.playerSpawns.add(loc);
            msg(player, "wizard.player-spawn-added", "%count%", String.valueOf(wizard.playerSpawns.size()));
        } else if (wizard.step == WizardStep.BREAKER_SPAWN) {
            if (wizard.editing) {
                setLoc("arenas." + wizard.id + ".breaker-spawn", loc);
                saveArenas();
                wizards.remove(player.getUniqueId());
                msg(player, "wizard.breaker-spawn-saved", "%arena%", wizard.id);
                return;
            }
            wizard.breakerSpawn = loc;
            wizard.step = WizardStep.SPECTATOR_SPAWN;
            msg(player, "wizard.breaker-spawn-set");
            msg(player, "wizard.step-spectator-spawn");
            sendConfiguredTitle(player, "wizard-spectator-spawn");
        } else if (wizard.step == WizardStep.SPECTATOR_SPAWN) {
            if (wizard.editing) {
                setLoc("arenas." + wizard.id + ".spectator-spawn", loc);
                saveArenas();
                wizards.remove(player.getUniqueId());
                msg(player, "wizard.spectator-spawn-saved", "%arena%", wizard.id);
                return;
            }
            wizard.spectatorSpawn = loc;
            saveWizard(wizard);
            wizards.remove(player.getUniqueId());
            msg(player, "wizard.saved", "%arena%", wizard.id);
            sendConfiguredTitle(player, "wizard-saved");
        } else if (wizard.step == WizardStep.REGION) {
            // A done typed during the region step is ignored until both corners are set; it then
            // moves straight to the player spawns step.
            if (wizard.pos1 == null || wizard.pos2 == null) {
                return;
            }
            wizard.step = WizardStep.PLAYER_SPAWNS;
            msg(player, "wizard.step-player-spawns");
            sendConfiguredTitle(player, "wizard-player-spawns");
        }
    }

    /**
     * The display name is reset to the id; enabled and player-limit are only written when absent,
     * with -1 meaning no limit. setLoc with a null location removes that key, since serialize
     * yields null.
     */
    private void saveWizard(ArenaWizard wizard) {
        String p = "arenas." + wizard.id;
        arenas.set(p + ".display-name", wizard.id);
        if (!arenas.contains(p + ".enabled")) {
            arenas.set(p + ".enabled", true);
        }
        if (!arenas.contains(p + ".player-limit")) {
            arenas.set(p + ".player-limit", -1);
        }
        setLoc(p + ".pos1", wizard.pos1);
        setLoc(p + ".pos2", wizard.pos2);
        setLoc(p + ".waiting-lobby", wizard.waitingLobby);
        setLoc(p + ".breaker-spawn", wizard.breakerSpawn);
        setLoc(p + ".spectator-spawn", wizard.spectatorSpawn);
        List<String> spawns = new ArrayList<>();
        for (Location loc : wizard.playerSpawns) spawns.add(serialize(loc));
        arenas.set(p + ".player-spawns", spawns);
        saveArenas();
    }

    /**
     * Runs on the scheduler one tick after the chat event; the prompt was already removed, so
     * cancel just reports and stops. Creating an arena applies the same sanitize and duplicate
     * checks as the create subcommand, and a rename stores the raw trimmed text as the display
     * name.
     */
    private void handleChatInput(Player player, ChatInput input, String rawMessage) {
        String message = rawMessage.trim();
        if (message.equalsIgnoreCase("cancel")) {
            msg(player, "general.cancelled");
            return;
        }

        if (input.type.equals("create-arena")) {
            String id = sanitizeId(message);
            if (id.isEmpty()) {
                msg(player, "arena.invalid-name");
                return;
            }
            if (arenas.contains("arenas." + id)) { msg(player, "arena.already-exists", "%arena%", id); return; }
            ArenaWizard wizard = new ArenaWizard(id);
            wizards.put(player.getUniqueId(), wizard);
            giveWizardStick(player);
            msg(player, "wizard.started", "%arena%", id);
            msg(player, "wizard.step-region");
            return;
        }

        String path = "arenas." + input.arenaId;
        if (input.type.equals("rename")) {
            arenas.set(path + ".display-name", message);
            saveArenas();
            msg(player, "arena.renamed", "%arena%", input.arenaId, "%name%", message);
            return;
        }
        if (input.type.equals("limit")) {
            // -1 means unlimited; unparsable input falls back to -2 and is rejected
            int limit = message.equalsIgnoreCase("unlimited") ? -1 : parseInt(message, -2);
            // "12" stores 12, "unlimited" or "-1" stores -1, and "abc" or "-5" is rejected; 0 is
            // accepted, and since joinArena only enforces limits above 0 it admits any number of
            // players.
            if (limit < -1) {
                msg(player, "arena.invalid-limit");
                return;
            }
            arenas.set(path + ".player-limit", limit);
            saveArenas();
            msg(player, "arena.limit-set", "%arena%", input.arenaId, "%limit%", limit == -1 ? "unlimited" : String.valueOf(limit));
        }
    }

    /**
     * One pending prompt per player; starting a new one replaces the old.
     */
    private void startChatInput(Player player, String type, String arenaId) {
        chatInputs.put(player.getUniqueId(), new ChatInput(type, arenaId));
    }

    private void giveWizardStick(Player player) {
        // Overwrites hotbar slot 0, discarding whatever item was there.
        player.getInventory().setItem(0, named(new ItemStack(Material.STICK), WIZARD_STICK_NAME, Arrays.asList(
                "&7Left/right click blocks to select region.",
                "&7Type &fdone &7in chat to confirm steps.",
                "&7Type &ccancel &7to cancel."
        )));
    }

    /**
     * Recognised by material and exact coloured name; any stick carrying that name works as the
     * wand.
     */
    private boolean isWizardStick(ItemStack item) {
        if (item == null || item.getType() != Material.STICK) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(color(WIZARD_STICK_NAME));
    }

    private boolean isArenaClassSelector(ItemStack item) {
        // The name is read from menus.yml at call time, so after the name is changed and reloaded,
        // items handed out earlier no longer match.
        return hasDisplayName(item, menus.getString("items.arena-hotbar.class-selector.name", "&bSelect Breaker Class"));
    }

    private boolean isArenaLeaveItem(ItemStack item) {
        return hasDisplayName(item, menus.getString("items.arena-hotbar.leave.name", "&cLeave Arena"));
    }

    /**
     * Compares the coloured display name exactly; a null item or one without a custom name never
     * matches.
     */
    private boolean hasDisplayName(ItemStack item, String name) {
        if (item == null) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(color(name));
    }
    private boolean isSkyTitle(String title) {
        // Fixed menus must match a configured title exactly; the settings and delete menus are
        // matched by the title text before %arena%.
        if (title == null) return false;
        for (String key : new String[]{"main", "shop", "shop-classes", "shop-survivor-classes", "shop-cosmetics", "shop-cosmetic-movement", "shop-cosmetic-shooting", "shop-cosmetic-death", "classes", "breaker-classes", "survivor-classes", "cosmetics", "cosmetic-movement", "cosmetic-shooting", "cosmetic-death", "pass", "stats", "achievements", "arena-list", "play-arenas"}) {
            if (title.equals(title(key))) return true;
        }
        return title.startsWith(title("arena-settings").replace("%arena%", "")) || title.startsWith(title("arena-delete-confirm").replace("%arena%", ""));
    }

    private int size(String key) {
        // Rounds the configured size up to a multiple of 9 and clamps it to 9..54: 20 becomes 27,
        // 60 becomes 54, and 0 or any negative value becomes 9.
        int size = menus.getInt("menus." + key + ".size", 27);
        return Math.max(9, Math.min(54, (size + 8) / 9 * 9));
    }

    private String title(String key) {
        // Every menu without a configured title falls back to the same default title.
        return color(menus.getString("menus." + key + ".title", "&8SkyBreaker"));
    }

    private void fill(Inventory inv) {
        // Every slot gets the filler first; entries placed afterwards overwrite it.
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "common.filler");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);
    }

    private void set(Inventory inv, int slot, ItemStack item) {
        // Out-of-range slots are ignored, so a fixed entry beyond a smaller configured size simply
        // does not appear.
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    private ItemStack item(Material material, String key) {
        // A missing name becomes "&fItem" and missing lore an empty list.
        String name = menus.getString("items." + key + ".name", "&fItem");
        List<String> lore = menus.getStringList("items." + key + ".lore");
        return named(new ItemStack(material), name, lore);
    }

    /**
     * The name replaces %arena% with the id only; lore lines get the full arena placeholder set.
     */
    private ItemStack arenaItem(String arenaName) {
        List<String> lore = new ArrayList<String>();
        for (String line : menus.getStringList("items.arena-list.arena.lore")) {
            lore.add(applyArenaPlaceholders(line, arenaName));
        }
        String name = menus.getString("items.arena-list.arena.name", "&b%arena%").replace("%arena%", arenaName);
        return named(new ItemStack(Material.MAP), name, lore);
    }

    private ItemStack arenaPlayItem(String arenaName) {
        // Lime dye marks an arena that passes validation and is enabled; anything else shows as
        // redstone. In the name, %display% gives the display name.
        List<String> issues = validateArena(arenaName);
        Material material = issues.isEmpty() && arenaEnabled(arenaName) ? Material.LIME_DYE : Material.REDSTONE;
        List<String> lore = new ArrayList<String>();
        for (String line : menus.getStringList("items.play-arenas.arena.lore")) lore.add(applyArenaPlaceholders(line, arenaName));
        String name = applyArenaPlaceholders(menus.getString("items.play-arenas.arena.name", "&b%display%"), arenaName).replace("%arena%", displayName(arenaName));
        return named(new ItemStack(material), name, lore);
    }

    private ItemStack arenaOverviewItem(String arenaName) {
        // Uses the same ready and enabled test as the play list to pick the icon.
        List<String> lore = new ArrayList<String>();
        for (String line : menus.getStringList("items.arena-settings.overview.lore")) {
            lore.add(applyArenaPlaceholders(line, arenaName));
        }
        String name = applyArenaPlaceholders(menus.getString("items.arena-settings.overview.name", "&b%display%"), arenaName);
        List<String> issues = validateArena(arenaName);
        Material material = issues.isEmpty() && arenaEnabled(arenaName) ? Material.LIME_DYE : Material.REDSTONE;
        return named(new ItemStack(material), name, lore);
    }

    private ItemStack arenaToggleItem(String arenaName) {
        return arenaEnabled(arenaName) ? item(Material.REDSTONE, "arena-settings.disable") : item(Material.LIME_DYE, "arena-settings.enable");
    }

    private String applyArenaPlaceholders(String line, String arenaName) {
        // Recomputes validation and reads config for each line it is given. With a minimum of 4
        // and one joined player %needed% is 3; with no session %players% is 0 and %needed% equals
        // the minimum. Only a limit of -1 shows the unlimited word.
        List<String> issues = validateArena(arenaName);
        int limit = arenas.getInt("arenas." + arenaName + ".player-limit", -1);
        GameSession game = games.get(arenaName);
        int players = game == null ? 0 : game.players.size();
        String limitText = limit == -1 ? messages.getString("words.unlimited", "unlimited") : String.valueOf(limit);
        String status = arenaStatus(arenaName, issues, game);
        int min = minPlayers();
        int needed = game == null ? min : Math.max(0, min - game.players.size());
        return line.replace("%arena%", arenaName)
                .replace("%display%", displayName(arenaName))
                .replace("%limit%", limitText)
                .replace("%players%", String.valueOf(players))
                .replace("%min%", String.valueOf(min))
                .replace("%needed%", String.valueOf(needed))
                .replace("%status%", status)
                .replace("%enabled%", arenaEnabled(arenaName) ? messages.getString("words.yes", "yes") : messages.getString("words.no", "no"))
                .replace("%issues%", String.valueOf(issues.size()))
                .replace("%pos1%", locFromConfig("arenas." + arenaName + ".pos1") == null ? messages.getString("words.no", "no") : messages.getString("words.yes", "yes"))
                .replace("%pos2%", locFromConfig("arenas." + arenaName + ".pos2") == null ? messages.getString("words.no", "no") : messages.getString("words.yes", "yes"))
                .replace("%waiting_lobby%", locFromConfig("arenas." + arenaName + ".waiting-lobby") == null ? messages.getString("words.no", "no") : messages.getString("words.yes", "yes"))
                .replace("%breaker_spawn%", locFromConfig("arenas." + arenaName + ".breaker-spawn") == null ? messages.getString("words.no", "no") : messages.getString("words.yes", "yes"))
                .replace("%spectator_spawn%", locFromConfig("arenas." + arenaName + ".spectator-spawn") == null ? messages.getString("words.no", "no") : messages.getString("words.yes", "yes"))
                .replace("%spawns%", String.valueOf(arenas.getStringList("arenas." + arenaName + ".player-spawns").size()));
    }

    private String arenaStatus(String arenaName, List<String> issues, GameSession game) {
        // Disabled wins over not ready, and a waiting session whose countdown task is running
        // shows as starting.
        if (!arenaEnabled(arenaName)) return messages.getString("words.disabled", "Disabled");
        if (!issues.isEmpty()) return messages.getString("words.not-ready", "Not ready");
        if (game == null) return messages.getString("words.waiting", "Waiting");
        if (game.state == GameState.RUNNING) return messages.getString("words.playing", "Playing");
        if (game.countdownTask != null) return messages.getString("words.starting", "Starting");
        return messages.getString("words.waiting", "Waiting");
    }

    private ItemStack named(ItemStack item, String name, List<String> lore) {
        // Colours the name and each lore line; null lore gives an empty lore list, and an item
        // without meta is returned unchanged.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            List<String> coloredLore = new ArrayList<String>();
            if (lore != null) for (String line : lore) coloredLore.add(color(line));
            meta.setLore(coloredLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void msg(CommandSender sender, String key, String... replacements) {
        // Replacements come in key and value pairs, applied in order before colouring, so replaced
        // values may carry colour codes too; a trailing unpaired element is ignored. A missing key
        // shows a red "Missing message" line naming the key.
        String text = messages.getString("messages." + key, "&cMissing message: " + key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        sender.sendMessage(color(text));
    }

    private String color(String text) {
        // Null text becomes an empty string before translating the & colour codes.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private String sanitizeId(String id) {
        // Lower-cases and keeps only a-z, 0-9, underscore and hyphen, so "My Arena!" becomes
        // "myarena".
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    private int parseInt(String text, int fallback) {
        // Any parse failure, including null, returns the fallback.
        try { return Integer.parseInt(text); } catch (Exception ignored) { return fallback; }
    }

    private void setLoc(String path, Location loc) {
        arenas.set(path, serialize(loc));
    }

    private String serialize(Location loc) {
        // Produces "world,x,y,z,yaw,pitch" using Java's decimal text, for example
        // "world,10.5,64.0,-3.5,90.0,0.0"; a null location or world gives null, which removes the
        // key when stored.
        if (loc == null || loc.getWorld() == null) return null;
        return loc.getWorld().getName() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ() + "," + loc.getYaw() + "," + loc.getPitch();
    }

    private Location locFromConfig(String path) {
        // Returns null when the key is missing, has fewer than six fields, names a world that is
        // not loaded, or holds an unparsable number; validateArena treats all of these as missing.
        String raw = arenas.getString(path);
        if (raw == null) return null;
        String[] parts = raw.split(",");
        if (parts.length < 6) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reports each arena's issues under the validation messages; an absent or empty arenas section
     * gets a single line.
     */
    private void validateAll(CommandSender sender) {
        ConfigurationSection sec = arenas.getConfigurationSection("arenas");
        if (sec == null || sec.getKeys(false).isEmpty()) {
            msg(sender, "validation.no-arenas");
            return;
        }
        msg(sender, "validation.header");
        for (String arenaName : sec.getKeys(false)) {
            List<String> issues = validateArena(arenaName);
            if (issues.isEmpty()) {
                msg(sender, "validation.arena-ready", "%arena%", arenaName);
            } else {
                msg(sender, "validation.arena-broken", "%arena%", arenaName, "%issues%", String.valueOf(issues.size()));
                for (String issue : issues) msg(sender, "validation.issue", "%issue%", issue);
            }
        }
    }

    private List<String> validateArena(String arenaName) {
        // A missing arena section yields one issue and stops; otherwise each of the five points
        // and a non-empty spawn list is checked. An empty result is what joinArena, startGame and
        // the menus treat as ready.
        List<String> issues = new ArrayList<String>();
        String base = "arenas." + arenaName;
        if (!arenas.contains(base)) {
            issues.add(messages.getString("validation.issues.missing-section", "missing arena section"));
            return issues;
        }
        if (locFromConfig(base + ".pos1") == null) issues.add(messages.getString("validation.issues.pos1", "missing pos1"));
        if (locFromConfig(base + ".pos2") == null) issues.add(messages.getString("validation.issues.pos2", "missing pos2"));
        if (locFromConfig(base + ".waiting-lobby") == null) issues.add(messages.getString("validation.issues.waiting-lobby", "missing waiting lobby"));
        if (locFromConfig(base + ".breaker-spawn") == null) issues.add(messages.getString("validation.issues.breaker-spawn", "missing Breaker spawn"));
        if (locFromConfig(base + ".spectator-spawn") == null) issues.add(messages.getString("validation.issues.spectator-spawn", "missing spectator spawn"));
        if (arenas.getStringList(base + ".player-spawns").isEmpty()) issues.add(messages.getString("validation.issues.player-spawns", "missing player spawns"));
        return issues;
    }

    private boolean arenaEnabled(String arenaName) {
        return arenas.getBoolean("arenas." + arenaName + ".enabled", true);
    }

    private String displayName(String arenaName) {
        return arenas.getString("arenas." + arenaName + ".display-name", arenaName);
    }

    private void sendConfiguredTitle(Player player, String key) {
        String title = messages.getString("titles." + key + ".title", "");
        String subtitle = messages.getString("titles." + key + ".subtitle", "");
        int fadeIn = messages.getInt("titles." + key + ".fade-in", 10);
        int stay = messages.getInt("titles." + key + ".stay", 40);
        int fadeOut = messages.getInt("titles." + key + ".fade-out", 10);
        // Nothing is sent when both lines are empty; fade-in, stay and fade-out are tick counts,
        // defaulting to 10, 40 and 10.
        if ((title == null || title.isEmpty()) && (subtitle == null || subtitle.isEmpty())) return;
        // Looked up reflectively; if the timed sendTitle is unavailable the title goes to chat instead.
        try {
            Method m = player.getClass().getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
            m.invoke(player, color(title), color(subtitle), fadeIn, stay, fadeOut);
        } catch (Throwable ignored) {
            msg(player, "general.title-fallback", "%title%", ChatColor.stripColor(color(title)), "%subtitle%", ChatColor.stripColor(color(subtitle)));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(Arrays.asList("help", "menu", "join", "leave", "start", "stats", "scoreboard", "achievements", "pass", "crate", "givecrate", "top", "arena", "validate", "doctor", "reload"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("arena")) return filter(Arrays.asList("create", "menu", "cancel"), args[1]);
        return Collections.emptyList();
    }

    private List<String> filter(List<String> base, String partial) {
        // Case-insensitive prefix match that keeps the original spelling of each option.
        List<String> out = new ArrayList<String>();
        for (String s : base) if (s.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }

    private List<String> replacePassList(List<String> lines, Player player, int level, int xp, int xpPerLevel, int rewardLevel) {
        // With 100 XP per level, 250 XP and level 2, %xp_required% is 300, the total needed for
        // the next level, and %next_xp% is 100 - 250 % 100 = 50.
        List<String> out = new ArrayList<String>();
        for (String line : lines) {
            out.add(line.replace("%level%", String.valueOf(level))
                    .replace("%xp%", String.valueOf(xp))
                    .replace("%xp_required%", String.valueOf((level + 1) * xpPerLevel))
                    .replace("%next_xp%", String.valueOf(xpPerLevel - xp % xpPerLevel))
                    .replace("%reward_level%", String.valueOf(rewardLevel))
                    .replace("%claimed%", isPassRewardClaimed(player.getUniqueId(), rewardLevel) ? messages.getString("words.yes", "yes") : messages.getString("words.no", "no")));
        }
        return out;
    }

    private ItemStack passRewardItem(Player player, int rewardLevel) {
        // A material configured for the reward is used whatever its status; otherwise the name
        // depends on status (claimed, claimable, locked), and the fallback applies only when that
        // name is not a valid material. Reward lore falls back to the shared pass lore.
        int level = passLevel(player.getUniqueId());
        boolean claimable = level >= rewardLevel;
        boolean claimed = isPassRewardClaimed(player.getUniqueId(), rewardLevel);
        Material mat = material(battlepass.getString("rewards." + rewardLevel + ".material", claimed ? "MINECART" : (claimable ? "CHEST" : "GRAY_DYE")), claimed ? Material.BOOK : (claimable ? Material.ENDER_CHEST : Material.GRAY_DYE));
        String status = claimed ? messages.getString("words.claimed", "Claimed") : (claimable ? messages.getString("words.claimable", "Claimable") : messages.getString("words.locked", "Locked"));
        List<String> lore = new ArrayList<String>();
        List<String> rewardLore = battlepass.getStringList("rewards." + rewardLevel + ".lore");
        if (rewardLore.isEmpty()) rewardLore = menus.getStringList("items.pass.reward.lore");
        for (String line : rewardLore) {
            lore.add(line.replace("%level%", String.valueOf(passLevel(player.getUniqueId())))
                    .replace("%reward_level%", String.valueOf(rewardLevel))
                    .replace("%status%", status)
                    .replace("%coins%", String.valueOf(battlepass.getInt("rewards." + rewardLevel + ".coins", 0)))
                    .replace("%crate%", battlepass.getString("rewards." + rewardLevel + ".crate", "none")));
        }
        String name = battlepass.getString("rewards." + rewardLevel + ".display-name", menus.getString("items.pass.reward.name", "&eLevel %reward_level% Reward"))
                .replace("%reward_level%", String.valueOf(rewardLevel))
                .replace("%status%", status);
        return named(new ItemStack(mat), name, lore);
    }

    private void handlePassClick(Player player, int slot) {
        // The checks run in order: a slot that maps to no level is ignored, then the level must be
        // reached, then the reward must be unclaimed; the menu is rebuilt after claiming to show
        // the new status.
        int level = passRewardLevelBySlot(slot);
        if (level <= 0) return;
        if (passLevel(player.getUniqueId()) < level) {
            msg(player, "pass.locked", "%level%", String.valueOf(level));
            return;
        }
        if (isPassRewardClaimed(player.getUniqueId(), level)) {
            msg(player, "pass.already-claimed", "%level%", String.valueOf(level));
            return;
        }
        claimPassReward(player, level);
        openPass(player);
    }

    // Reward slots start at 10 and skip the border columns between rows.
    private int passRewardLevelBySlot(int slot) {
        ConfigurationSection sec = battlepass.getConfigurationSection("rewards");
        if (sec == null) return -1;
        int index = 10;
        for (String key : sec.getKeys(false)) {
            int level = parseInt(key, -1);
            if (level <= 0) continue;
            if (index == 17 || index == 26 || index == 35) index += 2;
            if (index >= size("pass") - 1) return -1;
            if (index == slot) return level;
            index++;
        }
        return -1;
    }

    private void claimPassReward(Player player, int level) {
        // Coins go through addCoins, which also rechecks achievements. The crate id is sanitized
        // and crate-amount defaults to 1 when a crate is named, otherwise 0; the level is recorded
        // as a string in the claimed list and data is saved at once.
        UUID uuid = player.getUniqueId();
        int coins = battlepass.getInt("rewards." + level + ".coins", 0);
        if (coins > 0) addCoins(uuid, coins);
        String crate = sanitizeId(battlepass.getString("rewards." + level + ".crate", ""));
        int crateAmount = battlepass.getInt("rewards." + level + ".crate-amount", crate.isEmpty() ? 0 : 1);
        if (!crate.isEmpty() && crateAmount > 0) addCrates(uuid, crate, crateAmount);
        List<String> claimed = new ArrayList<String>(data.getStringList("players." + uuid + ".pass.claimed"));
        if (!claimed.contains(String.valueOf(level))) claimed.add(String.valueOf(level));
        data.set("players." + uuid + ".pass.claimed", claimed);
        saveData();
        msg(player, "pass.claimed", "%level%", String.valueOf(level), "%coins%", String.valueOf(coins), "%crate%", crate.isEmpty() ? messages.getString("words.none", "none") : crate);
        sendConfiguredTitle(player, "pass-reward-claimed");
    }

    private boolean isPassRewardClaimed(UUID uuid, int level) {
        // Levels are stored as strings, so level 5 is found by looking for "5".
        return data.getStringList("players." + uuid + ".pass.claimed").contains(String.valueOf(level));
    }

    private int passXp(UUID uuid) {
        return data.getInt("players." + uuid + ".pass.xp", 0);
    }

    private int passLevel(UUID uuid) {
        // Integer division by XP per level, floored at a divisor of 1: 250 XP at 100 per level is
        // level 2.
        return passXp(uuid) / Math.max(1, battlepass.getInt("settings.xp-per-level", 100));
    }

    private void addPassXp(UUID uuid, int amount) {
        // Zero or negative amounts are ignored; the change is not saved here, so a later saveData
        // or the autosave writes it. The notice goes only to an online player.
        if (amount <= 0) return;
        String path = "players." + uuid + ".pass.xp";
        int old = data.getInt(path, 0);
        data.set(path, old + amount);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && battlepass.getBoolean("settings.notify-xp", true)) {
            msg(player, "pass.xp-gained", "%xp%", String.valueOf(amount), "%level%", String.valueOf(passLevel(uuid)));
        }
    }

    // -------------------------
    // Crates
    // -------------------------

    private void openCrate(Player player, String crateId) {
        // A crate must exist and not be disabled, the player must own at least one, and it must
        // have rewards. One crate is taken before the reward is drawn uniformly from the reward
        // keys with no weighting; a class reward is unlocked only when that breaker class exists,
        // and data is saved at the end.
        if (!crates.getBoolean("crates." + crateId + ".enabled", true) || !crates.contains("crates." + crateId)) {
            msg(player, "crates.unknown", "%crate%", crateId);
            return;
        }
        if (crateCount(player.getUniqueId(), crateId) <= 0) {
            msg(player, "crates.none-owned", "%crate%", crateDisplay(crateId));
            return;
        }

        ConfigurationSection rewards = crates.getConfigurationSection("crates." + crateId + ".rewards");
        if (rewards == null || rewards.getKeys(false).isEmpty()) {
            msg(player, "crates.empty", "%crate%", crateDisplay(crateId));
            return;
        }
        addCrates(player.getUniqueId(), crateId, -1);

        List<String> rewardIds = new ArrayList<>(rewards.getKeys(false));
        String rewardId = rewardIds.get(random.nextInt(rewardIds.size()));
        int rewardCoins = crates.getInt("crates." + crateId + ".rewards." + rewardId + ".coins", 0);
        if (rewardCoins > 0) addCoins(player.getUniqueId(), rewardCoins);

        String rewardClass = sanitizeId(crates.getString("crates." + crateId + ".rewards." + rewardId + ".class", ""));
        if (!rewardClass.isEmpty()) unlockClass(player, rewardClass);

        msg(player, "crates.opened",
                "%crate%", crateDisplay(crateId),
                "%reward%", crates.getString("crates." + crateId + ".rewards." + rewardId + ".display-name", rewardId),
                "%coins%", String.valueOf(rewardCoins),
                "%class%", rewardClass.isEmpty() ? messages.getString("words.none", "none") : classDisplay(rewardClass)
        );
        sendConfiguredTitle(player, "crate-opened");
        saveData();
    }

    private void giveCrateCommand(CommandSender sender, String uuidRaw, String crateId, int amount) {
        // The target is given by UUID string, so offline players can receive crates; any failure,
        // including a malformed UUID, is reported as an invalid UUID.
        try {
            UUID uuid = UUID.fromString(uuidRaw);
            if (!crates.contains("crates." + crateId)) {
                msg(sender, "crates.unknown", "%crate%", crateId);
                return;
            }
            addCrates(uuid, crateId, Math.max(1, amount));
            saveData();
            msg(sender, "crates.given", "%player%", uuidRaw, "%crate%", crateDisplay(crateId), "%amount%", String.valueOf(Math.max(1, amount)));
        } catch (Throwable ignored) {
            msg(sender, "crates.invalid-uuid");
        }
    }

    private int crateCount(UUID uuid, String crateId) {
        return data.getInt("players." + uuid + ".crates." + crateId, 0);
    }

    private void addCrates(UUID uuid, String crateId, int amount) {
        // Adds the amount and floors the result at 0, so taking one crate from zero stays at 0.
        String path = "players." + uuid + ".crates." + crateId;
        data.set(path, Math.max(0, data.getInt(path, 0) + amount));
    }

    private String crateDisplay(String crateId) {
        return crates.getString("crates." + crateId + ".display-name", crateId);
    }

    private void unlockClass(Player player, String classId) {
        // Only breaker classes can be unlocked here, and unknown ids are ignored; the change is
        // saved by the caller.
        if (!classes.contains("classes." + classId)) return;
        List<String> unlocked = data.getStringList("players." + player.getUniqueId() + ".unlocked-classes");
        if (!unlocked.contains(classId)) {
            unlocked.add(classId);
            data.set("players." + player.getUniqueId() + ".unlocked-classes", unlocked);
        }
    }

    // -------------------------
    // Menu clicks
    // -------------------------

    private void handleClassSelectClick(Player player, int slot) {
        // The clicked slot is resolved by replaying the menu's walk; ownership is checked again,
        // the selection is saved, and the menu is reopened to move the selected marker.
        String classId = classIdByOwnedSlot(player, slot);
        if (classId == null) return;
        if (!hasClass(player, classId)) {
            msg(player, "classes.locked", "%class%", classDisplay(classId));
            return;
        }
        data.set("players." + player.getUniqueId() + ".selected-class", classId);
        saveData();
        msg(player, "classes.selected", "%class%", classDisplay(classId));
        sendConfiguredTitle(player, "class-selected");
        openBreakerClasses(player);
    }

    private void handleClassShopClick(Player player, int slot) {
        // Classes with a price of 0 or less count as owned and never reach the purchase. With 150
        // coins and a price of 100 the balance becomes 50 and the class is added to the unlocked
        // list; data is saved before the menu is rebuilt.
        String classId = classIdBySlotAll(slot);
        if (classId == null) return;
        if (hasClass(player, classId)) {
            msg(player, "classes.already-owned", "%class%", classDisplay(classId));
            return;
        }

        int price = classes.getInt("classes." + classId + ".price", 0);
        int coins = coins(player.getUniqueId());
        if (coins < price) {
            msg(player, "classes.not-enough-coins", "%class%", classDisplay(classId), "%price%", String.valueOf(price), "%coins%", String.valueOf(coins));
            return;
        }

        addCoins(player.getUniqueId(), -price);
        List<String> unlocked = data.getStringList("players." + player.getUniqueId() + ".unlocked-classes");
        if (!unlocked.contains(classId)) unlocked.add(classId);
        data.set("players." + player.getUniqueId() + ".unlocked-classes", unlocked);
        saveData();
        msg(player, "classes.purchased", "%class%", classDisplay(classId), "%price%", String.valueOf(price));
        sendConfiguredTitle(player, "class-purchased");
        openShopClasses(player);
    }

    private void handleSurvivorClassSelectClick(Player player, int slot) {
        // Same flow as the breaker class selection, stored under selected-survivor-class.
        String classId = survivorClassIdByOwnedSlot(player, slot);
        if (classId == null) return;
        if (!hasSurvivorClass(player, classId)) {
            msg(player, "survivor-classes.locked", "%class%", survivorClassDisplay(classId));
            return;
        }
        data.set("players." + player.getUniqueId() + ".selected-survivor-class", classId);
        saveData();
        msg(player, "survivor-classes.selected", "%class%", survivorClassDisplay(classId));
        sendConfiguredTitle(player, "survivor-class-selected");
        openSurvivorClasses(player);
    }

    private void handleSurvivorClassShopClick(Player player, int slot) {
        // Same purchase flow as breaker classes, recorded in the unlocked-survivor-classes list.
        String classId = survivorClassIdBySlotAll(slot);
        if (classId == null) return;
        if (hasSurvivorClass(player, classId)) {
            msg(player, "survivor-classes.already-owned", "%class%", survivorClassDisplay(classId));
            return;
        }

        int price = classes.getInt("survivor-classes." + classId + ".price", 0);
        int coins = coins(player.getUniqueId());
        if (coins < price) {
            msg(player, "survivor-classes.not-enough-coins", "%class%", survivorClassDisplay(classId), "%price%", String.valueOf(price), "%coins%", String.valueOf(coins));
            return;
        }

        addCoins(player.getUniqueId(), -price);
        List<String> unlocked = data.getStringList("players." + player.getUniqueId() + ".unlocked-survivor-classes");
        if (!unlocked.contains(classId)) unlocked.add(classId);
        data.set("players." + player.getUniqueId() + ".unlocked-survivor-classes", unlocked);
        saveData();
        msg(player, "survivor-classes.purchased", "%class%", survivorClassDisplay(classId), "%price%", String.valueOf(price));
        sendConfiguredTitle(player, "survivor-class-purchased");
        openShopSurvivorClasses(player);
    }

    /**
     * Replays openShopSurvivorClasses: enabled classes only, the border skips and the stop before
     * the back button; returns null for slots that hold no class.
     */
    private String survivorClassIdBySlotAll(int target) {
        int slot = 10;
        ConfigurationSection table = classes.getConfigurationSection("survivor-classes");
        if (table == null) return null;
        for (String id : table.getKeys(false)) {
            if (!classes.getBoolean("survivor-classes." + id + ".enabled", true)) continue;
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            if (slot >= size("shop-survivor-classes") - 1) break;
            if (slot == target) return id;
            slot++;
        }
        return null;
    }

    /**
     * Replays openSurvivorClasses, so it also skips classes the player does not own.
     */
    private String survivorClassIdByOwnedSlot(Player player, int target) {
        int slot = 10;
        ConfigurationSection table = classes.getConfigurationSection("survivor-classes");
        if (table == null) return null;
        for (String id : table.getKeys(false)) {
            if (!classes.getBoolean("survivor-classes." + id + ".enabled", true) || !hasSurvivorClass(player, id)) continue;
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            if (slot >= size("survivor-classes") - 1) break;
            if (slot == target) return id;
            slot++;
        }
        return null;
    }

    /**
     * Replays openShopClasses; the third enabled class lands on slot 12.
     */
    private String classIdBySlotAll(int target) {
        int slot = 10;
        ConfigurationSection table = classes.getConfigurationSection("classes");
        if (table == null) return null;

        for (String id : table.getKeys(false)) {
            if (!classes.getBoolean("classes." + id + ".enabled", true)) continue;
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            if (slot >= size("shop-classes") - 1) break;
            if (slot == target) return id;
            slot++;
        }
        return null;
    }

    /**
     * Replays openBreakerClasses, so disabled or unowned classes take no slot.
     */
    private String classIdByOwnedSlot(Player player, int target) {
        int slot = 10;
        ConfigurationSection table = classes.getConfigurationSection("classes");
        if (table == null) return null;

        for (String id : table.getKeys(false)) {
            if (!classes.getBoolean("classes." + id + ".enabled", true) || !hasClass(player, id)) continue;
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            if (slot >= size("breaker-classes") - 1) break;
            if (slot == target) return id;
            slot++;
        }
        return null;
    }

    private ItemStack classShopItem(Player player, String classId) {
        // Lore is the class's ability lines, then a blank separator, then the owned or buy lines;
        // the name prefix marks ownership.
        Material mat = material(classes.getString("classes." + classId + ".material", "DIAMOND_HOE"), Material.DIAMOND_HOE);
        boolean unlocked = hasClass(player, classId);
        int price = classes.getInt("classes." + classId + ".price", 0);
        List<String> lore = unlocked
                ? menus.getStringList("items.shop-classes.owned-lore")
                : menus.getStringList("items.shop-classes.buy-lore");

        List<String> finalLore = classAbilityLore(classId);
        for (String line : lore) {
            finalLore.add(applyClassPlaceholders(line, classId, unlocked, false, price, player));
        }
        String namePrefix = unlocked ? messages.getString("words.owned-prefix", "&a✔ ") : messages.getString("words.shop-prefix", "&e");
        return named(new ItemStack(mat), namePrefix + classDisplay(classId), finalLore);
    }

    private ItemStack classSelectItem(Player player, String classId) {
        // Selection is compared case-insensitively with selectedClass, which falls back to
        // "bomber", so that class shows as selected for players who never chose.
        Material mat = material(classes.getString("classes." + classId + ".material", "DIAMOND_HOE"), Material.DIAMOND_HOE);
        boolean selected = selectedClass(player.getUniqueId()).equalsIgnoreCase(classId);
        int price = classes.getInt("classes." + classId + ".price", 0);
        List<String> lore = selected
                ? menus.getStringList("items.breaker-classes.selected-lore")
                : menus.getStringList("items.breaker-classes.select-lore");

        List<String> finalLore = classAbilityLore(classId);
        for (String line : lore) {
            finalLore.add(applyClassPlaceholders(line, classId, true, selected, price, player));
        }
        String namePrefix = selected ? messages.getString("words.selected-prefix", "&a✔ ") : messages.getString("words.unlocked-prefix", "&b");
        return named(new ItemStack(mat), namePrefix + classDisplay(classId), finalLore);
    }

    private ItemStack survivorClassShopItem(Player player, String classId) {
        // Falls back to the shared shop lore when the survivor-specific lists are empty.
        Material mat = material(classes.getString("survivor-classes." + classId + ".material", "FEATHER"), Material.FEATHER);
        boolean unlocked = hasSurvivorClass(player, classId);
        int price = classes.getInt("survivor-classes." + classId + ".price", 0);
        List<String> lore = unlocked
                ? menus.getStringList("items.survivor-shop-classes.owned-lore")
                : menus.getStringList("items.survivor-shop-classes.buy-lore");
        if (lore.isEmpty()) {
            lore = unlocked
                    ? menus.getStringList("items.shop-classes.owned-lore")
                    : menus.getStringList("items.shop-classes.buy-lore");
        }

        List<String> finalLore = survivorClassAbilityLore(classId);
        for (String line : lore) {
            finalLore.add(applySurvivorClassPlaceholders(line, classId, unlocked, false, price, player));
        }
        String namePrefix = unlocked ? messages.getString("words.owned-prefix", "&a✔ ") : messages.getString("words.shop-prefix", "&e");
        return named(new ItemStack(mat), namePrefix + survivorClassDisplay(classId), finalLore);
    }

    private ItemStack survivorClassSelectItem(Player player, String classId) {
        Material mat = material(classes.getString("survivor-classes." + classId + ".material", "FEATHER"), Material.FEATHER);
        boolean selected = selectedSurvivorClass(player.getUniqueId()).equalsIgnoreCase(classId);
        int price = classes.getInt("survivor-classes." + classId + ".price", 0);
        List<String> lore = selected
                ? menus.getStringList("items.survivor-classes.selected-lore")
                : menus.getStringList("items.survivor-classes.select-lore");

        List<String> finalLore = survivorClassAbilityLore(classId);
        for (String line : lore) {
            finalLore.add(applySurvivorClassPlaceholders(line, classId, true, selected, price, player));
        }
        String namePrefix = selected ? messages.getString("words.selected-prefix", "&a✔ ") : messages.getString("words.unlocked-prefix", "&b");
        return named(new ItemStack(mat), namePrefix + survivorClassDisplay(classId), finalLore);
    }

    private List<String> classAbilityLore(String classId) {
        // Placeholders are filled without a player, so %coins% reads 0. Returns a mutable list
        // that callers append to, with a blank separator only when the class has lore.
        List<String> lore = new ArrayList<>();
        for (String line : classes.getStringList("classes." + classId + ".lore")) {
            lore.add(applyClassPlaceholders(line, classId, true, false, classes.getInt("classes." + classId + ".price", 0), null));
        }
        if (!lore.isEmpty()) lore.add("");
        return lore;
    }

    private List<String> survivorClassAbilityLore(String classId) {
        List<String> lore = new ArrayList<>();
        for (String line : classes.getStringList("survivor-classes." + classId + ".lore")) {
            lore.add(applySurvivorClassPlaceholders(line, classId, true, false, classes.getInt("survivor-classes." + classId + ".price", 0), null));
        }
        if (!lore.isEmpty()) lore.add("");
        return lore;
    }

    private String applySurvivorClassPlaceholders(String line, String classId, boolean unlocked, boolean selected, int price, Player player) {
        // The cooldown is shown in seconds with one decimal and a dot separator, so 10000 ms reads
        // "10.0".
        return line
                .replace("%class%", survivorClassDisplay(classId))
                .replace("%id%", classId)
                .replace("%price%", String.valueOf(price))
                .replace("%coins%", String.valueOf(player == null ? 0 : coins(player.getUniqueId())))
                .replace("%cooldown%", String.format(Locale.US, "%.1f", survivorCooldown(classId) / 1000.0))
                .replace("%blocks%", String.valueOf(classes.getInt("survivor-classes." + classId + ".blocks", 0)))
                .replace("%power%", String.valueOf(classes.getDouble("survivor-classes." + classId + ".power", 0.0D)))
                .replace("%strength%", String.valueOf(classes.getDouble("survivor-classes." + classId + ".strength", 0.0D)))
                .replace("%status%", selected ? messages.getString("words.selected", "Selected") : unlocked ? messages.getString("words.unlocked", "Unlocked") : messages.getString("words.locked", "Locked"));
    }

    private ItemStack classItem(Player player, String classId) {
        return classSelectItem(player, classId);
    }

    private String applyClassPlaceholders(String line, String classId, boolean unlocked, boolean selected, int price, Player player) {
        // Delay ticks are shown as seconds at 20 ticks per second, so 30 ticks reads "1.5";
        // %action% picks already selected, select or buy from the same flags as %status%.
        return line
                .replace("%class%", classDisplay(classId))
                .replace("%id%", classId)
                .replace("%price%", String.valueOf(price))
                .replace("%coins%", String.valueOf(player == null ? 0 : coins(player.getUniqueId())))
                .replace("%radius%", String.valueOf(classes.getInt("classes." + classId + ".radius", 1)))
                .replace("%range%", String.valueOf(classes.getInt("classes." + classId + ".range", 45)))
                .replace("%cooldown%", String.format(Locale.US, "%.1f", classes.getLong("classes." + classId + ".cooldown-ms", 1000L) / 1000.0))
                .replace("%depth%", String.valueOf(classes.getInt("classes." + classId + ".depth", 0)))
                .replace("%delay%", String.format(Locale.US, "%.1f", classes.getInt("classes." + classId + ".delay-ticks", 0) / 20.0))
                .replace("%pull_radius%", String.valueOf(classes.getDouble("classes." + classId + ".pull-radius", 0.0D)))
                .replace("%type%", classes.getString("classes." + classId + ".type", "CUBE"))
                .replace("%status%", selected ? messages.getString("words.selected", "Selected") : unlocked ? messages.getString("words.unlocked", "Unlocked") : messages.getString("words.locked", "Locked"))
                .replace("%action%", selected ? messages.getString("words.already-selected", "Already selected") : unlocked ? messages.getString("words.select", "Select") : messages.getString("words.buy", "Buy"));
    }

    /**
     * selectMode picks both the ownership filter and the menu key used for the cut-off, matching
     * openCosmeticCategory in either mode.
     */
    private String cosmeticIdBySlot(String type, int target, Player player, boolean selectMode) {
        int slot = 10;
        ConfigurationSection table = cosmetics == null ? null : cosmetics.getConfigurationSection("cosmetics." + type + ".items");
        if (table == null) return null;

        for (String id : table.getKeys(false)) {
            if (!cosmetics.getBoolean("cosmetics." + type + ".items." + id + ".enabled", true)) continue;
            if (selectMode && !hasCosmetic(player, type, id)) continue;
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            if (slot >= size((selectMode ? "cosmetic-" : "shop-cosmetic-") + type) - 1) break;
            if (slot == target) return id;
            slot++;
        }
        return null;
    }

    // -------------------------
    // Cosmetics
    // -------------------------

    private void handleCosmeticSelectClick(Player player, String type, int slot) {
        // The walk in select mode only yields owned cosmetics, so no further ownership check is
        // needed; the id is stored per category and the menu is rebuilt to show the new mark.
        String id = cosmeticIdBySlot(type, slot, player, true);
        if (id == null) return;
        data.set("players." + player.getUniqueId() + ".selected-cosmetics." + type, id);
        saveData();
        msg(player, "cosmetics.selected", "%cosmetic%", cosmeticDisplay(type, id), "%type%", cosmeticTypeName(type));
        openCosmeticCategory(player, type, false);
    }

    private void handleCosmeticShopClick(Player player, String type, int slot) {
        // Same purchase flow as classes; free cosmetics count as owned and are refused as already
        // owned.
        String id = cosmeticIdBySlot(type, slot, player, false);
        if (id == null) return;
        if (hasCosmetic(player, type, id)) {
            msg(player, "cosmetics.already-owned", "%cosmetic%", cosmeticDisplay(type, id));
            return;
        }

        int price = cosmetics.getInt("cosmetics." + type + ".items." + id + ".price", 0);
        int coins = coins(player.getUniqueId());
        if (coins < price) {
            msg(player, "cosmetics.not-enough-coins", "%cosmetic%", cosmeticDisplay(type, id), "%price%", String.valueOf(price), "%coins%", String.valueOf(coins));
            return;
        }

        addCoins(player.getUniqueId(), -price);
        List<String> owned = data.getStringList("players." + player.getUniqueId() + ".owned-cosmetics." + type);
        if (!owned.contains(id)) owned.add(id);
        data.set("players." + player.getUniqueId() + ".owned-cosmetics." + type, owned);
        saveData();
        msg(player, "cosmetics.purchased", "%cosmetic%", cosmeticDisplay(type, id), "%price%", String.valueOf(price));
        openCosmeticCategory(player, type, true);
    }

    private boolean hasCosmetic(Player player, String type, String id) {
        // A price of 0 or less makes the cosmetic owned by everyone.
        return cosmetics.getInt("cosmetics." + type + ".items." + id + ".price", 0) <= 0
                || data.getStringList("players." + player.getUniqueId() + ".owned-cosmetics." + type).contains(id);
    }

    private String selectedCosmetic(UUID uuid, String type) {
        // "none" is the stored default and disables trails and death effects in the callers.
        return data.getString("players." + uuid + ".selected-cosmetics." + type, "none");
    }

    private String cosmeticDisplay(String type, String id) {
        return cosmetics.getString("cosmetics." + type + ".items." + id + ".display-name", id);
    }

    private String cosmeticTypeName(String type) {
        return cosmetics.getString("cosmetics." + type + ".display-name", type);
    }
    private ItemStack cosmeticItem(Player p, String category, String id, boolean shop) {
        // Shop view uses owned or buy lore; selection view uses selected or select lore; the name
        // prefix shows selected, owned or for sale.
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
        // Closes the menu before joining, so the join messages and teleport are not hidden behind
        // the open inventory.
        ConfigurationSection cs = arenas.getConfigurationSection("arenas");
        int guiSlot = 10;
        if (cs == null) return;
        // Arena slots skip the menu's border columns
        for (String id : cs.getKeys(false)) { if (guiSlot == 17 || guiSlot == 26 || guiSlot == 35) guiSlot += 2; if (guiSlot >= 44) break; if (guiSlot == slot) { p.closeInventory(); joinArena(p, id); return; } guiSlot++; }
    }

    private void joinArena(Player p, String arena) {
        // Checks run in order: arena exists, is enabled, passes validation. A player already in an
        // arena leaves it silently first, and the session is created on demand; a limit is only
        // enforced when above 0, and a running round refuses new players.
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
        // putIfAbsent keeps the mode stored at the first join, so rejoining does not overwrite it.
        game.previousGameModes.putIfAbsent(p.getUniqueId(), p.getGameMode());
        Location l = locFromConfig("arenas." + arena + ".waiting-lobby");
        if (l != null) p.teleport(l);
        giveArenaLobbyItems(p);
        updateScoreboard(p);

        int startPlayers = minPlayers();
        // With a minimum of 4 and 2 players, needed is 2, so the lobby and every other online
        // player hear how many more are needed.
        int needed = Math.max(0, startPlayers - game.players.size());
        String limitText = playerLimitText(arena);
        msg(p, "game.joined", "%arena%", displayName(arena), "%players%", String.valueOf(game.players.size()), "%limit%", limitText, "%min%", String.valueOf(startPlayers), "%needed%", String.valueOf(needed));
        broadcast(game, "game.player-joined", "%player%", p.getName(), "%arena%", displayName(arena), "%players%", String.valueOf(game.players.size()), "%limit%", limitText, "%min%", String.valueOf(startPlayers), "%needed%", String.valueOf(needed));
        if (needed > 0) {
            broadcast(game, "game.waiting-for-players", "%arena%", displayName(arena), "%needed%", String.valueOf(needed), "%min%", String.valueOf(startPlayers), "%players%", String.valueOf(game.players.size()), "%limit%", limitText);
            announceGlobal("global.waiting-for-players", arena, "%arena%", displayName(arena), "%needed%", String.valueOf(needed), "%min%", String.valueOf(startPlayers), "%players%", String.valueOf(game.players.size()), "%limit%", limitText);
        }
        // Reaching the minimum starts the countdown; startCountdown ignores the call when one is
        // already running.
        if (game.players.size() >= startPlayers && gameplay.getBoolean("gameplay.auto-start.enabled", true)) startCountdown(arena);
    }

    private void leaveArena(Player p, boolean notifyPlayer) {
        // The mapping is removed first, so a player not in any arena only gets the not-in-arena
        // notice when notifyPlayer is set. Role flags are read before the sets change, then
        // cooldowns, shields and items are cleared and the player is restored and teleported. The
        // outcome checks run in order: an empty session ends, a leaving breaker hands the round to
        // the survivors, a leaving survivor records a loss and may end the round, and a lobby
        // below the minimum loses its countdown.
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
        // Refuses a second countdown or one for a running round. The timer fires at once and then
        // every 20 ticks: with 15 seconds it announces 15 down to 1 and starts the round on the
        // sixteenth run, 300 ticks later.
        GameSession game = games.get(arena);
        if (game == null || game.state != GameState.WAITING || game.countdownTask != null) return;
        game.countdown = gameplay.getInt("gameplay.auto-start.countdown-seconds", 15);
        game.countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            GameSession current = games.get(arena);
            if (current == null || current.state != GameState.WAITING) return;
            // Falling below the minimum mid-count cancels quietly apart from the lobby message; a
            // later join starts a fresh countdown.
            if (current.players.size() < minPlayers()) { cancelTask(current.countdownTask); current.countdownTask = null; broadcast(current, "game.countdown-cancelled"); return; }
            if (current.countdown <= 0) { cancelTask(current.countdownTask); current.countdownTask = null; startGame(arena, Bukkit.getConsoleSender()); return; }
            if (shouldAnnounceCountdown(current.countdown)) {
                broadcast(current, "game.countdown", "%arena%", displayName(arena), "%seconds%", String.valueOf(current.countdown));
                // The global starting-soon notice goes out only on announced seconds at or below
                // the threshold, 10 by default.
                if (current.countdown <= gameplay.getInt("announcements.global.starting-soon-threshold-seconds", 10)) {
                    announceGlobal("global.starting-soon", arena, "%arena%", displayName(arena), "%seconds%", String.valueOf(current.countdown), "%players%", String.valueOf(current.players.size()));
                }
            }
            current.countdown--;
        }, 0L, 20L);
    }

    /**
     * The countdown path, which must meet the normal minimum player count.
     */
    private void startGame(String arena, CommandSender sender) { startGame(arena, sender, false); }
    /**
     * A force start skips the normal minimum but still needs the force-start minimum, at least 1.
     * The event is chosen before the breaker so its announcement comes first and schedulePowerups
     * can see it. Breaker chances are updated once the breaker is known, and checkWin runs last,
     * so a one-player force start where that player becomes breaker ends at once as a breaker win.
     */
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
        game.timeLeft = gameplay.getInt("gameplay.round-duration-seconds", 180);
        for (UUID id : game.players) {
            // Pass XP is granted before the online check, so a listed player who is offline still
            // receives it.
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
                // Spawns are handed out in turn and wrap: with 3 spawns and 5 survivors the
                // indexes are 0, 1, 2, 0, 1. The list cannot be empty here because validation
                // above requires at least one spawn.
                Location l = deserialize(spawns.get(spawnIndex++ % spawns.size()));
                if (l != null) player.teleport(l);
                applyGameMode(player, "gameplay.game-modes.survivor", null);
                giveSurvivorAbilityItem(player);
                sendConfiguredTitle(player, "game-survivor");
            }
            incStat(id, "games-played", 1);
            updateScoreboard(player);
        }
        broadcast(game, "game.started", "%arena%", displayName(arena), "%breaker%", nameOf(game.breaker), "%time%", String.valueOf(game.timeLeft));
        announceGlobal("global.started", arena, "%arena%", displayName(arena), "%breaker%", nameOf(game.breaker), "%time%", String.valueOf(game.timeLeft));
        // The first tick comes 20 ticks after the start, so with 180 seconds the round ends after
        // 180 ticks of tickGame.
        game.gameTask = Bukkit.getScheduler().runTaskTimer(this, () -> tickGame(arena), 20L, 20L);
        schedulePowerups(arena);
        checkWin(arena);
    }

    private void chooseRoundEvent(GameSession game) {
        // Resets to no event first, so every exit below leaves the round without one. The chance
        // is clamped to 0..100 and compared with a roll of 0..99, so 100 always picks an event and
        // 0 never does. Each enabled event is added weight times: weights 3 and 1 give the first
        // three chances in four.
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
        // Null-safe, case-insensitive comparison against the current event id.
        return game != null && game.currentEvent != null && game.currentEvent.equalsIgnoreCase(id);
    }

    private void tickGame(String arena) {
        // Runs once per second while the round is running. Event time counts down only while above
        // zero and then clears the event; time warnings go out at 60 and 30 seconds and every
        // second from 10 down, and reaching zero ends the round in the survivors' favour.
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
        // At the default -64, a survivor standing at exactly y -64.0 is eliminated because the
        // test is inclusive.
        int voidY = gameplay.getInt("gameplay.void-y", -64);
        if (p.getLocation().getY() <= voidY) {
            if (consumeShieldAndRescue(p, arena, "void")) return;
            eliminate(p, arena, "void");
        }
    }

    private boolean movedPosition(Location a, Location b) {
        // A change of world counts as movement; within one world, drift of up to 0.015 blocks per
        // axis is ignored.
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) return false;
        if (!a.getWorld().getName().equals(b.getWorld().getName())) return true;
        return Math.abs(a.getX() - b.getX()) > 0.015 || Math.abs(a.getY() - b.getY()) > 0.015 || Math.abs(a.getZ() - b.getZ()) > 0.015;
    }

    /**
     * Defaults the reason to the void.
     */
    private void eliminate(Player p, String arena) { eliminate(p, arena, "void"); }
    private void eliminate(Player p, String arena, String reason) {
        // Removing the player from survivors is the guard, so repeated calls for the same player,
        // such as several move events in one tick, do nothing. The breaker earns a drop stat,
        // coins (5 by default) and pass XP per elimination. The eliminated player stays in
        // players, so they keep receiving round broadcasts as a spectator until the round ends.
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
        // With no survivors left the round ends as a breaker win; a running round with survivors
        // continues.
        GameSession game = games.get(arena);
        if (game == null || game.state != GameState.RUNNING) return;
        if (game.survivors.isEmpty()) endGame(arena, false);
    }

    private void endGame(String id, boolean survivorsWon) {
        // The session is removed first, so repeat calls return at once and delayed callbacks that
        // look it up find nothing. Tasks, powerups, tracked shots, cooldowns and broken blocks are
        // cleaned up before rewards, which apply only to a running round: a survivor win pays each
        // remaining survivor (25 coins and 30 XP by default), and a breaker win pays the breaker
        // (40 and 40).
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
        // Works on a copy of the players, spectators included; the arena mapping is removed before
        // updateScoreboard so each board switches to the lobby view.
        for (UUID uuid : new ArrayList<>(s.players)) { playerArena.remove(uuid); Player p = Bukkit.getPlayer(uuid); if (p != null) { clearGameItems(p); restorePlayerState(s, p); teleportAfterLeave(p); updateScoreboard(p); } }
        saveData();
    }


    private void fireBreakerWeapon(Player player) {
        // Only the breaker of a running round may fire. The cooldown comes from the class, falling
        // back to the bomber's and then 1000 ms; the time is stamped before firing, so a shot that
        // finds no target still uses it. LASER breaks along the line of sight at once, and every
        // other type launches a projectile.
        String id = playerArena.get(player.getUniqueId()); if (id == null) return;
        GameSession s = games.get(id);
        if (s == null || s.state != GameState.RUNNING || !player.getUniqueId().equals(s.breaker)) { msg(player, "game.not-breaker"); return; }

        String classId = selectedClass(player.getUniqueId());
        long now = System.currentTimeMillis();
        long cd = classes.getLong("classes." + classId + ".cooldown-ms", classes.getLong("classes.bomber.cooldown-ms", 1_000));
        // rapid_fire scales the cooldown by a percentage, 1000 ms at 50 percent becoming 500 ms,
        // and never drops below 100 ms.
        if (hasRoundEvent(s, "rapid_fire")) cd = Math.max(100L, Math.round(cd * (events.getInt("events.rapid_fire.cooldown-percent", 50) / 100.0)));
        long last = shotCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < cd) {
            // With a 1000 ms cooldown and 400 ms elapsed, the wait shown is "0.6" seconds.
            msg(player, "game.weapon-cooldown", "%time%", String.format(Locale.US, "%.1f", (cd - (now - last)) / 1000.0));
            return;
        }
        shotCooldowns.put(player.getUniqueId(), now);

        String type = classes.getString("classes." + classId + ".type", "CUBE").toUpperCase(Locale.ROOT);
        int radius = classes.getInt("classes." + classId + ".radius", 1);
        int range = classes.getInt("classes." + classId + ".range", 45);

        if (type.equals("LASER")) {
            Block target = null;
            // Looked up reflectively so servers without getTargetBlockExact still load the plugin
            try { target = (Block) player.getClass().getMethod("getTargetBlockExact", int.class).invoke(player, range); } catch (Throwable ignored) {}
            if (target == null) { msg(player, "game.no-target"); return; }
            showLaserEffect(player.getEyeLocation(), target.getLocation(), classId);
            playImpactEffect(target.getLocation(), classId, "laser");
            // The width is the class radius floored at 0, so a radius of 0 breaks one block per
            // sample along the beam.
            int laserDestroyed = breakLaser(s, player.getEyeLocation(), target.getLocation(), Math.max(0, radius));
            msg(player, "game.weapon-fired", "%blocks%", String.valueOf(laserDestroyed)); return;
        }
        launchBreakerProjectile(player, s, classId, type, radius, range);
    }

    /**
     * Launches a snowball showing the class item, at a speed of 1.65 and without gravity by
     * default, and tracks it in projectileShots. The default life is range divided by speed,
     * rounded up, but at least 40 ticks: range 45 at speed 1.65 gives 28, raised to 40; the delay
     * is floored at 20 and then the shot is forgotten and removed. If launching throws, the impact
     * is applied directly to the targeted block instead.
     */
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
            Block target = null;
            try { target = (Block) player.getClass().getMethod("getTargetBlockExact", int.class).invoke(player, range); } catch (Throwable ignored) {}
            if (target == null) { msg(player, "game.no-target"); return; }
            handleBreakerImpact(session, player.getUniqueId(), classId, type, radius, target.getLocation());
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        ShotData shot = projectileShots.remove(projectile.getUniqueId());
        if (shot == null) return;
        Location hit = null;
        if (event.getHitBlock() != null) hit = event.getHitBlock().getLocation();
        else if (event.getHitEntity() != null) hit = event.getHitEntity().getLocation();
        else hit = projectile.getLocation();
        try { projectile.remove(); } catch (Throwable ignored) {}
        GameSession s = games.get(shot.arenaId);
        if (s == null || s.state != GameState.RUNNING || hit == null || !insideArena(shot.arenaId, hit)) return;
        handleBreakerImpact(s, shot.shooter, shot.classId, shot.type, shot.radius, hit);
    }

    private void handleBreakerImpact(GameSession session, UUID shooter, String classId, String type, int radius, Location center) {
        // METEOR and FROST are delayed (30 and 45 ticks by default), showing markers meanwhile and
        // breaking a sphere or ring once the delay ends, provided a running session with that
        // arena id still exists. The others break at once: SNIPER a cross (cross-size 2 by
        // default, at least 1), GRAVITY a column (depth 8 by default), VOID pulls nearby survivors
        // and breaks a ring of radius at least 1, and any other type a cube. For VOID the reported
        // count adds pulled players to broken blocks.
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
        // A one-element array holds the task so the lambda can cancel itself once the projectile
        // is dead or no longer tracked. The particle comes from the shooter's shooting cosmetic,
        // falling back to the class's projectile particle when that cosmetic path has none,
        // including the "none" selection.
        int every = Math.max(1, classes.getInt("classes." + classId + ".projectile.trail-ticks", 2));
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(this, () -> { if (projectile == null || projectile.isDead() || !projectileShots.containsKey(projectile.getUniqueId())) { cancelTask(holder[0]); return; } Location loc = projectile.getLocation(); String trail = selectedCosmetic(shooter, "shooting"); spawnParticleSafe(loc, cosmetics.getString("cosmetics.shooting.items." + trail + ".particle", classes.getString("classes." + classId + ".projectile.particle", "SLIME")), 5, 0.08, 0.08, 0.08, 0.0); }, 1L, every);
    }

    private void showLaserEffect(Location start, Location end, String classId) {
        // Draws three particles per block of distance between the eye and the target; 10 blocks
        // give 30 steps and 31 points including both ends.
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
        // The offset centres the effect on the block and lifts it slightly; the count and sound
        // come from the class's impact settings.
        spawnParticleSafe(center.clone().add(0.5, 0.7, 0.5), classes.getString("classes." + classId + ".impact.particle", "EXPLOSION"), classes.getInt("classes." + classId + ".impact.count", 8), 0.35, 0.35, 0.35, 0.02);
        playSoundSafe(center, classes.getString("classes." + classId + ".impact.sound", "ENTITY_GENERIC_EXPLODE"), 1.0F, 1.25F);
    }

    private void spawnParticleSafe(Location location, String name, int count, double offX, double offY, double offZ, double speed) {
        // A null name or "none" disables the effect; unknown particle names and any spawn errors
        // are skipped silently, and the count is at least 1.
        if (location == null || location.getWorld() == null || name == null || name.equalsIgnoreCase("none")) return;
        try { Particle particle = particleByName(name); if (particle == null) return; location.getWorld().spawnParticle(particle, location, Math.max(1, count), offX, offY, offZ, speed); } catch (Throwable ignored) {}
    }

    private Particle particleByName(String value) {
        if (value == null) return null;
        List<String> names = new ArrayList<>();
        // Normalises to upper case with underscores, so "happy-villager" becomes "HAPPY_VILLAGER",
        // which is tried first before its alias.
        String upper = value.toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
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
        // The first name that is a constant of the running server's Particle enum wins; null when
        // none exist.
        for (String candidate : names) {
            try { return Particle.valueOf(candidate); } catch (Throwable ignored) {}
        }
        return null;
    }

    private void playSoundSafe(Location location, String name, float volume, float pitch) {
        if (location == null || location.getWorld() == null || name == null || name.equalsIgnoreCase("none")) return;
        // Unknown sound names make valueOf throw, and the sound is simply skipped.
        try { location.getWorld().playSound(location, Sound.valueOf(name.toUpperCase(Locale.ROOT)), volume, pitch); } catch (Throwable ignored) {}
    }

    private void removeProjectilesForArena(String arenaId) {
        // Only forgets tracking; the projectile entity stays until its life timer removes it, and
        // its trail stops on the next run because it is no longer tracked.
        Iterator<Map.Entry<UUID, ShotData>> it = projectileShots.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().arenaId.equals(arenaId)) it.remove();
    }

    /**
     * Breaks a square of side 2r+1 from the hit height down through depth more layers, so depth 8
     * covers 9 layers and radius 1 reaches up to 3 x 9 x 3 = 81 blocks; only non-air blocks inside
     * the arena count.
     */
    private int breakColumn(GameSession s, Location center, int radius, int depth) {
        if (center == null || center.getWorld() == null) return 0; int cx = center.getBlockX(), topY = center.getBlockY(), cz = center.getBlockZ(); int count = 0;
        for (int x = cx - radius; x <= cx + radius; x++) for (int y = topY; y >= topY - depth; y--) for (int z = cz - radius; z <= cz + radius; z++) { Location loc = new Location(center.getWorld(), x, y, z); if (!insideArena(s.id, loc)) continue; Block block = center.getWorld().getBlockAt(x, y, z); if (block.getType() == Material.AIR) continue; String key = blockKey(block.getLocation()); s.changedBlocks.putIfAbsent(key, block.getType()); block.setType(Material.AIR); count++; }
        return count;
    }

    /**
     * Samples one point per block of distance and skips samples that fall in a block already
     * sampled, breaking a cube of the given width at each; cubes may overlap, and blocks already
     * air add nothing to the count.
     */
    private int breakLaser(GameSession s, Location start, Location end, int width) {
        if (start == null || end == null || start.getWorld() == null || end.getWorld() == null || !start.getWorld().getName().equals(end.getWorld().getName())) return 0;
        int steps = Math.max(1, (int) Math.ceil(distance(start, end))); int count = 0; Set<String> done = new HashSet<>();
        for (int i = 0; i <= steps; i++) { double t = (double) i / steps; Location p = new Location(start.getWorld(), start.getX() + (end.getX() - start.getX()) * t, start.getY() + (end.getY() - start.getY()) * t, start.getZ() + (end.getZ() - start.getZ()) * t); if (!done.add(blockKey(p))) continue; count += breakCube(s, p, width); }
        return count;
    }

    private int pullSurvivors(GameSession s, Location center, double radius) {
        // Teleports each survivor in the same world within the radius to just above the centre of
        // the impact block and returns how many were moved.
        if (center == null || center.getWorld() == null) return 0; int count = 0; double r2 = radius * radius;
        Location destination = new Location(center.getWorld(), center.getX() + 0.5, center.getY() + 1.2, center.getZ() + 0.5);
        for (UUID uuid : new ArrayList<>(s.survivors)) { Player p = Bukkit.getPlayer(uuid); if (p == null || p.getLocation() == null || p.getLocation().getWorld() == null || !p.getLocation().getWorld().getName().equals(center.getWorld().getName())) continue; if (distanceSquared(p.getLocation(), center) <= r2) { p.teleport(destination); msg(p, "game.void-pulled"); count++; } }
        return count;
    }

    private UUID chooseBreakerByChance(List<UUID> players) {
        // The highest chance wins and ties are broken at random: chances 30, 50 and 50 pick one of
        // the two 50s.
        if (players == null || players.isEmpty()) return null;
        int best = Integer.MIN_VALUE; List<UUID> chosen = new ArrayList<>();
        for (UUID uuid : players) { int chance = breakerChance(uuid); if (chance > best) { best = chance; chosen.clear(); chosen.add(uuid); } else if (chance == best) chosen.add(uuid); }
        return chosen.get(random.nextInt(chosen.size()));
    }

    /**
     * Stored values are clamped to 0..100 both on read and on write.
     */
    private int breakerChance(UUID uuid) { return Math.max(0, Math.min(100, data.getInt("players." + uuid + ".breaker-chance", 0))); }
    private void setBreakerChance(UUID uuid, int value) { data.set("players." + uuid + ".breaker-chance", Math.max(0, Math.min(100, value))); }
    /**
     * The breaker resets to reset-after-breaker (0 by default) and everyone else gains the
     * configured amount up to the cap: 95 plus 10 with a cap of 100 becomes 100. Role game counts
     * are incremented and the data saved.
     */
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

    /**
     * One spawned powerup: its floating item and two hologram stands are kept together so
     * removePowerup can delete them as a group; entries may be null when a stand could not spawn.
     */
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
        // Returns false when no shield was active; otherwise the shield is used up and the player
        // goes to a random player spawn, or the waiting lobby when none resolves. The mode chooses
        // between the boundary and void messages.
        if (!activeShields.remove(player.getUniqueId())) return false;
        Location spawn = randomSurvivorSpawn(arenaId);
        if (spawn == null) spawn = locFromConfig("arenas." + arenaId + ".waiting-lobby");
        if (spawn != null) player.teleport(spawn);
        String path = mode.equals("outside-region") ? "powerups.shield-used-boundary" : "powerups.shield-used";
        msg(player, path);
        sendConfiguredTitle(player, "powerup-shield-used");
        return true;
    }

    /**
     * Plays one snow burst every 8 ticks, with max(2, delay / 8) bursts: a 45-tick delay gives 5
     * at ticks 1, 9, 17, 25 and 33. The spread grows with the radius and is at least 0.3 blocks.
     */
    private void markFrostArea(Location center, int radius, int timeLeft) {
        if (center == null || center.getWorld() == null) return;
        int columns = Math.max(2, timeLeft / 8);
        for (int i = 0; i < columns; i++) {
            final int step = i;
            long delay = i * 8L + 1L;
            runDelayed(delay, () -> spawnParticleSafe(center.clone().add(0.5, 0.9, 0.5), "SNOWFLAKE", 18 + step * 3, Math.max(0.3, radius * 0.45), 0.15, Math.max(0.3, radius * 0.45), 0.01));
        }
    }

    /**
     * One flame burst every 6 ticks: a 30-tick delay gives 5 bursts, and the flame height 4.0 -
     * min(3.5, step x 0.45) drops 4.0, 3.55, 3.1, 2.65, 2.2 blocks above the impact block.
     */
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
        // Compares squared offsets with (r + 0.25) squared; for r = 1 that is 1.5625, so the
        // centre and its six face neighbours break but the edge blocks at 2 do not.
        double rr = (r + 0.25) * (r + 0.25);
        for (int x = cx - r; x <= cx + r; x++) for (int y = cy - r; y <= cy + r; y++) for (int z = cz - r; z <= cz + r; z++) {
            double dx = x - cx, dy = y - cy, dz = z - cz;
            if (dx * dx + dy * dy + dz * dz <= rr) count += breakOne(gameSession, center.getWorld().getBlockAt(x, y, z));
        }
        return count;
    }

    /**
     * Breaks a square layer of side 2r+1 at the impact height, plus the layer below when r is
     * above 1: radius 1 gives up to 9 blocks, radius 2 up to 50.
     */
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

    /**
     * Two lines through the centre along x and z, each reaching length blocks either side; the
     * centre is visited twice but the second visit finds air, so length 2 breaks at most 9 blocks.
     */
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
        // Returns 1 when a block is broken and 0 for null, air or blocks outside the arena; the
        // original material is recorded only on the first break.
        if (block == null || block.getType() == Material.AIR || !insideArena(gameSession.id, block.getLocation())) return 0;
        Material old = block.getType();
        String key = blockKey(block.getLocation());
        if (!gameSession.changedBlocks.containsKey(key)) gameSession.changedBlocks.put(key, old);
        block.setType(Material.AIR);
        return 1;
    }

    /**
     * A cube of side 2r+1, so radius 0 breaks one block and radius 1 up to 27; a negative radius
     * breaks nothing because the loops do not run.
     */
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
        // Only survivors in a running round may use abilities; the cooldown defaults to 10 seconds
        // and is stamped before the effect. JUMP and FEATHER push upward (FEATHER also grants a
        // shield), DASH pushes along the facing direction, SHIELD grants a shield and RESTORE
        // rebuilds broken blocks. An unknown type still uses the cooldown and counts as used.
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
            // Yaw 0 faces positive z, so the default strength gives the velocity (0, 0.22, 1.4).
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
        // The interval is at least 5 seconds; double_powerups scales it, 20 seconds at 50 percent
        // becoming 10, with a floor of 1. The first spawn comes one full interval after the round
        // starts.
        GameSession gameSession = games.get(arenaId);
        if (gameSession == null || !powerups.getBoolean("settings.enabled", true)) return;
        int interval = Math.max(5, powerups.getInt("settings.interval-seconds", 20));
        if (hasRoundEvent(gameSession, "double_powerups")) {
            interval = Math.max(1, (int) Math.round(interval * (events.getInt("events.double_powerups.interval-percent", 50) / 100.0D)));
        }
        gameSession.powerupTask = Bukkit.getScheduler().runTaskTimer(this, () -> spawnRandomPowerup(arenaId), interval * 20L, interval * 20L);
    }

    private void spawnRandomPowerup(String arenaId) {
        // Skips a run when the round is over, no survivors remain, or the active count has reached
        // the cap of at least 1; the powerup is chosen uniformly among enabled ones.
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

    /**
     * Tries up to 120 random columns inside the arena box; the returned point is centred on the
     * floor block and 1.05 blocks above it.
     */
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
        // The item gets the maximum pickup delay so it cannot be picked up normally; collection
        // happens through checkPowerupCollection. Despawn is at least 5 seconds, 25 by default,
        // and the delayed removal does nothing when the powerup was already collected.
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
        // The seconds value is written once at spawn and is not updated as time passes.
        String line1 = messages.getString("messages.powerups.hologram.name", "&6%powerup%").replace("%powerup%", name).replace("%seconds%", String.valueOf(expire));
        String line2 = messages.getString("messages.powerups.hologram.timer", "&7Expires in &f%seconds%s").replace("%powerup%", name).replace("%seconds%", String.valueOf(expire));
        entities.add(spawnHologramLine(location.clone().add(0, 0.95, 0), line1));
        entities.add(spawnHologramLine(location.clone().add(0, 0.70, 0), line2));
        return entities;
    }

    private Entity spawnHologramLine(Location location, String text) {
        // Returns null on any failure; the stand is invisible and without gravity so only its name
        // floats above the item.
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
        // The pickup radius is at least 0.5 blocks, 1.35 by default, compared as a squared
        // distance of 1.8225; at most one powerup is collected per move event.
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
        // Removing the map entry first makes a second removal of the same id do nothing.
        PowerupSpawn spawn = gameSession.powerupSpawns.remove(id);
        if (spawn == null) return;
        for (Entity entity : spawn.entities) {
            try {
                if (entity != null && !entity.isDead()) entity.remove();
            } catch (Throwable ignored) {}
        }
    }

    private void cleanupPowerups(GameSession gameSession) {
        // Iterates over a copy of the ids because removePowerup changes the map.
        for (UUID id : new ArrayList<>(gameSession.powerupSpawns.keySet())) {
            removePowerup(gameSession, id, false);
        }
    }

    private boolean sameWorld(Location a, Location b) {
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().getName().equals(b.getWorld().getName());
    }

    private void applyPowerup(GameSession gameSession, Player player, String powerupId) {
        // The type defaults to the powerup id, so an id "shield" with no type behaves as SHIELD.
        // Any unrecognised type only counts the pickup and sends the received message.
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
        // Picks a random subset of broken blocks, up to the limit, and rebuilds them; restored
        // entries leave changedBlocks, so endGame does not restore them again, and entries whose
        // location cannot be rebuilt are dropped without counting. A limit of 0 restores nothing.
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
        // With no player spawns the waiting lobby is used; a spawn that fails to parse gives null.
        List<String> spawns = arenas.getStringList("arenas." + arenaId + ".player-spawns");
        if (spawns.isEmpty()) return locFromConfig("arenas." + arenaId + ".waiting-lobby");
        return deserialize(spawns.get(random.nextInt(spawns.size())));
    }

    private void resetArena(GameSession game) {
        // Puts back every recorded material, skipping entries whose world is not loaded, then
        // clears the map.
        for (Map.Entry<String, Material> entry : game.changedBlocks.entrySet()) {
            Location loc = deserialize(entry.getKey());
            if (loc == null || loc.getWorld() == null) continue;
            Block block = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            block.setType(entry.getValue());
        }
        game.changedBlocks.clear();
    }

    private boolean insideArena(String arenaId, Location loc) {
        // An inclusive block box between the two corners in pos1's world: with corners at y 60 and
        // y 70, a block at y 70 is inside and one at y 71 is not.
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
        // With a floor at y 60 and the default tolerance of 2, a player at block y 58 is still
        // inside and at y 57 is outside; there is no upper limit.
        int tolerance = Math.max(0, gameplay.getInt("gameplay.elimination.outside-region.bottom-tolerance-blocks", 2));
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY - tolerance;
    }

    private void giveBreakerWeapon(Player player) {
        // Goes into hotbar slot 0 and uses the class's weapon material, else its menu material,
        // else a diamond hoe. The configured name must contain the match text that isBreakerWeapon
        // looks for.
        String selectedClass = selectedClass(player.getUniqueId());
        Material mat = material(classes.getString("classes." + selectedClass + ".weapon-material", classes.getString("classes." + selectedClass + ".material", "DIAMOND_HOE")), Material.DIAMOND_HOE);
        List<String> lore = new ArrayList<>();
        for (String line : messages.getStringList("items.breaker-weapon.lore")) lore.add(line.replace("%class%", classDisplay(selectedClass)));
        player.getInventory().setItem(0, named(new ItemStack(mat), messages.getString("items.breaker-weapon.name", BREAKER_WEAPON_NAME).replace("%class%", classDisplay(selectedClass)), lore));
    }

    private boolean isBreakerWeapon(ItemStack item) {
        // Matches when the coloured display name contains the coloured match text, "Breaker
        // Blaster" by default, so any item carrying that text in its name counts as the weapon.
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().contains(color(messages.getString("items.breaker-weapon.match", "Breaker Blaster")));
    }

    private void giveSurvivorAbilityItem(Player player) {
        // The slot comes from the classes file, clamped to 0..8 with 1 as default; the lore shows
        // the cooldown in seconds.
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
        // The default match text "Ability" is contained in the default item name, so any item
        // whose name contains that word is treated as the ability item.
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().contains(color(messages.getString("items.survivor-ability.match", "Ability")));
    }

    private String selectedClass(UUID id) {
        // Falls back to "bomber" when nothing is stored or the stored class is disabled; ownership
        // is not checked here.
        String selected = data.getString("players." + id + ".selected-class", "bomber");
        if (!classes.getBoolean("classes." + selected + ".enabled", true)) selected = "bomber";
        return selected == null || selected.isEmpty() ? "bomber" : selected;
    }

    private boolean hasClass(Player player, String className) {
        // A price of 0 or less, which includes class ids missing from the config, counts as owned.
        int price = classes.getInt("classes." + className + ".price", 0);
        if (price <= 0) return true;
        return data.getStringList("players." + player.getUniqueId() + ".unlocked-classes").contains(className);
    }

    private String selectedSurvivorClass(UUID id) {
        // Falls back to the configured default survivor class, and to "jumper" when that is empty.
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
        // A null name becomes the text "null", which valueOf rejects, so the fallback is returned.
        try { Material mat = Material.valueOf(String.valueOf(name).toUpperCase(Locale.ROOT)); return mat == null ? fallback : mat; }
        catch (Throwable ex) { return fallback; }
    }


    private double distance(Location a, Location b) {
        return Math.sqrt(distanceSquared(a, b));
    }

    private double distanceSquared(Location a, Location b) {
        // A null location gives the largest double, so radius checks treat it as out of range;
        // worlds are not compared here.
        if (a == null || b == null) return Double.MAX_VALUE;
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private String blockKey(Location loc) {
        // Drops the fraction and rotation, so any point in a block maps to one key such as
        // "world,10.0,64.0,-3.0,0.0,0.0", which deserialize turns back into that block.
        return serialize(new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), 0, 0));
    }

    /**
     * The same parsing as locFromConfig, applied to a raw string such as a spawn entry or block
     * key.
     */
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
        // The delay is at least 1 tick; the timer starts after one tick and counts down every
        // tick, so a delay of 20 runs the action on the twentieth run, about 20 ticks later.
        // Errors from the action are logged instead of being thrown.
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
        // Null-safe, and errors from cancelling are ignored, so callers can pass tasks that
        // already finished.
        if (task == null) return;
        try { task.cancel(); } catch (Throwable ignored) { }
    }

    private void startCosmeticsTask() {
        // Cancels the old task first; the interval is at least 2 ticks, 6 by default, and each run
        // shows every online player's movement trail whether or not they are moving.
        cancelTask(cosmeticsTask);
        if (cosmetics == null || !cosmetics.getBoolean("settings.enabled", true)) return;
        long interval = Math.max(2L, cosmetics.getLong("settings.movement-trail-interval-ticks", 6L));
        cosmeticsTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : onlinePlayersSafe()) showMovementTrail(player);
        }, interval, interval);
    }

    private void restartCosmeticsTask() { startCosmeticsTask(); }

    private void showMovementTrail(Player player) {
        // Particles appear just above the player's feet; a selection of "none" or a disabled
        // cosmetic shows nothing.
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
        // Runs on elimination with the player's position before the spectator teleport; the
        // particle burst is raised one block.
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
        // The interval is at least 10 ticks and the first run comes after 20; each run rebuilds
        // the board for every online player.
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
        // Only an Iterable result is read; any other result or any failure yields an empty list.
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
        // The setting defaults to on; turning it off switches the player back to the main
        // scoreboard at once, and the data is saved immediately.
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
        // Players who turned boards off are left untouched here. The board is enabled per mode in
        // the scoreboards file, while its title and lines come from messages.yml under the mode;
        // an empty mode falls back to the arena lines, then to a single placeholder line.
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
        // Not in an arena means lobby; spectators are checked before the running state, so
        // eliminated players get the spectator board.
        if (arenaId == null) return "lobby";
        GameSession game = games.get(arenaId);
        if (game != null && game.spectators.contains(player.getUniqueId())) return "spectator";
        if (game != null && game.state == GameState.RUNNING) return "ingame";
        return "waiting";
    }

    private void sendDoctor(CommandSender sender) {
        // Disabled arenas are counted as disabled before readiness is checked, so a disabled arena
        // with issues is not also counted as broken.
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
        // The role is spectator, breaker, survivor for any other arena player (lobby players
        // included), or none outside arenas. Time and countdown are floored at 0 for display.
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
    private void applyScoreboard(Player player, String title, List<String> lines) {
        // Builds a new scoreboard on every update with one sidebar objective. Lines get descending
        // scores so the first line is on top: 5 lines give 5, 4, 3, 2, 1. At most max-lines lines
        // are shown, never more than 15, and the rest are dropped from the bottom; errors are
        // logged only when debug-errors is on.
        try {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null)
                return;
            Scoreboard scoreboard = manager.getNewScoreboard();
            Objective objective = scoreboard.registerNewObjective("skybreaker", "dummy", color(title));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);

            int maxLines = Math.max(1, scoreboards.getInt("settings.max-lines", 15));
            maxLines = Math.min(maxLines, 15);
            int score = Math.min(maxLines, lines.size());
            Set<String> usedEntries = new HashSet<>();
            for (String line : lines) {
                if (score <= 0)
                    break;

                String safeLine = color(line);
                // Lines are cut to 40 characters after colouring.
                if (safeLine.length() > 40)
                    safeLine = safeLine.substring(0, 40);
                // scoreboard entries must be unique, so duplicates get a reset code appended
                while (usedEntries.contains(safeLine))
                    safeLine = safeLine.length() >= 40 ? safeLine.substring(0, 38) + "\u00a7r" : safeLine + "\u00a7r";
                // Two blank lines become "" and the reset code "§r"; a third becomes "§r§r". A
                // line already at 40 characters is cut to 38 before the code is added, keeping it
                // at 40.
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
        // Switches the player back to the server's main scoreboard; errors are ignored.
        try {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null)
                return;
            player.setScoreboard(manager.getMainScoreboard());
        } catch (Throwable ignored) {
        }
    }

    private boolean gameplayBool(String path, boolean defaultValue) {
        // Returns the default while the gameplay file is not loaded.
        return gameplay == null ? defaultValue : gameplay.getBoolean(path, defaultValue);
    }

    private boolean isArenaPlayer(Player player) {
        return player != null && playerArena.containsKey(player.getUniqueId());
    }

    private void msgCooldown(Player player, String key) {
        // One cooldown per player covers every protection message; it is at least 250 ms and 1500
        // ms by default.
        long now = System.currentTimeMillis();
        long cooldown = Math.max(250L,
                gameplay == null ? 1500L : gameplay.getLong("gameplay.protection.message-cooldown-ms", 1500L));
        long last = protectionMessageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < cooldown)
            return;
        protectionMessageCooldowns.put(player.getUniqueId(), now);
        msg(player, key);
    }

    private void clearGameItems(Player player) {
        // Only hotbar slots 0 to 8 are checked, and only items recognised by their names are
        // removed.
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
        // "KEEP" or a missing value leaves the mode unchanged; a null fallback makes KEEP the
        // default, and invalid mode names are ignored.
        String configured = gameplay == null ? null : gameplay.getString(path, fallback == null ? "KEEP" : fallback.name());
        if (configured == null || configured.equalsIgnoreCase("KEEP"))
            return;
        try {
            player.setGameMode(GameMode.valueOf(configured.toUpperCase(Locale.ROOT)));
        } catch (Throwable ignored) {
        }
    }

    private void applySpectatorState(GameSession session, Player player) {
        // Stores the current mode only when none is stored yet, so the mode from before the round
        // is what gets restored.
        if (session != null)
            session.previousGameModes.putIfAbsent(player.getUniqueId(), player.getGameMode());
        if (gameplayBool("gameplay.spectator.use-spectator-gamemode", true))
            applyGameMode(player, "gameplay.game-modes.spectator", GameMode.SPECTATOR);
    }

    private void restorePlayerState(GameSession session, Player player) {
        // The stored mode is removed whether or not restoring is enabled, and fire is put out in
        // both cases.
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
        // Uses the leave item's appearance, so onInteract treats it as the leave item; its slot
        // comes from the spectator settings, 8 by default.
        if (!gameplayBool("gameplay.spectator.leave-item.enabled", true))
            return;
        int slot = Math.max(0, Math.min(8, gameplay.getInt("gameplay.spectator.leave-item.slot", 8)));
        player.getInventory().setItem(slot, named(
                new ItemStack(material(menus.getString("items.arena-hotbar.leave.material", "BARRIER"), Material.BARRIER)),
                menus.getString("items.arena-hotbar.leave.name", "&cLeave Arena"),
                menus.getStringList("items.arena-hotbar.leave.lore")));
    }

    private void giveArenaLobbyItems(Player player) {
        // Slots are clamped to 0..8 with defaults 0 and 8, and clearArenaLobbyItems reads the same
        // settings to find them.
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
        // Only clears a slot when it still holds the recognised item, so other items placed there
        // are kept.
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
        // Teleports to the spawn of the world the player is currently in, which may not be the
        // arena world.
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
        // At least 1, 4 by default; used for joining, the countdown and the leave checks.
        return Math.max(1, gameplay.getInt("gameplay.min-players", 4));
    }

    private String playerLimitText(String arenaId) {
        // Only -1 shows the unlimited word; any other value, including 0, is printed as a number.
        int limit = arenas.getInt("arenas." + arenaId + ".player-limit", -1);
        return limit == -1 ? messages.getString("words.unlimited", "unlimited") : String.valueOf(limit);
    }

    private boolean shouldBlockArenaChat(Player player) {
        // Blocks chat only while the player's round is running, spectators included.
        String arenaId = playerArena.get(player.getUniqueId());
        if (arenaId == null || !gameplayBool("gameplay.chat.block-during-game", true))
            return false;
        GameSession session = games.get(arenaId);
        return session != null && session.state == GameState.RUNNING;
    }

    private boolean shouldAnnounceCountdown(int time) {
        // The last five seconds are always announced, plus any listed values and 30, 15 and 10: a
        // list of ["20"] announces 30, 20, 15, 10 and 5 to 1.
        if (time <= 5)
            return true;
        List<String> raw = gameplay.getStringList("announcements.countdown-seconds");
        for (String s : raw)
            if (parseInt(s, -1) == time)
                return true;
        return time == 30 || time == 15 || time == 10;
    }

    private void announceGlobal(String key, String arenaId, String... replacements) {
        // Sends to every online player except members of the same arena unless
        // include-arena-players is on; a null arena id sends to everyone.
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
        // Reaches online members of the session, spectators included because they stay in players.
        for (UUID id : session.players) {
            Player player = Bukkit.getPlayer(id);
            if (player != null)
                msg(player, key, replacements);
        }
    }

    private String nameOf(UUID id) {
        // Null or offline ids show as "Unknown".
        Player player = id == null ? null : Bukkit.getPlayer(id);
        return player == null ? "Unknown" : player.getName();
    }

    private void incStat(UUID id, String key, int amount) {
        // Every stat change rechecks achievements; nothing is saved here.
        String path = "players." + id + ".stats." + key;
        data.set(path, data.getInt(path, 0) + amount);
        checkAchievements(id);
    }

    private void addCoins(UUID id, int amount) {
        // Negative amounts subtract with no floor at 0; purchase code checks the balance before
        // calling.
        String path = "players." + id + ".coins";
        data.set(path, data.getInt(path, 0) + amount);
        checkAchievements(id);
    }

    private int stat(UUID id, String key) {
        return data.getInt("players." + id + ".stats." + key, 0);
    }

    private void recordName(Player player) {
        // Stored so leaderboards can show names for players who are offline.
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
        // Fills the stat placeholders used by the stats menu lore.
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
        // Lists every configured achievement with its unlocked or locked line and progress text.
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
        // Shows the progress line as lore when none is configured, and uses the selected prefix
        // for unlocked achievements.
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
        // The stat "coins" reads the coin balance, anything else a named stat; progress is capped,
        // so 12 wins against 10 required reads "10/10".
        String stat = achievements.getString("achievements." + achievementId + ".stat", "coins");
        int required = achievements.getInt("achievements." + achievementId + ".required", 1);
        int current = stat.equalsIgnoreCase("coins") ? coins(id) : stat(id, stat);
        return Math.min(current, required) + "/" + required;
    }

    private void checkAchievements(UUID id) {
        // Each enabled achievement not yet unlocked is tested against its stat. Reward coins are
        // written to data directly, since addCoins would call this method again; achievements
        // later in the loop see the raised balance, while earlier ones wait for the next call.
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
        // Underscores become hyphens, so "breaker_wins" is accepted as "breaker-wins". All stored
        // players are sorted high to low and the top 10 with a value above 0 are shown, though
        // coins show zero balances too; names fall back to the first 8 characters of the UUID.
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
        ids.sort((a, b) -> Integer.compare(valueForLeaderboard(b, s), valueForLeaderboard(a, s)));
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
        // Coins are read from the balance and every other stat from the player's stats section,
        // both defaulting to 0.
        return stat.equals("coins") ? data.getInt("players." + id + ".coins", 0)
                : data.getInt("players." + id + ".stats." + stat, 0);
    }
}
