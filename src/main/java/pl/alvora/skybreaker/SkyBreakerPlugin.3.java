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
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private static final String WIZARD_STICK_NAME = "&bSkyBreaker Arena Wand";

    private FileConfiguration arenas;
    private FileConfiguration menus;
    private FileConfiguration gameplay;

    private final Map<UUID, ArenaWizard> wizards = new HashMap<>();
    private final Map<UUID, ChatInput> chatInputs = new ConcurrentHashMap<>();
    private final Map<String, GameSession> games = new HashMap<>();
    private final Map<UUID, String> playerArena = new HashMap<>();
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

        GameSession(String id) {
            this.id = id;
        }
    }

    private enum WizardStep {
        REGION,
        WAITING_LOBBY,
        PLAYER_SPAWNS,
        BREAKER_SPAWN,
        SPECTATOR_SPAWN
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
            arenas.set("arenas." + id + ".player-spawns", new ArrayList<>());
            saveArenas();
            msg(player, "arena.player-spawns-cleared", "%arena%", id);
            openArenaSettings(player, id);
            return;
        }

        ArenaWizard wizard = new ArenaWizard(id);
        wizard.editing = true;
        wizard.pos1 = locFromConfig("arenas." + id + ".pos1");
        wizard.pos2 = locFromConfig("arenas." + id + ".pos2");

        if (slot == 14) {
            wizard.step = WizardStep.REGION;
            wizards.put(player.getUniqueId(), wizard);
            giveWizardStick(player);
            msg(player, "wizard.edit-region", "%arena%", id);
            sendConfiguredTitle(player, "wizard-region");
            return;
        }
        if (slot == 18) {
            wizard.step = WizardStep.WAITING_LOBBY;
            wizards.put(player.getUniqueId(), wizard);
            msg(player, "wizard.edit-waiting-lobby", "%arena%", id);
            sendConfiguredTitle(player, "wizard-waiting-lobby");
            return;
        }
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
            arenas.set("arenas." + id, null);
            saveArenas();
            msg(player, "arena.deleted", "%arena%", id);
            openArenaList(player);
        }
    }
    private void toggleArenaEnabled(Player player, String id) {
        boolean enabled = arenas.getBoolean("arenas." + id + ".enabled", true);
        arenas.set("arenas." + id + ".enabled", !enabled);
        saveArenas();
        msg(player, enabled ? "arena.disabled" : "arena.enabled", "%arena%", id);
    }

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
        event.setCancelled(true);
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        if (wizard.step == WizardStep.REGION) {
            if (wizard.pos1 == null) {
                wizard.pos1 = block.getLocation();
                msg(player, "wizard.pos1-set");
            } else {
                wizard.pos2 = block.getLocation();
                msg(player, "wizard.pos2-set");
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
            handleChatInput(player, input, event.getMessage());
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
        if (message.equalsIgnoreCase("done") || message.equalsIgnoreCase("next")) {
            event.setCancelled(true);
            advanceWizard(player, wizard, message.equalsIgnoreCase("next"));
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
                List<String> raw = arenas.getStringList("arenas." + wizard.id + ".player-spawns");
                raw.add(serialize(loc));
                arenas.set("arenas." + wizard.id + ".player-spawns", raw);
                saveArenas();
                msg(player, "wizard.player-spawn-added", "%count%", String.valueOf(raw.size()));
                return;
            }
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
            if (wizard.pos1 == null || wizard.pos2 == null) {
                return;
            }
            wizard.step = WizardStep.PLAYER_SPAWNS;
            msg(player, "wizard.step-player-spawns");
            sendConfiguredTitle(player, "wizard-player-spawns");
        }
    }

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
            if (limit < -1) {
                msg(player, "arena.invalid-limit");
                return;
            }
            arenas.set(path + ".player-limit", limit);
            saveArenas();
            msg(player, "arena.limit-set", "%arena%", input.arenaId, "%limit%", limit == -1 ? "unlimited" : String.valueOf(limit));
        }
    }

    private void startChatInput(Player player, String type, String arenaId) {
        chatInputs.put(player.getUniqueId(), new ChatInput(type, arenaId));
    }

    private void giveWizardStick(Player player) {
        player.getInventory().setItem(0, named(new ItemStack(Material.STICK), WIZARD_STICK_NAME, Arrays.asList(
                "&7Left/right click blocks to select region.",
                "&7Type &fdone &7in chat to confirm steps.",
                "&7Type &ccancel &7to cancel."
        )));
    }

    private boolean isWizardStick(ItemStack item) {
        if (item == null || item.getType() != Material.STICK) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(color(WIZARD_STICK_NAME));
    }

    private boolean isArenaClassSelector(ItemStack item) {
        return hasDisplayName(item, menus.getString("items.arena-hotbar.class-selector.name", "&bSelect Breaker Class"));
    }

    private boolean isArenaLeaveItem(ItemStack item) {
        return hasDisplayName(item, menus.getString("items.arena-hotbar.leave.name", "&cLeave Arena"));
    }

    private boolean hasDisplayName(ItemStack item, String name) {
        if (item == null) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(color(name));
    }
}
