/*
 * Drives the launched MainActivity through its jobs: menus, new games, map setup, touch play,
 * orders, the game loop, the end screens, the options menu and save and restore. Each test sets up
 * state by calling activity methods or writing fields of the current DrawView directly, then
 * checks the fields and screen text the activity code leaves behind. Timing checks wait on
 * counters moved by the real setup and soldier timers. Other checks advance the game a set number
 * of ticks, so their results do not depend on timing.
 */
package com.mycompany.KnightsAndPeasants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** One test for each job of the app (shared/JOBS.md), played from the launched MainActivity. */
public class MainActivityTest extends Player {

    /**
     * With no OTHER2 file, loadgame's catch marks this as a first game and shows the main menu.
     * Resume is guarded by gameon, so clicking it leaves that menu in place.
     */
    @Test
    public void launchWithoutSavedGameShowsHomeAndResumeDoesNothing() {
        assertEquals("New Game", text(R.id.button0));
        assertEquals("About", text(R.id.button1));
        assertEquals("More Help", text(R.id.button2));
        assertEquals("Resume", text(R.id.button3));
        click(R.id.button3);
        assertFalse(activity.gameon);
        assertEquals("Resume", text(R.id.button3));
        click(R.id.button0);
        assertEquals("Back", text(R.id.button5));
    }

    @Test
    public void aboutAndMoreHelpGoBackHome() {
        click(R.id.button1);
        assertTrue(text(R.id.text).contains("yellow clan"));
        click(R.id.button0);
        click(R.id.button2);
        assertTrue(text(R.id.text).contains("200 gold"));
        click(R.id.button0);
        assertEquals("More Help", text(R.id.button2));
    }

    @Test
    public void levelButtonsStartTheirGamesAndBackGoesHome() {
        int[] buttons = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4};
        // Each row holds the newgame arguments (map size, lands, difficulty, design ticks) that
        // the matching new-game button passes.
        int[][] levels = {{200, 20, 1, 90}, {250, 30, 2, 100}, {350, 50, 3, 120}, {400, 70, 4, 180}, {550, 120, 4, 240}};
        for (int k = 0; k < 5; k++) {
            click(R.id.button0);
            activity.findViewById(buttons[k]).performClick();
            // Cancelling the setup timer at once means no design tick runs, so only the values
            // newgame sets before scheduling are checked.
            activity.timer.cancel();
            DrawView view = activity.drawView;
            assertEquals(levels[k][0], view.xbosiz);
            assertEquals(levels[k][1], view.nolands);
            assertEquals(levels[k][2], view.dif);
            assertEquals(levels[k][3], view.noit);
            assertNotNull(view.getParent());
            // Item 0 calls gohome, which also cancels any setup timer, so each pass starts from
            // the main menu.
            menu(0);
        }
        click(R.id.button0);
        click(R.id.button5);
        assertEquals("New Game", text(R.id.button0));
    }

    /**
     * The first level's map is built by the real 50 ms setup ticks. Because this is a first game,
     * help opens once the map is ready.
     */
    @Test
    public void newGameGeneratesTheMapThenShowsHelpAndPlays() throws Exception {
        click(R.id.button0);
        click(R.id.button0);
        DrawView view = activity.drawView;
        // loading and actmes are set together on tick 0, just before predesign.
        waitUntil(() -> view.loading && view.actmes, 5000);
        // gameon only becomes true on tick noit+1, after drawmap, resetfow and dozoom. With
        // noit=90 that is about 4.6 s of ticks.
        waitUntil(() -> activity.gameon, 60000);
        assertFalse(view.loading);
        // Play is the button on the help layout, which shows because firstgame was still true.
        assertEquals("Play", text(R.id.button0));
        // Marks each land reachable from land 1 through landcon links. Repeating the sweep nolands
        // times lets a path of any length spread to every land.
        boolean[] reached = new boolean[view.nolands];
        reached[1] = true;
        for (int pass = 0; pass < view.nolands; pass++) {
            for (int n = 1; n < view.nolands; n++) {
                for (int m = 1; m < view.nolands; m++) {
                    reached[m] |= reached[n] && view.landcon[n * view.nolands + m] == 1;
                }
            }
        }
        for (int n = 1; n < view.nolands; n++) {
            assertTrue(reached[n]);
            assertTrue(view.l[n].lsiz > 1);
        }
        // Each of the noclans clans is expected to start with 25 gold per land slot, for example
        // 500 with 20 lands.
        for (int c = 1; c <= view.noclans; c++) {
            assertEquals(25 * view.nolands, view.cred[c]);
        }
        // Play runs ResumeFromHelpListener, which restarts the soldier timer that showhelp had
        // paused.
        click(R.id.button0);
        assertNotNull(view.getParent());
        assertTrue(view.helping);
        int counter = view.landcounter2;
        // A rising landcounter2 is taken as proof that the 200 ms soldier loop is running again.
        waitUntil(() -> view.landcounter2 > counter + 2, 5000);
    }

    @Test
    public void tapZoomsPinchZoomsDragPansAndBackZoomsOut() {
        startGame();
        tap(dv.xscrsiz / 2f, dv.yscrsiz / 2f);
        assertEquals(0.5f, dv.zfact, 0);
        assertEquals(dv.xbosiz / 2 - dv.xcropsiz / 2, dv.xos, 1);
        assertEquals(dv.ybosiz / 2 - dv.ycropsiz / 2, dv.yos, 1);
        pinch(100, 200, 100, 125);
        assertEquals(0.4f, dv.zfact, 0.001f);
        assertFalse(dv.didzoom);
        int xos = dv.xos;
        touch(android.view.MotionEvent.ACTION_DOWN, 100, 100);
        touch(android.view.MotionEvent.ACTION_MOVE, 60, 100);
        touch(android.view.MotionEvent.ACTION_UP, 60, 100);
        // The expected pan is capped at xbosiz - xcropsiz, the largest offset that keeps the view
        // on the board.
        assertEquals(Math.min(xos + 10, dv.xbosiz - dv.xcropsiz), dv.xos);
        int land = 1;
        while (pointOf(land) == null) {
            land++;
        }
        give(land, 1, 1);
        tapLand(land);
        assertEquals(land, dv.isel);
        back();
        assertEquals(-1, dv.isel);
        // The first back only clears the selection. The zoom changes only on the second.
        assertEquals(0.4f, dv.zfact, 0.001f);
        back();
        assertEquals(1f, dv.zfact, 0);
        assertEquals(0, dv.xos);
    }

    /**
     * Covers refused selection of another clan's land, the brighter outline on selection and the
     * not-connected message. The second half uses the next level's map.
     */
    @Test
    public void selectingLands() {
        startGame();
        dv.OTZ = false;
        give(1, 1, 2);
        int far = other(1, false);
        give(far, 2, 0);
        tapLand(far);
        assertEquals(-1, dv.isel);
        assertEquals("Your clan is yellow", dv.messtr);
        long unselected = brightness(1);
        tapLand(1);
        assertEquals(1, dv.isel);
        long outlined = brightness(1);
        assertTrue(outlined > unselected);
        tapLand(far);
        assertEquals("Not connected", dv.messtr);
        assertTrue(dv.showcon);
        assertEquals(far, dv.showconid);
        assertEquals(1, dv.isel);
        assertEquals(-1, dv.isel2);
        back();
        assertEquals(-1, dv.isel);
        assertTrue(brightness(1) < outlined);
        menu(0);
        // After returning home, the second level button starts a fresh game for the edge-of-screen
        // check.
        startGame(R.id.button1);
        dv.OTZ = false;
        give(1, 1, 0);
        int row = dv.sidybosiz / 2;
        // Writes clan 1 into the last tile column, so a tap at the screen's right edge must still
        // resolve to land 1.
        dv.psid(dv.sidxbosiz - 1, row, (byte) 1);
        tap(dv.xscrsiz - 1, (row * dv.sidfact + 2) / dv.begzfact);
        assertEquals(1, dv.isel);
    }

    /**
     * Sends 3 and then 5 knights to a neighbour with no defenders and ticks until the land changes
     * owner. Then the bonus gold, the message and the fog around the conquered land are checked.
     */
    @Test
    public void sentKnightsMarchAndTakeTheLand() {
        startGame();
        dv.OTZ = false;
        give(1, 1, 5);
        int target = other(1, true);
        give(target, 2, 0);
        // The very negative landcounter2 is set before the ticks. The test only sees its effect as
        // a steady marching count between the two sends.
        dv.landcounter2 = -100000;
        int gold = dv.cred[1];
        tapLand(1);
        tapLand(target);
        assertEquals(5, dv.nobuttot);
        // The tap lands on the third of the 50-pixel send buttons, 20 + 2*50 + 10 = 130, and is
        // expected to send 3 knights.
        tap(20 + 2 * 50 + 10, dv.ymes1 + 50);
        assertEquals(3, marching(1, target));
        tapLand(1);
        tapLand(target);
        tap(40, dv.ymes1 + 120);
        assertEquals(5, marching(1, target));
        int bonus = dv.getbonus(1);
        // The loop stops early once clan 1 owns the target, or gives up after 3000 ticks.
        for (int t = 0; t < 3000 && dv.isofclan[target] != 1; t++) {
            tick(1);
        }
        assertEquals(1, dv.isofclan[target]);
        assertEquals(gold + bonus, dv.cred[1]);
        assertEquals("Land conquered! +" + bonus + " Gold!", dv.messtr);
        assertFalse(dv.fow[target]);
        assertFalse(dv.fow[other(target, true)]);
    }

    /**
     * Counts clan 1 soldiers standing on land from whose destination is land to.
     */
    int marching(int from, int to) {
        int n = 0;
        for (int s = 0; s < dv.nosol; s++) {
            if (dv.csol[s] == 1 && dv.landsol[s] == from && dv.destland[s] == to) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void autosendForwardsKnightsUntilCanceled() {
        startGame();
        dv.OTZ = false;
        give(1, 1, 0);
        int next = other(1, true);
        give(next, 1, 1);
        tapLand(1);
        tapLand(next);
        tap(dv.xscrsiz / 2f, dv.ymes1 + 120);
        assertEquals(next, dv.rp[1]);
        assertEquals("Autosend set!", dv.messtr);
        dv.sendsols(next, 1, 1);
        for (int t = 0; t < 3000 && marching(1, next) < 1; t++) {
            tick(1);
        }
        assertEquals(1, marching(1, next));
        // Setting a trained knight's order and counters to 10 is expected to push one more knight
        // straight down the autosend route within a single tick.
        dv.order[1] = 1;
        dv.ordcounter[1] = 10;
        dv.landcounter = 10;
        tick(1);
        assertEquals(2, marching(1, next));
        tapLand(1);
        tap(dv.xscrsiz * 3 / 4f, dv.yscrsiz + 30);
        assertEquals(0, dv.rp[1]);
        assertEquals("Autosend canceled", dv.messtr);
        assertEquals(-1, dv.isel);
        menu(3);
        assertTrue(dv.showrpon);
        frame();
        // With autosend shown, a frame is drawn and the route dots are expected at offset 30.
        assertEquals(30, dv.dotos);
    }

    @Test
    public void buildingCastlesAndDefenses() {
        startGame();
        dv.OTZ = false;
        give(1, 1, 0);
        int second = other(1, true);
        give(second, 1, 0);
        // 250 gold covers one 200-gold castle, leaving 50. The second castle must then be refused.
        dv.cred[1] = 250;
        tapLand(1);
        tap(dv.xscrsiz / 4f, dv.yscrsiz + 30);
        assertTrue(dv.building);
        tap(dv.xscrsiz / 4f, dv.yscrsiz / 2f);
        assertEquals(5, dv.hascast[1]);
        assertEquals(50, dv.cred[1]);
        assertEquals("You built a castle!", dv.messtr);
        tapLand(second);
        tap(dv.xscrsiz / 4f, dv.yscrsiz + 30);
        tap(dv.xscrsiz / 4f, dv.yscrsiz / 2f);
        assertEquals(0, dv.hascast[second]);
        assertEquals("A castle costs 200 gold.", dv.messtr);
        // At 100 gold a defence costs everything, so the next defence attempt on land 1 fails.
        dv.cred[1] = 100;
        tapLand(second);
        tap(dv.xscrsiz / 4f, dv.yscrsiz + 30);
        tap(dv.xscrsiz * 3 / 4f, dv.yscrsiz / 2f);
        assertEquals(5, dv.def[second]);
        assertEquals(0, dv.cred[1]);
        tapLand(1);
        tap(dv.xscrsiz / 4f, dv.yscrsiz + 30);
        tap(dv.xscrsiz * 3 / 4f, dv.yscrsiz / 2f);
        assertEquals(0, dv.def[1]);
        assertEquals("Defenses cost 100 gold", dv.messtr);
    }

    @Test
    public void trainingKnightsInACastle() {
        startGame();
        dv.OTZ = false;
        give(1, 1, 0);
        dv.hascast[1] = 5;
        dv.cred[1] = 60;
        tapLand(1);
        tapLand(1);
        assertTrue(dv.ordering);
        tap(20 + 4 * 50 + 10, dv.yscrsiz / 2f);
        assertEquals(3, dv.order[1]);
        assertEquals(0, dv.cred[1]);
        assertEquals("Training 3 knights.", dv.messtr);
        tapLand(1);
        tapLand(1);
        assertFalse(dv.ordering);
        assertEquals("A knight costs 20 gold.", dv.messtr);
        dv.landcounter = 0;
        // 120 ticks are expected to produce no knight. The 121st produces one and lowers the order
        // from 3 to 2.
        tick(120);
        assertEquals(0, knights(1, 1));
        tick(1);
        assertEquals(1, knights(1, 1));
        assertEquals(2, dv.order[1]);
    }

    /**
     * Runs the real soldier timer rather than counted ticks. It expects 3 gold per owned land, at
     * least one AI clan turn and a moved knight.
     */
    @Test
    public void gameLoopPaysIncomeRunsTheAiAndMovesKnights() throws Exception {
        startGame();
        give(1, 1, 1);
        int knight = dv.ileeg;
        dv.sendsols(1, other(1, true), 1);
        int lands = 0;
        for (int n = 1; n < dv.nolands; n++) {
            lands += dv.isofclan[n] == 1 ? 1 : 0;
        }
        int gold = dv.cred[1];
        dv.landcounter2 = 200;
        dv.dif = 100;
        // Calling startsoltimer directly assumes no soldier timer is running at this point. It
        // replaces timer2 without cancelling the old one.
        activity.startsoltimer();
        waitUntil(() -> dv.landcounter2 < 200, 5000);
        assertEquals(gold + 3 * lands, dv.cred[1]);
        assertTrue(dv.clan >= 2);
        assertTrue(dv.xsol[knight] != dv.xl[1]);
    }

    /**
     * One tick after every land changes owner, the checks at the end of the soldier loop call
     * victory or defeat. Both screens then return to the menu.
     */
    @Test
    public void victoryAndDefeatScreensGoHome() {
        startGame();
        for (int n = 1; n < dv.nolands; n++) {
            dv.isofclan[n] = 1;
        }
        dv.landcounter = 10;
        tick(1);
        assertTrue(text(R.id.text).startsWith("Victory"));
        click(R.id.button0);
        startGame();
        for (int n = 1; n < dv.nolands; n++) {
            dv.isofclan[n] = 2;
        }
        dv.landcounter = 10;
        tick(1);
        assertTrue(text(R.id.text).startsWith("Defeat"));
        click(R.id.button0);
        assertEquals("New Game", text(R.id.button0));
    }

    /**
     * Items 1 to 3 are checked first with no DrawView. onOptionsItemSelected returns early then,
     * so the menu stays.
     */
    @Test
    public void optionsMenu() throws Exception {
        RoboMenu items = new RoboMenu();
        activity.onCreateOptionsMenu(items);
        assertEquals("Show/Hide Autosend", items.findItem(3).getTitle());
        menu(1);
        menu(2);
        menu(3);
        assertEquals("Resume", text(R.id.button3));
        click(R.id.button0);
        click(R.id.button0);
        // Going home during map setup cancels the setup timer. Over the 500 ms that follow, about
        // ten 50 ms ticks would have moved count, yet it must stay put.
        menu(0);
        Thread.sleep(100);
        idle();
        int count = activity.count;
        Thread.sleep(500);
        idle();
        assertEquals(count, activity.count);
        assertFalse(activity.gameon);
        // Items 1 to 3 toggle their flags on each call. Turning help back on resets hnum and shows
        // help step 0.
        startGame();
        menu(1);
        assertFalse(dv.OTZ);
        assertEquals("Autozoom is Off", dv.messtr);
        menu(1);
        assertTrue(dv.OTZ);
        menu(2);
        assertFalse(dv.helping);
        menu(2);
        assertTrue(dv.helping);
        assertEquals(0, dv.hnum);
        assertEquals("Tap map to zoom.", dv.hstr);
        menu(3);
        assertTrue(dv.showrpon);
        menu(3);
        assertFalse(dv.showrpon);
        assertEquals("Hiding Autosend", dv.messtr);
        menu(0);
        assertNull(dv.getParent());
        assertEquals("Resume", text(R.id.button3));
    }

    @Test
    public void stoppingSavesTheGameAndTheNextLaunchPlaysOn() throws Exception {
        startGame();
        tick(50);
        int[] gold = {0, 500, 600, 700, 800, 900};
        // Credits for clans 1 to 5 fill the five 2-byte slots at OTHER2 bytes 20 to 29. For
        // example, 900 is stored as 7 and 4, since 7*128 + 4 = 900.
        System.arraycopy(gold, 1, dv.cred, 1, 5);
        dv.hascast[2] = 3;
        dv.def[3] = 4;
        DrawView old = dv;
        // The values checked below must survive a full savegame and loadgame round trip through
        // the five files.
        relaunch();
        assertTrue(activity.gameon);
        assertEquals(old.nolands, dv.nolands);
        for (int c = 1; c <= 5; c++) {
            assertEquals(gold[c], dv.cred[c]);
        }
        for (int n = 1; n < dv.nolands; n++) {
            assertEquals(old.isofclan[n], dv.isofclan[n]);
            assertEquals(old.hascast[n], dv.hascast[n]);
            assertEquals(old.def[n], dv.def[n]);
        }
        assertArrayEquals(old.sid, dv.sid);
        for (int n = 1; n < dv.nolands; n++) {
            assertArrayEquals(old.l[n].xtot, dv.l[n].xtot);
            assertArrayEquals(old.l[n].ytot, dv.l[n].ytot);
        }
        assertEquals(old.nosol, dv.nosol);
        for (int s = 0; s < dv.nosol; s++) {
            assertEquals(old.csol[s], dv.csol[s]);
            assertEquals(old.landsol[s], dv.landsol[s]);
            assertEquals(old.destland[s], dv.destland[s]);
            // Positions are compared as ints because savegame stores only their whole part.
            assertEquals((int) old.xsol[s], (int) dv.xsol[s]);
        }
        int counter = dv.landcounter2;
        waitUntil(() -> dv.landcounter2 > counter + 2, 5000);
        menu(0);
        // After gohome stops the soldier timer, Resume shows the restored view again and restarts
        // the loop.
        click(R.id.button3);
        assertNotNull(dv.getParent());
        int resumed = dv.landcounter2;
        waitUntil(() -> dv.landcounter2 > resumed + 2, 5000);
    }

    /**
     * Follows the help text through select, deselect, reselect, target and send. Deselecting with
     * back is expected to set hnum to 100.
     */
    @Test
    public void tutorialFollowsThePlayer() {
        startGame();
        assertTrue(dv.helping);
        assertEquals("Select a yellow territory.", dv.hstr);
        dv.OTZ = false;
        give(1, 1, 3);
        int target = other(1, true);
        give(target, 2, 0);
        tapLand(1);
        assertEquals("To deselect, click the back button", dv.hstr);
        back();
        assertEquals(100, dv.hnum);
        tapLand(1);
        assertEquals("Now select a neighbouring territory.", dv.hstr);
        tapLand(target);
        assertEquals("Send some knights.", dv.hstr);
        tap(40, dv.ymes1 + 120);
        assertEquals("Good! Select a yellow land once again.", dv.hstr);
    }
}
