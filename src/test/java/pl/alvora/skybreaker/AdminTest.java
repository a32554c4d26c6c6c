/*
 * Checks the admin commands through a Host driven by console lines. A reload picks up an edited
 * messages file. The validate, doctor and storage reports describe an empty setup. The YAML
 * autosave and a manual save write player data to data.yml. Each test builds a fresh Host on its
 * own temporary plugins folder, so any file written before the Host is built is what the plug-in
 * reads at enable.
 */
package pl.alvora.skybreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
    /**
     * Unique id of alice's entry in data.yml, shared with the other test classes.
     */
    static final String ALICE = "40f5db53-a47a-33ee-b1f6-db0e20deded4";

    @TempDir
    File plugins;

    @Test
    void reloadReadsTheChangedFiles() throws Exception {
        Host host = new Host(plugins);
        host.run("join alice op");
        File messages = new File(host.folder, "messages.yml");
        // The edit reaches only the file on disk, so the running plug-in keeps the old text until
        // the reload.
        Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("Unknown subcommand.", "No such thing."));
        assertTrue(host.run("alice /sb dance").contains("[alice] Unknown subcommand."));
        assertTrue(host.run("alice /sb reload").contains("[alice] SkyBreaker files reloaded."));
        assertTrue(host.run("alice /sb dance").contains("[alice] No such thing."));
        // The sidebar still appears 20 ticks after the reload.
        assertTrue(host.run("wait 20", "alice look").contains("sidebar: SkyBreaker"));
    }

    @Test
    void validateDoctorStorageAndSaving() throws Exception {
        // Written before the Host starts, so the plug-in reads the 15-second autosave at enable
        // and the storage report repeats it.
        Host.write(plugins, "storage.yml", "storage:\n  yaml:\n    autosave:\n      interval-seconds: 15\n");
        Host host = new Host(plugins);
        host.run("join alice");
        assertTrue(host.run("console sb validate").contains("[console] There are no arenas yet."));
        String doctor = host.run("console sb doctor");
        assertTrue(doctor.contains("[console] Arenas: 0 (ready 0, broken 0, disabled 0)"), doctor);
        assertTrue(doctor.contains("[console] Scoreboard enabled: true"), doctor);
        String storage = host.run("console sb storage");
        assertTrue(storage.contains("[console] Type: YAML") && storage.contains("[console] Autosave: true every 15s"), storage);

        host.run("alice /sb stats");
        // 15 seconds is 300 ticks at 20 ticks a second, so nothing is saved after 299 ticks and
        // the save lands on the next tick.
        host.run("wait 299");
        assertFalse(host.file("data.yml").contains("players." + ALICE + ".name"));
        host.run("wait 1");
        assertEquals("alice", host.file("data.yml").getString("players." + ALICE + ".name"));

        host.run("alice /sb scoreboard");
        assertTrue(host.run("console sb savedata").contains("[console] Player data saved."));
        // The default true makes this check fail if the scoreboard setting was never written.
        assertFalse(host.file("data.yml").getBoolean("players." + ALICE + ".settings.scoreboard", true));
    }
}
