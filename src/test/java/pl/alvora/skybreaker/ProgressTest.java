/*
 * Covers progress outside the round: the menu pages, buying and selecting Breaker classes,
 * survivor classes and cosmetics, and season pass rewards. It also covers crates, achievements,
 * stats, the leaderboard and the sidebar. Each test writes alice's data.yml entry before the Host
 * starts and joins her. It then clicks through slots and reads data.yml afterwards to see what was
 * stored. Slot numbers are positions in the page that is open, so each click depends on the page
 * the previous clicks left open.
 */
package pl.alvora.skybreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressTest {
    static final String ALICE = AdminTest.ALICE;

    @TempDir
    File plugins;

    /**
     * Data lines need four spaces of indentation to sit under alice's id.
     */
    Host aliceWith(String data) throws Exception {
        Host.write(plugins, "data.yml", "players:\n  " + ALICE + ":\n" + data);
        Host host = new Host(plugins);
        host.run("join alice");
        return host;
    }

    int coins(Host host) {
        // -1 tells a missing coins key apart from a stored zero.
        return host.file("data.yml").getInt("players." + ALICE + ".coins", -1);
    }

    @Test
    void theMainMenuOpensEachPageAndBackReturns() throws Exception {
        Host host = aliceWith("    coins: 0\n");
        // Each row gives the main menu slot, the title of the page it opens and the slot of that
        // page's back button.
        String[][] pages = {{"10", "Play: Choose an Arena", "49"}, {"12", "SkyBreaker Shop", "26"}, {"14", "Classes", "26"},
            {"16", "Cosmetics", "26"}, {"20", "Your Stats", "26"}, {"22", "Season Pass", "26"}, {"24", "Achievements", "26"}};
        host.run("alice /sb menu");
        for (String[] page : pages) {
            String look = host.run("alice click " + page[0], "alice look");
            assertTrue(look.contains("inventory: " + page[1] + "\n"), look);
            // Rules out placeholder item names and missing message keys on each page.
            assertFalse(look.contains("\"Item\"") || look.contains("Missing message"), look);
            assertTrue(host.run("alice click " + page[2], "alice look").contains("inventory: SkyBreaker\n"), page[1]);
        }
        // From Your Stats, slot 22 opens Achievements, so pages also link to each other.
        assertTrue(host.run("alice click 20", "alice click 22", "alice look").contains("inventory: Achievements\n"));
    }

    @Test
    void breakerClassIsBoughtOnceWithEnoughCoinsThenSelected() throws Exception {
        Host host = aliceWith("    coins: 200\n");
        // Shop at 12 and its Breaker classes at 10, where slot 11 is Sniper and slot 12 is
        // Gravity.
        host.run("alice /sb menu", "alice click 12", "alice click 10");
        assertTrue(host.run("alice click 11").contains("[alice] You bought Sniper for 150 coins."));
        assertTrue(host.run("alice click 11").contains("[alice] You already own Sniper."));
        // 200 - 150 leaves 50, short of Gravity's 200.
        assertTrue(host.run("alice click 12").contains("[alice] Gravity costs 200 coins; you have 50."));
        // Two backs return to the main menu, then Classes at 14 and its Breaker list at 11, where
        // Sniper is selected.
        host.run("alice click 26", "alice click 26", "alice click 14", "alice click 11");
        assertTrue(host.run("alice click 11").contains("[alice] Breaker class Sniper selected."));
        // Selecting costs nothing, so 50 coins remain.
        assertEquals(50, coins(host));
        assertEquals("sniper", host.file("data.yml").getString("players." + ALICE + ".selected-class"));
    }

    @Test
    void survivorClassIsBoughtWithEnoughCoinsThenSelected() throws Exception {
        Host host = aliceWith("    coins: 120\n");
        // Shop at 12 and its survivor classes at 12, where slot 12 is Guardian and slot 11 is
        // Dasher.
        host.run("alice /sb menu", "alice click 12", "alice click 12");
        assertTrue(host.run("alice click 12").contains("[alice] Guardian costs 150 coins; you have 120."));
        assertTrue(host.run("alice click 11").contains("[alice] You bought Dasher for 100 coins."));
        // On the Classes page, slot 15 holds the survivor list.
        host.run("alice click 26", "alice click 26", "alice click 14", "alice click 15");
        assertTrue(host.run("alice click 11").contains("[alice] Survivor class Dasher selected."));
        assertEquals("dasher", host.file("data.yml").getString("players." + ALICE + ".selected-survivor-class"));
    }

    @Test
    void cosmeticIsBoughtWithEnoughCoinsThenSelected() throws Exception {
        Host host = aliceWith("    coins: 110\n");
        // With 110 coins Thunder at 150 is refused.
        host.run("alice /sb menu", "alice click 12", "alice click 14", "alice click 15");
        assertTrue(host.run("alice click 11").contains("[alice] Thunder costs 150 coins; you have 110."));
        // Back, then slot 11 opens the list where Flames costs 100, which 110 coins covers.
        host.run("alice click 26", "alice click 11");
        assertTrue(host.run("alice click 11").contains("[alice] You bought Flames for 100 coins."));
        assertTrue(host.run("alice click 11").contains("[alice] You already own Flames."));
        // Three backs reach the main menu, then Cosmetics at 16 and its slot 11 list where Flames
        // is selected.
        host.run("alice click 26", "alice click 26", "alice click 26", "alice click 16", "alice click 11");
        assertTrue(host.run("alice click 11").contains("[alice] Movement trail cosmetic Flames selected."));
        // Within 6 ticks the trail puts a flame particle just above alice's spawn at 0.50 64.00
        // 0.50.
        assertTrue(host.run("wait 6").contains("* particle FLAME at 0.50 64.12 0.50"));
    }

    @Test
    void passRewardIsClaimedOnceAtItsLevel() throws Exception {
        // 250 XP reads as level 2 with the next level at 300.
        Host host = aliceWith("    pass:\n      xp: 250\n");
        String look = host.run("alice /sb pass", "alice look");
        assertTrue(look.contains("Level: 2 | XP: 250 / 300"), look);
        // Slot 11 holds the level 2 reward and slot 12 the level 3 one.
        assertTrue(host.run("alice click 11").contains("[alice] Level 2 reward claimed: 100 coins, crate basic."));
        assertTrue(host.run("alice click 11").contains("[alice] You already claimed the level 2 reward."));
        assertTrue(host.run("alice click 12").contains("[alice] The level 3 reward is still locked."));
        // Alice had no coins key, so the reward's 100 is her whole balance.
        assertEquals(100, coins(host));
        assertEquals(1, host.file("data.yml").getInt("players." + ALICE + ".crates.basic", 0));
    }

    @Test
    void cratesAreGivenAndOpened() throws Exception {
        Host host = aliceWith("    coins: 0\n");
        assertTrue(host.run("alice /sb crate basic").contains("[alice] You have no Basic Crate."));
        assertTrue(host.run("console sb givecrate " + ALICE + " basic 1").contains("[console] Gave 1 Basic Crate to " + ALICE + "."));
        // givecrate takes a unique id, not a player name.
        assertTrue(host.run("console sb givecrate alice basic 1").contains("[console] That is not a player's unique id."));
        assertTrue(host.run("console sb givecrate " + ALICE + " gold 1").contains("[console] There is no crate gold."));
        assertTrue(host.run("alice /sb crate gold").contains("[alice] There is no crate gold."));
        assertTrue(host.run("alice /sb crate basic").contains("[alice] You opened Basic Crate: "));
        List<String> classes = host.file("data.yml").getStringList("players." + ALICE + ".unlocked-classes");
        // The crate gives either 100 coins or the sniper class, so either outcome passes.
        assertTrue(coins(host) == 100 || classes.equals(List.of("sniper")), classes + " " + coins(host));
        // Opening the only crate leaves the count stored as 0, which the -1 default tells apart
        // from a removed key.
        assertEquals(0, host.file("data.yml").getInt("players." + ALICE + ".crates.basic", -1));
    }

    @Test
    void achievementUnlocksWhenItsStatReachesTheGoal() throws Exception {
        // 480 coins, 20 short of the 500-coin goal.
        Host host = aliceWith("    coins: 480\n    pass:\n      xp: 100\n");
        assertTrue(host.run("alice /sb achievements").contains("[alice] ✘ Saver (480/500)"));
        // The pass reward at slot 10 adds 50 coins, 480 to 530, past the goal; the achievement
        // then adds 100, ending at 630.
        assertTrue(host.run("alice /sb pass", "alice click 10").contains("[alice] Achievement unlocked: Saver (+100 coins)"));
        // Progress is capped at the goal: 500/500 while alice holds 530.
        assertTrue(host.run("alice /sb achievements").contains("[alice] ✔ Saver (500/500)"));
        assertEquals(630, coins(host));
    }

    @Test
    void statsLeaderboardAndSidebar() throws Exception {
        Host host = aliceWith("    coins: 42\n");
        assertTrue(host.run("alice /sb stats").contains("[alice] Coins: 42"));
        assertTrue(host.run("alice /sb top coins").contains("[alice] #1 alice: 42"));
        assertTrue(host.run("alice /sb top kills").contains("[alice] Unknown stat. Try one of: "));
        String look = host.run("wait 20", "alice look");
        // Within 20 ticks the sidebar appears with the coin count.
        assertTrue(look.contains("sidebar: SkyBreaker") && look.contains(": Coins: 42"), look);
        assertTrue(host.run("alice /sb scoreboard", "alice look").contains("[alice] Sidebar hidden."));
        // The sidebar stays hidden over 40 ticks, and a second toggle shows it again at once.
        assertFalse(host.run("wait 40", "alice look").contains("sidebar"));
        assertTrue(host.run("alice /sb scoreboard", "alice look").contains("sidebar: SkyBreaker"));
    }
}
