package pl.alvora.skybreaker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration menus;
    private FileConfiguration battlepass;
    private FileConfiguration data;

    private final Map<String, GameSession> games = new HashMap<String, GameSession>();

    private enum GameState { WAITING, RUNNING }

    private static final class GameSession {
        final String id;
        final Set<UUID> players = new LinkedHashSet<UUID>();
        final Set<UUID> survivors = new LinkedHashSet<UUID>();
        final Set<UUID> spectators = new LinkedHashSet<UUID>();
        final Map<UUID, GameMode> previousGameModes = new HashMap<UUID, GameMode>();
        final Map<String, Material> changedBlocks = new LinkedHashMap<String, Material>();
        final Map<UUID, PowerupSpawn> powerupSpawns = new LinkedHashMap<UUID, PowerupSpawn>();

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

    private boolean isSkyTitle(String title) {
        if (title == null) return false;
        for (String key : new String[]{"main", "shop", "shop-classes", "shop-survivor-classes", "shop-cosmetics", "shop-cosmetic-movement", "shop-cosmetic-shooting", "shop-cosmetic-death", "classes", "breaker-classes", "survivor-classes", "cosmetics", "cosmetic-movement", "cosmetic-shooting", "cosmetic-death", "pass", "stats", "achievements", "arena-list", "play-arenas"}) {
            if (title.equals(title(key))) return true;
        }
        return title.startsWith(title("arena-settings").replace("%arena%", "")) || title.startsWith(title("arena-delete-confirm").replace("%arena%", ""));
    }

    private int size(String key) {
        int size = menus.getInt("menus." + key + ".size", 27);
        return Math.max(9, Math.min(54, (size + 8) / 9 * 9));
    }

    private String title(String key) {
        return color(menus.getString("menus." + key + ".title", "&8SkyBreaker"));
    }

    private void fill(Inventory inv) {
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "common.filler");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);
    }

    private void set(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    private ItemStack item(Material material, String key) {
        String name = menus.getString("items." + key + ".name", "&fItem");
        List<String> lore = menus.getStringList("items." + key + ".lore");
        return named(new ItemStack(material), name, lore);
    }

    private ItemStack arenaItem(String arenaName) {
        List<String> lore = new ArrayList<String>();
        for (String line : menus.getStringList("items.arena-list.arena.lore")) {
            lore.add(applyArenaPlaceholders(line, arenaName));
        }
        String name = menus.getString("items.arena-list.arena.name", "&b%arena%").replace("%arena%", arenaName);
        ItemStack item = named(new ItemStack(Material.MAP), name, lore);
        return item;
    }

    private ItemStack arenaPlayItem(String arenaName) {
        List<String> issues = validateArena(arenaName);
        Material material = issues.isEmpty() && arenaEnabled(arenaName) ? Material.LIME_DYE : Material.REDSTONE;
        List<String> lore = new ArrayList<String>();
        for (String line : menus.getStringList("items.play-arenas.arena.lore")) lore.add(applyArenaPlaceholders(line, arenaName));
        String name = applyArenaPlaceholders(menus.getString("items.play-arenas.arena.name", "&b%display%"), arenaName).replace("%arena%", displayName(arenaName));
        return named(new ItemStack(material), name, lore);
    }

    private ItemStack arenaOverviewItem(String arenaName) {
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
        List<String> issues = validateArena(arenaName);
        int limit = arenas.getInt("arenas." + arenaName + ".player-limit", -1);
        GameSession game = games.get(arenaName);
        int players = game == null ? 0 : game.players.size();
        String availability = limit == -1 ? messages.getString("words.unlimited", "unlimited") : String.valueOf(limit);
        String status = arenaStatus(arenaName, issues, game);
        int min = minPlayers();
        int needed = game == null ? min : Math.max(0, min - game.players.size());
        return line.replace("%arena%", arenaName)
                .replace("%display%", displayName(arenaName))
                .replace("%limit%", availability)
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
        if (!arenaEnabled(arenaName)) return messages.getString("words.disabled", "Disabled");
        if (!issues.isEmpty()) return messages.getString("words.not-ready", "Not ready");
        if (game == null) return messages.getString("words.waiting", "Waiting");
        if (game.state == GameState.RUNNING) return messages.getString("words.playing", "Playing");
        if (game.countdownTask != null) return messages.getString("words.starting", "Starting");
        return messages.getString("words.waiting", "Waiting");
    }

    private ItemStack named(ItemStack item, String name, List<String> lore) {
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
        String text = messages.getString("messages." + key, "&cMissing message: " + key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        sender.sendMessage(color(text));
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private String sanitizeId(String id) {
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    private int parseInt(String text, int fallback) {
        try { return Integer.parseInt(text); } catch (Exception ignored) { return fallback; }
    }

    private void setLoc(String path, Location loc) {
        arenas.set(path, serialize(loc));
    }

    private String serialize(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        return loc.getWorld().getName() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ() + "," + loc.getYaw() + "," + loc.getPitch();
    }

    private Location locFromConfig(String path) {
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
        List<String> out = new ArrayList<String>();
        for (String s : base) if (s.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }

    private List<String> replacePassList(List<String> lines, Player player, int level, int xp, int xpPerLevel, int rewardLevel) {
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

    private ItemStack passRewardItem(Player player, int slotReward) {
        int level = passLevel(player.getUniqueId());
        boolean claimable = level >= slotReward;
        boolean claimed = isPassRewardClaimed(player.getUniqueId(), slotReward);
        Material mat = material(battlepass.getString("rewards." + slotReward + ".material", claimed ? "MINECART" : (claimable ? "CHEST" : "GRAY_DYE")), claimed ? Material.BOOK : (claimable ? Material.ENDER_CHEST : Material.GRAY_DYE));
        String status = claimed ? messages.getString("words.claimed", "Claimed") : (claimable ? messages.getString("words.claimable", "Claimable") : messages.getString("words.locked", "Locked"));
        List<String> lore = new ArrayList<String>();
        List<String> rewardLore = battlepass.getStringList("rewards." + slotReward + ".lore");
        if (rewardLore.isEmpty()) rewardLore = menus.getStringList("items.pass.reward.lore");
        for (String line : rewardLore) {
            lore.add(line.replace("%level%", String.valueOf(passLevel(player.getUniqueId())))
                    .replace("%reward_level%", String.valueOf(slotReward))
                    .replace("%status%", status)
                    .replace("%coins%", String.valueOf(battlepass.getInt("rewards." + slotReward + ".coins", 0)))
                    .replace("%crate%", battlepass.getString("rewards." + slotReward + ".crate", "none")));
        }
        String name = battlepass.getString("rewards." + slotReward + ".display-name", menus.getString("items.pass.reward.name", "&eLevel %reward_level% Reward"))
                .replace("%reward_level%", String.valueOf(slotReward))
                .replace("%status%", status);
        return named(new ItemStack(mat), name, lore);
    }

    private void handlePassClick(Player player, int slot) {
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
        return data.getStringList("players." + uuid + ".pass.claimed").contains(String.valueOf(level));
    }

    private int passXp(UUID uuid) {
        return data.getInt("players." + uuid + ".pass.xp", 0);
    }

    private int passLevel(UUID uuid) {
        return passXp(uuid) / Math.max(1, battlepass.getInt("settings.xp-per-level", 100));
    }

    private void addPassXp(UUID uuid, int amount) {
        if (amount <= 0) return;
        String path = "players." + uuid + ".pass.xp";
        int old = data.getInt(path, 0);
        data.set(path, old + amount);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && battlepass.getBoolean("settings.notify-xp", true)) {
            msg(player, "pass.xp-gained", "%xp%", String.valueOf(amount), "%level%", String.valueOf(passLevel(uuid)));
        }
    }

}
