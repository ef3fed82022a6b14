/*
 * Runs a real-time territory game inside one Android view: it generates a random map of lands,
 * moves soldiers and resolves their fights, drives the computer clans, and paints everything
 * through a stack of off-screen bitmaps. The map lives in a byte grid id, plus a coarser copy sid,
 * whose values are land numbers; postdesign1 derives land bounds, the adjacency matrix landcon and
 * the border tiles from it before drawmap builds the Land outlines. Drawing runs from mapbg
 * through the zoomed landscape bitmap zBitmap, which holds lands, castles and fog, into solBitmap,
 * which gets soldier sprites on each solloop and is copied to the screen in onDraw with the menus
 * on top. A small minimap bitmap built by prepqz serves fast panning and pinching, after which
 * dozoom rebuilds the detailed view. Touches, the back key and the step methods landloop, solloop
 * and doAI all share the same field state, including the selected lands isel and isel2 and the
 * menu flags ordering and building.
 */
package com.mycompany.KnightsAndPeasants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Registers itself as its own touch listener and takes focus in the constructor, so onTouch and
 * onKeyDown get all input; the map area ends 60 pixels above the bottom of the view, and that
 * strip holds the buttons.
 */
public class DrawView extends View implements View.OnTouchListener {

    int xscrsiz;                 // width of the screen in pixels
    int yscrsiz;                 // height
    int qzxsiz;                  // width of minimap
    int qzysiz;                  // height

    // object view
    int xbosiz = 400;            // width of virtual screen
    int ybosiz = 400;            // height of virtual screen
    int sidfact = 4;             // subtiledata divison factor
    int celsiz = 10;                     // tile size in pixels
    int maxnosol = 500;                  // maximum number of soldiers
    int nosol = 0;                       // current number of soldiers
    /**
     * The per-soldier arrays share one index. A slot is live while csol is above 0, and slots from
     * nosol up are never written, so they stay 0.
     */
    float[] xsol = new float[maxnosol];
    float[] ysol = new float[maxnosol];
    float[] xm = new float[maxnosol];    // soldier target x (-1: no target)
    float[] ym = new float[maxnosol];    // soldier target y
    float[] vx = new float[maxnosol];    // soldier velocity x
    float[] vy = new float[maxnosol];    // soldier velocity y
    /**
     * Clan of each soldier: 1 is the player, 2 to noclans are the computer clans, and 0 marks a
     * dead or free slot that zoekleeg can reuse.
     */
    int[] csol = new int[maxnosol];
    /**
     * The land the soldier belongs to now; only movsol changes it, when the soldier arrives.
     */
    int[] landsol = new int[maxnosol];
    /**
     * The land the soldier is heading for. It equals landsol while the soldier is idle, which is
     * how countnonmovingsols and sendsols tell idle soldiers apart.
     */
    int[] destland = new int[maxnosol];
    int didgrow;                         // growth tool
    /**
     * Map grid of xbosiz*ybosiz land numbers in column order (index x*ybosiz+y): 0 is empty, 1 to
     * nolands-1 are lands, and after postdesign1 the value nolands marks border tiles.
     */
    byte[] id;
    /**
     * Reduced grid sampled every sidfact tiles; taps and soldier wandering read this grid instead
     * of the full one.
     */
    short[] sid;
    private Bitmap solBitmap;            // soldier layer
    private Canvas solCanvas;
    private Bitmap fowBitmapMask;        // fog of war layer
    private Canvas fowCanvas;
    private Bitmap zBitmap;              // landscape layer
    private Canvas zCanvas;
    private Bitmap qzbmp;                // quick zoom view bmp
    private Canvas qzCanvas;             // quick zoom canvas

    // sizes
    int sidxbosiz;                       // width of virtual screen (sub tiles)
    int sidybosiz;                       // height of virtual screen (sub tiles)
    int fowxsiz;                         // num of fowtiles in width of map
    int fowysiz;                         // num of fowtiles in height of map
    float solsiz2;                       // half size of soldier on screen

    // map settings
    int nolands = 50;                    // number of lands in the map
    int maxnolands = 125;
    int minlanddist = 300;
    float mapdens;                       // density of land in the map
    int mapfill;                         // number of tiles filled with land
    int beginsize = 8;                   // start size of land when drawn

    // clan settings
    int noclans = 5;                     // number of clans in the game
    int clan;                            // AI: clan number (temp)
    int clanstr[] = {1, 1, 1, 1, 1, 1, 1};    // total number of soldiers per clan
    int cred[] = new int[noclans + 1];           // clan credits
    int nores = 6;                       // number of different resources +1
    int sil[] = new int[maxnolands];             // AI: number of soldiers per land (temp)
    int noens[] = new int[maxnolands];           // AI: number of enemies per land (temp)
    int disttowar[] = new int[maxnolands];       // AI: distance to war  (temp)
    int isofclan[] = new int[maxnolands + 1];
    final int castpric = 200;            // price of a castle on a land
    final int defpric = 100;             // price of a defense
    final int solpric = 20;              // price of a soldier
    /**
     * Indexed by clan: 1 is the yellow player, 2 to 5 are the computer clans, and index 6
     * (noclans+1) is the black used for isofclan[nolands], the border pseudo-land.
     */
    int[] clancol = {0x770000ff, 0xbbffff00, 0xbbff0000, 0xbb00ffff, 0xbb00ff00, 0xbbff00ff, 0xFF000000};
    int dif;                             // game difficulty
    boolean yellowstrong = false;        // is yellow strong?
    boolean showcon;                     // show connection message
    int showconid = 1;                   // ID of land with show connection message
    boolean OTZ = true;                  // one touch zoom

    // land settings
    int xl[] = new int[maxnolands];              // middle x-position of each land in the map
    int yl[] = new int[maxnolands];              // middle y-position of each land in the map
    int xlmin[] = new int[maxnolands];           // minimum x-pos of land
    int xlmax[] = new int[maxnolands];
    int ylmin[] = new int[maxnolands];           // mimnimum y-pos of land
    int ylmax[] = new int[maxnolands];
    /**
     * Adjacency matrix with row stride nolands, not maxnolands: landcon[a*nolands+b] is 1 when
     * lands a and b share a border or were joined by postdesign1, and the code always writes both
     * directions.
     */
    int[] landcon = new int[maxnolands * maxnolands];
    Land[] l;                                    // land polygons
    int landcounter;
    int landcounter2;
    int userlands;                               // number of user's lands
    /**
     * Works as castle hit points: a new castle gets 5, each attacking soldier that reaches it
     * removes 1, values of 2 or less draw the damaged image, and 0 means no castle.
     */
    int hascast[] = new int[maxnolands];         // number of castle per land
    /**
     * Knights still to be trained on a land; landloop spawns one and decrements this each time
     * ordcounter passes 10.
     */
    int order[] = new int[maxnolands];           // orders per land
    int ordcounter[] = new int[maxnolands];      // order timing
    /**
     * Target land for autosend, or 0 for none; new and arriving soldiers are forwarded there.
     */
    int rp[] = new int[maxnolands];              // rallypoint per land
    /**
     * Defense strength: 5 when built, and each enemy soldier that arrives uses up one point and
     * dies.
     */
    int def[] = new int[maxnolands];             // defeses on the lands
    /**
     * Sized maxnolands, so index nolands, the border pseudo-land, also fits.
     */
    boolean[] fow = new boolean[maxnolands];     // is land fogged
    int ileeg;                                   // helpvar
    float xu, yu;                                // helpvar

    // land building menu
    int isel = -1;                               // selected land
    int isel2 = -1;                              // second selected land
    float ymes1, ymes2;                          // Y-position of first and second part of menu
    int nobut;                                   // number of available buttons
    int nobuttot;                                // number of maximum number of buttons
    int obutsiz = 40;                            // button size in pixels
    int butxsiz;
    int butysiz = 60;                            // button height for start buttons
    /**
     * x1 and y1 hold the current touch and are converted in place to map pixels by getxy before a
     * land is picked; touchbutton, build and doOrder read them as screen pixels.
     */
    float x1, x2, y1, y2, xold, yold;
    float xstart, ystart;         // helpvar
    /**
     * ordering and building switch on the training and build menus; unselect clears both.
     */
    boolean ordering = false;
    boolean building = false;

    // helpscreen
    boolean helping = false;
    float yh;
    Rect r = new Rect();          // helpvar
    RectF credrect, credshad;
    RectF hrect, hshad;
    RectF mesrect, messhad;
    /**
     * Tutorial step: -1 before the first step and 100 while the big help box is shown.
     */
    int hnum = -1;

    // canvas related
    private Paint mPaint;         // common-use paint
    private Paint mBitmapPaint;   // basic paint
    private Canvas mCanvas;
    Paint fowpaint = new Paint();

    // bitmaps
    private Bitmap zflagbmp;      // zoomed flag bitmap
    private Bitmap zcastbmp, zcastbmp2;           // zoomed castle bitmap
    private Bitmap kruis;         // red cross
    private Bitmap bmp1;          // castle bitmap
    private Bitmap bmp2;          // castle bitmap
    private Bitmap bmpbutcast;    // castle button bitmap
    private Bitmap bmpbutcan;     // cancel button bitmap
    private Bitmap flagbmp;
    private Bitmap mapbg;        // background bitmap
    private Canvas bgcanvas;     // background canvas
    private Bitmap[] sol = new Bitmap[6];           // soldier bitmaps
    private Bitmap[] solz = new Bitmap[6];          // zoomed soldier bitmaps

    // paints
    Paint paint = new Paint();
    Paint bpaint = new Paint();
    Paint tpaint = new Paint();
    Paint solpaint = new Paint();
    Paint lpaint = new Paint();                   // line paint
    Paint mespaint = new Paint();
    Paint shadowpaint = new Paint();
    Paint barpaint = new Paint();
    Paint solshadow = new Paint();
    Paint wlpaint = new Paint();
    Paint ypaint = new Paint();
    Paint hpaint = new Paint();
    Paint gpaint = new Paint();                   // land border paint
    Paint landpaint = new Paint();

    // helpvar
    long starttouch; // time when user touched the screen

    float xfocus, yfocus;
    float xlogo, ylogo;
    boolean zoommode, panmode;
    String hstr = "Welcome to Knights&Peasants";

    // zoom variables
    int xos, yos;
    int xcropsiz, ycropsiz;    // width and height of screen in virtual pixels

    /**
     * Minimap scale divisor: the minimap bitmap is the screen size divided by qzz, so with 1 it
     * matches the screen.
     */
    int qzz = 1;
    float qzfact2;
    boolean didzoom = false;
    /**
     * zfact is the fraction of the map shown (1 for the whole map, down to 0.2 when pinching) and
     * begzfact is map pixels per screen pixel at full view; their product totzf converts
     * coordinates as screen = (map - xos) / totzf.
     */
    float zfact, begzfact, oldzfact;       // zoom factors
    float totzf;

    float olddist;
    /**
     * actmes and mescounter together control how long the message box stays up.
     */
    boolean actmes = false;
    int mescounter = 0;
    String messtr = new String();
    boolean loading = false;
    int vgcount = 0;
    int noit;                                     // number of iterations
    float truedif;
    int solsinland;                               // number of soldiers in a specific land
    boolean showrpon = false;                     // show rallypoints?
    int dotos = 0;                                // used for animation rallypoints
    float xcast, ycast;                           // screen position of selected castle

    /**
     * Sets up sizes and layers in the order later code relies on: yscrsiz leaves a 60-pixel strip
     * for the buttons, and the map height keeps the screen's aspect ratio. Example: a 480x860
     * screen with _xbosiz 400 gives yscrsiz 800, ybosiz 400*800/480 = 666, and a reduced grid of
     * 100x166.
     */
    public DrawView(Context c, int _xscrsiz, int _yscrsiz, int _xbosiz, float density) {
        super(c);
        xscrsiz = _xscrsiz;
        yscrsiz = _yscrsiz - 60;
        qzxsiz = xscrsiz / qzz;
        qzysiz = yscrsiz / qzz;
        xbosiz = _xbosiz;
        ybosiz = _xbosiz * yscrsiz / xscrsiz;
        sidxbosiz = xbosiz / sidfact;
        sidybosiz = ybosiz / sidfact;
        xos = 0;
        yos = 0;
        zfact = 1;
        begzfact = (float) xbosiz / xscrsiz;
        xcropsiz = xbosiz;
        ycropsiz = ybosiz;
        olddist = -1;
        nosol = 0;
        id = new byte[xbosiz * ybosiz];
        sid = new short[sidxbosiz * sidybosiz];
        // solBitmap and zBitmap are screen-sized, while fowBitmapMask uses map coordinates and is
        // cropped and scaled each time it is shown.
        solBitmap = Bitmap.createBitmap(xscrsiz, yscrsiz, Bitmap.Config.ARGB_8888);
        solCanvas = new Canvas(solBitmap);
        fowBitmapMask = Bitmap.createBitmap(xbosiz, ybosiz, Bitmap.Config.ARGB_8888);
        fowCanvas = new Canvas(fowBitmapMask);
        zBitmap = Bitmap.createBitmap(xscrsiz, yscrsiz, Bitmap.Config.ARGB_8888);
        zCanvas = new Canvas(zBitmap);
        qzbmp = Bitmap.createBitmap(qzxsiz, qzysiz, Bitmap.Config.ARGB_8888);

        // lines, paths etc.
        lpaint.setColor(0xFFFFFFFF);
        lpaint.setStrokeWidth(5);
        lpaint.setStyle(Paint.Style.STROKE);
        lpaint.setStrokeJoin(Paint.Join.ROUND);
        lpaint.setStrokeCap(Paint.Cap.ROUND);

        // message paints
        mespaint.setColor(0x770000ff);
        shadowpaint.setColor(0x88000000);
        shadowpaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        tpaint.setColor(0xffffffff);
        // Text sizes follow the display density, so text keeps roughly the same physical size on
        // different screens.
        tpaint.setTextSize(12 * density + 0.5f);
        barpaint.setColor(0xff00ff00);
        barpaint.setStrokeCap(Paint.Cap.ROUND);
        barpaint.setStrokeWidth(5);
        wlpaint.setColor(0xffffffff);
        wlpaint.setStyle(Paint.Style.STROKE);
        wlpaint.setStrokeWidth(2);
        ypaint.setColor(0xffffff00);
        ypaint.setTextSize(18 * density + 0.5f);
        hpaint.setColor(0x55ff0000);

        gpaint.setColor(0xFF000000);
        gpaint.setStyle(android.graphics.Paint.Style.STROKE);
        gpaint.setStrokeWidth(5);
        gpaint.setStrokeJoin(Paint.Join.ROUND);
        landpaint.setStyle(android.graphics.Paint.Style.FILL);

        bpaint.setColor(0xFF000000);

        // Right-aligns the title 5 pixels from the edge; ylogo uses the full view height, so the
        // title sits in the bottom strip and is drawn while nothing is selected.
        ypaint.getTextBounds("Knights&Peasants", 0, 16, r);
        xlogo = xscrsiz - r.width() - 5;
        ylogo = _yscrsiz - 5;

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setOnTouchListener(this);
        requestFocus();

        // bitmaps
        kruis = BitmapFactory.decodeResource(getResources(), R.drawable.kruis);
        bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.knpt3);
        bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.knpt4);
        bmpbutcast = BitmapFactory.decodeResource(getResources(), R.drawable.knptbut);
        bmpbutcan = BitmapFactory.decodeResource(getResources(), R.drawable.knpbut3);
        mapbg = BitmapFactory.decodeResource(getResources(), R.drawable.mapbg);
        // The background is scaled to map size, so one mapbg pixel equals one map pixel;
        // prepbackground later draws the connection lines and land halos straight into it through
        // bgcanvas.
        mapbg = Bitmap.createScaledBitmap(mapbg, xbosiz, ybosiz, true);

        bgcanvas = new Canvas(mapbg);
        // Index 0 stays empty, because sprites are looked up by clan number 1 to 5.
        sol[1] = BitmapFactory.decodeResource(getResources(), R.drawable.sol1);
        sol[2] = BitmapFactory.decodeResource(getResources(), R.drawable.sol2);
        sol[3] = BitmapFactory.decodeResource(getResources(), R.drawable.sol3);
        sol[4] = BitmapFactory.decodeResource(getResources(), R.drawable.sol4);
        sol[5] = BitmapFactory.decodeResource(getResources(), R.drawable.sol5);

        flagbmp = BitmapFactory.decodeResource(getResources(), R.drawable.flag);
        // Button sizes come from the screen width: with xscrsiz 480, butxsiz = 400/2 - 20 = 180
        // and nobut = 440/50 = 8 number buttons, using integer division before the floor.
        butxsiz = ((xscrsiz - 80) / 2) - 20;
        nobut = (int) Math.floor((xscrsiz - 40) / 50);
        obutsiz = 40;
        butysiz = 60;
        bmpbutcast = Bitmap.createScaledBitmap(bmpbutcast, 32, 32, false);
        bmpbutcan = Bitmap.createScaledBitmap(bmpbutcan, 32, 32, false);
        // setrects must run before sethelp, because the help code writes into the rects that
        // setrects allocates.
        setrects();
        sethelp(-1);
    }

    /**
     * Among the lands connected to land that this clan does not own, picks the one whose owning
     * clan has the most soldiers (clanstr from assesssituation), keeping the first land on ties,
     * and sends a random share of the troops there. Needs clan, land and sil already set by doAI
     * and assesssituation.
     */
    public void AIAttackStrongClan() {
        if (sil[land] > 1) {
            int max = 0;
            int tland = -1;
            for (int n = 1; n < nolands; n++) {
                if (landcon[land * nolands + n] > 0) {
                    if (isofclan[n] != clan) {
                        if (clanstr[isofclan[n]] > max) {
                            max = clanstr[isofclan[n]];
                            tland = n;
                        }
                    }
                }
            }
            if (tland > -1) {
                // floor(random*sil) gives 0 to sil-1 soldiers; sil also counts castle hit points,
                // so sendsols caps the number at the idle soldiers actually present.
                sendsols(land, tland, (int) Math.floor(Math.random() * sil[land]));
            }
        }
    }

    /**
     * The land the AI is acting from, set by doAI and shared by all the AI* methods.
     */
    int land;

    /**
     * Targets the connected foreign land with the fewest soldiers; min starts at 100, so a land
     * holding 100 or more is never picked.
     */
    public void AIAttackWeakLand() {
        if (sil[land] > 1) {
            int min = 100;
            int tland = -1;
            for (int n = 1; n < nolands; n++) {
                if (landcon[land * nolands + n] > 0) {
                    if (isofclan[n] != clan) {
                        if (sil[n] < min) {
                            min = sil[n];
                            tland = n;
                        }
                    }
                }
            }
            if (tland > -1) {
                sendsols(land, tland, (int) Math.floor(Math.random() * sil[land]));
            }
        }
    }

    /**
     * Keeps the last connected land owned by clan 1, the player, in index order.
     */
    public void AIAttackYellow() {
        if (sil[land] > 1) {
            int tland = -1;
            for (int n = 1; n < nolands; n++) {
                if (landcon[land * nolands + n] > 0) {
                    if (isofclan[n] == 1) {
                        tland = n;
                    }
                }
            }
            if (tland > -1) {
                sendsols(land, tland, (int) Math.floor(Math.random() * sil[land]));
            }
        }
    }

    /**
     * Reinforces the own neighbouring land under the most pressure: a target must have more
     * adjacent enemy soldiers than this land and the largest such count. Example: with 3 enemies
     * here and own neighbours facing 2 and 7, the soldiers go to the one facing 7.
     */
    public void AIDefenseMove() {
        if (sil[land] > 1) {
            int countenems1 = countenems(land);
            int max = 0;
            int tland = -1;
            for (int n = 1; n < nolands; n++) {
                if (landcon[land * nolands + n] > 0) {
                    if (isofclan[n] == isofclan[land]) {
                        int countenems2 = countenems(n);
                        if (countenems2 > max && countenems2 > countenems1) {
                            max = countenems2;
                            tland = n;
                        }
                    }
                }
            }
            if (tland > -1) {
                sendsols(land, tland, (int) Math.floor(Math.random() * sil[land]));
            }
        }
    }

    /**
     * Moves troops one step along disttowar toward the front. disttowar only drops below 100 for
     * this clan's own lands, so the target is always an own land: the last one in index order that
     * is closer to a war.
     */
    public void AIMoveToWar() {
        if (sil[land] > 1) {
            int tland = -1;
            for (int n = 1; n < nolands; n++) {
                if (landcon[land * nolands + n] > 0) {
                    if (disttowar[n] < disttowar[land]) {
                        tland = n;
                    }
                }
            }
            if (tland > -1) {
                sendsols(land, tland, (int) Math.floor(Math.random() * sil[land]));
            }
        }
    }

    /**
     * Makes ten random draws over 0 to nolands-1; a draw counts only if that land is connected and
     * not 0, and the last such draw wins, so the move may target an own land or a foreign one.
     */
    public void AIRandomMove() {
        if (sil[land] > 1) {
            int trand = -1;
            // try a few random lands
            for (int n = 0; n < 10; n++) {
                int r = (int) Math.floor(Math.random() * (nolands));
                if (landcon[land * nolands + r] > 0) {
                    if (r > 0) {
                        trand = r;
                    }
                }
            }
            if (trand > -1) {
                sendsols(land, trand, (int) Math.floor(Math.random() * sil[land]));
            }
        }
    }

    /**
     * useradddef also calls this; the land is redrawn so the flag appears.
     */
    public void adddef(int i) {
        def[i] = 5;
        drawland(i);
    }

    public void assesssituation() {
        // AI: count soldiers per clan and land, enemies near the clan and distances to war
        for (int n = 1; n < noclans + 1; n++) {
            clanstr[n] = 0;
        }
        for (int n = 0; n < nolands; n++) {
            // sil starts at the castle hit points, so a castle counts as extra defenders when
            // targets are chosen.
            sil[n] = hascast[n];
            noens[n] = 0;
            disttowar[n] = 100;
        }
        for (int s = 0; s < nosol; s++) {
            if (csol[s] > 0) {
                clanstr[csol[s]]++;
                sil[landsol[s]]++;
            }
        }
        for (int n = 1; n < nolands; n++) {
            if (isofclan[n] == clan) {
                for (int n2 = 1; n2 < nolands; n2++) {
                    // A neighbour counts as an enemy when it belongs to the player (clan 1), or to
                    // any other clan while truedif is below 4.5; at higher difficulty the computer
                    // clans ignore each other. Lands that touch an enemy get distance 0.
                    if (landcon[n * nolands + n2] == 1 && (isofclan[n2] == 1 || truedif < 4.5 && isofclan[n2] != clan)) {
                        noens[n] += sil[n2];
                        disttowar[n] = 0;
                    }
                }
            }
        }
        // Breadth-first spreading over own lands: pass d gives the own neighbours of distance-d
        // lands the value d+1, up to 7, and lands further away or cut off stay at 100. Example: an
        // own chain A-B-C with A at the front gives B 1 and C 2.
        for (int d = 0; d < 7; d++) {
            for (int n = 1; n < nolands; n++) {
                if (disttowar[n] == d) {
                    for (int n2 = 1; n2 < nolands; n2++) {
                        if (isofclan[n2] == clan && landcon[n * nolands + n2] == 1 && disttowar[n2] > d + 1) {
                            disttowar[n2] = d + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tutorial state machine: i names the event that just happened and hnum the current step, and
     * the message changes only when the two match. Events are 0 zoom tap, 1 land selected, 2 back
     * key, 3 second land chosen, 4 knights sent, 5 build menu, 7 training ordered, 8 knight
     * trained, 9 autosend set, 10 autosend cancelled, 11 castle built and 12 castle reselected.
     * Nothing happens while helping is false.
     */
    public void sethelp(int i) {
        // helpscreen system
        if (helping) {
            // The hnum 0 test comes before the -1 test, so one call moves at most one step.
            if (i == 0) {
                if (hnum == 0) {
                    hnum = 0;
                    hstr = "Select a yellow territory.";
                }
                if (hnum == -1) {
                    hnum = 0;
                    hstr = "Tap map to zoom.";
                }
            }
            if (i == 2) {
                if (hnum == 1) {
                    hnum = 100;
                    setbighscreen();
                }
            }
            if (i == 1) {
                if (hnum == 0) {
                    hnum = 1;
                    hstr = "To deselect, click the back button";
                }
                if (hnum == 100) {
                    hnum = 3;
                    hstr = "Now select a neighbouring territory.";
                    setrects();
                }
                // If the selected land already has a castle, the build steps are skipped: hnum
                // jumps to 7, and the next test moves it straight on to 8 in the same call.
                if (hnum == 5) {
                    hnum = 6;
                    hstr = "Tap the build button below.";
                    if (hascast[isel] > 0) {
                        hnum = 7;
                    }
                }
                if (hnum == 7) {
                    hnum = 8;
                    hstr = "And tap the castle once more.";
                }
                if (hnum == 11) {
                    hnum = 12;
                    hstr = "... and a connected land...";
                }
                // Each step's successor is tested earlier (15 before 14, 18 before 17), so a
                // single selection never runs two steps.
                if (hnum == 15) {
                    hnum = 16;
                    hstr = "And tap the cancel button below.";
                }
                if (hnum == 14) {
                    hnum = 15;
                    hstr = "To cancel autosend, select the country.";
                }
                if (hnum == 18) {
                    helping = false;
                }
                if (hnum == 17) {
                    hnum = 18;
                    hstr = "Have fun playing Knights&Peasants!";
                }
            }
            if (i == 3) {
                if (hnum == 3) {
                    hnum = 4;
                    hstr = "Send some knights.";
                }
                if (hnum == 12) {
                    hnum = 13;
                    hstr = "Tap 'Set Autosend' above.";
                }
            }
            if (i == 4) {
                if (hnum == 4) {
                    hnum = 5;
                    hstr = "Good! Select a yellow land once again.";
                }
            }
            if (i == 7) {
                if (hnum == 9) {
                    hnum = 10;
                    hstr = "Nice, now wait till a knight is trained.";
                }
            }
            if (i == 5) {
                if (hnum == 6) {
                    hstr = "And build a castle...";
                }
            }
            if (i == 8) {
                if (hnum == 10) {
                    hnum = 11;
                    hstr = "New Knight! Select a yellow land now.";
                }
            }
            if (i == 9) {
                if (hnum == 13) {
                    hnum = 14;
                    hstr = "New or arriving knights are redirected.";
                }
            }
            if (i == 10) {
                if (hnum == 16) {
                    hnum = 17;
                    hstr = "Well done! This is the end of help.";
                }
            }
            if (i == 11) {
                if (hnum == 6) {
                    hnum = 7;
                    hstr = "Great! Now select the castle.";
                }
            }
            if (i == 12) {
                if (hnum == 8) {
                    hnum = 9;
                    hstr = "Train some knights.";
                }
            }
            // Step 100 uses the big box sized by setbighscreen, so the one-line box is not resized
            // over it.
            if (hnum != 100) {
                prepbox(hstr, hrect, hshad, 10, 13 + (int) yh);
            }
        }

    }

    /**
     * Drawn instead of the single line while hnum is 100, with every line offset from yh, the top
     * of the box.
     */
    public void bighscreen(Canvas c) {
        c.drawText("To win, conquer the whole map.", 10, 20 + yh, tpaint);
        c.drawText("To get gold, destroy enemy castles,", 10, 50 + yh, tpaint);
        c.drawText("or conquer enemy terrain.", 10, 65 + yh, tpaint);
        c.drawText("Your territories also get you gold.", 10, 80 + yh, tpaint);
        c.drawText("Now you'll learn how to conquer.", 10, 105 + yh, tpaint);
        c.drawText("Select a yellow land.", 10, 120 + yh, tpaint);
    }

    /**
     * Handles a tap while the build menu is open: the left half of the screen buys a castle and
     * the right half a defense. Example: with 250 gold the castle is bought (cred[1] > 199),
     * leaving 50; with 150 the price message appears. The menu closes either way.
     */
    public void build(float x1) {
        if (x1 < (xscrsiz / 2)) {
            if (hascast[isel] == 0) {
                if (cred[1] > (castpric - 1)) {
                    hascast[isel] = 5;
                    // The castle is drawn at once and then the whole land is redrawn, so both the
                    // zoomed view and the minimap show it.
                    drawcast(isel, zCanvas, totzf, xos, yos);
                    cred[1] = cred[1] - castpric;
                    drawland(isel);
                    setmes("You built a castle!");
                    sethelp(11);
                } else {
                    setmes("A castle costs " + castpric + " gold.");
                }
            }
        } else {
            useradddef();
            drawland(isel);
        }
        unselect();
    }

    public void buysomething() {
        building = true;
    }

    /**
     * Zooms so that the point (x1,y1), given in map pixels, is centred, clamped so the crop stays
     * inside the map. Example: xbosiz 400 and zfact 0.5 give a 200-pixel crop; x1 = 350 asks for
     * xos 250, which is clamped to 200.
     */
    public void calconetouchzoom(float x1, float y1, float zfact) {
        this.zfact = zfact;
        xcropsiz = (int) (xbosiz * this.zfact);
        ycropsiz = (int) (ybosiz * this.zfact);
        xos = (int) Math.min(Math.max(x1 - (xcropsiz / 2), 0), xbosiz - xcropsiz);
        yos = (int) Math.min(Math.max(y1 - (ycropsiz / 2), 0), ybosiz - ycropsiz);
    }

    /**
     * Keeps the map point under the pinch centre fixed: that point is xos +
     * xfocus*oldzfact*begzfact before the zoom and must equal the new xos + xfocus*zfact*begzfact
     * after it, so xos moves by the difference and is then clamped to the map. The caller has
     * already updated zfact.
     */
    public void calczoom(float xfocus, float yfocus, float oldzfact) {
        // normal zoom function
        xcropsiz = (int) (xbosiz * zfact);
        ycropsiz = (int) (ybosiz * zfact);
        xos = (int) Math.min(Math.max(xos + ((xfocus * oldzfact * begzfact) - (xfocus * zfact * begzfact)), 0), xbosiz - xcropsiz);
        yos = (int) Math.min(Math.max(yos + ((yfocus * oldzfact * begzfact) - (yfocus * zfact * begzfact)), 0), ybosiz - ycropsiz);
    }

    /**
     * Called for the right and lower neighbour of every tile in postdesign1. It returns true and
     * records the pair in both directions when that neighbour is a different land or empty (0),
     * and false when it is the same land or already a border tile (value nolands). Row and column
     * 0 get written too, but every land loop starts at 1.
     */
    public boolean check(int x1, int y1, int id) {
        // connect land id with the land at point x1,y1 if they differ
        byte n;
        n = gid(x1, y1);
        if (n == nolands) {
            return false;
        } else {
            if (n != id) {
                landcon[id * nolands + n] = 1;
                landcon[n * nolands + id] = 1;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Copies the landscape layer over the soldier layer, erasing all sprites before solloop draws
     * them again.
     */
    public void clearallsols() {
        // clear the complete screen with sprites
        solCanvas.drawBitmap(zBitmap, 0, 0, mBitmapPaint);
    }

    /**
     * Sums sil over connected lands owned by a different clan than land i; sil must be fresh from
     * assesssituation.
     */
    public int countenems(int i) {
        int tot = 0;
        for (int n = 1; n < nolands; n++) {
            if (landcon[i * nolands + n] > 0) {
                if (isofclan[n] != isofclan[i]) {
                    tot += sil[n];
                }
            }
        }
        return tot;
    }

    /**
     * Counts idle soldiers only: destland equals landsol exactly when a soldier has no pending
     * move to another land.
     */
    public void countnonmovingsols(int n) {
        // count non-moving soldiers in land number n
        solsinland = 0;
        for (int i = 0; i < nosol; i++) {
            if (landsol[i] == n) {
                if (destland[i] == landsol[i]) {
                    if (csol[i] > 0) {
                        solsinland++;
                    }
                }
            }
        }
    }

    public void countsols(int land) {
        // count the total number of soldiers in land number LAND
        solsinland = 0;
        for (int i = 0; i < nosol; i++) {
            if (landsol[i] == land) {
                if (csol[i] > 0) {
                    solsinland++;
                }
            }
        }
    }

    /**
     * Grows lands toward the density target: while fewer tiles are filled than
     * xbosiz*ybosiz*mapdens, 200 random walks of up to 200 steps start at random points, and a
     * point on an empty tile does nothing in dogrowthing. Example: a 400x666 map at density 0.5
     * aims for 133200 tiles.
     */
    public void design() {
        if (mapfill < (xbosiz * ybosiz * mapdens)) {
            for (int n = 0; n < 200; n++) {
                dogrowthing((int) (Math.random() * xbosiz),
                        (int) (Math.random() * ybosiz), 200);
            }
        }
    }

    /**
     * Each call acts with probability 0.001*nolands*dif, for example 0.1 with 50 lands at dif 2,
     * for one random computer clan (2 to noclans) on one of its lands found by nolands random
     * draws. The last draw that hits that clan wins; if none hits, the call does nothing.
     */
    public void doAI() {
        if (Math.random() < (0.001 * nolands * dif)) {
            // pick a random AI clan
            clan = (int) Math.floor(Math.random() * (noclans - 1)) + 2;
            // find a random land of this clan
            land = -1;
            for (int n = 0; n < nolands; n++) {
                int r = (int) Math.floor(Math.random() * (nolands));
                if (isofclan[r] == clan) {
                    land = r;
                }
            }
            // if random land found
            if (land > -1) {
                // truedif adds the ratio of player gold to the total computer gold, using integer
                // division: dif 2 with 600 against 400 gives 3. Higher values make attacks on the
                // player more likely below.
                truedif = dif + cred[1] / (cred[2] + cred[3] + cred[4] + cred[5]);
                assesssituation();
                // try to build stuff
                // if enough money
                if (cred[clan] > castpric) {
                    if (Math.random() < 0.3) {
                        if (hascast[land] == 0) {
                            hascast[land] = 5;
                            cred[clan] = cred[clan] - castpric;
                        }
                    }
                }
                if (cred[clan] > defpric) {
                    if (Math.random() < 0.2) {
                        if (def[land] == 0) {
                            def[land] = 5;
                            cred[clan] = cred[clan] - defpric;
                        }
                    }
                }
                if (cred[clan] > solpric) {
                    if (hascast[land] > 0) {
                        if (order[land] < 2) {
                            order[land]++;
                            cred[clan] = cred[clan] - solpric;
                        }
                    }
                }
                // With no enemies next to the land, troops move toward the front; otherwise r runs
                // from 0 to 2+truedif. Example: truedif 3 gives r from 0 to 5, so values 4 and 5,
                // two chances in six, attack the player.
                if (noens[land] == 0) {
                    AIMoveToWar();
                } else {
                    int r = (int) Math.floor(Math.random() * (3 + truedif));
                    if (r == 0) {
                        AIAttackWeakLand();
                    }
                    if (r == 1) {
                        AIRandomMove();
                    }
                    if (r == 2) {
                        AIDefenseMove();
                    }
                    if (r == 3) {
                        AIAttackStrongClan();
                    }
                    if (r > 3) {
                        AIAttackYellow();
                    }
                }
            }
        }
    }

    /**
     * Turns the tap x into a button number: buttons are obutsiz wide with 10-pixel gaps starting
     * at 20, so x = 130 gives floor(110/50)+1 = 3 knights, capped at what the gold allows. A tap
     * left of x = 20 orders 0 knights. The order adds to any that are already pending.
     */
    public void doOrder(float x1, float y1) {
        int n = (int) Math.min((int) Math.floor((x1 - 20) / (obutsiz + 10)) + 1, Math.floor(cred[1] / solpric));
        order[isel] = order[isel] + n;
        unselect();
        cred[1] = cred[1] - (n * solpric);
        setmes("Training " + n + " knights.");
        sethelp(7);
    }

    /**
     * Random-walk growth from (x1,y1), which must lie in a land (id not 0): each step claims the
     * four neighbours through grow2, then moves x or y by -1, 0 or 1. It stops after stop steps or
     * when a step claims no neighbour, which happens once all four are another land, a border or
     * the map frame. The land number is fixed at the start, even if the walk wanders onto another
     * land.
     */
    public void dogrowthing(int x1, int y1, int stop) {
        int m = 0;
        int x = 0;
        int y = 0;
        byte id = gid(x1, y1);
        if (id != 0) {
            didgrow = 1;
            do {
                didgrow = 0;
                grow2(x1 - 1, y1, id);
                grow2(x1 + 1, y1, id);
                grow2(x1, y1 - 1, id);
                grow2(x1, y1 + 1, id);
                if (Math.random() > 0.5) {
                    x = (int) Math.floor(Math.random() * 3) - 1;
                    x1 = x1 + x;
                } else {
                    y = (int) Math.floor(Math.random() * 3) - 1;
                    y1 = y1 + y;
                }
                m++;
            } while (m < stop && didgrow == 1);
        }
    }

    /**
     * Highlights the selection on three canvases: the zoomed one through drawsel, the soldier
     * layer and the minimap. The path is rebuilt at minimap scale for the minimap and set back to
     * zoomed scale last, because later drawing uses l[isel].p at that scale; the stroke width is
     * restored to the zoomed value.
     */
    public void doselect() {
        drawsel();
        gpaint.setColor(0xffffffff);
        solCanvas.drawPath(l[isel].p, gpaint);
        l[isel].setquickpath(qzfact2);
        gpaint.setStrokeWidth(2 / qzfact2);
        qzCanvas.drawPath(l[isel].p, gpaint);
        l[isel].setpath(totzf, xos, yos);
        gpaint.setColor(0xff000000);
        gpaint.setStrokeWidth(3 / totzf);
    }

    /**
     * Full-detail redraw after a zoom or pan: crops mapbg to the visible window and scales it to
     * the screen, paints only the lands whose bounding box overlaps the screen, overlays the
     * cropped fog mask, then rescales the soldier sprites and resets the soldier layer.
     */
    public void dozoom() {
        // zoom function
        totzf = zfact * begzfact;
        prepbmp(totzf);
        Bitmap cropmap;
        cropmap = Bitmap.createBitmap(mapbg, xos, yos, xcropsiz, ycropsiz);
        cropmap = Bitmap.createScaledBitmap(cropmap, xscrsiz, yscrsiz, true);

        // zBitmap is replaced rather than drawn into, so zCanvas has to be rebuilt on the new
        // bitmap.
        zBitmap = cropmap;
        zCanvas = new Canvas(zBitmap);
        gpaint.setStrokeWidth(3 / totzf);
        for (int n = 1; n < nolands; n++) {
            if ((xlmin[n] - xos) / totzf < xscrsiz && (ylmin[n] - yos) / totzf < yscrsiz) {
                if ((xlmax[n] - xos) / totzf > 0 && (ylmax[n] - yos) / totzf > 0) {
                    l[n].setpath(totzf, xos, yos);
                    landpaint.setColor(clancol[isofclan[n]]);
                    zCanvas.drawPath(l[n].p, landpaint);
                    zCanvas.drawPath(l[n].p, gpaint);
                    drawcast(n, zCanvas, totzf, xos, yos);
                }
            }
        }
        if (isel > -1) {
            drawsel();
        }
        // draw the fow bitmap mask
        Bitmap fowcropbmp;
        fowcropbmp = Bitmap.createBitmap(fowBitmapMask, xos, yos, xcropsiz, ycropsiz);
        fowcropbmp = Bitmap.createScaledBitmap(fowcropbmp, xscrsiz, yscrsiz, true);
        zCanvas.drawBitmap(fowcropbmp, 0, 0, null);
        // draw soldiers
        solsiz = (int) (5 / totzf);
        solsiz2 = solsiz / 2;
        for (int s = 1; s < 6; s++) {
            solz[s] = Bitmap.createScaledBitmap(sol[s], solsiz, solsiz, false);
        }
        clearallsols();
    }

    /**
     * dotos shifts the dashes; the 10+20 pattern repeats every 30 pixels, matching how dotos wraps
     * in onDraw, so the line seems to march.
     */
    public void drawDotLine(float x1, float y1, float x2, float y2, Canvas c) {
        // dashed line, dotos shifts the dashes for animation
        lpaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, dotos));
        float totzf2 = zfact * begzfact;
        c.drawLine((x1 - xos) / totzf2, (y1 - yos) / totzf2, (x2 - xos) / totzf2, (y2 - yos) / totzf2, lpaint);
    }

    /**
     * Draws the castle and flag of land n at its centre with the bitmaps last scaled by prepbmp,
     * which must match the scale passed here. Offsets are in map pixels before the division, so
     * they scale with the zoom.
     */
    public void drawcast(int n,
                         Canvas c,
                         float totzf,
                         float _xos,
                         float _yos) {
        if (hascast[n] > 0) {
            // Above 2 hit points the intact castle image is used, otherwise the damaged one.
            if (hascast[n] > 2) {
                c.drawBitmap(zcastbmp, (xl[n] - 4 - _xos) / totzf, (yl[n] - 4 - _yos) / totzf, null);
            } else {
                c.drawBitmap(zcastbmp2, (xl[n] - 4 - _xos) / totzf, (yl[n] - 4 - _yos) / totzf, null);
            }
        }
        if (def[n] > 0) {
            // draw flag
            bpaint.setColor(0xFFff8800);
            bpaint.setStrokeWidth(1 / totzf);
            c.drawLine((xl[n] - 6 - _xos) / totzf, (yl[n] - 4 - _yos) / totzf, (xl[n] - 6 - _xos) / totzf, (yl[n] + 7 - _yos) / totzf, bpaint);
            // The flag sits def pixels up the pole: at def 5 its top is 4 map pixels above the
            // centre, and it drops one pixel for each point lost.
            c.drawBitmap(zflagbmp, (xl[n] - 8 - _xos) / totzf, (yl[n] + 1 - def[n] - _yos) / totzf, null);
            bpaint.setColor(0xFF000000);
        }
    }

    /**
     * Redraws one land on both the minimap and the zoomed canvas: a texture fill cut from mapbg,
     * the translucent clan colour over it, and the border, white when it is the selected land.
     * Fogged lands are left untouched. Because prepbmp runs for each scale, the castle bitmaps end
     * up sized for totzf.
     */
    public void drawland(int n) {
        // quick procedure to draw one land again
        if (!fow[n]) {
            int landcol = clancol[isofclan[n]];
            int tmpxmin = Math.max(1, xlmin[n]);
            int tmpymin = Math.max(1, ylmin[n]);

            Matrix mat;
            mat = new Matrix();

            // quickzoom/minimap drawing
            Bitmap texcropmap, quickmatmap, normalmatmap;
            texcropmap = Bitmap.createBitmap(mapbg, tmpxmin, tmpymin, xlmax[n] - tmpxmin, ylmax[n] - tmpymin);
            quickmatmap = Bitmap.createScaledBitmap(texcropmap, (int) ((xlmax[n] - tmpxmin) / qzfact2), (int) ((ylmax[n] - tmpymin) / qzfact2), true);
            normalmatmap = Bitmap.createScaledBitmap(texcropmap, (int)((xlmax[n] - tmpxmin) / totzf), (int)((ylmax[n] - tmpymin) / totzf), true);
            BitmapShader tx = new BitmapShader(quickmatmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint mm = new Paint();
            mm.setStyle(Paint.Style.FILL);
            mm.setShader(tx);
            if (n == isel) {
                gpaint.setColor(0xffffffff);
            }
            // The texture bitmap starts at the land's bounding box, so the shader is shifted
            // there; CLAMP repeats the edge pixels wherever the outline reaches past the texture.
            mat.setTranslate(xlmin[n] / qzfact2, ylmin[n] / qzfact2);
            tx.setLocalMatrix(mat);

            prepbmp(qzfact2);
            gpaint.setStrokeWidth(2 / qzfact2);
            l[n].setquickpath(qzfact2);
            landpaint.setColor(landcol);
            qzCanvas.drawPath(l[n].p, mm);
            qzCanvas.drawPath(l[n].p, landpaint);
            qzCanvas.drawPath(l[n].p, gpaint);
            drawcast(n, qzCanvas, qzfact2, 0, 0);

            // normal zoom drawing
            prepbmp(totzf);
            BitmapShader tx2 = new BitmapShader(normalmatmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mat.setTranslate((tmpxmin - xos)/ totzf, (tmpymin - yos)/ totzf);
            tx2.setLocalMatrix(mat);
            mm.setShader(tx2);
            gpaint.setStrokeWidth(3 / totzf);
            l[n].setpath(totzf, xos, yos);
            zCanvas.drawPath(l[n].p, mm);
            zCanvas.drawPath(l[n].p, landpaint);
            zCanvas.drawPath(l[n].p, gpaint);
            drawcast(n, zCanvas, totzf, xos, yos);
            gpaint.setColor(0xFF000000);
        }
    }

    /**
     * Needs the bounds from postdesign1; l[0] stays null, and every loop over l starts at 1.
     * prepbackground then draws the connections and halos into mapbg.
     */
    public void drawmap() {
        prepmap();
        for (int n = 1; n < nolands; n = n + 1) {
            l[n] = new Land();
            l[n].generateLand(id, xlmin[n], ylmin[n], xlmax[n], ylmax[n], n, xbosiz, ybosiz, nolands);
        }
        prepbackground();
    }

    /**
     * Paints only when the selected land's bounding box overlaps the screen.
     */
    public void drawsel() {
        // draw the selection of land
        if ((xlmin[isel] - xos) / totzf < xscrsiz && (ylmin[isel] - yos) / totzf < yscrsiz) {
            if ((xlmax[isel] - xos) / totzf > 0 && (ylmax[isel] - yos) / totzf > 0) {
                gpaint.setColor(0xffffffff);
                zCanvas.drawPath(l[isel].p, gpaint);
                gpaint.setColor(0xff000000);
            }
        }
    }

    /**
     * Converts map coordinates to screen coordinates and centres the sprite, which is chosen by
     * the soldier's clan.
     */
    public void drawsol(float x1, float y1, int s) {
        // draw soldier number S at position X1,Y1 into the right canvas
        x1 = (x1 - xos) / totzf - solsiz2;
        y1 = (y1 - yos) / totzf - solsiz2;
        solCanvas.drawBitmap(solz[csol[s]], x1, y1, null);
    }

    /**
     * Result of findsol: the index of a defending soldier, or -1.
     */
    int enem;

    /**
     * Scans all maxnosol slots and keeps the highest index of a live soldier belonging to the
     * land; slots from nosol up are never written, so they count as dead.
     */
    public void findsol(int land) {
        enem = -1;
        for (int s = 0; s < maxnosol; s++) {
            if (landsol[s] == land) {
                if (csol[s] > 0) {
                    enem = s;
                }
            }
        }
    }

    int solsiz;

    /**
     * Capture reward: 50 plus 80*nolands divided by soldiers plus lands, with lands counted one
     * higher so the divisor is never zero. Example: nolands 50, 20 soldiers and 8 lands give 50 +
     * 4000/29 = 187 gold, so weaker clans earn more.
     */
    public int getbonus(int id) {
        int lands = 1;
        for (int n2 = 0; n2 < nolands; n2++) {
            if (isofclan[n2] == id) {
                lands++;
            }
        }
        return 50 + (int) Math.floor(80 * nolands / (clanstr[id] + lands));
    }

    /**
     * Converts the tap in x1,y1 from screen pixels to map pixels in place, clamped to the map.
     */
    public void getxy() {
        x1 = Math.max(Math.min(x1 * zfact * begzfact + xos, xbosiz - 1), 0);
        y1 = Math.max(Math.min(y1 * zfact * begzfact + yos, ybosiz - 1), 0);
    }

    /**
     * Column-order indexing, matching pid: x*ybosiz+y.
     */
    public byte gid(int x1, int y1) {
        // returns the land id number of a point on the map
        return id[(x1 * ybosiz) + y1];
    }

    /**
     * Unconditional write used for the seed squares; mapfill counts every write, including tiles
     * another seed already took.
     */
    public void grow(int x1, int y1, byte n) {
        // grow a tile if possible
        if (x1 > -1 && x1 < xbosiz && y1 > -1 && y1 < ybosiz) {
            pid(x1, y1, n);
            mapfill++;
        }
    }

    /**
     * Claims a tile only if it is empty or already this land, and never on the outer 1-pixel
     * frame, so lands stay off the map edge. didgrow is set even when the tile was already owned,
     * so a walk inside its own land keeps going; only new tiles raise mapfill.
     */
    public void grow2(int x1, int y1, byte n) {
        // grow a tile if possible
        byte nid;
        if (x1 > 0 && x1 < xbosiz - 1 && y1 > 0 && y1 < ybosiz - 1) {
            nid = gid(x1, y1);
            if (nid == 0 || nid == n) {
                pid(x1, y1, n);
                didgrow = 1;
                if (nid == 0) {
                    mapfill++;
                }
            }
        }
    }

    /**
     * Same column order, on the grid reduced by sidfact.
     */
    public short gsid(int x1, int y1) {
        // return the land id on the reduced grid
        return sid[(x1 * sidybosiz) + y1];
    }

    /**
     * The landcounter branch runs once every 11 calls: a land with pending orders advances
     * ordcounter, and after 11 advances a soldier appears, so one knight takes 121 calls.
     * landcounter2 pays income once every 201 calls.
     */
    public void landloop() {
        landcounter++;
        landcounter2++;
        if (landcounter > 10) {
            landcounter = 0;
            userlands = 0;
            for (int n = 1; n < nolands; n++) {
                if (isofclan[n] == 1) {
                    userlands++;
                }
                if (order[n] > 0) {
                    ordcounter[n]++;
                    if (ordcounter[n] > 10) {
                        newsol(n);
                        ordcounter[n] = 0;
                        order[n]--;
                        if (isofclan[n] == 1) {
                            sethelp(8);
                        }
                    }
                }
            }
        } else {
            userlands = 1;
        }

        // earn money
        if (landcounter2 > 200) {
            landcounter2 = 0;
            // Each land pays its owner 3 gold, so 12 lands give 36.
            int income[] = new int[noclans + 1];
            for (int n = 1; n < nolands; n++) {
                income[isofclan[n]] += 3;
            }
            for (int n = 1; n < noclans + 1; n++) {
                cred[n] += income[n];
            }

            // When the player has more soldiers than half of all computer clans together, each
            // computer clan gets nolands/2 extra gold, for example 25 with 50 lands.
            if (clanstr[1] > (clanstr[2] + clanstr[3] + clanstr[4] + clanstr[5]) / 2) {
                yellowstrong = true;
                for (int n = 2; n < noclans + 1; n++) {
                    cred[n] += nolands / 2;
                }
            } else {
                yellowstrong = false;
            }
            setmes("You earned " + income[1] + " gold");
        }
    }

    /**
     * Steers soldier s toward (xm,ym): each call adds a step clamped to ±0.25 and damps the
     * velocity by 0.7, so on a long run the speed settles near 0.175/0.3 ≈ 0.58 pixels per call.
     * Within 1 pixel on both axes the soldier has arrived, and then it either fights for a foreign
     * destland, enters a friendly one and follows its autosend, or simply stops.
     */
    public void movsol(int s) {
        // move soldiers to targetposition
        float travelx, travely, stepx, stepy;
        travelx = xm[s] - xsol[s];
        travely = ym[s] - ysol[s];
        stepx = Math.max(Math.min(travelx, 0.25f), -0.25f);
        stepy = Math.max(Math.min(travely, 0.25f), -0.25f);
        vx[s] = (vx[s] + stepx) * 0.7f;
        vy[s] = (vy[s] + stepy) * 0.7f;
        xsol[s] = xsol[s] + vx[s];
        ysol[s] = ysol[s] + vy[s];

        if (Math.abs(travelx) < 1 && Math.abs(travely) < 1) {
            if (destland[s] != landsol[s]) {

                // Hostility compares the owners of the source and destination lands, not the
                // soldier's own clan.
                if (isofclan[destland[s]] != isofclan[landsol[s]]) {
                    // fight the defenses, enemy soldiers and castle of the target land
                    boolean keepsearching = true;
                    // enem starts at 0 only so the loop is entered. Each pass resolves one clash:
                    // a defense point absorbs the attacker; a defender found by findsol dies or
                    // kills the attacker on a coin flip; with no defenders left, a castle loses
                    // one hit point and uses up the attacker. The loop ends when the attacker is
                    // gone, or with keepsearching still true when nothing was left to fight.
                    enem = 0;
                    while (keepsearching && enem > -1) {
                        if (def[destland[s]] > 0) {
                            def[destland[s]]--;
                            drawland(destland[s]);
                            csol[s] = 0;
                            keepsearching = false;
                        } else {
                            findsol(destland[s]);
                            if (enem > -1) {
                                if (Math.random() > 0.5) {
                                    csol[enem] = 0;
                                } else {
                                    csol[s] = 0;
                                    keepsearching = false;
                                }
                            } else {
                                if (hascast[destland[s]] > 0) {
                                    hascast[destland[s]]--;
                                    // The land is redrawn when the castle image switches to
                                    // damaged (2) and when it falls (0); destroying it also clears
                                    // pending training and pays 80 gold to the attacker's clan.
                                    if (hascast[destland[s]] == 2) {
                                        drawland(destland[s]);
                                    }
                                    if (hascast[destland[s]] == 0) {
                                        drawland(destland[s]);
                                        order[destland[s]] = 0;
                                        cred[csol[s]] += 80;
                                        if (csol[s] == 1) {
                                            setmes("Castle destroyed! +80 gold!");
                                        }
                                    }
                                    csol[s] = 0;
                                    keepsearching = false;
                                }
                            }
                        }
                    }
                    // capture land
                    if (keepsearching) // check if there are no enemies anymore
                    {
                        // When the player is involved, the fog of war is recomputed and the whole
                        // view rebuilt below.
                        boolean yellowclan = false;
                        if ((isofclan[destland[s]] == 1) || (isofclan[landsol[s]] == 1)) {
                            yellowclan = true;
                        }
                        // A computer soldier that takes the player's selected land drops the
                        // selection first, because the land will no longer belong to the player.
                        if (csol[s] > 1) {
                            if (destland[s] == isel) {
                                unselect();
                            }
                        }
                        // The bonus is computed before the land changes hands, so the captured
                        // land is not yet in the count.
                        int bonus = getbonus(csol[s]);
                        isofclan[destland[s]] = isofclan[landsol[s]];
                        // The captured land's autosend is reset, so the old owner's route no
                        // longer applies.
                        rp[destland[s]] = 0;
                        cred[isofclan[landsol[s]]] += bonus;
                        if (isofclan[landsol[s]] == 1) {
                            setmes("Land conquered! +" + bonus + " Gold!");
                        }
                        drawland(destland[s]);
                        if (yellowclan) {
                            resetfow();
                            dozoom();
                        }
                        landsol[s] = destland[s];
                    }
                } else {
                    // Friendly arrival: if this land has autosend, the soldier is sent on to that
                    // land with ±4 pixels of jitter; otherwise it becomes idle.
                    landsol[s] = destland[s];
                    if (rp[destland[s]] > 0) {
                        xm[s] = xl[rp[destland[s]]] + (float) (Math.random() * 8) - 4;
                        ym[s] = yl[rp[destland[s]]] + (float) (Math.random() * 8) - 4;
                        destland[s] = rp[destland[s]];
                    } else {
                        xm[s] = -1;
                        destland[s] = landsol[s];
                    }
                }
            } else {
                // A local move inside the soldier's own land, such as one from ranmovsol, is
                // finished.
                xm[s] = -1;
            }
        }
    }

    /**
     * Spawns at the land centre in the slot zoekleeg finds; when all maxnosol slots are live,
     * nothing is added. With autosend set, the new soldier heads straight for the target.
     */
    public void newsol(int n) {
        // add a new soldier (from land n)
        zoekleeg();
        if (ileeg > -1) {
            xsol[ileeg] = xl[n];
            ysol[ileeg] = yl[n];
            csol[ileeg] = isofclan[n];
            landsol[ileeg] = n;
            if (rp[n] == 0) {
                destland[ileeg] = n;
                xm[ileeg] = -1;
            } else {
                xm[ileeg] = xl[rp[n]];
                ym[ileeg] = yl[rp[n]];
                destland[ileeg] = rp[n];
            }
        }
    }

    /**
     * Copies the soldier layer, then overlays the interface in order: gold box, autosend lines,
     * selection menus, messages and help. With one land selected it shows the training and build
     * menus or the bottom buttons; with two it shows the dotted send line and the send menu.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(solBitmap, 0, 0, null);
        canvas.drawRoundRect(credshad, 10, 10, shadowpaint);
        canvas.drawRoundRect(credrect, 10, 10, mespaint);
        canvas.drawText("Gold: " + cred[1], xscrsiz - 85, 16, tpaint);
        if (showrpon) {
            showallrp(canvas);
            // The dashes move 2 pixels per frame and wrap at the 30-pixel pattern length.
            dotos = dotos - 2;
            if (dotos < 0) {
                dotos = 30;
            }
        }
        // info text
        if (isel > -1) {
            if (hascast[isel] > 0) {
                showcaststr(canvas);
                showlandinfo(canvas);
            }
            if (rp[isel] > 0) {
                showrp(canvas, isel);
            }
            if (isel2 == -1) {
                if (ordering) {
                    showorderbuttons(canvas);
                }
                if (building) {
                    showbuildbuttons(canvas);
                } else {
                    showbuttonisel(canvas);
                }
            } else {
                drawDotLine(xl[isel], yl[isel], xl[isel2], yl[isel2], canvas);
                showbuttons(canvas);
            }
        } else {
            canvas.drawText("Knights&Peasants", xlogo, ylogo, ypaint);
        }
        if (actmes) {
            if (showcon) {
                showcon(canvas);
            }
            showmes(canvas);
        }
        if (helping) {
            showhelp(canvas);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back is consumed: it deselects, or zooms back out to the whole map. handled stays true,
        // so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // back
            sethelp(2);
            if (isel > -1) {
                unselect();
            } else {
                if (zfact < 1) {
                    calconetouchzoom(0, 0, 1);
                    dozoom();
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * One finger pans and a second finger switches to pinch zoom; a release within 10 pixels of
     * the press counts as a tap. During both gestures the view is redrawn only from the minimap
     * through qzoom, which sets didzoom, so the release after a gesture runs dozoom instead of tap
     * handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // handle touch input
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                panmode = true;
                xold = e.getX();
                yold = e.getY();
                xstart = xold;
                ystart = yold;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                zoommode = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                olddist = -1;
                x1 = 0;
                x2 = 0;
                zoommode = false;
                panmode = false;
                break;
            case MotionEvent.ACTION_UP:
                if (didzoom) {
                    dozoom();
                    didzoom = false;
                } else {
                    x1 = e.getX();
                    y1 = e.getY();
                    if (Math.abs(x1 - xstart) < 10 && Math.abs(y1 - ystart) < 10) {
                        // Taps below yscrsiz land in the 60-pixel bottom strip that holds the
                        // buttons.
                        if (y1 > yscrsiz) {
                            touchbutton();
                        } else {
                            // At full view a tap zooms to half size around the tapped point,
                            // converted to map pixels with begzfact because xos is 0 there.
                            if (zfact == 1 && OTZ) {
                                sethelp(0);
                                calconetouchzoom(x1 * begzfact, y1 * begzfact, .5f);
                                dozoom();
                            } else {
                                if (isel2 == -1) {
                                    // land(s) not selected
                                    if (ordering) {
                                        // user is ordering new soldiers
                                        doOrder(x1, y1);
                                    } else {
                                        if (building) {
                                            build(x1);
                                        } else {
                                            getxy();
                                            short _isel;
                                            // The last map pixels can lie past the reduced grid
                                            // when the map size is not a multiple of sidfact.
                                            _isel = gsid((int) Math.min(x1 / sidfact, sidxbosiz - 1), (int) Math.min(y1 / sidfact, sidybosiz - 1));
                                            if (_isel > 0 && _isel < nolands) {
                                                selland(_isel);
                                            }
                                        }
                                    }
                                } else {
                                    // land(s) selected
                                    usersendsols(x1, y1);
                                    unselect();
                                    isel2 = -1;
                                    isel = -1;
                                }
                            }
                        }
                    }

                }
                // reset numbers
                olddist = -1;
                x1 = 0;
                x2 = 0;
                zoommode = false;
                panmode = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // zoom mode
                if (zoommode) {
                    x1 = e.getX(0);
                    x2 = e.getX(1);
                    y1 = e.getY(0);
                    y2 = e.getY(1);
                    float dist = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
                    // Both the current and the previous finger distance must exceed 50 pixels;
                    // zfact scales by olddist/dist, so spreading the fingers lowers zfact and
                    // zooms in. Example: a distance growing from 100 to 200 halves zfact, within
                    // the range 0.2 to 1.
                    if (olddist > 50) {
                        if (dist > 50) {
                            float oldzfact = zfact;
                            zfact = (float) Math.min(Math.max(zfact * (olddist / dist), 0.2), 1);
                            olddist = dist;
                            xfocus = (x1 + x2) / 2;
                            yfocus = (y1 + y2) / 2;
                            calczoom(xfocus, yfocus, oldzfact);
                            qzoom();
                        }
                    }
                    olddist = dist;
                } else {
                    if (panmode) {
                        x1 = e.getX();
                        y1 = e.getY();
                        // Panning starts only after the finger has moved 10 pixels from the press;
                        // the map offset moves by the finger delta in map pixels, clamped so the
                        // crop stays inside the map.
                        if (Math.abs(xstart - x1) > 10 || Math.abs(ystart - y1) > 10) {
                            xos = (int) Math.min(Math.max(xos + ((xold - x1) * zfact * begzfact), 0), xbosiz - xcropsiz);
                            yos = (int) Math.min(Math.max(yos + ((yold - y1) * zfact * begzfact), 0), ybosiz - ycropsiz);
                            xold = x1;
                            yold = y1;
                            qzoom();
                        }
                    }
                }
                break;
        }
        // Every touch event redraws the view and is consumed.
        invalidate();
        return true;
    }

    /**
     * Opens the training menu with as many number buttons as the gold pays for, up to nobut: 130
     * gold gives 6.
     */
    public void ordersols() {
        if (cred[1] >= solpric) {
            ordering = true;
            nobuttot = (int) Math.min(Math.floor(cred[1] / solpric), nobut);
            sethelp(6);
        } else {
            setmes("A knight costs " + solpric + " gold.");
        }
    }

    /**
     * Column order, matching gid.
     */
    public void pid(int x1, int y1, byte b) {
        // stores the land id number of a point on the map
        id[(x1 * (ybosiz)) + y1] = b;
    }

    /**
     * Derives the map structure from the grown grid: bounding boxes, adjacency and border tiles.
     * It then forces the land graph to be connected, gives every clan 25*nolands starting gold and
     * fills the reduced grid sid.
     */
    public void postdesign1() {
        for (int n = 0; n < nolands; n++) {
            xlmin[n] = xbosiz;
            ylmin[n] = ybosiz;
        }
        // Border tiles get the value nolands, one above every land number, so they read as
        // belonging to no land.
        byte neu = (byte) nolands;
        for (int x = 0; x < xbosiz - 1; x++) {
            for (int y = 0; y < ybosiz - 1; y++) {
                byte co = gid(x, y);
                // A tile is marked as border once it differs from its right or lower neighbour;
                // later checks against it return false because it now holds nolands.
                if (check(x + 1, y, co) || check(x, y + 1, co)) {
                    setgrens(x, y, co, neu);
                }
            }
        }
        // connection check
        boolean done;
        boolean linkedlands[] = new boolean[nolands];
        // Repeats until every land can be reached from land 1. Reachability starts from land 1's
        // row and spreads nolands-1 times, which covers any path; then the closest pair of an
        // unreachable and a reachable centre, by squared distance, is joined. Each round adds one
        // link.
        do {
            for (int n = 1; n < nolands; n++) {
                if (landcon[nolands + n] == 1) {
                    linkedlands[n] = true;
                } else {
                    linkedlands[n] = false;
                }
            }
            linkedlands[1] = true;
            for (int i = 1; i < nolands; i++) {
                for (int n = 1; n < nolands; n++) {
                    if (linkedlands[n]) {
                        for (int n2 = 1; n2 < nolands; n2++) {
                            if (landcon[(n * nolands) + n2] == 1) {
                                linkedlands[n2] = true;
                            }
                        }
                    }
                }
            }
            done = true;
            float mindist = 10000000;
            int lid1 = -1;
            int lid2 = -1;
            for (int n = 1; n < nolands; n++) {
                if (!linkedlands[n]) {
                    done = false;
                    for (int n2 = 1; n2 < nolands; n2++) {
                        if (n != n2) {
                            if (linkedlands[n2]) {
                                float d1 = xl[n] - xl[n2];
                                float d2 = yl[n] - yl[n2];
                                if (mindist > (d1 * d1 + d2 * d2)) {
                                    mindist = (d1 * d1 + d2 * d2);
                                    lid1 = n;
                                    lid2 = n2;
                                }
                            }
                        }
                    }
                }
            }
            if (!(done)) {
                if (lid1 > -1) {
                    landcon[lid1 * nolands + lid2] = 1;
                    landcon[lid2 * nolands + lid1] = 1;
                }
            }
        } while (!(done));
        for (int n = 1; n < noclans + 1; n++) {
            // Example: 50 lands give every clan 1250 gold.
            cred[n] = 25 * nolands;
        }
        for (int x = 0; x < sidxbosiz; x++) {
            for (int y = 0; y < sidybosiz; y++) {
                // Each reduced cell takes the land of its top-left tile, so a tap elsewhere in the
                // cell may read a neighbouring land or a border.
                psid(x, y, gid(x * sidfact, y * sidfact));
            }
        }

    }

    /**
     * Places nolands-1 land centres with random clans, grows each into a 16x16 seed square and
     * gives it 1 to 5 soldiers. The density target is drawn between 0.4 and 0.95, and the
     * adjacency matrix starts fresh.
     */
    public void predesign() {
        mapdens = (float) (Math.random() * 0.55 + 0.4);
        mapfill = 0;
        nosol = 0;
        landcon = new int[maxnolands * maxnolands];
        for (byte n = 1; n < nolands; n++) {
            isofclan[n] = (int) (Math.random() * noclans) + 1;
            boolean done = false;
            int x = 0;
            int y = 0;
            do {
                // Centres keep a 15-pixel margin and must be at least sqrt(300), about 17.3
                // pixels, from every earlier centre, compared as squared distances. mindist starts
                // at 1000, so the first land is always accepted.
                x = (int) (Math.random() * (xbosiz - 30) + 15);
                y = (int) (Math.random() * (ybosiz - 30) + 15);
                int mindist = 1000;
                for (int n2 = 1; n2 < n; n2++) {
                    int d1 = x - xl[n2];
                    int d2 = y - yl[n2];
                    if (d1 * d1 + d2 * d2 < mindist) {
                        mindist = d1 * d1 + d2 * d2;
                    }
                }
                if (mindist >= minlanddist) {
                    done = true;
                }
            } while (!(done));
            xl[n] = x;
            yl[n] = y;
            hascast[n] = 0;
            order[n] = 0;
            ordcounter[n] = 0;
            // grow the lands
            for (int n2 = -beginsize; n2 < beginsize; n2++) {
                for (int n3 = -beginsize; n3 < beginsize; n3++) {
                    grow(x + n2, y + n3, n);
                }
            }
            int nos = (int) (Math.random() * 5 + 1);
            for (int n2 = 0; n2 < nos; n2++) {
                newsol(n);
            }
        }
        // The pseudo-land nolands, used for borders, gets clan noclans+1, which selects the black
        // in clancol.
        isofclan[nolands] = noclans + 1;
    }

    /**
     * Clusters growth: for each of three random points, the lands within a fifth of the map on
     * both axes run ten walks of xbosiz*ybosiz/300 steps each, for example 888 steps on a 400x666
     * map.
     */
    public void predesign2() {
        // grow the lands near three random locations
        int ynew, xnew;
        for (int n = 0; n < 3; n++) {
            xnew = (int) (Math.random() * xbosiz);
            ynew = (int) (Math.random() * ybosiz);
            for (int n2 = 0; n2 < 10; n2++) {
                for (int n3 = 1; n3 < nolands; n3++) {
                    if (Math.abs(xl[n3] - xnew) < xbosiz / 5) {
                        if (Math.abs(yl[n3] - ynew) < ybosiz / 5) {
                            dogrowthing(xl[n3], yl[n3], xbosiz * ybosiz / 300);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws onto mapbg itself, so these lines and halos appear in every later crop: each
     * connection once as a faint dashed line between centres (n2 starts at n1), then a wide
     * translucent white outline at scale 1. lpaint and gpaint get their colour and width back
     * afterwards, but the dash effect stays on lpaint until drawDotLine replaces it.
     */
    public void prepbackground() {
        lpaint.setColor(0x88ffffff);
        lpaint.setStrokeWidth(2);
        lpaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
        for (int n1 = 1; n1 < nolands; n1++) {
            for (int n2 = n1; n2 < nolands; n2++) {
                if (landcon[(n1 * nolands) + n2] == 1) {
                    bgcanvas.drawLine(xl[n1], yl[n1], xl[n2], yl[n2], lpaint);
                }
            }
        }
        lpaint.setColor(0xffffffff);
        lpaint.setStrokeWidth(5);
        gpaint.setStrokeWidth(10);
        gpaint.setColor(0x55ffffff);
        for (int n = 1; n < nolands; n++) {
            l[n].setpath(1, 0, 0);
            bgcanvas.drawPath(l[n].p, gpaint);
        }
        gpaint.setColor(0xFF000000);
    }

    /**
     * Sizes are map pixels divided by the scale, so at totzf 0.25 the castle is 32 pixels and the
     * flag 8x16.
     */
    public void prepbmp(float totzf) {
        // scale the flag and castle bitmaps for the given zoom factor
        zflagbmp = Bitmap.createScaledBitmap(flagbmp, (int) (2 / totzf), (int) (4 / totzf), false);
        zcastbmp = Bitmap.createScaledBitmap(bmp1, (int) (8 / totzf), (int) (8 / totzf), false);
        zcastbmp2 = Bitmap.createScaledBitmap(bmp2, (int) (8 / totzf), (int) (8 / totzf), false);
    }

    /**
     * Sizes rf around the text bounds at (x,y) with padding, and rf2 as the same box shifted 10
     * pixels right and down to serve as its shadow.
     */
    public void prepbox(String str, RectF rf, RectF rf2, int x, int y) {
        tpaint.getTextBounds(str, 0, str.length(), r);
        rf.set(r.left + x, r.top + y + 5, r.right + x + 25, r.bottom + y + 15);
        rf2.set(r.left + x + 10, r.top + y + 15, r.right + x + 35, r.bottom + y + 25);
    }

    public void prepmap() {
        // prepare the maplands/paths by initializing them
        l = new Land[nolands];
    }

    /**
     * Rebuilds the minimap from scratch: scaled background, tinted lands, castles, then the whole
     * fog mask. It needs the Land outlines to exist, leaves gpaint at the zoomed stroke width, and
     * leaves the castle bitmaps at minimap scale until the next prepbmp.
     */
    public void prepqz() {
        qzfact2 = qzz * begzfact;
        qzbmp = Bitmap.createScaledBitmap(mapbg, qzxsiz, qzysiz, true);
        qzCanvas = new Canvas(qzbmp);
        // paint lands at qzoom canvas
        gpaint.setStrokeWidth(2 / qzfact2);
        for (int n = 1; n < nolands; n++) {
            l[n].setquickpath(qzfact2);
            landpaint.setColor(clancol[isofclan[n]]);
            qzCanvas.drawPath(l[n].p, landpaint);
            qzCanvas.drawPath(l[n].p, gpaint);
        }
        prepbmp(qzfact2);
        // paint castles on qzoom canvas
        for (int n = 1; n < nolands; n++) {
            drawcast(n, qzCanvas, qzfact2, 0, 0);
        }
        // draw the minimap fow layers
        Bitmap fowcropbmp;
        fowcropbmp = Bitmap.createScaledBitmap(fowBitmapMask, qzxsiz, qzysiz, true);
        qzCanvas.drawBitmap(fowcropbmp, 0, 0, null);
        gpaint.setStrokeWidth(3 / totzf);
    }

    public void psid(int x1, int y1, byte n) {
        sid[(x1 * sidybosiz) + y1] = n;
    }

    /**
     * Fast redraw during gestures: crops the prebuilt minimap at the current window, converting
     * map pixels to minimap pixels by dividing by qzz*begzfact, and stretches it to the screen.
     * Detail is lost until dozoom runs, and didzoom tells onTouch to run it on release.
     */
    public void qzoom() {
        // quick zoom
        Bitmap cropbmp;
        cropbmp = Bitmap.createBitmap(qzbmp, (int) (xos / qzz / begzfact),
                (int) (yos / qzz / begzfact), (int) (xcropsiz / qzz / begzfact),
                (int) (ycropsiz / qzz / begzfact));
        cropbmp = Bitmap.createScaledBitmap(cropbmp, xscrsiz, yscrsiz, true);
        zCanvas.drawBitmap(cropbmp, 0, 0, null);
        clearallsols();
        didzoom = true;
    }

    /**
     * Idle wandering: with a 3% chance per call, picks a point within ±5 pixels, kept sidfact
     * pixels from the edge, and accepts it only if the reduced grid says it lies in the soldier's
     * own land.
     */
    public void ranmovsol(int s) {
        // random move for soldiers
        if (Math.random() > 0.97) {
            float newx, newy, xt, yt;
            xt = xsol[s];
            yt = ysol[s];
            newx = Math.max(Math.min(xt + (float) Math.random() * 10 - 5, xbosiz - 1 - sidfact), sidfact);
            newy = Math.max(Math.min(yt + (float) Math.random() * 10 - 5, ybosiz - 1 - sidfact), sidfact);
            if (gsid((int) Math.floor(newx / sidfact), (int) Math.floor(newy / sidfact)) == landsol[s]) {
                xm[s] = newx;
                ym[s] = newy;
            }
        }
    }

    /**
     * Has to run after land ownership changes. Besides the mask, it rebuilds the minimap through
     * prepqz, which rewrites the Land paths at minimap scale, so the selected land's path is set
     * back afterwards.
     */
    public void resetfow() {
        // reinitializes fog of war
        // fog all lands, then clear the user's lands and their neighbours
        fow[nolands] = true;
        for (int n = 1; n < nolands; n++) {
            fow[n] = true;
        }
        for (int n = 1; n < nolands; n++) {
            if (isofclan[n] == 1) {
                fow[n] = false;
                for (int n2 = 1; n2 < nolands; n2++) {
                    if (landcon[n * nolands + n2] == 1) {
                        fow[n2] = false;
                    }
                }
            }
        }

        // use Xfermodes to mask the black screen bitmap for the fog of war
        fowCanvas.drawColor(0xff000000);
        // SRC_OUT with a transparent colour over the opaque black leaves the covered pixels
        // transparent, and the blur softens the edge, so each visible land punches a soft hole.
        // Each circle sits at the centre of the land's bounding box, with a radius of half its
        // larger side.
        fowpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        fowpaint.setColor(0x00000000);
        fowpaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        for (int n = 1; n < nolands; n++) {
            if (!fow[n]) {
                float x, y, size;
                x = (xlmax[n] + xlmin[n]) / 2;
                y = (ylmax[n] + ylmin[n]) / 2;
                size = Math.max((xlmax[n] - xlmin[n]) / 2, (ylmax[n] - ylmin[n]) / 2);
                fowCanvas.drawCircle(x, y, size, fowpaint);
            }
        }

        prepqz();
        if (isel > -1) {
            l[isel].setpath(totzf, xos, yos);
        }
    }

    /**
     * Selection state machine: with nothing selected, only player lands can be picked; tapping the
     * selected land again opens training if it has a castle; tapping a connected land makes it the
     * target and sizes the send buttons to the idle soldiers, at most nobut; an unconnected land
     * shows a message and a red cross.
     */
    public void selland(int _isel) {
        // user selects a land with id _isel
        if (isel > -1) {
            if (isel == _isel) {
                if (hascast[isel] > 0) {
                    ordersols();
                    sethelp(12);
                }
            } else {
                if (landcon[isel * nolands + _isel] == 1) {
                    isel2 = _isel;
                    countnonmovingsols(isel);
                    nobuttot = Math.min(solsinland, nobut);
                    sethelp(3);
                } else {
                    setmes("Not connected");
                    showcon = true;
                    showconid = _isel;
                }
            }
        } else {
            if (isofclan[_isel] == 1) {
                isel = _isel;
                l[isel].setpath(totzf, xos, yos);
                doselect();
                sethelp(1);
            } else {
                setmes("Your clan is yellow");
            }
        }
    }

    /**
     * Sends up to n idle soldiers of land1 to land2, taken in slot order, each to a point within
     * ±4 pixels of the centre. An n above the idle count sends all of them, which usersendsols
     * relies on when it passes 100.
     */
    public void sendsols(int land1, int land2, int n) {
        countnonmovingsols(land1);
        int num = Math.min(solsinland, n);
        for (int s = 0; s < nosol; s++) {
            if (num > 0) {
                if (landsol[s] == land1) {
                    if (csol[s] > 0) {
                        if (landsol[s] == destland[s]) {
                            xm[s] = xl[land2] + (float) (Math.random() * 8) - 4;
                            ym[s] = yl[land2] + (float) (Math.random() * 8) - 4;
                            destland[s] = land2;
                            num--;
                        }
                    }
                }
            }
        }
    }

    /**
     * A box 125 pixels tall for the six lines of bighscreen, as wide as its longest line and 150
     * pixels above the button strip.
     */
    public void setbighscreen() {
        yh = yscrsiz - 150;
        hstr = "To get gold, destroy enemy castles,";
        tpaint.getTextBounds(hstr, 0, hstr.length(), r);
        hrect.set(5, yh, r.right + 10, yh + 125);
        hshad.set(10, yh + 5, r.right + 15, yh + 130);
    }

    /**
     * Called on a border tile of land co: extends co's maximum bounds to it and the minimum bounds
     * of its right and lower neighbours, so the boxes come from boundary tiles, not from the
     * interior.
     */
    public void setgrens(int x, int y, int co, byte neu) {
        // set land common border
        xlmax[co] = Math.max(xlmax[co], x);
        ylmax[co] = Math.max(ylmax[co], y);
        byte id2 = gid(x + 1, y);
        xlmin[id2] = Math.min(xlmin[id2], x);
        id2 = gid(x, y + 1);
        ylmin[id2] = Math.min(ylmin[id2], y);
        // mark the tile as border
        pid(x, y, neu);
    }

    /**
     * The message stays up while solloop counts mescounter down from 20 to below 0, which takes 21
     * soldier steps.
     */
    public void setmes(String s) {
        actmes = true;
        mescounter = 20;
        messtr = s;
        prepbox(messtr, mesrect, messhad, 10, 10);
    }

    /**
     * Allocates the rects for the gold box, messages and help; the gold box is sized once for the
     * text "Gold: 1000".
     */
    public void setrects() {
        credrect = new RectF(0, 0, 1, 1);
        credshad = new RectF(0, 0, 1, 1);
        prepbox("Gold: 1000", credrect, credshad, xscrsiz - 95, 6);

        mesrect = new RectF(10, 2, xscrsiz - 10, 42);
        messhad = new RectF(20, 12, xscrsiz, 52);

        yh = yscrsiz - 50;
        hrect = new RectF(10, yh, xscrsiz - 10, yh + 40);
        hshad = new RectF(20, yh + 7, xscrsiz, yh + 47);
    }

    public void showallrp(Canvas c) {
        for (int n = 1; n < nolands; n++) {
            if (isofclan[n] == 1 && rp[n] > 0) {
                showrp(c, n);
            }
        }
    }

    /**
     * The menu is placed 80 screen pixels above the land's centre, but never above y = 10; build
     * resolves the tap afterwards from x alone.
     */
    public void showbuildbuttons(Canvas c) {
        // draw background
        float ymes = Math.max((yl[isel] - yos - 8) / zfact / begzfact - 80, 10);
        RectF rf;
        rf = new RectF(10, ymes, xscrsiz - 10, ymes + 120);
        c.drawRoundRect(new RectF(20, ymes + 10, xscrsiz, ymes + 130), 10, 10, shadowpaint);
        c.drawRoundRect(rf, 10, 10, mespaint);
        // draw text
        c.drawText("What do you want to build?", 20, ymes + 20, tpaint);
        c.drawText("Castle", xscrsiz / 4, ymes + 75, tpaint);
        c.drawText("Defense", xscrsiz * 5 / 8, ymes + 75, tpaint);
    }

    /**
     * The build button is on the left, and the autosend cancel button appears on the right only
     * when autosend is set, matching touchbutton's split at half width.
     */
    public void showbuttonisel(Canvas c) {
        float x = 10;
        float y = yscrsiz + 2;
        float tw = butxsiz / 2 - 16;
        // build button
        c.drawRoundRect(new RectF(x, y, x + butxsiz, y + butysiz), 10, 10, mespaint);
        c.drawBitmap(bmpbutcast, x + tw, y + 9, null);

        // cancel button
        if (rp[isel] > 0) {
            x = xscrsiz / 2 + 50;
            y = yscrsiz + 2;
            c.drawRoundRect(new RectF(x, y, x + butxsiz, y + butysiz), 10, 10, mespaint);
            c.drawBitmap(bmpbutcan, x + (butxsiz / 2) - 16, y + 9, tpaint);
        }
    }

    /**
     * The send menu sits 145 pixels above the higher of the two lands; usersendsols treats taps
     * above ymes1+105, the top of the second part, as number buttons.
     */
    public void showbuttons(Canvas c) {
        // draw first part
        ymes1 = Math.min(yl[isel], yl[isel2]);
        ymes1 = Math.max((ymes1 - yos - 8) / zfact / begzfact - 145, 10);
        RectF rf1;
        rf1 = new RectF(10, ymes1, xscrsiz - 10, ymes1 + 90);
        c.drawRoundRect(new RectF(20, ymes1 + 10, xscrsiz, ymes1 + 100), 10, 10, shadowpaint);
        c.drawRoundRect(rf1, 10, 10, mespaint);
        c.drawText("Send how many knights?", 20, ymes1 + 20, tpaint);
        // draw buttons for numbers
        for (int n = 0; n < nobuttot; n++) {
            c.drawRect((obutsiz + 10) * n + 20, ymes1 + 30, (obutsiz + 10) * n + obutsiz + 20, ymes1 + 30 + obutsiz, wlpaint);
            c.drawText("" + (n + 1), (obutsiz + 10) * n + 36, ymes1 + 55, tpaint);
        }
        // draw second part
        ymes2 = ymes1 + 105;
        RectF rf2 = new RectF(10, ymes2, xscrsiz - 10, ymes2 + 30);
        c.drawRoundRect(new RectF(20, ymes2 + 10, xscrsiz, ymes2 + 40), 10, 10, shadowpaint);
        c.drawRoundRect(rf2, 10, 10, mespaint);
        c.drawText("Send all", 20, ymes2 + 20, tpaint);
        c.drawText("Set Autosend", xscrsiz / 2 - 40, ymes2 + 20, tpaint);
        c.drawText("Cancel", xscrsiz - 60, ymes2 + 20, tpaint);
    }

    /**
     * Castle health bar above the centre: the green part ends at (-6+3*hascast)/totzf, so 5 points
     * reach 9 map pixels against the 10 of the black frame, and each lost point removes 3.
     */
    public void showcaststr(Canvas c) {
        float totzf2 = zfact * begzfact;
        xcast = (xl[isel] - xos) / totzf2;
        ycast = (yl[isel] - yos) / totzf2;
        c.drawRect(xcast - (8 / totzf2), ycast - (8 / totzf2), xcast + (10 / totzf2), ycast - (5 / totzf2), bpaint);
        c.drawRect(xcast - (7 / totzf2), ycast - (7 / totzf2), xcast + ((-6 + hascast[isel] * 3) / totzf2), ycast - (6 / totzf2), barpaint);
    }

    public void showcon(Canvas c) {
        c.drawBitmap(kruis, (xl[showconid] - xos) / totzf, (yl[showconid] - yos) / totzf, null);
    }

    public void showhelp(Canvas c) {
        // helpscreen drawing
        c.drawRoundRect(hshad, 10, 10, shadowpaint);
        c.drawRoundRect(hrect, 10, 10, hpaint);
        if (hnum == 100) {
            bighscreen(c);
        } else {
            c.drawText(hstr, 20, 23 + yh, tpaint);
        }
    }

    /**
     * Training bar: ordcounter runs from 0 to 10 before landloop resets it, so the bar fills up to
     * 60 pixels; the knight in training is not counted as waiting.
     */
    public void showlandinfo(Canvas c) {
        float x = xscrsiz / 2 - 40;
        float y = yscrsiz + 2;
        RectF rf1 = new RectF(x, y, x + 80, y + 60);
        c.drawRoundRect(rf1, 10, 10, mespaint);
        c.drawText("Training", x + 5, y + 15, tpaint);
        c.drawRect(x + 10, y + 20, x + 70, y + 30, bpaint);
        c.drawRect(x + 10, y + 22, x + 10 + ordcounter[isel] * 6, y + 28, barpaint);
        c.drawText("Waiting: " + Math.max(order[isel] - 1, 0), x + 5, y + 50, tpaint);
    }

    /**
     * While loading, the bar length is loadsiz*vgcount/noit, drawn no further than the frame.
     */
    public void showmes(Canvas c) {
        // message drawing
        if (loading) {
            float ymes = yscrsiz / 2;
            float loadsiz = xscrsiz - 42;
            float barsiz = loadsiz * vgcount / noit;
            c.drawText("Generating map...", 20, ymes - 10, tpaint);
            c.drawRect(20, ymes, 20 + loadsiz, ymes + 10, mespaint);
            c.drawLine(24, ymes + 5, Math.min(22 + barsiz, loadsiz + 15), ymes + 5, barpaint);
        } else {
            c.drawRoundRect(messhad, 10, 10, shadowpaint);
            c.drawRoundRect(mesrect, 10, 10, mespaint);
            c.drawText(messtr, 20, 2 + 20, tpaint);
        }
    }

    public void showorderbuttons(Canvas c) {
        // draw first part
        float ymes = Math.max((yl[isel] - yos - 8) / zfact / begzfact - 80, 10);
        RectF rf1;
        rf1 = new RectF(10, ymes, xscrsiz - 10, ymes + 90);
        c.drawRoundRect(new RectF(20, ymes + 10, xscrsiz, ymes + 100), 10, 10, shadowpaint);
        c.drawRoundRect(rf1, 10, 10, mespaint);
        c.drawText("Train how many knights?", 20, ymes + 20, tpaint);
        // draw buttons for numbers
        for (int n = 0; n < nobuttot; n++) {
            c.drawRect((obutsiz + 10) * n + 20, ymes + 30, (obutsiz + 10) * n + obutsiz + 20, ymes + 30 + obutsiz, wlpaint);
            c.drawText("" + (n + 1), (obutsiz + 10) * n + 36, ymes + 55, tpaint);
        }
    }

    public void showrp(Canvas c, int n) {
        drawDotLine(xl[n], yl[n], xl[rp[n]], yl[rp[n]], c);
    }

    /**
     * One simulation and drawing step for all soldiers: it wipes the soldier layer, moves each
     * live soldier (wandering when idle, steering otherwise), draws it when its own or its
     * destination land is not fogged, and counts down the message timer.
     */
    public void solloop() {
        // soldier loop
        clearallsols();
        bpaint.setColor(0xFF000000);
        for (int s = 0; s < nosol; s++) {
            if (csol[s] > 0) {
                if (xm[s] == -1) {
                    ranmovsol(s);
                } else {
                    movsol(s);
                }
                // csol is tested again because movsol may have killed the soldier in combat.
                if ((!(fow[landsol[s]]) || !(fow[destland[s]])) && csol[s] > 0) {
                    drawsol(xsol[s], ysol[s], s);
                }
            }
        }
        if (actmes) {
            mescounter--;
            if (mescounter < 0) {
                actmes = false;
                showcon = false;
            }
        }
    }

    /**
     * Taps in the bottom strip: the left half opens the build menu and the right half cancels
     * autosend; without a selection nothing happens.
     */
    public void touchbutton() {
        if (isel > -1) {
            if (x1 < xscrsiz / 2) {
                buysomething();
                sethelp(5);
            } else {
                if (rp[isel] > 0) {
                    rp[isel] = 0;
                    setmes("Autosend canceled");
                    unselect();
                    sethelp(10);
                }
            }
        }
    }

    /**
     * Needs isel > -1, because it redraws that land's border in black on all three canvases to
     * remove the highlight before it clears the selection; the path ends at zoomed scale.
     */
    public void unselect() {
        isel2 = -1;
        ordering = false;
        building = false;
        gpaint.setStrokeWidth(3 / totzf);
        zCanvas.drawPath(l[isel].p, gpaint);
        solCanvas.drawPath(l[isel].p, gpaint);
        l[isel].setquickpath(qzfact2);
        gpaint.setStrokeWidth(2 / qzfact2);
        qzCanvas.drawPath(l[isel].p, gpaint);
        l[isel].setpath(totzf, xos, yos);
        gpaint.setStrokeWidth(3 / totzf);
        isel = -1;
    }

    public void useradddef() {
        if (def[isel] == 0) {
            if (cred[1] >= defpric) {
                adddef(isel);
                cred[1] = cred[1] - defpric;
            } else {
                setmes("Defenses cost " + defpric + " gold");
            }
        }
    }

    /**
     * A tap in the send menu: above the second part, the x position picks a button number as in
     * doOrder; below it, x < 80 sends all, the middle sets autosend to the target, and the
     * rightmost 80 pixels fall through to the caller's unselect, which acts as cancel.
     */
    public void usersendsols(float x1, float y1) {
        if (y1 < ymes1 + 105)  // user pressed one of the send buttons
        {
            sendsols(isel, isel2, (int) ((x1 - 20) / (obutsiz + 10)) + 1);
            sethelp(4);
        } else                 // user pressed one of the cancels/auto
        {
            if (x1 < 80) {
                sendsols(isel, isel2, 100);
                sethelp(4);
            }
            if (x1 > 80 && x1 < xscrsiz - 80) {
                rp[isel] = isel2;
                setmes("Autosend set!");
                sethelp(9);
            }
        }
    }

    /**
     * Reuses the lowest dead slot below nosol, otherwise appends; ileeg stays -1 only when all
     * maxnosol slots are live.
     */
    public void zoekleeg() {
        // find a free soldier slot
        ileeg = -1;
        for (int s = 0; s < nosol; s++) {
            if (csol[s] == 0) {
                if (ileeg == -1) {
                    ileeg = s;
                }
            }
        }
        if (ileeg == -1) {
            if (nosol < maxnosol) {
                ileeg = nosol;
                nosol++;
            }
        }
    }
}
