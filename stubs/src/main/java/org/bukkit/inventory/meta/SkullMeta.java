// Stand-in for the Bukkit API: a player head's meta, which names whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public ItemMeta copy() {
        SkullMeta copy = (SkullMeta) super.copy();
        copy.owner = owner;
        return copy;
    }

    @Override
    protected ItemMeta newInstance() { return new SkullMeta(); }
}
