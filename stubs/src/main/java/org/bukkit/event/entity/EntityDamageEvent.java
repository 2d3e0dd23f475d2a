// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.entity.Entity;

@Getter
@AllArgsConstructor
public class EntityDamageEvent {
	private final Entity entity;
	private final DamageCause cause;
	/**
	 * Final here, where Bukkit lets handlers change the damage or cancel the event.
	 */
	private final double damage;

	public enum DamageCause {
		ENTITY_ATTACK, PROJECTILE, FALL
	}
}
