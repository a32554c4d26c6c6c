// Stand-in for the Minecraft server: loads the plug-in as a server does, holds the world and the players, runs the ticks.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.Vector;

public class Server {
    private final PrintStream out;
    private final World world = new World(this, "world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this::print);
    private final BukkitScheduler scheduler = new BukkitScheduler(this::print);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;
    private String pluginName;

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) { out.println(ChatColor.stripColor(line)); }

    // Reads plugin.yml, creates the main class with its data folder under pluginsFolder, then enables it.
    public void load(File pluginsFolder) throws IOException, ReflectiveOperationException {
        YamlConfiguration description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml is not on the classpath");
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        pluginName = name + " v" + description.getString("version");
        ConfigurationSection declared = description.getConfigurationSection("commands");
        // Only the declared names are registered here; aliases from plugin.yml are not, unlike
        // Bukkit.
        if (declared != null) for (String command : declared.getKeys(false)) commands.put(command, new PluginCommand(command));
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        plugin.init(new File(pluginsFolder, name), logger, commands);
        print("[" + name + "] Enabling " + pluginName);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            print("Error occurred while enabling " + name + ": " + exception);
        }
    }

    public void disable() {
        print("Disabling " + pluginName);
        plugin.onDisable();
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor's boolean result is ignored here, whereas Bukkit sends the command's usage
        // text when it is false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // With no completer this gives an empty list; Bukkit instead falls back to the names of
        // online players.
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op, world.getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        // Bukkit returns null for an unknown name and also matches a unique name prefix; this stub
        // throws instead.
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    public Player getPlayer(UUID id) {
        for (Player player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public CommandSender getConsoleSender() { return console; }

    public void tick() {
        flyProjectiles();
        scheduler.tick();
    }

    // Projectiles move by their velocity, falling when their gravity is on, until they reach a block that is not AIR.
    private void flyProjectiles() {
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Projectile projectile)) continue;
            Location at = projectile.getLocation();
            Vector velocity = projectile.getVelocity();
            int steps = Math.max(1, (int) Math.ceil(velocity.length() * 10));
            for (int i = 1; i <= steps && !projectile.isDead(); i++) {
                Location point = at.clone().add(velocity.getX() * i / steps, velocity.getY() * i / steps, velocity.getZ() * i / steps);
                Block block = world.getBlockAt(point.getBlockX(), point.getBlockY(), point.getBlockZ());
                // Only blocks stop a projectile here; in the game a projectile also hits entities
                // along its path.
                if (block.getType() == Material.AIR) continue;
                projectile.teleport(point);
                pluginManager.callEvent(new ProjectileHitEvent(projectile, block));
                projectile.remove();
            }
            if (projectile.isDead()) continue;
            projectile.teleport(at.add(velocity.getX(), velocity.getY(), velocity.getZ()));
            // No air drag is applied here, while the game also scales a thrown projectile's
            // velocity by 0.99 every tick.
            if (projectile.hasGravity()) projectile.setVelocity(new Vector(velocity.getX(), velocity.getY() - 0.03, velocity.getZ()));
            if (at.getY() < -128) projectile.remove();
        }
    }
}
