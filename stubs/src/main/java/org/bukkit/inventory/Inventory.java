// Stand-in for the Bukkit API: a menu of slots holding items.
package org.bukkit.inventory;

public class Inventory {

    private final String      title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder owner, int size, String title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() { return title; }

    public int getSize() { return items.length; }

    /** The item in the slot, or null for an empty slot or one outside the inventory. */
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }
}
