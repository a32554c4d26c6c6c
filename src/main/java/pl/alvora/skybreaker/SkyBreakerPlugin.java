package pl.alvora.skybreaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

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

    private final Map<UUID, ArenaWizard> wizards = new HashMap<>();
    private final Map<UUID, ChatInput> chatInputs = new ConcurrentHashMap<>();

    private static final String WAND_NAME = "&bSkyBreaker Arena Wand";
    private static final String BREAKER_WEAPON_NAME = "&dBreaker Blaster";
    private static final String HOTBAR_CLASS_KEY = "skybreaker:class_selector";
    private static final String HOTBAR_LEAVE_KEY = "skybreaker:leave_arena";


    private final Map<String, GameSession> games = new HashMap<>();
    private final Map<UUID, String> playerArena = new HashMap<>();
    private final Map<UUID, Long> shotCooldowns = new HashMap<>();
    private final Set<UUID> activeShields = new HashSet<>();
    private final Map<UUID, Long> protectionMessageCooldowns = new HashMap<>();
    private final Map<UUID, Long> survivorAbilityCooldowns = new HashMap<>();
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

    private void saveIfMissing(String name) {
        if (!new File(getDataFolder(), name).exists()) saveResource(name, false);
    }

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
            Method getKeys = defaults.getClass().getMethod("getKeys", boolean.class);
            Method getValue = defaults.getClass().getMethod("get", String.class);
            Method contains = target.getClass().getMethod("contains", String.class);
            Method set = target.getClass().getMethod("set", String.class, Object.class);
            @SuppressWarnings("unchecked")
            Set<String> keys = (Set<String>) getKeys.invoke(defaults, true);
            for (String key : keys) {
                Object value = getValue.invoke(defaults, key);
                if (value instanceof ConfigurationSection) continue;
                boolean exists = (Boolean) contains.invoke(target, key);
                if (!exists) set.invoke(target, key, value);
            }
        } catch (Throwable throwable) {
            getLogger().warning("Could not merge defaults safely: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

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
        for (String arenaId : new ArrayList<>(games.keySet())) endGame(arenaId, false);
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
                giveCrateCommand(sender, args[1], sanitizeId(args[2]), parseInt(args[3], 1));
                return true;
            }
            if (sub.equals("top")) {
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
            wizards.remove(player.getUniqueId());
            msg(player, "wizard.cancelled");
            return true;
        }
        msg(player, "arena.help");
        return true;
    }


    private void sendStorageInfo(CommandSender sender) {
        String type = storage.getString("storage.type", "YAML");
        String autosave = String.valueOf(storage.getBoolean("storage.yaml.autosave.enabled", true));
        String interval = String.valueOf(storage.getInt("storage.yaml.autosave.interval-seconds", 120));
        msg(sender, "storage.header");
        msg(sender, "storage.type", "%type%", type);
        msg(sender, "storage.autosave", "%enabled%", autosave, "%interval%", interval);
        msg(sender, "storage.note");
    }

    private void startDataAutosave() {
        cancelTask(dataSaveTask);
        if (storage == null || !storage.getBoolean("storage.yaml.autosave.enabled", true)) return;
        int interval = Math.max(15, storage.getInt("storage.yaml.autosave.interval-seconds", 120));
        dataSaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try { saveData(); } catch (Throwable throwable) { getLogger().warning("Autosave failed safely: " + throwable.getMessage()); }
        }, interval * 20L, interval * 20L);
    }

    private void restartDataAutosave() { startDataAutosave(); }

    private void sendHelp(CommandSender sender) {
        List<String> lines = messages.getStringList("help.lines");
        for (String line : lines) sender.sendMessage(color(line));
    }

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

    private void openBreakerClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("breaker-classes"), title("breaker-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("classes");
        int slot = 10;
        if (section != null) {
            for (String id : section.getKeys(false)) {
                if (!classes.getBoolean("classes." + id + ".enabled", true)) continue;
                if (!hasClass(player, id)) continue;
                // Skip the border columns of the menu
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot, classSelectItem(player, id));
                slot++;
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    }
