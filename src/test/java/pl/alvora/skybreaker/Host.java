package pl.alvora.skybreaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;

// The stand-in server with the plug-in loaded from a temporary plugins folder, driven by console lines.
final class Host {
    final File folder;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Console console;

    Host(File plugins) throws Exception {
        folder = new File(plugins, "SkyBreaker");
        // Autoflush keeps everything printed inside the buffer by the time run() reads it.
        console = new Console(plugins, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    // Runs the lines (each may hold several) and gives back what was printed since the last call (the enable, for the first).
    String run(String... lines) {
        // A single argument may hold a whole script, so it is split on newlines into console
        // commands.
        for (String line : lines) for (String part : line.split("\n")) console.run(part);
        String out = buffer.toString(StandardCharsets.UTF_8);
        // Resetting makes each call return only the output of its own lines.
        buffer.reset();
        return out;
    }

    /**
     * Loaded from disk on each call, so a test sees only what the plug-in has actually saved.
     */
    YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(folder, name));
    }

    // Arena a1 on the floor that round() fills: corners -5 60 -5 and 5 60 5; b1 has only a name.
    static final String ARENAS = "arenas:\n  a1:\n    display-name: a1\n    enabled: true\n    player-limit: -1\n"
            + "    pos1: world,-5.0,60.0,-5.0,0.0,0.0\n    pos2: world,5.0,60.0,5.0,0.0,0.0\n"
            + "    waiting-lobby: world,0.0,61.0,8.0,0.0,0.0\n    breaker-spawn: world,0.0,70.0,0.0,0.0,90.0\n"
            + "    spectator-spawn: world,0.0,75.0,0.0,0.0,0.0\n"
            + "    player-spawns:\n    - world,-3.0,61.0,-3.0,0.0,0.0\n    - world,3.0,61.0,3.0,0.0,0.0\n"
            + "  b1:\n    display-name: b1\n";

    // The arenas, an admin outside them and alice, bob and carol in a1, where alice (the highest Breaker chance) is the Breaker;
    // extra is more of data.yml's players section. With start, the countdown has run and the round is on.
    static Host round(File plugins, boolean start, String extra) throws Exception {
        // Written before the server starts, so the plug-in reads them on enable.
        write(plugins, "arenas.yml", ARENAS);
        // alice's breaker-chance of 50 is the highest, so she is the Breaker; the others have none
        // set.
        write(plugins, "data.yml", "players:\n  " + AdminTest.ALICE + ":\n    breaker-chance: 50\n" + extra);
        Host host = new Host(plugins);
        host.run("fill -5 60 -5 5 60 5 STONE", "join admin op", "join alice", "join bob", "join carol");
        // The 15 s countdown is 300 ticks; one more tick starts the round.
        if (start) host.run("alice /sb join a1", "bob /sb join a1", "carol /sb join a1", "wait 301");
        // Drains the setup output so the caller's first run() sees only its own lines.
        host.run();
        return host;
    }

    // Writes a file into the data folder, as an admin would before a start.
    static void write(File plugins, String name, String text) throws IOException {
        File file = new File(plugins, "SkyBreaker/" + name);
        // The data folder may not exist before the first start.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
