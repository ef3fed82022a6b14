/*
 * Checks the game's rules against a freshly started game by writing straight into the game state's
 * arrays, calling its step and AI methods, and asserting on the arrays, gold counters and messages
 * afterwards. Every test first calls startGame and then uses give to set who owns a land and how
 * many knights stand there. Small helpers do the repeated setup: one places a new knight at its
 * target ready to arrive, one joins two lands, one retries a move, one drags, and one reads a
 * saved file. Later tests also use touch, menu and relaunch to check map panning, saved files and
 * stopping.
 */
package com.mycompany.KnightsAndPeasants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

import java.io.FileInputStream;

/** The rules that the jobs rest on, each group set up in a generated game. */
public class RulesTest extends Player {

    /** A knight of the land's clan that has just arrived at the target's centre. */
    int attacker(int from, int to) {
        // newsol fills the slot reported in ileeg, so that index must be read straight after the
        // call, before any other knight is made.
        dv.newsol(from);
        int s = dv.ileeg;
        dv.destland[s] = to;
        // Putting both coordinate pairs on the target's centre makes the very next movsol resolve
        // the arrival, without any walking steps first.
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
        // One defence unit, two defending knights and a castle of 2 let each stage of the fight be
        // seen in turn.
        dv.def[target] = 1;
        dv.hascast[target] = 2;
        dv.order[target] = 2;
        dv.rp[target] = 1;
        int s = attacker(1, target);
        dv.movsol(s);
        assertEquals(0, dv.csol[s]);
        assertEquals(0, dv.def[target]);
        assertEquals(2, knights(target, 2));
        assertEquals(2, dv.hascast[target]);
        int gold = dv.cred[1];
        // Each further knight removes one defending knight, and once none remain it lowers the
        // castle by one; the land stays with clan 2 all the while.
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
        // The bonus is read before the capturing knight arrives, because the capture itself pays
        // it.
        int bonus = dv.getbonus(1);
        s = attacker(1, target);
        dv.movsol(s);
        assertEquals(1, dv.isofclan[target]);
        assertEquals(target, dv.landsol[s]);
        assertEquals(0, dv.rp[target]);
        assertEquals(gold + 80 + bonus, dv.cred[1]);
    }

    @Test
    public void sendsolsSendsOnlyIdleKnights() {
        startGame();
        give(1, 1, 4);
        int target = other(1, true);
        dv.sendsols(1, target, 1);
        // The second call asks for 100, yet with 4 knights in all it can only send the 3 still
        // idle, so every knight ends up moving and none waits.
        dv.sendsols(1, target, 100);
        dv.countnonmovingsols(1);
        assertEquals(0, dv.solsinland);
        dv.countsols(1);
        assertEquals(4, dv.solsinland);
        for (int s = 0; s < dv.nosol; s++) {
            if (dv.csol[s] > 0 && dv.landsol[s] == 1) {
                assertEquals(target, dv.destland[s]);
            }
        }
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
        // The counts are indexed by clan number, so the array needs noclans + 1 slots; land 0 is
        // skipped by the loop.
        int[] lands = new int[dv.noclans + 1];
        for (int n = 1; n < dv.nolands; n++) {
            lands[dv.isofclan[n]]++;
        }
        // Yellow's strength of 9 against 4 for each rival is enough to set yellowstrong at the
        // next payout, and 8 in the later check is not.
        dv.clanstr = new int[]{0, 9, 4, 4, 4, 4, 0};
        // With ordcounter at 0, 120 steps still yield no knight, and the 121st trains one, lowers
        // the queue from 2 to 1 and sends the knight to the rally land.
        for (int t = 0; t < 120; t++) {
            dv.landloop();
        }
        assertEquals(0, knights(1, 1));
        dv.landloop();
        assertEquals(1, dv.order[1]);
        assertEquals(next, dv.destland[dv.ileeg]);
        for (int t = 0; t < 79; t++) {
            dv.landloop();
        }
        assertEquals(gold[1], dv.cred[1]);
        // This is the 201st step from a zero landcounter, and it pays 3 gold per owned land. For
        // example, a yellow clan with 10 lands gets 30 and the message "You earned 30 gold", while
        // each rival also gets nolands / 2.
        dv.landloop();
        assertTrue(dv.yellowstrong);
        for (int c = 1; c <= 5; c++) {
            assertEquals(gold[c] + 3 * lands[c] + (c > 1 ? dv.nolands / 2 : 0), dv.cred[c]);
        }
        assertEquals("You earned " + 3 * lands[1] + " gold", dv.messtr);
        dv.clanstr[1] = 8;
        // Setting landcounter2 to 200 makes the very next step a payout, and this time the rivals
        // earn 6 per land.
        dv.landcounter2 = 200;
        dv.landloop();
        assertFalse(dv.yellowstrong);
        assertEquals(gold[2] + 6 * lands[2] + dv.nolands / 2, dv.cred[2]);
    }

    void link(int a, int b) {
        // landcon is a flat nolands by nolands table, and both directions are set. For example,
        // with nolands 10, joining 2 and 3 sets cells 23 and 32.
        dv.landcon[a * dv.nolands + b] = 1;
        dv.landcon[b * dv.nolands + a] = 1;
    }

    /** Repeats the move until it sends some of the land's knights, then returns where they go. */
    int moved(Runnable move, int land) {
        for (int i = 0; i < 100; i++) {
            move.run();
            for (int s = 0; s < dv.nosol; s++) {
                if (dv.csol[s] > 0 && dv.landsol[s] == land && dv.destland[s] != land) {
                    return dv.destland[s];
                }
            }
        }
        // If no knight has moved after 100 tries, -1 is returned, so the caller's assertion fails
        // instead of the loop hanging.
        return -1;
    }

    @Test
    public void aiReadsTheFrontAndChoosesItsMoves() {
        startGame();
        // Clearing all knights and connections leaves only the links made below, so the distances
        // and enemy counts depend on this small map alone.
        java.util.Arrays.fill(dv.csol, 0);
        java.util.Arrays.fill(dv.landcon, 0);
        for (int n = 1; n < dv.nolands; n++) {
            give(n, 3, 0);
        }
        // a chain 1-2-3-4 of clan 2 up to yellow land 4, and land 5 of clan 4 beside land 3
        link(1, 2);
        link(2, 3);
        link(3, 4);
        link(3, 5);
        give(1, 2, 5);
        give(2, 2, 5);
        give(3, 2, 5);
        give(4, 1, 3);
        give(5, 4, 1);
        dv.clan = 2;
        dv.truedif = 1;
        dv.assesssituation();
        assertEquals(0, dv.disttowar[3]);
        assertEquals(1, dv.disttowar[2]);
        assertEquals(2, dv.disttowar[1]);
        // Yellow land 4 gets 100, not a distance to the front.
        assertEquals(100, dv.disttowar[4]);
        // At truedif 1, land 3 counts 4 enemies, the 3 on land 4 and the 1 on land 5; at truedif 5
        // the count is 3.
        assertEquals(4, dv.noens[3]);
        assertEquals(5, dv.sil[1]);
        dv.truedif = 5;
        dv.assesssituation();
        assertEquals(3, dv.noens[3]);
        dv.land = 1;
        assertEquals(2, moved(dv::AIMoveToWar, 1));
        dv.land = 2;
        assertEquals(3, moved(dv::AIDefenseMove, 2));
        dv.land = 3;
        assertEquals(4, moved(dv::AIAttackYellow, 3));
        // The earlier move emptied land 3, so it is refilled before each following choice.
        give(3, 2, 5);
        assertEquals(5, moved(dv::AIAttackWeakLand, 3));
        give(3, 2, 5);
        assertEquals(4, moved(dv::AIAttackStrongClan, 3));
    }

    @Test
    public void aiBuysOnlyWithMoreGoldThanThePriceAndNeverForYellow() {
        startGame();
        for (int n = 1; n < dv.nolands; n++) {
            give(n, 2, 0);
        }
        give(1, 1, 0);
        dv.cred[1] = 500;
        dv.cred[2] = 200;
        dv.dif = 100;
        int defs = 0;
        for (int i = 0; i < 1000; i++) {
            dv.doAI();
        }
        for (int n = 1; n < dv.nolands; n++) {
            assertEquals(0, dv.hascast[n]);
            defs += dv.def[n] / 5;
        }
        // Each defence counts 5 in def, so the sum shows that exactly one defence was bought, on a
        // clan 2 land. That purchase cost 100 and left 100, which equals the price, so no second
        // buy follows.
        assertEquals(1, defs);
        assertEquals(0, dv.def[1]);
        assertEquals(100, dv.cred[2]);
        assertEquals(500, dv.cred[1]);
    }

    @Test
    public void tutorialStepsAdvanceOnlyOnTheirEventsInOrder() {
        startGame();
        give(1, 1, 0);
        dv.isel = 1;
        dv.hnum = -1;
        // With hnum at -1 the tutorial is not running, and the event leaves it unchanged.
        dv.sethelp(3);
        assertEquals(-1, dv.hnum);
        // Each event is paired by index with the step it must reach; event 2 at the third position
        // gives step 100, and the following event 1 brings it to step 3.
        int[] events = {0, 1, 2, 1, 3, 4, 1, 11, 1, 12, 7, 8, 1, 3, 9, 1, 1, 10, 1};
        int[] steps = {0, 1, 100, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        for (int i = 0; i < events.length; i++) {
            dv.sethelp(events[i]);
            assertEquals(steps[i], dv.hnum);
        }
        assertEquals("Have fun playing Knights&Peasants!", dv.hstr);
        dv.sethelp(1);
        assertFalse(dv.helping);
        dv.helping = true;
        dv.hnum = 5;
        // With a castle already on land 1, event 1 at step 5 jumps straight to step 8.
        dv.hascast[1] = 5;
        dv.sethelp(1);
        assertEquals(8, dv.hnum);
    }

    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void zoomAndPanStayInsideTheMap() {
        startGame();
        // A tap in the bottom-right corner zooms in and puts both offsets at their largest allowed
        // values.
        tap(dv.xscrsiz - 1, dv.yscrsiz - 1);
        assertEquals(dv.xbosiz - dv.xcropsiz, dv.xos);
        assertEquals(dv.ybosiz - dv.ycropsiz, dv.yos);
        for (int i = 0; i < 3; i++) {
            drag(0, 0, 300, 400);
        }
        assertEquals(0, dv.xos);
        assertEquals(0, dv.yos);
        for (int i = 0; i < 3; i++) {
            drag(300, 400, 0, 0);
        }
        assertEquals(dv.xbosiz - dv.xcropsiz, dv.xos);
        assertEquals(dv.ybosiz - dv.ycropsiz, dv.yos);
        // The pinches stop the zoom at 0.2 in one direction and at 1 in the other, and at a zoom
        // of 1 there is no offset.
        pinch(160, 100, 60, 1000);
        assertEquals(0.2f, dv.zfact, 0.001f);
        pinch(160, 100, 1000, 60);
        assertEquals(1f, dv.zfact, 0);
        assertEquals(0, dv.xos);
    }

    byte[] read(String name, int size) throws Exception {
        byte[] data = new byte[size];
        try (FileInputStream in = activity.openFileInput(name)) {
            // A single read must fill the whole buffer, so the file must be at least size bytes
            // long.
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
        stop();
        byte[] other = read("OTHER2", 30);
        // Each value is stored as a high byte of 7 bits and a low byte of 7 bits. For example, 300
        // is stored as 2 and 44, since 2 × 128 + 44 = 300, and 1000 is stored as 7 and 104.
        assertEquals(200, other[0] << 7 | other[1]);
        assertEquals(nolands, other[6] << 7 | other[7]);
        // Gold takes two bytes per clan, so clan 1 sits at offsets 20 to 21 and clan 5 at offsets
        // 28 to 29.
        assertEquals(300, other[20] << 7 | other[21]);
        assertEquals(1000, other[28] << 7 | other[29]);
        byte[] lands = read("LANDS2", 125 * 20 + 125 * 125);
        // Land records are 20 bytes each, so land 1 begins at offset 20. Its x coordinate is at 20
        // to 21, its clan at 24 and its castle at 25.
        assertEquals(1, lands[24]);
        assertEquals(4, lands[25]);
        assertEquals(dv.xl[1], lands[20] << 7 | lands[21]);
        // Knight records are 10 bytes each, and bytes 4 and 6 of the new knight both hold 1.
        byte[] knights = read("SOLS2", dv.maxnosol * 10);
        assertEquals(1, knights[s * 10 + 4]);
        assertEquals(1, knights[s * 10 + 6]);
        read("PATH2", nolands * 4096);
    }

    @Test
    public void stoppingWhileASecondMapIsGeneratedSavesNothing() {
        startGame();
        menu(0);
        click(R.id.button0);
        click(R.id.button0);
        // Cancelling the timer and letting the app go idle stops it while the second map is still
        // being generated.
        activity.timer.cancel();
        idle();
        relaunch();
        assertFalse(activity.gameon);
        assertEquals("New Game", text(R.id.button0));
    }
}
