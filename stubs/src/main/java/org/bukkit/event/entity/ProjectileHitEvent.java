// Stand-in for the Bukkit API: a projectile reaches a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

public class ProjectileHitEvent extends EntityEvent {
    private final Block hitBlock;

    public ProjectileHitEvent(Projectile projectile, Block hitBlock) {
        super(projectile);
        this.hitBlock = hitBlock;
    }

    @Override
    public Projectile getEntity() { return (Projectile) super.getEntity(); }

    public Block getHitBlock() { return hitBlock; }
    // The stand-in's projectiles hit blocks only.
    public Entity getHitEntity() { return null; }
}
