// Stand-in for the Bukkit API: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class ItemMeta {

    private String       displayName;
    private List<String> lore = new ArrayList<>();

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { this.displayName = name; }

    /**
     * Gives an empty list when there is no lore, where Bukkit gives null.
     */
    public List<String> getLore() { return new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore); }

    public ItemMeta copy() {
        ItemMeta copy = newInstance();
        copy.displayName = displayName;
        copy.lore = new ArrayList<>(lore);
        return copy;
    }

    protected ItemMeta newInstance() { return new ItemMeta(); }
}
