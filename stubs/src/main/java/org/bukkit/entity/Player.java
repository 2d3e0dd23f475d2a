// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Adds none of Bukkit's own Player methods.
 */
public interface Player extends Damageable, CommandSender, OfflinePlayer, ProjectileSource {
}
