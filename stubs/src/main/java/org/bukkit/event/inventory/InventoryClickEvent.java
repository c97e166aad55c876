// Stand-in for the Bukkit API: a click on a slot of an open menu; uncancelled, it takes the item.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final HumanEntity   who;
    private final int           slot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int slot) {
        this.view = view;
        this.who  = who;
        this.slot = slot;
    }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return who; }

    public int getSlot() { return slot; }

    public ItemStack getCurrentItem() { return view.getTopInventory().getItem(slot); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
