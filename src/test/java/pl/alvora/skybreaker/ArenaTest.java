/*
 * Drives the arena setup wizard and the arena menu through chat lines, clicks and moves, then
 * reads arenas.yml to see what was saved. The wizard takes two corners from use clicks on blocks.
 * It then takes one location per chat "done" at the player's current position, and "next" closes
 * the player spawn list. The menu opens arena a1's settings, where each slot starts one edit or
 * action. Locations are stored as the world name, x, y, z and two angles.
 */
package pl.alvora.skybreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaTest {
    @TempDir
    File plugins;

    @Test
    void theWizardBuildsAReadyArena() throws Exception {
        Host host = new Host(plugins);
        // The stone floor gives the corner clicks blocks to hit; create starts the wizard for a1.
        host.run("join admin op", "fill -5 60 -5 5 60 5 STONE", "admin /sb arena create a1");
        assertTrue(host.run("admin use -5 60 -5", "admin use 5 60 5").contains("[admin] Second corner set."));
        host.run("admin move 0 61 8");
        // chat comes off the main thread: its handler leaves the step to the main thread's next tick
        Bukkit.getPluginManager().callEvent(new AsyncPlayerChatEvent(Bukkit.getPlayer(UUID.fromString("36881d51-7477-3eb6-91a1-dfc11065590d")), "done"));
        // A run with no lines only collects output without passing time, so the queued step has
        // not run until the one tick below.
        assertFalse(host.run().contains("Waiting lobby set."));
        assertTrue(host.run("wait 1").contains("[admin] Waiting lobby set."));
        // Two player spawns are each confirmed with done, next ends the spawn list, and two more
        // locations follow at heights 70 and 75, the last saved as the spectator spawn.
        host.run("admin move -3 61 -3", "admin chat done", "admin move 3 61 3", "admin chat done",
                "admin chat next", "admin move 0 70 0", "admin chat done", "admin move 0 75 0");
        assertTrue(host.run("admin chat done").contains("[admin] Arena a1 is saved."));
        YamlConfiguration arenas = host.file("arenas.yml");
        assertEquals("world,-5.0,60.0,-5.0,0.0,0.0", arenas.getString("arenas.a1.pos1"));
        assertEquals("world,0.0,61.0,8.0,0.0,0.0", arenas.getString("arenas.a1.waiting-lobby"));
        // Player spawns keep the order in which they were confirmed.
        assertEquals(List.of("world,-3.0,61.0,-3.0,0.0,0.0", "world,3.0,61.0,3.0,0.0,0.0"), arenas.getStringList("arenas.a1.player-spawns"));
        assertEquals("world,0.0,75.0,0.0,0.0,0.0", arenas.getString("arenas.a1.spectator-spawn"));
        assertTrue(host.run("console sb validate").contains("[console] a1: ready"));

        assertTrue(host.run("admin /sb arena create a1").contains("[admin] Arena a1 already exists."));
        // "!!" is refused as an empty id, so such characters do not count toward an id.
        assertTrue(host.run("admin /sb arena create !!").contains("[admin] That arena id is empty."));
        host.run("admin /sb arena create b2");
        // Typing cancel in chat ends the wizard just as the subcommand below does.
        assertTrue(host.run("admin chat cancel").contains("[admin] Arena setup cancelled."));
        host.run("admin /sb arena create b3");
        assertTrue(host.run("admin /sb arena cancel").contains("[admin] Arena setup cancelled."));
        // With no wizard running, done is ordinary chat and is broadcast as a normal message.
        assertTrue(host.run("admin chat done").contains("<admin> done"));
    }

    @Test
    void theArenaMenuChangesAnArena() throws Exception {
        // Without start, Host.round leaves the two arenas and four players and runs no round.
        Host host = Host.round(plugins, false, "");
        String list = host.run("admin /sb arena menu", "admin look");
        // The list shows arenas from slot 10 on; slot 49 starts a new arena named by the next chat
        // line.
        assertTrue(list.contains("10: MAP \"a1\"") && list.contains("11: MAP \"b1\""), list);
        host.run("admin click 49");
        assertTrue(host.run("admin chat c3").contains("[admin] Setting up arena c3."));
        host.run("admin /sb arena cancel");

        // Opens the menu and a1's settings page; the slot number appended to this string picks one
        // setting.
        String settings = "admin /sb arena menu\nadmin click 10\nadmin click ";
        // Slot 8 toggles enabled; while a1 is disabled alice cannot join, and a second click on
        // the still-open page enables it again.
        assertTrue(host.run((settings + 8)).contains("[admin] Arena a1 is disabled."));
        assertTrue(host.run("alice /sb join a1").contains("[alice] Arena a1 is disabled."));
        assertTrue(host.run("admin click 8").contains("[admin] Arena a1 is enabled."));
        // Slot 10 renames a1 from the next chat line, which may contain spaces.
        host.run("admin click 10");
        assertTrue(host.run("admin chat Sky One").contains("[admin] Arena a1 is now called Sky One."));
        host.run((settings + 12));
        // A non-number is refused, unlimited is accepted, and the final 2 is the limit the file
        // keeps.
        assertTrue(host.run("admin chat lots").contains("[admin] That is not a player limit."));
        host.run((settings + 12));
        assertTrue(host.run("admin chat unlimited").contains("[admin] Player limit of a1 set to unlimited."));
        host.run((settings + 12), "admin chat 2");
        host.run((settings + 14));
        // Slot 14 reuses the wizard's two corner clicks.
        assertTrue(host.run("admin use -4 60 -4", "admin use 4 60 4").contains("[admin] Region of a1 saved."));
        host.run((settings + 18), "admin move 1 61 9");
        assertTrue(host.run("admin chat done").contains("[admin] Waiting lobby of a1 saved."));
        host.run((settings + 22), "admin move 0 71 0", "admin chat done");
        host.run((settings + 24), "admin move 0 76 0", "admin chat done");
        host.run((settings + 34));
        // Slot 20 replaces the spawn list, so after one spawn and next the file holds only that
        // spawn.
        host.run((settings + 20), "admin move 2 61 2", "admin chat done", "admin chat next");
        YamlConfiguration arenas = host.file("arenas.yml");
        assertEquals("Sky One", arenas.getString("arenas.a1.display-name"));
        assertEquals(2, arenas.getInt("arenas.a1.player-limit", 0));
        assertEquals("world,-4.0,60.0,-4.0,0.0,0.0", arenas.getString("arenas.a1.pos1"));
        assertEquals("world,4.0,60.0,4.0,0.0,0.0", arenas.getString("arenas.a1.pos2"));
        assertEquals("world,1.0,61.0,9.0,0.0,0.0", arenas.getString("arenas.a1.waiting-lobby"));
        assertEquals("world,0.0,71.0,0.0,0.0,0.0", arenas.getString("arenas.a1.breaker-spawn"));
        assertEquals("world,0.0,76.0,0.0,0.0,0.0", arenas.getString("arenas.a1.spectator-spawn"));
        assertEquals(List.of("world,2.0,61.0,2.0,0.0,0.0"), arenas.getStringList("arenas.a1.player-spawns"));

        // Slots 28, 30 and 32 teleport the admin to the saved waiting lobby, Breaker spawn and
        // spectator spawn.
        assertTrue(host.run((settings + 28), "admin look").contains("admin at 1.00 61.00 9.00"));
        assertTrue(host.run((settings + 30), "admin look").contains("admin at 0.00 71.00 0.00"));
        assertTrue(host.run((settings + 32), "admin look").contains("admin at 0.00 76.00 0.00"));
        String missing = "admin /sb arena menu\nadmin click 11\nadmin click 28";
        // b1 has only a name, so teleporting to its lobby is refused.
        assertTrue(host.run(missing).contains("[admin] Arena b1 has no waiting-lobby set."));

        // Slot 40 opens a confirmation page where slot 11 keeps the arena and slot 15 deletes it.
        host.run((settings + 40));
        assertTrue(host.run("admin look").contains("inventory: Delete arena: a1"));
        assertTrue(host.run("admin click 11").contains("[admin] Arena a1 was kept."));
        // Once alice has joined, deletion is refused even though no round has started, until she
        // leaves.
        host.run("alice /sb join a1", "admin click 40");
        assertTrue(host.run("admin click 15").contains("[admin] Arena a1 is running a round and cannot be deleted now."));
        host.run("alice /sb leave", "admin click 40");
        assertTrue(host.run("admin click 15").contains("[admin] Arena a1 was deleted."));
        assertNull(host.file("arenas.yml").getConfigurationSection("arenas.a1"));
        // The deletion reaches both arenas.yml and the menu's arena list.
        assertFalse(host.run("admin look").contains("\"a1\""));
    }
}
