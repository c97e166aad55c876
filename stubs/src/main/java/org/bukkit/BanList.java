// Stand-in for the Bukkit API: a ban list kept in a YAML file of the server's folder. Entries
// honour their expiry date. The server hands in how a target maps to its key (NAME: the name,
// PROFILE: a UUID string or a known player's name), or null for a target it doesn't know.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.file.YamlConfiguration;

public final class BanList {

    public enum Type { NAME, PROFILE }

    private final File file;
    private final UnaryOperator<String> keyOf;
    private final YamlConfiguration data;

    public BanList(File file, UnaryOperator<String> keyOf) {
        this.file  = file;
        this.keyOf = keyOf;
        this.data  = YamlConfiguration.loadConfiguration(file);
    }

    /** Bans the target; a null expiry is permanent. */
    public synchronized void addBan(String target, String reason, Date expires, String source) {
        String key = keyOf.apply(target);
        if (key == null) return;
        data.set(key + ".reason", reason);
        data.set(key + ".source", source);
        data.set(key + ".expires", expires == null ? -1L : expires.getTime());
        save();
    }

    public synchronized boolean isBanned(String target) {
        return getReason(target) != null;
    }

    /** The reason of the target's ban, or null when it has none that is still running. */
    public synchronized String getReason(String target) {
        String key = keyOf.apply(target);
        if (key == null || !data.contains(key)) return null;
        long expires = data.getLong(key + ".expires");
        if (expires != -1 && expires <= System.currentTimeMillis()) {
            pardon(target);
            return null;
        }
        return data.getString(key + ".reason");
    }

    public synchronized void pardon(String target) {
        String key = keyOf.apply(target);
        if (key == null) return;
        data.set(key, null);
        save();
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
    }
}
