package pl.alvora.skybreaker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkyBreakerPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {
    private FileConfiguration messages;
    private FileConfiguration menus;
    private FileConfiguration classes;
    private FileConfiguration cosmetics;
    private FileConfiguration crates;
    private FileConfiguration data;
    private final Random random = new Random();

    // -------------------------
    // Crates
    // -------------------------

    private void openCrate(Player player, String crateId) {
        if (!crates.getBoolean("crates." + crateId + ".enabled", true) || !crates.contains("crates." + crateId)) {
            msg(player, "crates.unknown", "%crate%", crateId);
            return;
        }
        if (crateCount(player.getUniqueId(), crateId) <= 0) {
            msg(player, "crates.none-owned", "%crate%", crateDisplay(crateId));
            return;
        }

        addCrates(player.getUniqueId(), crateId, -1);
        ConfigurationSection rewards = crates.getConfigurationSection("crates." + crateId + ".rewards");
        if (rewards == null || rewards.getKeys(false).isEmpty()) {
            msg(player, "crates.empty", "%crate%", crateDisplay(crateId));
            return;
        }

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
        String path = "players." + uuid + ".crates." + crateId;
        data.set(path, Math.max(0, data.getInt(path, 0) + amount));
    }

    private String crateDisplay(String crateId) {
        return crates.getString("crates." + crateId + ".display-name", crateId);
    }

    private void unlockClass(Player player, String classId) {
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
        String id = cosmeticIdBySlot(type, slot, player, true);
        if (id == null) return;
        data.set("players." + player.getUniqueId() + ".selected-cosmetics." + type, id);
        saveData();
        msg(player, "cosmetics.selected", "%cosmetic%", cosmeticDisplay(type, id), "%type%", cosmeticTypeName(type));
        openCosmeticCategory(player, type, false);
    }

    private void handleCosmeticShopClick(Player player, String type, int slot) {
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
        return cosmetics.getInt("cosmetics." + type + ".items." + id + ".price", 0) <= 0
                || data.getStringList("players." + player.getUniqueId() + ".owned-cosmetics." + type).contains(id);
    }

    private String selectedCosmetic(UUID uuid, String type) {
        return data.getString("players." + uuid + ".selected-cosmetics." + type, "none");
    }

    private String cosmeticDisplay(String type, String id) {
        return cosmetics.getString("cosmetics." + type + ".items." + id + ".display-name", id);
    }

    private String cosmeticTypeName(String type) {
        return cosmetics.getString("cosmetics." + type + ".display-name", type);
    }
}
