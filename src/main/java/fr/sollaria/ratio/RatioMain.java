/*
 * Tracks player-versus-player kills and deaths for a server plugin and keeps them in ratios.yml in
 * the plugin's data folder. Damage handlers record which player dealt a lethal blow; the death
 * handler then adds a death to the victim and a kill to the killer in the in-memory account map.
 * That map is written into the YAML tree by saveLoadedAccounts, and the tree reaches disk only in
 * clearLoadedAccounts, which runs on reload, force-save and disable. The /ratio command shows one
 * account, a ten-entry top list, or admin actions built on the same load/save methods.
 */
package fr.sollaria.ratio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class RatioMain extends JavaPlugin implements Listener {

	/**
	 * Accounts keyed by player UUID; each online player gets one on load or join.
	 */
	private Map<UUID, RatioAccount> loadedAccounts;
	/**
	 * Maps a victim's UUID to the player whose last hit was lethal. An entry survives until a
	 * later hit replaces it or a damage handler removes it.
	 */
	private Map<UUID, UUID> lastDamage;

	private FileConfiguration ratios;
	private File ratiosFile;
	/**
	 * Placeholder template; "&n" separates chat lines and the other "&" codes become colours in
	 * send.
	 */
	private String ratioMessage = "&6====== &c{player}'s ratio &6======&n&6Kills : &b{kills}&n&6Deaths : &b{deaths}&n&6Ratio : &b{ratio}&n&6==========================";
	private List<String> allowedWorlds;
	private boolean storeOnlyPvPDeaths = true;
	private boolean showMessageOnDeath = true;
	
	@Override
	public void onEnable() {
		if (!getDataFolder().exists())
			getDataFolder().mkdirs();

		loadedAccounts = new HashMap<>();
		lastDamage = new HashMap<>();
		allowedWorlds = new ArrayList<>();
		// "*" admits deaths in every world; onDeath checks for it.
		allowedWorlds.add("*");

		// Must run after the maps exist, because loading accounts first saves and clears
		// loadedAccounts.
		loadConfig();

		getServer().getPluginManager().registerEvents(this, this);
	}

	@Override
	public void onDisable() {
		clearLoadedAccounts();
	}

	/**
	 * Each option is read from config.yml if present, otherwise the current field value is written
	 * as the default; saveConfig then persists any defaults added.
	 */
	public void loadConfig() {
		reloadConfig();

		ratiosFile = new File(getDataFolder(), "ratios.yml");
		ratios = YamlConfiguration.loadConfiguration(ratiosFile);

		loadRatiosAccounts();

		if (!getConfig().contains("ratioMessage")) {
			getConfig().set("ratioMessage", ratioMessage);
		} else
			ratioMessage = getConfig().getString("ratioMessage");
		
		if (!getConfig().contains("allowedWorlds"))
        	getConfig().set("allowedWorlds", allowedWorlds);
        else
        	allowedWorlds = getConfig().getStringList("allowedWorlds");
		
		if (!getConfig().contains("storeOnlyPvPDeaths"))
        	getConfig().set("storeOnlyPvPDeaths", storeOnlyPvPDeaths);
        else
        	storeOnlyPvPDeaths = getConfig().getBoolean("storeOnlyPvPDeaths");
		
		if (!getConfig().contains("showMessageOnDeath"))
        	getConfig().set("showMessageOnDeath", showMessageOnDeath);
        else
        	showMessageOnDeath = getConfig().getBoolean("showMessageOnDeath");
		
		saveConfig();
	}

	public void loadRatiosAccounts() {
		// Writes the current accounts back before replacing them, so reload and force-save keep
		// in-memory counts that the file does not hold yet.
		clearLoadedAccounts();

		for (String key : ratios.getKeys(false)) {
			UUID uniqueId = UUID.fromString(key);
			int deaths = ratios.getInt(key + ".deaths");
			int kills = ratios.getInt(key + ".kills");

			loadedAccounts.put(uniqueId, new RatioAccount(uniqueId, kills, deaths));
		}

		// Players online get a zeroed account when ratios.yml held none for
		// them, the same as onJoin does for later joins.
		for (Player p : getServer().getOnlinePlayers()) {
			if (!loadedAccounts.containsKey(p.getUniqueId()))
				loadedAccounts.put(p.getUniqueId(), new RatioAccount(p.getUniqueId(), 0, 0));
		}
	}

	public void clearLoadedAccounts() {
		// Accounts are written into the YAML tree first, then the tree is saved. If saving fails,
		// the map is kept, so nothing is dropped.
		saveLoadedAccounts();

		try {
			ratios.save(ratiosFile);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		loadedAccounts.clear();
	}

	public void saveLoadedAccounts() {
		for (RatioAccount account : loadedAccounts.values())
			saveLoadedAccount(account);
	}

	public void saveLoadedAccount(RatioAccount account) {
		String key = account.getUniqueId().toString();

		// A key holding a plain value is removed and replaced by a section before store writes its
		// children.
		if (!ratios.isConfigurationSection(key)) {
			if (ratios.contains(key))
				ratios.set(key, null);

			ratios.createSection(key);
		}

		account.store(ratios, key);
	}

	public void send(CommandSender to, String playerName, UUID player) {
		RatioAccount account = loadedAccounts.get(player);

		if (account != null) {
			String message = ratioMessage.replace("{player}", playerName);
			message = message.replace("{kills}", "" + account.getKills());
			message = message.replace("{deaths}", "" + account.getDeaths());
			message = message.replace("{ratio}", "" + account.getRatio());

			// Splitting comes before colour translation, so "&n" acts as a line break rather than
			// a format code.
			for (String part : message.split("&n"))
				to.sendMessage(ChatColor.translateAlternateColorCodes('&', part));

			return;
		}

		to.sendMessage(ChatColor.RED + "Internal error : this player has no loaded account !");
	}

	/**
	 * Always returns true, so the server never prints the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		Player thePlayer = null;

		if (args.length == 0) {
			if (sender instanceof Player)
				thePlayer = (Player) sender;
			else
				sendHelp(sender);
		} else {
			if (args[0].equalsIgnoreCase("reset")) {
				if (!sender.hasPermission("ratiopvp.admin"))
					sendNoPermission(sender);
				else {
					// Keys stay, and every account is zeroed. store then deletes these entries
					// from the YAML tree; the file changes on the next clearLoadedAccounts.
					loadedAccounts.replaceAll((uniqueId, account) -> new RatioAccount(uniqueId, 0, 0));
					saveLoadedAccounts();
					sender.sendMessage(ChatColor.GREEN + "All ratios have been reseted !");
				}
			} else if (args[0].equalsIgnoreCase("force-save")) {
				if (!sender.hasPermission("ratiopvp.admin"))
					sendNoPermission(sender);
				else {
					// Saving happens inside loadRatiosAccounts, which writes and then re-reads
					// ratios.yml.
					loadRatiosAccounts();
					sender.sendMessage(ChatColor.GREEN + "All ratios have been saved !");
				}
			} else if (args[0].equalsIgnoreCase("reload")) {
				if (!sender.hasPermission("ratiopvp.admin"))
					sendNoPermission(sender);
				else {
					loadConfig();
					sender.sendMessage(ChatColor.GREEN + "Configuration reloaded !");
				}
			} else if (args[0].equalsIgnoreCase("top")) {
				List<RatioAccount> top = getTop();
				for (int i = 0; i < top.size(); i++) {
					RatioAccount account = top.get(i);
					String message = "&6" + (i + 1) + " : " + account.getName() + " (&c" + account.getRatio() + "&6)";
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
				}
			} else if (args[0].equalsIgnoreCase("help")) {
				sendHelp(sender);
			} else {
				// Any other argument is looked up as the name of an online player.
				thePlayer = getServer().getPlayer(args[0]);

				if (thePlayer == null)
					sender.sendMessage(ChatColor.RED + "Unable to find player '" + args[0] + "' !");
			} 
		}

		if (thePlayer != null) {
			send(sender, thePlayer.getName(), thePlayer.getUniqueId());
		}

		return true;
	}

	public void sendNoPermission(CommandSender sender) {
		sender.sendMessage(ChatColor.RED + "You don't have enough permission to use this command !");
	}

	public void sendHelp(CommandSender sender) {
		sender.sendMessage(ChatColor.GOLD + "=== Ratio-PvP (by Arno Lemarc) ===");
		sender.sendMessage(ChatColor.RED + "> " + ChatColor.GOLD + "/ratio <player>");
		sender.sendMessage(ChatColor.RED + "> " + ChatColor.GOLD + "/ratio top : have a look to the best ratios");
		
		if (sender.hasPermission("ratiopvp.admin")) {
			sender.sendMessage(ChatColor.RED + "> " + ChatColor.GOLD + "/ratio reset (reset all)");
			sender.sendMessage(ChatColor.RED + "> " + ChatColor.GOLD + "/ratio force-save (save the ratios)");
			sender.sendMessage(ChatColor.RED + "> " + ChatColor.GOLD + "/ratio reload (reload ratios and config)");
		}
	}

	/**
	 * Bukkit runs NORMAL handlers before HIGHEST ones. The EntityDamageEvent handler below
	 * therefore clears a projectile victim's entry, which has a cause other than ENTITY_ATTACK,
	 * before this one records a lethal shot.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onDamage(EntityDamageByEntityEvent e) {
		Player player = null;
		Player killer = null;

		if (e.getEntity() instanceof Player) {
			player = (Player) e.getEntity();
		}

		if (e.getDamager() instanceof Player)
			killer = (Player) e.getDamager();
		else if (e.getDamager() instanceof Projectile) {
			Projectile p = (Projectile) e.getDamager();

			if (p.getShooter() instanceof Player)
				killer = (Player) p.getShooter();
		}

		if (player != null && killer != null) {
			double health = ((Damageable) player).getHealth();

			// Only remember the damager when this hit is lethal
			if (health - e.getDamage() <= 0)
				lastDamage.put(player.getUniqueId(), killer.getUniqueId());
		} else if (player != null && lastDamage.containsKey(player.getUniqueId())) {
			// A lethal hit from a non-player then counts as no PvP kill.
			lastDamage.remove(player.getUniqueId());
		}
	}

	@EventHandler
	public void onDamage(EntityDamageEvent e) {
		// Damage from anything other than a direct melee attack forgets the recorded killer.
		if (e.getCause() != DamageCause.ENTITY_ATTACK && e.getEntity() instanceof Player) {
			Player p = (Player) e.getEntity();

			if (lastDamage.containsKey(p.getUniqueId()))
				lastDamage.remove(p.getUniqueId());
		}
	}

	@EventHandler
	public void onDeath(PlayerDeathEvent e) {
		// Deaths in worlds outside the list are ignored unless the list holds "*".
		if (!allowedWorlds.contains(e.getEntity().getWorld().getName()) && !allowedWorlds.contains("*"))
			return;
		
		UUID killer = lastDamage.get(e.getEntity().getUniqueId());

		// With storeOnlyPvPDeaths off, deaths with no recorded killer also count.
		if (killer != null || !storeOnlyPvPDeaths) {
			RatioAccount account = loadedAccounts.get(e.getEntity().getUniqueId());

			if (account != null)
				account.setDeaths(account.getDeaths() + 1);
			
			if (showMessageOnDeath)
				send(e.getEntity(), e.getEntity().getName(), e.getEntity().getUniqueId());
		}
		
		// The kill counts only when the killer has a loaded account.
		if (killer != null) {
			RatioAccount account = loadedAccounts.get(killer);

			if (account != null)
				account.setKills(account.getKills() + 1);
		}
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		if (!loadedAccounts.containsKey(e.getPlayer().getUniqueId()))
			loadedAccounts.put(e.getPlayer().getUniqueId(), new RatioAccount(e.getPlayer().getUniqueId(), 0, 0));
	}

	public List<RatioAccount> getTop() {
		List<RatioAccount> top = new ArrayList<RatioAccount>();

		for (RatioAccount account : loadedAccounts.values()) {
			// An empty list takes the first account at index 0.
			int place = (top.size() == 0 ? 0 : -1);

			// Scans all ten slots and keeps the first index whose ratio is below the account's, so
			// the account is inserted at that index in the descending list.
			for (int i = 0; i < 10; i++) {
				if (i < top.size()) {
					RatioAccount topMember = top.get(i);

					if (place == -1 && topMember.getRatio() < account.getRatio())
						place = i;
				}
			}

			// Example: ratios [3.0, 2.0] with a new 2.5 give place 1 and the list [3.0, 2.5, 2.0].
			// An 11th entry is cut off the end, and equal ratios go after existing ones.
			if (place != -1) {
				top.add(place, account);

				if (top.size() == 11)
					top.remove(10);
			} else {
				// Lower than every listed ratio: appended only while fewer than ten are held.
				if (top.size() < 10)
					top.add(account);
			}
		}
		
		return top;
	}
	
	@Data
	@AllArgsConstructor
	public class RatioAccount {
		private UUID uniqueId;
		private int kills;
		private int deaths;

		public double getRatio() {
			// With no deaths the ratio is the kill count: 5 kills and 0 deaths give 5.0, and 5
			// kills and 2 deaths give 2.5.
			if (deaths == 0)
				return kills;
			else
				return (double) kills / deaths;
		}
		
		public String getName() {
			return getServer().getOfflinePlayer(uniqueId).getName();
		}

		public void store(ConfigurationSection s, String path) {
			// All-zero accounts are removed from the YAML tree instead of being written as zeros.
			if (kills == 0 && deaths == 0)
				s.set(path, null);
			else {
				s.set(path + ".kills", kills);
				s.set(path + ".deaths", deaths);
			}
		}
	}
}
