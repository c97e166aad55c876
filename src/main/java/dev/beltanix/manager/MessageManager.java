package dev.beltanix.manager;

import dev.beltanix.BeltaNixPlugin;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and serves all chat messages from messages.yml.
 * Supports reloading without a full server restart and ChatColor translation.
 */
public final class MessageManager {

    private final BeltaNixPlugin plugin;
    private FileConfiguration msgConfig;

    public MessageManager(BeltaNixPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** (Re)loads messages.yml from disk. */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        msgConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns a colorised message from the loaded config.
     *
     * @param key the dot-path key in messages.yml (e.g. "prefix")
     * @return the message string with & colour codes translated
     */
    public String get(String key) {
        String raw = msgConfig.getString(key, "&c[Missing message: " + key + "]");
        return color(raw);
    }

    /** Returns the colorised plugin prefix. */
    public String prefix() {
        return get("prefix");
    }

    /** Shortcut: prefix + specific message. */
    public String prefixed(String key) {
        return prefix() + get(key);
    }

    /** Returns a raw string list value from the config. */
    public List<String> getList(String key) {
        return msgConfig.getStringList(key);
    }

    /** Translates &amp; colour codes in a string. */
    public static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
