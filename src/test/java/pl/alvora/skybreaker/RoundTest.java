/*
 * Plays whole rounds on arena a1 set up by Host.round. It covers joining the waiting lobby, its
 * hotbar, the player limit and leaving, and the countdown and a forced start. It covers each way a
 * round ends: by elimination, by time, by a quitting Breaker or by a server stop. It checks
 * elimination by the void or by leaving the region unless a shield saves the player, and the
 * protections for players in an arena. Results are read from the printed lines, each player's look
 * and the stats, coins and pass XP in data.yml.
 */
package pl.alvora.skybreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoundTest {
    static final String ALICE = AdminTest.ALICE;
    /**
     * Unique ids of bob and carol for their data.yml sections, also used by CombatTest.
     */
    static final String BOB = "8e289159-2034-3a16-96b9-9fa637848b3b";
    static final String CAROL = "f88bed65-b990-367d-b3e9-47d677a8dda4";

    @TempDir
    File plugins;

    @Test
    void joiningTheLobbyHotbarTheLimitAndLeaving() throws Exception {
        Host host = Host.round(plugins, false, "");
        // b1 has only a name, and each of its six missing settings counts as an issue.
        assertTrue(host.run("bob /sb join b1").contains("[bob] Arena b1 is not ready (6 issue(s))."));
        String joined = host.run("alice /sb join a1", "alice look");
        // a1 needs three players to start; unlimited reflects the -1 player limit Host.round
        // writes.
        assertTrue(joined.contains("[alice] You joined a1 (1/unlimited, 3 to start, 2 more needed)."), joined);
        // The admin, outside the arena, gets the call for more players.
        assertTrue(joined.contains("[admin] a1 needs 2 more player(s) (1/3): /sb join"), joined);
        // Joining teleports alice to a1's waiting lobby at 0 61 8.
        assertTrue(joined.contains("alice at 0.00 61.00 8.00"), joined);
        assertTrue(joined.contains("hotbar 0 (held): NETHER_STAR \"Select Breaker Class\"") && joined.contains("hotbar 8: BARRIER \"Leave Arena\""));
        // The held star opens the Classes page.
        assertTrue(host.run("alice use", "alice look").contains("inventory: Classes\n"));
        assertTrue(host.run("alice slot 8", "alice use").contains("[alice] You left a1."));
        // Leaving returns alice to 0.50 64.00 0.50 in survival mode.
        assertTrue(host.run("alice look").contains("alice at 0.50 64.00 0.50 yaw 0.0 pitch 0.0, SURVIVAL, velocity 0.00 0.00 0.00\n"));
        assertTrue(host.run("alice /sb leave").contains("[alice] You are not in an arena."));

        // Sets a1's limit to 1 through the arena menu's limit slot and a chat answer.
        host.run("admin /sb arena menu", "admin click 10", "admin click 12", "admin chat 1");
        // Slot 10 of the main menu opens the arena list, and slot 10 there joins a1.
        assertTrue(host.run("carol /sb menu", "carol click 10", "carol click 10").contains("[carol] You joined a1 (1/1,"));
        assertTrue(host.run("bob /sb join a1").contains("[bob] Arena a1 is full."));
        host.run("quit carol");
        // Carol's quit frees the single place, so bob can join.
        assertTrue(host.run("bob /sb join a1").contains("[bob] You joined a1 (1/1,"));
    }

    @Test
    void theCountdownAndAForcedStart() throws Exception {
        Host host = Host.round(plugins, false, "");
        host.run("alice /sb join a1", "bob /sb join a1");
        // The third player reaches the start count, and the 15-second countdown is announced on
        // the next tick.
        assertTrue(host.run("carol /sb join a1", "wait 1").contains("[alice] a1 starts in 15 seconds."));
        assertTrue(host.run("carol /sb leave").contains("[alice] Not enough players: the countdown was cancelled."));
        // After the cancel, 400 ticks pass without a start.
        assertFalse(host.run("wait 400").contains("began"));

        // start begins the round with only two players; alice is the Breaker with the
        // breaker-chance of 50 Host.round gives her.
        assertTrue(host.run("admin /sb start a1").contains("[bob] The round in a1 began! alice is the Breaker. 180s on the clock."));
        String alice = host.run("alice look");
        assertTrue(alice.contains("alice at 0.00 70.00 0.00 yaw 0.0 pitch 90.0, ADVENTURE"), alice);
        // With no class stored, alice's blaster is the Bomber one.
        assertTrue(alice.contains("hotbar 0 (held): TNT \"Breaker Blaster (Bomber)\""), alice);
        assertTrue(alice.contains("    1: Time left: 180s"), alice);
        String bob = host.run("bob look");
        assertTrue(bob.contains("bob at -3.00 61.00 -3.00 yaw 0.0 pitch 0.0, ADVENTURE") && bob.contains("hotbar 1: RABBIT_FOOT \"Jumper Ability\""), bob);
        // The Breaker stays at her spawn: the move keeps her position and takes only the new
        // angles.
        assertTrue(host.run("alice move 3 61 3 45 10", "alice look").contains("alice at 0.00 70.00 0.00 yaw 45.0 pitch 10.0"));
        YamlConfiguration data = host.file("data.yml");
        // Being picked resets alice's breaker chance to 0, while bob is stored with 10.
        assertEquals(0, data.getInt("players." + ALICE + ".breaker-chance", -1));
        assertEquals(10, data.getInt("players." + BOB + ".breaker-chance", -1));
    }

    @Test
    void theBreakerWinsWhenTheLastSurvivorFalls() throws Exception {
        Host host = Host.round(plugins, true, "");
        // A fall to -70 eliminates bob and tells the remaining players how many survivors are
        // left.
        assertTrue(host.run("bob move 0 -70 0").contains("[carol] bob left the arena. 1 survivor(s) left."));
        String end = host.run("carol move 0 -70 0");
        assertTrue(end.contains("[bob] alice the Breaker won in a1!") && end.contains("[admin] alice won as the Breaker in a1."), end);
        // alice is not sent the admin line about her own win.
        assertFalse(end.contains("[alice] alice won as the Breaker in a1."), end);
        assertTrue(host.run("bob look").contains("bob at 0.50 64.00 0.50 yaw 0.0 pitch 0.0, SURVIVAL"));
        YamlConfiguration data = host.file("data.yml");
        assertEquals(1, data.getInt("players." + ALICE + ".stats.breaker-wins", 0));
        // A Breaker win with two players dropped pays 60 pass XP and 125 coins.
        assertEquals(2, data.getInt("players." + ALICE + ".stats.players-dropped", 0));
        assertEquals(60, data.getInt("players." + ALICE + ".pass.xp", 0));
        assertEquals(125, data.getInt("players." + ALICE + ".coins", 0));
        assertEquals(1, data.getInt("players." + BOB + ".stats.survivor-losses", 0));
    }

    @Test
    void theSurvivorsWinWhenTimeRunsOutOrTheBreakerQuits() throws Exception {
        Host host = Host.round(plugins, true, "");
        // 3600 ticks is 180 seconds at 20 a second, the full round clock, with the 60-seconds
        // warning on the way.
        String end = host.run("wait 3600");
        assertTrue(end.contains("[bob] 60s left.") && end.contains("[bob] The survivors won in a1!"), end);
        assertTrue(end.contains("[admin] The survivors won in a1."), end);
        YamlConfiguration data = host.file("data.yml");
        assertEquals(1, data.getInt("players." + BOB + ".stats.survivor-wins", 0));
        assertEquals(100, data.getInt("players." + BOB + ".coins", 0));
        assertEquals(40, data.getInt("players." + BOB + ".pass.xp", 0));
        assertEquals(1, data.getInt("players." + ALICE + ".stats.breaker-losses", 0));

        String start = host.run("alice /sb join a1", "bob /sb join a1", "carol /sb join a1", "admin /sb start a1");
        // The test takes the new Breaker to be bob or carol and reads which one from the start
        // line.
        String breaker = start.contains("bob is the Breaker") ? "bob" : "carol";
        // A Breaker who quits hands the win to the survivors.
        assertTrue(host.run("quit " + breaker).contains("[alice] The survivors won in a1!"));
    }

    @Test
    void stopEndsTheRound() throws Exception {
        Host host = Host.round(plugins, true, "");
        // stop ends the round with no winner but still counts the game played.
        assertFalse(host.run("stop").contains("won in a1"));
        assertTrue(host.run("bob look").contains("bob at 0.50 64.00 0.50 yaw 0.0 pitch 0.0, SURVIVAL"));
        assertEquals(1, host.file("data.yml").getInt("players." + BOB + ".stats.games-played", 0));
        assertEquals(0, host.file("data.yml").getInt("players." + ALICE + ".stats.breaker-wins", 0));
    }

    @Test
    void eliminationByTheVoidAndOutsideTheRegionUnlessAShieldRescues() throws Exception {
        // Sets the void level to 59 for this round.
        Host.write(plugins, "gameplay.yml", "gameplay:\n  void-y: 59\n");
        Host host = Host.round(plugins, true, "  " + CAROL + ":\n    selected-survivor-class: guardian\n    unlocked-survivor-classes: [guardian]\n");
        // 58.5 is tolerated and 58.4 is not, which pins the exact cut-off below void-y.
        assertFalse(host.run("bob move 0 58.5 0").contains("[bob] You fell into the void!"));
        assertTrue(host.run("bob move 0 58.4 0").contains("[bob] You fell into the void!"));
        String bob = host.run("bob look");
        // An eliminated player becomes a spectator at the spectator spawn and keeps the leave
        // item.
        assertTrue(bob.contains("bob at 0.00 75.00 0.00 yaw 0.0 pitch 0.0, SPECTATOR") && bob.contains("hotbar 8: BARRIER \"Leave Arena\""), bob);

        // Carol's guardian ability gives her one shield.
        host.run("carol slot 1", "carol use");
        assertTrue(host.run("carol move 20 61 0").contains("[carol] Your shield brought you back into the arena!"));
        String carol = host.run("carol look");
        // The rescue puts carol on one of a1's two player spawns.
        assertTrue(carol.matches("(?s)carol at (-3.00 61.00 -3.00|3.00 61.00 3.00) .*"), carol);
        // With the shield used, a second exit eliminates carol, the last survivor, so the Breaker
        // wins.
        String out = host.run("carol move 20 61 0");
        assertTrue(out.contains("[carol] You left the arena and are out!") && out.contains("[carol] alice the Breaker won in a1!"), out);
    }

    @Test
    void arenaPlayersAreProtected() throws Exception {
        Host host = Host.round(plugins, false, "");
        host.run("alice /sb join a1");
        // In the waiting lobby a player cannot break or place blocks, drop or pick up items, or
        // take damage.
        assertTrue(host.run("alice break 0 60 0").contains("[alice] You cannot break blocks here."));
        String lobby = host.run("alice place 0 61 0 STONE", "block 0 61 0", "alice slot 8", "alice drop", "alice pickup STONE", "alice damage", "alice look");
        assertTrue(lobby.contains("block 0 61 0: AIR") && lobby.contains("damage to alice cancelled"), lobby);
        assertTrue(lobby.contains("hotbar 8 (held): BARRIER") && !lobby.contains("hotbar 1: STONE"), lobby);
        assertTrue(host.run("block 0 60 0").contains("STONE"));
        // The admin, outside the arena, keeps normal building and damage.
        assertTrue(host.run("admin break 0 60 1", "block 0 60 1", "admin damage").contains("block 0 60 1: AIR\ndamage to admin taken"));

        host.run("bob /sb join a1", "carol /sb join a1", "wait 301");
        // During the round commands are blocked except leave, and chat and damage are cancelled.
        assertTrue(host.run("bob /sb stats").contains("[bob] Commands are blocked during a round."));
        String chat = host.run("carol chat hi", "carol damage");
        assertTrue(chat.contains("[carol] Chat is off during a round.") && !chat.contains("<carol> hi"), chat);
        assertTrue(chat.contains("damage to carol cancelled"), chat);
        assertTrue(host.run("bob /sb leave").contains("[bob] You left a1."));
    }
}
