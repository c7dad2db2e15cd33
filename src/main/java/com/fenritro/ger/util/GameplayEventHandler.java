/*
 * Server-side Forge handlers that let a stand's counter block hits and lock the counter action
 * after a hit lands. The attack handler cancels an incoming hit when a counter effect targeting
 * the victim is in its countering state. It then marks the victim's counter, stuns the attacker,
 * charges the victim stamina and lengthens the attacker's action cooldowns. The damage handler
 * runs once damage actually lands and keeps any counter action on at least a 25-tick cooldown
 * unless a counter effect is active.
 */
package com.fenritro.ger.util;

import com.fenritro.ger.action.CounterAction;
import com.fenritro.ger.action.effect.CounterEffect;
import com.fenritro.ger.init.InitStandEffects;
import com.github.standobyte.jojo.action.stand.StandAction;
import com.github.standobyte.jojo.init.ModStatusEffects;
import com.github.standobyte.jojo.power.impl.stand.IStandPower;
import com.github.standobyte.jojo.power.impl.stand.StandEffectsTracker;

import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ger")
public class GameplayEventHandler {
	
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurtStart(LivingAttackEvent event) {
		LivingEntity entity = event.getEntityLiving();
		DamageSource dmgSource = event.getSource();
		
		if (!entity.level.isClientSide()) {
			if (dmgSource.getEntity() instanceof LivingEntity) {
				LivingEntity attacker = (LivingEntity) dmgSource.getEntity();
				// A successful counter cancels the attack, stuns the attacker and puts all of its actions on cooldown
				if (!event.isCanceled() && StandEffectsTracker.getEffectsTargetedBy(entity, InitStandEffects.GER_COUNTER.get()).anyMatch(CounterEffect::isCountering)) {
					event.setCanceled(true);
					// The victim's own counter effect is flagged, which may differ from the
					// matched targeting effect.
					StandEffectsTracker.getEffectOfType(entity, InitStandEffects.GER_COUNTER.get()).ifPresent(c -> c.setCountered(true));
					
					// Stun lasts 30 ticks at amplifier 0, with no particles or icon.
					attacker.addEffect(new EffectInstance(ModStatusEffects.STUN.get(), 30, 0, false, false, false));
					IStandPower.getStandPowerOptional(entity).ifPresent(p -> {
						// Blocking costs 2.5 stamina per damage point, so an 8-damage hit costs
						// 20.
						p.consumeStamina(event.getAmount() * 2.5F);
					});
					
					IStandPower.getStandPowerOptional(attacker).ifPresent(power -> {
						for (StandAction action : power.getAllUnlockedActions()) {
							// The timer is overwritten with twice the base cooldown (40 becomes
							// 80), even if more time already remains.
							power.setCooldownTimer(action, action.cooldown * 2);
						}
					});
				}
			}
		}
	}
	
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingDamaged(LivingDamageEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (!entity.level.isClientSide()) {
			IStandPower.getStandPowerOptional(entity).ifPresent(power -> {
				int cooldown = 25;
				for (StandAction action : power.getAllUnlockedActions()) {
					// Skipped while a counter effect is running, so damage taken mid-counter does
					// not lock it.
					if (action instanceof CounterAction && !power.getContinuousEffects().getEffectOfType(InitStandEffects.GER_COUNTER.get()).isPresent())
						if (power.getCooldownTimer(action) <= cooldown) {
							power.setCooldownTimer(action, cooldown);
						}
				}
			});	
		}
	}
}
