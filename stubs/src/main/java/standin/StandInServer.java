// Stand-in for a Minecraft server: loads the plug-in that plugin.yml names and plays console lines to it.
package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.AbstractMap.SimpleEntry;
import java.util.Map.Entry;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
	private final PrintStream out;
	private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
	private final Map<UUID, String> names = new HashMap<>();
	private final List<Entry<Method, Listener>> handlers = new ArrayList<>();
	private final Map<String, Object> commands;
	private final JavaPlugin plugin;

	/** Loads the plug-in with its data folder in plugins/ under serverFolder, and enables it. */
	@SuppressWarnings("unchecked")
	public StandInServer(File serverFolder, PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		commands = (Map<String, Object>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(serverFolder, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.run(line);
			} catch (RuntimeException e) {
				System.out.println("Error: " + e);
			}
		}
		server.stop();
	}

	public void stop() {
		plugin.onDisable();
	}

	public void run(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("join")) {
			StandInPlayer player = new StandInPlayer(words[1], words.length > 2 ? words[2] : "world");
			online.put(words[1].toLowerCase(), player);
			names.put(player.getUniqueId(), words[1]);
			callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("hit"))
			damage(new EntityDamageByEntityEvent(online(words[1]), online(words[2]), DamageCause.ENTITY_ATTACK, Double.parseDouble(words[3])));
		else if (words[0].equals("shoot")) {
			StandInPlayer shooter = online(words[1]);
			Projectile arrow = new Projectile() {
				private final UUID uniqueId = UUID.randomUUID();

				public ProjectileSource getShooter() {
					return shooter;
				}

				public UUID getUniqueId() {
					return uniqueId;
				}

				public World getWorld() {
					return shooter.getWorld();
				}
			};
			damage(new EntityDamageByEntityEvent(arrow, online(words[2]), DamageCause.PROJECTILE, Double.parseDouble(words[3])));
		} else if (words[0].equals("fall"))
			damage(new EntityDamageEvent(online(words[1]), DamageCause.FALL, Double.parseDouble(words[2])));
		else if (words[0].endsWith(":"))
			command(online(words[0].substring(0, words[0].length() - 1)), line.substring(line.indexOf(':') + 1).trim().replaceFirst("^/", ""));
		else
			command(new Sender("console", true), line);
	}

	private StandInPlayer online(String name) {
		return (StandInPlayer) Objects.requireNonNull(getPlayer(name), name + " is not online");
	}

	private void damage(EntityDamageEvent event) {
		StandInPlayer victim = (StandInPlayer) event.getEntity();
		callEvent(event);
		victim.health -= event.getDamage();
		if (victim.health <= 0) {
			callEvent(new PlayerDeathEvent(victim));
			victim.health = 20;
		}
	}

	private void command(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		if (commands.containsKey(words[0].toLowerCase()))
			plugin.onCommand(sender, new Command() {}, words[0], Arrays.copyOfRange(words, 1, words.length));
		else
			sender.sendMessage("Unknown command: " + words[0]);
	}

	private void callEvent(Object event) {
		for (Entry<Method, Listener> handler : handlers) {
			if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getKey().invoke(handler.getValue(), event);
				} catch (ReflectiveOperationException e) {
					// A handler's exception stops the remaining handlers and reaches the caller;
					// Bukkit logs it and goes on.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods count and the plugin argument is ignored; Bukkit also registers
		// non-public handlers.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class))
				handlers.add(new SimpleEntry<>(method, listener));
		}
		handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return online.values();
	}

	public PluginManager getPluginManager() {
		return this;
	}

	/**
	 * Matches the exact name only, ignoring case; Bukkit also matches a name prefix.
	 */
	public Player getPlayer(String name) {
		return online.get(name.toLowerCase());
	}

	public OfflinePlayer getOfflinePlayer(UUID id) {
		return new OfflinePlayer() {
			public String getName() {
				// Knows only names that joined since this server started; Bukkit also knows
				// players from earlier sessions.
				return names.get(id);
			}

			public UUID getUniqueId() {
				return id;
			}
		};
	}

	/** Prints what it receives after its name. */
	@Getter
	@AllArgsConstructor
	private class Sender implements CommandSender {
		private final String name;
		private final boolean op;

		/**
		 * Any permission follows op alone, so non-op players lack even the permissions Bukkit
		 * grants by default.
		 */
		public boolean hasPermission(String permission) {
			return op;
		}

		public void sendMessage(String message) {
			out.println("[" + name + "] " + message);
		}
	}

	@Getter
	private class StandInPlayer extends Sender implements Player {
		private final UUID uniqueId;
		private final World world;
		private double health = 20;

		StandInPlayer(String name, String world) {
			super(name, false);
			this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
			this.world = () -> world;
		}
	}
}
