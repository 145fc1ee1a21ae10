/*
 * Holds combo state for one attacker, timed by timestamps the caller passes in: strike records
 * each swing, follows and finisher report whether the next swing extends the chain, and recovering
 * reports the lockout.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

/** NPC 连击节奏：命中后可在窗口期内对同一目标衔接，至多三击；三连击完成或落空后进入收招硬直。 */
public final class NpcCombatRhythm {
    private UUID target;
    private int hits;
    private long followupUntil;
    private long recoveryUntil;

    public boolean follows(UUID enemy, long now){
        return enemy.equals(target)&&hits>0&&hits<3&&now<followupUntil;
    }

    public boolean finisher(UUID enemy, long now){
        return follows(enemy,now)&&hits==2;
    }

    public boolean recovering(long now){ return now<recoveryUntil; }

    public void strike(UUID enemy, long now, boolean hit){
        hits=hit?(follows(enemy,now)?hits+1:1):0;
        target=enemy;
        followupUntil=now+32;
        // A landed third hit locks out for 22 and a miss for 12, and both clear the count.
        if(hits==3||!hit){ recoveryUntil=now+(hit?22:12); hits=0; }
    }

    public void reset(){
        target=null;
        hits=0;
        recoveryUntil=0;
        followupUntil=0;
    }
}
