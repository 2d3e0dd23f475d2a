// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import lombok.Getter;

import org.bukkit.entity.Entity;

@Getter
public class EntityDamageByEntityEvent extends EntityDamageEvent {
	private final Entity damager;

	public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
		super(damagee, cause, damage);
		this.damager = damager;
	}
}
