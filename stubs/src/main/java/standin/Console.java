// Stand-in for the Minecraft server's console, the program's start: each line acts as a player or as the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

public class Console {
    private final Server server;
    private final World world;

    public Console(File pluginsFolder, PrintStream out) throws Exception {
        server = new Server(out);
        world = server.getWorld("world");
        server.load(pluginsFolder);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("plugins"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!console.run(line)) return;
        }
        console.run("stop");
    }

    // Runs one console line; false once the server has stopped.
    public boolean run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) return true;
        String[] words = text.split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    server.disable();
                    return false;
                }
                case "join" -> {
                    Player player = server.join(words[1], words.length > 2 && words[2].equals("op"));
                    server.print(player.getName() + " joined with unique id " + player.getUniqueId());
                }
                case "quit" -> server.quit(server.getPlayer(words[1]));
                case "console" -> server.dispatch(server.getConsoleSender(), rest(text, 1));
                case "fill" -> fill(words);
                case "block" -> server.print("block " + words[1] + " " + words[2] + " " + words[3] + ": " + block(words, 1).getType());
                case "entities" -> entities();
                case "wait" -> {
                    // The ticks run back to back at once, while a real server spaces them 50 ms
                    // apart.
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) server.tick();
                }
                default -> playerLine(server.getPlayer(words[0]), words, line);
            }
        } catch (RuntimeException exception) {
            server.print("? " + text + ": " + exception);
        }
        return true;
    }

    private void playerLine(Player player, String[] words, String line) {
        String text = line.trim();
        if (words[1].startsWith("/")) {
            PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, rest(text, 1)));
            if (!event.isCancelled()) server.dispatch(player, event.getMessage().substring(1));
            return;
        }
        ItemStack held = player.getInventory().getItem(player.getHeldItemSlot());
        switch (words[1]) {
            case "tab" -> server.print("[" + player.getName() + "] tab: " + String.join(", ", server.tabComplete(player, line.substring(line.indexOf('/') + 1))));
            case "chat" -> {
                if (!call(new AsyncPlayerChatEvent(player, rest(text, 2))).isCancelled()) server.print("<" + player.getName() + "> " + rest(text, 2));
                // a chat handler hands its work to the main thread, which runs it on the next tick
                server.tick();
            }
            case "slot" -> player.setHeldItemSlot(Integer.parseInt(words[2]));
            case "use" -> call(new PlayerInteractEvent(player, held, words.length > 4 ? block(words, 2) : null));
            case "click" -> {
                if (player.getOpenInventory() == null) server.print(player.getName() + " has no inventory open");
                else call(new InventoryClickEvent(player, player.getOpenInventory(), Integer.parseInt(words[2])));
            }
            case "move" -> {
                Location from = player.getLocation();
                int teleports = player.getTeleportCount();
                float yaw = words.length > 6 ? Float.parseFloat(words[5]) : from.getYaw();
                float pitch = words.length > 6 ? Float.parseFloat(words[6]) : from.getPitch();
                PlayerMoveEvent event = call(new PlayerMoveEvent(player, new Location(world, number(words[2]), number(words[3]), number(words[4]), yaw, pitch)));
                // a teleport by a handler wins over the move, as on a real server
                if (!event.isCancelled() && player.getTeleportCount() == teleports && event.getTo() != null) player.teleport(event.getTo());
            }
            case "break" -> {
                Block block = block(words, 2);
                // The block just turns to air and drops nothing, while a survival player on a real
                // server can get a dropped item.
                if (!call(new BlockBreakEvent(player)).isCancelled()) block.setType(Material.AIR);
            }
            case "place" -> {
                Block block = block(words, 2);
                Material material = Material.valueOf(words[5].toUpperCase(Locale.ROOT));
                // The material comes from the line and the held item stays as it is, while a real
                // server places the held block and uses one up in survival.
                if (!call(new BlockPlaceEvent(player)).isCancelled()) block.setType(material);
            }
            case "drop" -> {
                // The held slot is emptied without spawning an item in the world, while a real
                // server throws the item out as an entity.
                if (!call(new PlayerDropItemEvent(player)).isCancelled()) player.getInventory().setItem(player.getHeldItemSlot(), null);
            }
            case "pickup" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)));
                Inventory inventory = player.getInventory();
                if (call(new EntityPickupItemEvent(player)).isCancelled()) return;
                // The item goes into the first empty slot, without first topping up a matching
                // stack as Minecraft does, and with no empty slot it is simply gone.
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    if (inventory.getItem(slot) == null) {
                        inventory.setItem(slot, item);
                        return;
                    }
                }
            }
            // Only reports whether a handler cancelled the event; no health is lost, unlike on a
            // real server.
            case "damage" -> server.print("damage to " + player.getName() + (call(new EntityDamageEvent(player)).isCancelled() ? " cancelled" : " taken"));
            case "look" -> look(player);
            default -> server.print("? unknown line: " + text);
        }
    }

    private <T extends Event> T call(T event) { return server.getPluginManager().callEvent(event); }

    private static String rest(String text, int words) { return text.split("\\s+", words + 1)[words]; }

    private static double number(String text) { return Double.parseDouble(text); }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /**
     * Fills the whole box between both corners, ends included, with no limit on the block count,
     * unlike the game's own fill command, which refuses large volumes.
     */
    private void fill(String[] words) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(words[i + 1]);
        Material material = Material.valueOf(words[7].toUpperCase(Locale.ROOT));
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) world.getBlockAt(x, y, z).setType(material);
    }

    private void entities() {
        for (Entity entity : world.getEntities()) {
            String name = entity.getCustomName() == null ? "" : " \"" + entity.getCustomName() + "\"";
            String item = entity instanceof Item dropped ? " " + dropped.getItemStack().getType() : "";
            server.print(entity.getClass().getSimpleName() + item + " at " + entity.getLocation() + name);
        }
    }

    private void look(Player player) {
        Location at = player.getLocation();
        server.print(String.format(Locale.ROOT, "%s at %s yaw %.1f pitch %.1f, %s, velocity %s", player.getName(), at, at.getYaw(), at.getPitch(), player.getGameMode(), player.getVelocity()));
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) server.print("  hotbar " + slot + (slot == player.getHeldItemSlot() ? " (held)" : "") + ": " + describe(item));
        }
        InventoryView view = player.getOpenInventory();
        if (view != null) {
            server.print("  inventory: " + view.getTitle());
            Inventory top = view.getTopInventory();
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item != null && !item.getType().name().endsWith("_STAINED_GLASS_PANE")) server.print("    " + slot + ": " + describe(item));
            }
        }
        Objective sidebar = player.getScoreboard() == null ? null : player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) return;
        server.print("  sidebar: " + sidebar.getDisplayName());
        List<Map.Entry<String, Score>> lines = new ArrayList<>(sidebar.getScores().entrySet());
        lines.sort((a, b) -> Integer.compare(b.getValue().getScore(), a.getValue().getScore()));
        for (Map.Entry<String, Score> entry : lines) server.print("    " + entry.getValue().getScore() + ": " + entry.getKey());
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "");
        for (String line : meta.getLore()) text += " | " + line;
        return text;
    }
}
