/*
 * Tests that set up a generated game, write the game's fields directly, call its rule methods, and
 * then check the resulting counters, gold, messages and saved bytes. The helper attacker creates a
 * knight that is already standing on its target, so a single movsol call resolves its arrival. The
 * tests cover combat and capture, sending knights, training and income timing, and the byte layout
 * of the saved files. The last test relaunches the activity after a second map was started.
 */
package com.mycompany.KNP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.FileInputStream;

/** The rules that the jobs rest on, each group set up in a generated game. */
public class RulesTest extends Player {

    /** A knight of the land's clan that has just arrived at the target's centre. */
    int attacker(int from, int to) {
        // Position and target both sit on the target's centre, so the travel distance is 0 and the
        // next movsol counts the knight as arrived.
        dv.newsol(from);
        int s = dv.ileeg;
        dv.destland[s] = to;
        dv.xsol[s] = dv.xm[s] = dv.xl[to];
        dv.ysol[s] = dv.ym[s] = dv.yl[to];
        return s;
    }

    @Test
    public void combatMeetsDefensesThenKnightsThenTheCastleAndCaptureGivesTheBonus() {
        startGame();
        give(1, 1, 0);
        int target = other(1, true);
        give(target, 2, 2);
        dv.def[target] = 1;
        dv.hascast[target] = 2;
        dv.order[target] = 2;
        dv.rp[target] = 1;
        // This first attacker is spent on the single defense point and leaves both knights alive.
        int s = attacker(1, target);
        dv.movsol(s);
        assertEquals(0, dv.csol[s]);
        assertEquals(0, dv.def[target]);
        assertEquals(2, knights(target, 2));
        assertEquals(2, dv.hascast[target]);
        int gold = dv.cred[1];
        // Each attacker either kills a defending knight or dies; once no knights remain, each
        // attacker takes one castle hit point instead.
        while (dv.hascast[target] > 0) {
            int castle = dv.hascast[target];
            s = attacker(1, target);
            dv.movsol(s);
            assertEquals(0, dv.csol[s]);
            assertEquals(knights(target, 2) == 0 ? castle - 1 : castle, dv.hascast[target]);
            assertEquals(2, dv.isofclan[target]);
        }
        assertEquals(0, dv.order[target]);
        assertEquals(gold + 80, dv.cred[1]);
        assertEquals("Castle destroyed! +80 gold!", dv.messtr);
        // The bonus is read before the capturing attack because movsol computes it before
        // ownership changes, so both values match.
        int bonus = dv.getbonus(1);
        s = attacker(1, target);
        dv.movsol(s);
        assertEquals(1, dv.isofclan[target]);
        assertEquals(target, dv.landsol[s]);
        assertEquals(0, dv.rp[target]);
        assertEquals(gold + 80 + bonus, dv.cred[1]);
    }

    @Test
    public void sendsolsSendsOnlyIdleKnightsAndKeepsOneBehind() {
        startGame();
        give(1, 1, 4);
        int target = other(1, true);
        dv.sendsols(1, target, 1);
        dv.sendsols(1, target, 100);
        dv.countnonmovingsols(1);
        assertEquals(1, dv.solsinland);
        // Knights already marching are not sent again, yet countsols still finds all 4 because
        // they keep the source land until they arrive.
        dv.sendsols(1, target, 100);
        dv.countnonmovingsols(1);
        assertEquals(1, dv.solsinland);
        dv.countsols(1);
        assertEquals(4, dv.solsinland);
    }

    @Test
    public void trainingQueueAndIncomeCounters() {
        startGame();
        give(1, 1, 0);
        int next = other(1, true);
        dv.rp[1] = next;
        dv.order[1] = 2;
        dv.ordcounter[1] = 0;
        dv.landcounter = 0;
        dv.landcounter2 = 0;
        int[] gold = dv.cred.clone();
        int[] lands = new int[dv.noclans + 1];
        for (int n = 1; n < dv.nolands; n++) {
            lands[dv.isofclan[n]]++;
        }
        // Yellow has 9 knights against 16 for the AI clans; 9 exceeds 16/2 = 8, so yellow counts
        // as strong.
        dv.clanstr = new int[]{0, 9, 4, 4, 4, 4, 0};
        // A knight appears only when ordcounter passes 10 on the 11th slow step, which is call
        // 121, so none exists after 120.
        for (int t = 0; t < 120; t++) {
            dv.landloop();
        }
        assertEquals(0, knights(1, 1));
        dv.landloop();
        assertEquals(1, dv.order[1]);
        assertEquals(next, dv.destland[dv.ileeg]);
        // Together with the calls above this makes 200 calls, and income arrives only on the
        // 201st.
        for (int t = 0; t < 79; t++) {
            dv.landloop();
        }
        assertEquals(gold[1], dv.cred[1]);
        dv.landloop();
        assertTrue(dv.yellowstrong);
        for (int c = 1; c <= 5; c++) {
            assertEquals(gold[c] + 3 * lands[c] + (c > 1 ? dv.nolands / 3 : 0), dv.cred[c]);
        }
        assertEquals("You earned " + 3 * lands[1] + " gold", dv.messtr);
        // With 8 knights against a half of 8, yellow no longer counts as strong, and setting
        // landcounter2 to 200 pays income on the very next call.
        dv.clanstr[1] = 8;
        dv.landcounter2 = 200;
        dv.landloop();
        assertFalse(dv.yellowstrong);
        assertEquals(gold[2] + 6 * lands[2] + dv.nolands / 3, dv.cred[2]);
    }

    byte[] read(String name, int size) throws Exception {
        byte[] data = new byte[size];
        try (FileInputStream in = activity.openFileInput(name)) {
            assertEquals(size, in.read(data));
        }
        return data;
    }

    @Test
    public void savedFilesHoldSevenBitPairsAtTheirOffsets() throws Exception {
        startGame();
        dv.cred[1] = 300;
        dv.cred[5] = 1000;
        give(1, 1, 0);
        dv.hascast[1] = 4;
        dv.newsol(1);
        int s = dv.ileeg;
        int nolands = dv.nolands;
        byte[] map = dv.id.clone();
        stop();
        byte[] other = read("OTHER", 30);
        // Each number is stored as two 7-bit bytes, high byte first; for example, 300 is 2<<7 |
        // 44.
        assertEquals(200, other[0] << 7 | other[1]);
        assertEquals(nolands, other[6] << 7 | other[7]);
        assertEquals(300, other[20] << 7 | other[21]);
        assertEquals(1000, other[28] << 7 | other[29]);
        // The record for land 1 starts at byte 20: its x at bytes 20–21, its clan at byte 24 and
        // its castle at byte 25.
        byte[] lands = read("LANDS", (20 + 125) * 125);
        assertEquals(1, lands[24]);
        assertEquals(4, lands[25]);
        assertEquals(dv.xl[1], lands[20] << 7 | lands[21]);
        assertEquals(dv.noclans + 1, lands[nolands * 20 + 4]);
        byte[] knights = read("SOLS", dv.maxnosol * 10);
        assertEquals(1, knights[s * 10 + 4]);
        assertEquals(1, knights[s * 10 + 6]);
        assertArrayEquals(map, read("MAP", map.length));
    }

    @Test
    public void stoppingWhileASecondMapIsGeneratedSavesNothing() {
        startGame();
        menu(0);
        click(R.id.button0);
        activity.timer.cancel();
        idle();
        relaunch();
        // The game is not running and the start menu is shown, so the interrupted generation left
        // no saved game.
        assertFalse(activity.gameon);
        assertEquals("Easy", text(R.id.button0));
    }
}
