// Stand-in for a Minecraft server's player: a known profile, online or not. Its UUID is the
// offline-mode one of its name; what it is sent is printed by the server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String        name;
    private final UUID          uuid;
    private volatile boolean     played;
    private volatile boolean     online;
    private volatile Set<String> permissions = Set.of();
    private volatile InventoryView open;
    private final Inventory        inventory = new Inventory(null, 36, "Inventory");

    StandInPlayer(StandInServer server, String name, boolean played) {
        this.server = server;
        this.name   = name;
        this.uuid   = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.played = played;
    }

    void login(Set<String> permissions) {
        this.permissions = permissions;
        this.played      = true;
        this.online      = true;
    }

    void logout() {
        closeInventory();
        online = false;
    }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public String getName() { return name; }

    @Override public String getDisplayName() { return name; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean hasPlayedBefore() { return played; }

    @Override public Player getPlayer() { return online ? this : null; }

    @Override public Server getServer() { return server; }

    /** "*" grants every permission. */
    @Override public boolean hasPermission(String permission) {
        return permissions.contains("*") || permissions.contains(permission);
    }

    @Override public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    /**
     * No PlayerKickEvent is fired, unlike Bukkit, so listeners can neither cancel the kick nor
     * change its message.
     */
    @Override public void kickPlayer(String message) {
        if (!online) return;
        server.print("[kick " + name + "] " + message);
        server.quit(this);
    }

    @Override public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : new InventoryView(new Inventory(null, 5, "Crafting"), inventory);
    }

    /**
     * Unlike Bukkit, which fires a cancellable InventoryOpenEvent first, no open event is fired
     * here, so opening can't be cancelled and a view is always returned, never null.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = new InventoryView(inventory, this.inventory);
        server.printMenu(this, inventory);
        return open;
    }

    @Override public void closeInventory() {
        InventoryView view = open;
        if (view == null) return;
        open = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
    }

    /** Puts the item in the first empty slot of the player's own inventory. */
    void give(ItemStack item) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
                return;
            }
        }
    }

    /** The menu open now, or null. */
    InventoryView openMenu() { return open; }
}
