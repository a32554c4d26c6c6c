package pl.alvora.skybreaker;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private FileConfiguration messages;
    private FileConfiguration arenas;
    private FileConfiguration menus;
    private FileConfiguration classes;
    private FileConfiguration cosmetics;
    private FileConfiguration achievements;
    private FileConfiguration battlepass;

    private void openSurvivorClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("survivor-classes"), title("survivor-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("survivor-classes");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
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

    private void openShopClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop-classes"), title("shop-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("classes");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
                if (!classes.getBoolean("classes." + key + ".enabled", true)) continue;
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, classShopItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openShopSurvivorClasses(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop-survivor-classes"), title("shop-survivor-classes"));
        fill(inv);
        ConfigurationSection section = classes.getConfigurationSection("survivor-classes");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
                if (!classes.getBoolean("survivor-classes." + key + ".enabled", true)) continue;
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, survivorClassShopItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openCosmetics(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("cosmetics"), title("cosmetics"));
        fill(inv);
        set(inv, 11, item(Material.FEATHER, "cosmetics.movement"));
        set(inv, 13, item(Material.NETHER_STAR, "cosmetics.shooting"));
        set(inv, 15, item(Material.ARMOR_STAND, "cosmetics.death"));
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openShopCosmetics(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("shop-cosmetics"), title("shop-cosmetics"));
        fill(inv);
        set(inv, 11, item(Material.FEATHER, "cosmetics.movement"));
        set(inv, 13, item(Material.NETHER_STAR, "cosmetics.shooting"));
        set(inv, 15, item(Material.ARMOR_STAND, "cosmetics.death"));
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openCosmeticCategory(Player player, String category, boolean shop) {
        String path = shop ? "shop-cosmetic-" + category : "cosmetic-" + category;
        Inventory inv = Bukkit.createInventory(null, size(path), title(path));
        fill(inv);
        ConfigurationSection section = cosmetics == null ? null : cosmetics.getConfigurationSection("cosmetics." + category + ".items");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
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

    private void openPass(Player player) {
        Inventory inv = Bukkit.createInventory(null, size("pass"), title("pass"));
        fill(inv);
        int level = passLevel(player.getUniqueId());
        int xp = passXp(player.getUniqueId());
        int needed = Math.max(1, battlepass.getInt("settings.xp-per-level", 100));
        set(inv, 4, named(new ItemStack(Material.BOOK), menus.getString("items.pass.progress.name", "&eSeason Progress"), replacePassList(menus.getStringList("items.pass.progress.lore"), player, level, xp, needed, 0)));
        ConfigurationSection rewards = battlepass.getConfigurationSection("rewards");
        int slot = 10;
        if (rewards != null) {
            for (String key : (Set<String>) (Set) rewards.getKeys(false)) {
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

    private void openAchievementsMenu(Player player) {
        recordName(player);
        Inventory inv = Bukkit.createInventory(null, size("achievements"), title("achievements"));
        fill(inv);
        ConfigurationSection section = achievements.getConfigurationSection("achievements");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= inv.getSize() - 1) break;
                set(inv, slot++, achievementItem(player, key));
            }
        }
        set(inv, inv.getSize() - 1, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private List<String> replaceList(List<String> list, Player player) {
        List<String> result = new ArrayList<>();
        for (String line : list) result.add(applyPlayerPlaceholders(line, player));
        return result;
    }


    private void openPublicArenaList(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, title("play-arenas"));
        fill(inv);
        ConfigurationSection section = arenas.getConfigurationSection("arenas");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= 44) break;
                set(inv, slot++, arenaPlayItem(key));
            }
        }
        set(inv, 49, item(Material.BARRIER, "common.back"));
        player.openInventory(inv);
    }

    private void openArenaList(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, title("arena-list"));
        fill(inv);
        ConfigurationSection section = arenas.getConfigurationSection("arenas");
        int slot = 10;
        if (section != null) {
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
                if (slot >= 44) break;
                set(inv, slot++, arenaItem(key));
            }
        }
        set(inv, 49, item(Material.LIME_DYE, "arena-list.create"));
        player.openInventory(inv);
    }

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
            if (title.equals(title("stats")) || title.equals(title("achievements"))) {
                if (slot == size("achievements") - 1 || slot == size("stats") - 1) openMainMenu(player);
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
            for (String key : (Set<String>) (Set) section.getKeys(false)) {
                if (current == 17 || current == 26 || current == 35) current += 2;
                if (current >= 44) return;
                if (current == slot) { openArenaSettings(player, key); return; }
                current++;
            }
        }
    }

}
