/*
 * Checks the fighting inside a running round. It covers each Breaker blaster's pattern of broken
 * blocks and their restoration, delayed strikes, and cooldowns and refusals. It also covers
 * survivor abilities, power-ups, round events and cosmetic effects. Most tests build their round
 * with the local round helper, which gives alice a chosen Breaker class and turns round events off
 * unless an events file already exists. Some tests write their own events or power-ups file before
 * the Host starts, so the plug-in reads it at enable. Tests that need several rounds give each one
 * its own subfolder, so their files and data do not mix.
 */
package pl.alvora.skybreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatTest {
    /**
     * Unique ids of bob and carol, used to add their sections to data.yml.
     */
    static final String BOB = RoundTest.BOB;
    static final String CAROL = RoundTest.CAROL;

    @TempDir
    File plugins;

    // A running round in its own folder where alice, the Breaker, has the class and no round event is drawn;
    // extra is more of alice's part of data.yml and then other players'.
    static Host round(File folder, String breakerClass, String extra) throws Exception {
        // A test that has already written its own events.yml keeps it; otherwise events are
        // disabled, so no random event changes a shot.
        if (!new File(folder, "SkyBreaker/events.yml").exists()) Host.write(folder, "events.yml", "settings:\n  enabled: false\n");
        // The four-space indentation nests these keys under alice's entry, which Host.round
        // writes, so extra continues at that depth before adding other players at two spaces.
        return Host.round(folder, true, "    selected-class: " + breakerClass + "\n    unlocked-classes: [" + breakerClass + "]\n" + extra);
    }

    @Test
    void eachBlasterBreaksItsShapeAndTheBlocksComeBack() throws Exception {
        // Each row gives the class, the lines that fire and let the shot land, the broken count, a
        // block that must turn to air and one that must stay stone.
        String[][] shots = {
            {"bomber", "alice use\nwait 10", "9", "1 60 1", "2 60 0"},
            {"sniper", "alice use\nwait 10", "9", "2 60 0", "1 60 1"},
            {"gravity", "alice use\nwait 10", "9", "1 60 1", "2 60 0"},
            {"void", "alice use\nwait 10", "11", "1 60 1", "2 60 0"},
            {"meteor", "alice use\nwait 40", "21", "2 60 0", "2 60 2"},
            {"frost", "alice use\nwait 50", "25", "2 60 2", "3 60 0"},
            {"laser", "alice move 0 70 0 0 70\nalice use", "2", "0 60 3", "0 60 1"},
        };
        for (String[] shot : shots) {
            Host host = round(new File(plugins, shot[0]), shot[0], "");
            String fired = host.run(shot[1]);
            // The count is matched with its newline, so 9 cannot pass by matching 90 or 99.
            assertTrue(fired.contains("[alice] Blocks broken: " + shot[2] + "\n"), shot[0] + fired);
            assertEquals("block " + shot[3] + ": AIR\nblock " + shot[4] + ": STONE\n", host.run("block " + shot[3], "block " + shot[4]), shot[0]);
            // The void shot also reaches bob, who gets the pull message.
            if (shot[0].equals("void")) assertTrue(fired.contains("[bob] The void pulls you in!"), fired);
            host.run("alice /sb leave");
            // Leaving ends alice's round, and the broken block is stone again afterwards.
            assertEquals("block " + shot[3] + ": STONE\n", host.run("block " + shot[3]), shot[0]);
        }
    }

    @Test
    void delayedStrikesArePrimedFirst() throws Exception {
        Host host = round(plugins, "meteor", "");
        // After 10 ticks the meteor is announced but the block still stands; by 40 ticks it
        // breaks, the same wait used for the meteor shot above.
        String primed = host.run("alice use", "wait 10", "block 0 60 0");
        assertTrue(primed.contains("[alice] Meteor strike is on its way...") && primed.endsWith("block 0 60 0: STONE\n"), primed);
        assertTrue(host.run("wait 30", "block 0 60 0").endsWith("block 0 60 0: AIR\n"));
    }

    /**
     * Puts a named item in hotbar slot 0 of the player with this id, so a player can hold an item
     * the round did not give them.
     */
    static void hand(String uuid, Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        Bukkit.getPlayer(UUID.fromString(uuid)).getInventory().setItem(0, item);
    }

    @Test
    void cooldownsRapidFireAndRefusals() throws Exception {
        Host host = round(new File(plugins, "plain"), "laser", "");
        // At pitch -45 from height 70 the shot looks upward and hits no block, yet it still starts
        // the recharge checked next.
        assertTrue(host.run("alice move 0 70 0 0 -45", "alice use").contains("[alice] No block in sight."));
        // The pattern accepts either of two readings, depending on how much of the recharge has
        // passed.
        assertTrue(host.run("alice use").matches("(?s).*\\[alice\\] The blaster is recharging: (2\\.0|1\\.9)s.*"));

        hand(BOB, Material.TNT, "Breaker Blaster");
        // bob holds an item with the blaster's name, yet only the Breaker may fire it.
        assertTrue(host.run("bob slot 0", "bob use").contains("[bob] Only the Breaker can fire the blaster during a round."));
        host.run("bob move 0 -70 0");
        hand(BOB, Material.SUGAR, "Dasher Ability");
        // After the fall to -70 bob is out of the round, so his ability item no longer works.
        assertTrue(host.run("bob use").contains("[bob] Abilities work only for survivors during a round."));

        File rapid = new File(plugins, "rapid");
        // Every round draws an event and double power-ups is excluded; the recharge of 0.5 or 0.4
        // seconds below comes from the drawn event.
        Host.write(rapid, "events.yml", "settings:\n  chance-percent: 100\nevents:\n  double_powerups:\n    enabled: false\n");
        Host fast = round(rapid, "bomber", "");
        assertTrue(fast.run("alice use", "alice use").matches("(?s).*\\[alice\\] The blaster is recharging: (0\\.5|0\\.4)s.*"));
    }

    @Test
    void survivorAbilities() throws Exception {
        // The format fills in bob's selected and unlocked class, then carol's.
        String data = "  " + BOB + ":\n    selected-survivor-class: %s\n    unlocked-survivor-classes: [%s]\n"
                + "  " + CAROL + ":\n    selected-survivor-class: %s\n    unlocked-survivor-classes: [%s]\n";
        Host host = round(new File(plugins, "one"), "bomber", String.format(data, "jumper", "jumper", "dasher", "dasher"));
        String jump = host.run("bob slot 1", "bob use", "bob look");
        // Jumper launches straight up at 0.90, and its recharge afterwards is about 10 seconds.
        assertTrue(jump.contains("[bob] Jumper ability used.") && jump.contains("ADVENTURE, velocity 0.00 0.90 0.00"), jump);
        String again = host.run("bob use");
        assertTrue(again.matches("(?s).*\\[bob\\] Your ability is recharging: (10.0|9.9)s.*"), again);
        // Carol's dasher pushes her along z with a small lift.
        assertTrue(host.run("carol slot 1", "carol use", "carol look").contains("0.00 0.22 1.40"));

        host = round(new File(plugins, "two"), "bomber", String.format(data, "glider", "glider", "builder", "builder"));
        assertTrue(host.run("bob slot 1", "bob use", "bob look").contains("velocity 0.00 0.45 0.00"));
        // Moving out of the region is answered by a shield that returns bob to the arena.
        assertTrue(host.run("bob move 20 61 0").contains("[bob] Your shield brought you back into the arena!"));
        host.run("alice use", "wait 10");
        // The 9 blocks the bomber's shot broke are the ones carol's builder ability restores.
        assertTrue(host.run("carol slot 1", "carol use").contains("[carol] 9 blocks restored."));
        assertEquals("block 1 60 1: STONE\n", host.run("block 1 60 1"));
    }

    @Test
    void powerupsSpawnOnTheFloorAndArePickedUp() throws Exception {
        String[][] kinds = {{"shield", "SHIELD", "You picked up Shield."}, {"coins", "GOLD_NUGGET", "You picked up Coin Bag: +10 coins"},
            {"restore", "BRICKS", "You picked up Rebuild: 0 blocks restored."}, {"star", "NETHER_STAR", "You picked up Lucky Star."}};
        // The item drops at a block centre ending in .50, 61.05 high on the floor at 60; groups 2
        // and 3 capture x and z for the move.
        Pattern item = Pattern.compile("Item (\\w+) at (-?\\d\\.50) 61.05 (-?\\d\\.50)");
        for (String[] kind : kinds) {
            File folder = new File(plugins, kind[0]);
            String others = "";
            // Every other kind is disabled, so the one power-up that appears is this kind; the
            // comparison is by reference to the same row.
            for (String[] other : kinds) if (other != kind) others += "  " + other[0] + ":\n    enabled: false\n";
            Host.write(folder, "powerups.yml", "powerups:\n" + others);
            Host host = round(folder, "bomber", "");
            // The first power-up appears on tick 400, and none has appeared after 399.
            assertFalse(host.run("wait 399").contains("power-up appeared"));
            assertTrue(host.run("wait 1").contains("[bob] A power-up appeared: "), kind[0]);
            String entities = host.run("entities");
            Matcher at = item.matcher(entities);
            assertTrue(at.find() && at.group(1).equals(kind[1]), entities);
            // Each dropped item comes with an armor stand label counting down from 25 seconds.
            assertTrue(entities.contains("ArmorStand at ") && entities.contains(" \"Expires in 25s\""), entities);
            String move = "bob move " + at.group(2) + " 61 " + at.group(3);
            // the first move picks it up when bob's spawn is already beside it
            assertTrue(host.run(move, move).contains("[bob] " + kind[2]), kind[0]);
            assertFalse(host.run("entities").contains("Item " + kind[1]), kind[0]);
        }
    }

    @Test
    void roundEventsAndPowerupDespawn() throws Exception {
        // Every round draws an event and rapid fire is excluded; power-ups come every 40 seconds
        // with at most one on the floor.
        Host.write(plugins, "events.yml", "settings:\n  chance-percent: 100\nevents:\n  rapid_fire:\n    enabled: false\n");
        Host.write(plugins, "powerups.yml", "settings:\n  interval-seconds: 40\n  max-active: 1\n");
        Host host = Host.round(plugins, false, "");
        // The countdown runs for 301 ticks, then the round starts and Double Power-ups is
        // announced.
        String start = host.run("alice /sb join a1", "bob /sb join a1", "carol /sb join a1", "wait 301");
        assertTrue(start.contains("[bob] Round event in a1: Double Power-ups"), start);
        assertTrue(start.contains("[bob] title: Round event | Watch the chat"), start);
        assertTrue(host.run("wait 400").contains("[bob] A power-up appeared: "));
        assertTrue(host.run("wait 499", "entities").contains("Item "));
        // 25 seconds is 500 ticks, so the item is still there after 499 ticks and gone after the
        // 500th.
        assertFalse(host.run("wait 1", "entities").contains("Item "));
        // 400 + 500 + 300 = 1200 ticks, 60 seconds after the round began, the event is announced
        // as over.
        assertTrue(host.run("wait 300").contains("[bob] The event Double Power-ups is over."));
    }

    @Test
    void cosmeticsShowInTheRound() throws Exception {
        // Alice shoots with the crits effect and bob dies with thunder; bob's entry starts at two
        // spaces after alice's nested keys.
        Host host = round(plugins, "bomber", "    selected-cosmetics:\n      shooting: crits\n"
                + "  " + BOB + ":\n    owned-cosmetics:\n      death: [thunder]\n    selected-cosmetics:\n      death: thunder\n");
        // The crit particle trails the shot just below alice's height of 70.
        assertTrue(host.run("alice use", "wait 4").contains("* particle CRIT at 0.00 69.97 0.00"));
        String fell = host.run("bob move 0 -70 0");
        // The death effect plays at bob's spawn at -3 61 -3, not where he fell.
        assertTrue(fell.contains("* lightning at -3.00 61.00 -3.00\n* particle EXPLOSION at -3.00 62.00 -3.00\n* sound ENTITY_LIGHTNING_BOLT_THUNDER"), fell);
    }
}
