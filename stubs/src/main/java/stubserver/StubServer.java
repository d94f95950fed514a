// Stand-in Paper server (stubs/): worlds, players, plug-ins, events, scheduler and console commands.
package stubserver;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.*;
import java.util.stream.Stream;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.*;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class StubServer implements Server, PluginManager {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    final Path root;
    final PrintStream out;
    private final Logger logger = logger(null);
    private final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, StubPlayer> online = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Cmd> commands = new HashMap<>();
    private final Map<String, String> permDefaults = new HashMap<>();
    private final List<Reg> handlers = new ArrayList<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final Console console = new Console();
    private volatile long tick;
    private volatile boolean running = true;

    private record Cmd(PluginCommand command, JavaPlugin plugin, String permission, String usage) {}

    private record Reg(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {}

    public StubServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        for (String w : List.of("world", "world_nether", "world_the_end")) worlds.put(w, new StubWorld(root, w));
        Bukkit.setServer(this);
    }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    static String plain(String legacy) { return legacy == null ? "null" : plain(LEGACY.deserialize(legacy)); }
    private static String f2(double d) { return String.format(Locale.ROOT, "%.2f", d); }
    private static String lower(Object o) { return String.valueOf(o).toLowerCase(Locale.ROOT); }

    /** Server log line: "[LEVEL] message", then the stack trace if any. */
    public void log(Level level, String message, Throwable t) {
        synchronized (out) {
            out.println("[" + level.getName() + "] " + message);
            if (t != null) t.printStackTrace(out);
        }
    }

    private void info(String message) { log(Level.INFO, message, null); }

    private Logger logger(String plugin) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String msg = new SimpleFormatter().formatMessage(r);
                if (isLoggable(r)) log(r.getLevel(), plugin == null ? msg : "[" + plugin + "] " + msg, r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String line) { return dispatch(sender, line); }

    @Override public OfflinePlayer[] getOfflinePlayers() {
        return profiles.values().stream().filter(p -> p.played || p.online != null).map(Profile::current).toArray(OfflinePlayer[]::new);
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Profile p = profile(name);
        // An unknown name gets the offline-mode UUID derived from the name, with no profile
        // lookup, whereas Paper in online mode may look the name up.
        return p != null ? p.current() : new Profile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Profile p = profiles.get(id);
        return p != null ? p.current() : new Profile(id, null);
    }

    @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, was " + size);
        return new StubInventory(holder, size, title);
    }

    private Profile profile(String name) {
        for (Profile p : profiles.values()) if (name.equalsIgnoreCase(p.name)) return p;
        return null;
    }

    // Accessors for tests.
    public Player player(String name) { return online.get(lower(name)); }
    public World world(String name) { return worlds.get(name); }
    /** Particles the player got, as "PARTICLE x y z count" (a live list: clear it to reset). */
    public List<String> particles(Player player) { return ((StubPlayer) player).particles; }
    public Vehicle spawnVehicle(Location location) { return new StubEntity.StubVehicle(this, location); }
    public Map<String, PlaceholderExpansion> expansions() { return expansions; }
    public long currentTick() { return tick; }
    public boolean isRunning() { return running; }

    public World createWorld(String name) {
        StubWorld w = worlds.get(name);
        if (w == null) {
            worlds.put(name, w = new StubWorld(root, name));
            callEvent(new WorldLoadEvent(w));
        }
        return w;
    }

    public Plugin loadPlugin(Path jarOrClassesDir) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.toUri().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + jarOrClassesDir);
        URLConnection c = yml.openConnection();
        c.setUseCaches(false);
        Map<?, ?> desc;
        try (InputStream in = c.getInputStream()) {
            desc = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = String.valueOf(desc.get("name")), main = String.valueOf(desc.get("main"));
        PluginDescriptionFile d = new PluginDescriptionFile(name, String.valueOf(desc.get("version")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, d, root.resolve("plugins").resolve(name).toFile(), loader, logger(name));
        if (desc.get("commands") instanceof Map<?, ?> cmds) cmds.forEach((k, v) -> {
            Map<?, ?> m = v instanceof Map<?, ?> mm ? mm : Map.of();
            Cmd cmd = new Cmd(new PluginCommand(String.valueOf(k), plugin), plugin, str(m.get("permission")), str(m.get("usage")));
            // When two plug-ins claim a label or alias, the first one loaded keeps it; there is no
            // plugin:command fallback form such as Paper registers.
            commands.putIfAbsent(lower(k), cmd);
            Object al = m.get("aliases");
            for (Object a : al instanceof List<?> l ? l : al == null ? List.of() : List.of(al)) commands.putIfAbsent(lower(a), cmd);
        });
        if (desc.get("permissions") instanceof Map<?, ?> perms) perms.forEach((k, v) -> {
            Object def = v instanceof Map<?, ?> m ? m.get("default") : null;
            permDefaults.put(lower(k), def == null ? "op" : lower(def));
        });
        plugins.add(plugin);
        info("Loading " + name + " v" + d.getVersion());
        plugin.onLoad();
        return plugin;
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    public void enablePlugins() {
        for (JavaPlugin p : List.copyOf(plugins)) {
            if (p.isEnabled()) continue;
            info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
                disablePlugin(p);
            }
        }
    }

    public void loadPlugins() {
        try (Stream<Path> s = Files.list(root.resolve("plugins"))) {
            // Plug-ins load in file-name order, because depend, softdepend and loadbefore in
            // plugin.yml are never read, unlike Paper, which orders loading by them.
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    loadPlugin(jar);
                } catch (Exception | LinkageError ex) {
                    log(Level.SEVERE, "Could not load " + jar.getFileName(), ex);
                }
            }
        } catch (IOException noPluginsFolder) {
            // nothing to load
        }
        enablePlugins();
    }

    /** For JavaPlugin.getCommand: the plug-in's own command by name or alias, else null. */
    public PluginCommand pluginCommand(JavaPlugin plugin, String name) {
        Cmd c = commands.get(lower(name));
        return c != null && c.plugin == plugin ? c.command : null;
    }

    @Override public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        // PlaceholderAPI is reported enabled even when no plug-in by that name is loaded; Paper
        // reports false for any plug-in that is not loaded.
        return "PlaceholderAPI".equals(name) || p != null && p.isEnabled();
    }

    @Override public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        unregisterAll(p);
        scheduler.cancelTasks(p);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected @EventHandler method is
        // skipped, whereas Bukkit also registers declared non-public ones; nor is the plug-in
        // checked to be enabled, which Bukkit requires.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            synchronized (handlers) {
                handlers.add(new Reg(plugin, listener, m, m.getParameterTypes()[0], info));
            }
        }
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    @Override public void callEvent(Event event) {
        List<Reg> list;
        synchronized (handlers) {
            // An event reaches only handlers declared for its exact class, whereas Bukkit also
            // passes it to handlers of a superclass whose handler list it shares.
            list = handlers.stream().filter(h -> h.type == event.getClass())
                    .sorted(Comparator.comparing((Reg h) -> h.info.priority())).toList();
        }
        for (Reg h : list) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException ex) {
                log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), ex instanceof InvocationTargetException i ? i.getCause() : ex);
            }
        }
    }

    /** Attachment value, else the plugin.yml default (op, true, false, not op), else op only. */
    boolean hasPermission(StubPlayer p, String node) {
        // Child permissions declared in plugin.yml are not followed, unlike Bukkit, which grants
        // the children along with their parent.
        String n = lower(node);
        Boolean value = null;
        for (PermissionAttachment a : p.attachments) value = a.getPermissions().getOrDefault(n, value);
        if (value != null) return value;
        String def = permDefaults.get(n);
        if ("true".equals(def) || "false".equals(def)) return "true".equals(def);
        return def != null && def.replaceAll("[^a-z]", "").equals("notop") ? !p.isOp() : p.isOp();
    }

    /** One tick: borders move, online players' PLAY_ONE_MINUTE +1, due tasks run. */
    public void tick() {
        tick++;
        for (StubWorld w : worlds.values()) w.border.tick();
        // Only PLAY_ONE_MINUTE is counted each tick; Paper also advances the other time
        // statistics.
        for (StubPlayer p : online.values()) p.profile.stats.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
        scheduler.tick(tick);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public void stop() {
        if (!running) return;
        info("Stopping server");
        // Online players are not disconnected, unlike Paper, which disconnects every player while
        // stopping.
        for (JavaPlugin p : plugins.reversed()) disablePlugin(p);
        for (StubWorld w : worlds.values()) {
            try {
                w.save();
            } catch (IOException ex) {
                log(Level.WARNING, "Could not save world " + w.getName(), ex);
            }
        }
        running = false;
        info("Server stopped");
    }

    /** Runs one console line on the calling thread. */
    public void console(String line) { dispatch(console, line); }

    private StubPlayer need(String name) {
        StubPlayer p = online.get(lower(name));
        if (p == null) throw new IllegalArgumentException("Player not online: " + name);
        return p;
    }

    private static String rest(String line, int words) { return line.split(" ", words + 1)[words]; }

    private boolean dispatch(CommandSender sender, String line) {
        line = line.stripLeading().replaceAll("[\r\n]+$", "");
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isBlank()) return false;
        String[] w = line.split(" "), a = Arrays.copyOfRange(w, 1, w.length);
        String label = lower(w[0]);
        Cmd cmd = commands.get(label);
        if (cmd != null) return runPluginCommand(sender, cmd, w[0], a, line);
        try {
            switch (label) {
                case "join" -> join(a[0]);
                case "quit" -> quit(need(a[0]));
                case "move" -> move(need(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "tp" -> {
                    StubPlayer p = need(a[0]);
                    Location l = p.getLocation();
                    p.teleport(new Location(l.getWorld(), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), l.getYaw(), l.getPitch()));
                }
                case "gamemode" -> {
                    GameMode mode = GameMode.valueOf(a[0].toUpperCase(Locale.ROOT));
                    need(a[1]).setGameMode(mode);
                    sender.sendMessage("Set " + a[1] + "'s game mode to " + mode);
                }
                case "op" -> {
                    OfflinePlayer p = getOfflinePlayer(a[0]);
                    (p instanceof StubPlayer sp ? sp.profile : profiles.computeIfAbsent(p.getUniqueId(), id -> (Profile) p)).op = true;
                    sender.sendMessage("Made " + a[0] + " a server operator");
                }
                case "sudo" -> dispatch(need(a[0]), rest(line, 2));
                case "tab" -> tab(sender, rest(line, 1));
                case "click" -> click(sender, need(a[0]), Integer.parseInt(a[1]));
                case "papi" -> {
                    if (!a[0].equals("parse")) throw new IllegalArgumentException("usage: papi parse <player> <text>");
                    sender.sendMessage(PlaceholderAPI.setPlaceholders(getOfflinePlayer(a[1]), rest(line, 3)));
                }
                case "createworld" -> {
                    boolean existed = worlds.containsKey(a[0]);
                    createWorld(a[0]);
                    sender.sendMessage(existed ? "World " + a[0] + " already exists" : "Created world " + a[0]);
                }
                case "worldborder" -> {
                    StubWorld world = worlds.get(a[0]);
                    if (world == null) throw new IllegalArgumentException("No world " + a[0]);
                    StubWorld.Border b = world.border;
                    sender.sendMessage(a[0] + " border: center " + f2(b.centerX) + ", " + f2(b.centerZ) + " size " + f2(b.size)
                            + (b.ticksLeft > 0 ? " -> " + f2(b.target) + " in " + b.ticksLeft + " ticks" : ""));
                }
                case "say" -> {
                    String msg = "[Server] " + rest(line, 1);
                    for (StubPlayer p : List.copyOf(online.values())) p.sendMessage(msg);
                    console.sendMessage(msg);
                }
                case "stop" -> stop();
                default -> {
                    sender.sendMessage("Unknown command");
                    return false;
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            sender.sendMessage("Missing arguments: " + line);
        } catch (RuntimeException ex) {
            sender.sendMessage("Error: " + ex.getMessage());
        }
        return true;
    }

    private boolean runPluginCommand(CommandSender sender, Cmd cmd, String label, String[] args, String line) {
        CommandExecutor ex = cmd.command.getExecutor();
        if (!cmd.plugin.isEnabled() || ex == null) sender.sendMessage("Command " + label + " is not available");
        else if (cmd.permission != null && !sender.hasPermission(cmd.permission))
            sender.sendMessage("You do not have permission to use this command.");
        else {
            try {
                if (!ex.onCommand(sender, cmd.command, label, args) && cmd.usage != null) sender.sendMessage(cmd.usage.replace("<command>", label));
            } catch (Throwable t) {
                log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + cmd.plugin.getName(), t);
                sender.sendMessage("An internal error occurred while running this command");
            }
        }
        return true;
    }

    private void tab(CommandSender sender, String line) {
        String[] w = line.split(" ", -1), args = Arrays.copyOfRange(w, 1, w.length);
        Cmd cmd = commands.get(lower(w[0]));
        List<String> result = null;
        if (cmd != null && cmd.command.getTabCompleter() != null) {
            try {
                result = cmd.command.getTabCompleter().onTabComplete(sender, cmd.command, w[0], args);
            } catch (Throwable t) {
                log(Level.SEVERE, "Unhandled exception tab-completing '" + line + "' in " + cmd.plugin.getName(), t);
                result = List.of();
            }
        }
        if (result == null) {
            String last = args.length == 0 ? "" : lower(args[args.length - 1]);
            result = online.values().stream().map(StubPlayer::getName).filter(n -> lower(n).startsWith(last)).toList();
        }
        sender.sendMessage("completions: " + String.join(", ", result));
    }

    private void join(String name) {
        if (online.containsKey(lower(name))) throw new IllegalArgumentException(name + " is already online");
        Profile pr = profile(name);
        if (pr == null) profiles.put((pr = (Profile) getOfflinePlayer(name)).id, pr);
        StubPlayer p = new StubPlayer(this, pr, pr.last != null ? pr.last : new Location(worlds.get("world"), 0.5, 65, 0.5));
        pr.online = p;
        online.put(lower(pr.name), p);
        info(pr.name + " joined the game");
        // Only PlayerJoinEvent is fired; the login events Paper raises before it,
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent, are not.
        callEvent(new PlayerJoinEvent(p));
        pr.played = true;
    }

    private void quit(StubPlayer p) {
        callEvent(new PlayerQuitEvent(p));
        p.leaveVehicle();
        p.eject();
        p.open = null;
        p.profile.last = p.getLocation();
        p.profile.online = null;
        p.valid = false;
        online.remove(lower(p.getName()));
        info(p.getName() + " left the game");
    }

    private void move(StubPlayer p, double x, double z) {
        Location from = p.getLocation();
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, new Location(from.getWorld(), x, from.getY(), z, from.getYaw(), from.getPitch()));
        callEvent(e);
        if (!e.isCancelled() && e.getTo() != null) p.location = e.getTo().clone();
    }

    private void click(CommandSender sender, StubPlayer p, int slot) {
        InventoryView view = p.open;
        if (view == null) {
            sender.sendMessage("no open inventory");
            return;
        }
        InventoryClickEvent e = new InventoryClickEvent(view, slot);
        callEvent(e);
        sender.sendMessage(e.isCancelled() ? "click cancelled" : "click allowed");
        Inventory top = view.getTopInventory();
        if (!e.isCancelled() && slot >= 0 && slot < top.getSize()) top.setItem(slot, null);
    }

    private final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        /**
         * Ignored here; Bukkit's console throws UnsupportedOperationException when its operator
         * status is changed.
         */
        @Override public void setOp(boolean op) {}
        /**
         * True for every node, even one whose plugin.yml default is false, which Bukkit denies to
         * the console just as it does to operators.
         */
        @Override public boolean hasPermission(String name) { return true; }
        /**
         * The attachment is not kept, so it grants nothing; Bukkit applies it to the console's
         * permissions.
         */
        @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return new PermissionAttachment(plugin, this); }
        @Override public void sendMessage(String message) { out.println(plain(message)); }
        @Override public void sendMessage(Component message) { out.println(plain(message)); }
        @Override public void sendActionBar(Component message) { out.println(plain(message)); }
        @Override public void showTitle(Title title) { out.println(plain(title.title()) + " / " + plain(title.subtitle())); }
    }
}
