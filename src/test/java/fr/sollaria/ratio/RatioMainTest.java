/*
 * Drives the plug-in end to end through StandInServer, which loads it into a JUnit temporary
 * folder and plays lines: joins, hits, shots, falls, and commands from the console or a player.
 * The run helper starts a server on first use and returns only what its own lines printed. Setting
 * server to null makes the next run load a fresh instance over the same folder. Tests check both
 * the printed lines and the YAML files left in the plug-in's folder.
 */
package fr.sollaria.ratio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RatioMainTest {
	@TempDir
	File folder;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	StandInServer server;

	/** Starts the server if need be, plays the lines and returns what they print. */
	String run(String... lines) throws Exception {
		if (server == null)
			server = new StandInServer(folder, new PrintStream(out, true, "UTF-8"));
		out.reset();
		for (String line : lines)
			server.run(line);
		return out.toString("UTF-8");
	}

	File file(String name) {
		return new File(folder, "plugins/RatioPvP/" + name);
	}

	void write(String name, String yaml) throws Exception {
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), yaml.getBytes("UTF-8"));
	}

	String id(String name) throws Exception {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes("UTF-8")).toString();
	}

	YamlConfiguration ratios() {
		return YamlConfiguration.loadConfiguration(file("ratios.yml"));
	}

	void assertCounts(String name, int kills, int deaths) throws Exception {
		// The count must end at a line break and the Deaths line must follow it directly, so a
		// count of 1 cannot match 10.
		assertTrue(run("ratio " + name).contains("Kills : §b" + kills + "\n[console] §6Deaths : §b" + deaths + "\n"));
	}

	@Test
	void enableWritesDefaultsAndUsesConfig() throws Exception {
		// An empty run only starts the server, and enabling must leave a default config.yml
		// behind.
		run();
		YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
		assertTrue(config.getString("ratioMessage").startsWith("&6====== &c{player}'s ratio"));
		assertEquals("[*]", config.getStringList("allowedWorlds").toString());
		assertTrue(config.getBoolean("storeOnlyPvPDeaths") && config.getBoolean("showMessageOnDeath"));

		write("config.yml", "ratioMessage: '{player} {kills}/{deaths}'\nallowedWorlds: [arena]\nstoreOnlyPvPDeaths: false\nshowMessageOnDeath: false\n");
		server = null;
		// Alice's fall counts because only-PvP is off. Bob dies outside the allowed arena, so
		// nothing counts for him or his killer. The death message is off, so nothing prints.
		assertEquals("", run("join Alice arena", "join Bob", "fall Alice 20", "hit Alice Bob 20"));
		assertEquals("[console] Alice 0/1\n[console] Bob 0/0\n", run("ratio Alice", "ratio Bob"));
	}

	@Test
	void ratioShowsColouredLines() throws Exception {
		run("join Alice", "join Bob", "join Carol", "hit Alice Bob 20", "hit Bob Alice 20", "hit Bob Alice 20", "hit Carol Bob 20");
		// Alice killed Bob once and Bob killed her twice, so her ratio is 1/2 = 0.5.
		assertEquals("[Alice] §6====== §cAlice's ratio §6======\n[Alice] §6Kills : §b1\n[Alice] §6Deaths : §b2\n"
				+ "[Alice] §6Ratio : §b0.5\n[Alice] §6==========================\n", run("Alice: /ratio"));
		// Carol's 1 kill and 0 deaths must show as 1.0, even when she is looked up by a lower-case
		// name.
		assertTrue(run("ratio carol").contains("[console] §6Ratio : §b1.0\n"));
		assertEquals("[console] §cUnable to find player 'Zed' !\n", run("ratio Zed"));
	}

	@Test
	void helpShowsAdminLinesOnlyWithPermission() throws Exception {
		String help = run("ratio help");
		assertEquals(help, run("ratio"));
		assertTrue(help.contains("/ratio reload"));
		// Non-op Alice gets three lines fewer than the console, matching the three admin commands
		// refused below.
		assertEquals(help.split("\n").length - 3, run("join Alice", "Alice: /ratio help").split("\n").length);
		String denied = "[Alice] §cYou don't have enough permission to use this command !\n";
		assertEquals(denied + denied + denied, run("Alice: /ratio reset", "Alice: /ratio force-save", "Alice: /ratio reload"));
	}

	@Test
	void countsKillsAndDeaths() throws Exception {
		run("join Alice", "join Bob");
		assertEquals("", run("hit Alice Bob 5"));
		assertCounts("Bob", 0, 0);
		// Hits of 5 then 15 take Bob from 20 health to 0, so only the second hit kills him.
		assertTrue(run("hit Alice Bob 15").startsWith("[Bob] §6====== §cBob's ratio"));
		assertCounts("Alice", 1, 0);
		// The arrow's shooter, Bob, gets the kill, and Alice gets her first death.
		run("shoot Bob Alice 20");
		assertCounts("Bob", 1, 1);
		// Under the default only-PvP setting this fall kills Alice but changes no count.
		run("fall Alice 20");
		assertCounts("Alice", 1, 1);
		assertCounts("Bob", 1, 1);
	}

	@Test
	void countsComeBackAfterRestart() throws Exception {
		run("join Alice", "join Bob", "join Carol", "hit Alice Bob 20");
		// stop runs onDisable, which must save the counts that the next instance reads back.
		server.stop();
		server = null;
		run("join Alice", "join Bob");
		assertCounts("Alice", 1, 0);
		assertCounts("Bob", 0, 1);
		assertFalse(ratios().contains(id("Carol")));
	}

	@Test
	void topListsBestRatioFirst() throws Exception {
		run("join Alice", "join Bob", "join Carol", "join Dave", "hit Carol Bob 20", "hit Carol Alice 20", "hit Bob Alice 20", "hit Alice Dave 20");
		// Carol at 2 kills and 0 deaths, Bob at 1/1, Alice at 1/2 and Dave at 0/1 give 2.0, 1.0,
		// 0.5 and 0.0.
		assertEquals("[console] §61 : Carol (§c2.0§6)\n[console] §62 : Bob (§c1.0§6)\n[console] §63 : Alice (§c0.5§6)\n[console] §64 : Dave (§c0.0§6)\n", run("ratio top"));
	}

	@Test
	void resetZeroesEveryCount() throws Exception {
		run("join Alice", "join Bob", "hit Alice Bob 20");
		assertEquals("[console] §aAll ratios have been reseted !\n", run("ratio reset"));
		run("hit Bob Alice 20");
		assertCounts("Alice", 0, 1);
		server.stop();
		// Alice's kill and Bob's death both came before the reset, so both must be 0 on disk.
		assertEquals(0, ratios().getInt(id("Alice") + ".kills") + ratios().getInt(id("Bob") + ".deaths"));
	}

	@Test
	void forceSaveWritesRatios() throws Exception {
		run("join Alice", "join Bob", "hit Alice Bob 20");
		assertEquals("[console] §aAll ratios have been saved !\n", run("ratio force-save"));
		assertEquals(1, ratios().getInt(id("Alice") + ".kills"));
	}

	@Test
	void reloadReadsConfigAndKeepsCounting() throws Exception {
		run("join Alice", "join Bob", "join Carol", "hit Alice Bob 20");
		write("config.yml", "ratioMessage: '{player} {kills}/{deaths}'\n");
		assertEquals("[console] §aConfiguration reloaded !\n", run("ratio reload"));
		run("hit Carol Alice 20");
		assertEquals("[console] Alice 1/1\n[console] Bob 0/1\n[console] Carol 1/0\n", run("ratio Alice", "ratio Bob", "ratio Carol"));
	}
}
