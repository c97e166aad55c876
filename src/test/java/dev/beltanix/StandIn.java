package dev.beltanix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Test helper: runs the plug-in in the stand-in server as its host does (plugin.yml, a fresh
 * server folder, onEnable), feeds it console lines and keeps what it prints.
 */
final class StandIn {

    static final String MOD = "join Mod beltanix.rank.moderator punish.warn punish.ban punish.use"
            + " punish.clear punish.wipe punish.unmute";

    final File folder;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private StandInServer server;

    private StandIn(File folder) {
        this.folder = folder;
    }

    static StandIn start(File folder) {
        StandIn s = new StandIn(folder);
        s.boot();
        return s;
    }

    private void boot() {
        server = new StandInServer(folder, out::add);
        try {
            server.load(StandIn.class.getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each line as typed at the server's console, a tick after each; then async tasks finish. */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            server.handle(line);
            server.tick();
        }
        server.waitTicks(0);
        synchronized (out) {
            return String.join("\n", out.subList(from, out.size()));
        }
    }

    /** Everything printed since the start. */
    String all() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    void stop() {
        server.stop();
    }

    void restart() {
        stop();
        boot();
    }

    File file(String path) {
        return new File(folder, "plugins/BeltaNix/" + path);
    }

    YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(file(path));
    }

    /** Sets a value in one of the plug-in's files. */
    void edit(String path, String key, Object value) {
        YamlConfiguration y = yaml(path);
        y.set(key, value);
        save(y, file(path));
    }

    /** Sets a value in one of the plug-in's files, then reloads them. */
    void set(String path, String key, Object value) {
        edit(path, key, value);
        run("console /xpunish reload");
    }

    static void save(YamlConfiguration y, File f) {
        try {
            y.save(f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes data/punishments.yml before the plug-in starts: count records of a type, issued at a time. */
    static void records(File folder, String name, String type, int count, long issuedAt) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("offenderName", name);
            r.put("staffUuid", uuid("Mod").toString());
            r.put("staffName", "Mod");
            r.put("reason", "Reason " + (i + 1));
            r.put("type", type);
            r.put("durationMinutes", 60);
            r.put("issuedAt", issuedAt);
            list.add(r);
        }
        presetData(folder, "records." + uuid(name), list);
    }

    /** Writes an active mute into data/punishments.yml before the plug-in starts. */
    static void mute(File folder, String name, long expiry) {
        presetData(folder, "mutes." + uuid(name), expiry);
    }

    private static void presetData(File folder, String key, Object value) {
        File f = new File(folder, "plugins/BeltaNix/data/punishments.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        y.set(key, value);
        save(y, f);
    }

    /** The stand-in server's player UUID for a name (offline mode). */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** Opens the menu, picks the action and the reason, confirms. */
    String punish(String staff, String target, int actionSlot, int reasonSlot) {
        return run(staff + " /punish " + target, staff + " click " + actionSlot,
                staff + " click " + reasonSlot, staff + " click 11");
    }

    static void has(String output, String... parts) {
        for (String p : parts) assertTrue(output.contains(p), () -> "expected \"" + p + "\" in:\n" + output);
    }

    static void lacks(String output, String... parts) {
        for (String p : parts) assertFalse(output.contains(p), () -> "unexpected \"" + p + "\" in:\n" + output);
    }
}
