// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
@AllArgsConstructor
public class PlayerJoinEvent {
	private final Player player;
}
