/*
 * Starts the plug-in through a Host whose runs return the printed lines, and checks those lines as
 * text. The first test enables the plug-in in an empty folder and expects each default file, then
 * restarts over an edited gameplay.yml to show that the edited value stays and a key missing from
 * that file still reads 180. The second test checks the /sb help and its alias, and the refusals
 * for an unknown subcommand, for the console and for a player without permission, then checks tab
 * completion.
 */
package pl.alvora.skybreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * JUnit gives each test its own empty folder, so every test's first start finds no files at
     * all.
     */
    @TempDir
    File plugins;

    @Test
    void firstEnableWritesTheDefaultFilesAndLaterOnesKeepChanges() throws Exception {
        Host host = new Host(plugins);
        assertTrue(host.run().contains("[SkyBreaker] SkyBreaker 2.0.27-alpha enabled."));
        List<String> names = List.of("messages", "arenas", "menus", "classes", "cosmetics", "powerups", "gameplay", "achievements",
                "battlepass", "crates", "scoreboards", "storage", "events", "config", "data");
        for (String name : names) assertTrue(new File(host.folder, name + ".yml").isFile(), name);
        assertTrue(host.run("stop").contains("Disabling SkyBreaker"));

        Host.write(plugins, "gameplay.yml", "gameplay:\n  min-players: 7\n");
        Host second = new Host(plugins);
        assertEquals(7, second.file("gameplay.yml").getInt("gameplay.min-players", 0));
        assertEquals(180, second.file("gameplay.yml").getInt("gameplay.round-duration-seconds", 0));
    }

    @Test
    void helpAndTheRefusals() throws Exception {
        Host host = new Host(plugins);
        host.run("join alice op", "join bob");
        String help = host.run("alice /sb help");
        assertTrue(help.contains("[alice] /sb join <arena> - join an arena"), help);
        assertEquals(help, host.run("alice /skybreaker"));
        assertTrue(host.run("alice /sb dance").contains("[alice] Unknown subcommand."));
        assertTrue(host.run("console sb stats").contains("[console] Only players can use this command."));
        assertTrue(host.run("bob /sb validate").contains("[bob] You do not have permission to do that."));
        // The reply is compared as text, so the expected suggestions must come in this order.
        assertTrue(host.run("alice tab /sb a").contains("[alice] tab: achievements, arena"));
        assertTrue(host.run("alice tab /sb arena c").contains("[alice] tab: create, cancel"));
    }
}
