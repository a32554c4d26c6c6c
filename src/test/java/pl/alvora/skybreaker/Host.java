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
        console = new Console(plugins, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    // Runs the lines and gives back what was printed since the last call (the enable, for the first).
    String run(String... lines) {
        for (String line : lines) console.run(line);
        String out = buffer.toString(StandardCharsets.UTF_8);
        buffer.reset();
        return out;
    }

    YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(folder, name));
    }

    // Writes a file into the data folder, as an admin would before a start.
    static void write(File plugins, String name, String text) throws IOException {
        File file = new File(plugins, "SkyBreaker/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
