// Stand-in for a Minecraft server (the real one can't be had here): loads one plug-in from its
// plugin.yml, reads lines of players' and the console's actions, and prints what they are shown.
//
//   java -jar bukkit-standin.jar <plugin.jar>       (runs in the current folder)
//
//   join <name> [permission ...]     quit <name>           wait <seconds>        stop
//   <name> /<command> [args]         console /<command> [args]
//   <name> tab /<command> [args]     <name> click <slot>   <name> close          <name> chat <text>
//   <name> give <MATERIAL>           (a slot past the menu's last is the player's own inventory)
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private final File                       folder;
    private final Consumer<String>           out;
    private final BukkitScheduler            scheduler;
    private final PluginManager              pluginManager;
    private final File                       playersFile;
    private final YamlConfiguration          players;
    private final Map<String, StandInPlayer> known    = new LinkedHashMap<>();
    private final List<StandInPlayer>        online   = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final BanList                    nameBans;
    private final BanList                    profileBans;
    private final CommandSender              console  = new CommandSender() {
        @Override public void sendMessage(String message) { print("[to console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;

    /** A server whose bans, known players and plugins/ live in the folder; it prints through out. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder        = folder;
        this.out           = out;
        this.scheduler     = new BukkitScheduler(this::error);
        this.pluginManager = new PluginManager(this::error);
        this.playersFile   = new File(folder, "players.yml");
        this.players       = YamlConfiguration.loadConfiguration(playersFile);
        for (String name : players.getStringList("known")) known.put(name.toLowerCase(), new StandInPlayer(this, name, true));
        this.nameBans    = new BanList(new File(folder, "banned-names.yml"), String::toLowerCase);
        this.profileBans = new BanList(new File(folder, "banned-profiles.yml"), this::profileKey);
        Bukkit.setServer(this);
    }

    // ── Plug-in ───────────────────────────────────────────────────────────────

    /** Reads plugin.yml from the loader, creates its main class, gives it plugins/<name>/ and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((cmd, info) -> commands.put(cmd.toString().toLowerCase(), new PluginCommand(cmd.toString(),
                    info instanceof Map<?, ?> m && m.get("usage") != null ? m.get("usage").toString() : "/" + cmd)));
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] " + r.getMessage() + (r.getThrown() != null ? " " + r.getThrown() : ""));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, new File(folder, "plugins/" + name), logger, commands);
        print("[server] Enabling " + name + " " + yml.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Lets async tasks finish, disables the plug-in and lets its last tasks finish. */
    public void stop() {
        scheduler.awaitAsync();
        if (plugin != null) plugin.onDisable();
        scheduler.awaitAsync();
        print("[server] Stopped");
    }

    // ── Lines ─────────────────────────────────────────────────────────────────

    /** Acts on one line; false once it says stop. A line it can't read is reported, not thrown. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        print("> " + line.trim());
        try {
            return act(line, w);
        } catch (RuntimeException e) {
            print("[?] Cannot do that: " + e);
            return true;
        }
    }

    private boolean act(String line, String[] w) {
        switch (w[0]) {
            case "stop" -> { return false; }
            case "join" -> join(w);
            case "quit" -> { StandInPlayer p = onlinePlayer(w[1]); if (p != null) quit(p); }
            case "wait" -> waitTicks(Math.round(Double.parseDouble(w[1]) * 20));
            case "console" -> command(console, line.trim().substring(w[0].length()).trim());
            default -> {
                StandInPlayer p = onlinePlayer(w[0]);
                if (p == null || w.length < 2) return true;
                String rest = w.length > 2 ? w[2] : "";
                if (w[1].startsWith("/")) command(p, line.trim().substring(w[0].length()).trim());
                else if (w[1].equals("tab")) tab(p, rest);
                else if (w[1].equals("click")) click(p, Integer.parseInt(rest.trim()));
                else if (w[1].equals("close")) p.closeInventory();
                else if (w[1].equals("chat")) chat(p, rest);
                else if (w[1].equals("give")) p.give(new ItemStack(Material.valueOf(rest.trim().toUpperCase())));
                else print("[?] Unknown action: " + w[1]);
            }
        }
        return true;
    }

    /** One server tick: due sync tasks run on this thread. */
    public void tick() {
        scheduler.tick();
    }

    /** Keeps ticking, 20 ticks a second, then waits for the async tasks. */
    public void waitTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            tick();
        }
        scheduler.awaitAsync();
    }

    private void join(String[] w) {
        StandInPlayer p = (StandInPlayer) getOfflinePlayer(w[1]);
        if (p.isOnline()) return;
        String reason = nameBans.getReason(p.getName());
        if (reason == null) reason = profileBans.getReason(p.getUniqueId().toString());
        // Unlike Bukkit, where the result a listener leaves on PlayerLoginEvent decides the login,
        // here the ban check alone decides, and the login events are only there for listeners to
        // observe.
        if (reason != null) {
            pluginManager.callEvent(new PlayerLoginEvent(p, PlayerLoginEvent.Result.KICK_BANNED));
            print("[refused " + p.getName() + "] You are banned from this server. Reason: " + reason);
            return;
        }
        pluginManager.callEvent(new PlayerLoginEvent(p, PlayerLoginEvent.Result.ALLOWED));
        synchronized (known) {
            if (known.putIfAbsent(p.getName().toLowerCase(), p) == null) {
                players.set("known", known.values().stream().map(StandInPlayer::getName).toList());
                try { players.save(playersFile); } catch (Exception e) { error("Cannot save players", e); }
            }
        }
        p.login(w.length > 2 ? new HashSet<>(Arrays.asList(w[2].split("\\s+"))) : new HashSet<>());
        online.add(p);
        // The join line is fixed and printed before PlayerJoinEvent, unlike Bukkit, whose
        // listeners can change or remove the join message.
        print("[join] " + p.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    void quit(StandInPlayer p) {
        p.logout();
        online.remove(p);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        // As with joining, the quit line is fixed, so a quit message that listeners set on
        // PlayerQuitEvent is not shown.
        print("[quit] " + p.getName() + " left the game");
    }

    private void command(CommandSender sender, String text) {
        String[] parts = text.substring(1).trim().split("\\s+");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(cmd.getUsage().replace("<command>", parts[0]));
            }
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            error("Unhandled exception executing /" + parts[0], t);
        }
    }

    /** Completes the last argument; a command alone completes an empty first argument. */
    private void tab(StandInPlayer p, String text) {
        String[] parts = text.trim().substring(1).split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[]{""};
        List<String> result = cmd == null ? List.of() : cmd.tabComplete(p, parts[0], args);
        print("[tab " + p.getName() + "] " + String.join(", ", result));
    }

    /** An uncancelled click on an item takes it out of the menu. */
    private void click(StandInPlayer p, int slot) {
        InventoryView view = p.openMenu();
        if (view == null) {
            print("[?] " + p.getName() + " has no menu open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, p, slot);
        pluginManager.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null) {
            event.getClickedInventory().setItem(event.getSlot(), null);
            print("[take " + p.getName() + "] " + slot + " " + item.getType());
        }
    }

    /** The chat event runs off the main thread, as on a real server; uncancelled, everyone sees the line. */
    private void chat(StandInPlayer p, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
        CompletableFuture.runAsync(() -> pluginManager.callEvent(event)).join();
        // The printed line uses the original text and ignores the event's format and any message
        // or recipients changed by listeners, all of which Bukkit would use.
        if (!event.isCancelled()) print("<" + p.getName() + "> " + text);
    }

    // ── Output ────────────────────────────────────────────────────────────────

    void print(String line) {
        synchronized (out) {
            out.accept(ChatColor.stripColor(line));
        }
    }

    void printMenu(StandInPlayer p, Inventory inv) {
        StringBuilder sb = new StringBuilder("[menu " + p.getName() + "] " + inv.getTitle() + " (" + inv.getSize() + ")");
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            sb.append("\n  ").append(slot).append(' ').append(item.getType());
            if (meta != null && meta.hasDisplayName()) sb.append(' ').append(meta.getDisplayName());
            if (meta != null) for (String l : meta.getLore()) sb.append(" | ").append(l);
        }
        print(sb.toString());
    }

    private void error(String what, Throwable t) {
        print("[SEVERE] " + what + ": " + t);
        t.printStackTrace();
    }

    // ── Server ────────────────────────────────────────────────────────────────

    private String profileKey(String target) {
        try {
            return UUID.fromString(target).toString();
        } catch (IllegalArgumentException notUuid) {
            synchronized (known) {
                StandInPlayer p = known.get(target.toLowerCase());
                return p == null ? null : p.getUniqueId().toString();
            }
        }
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer p = (StandInPlayer) getPlayerExact(name);
        if (p == null) print("[?] " + name + " is not online");
        return p;
    }

    @Override public BanList getBanList(BanList.Type type) { return type == BanList.Type.NAME ? nameBans : profileBans; }

    /**
     * Prints one line instead of sending the message to the online players as Bukkit does.
     */
    @Override public void broadcastMessage(String message) { print("[broadcast] " + message); }

    /**
     * A copy taken at the time of the call, unlike Bukkit, whose collection is a view that
     * reflects later joins and quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online); }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override public PluginManager getPluginManager() { return pluginManager; }

    /**
     * Never looks a name up remotely, as Bukkit may in online mode; an unknown name gets a new
     * player on each call, not kept among the known ones and with the offline-mode UUID.
     */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        synchronized (known) {
            return known.getOrDefault(name.toLowerCase(), new StandInPlayer(this, name, false));
        }
    }

    @Override public Player getPlayer(UUID uuid) {
        return online.stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * A fixed string whichever plug-in runs, where a real server reports its own build.
     */
    @Override public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    // ── Console ───────────────────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin.jar <plugin.jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out::println);
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // end of input stops the server like "stop"
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) running = server.handle(line);
            server.tick();
        }
        server.stop();
        System.exit(0);
    }
}
