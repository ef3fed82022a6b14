/*
 * Runs a territory-conquest game inside one Android View. The board is a byte grid of land ids,
 * lands and soldiers live in parallel arrays, and the computer clans, the player's taps and a
 * layered renderer all work on that shared state. Setup goes predesign (centres, seed squares,
 * starting soldiers), then predesign2 and design (random-walk growth), then postdesign1 (borders,
 * bounding boxes, adjacency, forced connectivity, starting gold), then drawmap. During play,
 * repeated calls to solloop, landloop and doAI move and fight knights, train them, pay income and
 * let computer clans act, while onTouch and onKeyDown change the selection, dialogs and viewport.
 * Board and screen coordinates convert through xos, yos, zfact and begzfact.
 */
package com.mycompany.KNP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clan 1 is the player and clans 2 to noclans are computer clans. Land indices run from 1 to
 * nolands-1, and the grid value nolands marks border pixels. Most methods read or write the shared
 * selection (isel, isel2), the AI's current land and clan, and the soldier pool rather than taking
 * arguments.
 */
public class DrawView extends View implements View.OnTouchListener {
	/**
	 * Set by landloop while clan 1 has more soldiers than half the summed soldiers of clans 2 to
	 * 5; while it holds, every computer clan gets extra gold at each payout.
	 */
	boolean yellowstrong=false;
	/**
	 * Recounted from isofclan on every eleventh landloop call and set to 1 on the other calls.
	 */
	int userlands;
	/**
	 * Soldier sprite side in screen pixels, recomputed by dozoom as 5 board pixels divided by
	 * zfact*begzfact; solsiz2 is half of it and centres the sprite.
	 */
	int solsiz;
	float solsiz2;
	/**
	 * Board pixels per screen pixel at full zoom-out (xbosiz/xscrsiz); multiplied by zfact it
	 * converts screen distances to board distances.
	 */
	float begzfact;
	/**
	 * Result slot written by countsols and countnonmovingsols, read right after the call.
	 */
	int solsinland;
	/**
	 * Gold per clan, indexed by clan number 1 to noclans; index 0 is unused.
	 */
	int[] cred;
	float ycast,xcast;
	int didgrow;
	long starttouch;
	/**
	 * Result slot of findsol: a soldier index, or -1 when the land holds no soldier.
	 */
	int enem;
	/**
	 * Per land, the number of own-land steps to a land touching the enemy: 0 on the front, 100
	 * when unreached, filled by assesssituation.
	 */
	int[] disttowar;
	/**
	 * Board size in grid pixels and view size in screen pixels; the constructor replaces the
	 * initial values.
	 */
	int xbosiz = 400, ybosiz=400, xscrsiz, yscrsiz, celsiz=10;
	/**
	 * land and clan pick the computer land and clan acting in the current doAI turn; the AI
	 * methods read them instead of taking arguments.
	 */
	int land,clan,dif;
	float truedif;
	String hstr="Welcome to Knights&Peasants";
	/**
	 * Tutorial step read by sethelp; -1 before the first step, and 100 shows the large help panel
	 * drawn by bighscreen.
	 */
	int hnum=-1;
	/**
	 * Dash phase for dotted lines; the draw code lowers it by 2 each frame and wraps it to 30,
	 * which makes the dashes crawl.
	 */
	int dotos=0;
	RectF mesrect,hrect,credrect,messhad,hshad,credshad;
	float ymes1,ymes2,yh;
	boolean helping=false,showrpon=false;
	/**
	 * mapfill counts grid pixels claimed during growth; vgcount against noit gives the loading bar
	 * fraction in showmes.
	 */
	int mapfill,vgcount=0,noit;
	/**
	 * Target fraction of the board that design keeps filling, drawn between 0.4 and 0.95 in
	 * predesign.
	 */
	float mapdens;
	/**
	 * The visible crop of the fogged map scaled to screen size; solloop copies it onto the soldier
	 * layer each tick, wiping the previous knights.
	 */
	private Bitmap zBitmap;
	/**
	 * actmes shows the message box until mescounter runs out; showcon also draws the selected
	 * land's connections while the message shows.
	 */
	boolean actmes=false,loading=false,showcon;
	int mescounter=0;
	String messtr = new String();
	/**
	 * clanstr holds soldiers per clan, sil each land's strength (castle level plus soldiers) and
	 * noens the enemy strength next to each own land, all rebuilt by assesssituation.
	 */
	int[] clanstr,noens,sil;
	/**
	 * How many numbered count buttons the open send or train dialog shows.
	 */
	int nobuttot;
	int landcounter,landcounter2;
	float oldzfact,startx,starty,xu,yu;
	int fowxsiz,fowysiz;

    /**
     * Needs land and clan set by doAI and sil and clanstr filled by assesssituation. It targets
     * the neighbouring foreign land whose owning clan has the most soldiers; a clan with no
     * soldiers is never picked because the best starts at 0, and a tie keeps the lower land index.
     * The amount is random in 0 to sil[land]-1 and sendsols lowers it further so one knight stays.
     */
    public void AIAttackStrongClan() {
        if (sil[land]>1) {                    
            int greatestenemy=-1,greatestenemysil=0;
            for (int i = 1; i < nolands; i++) {
                if (landcon[land*nolands+i]>0 && isofclan[i]!=clan) {
                    if (clanstr[isofclan[i]] > greatestenemysil) {
                        greatestenemysil = clanstr[isofclan[i]];
                        greatestenemy=i;
                    }                        
                }
            }
            if (greatestenemy>-1) {
                sendsols(land,greatestenemy,(int) Math.floor(Math.random()*sil[land]));
            }
        }   
        
    }
    
    /**
     * Targets the foreign neighbour with the lowest strength; the starting bound of 100 skips
     * lands of strength 100 or more, and a tie keeps the lower index.
     */
    public void AIAttackWeakLand() {
        if (sil[land]>1) {                    
            int weakest=-1,weakestsil=100;
            for (int i = 1; i < nolands; i++) {
                if (landcon[land*nolands+i]>0 && isofclan[i]!=clan) {
                    if (sil[i] < weakestsil) {
                        weakestsil = sil[i];
                        weakest=i;
                    }                        
                }
            }
            if (weakest>-1) {
                sendsols(land,weakest,(int) Math.floor(Math.random()*sil[land]));
            }
        } 
    }
    
    /**
     * Targets a neighbour owned by the player; because the loop keeps overwriting, the
     * highest-indexed such neighbour wins.
     */
    public void AIAttackYellow() {
        if (sil[land]>1) {                    
            int yellow=-1;
            for (int i = 1; i < nolands; i++) {
                if (landcon[land*nolands+i]>0 && isofclan[i]==1) {
                    yellow = i;
                }
            }
            if (yellow>-1) {
                sendsols(land,yellow,(int) Math.floor(Math.random()*sil[land]));
            }
        }         
    }
        
    /**
     * Sends reinforcements to an own neighbour that faces more enemy strength than this land and
     * more than any own neighbour checked so far. Example: with 3 enemies here and own neighbours
     * facing 2 and 5, only the one facing 5 qualifies.
     */
    public void AIDefenseMove() {
        if (sil[land]>1) {
            int ens = countenems(land);
            int confland=-1,greatestens=0;            
            for (int i = 1; i < nolands; i++) {
                if (landcon[land*nolands+i]>0 && isofclan[i]==isofclan[land]) {
                    int ens2 = countenems(i);
                    if (ens2 > greatestens && ens2 > ens) {
                        greatestens = ens2;
                        confland=i;
                    }
                }
            }
            if (confland>-1) {                
                sendsols(land,confland,(int) Math.floor(Math.random()*sil[land]));
            }
        }        
    }

    /**
     * Moves knights one step toward the front. disttowar is only lowered for own lands, so foreign
     * neighbours stay at 100 and are never chosen; among closer own neighbours the highest index
     * wins.
     */
    public void AIMoveToWar() {
        if (sil[land]>1) {
            int confland=-1;
            for (int i = 1; i < nolands; i++) {
                if (landcon[land*nolands+i]>0 && disttowar[i]<disttowar[land]) {
                    confland=i;
                }
            }
            if (confland>-1) {
                sendsols(land,confland,(int) Math.floor(Math.random()*sil[land]));                
            }
        }        
    }

    /**
     * Makes ten random draws of a land index and keeps the last one connected to this land,
     * skipping land 0; the pick can be own or foreign, and if no draw hits nothing moves.
     */
    public void AIRandomMove() {
        if (sil[land]>1) {                    
            int confland=-1;
            for (int i = 0; i < 10; i++) {
                int land2 = (int) Math.floor(Math.random()*nolands);
                if (landcon[land*nolands+land2]>0 && land2>0) {
                    confland=land2;
                }
            }
            if (confland>-1) {
                sendsols(land,confland,(int) Math.floor(Math.random()*sil[land]));
            }
        }        
    }
   
    /**
     * A defense starts at level 5; each attacker that reaches the land removes one level in
     * movsol.
     */
    public void adddef(int land) {
		def[land]=5;
		drawland(land);		
	}
    
    /**
     * Builds the situation seen by the acting clan. Strength counts soldiers by landsol, so
     * knights on the march still count for their land of origin until they arrive. For own lands,
     * enemy strength sums neighbours owned by the player, or any foreign neighbour while truedif
     * is below 4.5; any such neighbour, even one of strength 0, puts the land on the front.
     */
    public void assesssituation() {
        for (int j = 1; j < noclans+1; j++) {
            clanstr[j]=0;
        }
        for (int i = 0; i < nolands; i++) {
            sil[i] = hascast[i];
            noens[i] = 0;
            disttowar[i]=100;
        }
        for (int i = 0; i < nosol; i++) {
            if (csol[i]>0) {
                clanstr[csol[i]]++;
                sil[landsol[i]]++;
            }
        }
        for (int i = 1; i < nolands; i++) {
            if (isofclan[i]==clan) {
                for (int j = 1; j < nolands; j++) {                
                    if (landcon[i*nolands+j]==1 && (isofclan[j]==1 || ((truedif<4.5 && isofclan[j]!=clan)))) {
                        noens[i] += sil[j];                        
                        disttowar[i]=0;
                    }
                }
            }
        }
        // spread the distance to the front line over own connected lands
        for (int j = 0; j < 7; j++) {            
            for (int i = 1; i < nolands; i++) {
                if (disttowar[i]==j) {
                    for (int i2 = 1; i2 < nolands; i2++) {
                        if (isofclan[i2]==clan && landcon[i*nolands+i2]==1 && disttowar[i2]>j+1) {
                            disttowar[i2] = j+1;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Board-resolution map that drawmap, drawland, drawcast and frank paint into; redrawfow uses
     * it as the base of the fog composite.
     */
    private Bitmap mBitmap;
    /**
     * Screen-size layer holding the zoomed map plus the knights; onDraw starts every frame from
     * it.
     */
    private Bitmap solBitmap;
    /**
     * Fog mask at board size: opaque black with blurred transparent holes cut by resetfow.
     */
    private Bitmap fowBitmapMask;
    private Bitmap fowBitmapMap;
    private Bitmap bmp1,bmp2,bmpbutcast,bmpbutsol,bmpbutcan;
    /**
     * Sprites per clan at indices 1 to 5; solz holds the copies scaled to solsiz by dozoom, and
     * index 0 is never filled.
     */
    private Bitmap[] sol = new Bitmap[6];
    private Bitmap[] solz = new Bitmap[6];
	private Bitmap mapbg;
	private Bitmap flagbmp;
    private Canvas  mCanvas,solCanvas,fowCanvas,fowCanvasMap;   
    /**
     * Draws into mapbg itself, so the connection lines drawn by drawmap stay in the background
     * that drawland later copies back.
     */
    private Canvas  bgcanvas;
    private Paint   mPaint;
    Paint   paint = new Paint(), lpaint = new Paint(), mespaint = new Paint(), bpaint = new Paint(), tpaint = new Paint(),
            shadowpaint = new Paint(), barpaint = new Paint(), solpaint = new Paint(), solshadow = new Paint(),
            wlpaint = new Paint(), ypaint = new Paint(), hpaint = new Paint();
    private Paint   mBitmapPaint;
    Paint fowpaint = new Paint();
    /**
     * butysiz matches the 60-pixel strip the constructor removes from the view height, so taps
     * below yscrsiz go to the bottom buttons; obutsiz plus a 10-pixel gap gives the 50-pixel pitch
     * of the count buttons.
     */
    int butxsiz,nobut,obutsiz=40,butysiz = 60;

    /**
     * Drawn instead of the one-line hint while hnum is 100; each line is placed relative to the
     * help panel top yh.
     */
    public void bighscreen(Canvas canvas) {
        canvas.drawText("To win, conquer the whole map.",10,yh+20,tpaint);
        canvas.drawText("To get gold, destroy enemy castles,",10,yh+50,tpaint);
        canvas.drawText("or conquer enemy terrain.",10,yh+65,tpaint);
        canvas.drawText("Your territories also get you gold.",10,yh+80,tpaint);
        canvas.drawText("Now you'll learn how to conquer.",10,yh+105,tpaint);
        canvas.drawText("Select a yellow land.",10,yh+120,tpaint);                
    }
    
    /**
     * x1 is the screen x of the tap: the left half buys a castle and the right half a defense,
     * matching the labels at a quarter and five eighths of the width in showbuildbuttons. A castle
     * needs at least castpric gold and no existing castle. The selection and build dialog close
     * either way.
     */
    public void build(float x1) {
        if (x1 < xscrsiz/2) {
            if (hascast[isel]==0) {
                if (cred[1]>castpric-1) {
                    hascast[isel] = 5;
                    drawcast(isel);
                    cred[1] -= castpric;
                    setmes("You built a castle!");
                    sethelp(11);
                } else {
					setmes("A castle costs " + castpric + " gold.");
                }                
            }
        } else {
            useradddef();
        }
        undrawsel(isel);
        isel=-1;
        building = false;
    }


    /**
     * Only sets the flag; the next tap on the map goes to build instead of land selection.
     */
    public void buysomething() {
        building = true;
    }
    
    /**
     * Sets the zoom and centres the crop on a board point, clamped to the board. Example: xbosiz
     * 400 and zoom 0.5 give a 200-wide crop; a point at 50 gives xos -50, clamped to 0, and a
     * point at 390 gives 290, clamped to 200.
     */
    public void calconetouchzoom(float x1,float y1,float newzfact) {
        zfact = newzfact;
        xcropsiz = (int) (xbosiz*zfact);
        ycropsiz = (int) (ybosiz*zfact);
        xos = (int) Math.min(Math.max(x1-(xcropsiz/2),0),xbosiz-xcropsiz);
        yos = (int) Math.min(Math.max(y1-(ycropsiz/2),0),ybosiz-ycropsiz);
    }
    
    /**
     * Keeps the board point under the pinch focus fixed: board x equals xos plus screen x times
     * zfact*begzfact, so xos shifts by xfoc*begzfact*(old-new). Example: begzfact 1, focus 100,
     * zoom 1 to 0.5 gives xos 0+100-50=50, and screen 100 still maps to board 100.
     */
    public void calczoom(float xfoc,float yfoc,float oldzfact) {
        xcropsiz = (int) (xbosiz*zfact);
        ycropsiz = (int) (ybosiz*zfact);
        xos = (int) Math.min(Math.max(xos + (xfoc*oldzfact*begzfact) - (xfoc*zfact*begzfact),0),xbosiz-xcropsiz);
        yos = (int) Math.min(Math.max(yos + (yfoc*oldzfact*begzfact) - (yfoc*zfact*begzfact),0),ybosiz-ycropsiz);
    }
	
    /**
     * Returns true only when the pixel at (x,y) belongs to a different land that is not already a
     * border; it then records the adjacency in both directions of landcon, so the matrix stays
     * symmetric.
     */
    public boolean check(int x,int y, int id) {
        byte id2 = gid(x,y);
        if (id2==nolands) {
            return false;
        } else {
            if (id2!=id) {
                landcon[id*nolands+id2] = 1;
                landcon[id2*nolands+id] = 1;
                return true;
            }
            return false;
        }
    }

	/**
	 * Copies the current zoomed map over the whole soldier layer, erasing the knights drawn last
	 * tick.
	 */
	public void clearallsols() {
		solCanvas.drawBitmap(zBitmap,0,0, mBitmapPaint);
	}

	/**
	 * Sums sil over neighbours owned by another clan, so it reflects the strengths from the last
	 * assesssituation call.
	 */
	public int countenems(int land){
		int ens=0;
		for (int j = 1; j < nolands; j++) {                
			if (landcon[land*nolands+j]>0 && isofclan[j]!=isofclan[land]) {
				ens += sil[j];
			}
		}
		return(ens);
	}
	
    /**
     * Counts the land's soldiers with no march order; wandering knights count, since ranmovsol
     * changes only their target point and not destland.
     */
    public void countnonmovingsols(int land) {
        solsinland = 0;
        for (int i = 0; i < nosol; i++) {
            if (landsol[i]==land && destland[i]==landsol[i] && csol[i]>0) {
                solsinland++;
            }
        }
    }

    public void countsols(int land) {
        solsinland = 0;
        for (int i = 0; i < nosol; i++) {
            if (landsol[i]==land && csol[i]>0) {
                solsinland++;
            }
        }
    }
	
    /**
     * Each call makes 200 random growth walks of up to 200 rounds while the filled pixel count is
     * below the target density; once it is reached, calls do nothing.
     */
    public void design() {
        if (mapfill < xbosiz*ybosiz*mapdens) {
            for (int i = 0; i< 200; i++) {
                dogrowthing((int) (Math.random()*xbosiz),(int) (Math.random()*ybosiz),200);
            }
        }
    }

    /**
     * Acts with a chance of 0.001*nolands*dif per call, e.g. 50 lands and dif 2 give 0.1. The clan
     * is drawn from 2 to noclans, and nolands random probes keep the last land of that clan, so
     * the turn can find none. truedif adds the integer ratio of the player's gold to the four
     * computer clans' gold, e.g. 300 against 200 adds 1.
     */
    public void doAI() {
        if (Math.random() < 0.001 * nolands * dif) {
            clan = (int) Math.floor(Math.random() * (noclans-1)) + 2;
            land = -1;
            for (int i = 0; i < nolands; i++) {
                int l = (int) Math.floor(Math.random() * nolands);
                if (isofclan[l]==clan) {
                    land = l;
                }                
            }
            if (land > -1) {
                truedif = dif+cred[1]/(cred[2]+cred[3]+cred[4]+cred[5]);
                assesssituation();
                // Purchases run in order on the chosen land: a castle at 30% when there is none, a
                // defense at 20% when there is none, then one queued knight while a castle exists
                // and fewer than two are queued.
                if (cred[clan]>castpric && Math.random() < 0.3 && hascast[land] == 0) {
                    hascast[land] = 5;
                    cred[clan] = cred[clan] - castpric;
                    drawcast(land);
                }                
                if (cred[clan]>defpric && Math.random() < 0.2 && def[land] == 0) {
                    def[land] = 5;
                    cred[clan] = cred[clan] - defpric;
                }    
                if (cred[clan] > solpric && hascast[land] > 0 && order[land] < 2) {
                    order[land]++;
                    cred[clan] = cred[clan] - solpric;
                }  
                // With no enemy strength nearby the land only advances toward the front. Otherwise
                // the move type is drawn from 0 to floor(3+truedif)-1, so a higher truedif makes
                // the player-attack branch more likely: at truedif 3 the range is 0 to 5 and types
                // 4 and 5 both attack the player.
                if (noens[land]==0) {
                    AIMoveToWar();
                } else {
                    int type = (int) Math.floor(Math.random() * (3+truedif));
                    if (type == 0) {
                        AIAttackWeakLand();
                    }
                    if (type == 1) {
                        AIRandomMove();
                    }
                    if (type == 2) {
                        AIDefenseMove();
                    }
                    if (type == 3) {
                        AIAttackStrongClan();
                    }
                    if (type > 3) {
                        AIAttackYellow();
                    }
                }                
            }
        }
    }

	/**
	 * Turns the tap x into a button number, floor((x-20)/50)+1, and caps it by affordable knights.
	 * Example: x=125 gives 3 knights for 60 gold if cred[1] is at least 60; a tap left of x=20
	 * gives 0 and costs nothing.
	 */
	public void doOrder(float x,float y) {
		int pr = (int) Math.min((int) Math.floor((x-20)/(obutsiz+10))+1,Math.floor(cred[1]/solpric));
		order[isel]+=pr;
		ordering=false;
		undrawsel(isel);
		isel=-1;
		cred[1]-=pr*solpric;
		setmes("Training "+pr+" knights.");
		sethelp(7);
	}
	
   /**
    * Random walk that grows the land under (x,y): each round claims the four neighbours that are
    * empty or already this land, then steps one pixel at random. It ends after maxpix rounds or
    * once a round finds only other lands or the board edge around it; a start on an empty pixel
    * does nothing.
    */
   public void dogrowthing(int x,int y, int maxpix) {
        byte id = gid(x,y);
        if (id!=0) {
            int rounds=0;
            didgrow = 1;
            do {
                didgrow = 0;
                grow2(x-1,y,id);
                grow2(x+1,y,id);
                grow2(x,y-1,id);
                grow2(x,y+1,id);
                if (Math.random()>0.5) {
                    x += (int) Math.floor(Math.random()*3)-1;
                } else {
                    y += (int) Math.floor(Math.random()*3)-1;
                }
                rounds++;
            } while (rounds < maxpix && didgrow==1);
        }
    }
	
    /**
     * Rebuilds the fog composite, crops the visible rectangle and scales it to the view. Sprite
     * size follows the zoom: with begzfact 0.5 it is 10 pixels at zoom 1 and 20 at zoom 0.5.
     * Clearing the soldier layer at the end shows the new view at once.
     */
    public void dozoom() {
		redrawfow();
		Bitmap b = Bitmap.createBitmap(fowBitmapMap,xos,yos,xcropsiz,ycropsiz);        
		zBitmap = Bitmap.createScaledBitmap(b, xscrsiz, yscrsiz, true);
		solsiz = ((int) (5/zfact/begzfact));
		solsiz2 = solsiz/2;
		for (int i = 1; i < 6; i++) {
			solz[i] = Bitmap.createScaledBitmap(sol[i], solsiz, solsiz, true);
		}
		clearallsols();
    }

    /**
     * Converts both board points to screen points and draws 10-on, 20-off dashes offset by dotos.
     */
    public void drawDotLine(float x1,float y1,float x2,float y2,Canvas canvas) {
        lpaint.setPathEffect(new DashPathEffect(new float[] {10, 20}, dotos));
        float bef2 = zfact*begzfact;
        canvas.drawLine((x1-xos)/bef2,(y1-yos)/bef2,(x2-xos)/bef2,(y2-yos)/bef2,lpaint);
    }

    /**
     * Castle levels 3 to 5 draw one sprite and levels 1 to 2 the other. With a defense, a pole is
     * drawn and the flag sits at yl+1-def, so level 5 places it four pixels above the centre and
     * level 1 at the centre. bpaint is set back to black because frank and other code share it.
     */
    public void drawcast(int land) {
        if (hascast[land]>0) {
            if (hascast[land]>2) {
                mCanvas.drawBitmap(bmp1,xl[land]-4,yl[land]-4,mBitmapPaint);
            } else {
                mCanvas.drawBitmap(bmp2,xl[land]-4,yl[land]-4,mBitmapPaint);
            }
        }
		if (def[land]>0) {
			bpaint.setColor(0xFFff8800);
			mCanvas.drawLine(xl[land]-6,yl[land]-4,xl[land]-6,yl[land]+7, bpaint);
			mCanvas.drawBitmap(flagbmp,xl[land]-9, yl[land]+1-def[land], null);	
			bpaint.setColor(0xFF000000);
		}        
    }

    /**
     * Repaints one land's bounding box: it copies the background back, tints every pixel in the
     * box by its owner (neighbouring lands and borders in the box included) and then redraws all
     * castles, since the copy erased any that overlap. It ends with dozoom so the change shows.
     */
    public void drawland(int land) {
        int x1,x2,y1,y2;
        x1 = Math.max(1,xlmin[land]);
        y1 = Math.max(1,ylmin[land]);
        x2 = xlmax[land];
        y2 = ylmax[land];
		Bitmap mapbgpart = Bitmap.createBitmap(mapbg,x1,y1,x2-x1,y2-y1);
		mCanvas.drawBitmap(mapbgpart,x1,y1,null);
        for (int i = x1; i < x2; i++) {
            for (int j = y1; j < y2; j++) {
                byte id = gid(i,j);
                frank(i,j,clancol[isofclan[id]]);
            }
        }
        for (int i = 1; i < nolands; i++) {
            drawcast(i);
        }
        dozoom();
        bpaint.setColor(0xFF000000);
    }

    /**
     * Connection lines go into the background once per pair (j starts at i), so later drawland
     * copies keep them. Then the whole board is copied from the background and every pixel tinted
     * by its owner's colour, border pixels by the last entry of clancol.
     */
    public void drawmap() {
        lpaint.setColor(0x88ffffff);
		lpaint.setStrokeWidth(2);
        lpaint.setPathEffect(new DashPathEffect(new float[] {2, 4}, 0));
        for (int i = 1; i < nolands; i++) {
            for (int j = i; j < nolands; j++) {
                if (landcon[i*nolands+j]==1) {
                    bgcanvas.drawLine(xl[i], yl[i], xl[j], yl[j],lpaint);
                }
            }
        }
		lpaint.setColor(0xffffffff);
		lpaint.setStrokeWidth(5);
		mCanvas.drawBitmap(mapbg,0,0,null);
        for (float i = 0; i < xbosiz; i++) {
            for (float j = 0; j < ybosiz; j++) {
                byte id = gid((int) i,(int) j);
                frank(i,j,clancol[isofclan[id]]);
            }
        }
		for (int i = 1; i < nolands; i++) {
            drawcast(i);
        }
    }

    /**
     * Outlines the land: every border pixel in its box with any of its eight neighbours in the
     * land turns white; undrawsel paints the same pixels black again.
     */
    public void drawsel(int land) {
        int x1,x2,y1,y2;
        x1 = Math.max(1,xlmin[land]);
        y1 = Math.max(1,ylmin[land]);
        x2 = xlmax[land];
        y2 = ylmax[land];
        for (int i = x1; i < x2; i++) {
            for (int j = y1; j < y2; j++) {
                if (gid(i,j)==nolands) {
                    if (gid(i+1,j)==land || gid(i-1,j)==land || gid(i,j+1)==land || gid(i,j-1)==land ||
                            gid(i+1,j+1)==land || gid(i+1,j-1)==land || gid(i-1,j+1)==land || gid(i-1,j-1)==land) {                        
                        frank(i,j,0xffffffff);
                    }
                }
            }
        }
        dozoom();
        bpaint.setColor(0xFF000000);  
    }
	
    /**
     * Converts a board position to the screen and subtracts half the sprite size so the knight is
     * centred; the sprite comes from its clan's scaled image.
     */
    public void drawsol(float x1,float y1,int i) {
        float x = (x1-xos)/zfact/begzfact-solsiz2;
        float y = (y1-yos)/zfact/begzfact-solsiz2;
        solCanvas.drawBitmap(solz[csol[i]],x,y, null);
    }
	
    /**
     * Keeps the last matching index, so the highest-indexed soldier on the land defends first.
     */
    public void findsol(int land) {
        enem=-1;
        for (int i = 0; i < maxnosol; i++) {
            if (landsol[i]==land && csol[i]>0) {
                enem = i;
            }
        }
    }

    /**
     * Paints one board pixel and leaves bpaint in that colour, which is why drawing code resets it
     * to black afterwards.
     */
    public void frank(float x,float y,int col) {
        bpaint.setColor(col);
        mCanvas.drawPoint(x,y,bpaint);
    }

    /**
     * Conquest reward that shrinks as the clan grows: 50 plus 80*nolands/(soldiers+lands+1) in
     * integer division. Example: 50 lands, 20 soldiers and 9 lands give 4000/30=133, so 183 gold.
     */
    public int getbonus(int id) {
        int lands=1;
        for (int i = 0; i < nolands; i++) {
            if (isofclan[i]==id) {
                lands++;
            }
        }
        return(50+(int) Math.floor(80*nolands/(clanstr[id]+lands)));
    }
	
    /**
     * Converts the tap position in x1 and y1 from screen to board coordinates in place, clamped to
     * the board.
     */
    public void getxy() {
        x1 = Math.max(Math.min((x1*zfact*begzfact)+xos,xbosiz-1),0);
        y1 = Math.max(Math.min((y1*zfact*begzfact)+yos,ybosiz-1),0);
    }
	
    // land id of a map pixel, stored column by column
    public byte gid(int x,int y) {
        return(id[x*ybosiz+y]);
    }
	
    /**
     * Claims the pixel even if it is already filled, and each call raises mapfill.
     */
    public void grow(int x1,int y1,byte id) {
        if (x1 > -1 && x1 < xbosiz && y1 > -1 && y1 < ybosiz) {
            pid(x1,y1,id);
            mapfill++;
        }
    }

    /**
     * Claims only empty pixels or pixels already of this land, and raises mapfill only for empty
     * ones; any claim sets didgrow, which keeps dogrowthing walking.
     */
    public void grow2(int x1,int y1,byte id) {
        if (x1 > -1 && x1 < xbosiz && y1 > -1 && y1 < ybosiz) {
            byte id2 = gid(x1,y1);
            if (id2==0 || id2==id) {
                pid(x1,y1,id);
                didgrow = 1;
                if (id2==0) {
                    mapfill++;
                }
            }
        }
    }

	/**
	 * Every eleventh call counts the player's lands and advances training. A land with queued
	 * knights produces one when its counter passes 10, i.e. one knight per 121 calls.
	 */
	public void landloop(){
		landcounter++;
		landcounter2++;
		if (landcounter>10) {
			landcounter=0;
			userlands=0;
			for (int i = 1; i < nolands;i++) {
				if (isofclan[i]==1) {
					userlands++;
				}
				if (order[i] > 0) {
					ordcounter[i]++;
					if (ordcounter[i] > 10) {
						newsol(i);
						ordcounter[i]=0;
						order[i]--;
						if (isofclan[i] == 1) {
							sethelp(8);
						}
					}	
				}
			}
		} else {
			userlands=1;
		}
		// Every 201st call pays 3 gold per owned land, e.g. 12 lands give 36. While the player has
		// more soldiers than half of clans 2 to 5 together, each computer clan also gets
		// nolands/3, e.g. 16 for 50 lands.
		if (landcounter2 > 200) {
			landcounter2 = 0;
			int[] income = new int[noclans+1];
			for (int i=1;i<nolands;i++) {
				income[isofclan[i]]+=3;
			}
			for (int i=1;i<noclans+1;i++) {
				cred[i]+=income[i];
			}
			if (clanstr[1]>(clanstr[2]+clanstr[3]+clanstr[4]+clanstr[5])/2) {
				yellowstrong=true;
				for (int i=2;i<noclans+1;i++) {
					cred[i]+=nolands/3;
				}
			} else {
				yellowstrong=false;
			}
			setmes("You earned "+income[1]+" gold");
		}		
	}

	/**
	 * Steers a knight to its target point: the pull is clamped to 0.25 per axis and the velocity
	 * damped by 0.7, which settles near 0.58 pixels per call. Arrival means within one pixel on
	 * both axes, and only then are orders and combat handled.
	 */
	public void movsol(int i) {
        float dx = xm[i]-xsol[i];
        float dy = ym[i]-ysol[i];
        float v1 = Math.max(Math.min(dx,0.25f),-0.25f);
        float v2 = Math.max(Math.min(dy,0.25f),-0.25f);
        vx[i] = (vx[i]+v1)*0.7f;
        vy[i] = (vy[i]+v2)*0.7f;
        xsol[i] += vx[i];
        ysol[i] += vy[i];
        if (Math.abs(dx)<1 && Math.abs(dy)<1) {
        	if (destland[i]!=landsol[i]) {
                if (isofclan[destland[i]]!=isofclan[landsol[i]]) {
                	// One arrival fights until it dies or wins. A defense level absorbs the
                	// attacker. Otherwise a defender is found and a coin flip kills either the
                	// defender, and the loop goes on, or the attacker. With no defenders, the
                	// castle loses a level, using up the attacker; at 0 its training queue is
                	// cleared and the attacker's clan gets 80 gold. The land falls only when no
                	// defense, defender or castle is left.
                	boolean win=true;
                	enem=0;
                	while (win && enem > -1) {
                		if (def[destland[i]]>0) {
                			def[destland[i]]--;    
                			drawland(destland[i]);
                			csol[i]=0;
                    		win=false;
                		} else {
	                		findsol(destland[i]);
	                		if (enem > -1) {
	                			if (Math.random()>0.5) {
	                				csol[enem]=0;
	                			} else {
	                				csol[i]=0;
	                        		win=false;
	                			}
	                		} else { 
	                			if (hascast[destland[i]]>0) {
									hascast[destland[i]]--;                        	
									if (hascast[destland[i]]==2) {
										drawland(destland[i]);
									}
		                            if (hascast[destland[i]]==0) {
	                                    drawland(destland[i]);
	                                    order[destland[i]]=0;
										cred[csol[i]]+=80; 
										if (csol[i]==1) {
											setmes("Castle destroyed! +80 gold!"); 
										}
									}
									csol[i]=0;
		                    		win=false;		
	                			}
	                		}
		                }
	                }
	                // The bonus is computed before the owner changes so the conquered land is not
	                // counted. A computer conquest of the land the player has selected closes the
	                // selection and its dialogs first. The fog is then rebuilt from the new
	                // owners.
	                if (win) {
                        if (csol[i]>1) {
                            if (destland[i]==isel) {
                                undrawsel(destland[i]);
                                isel=-1;
                                building=false;
                                ordering=false;
                            }
                        }                        
                        int bonus = getbonus(csol[i]);
                        isofclan[destland[i]] = isofclan[landsol[i]];
                        drawland(destland[i]);
                        rp[destland[i]]=0;
                        cred[isofclan[landsol[i]]] += bonus;
						if (isofclan[landsol[i]]==1) {
							setmes("Land conquered! +"+bonus+" Gold!");
						}
                        resetfow();
                        dozoom();
                        landsol[i]=destland[i];
                    }	                                                
                } else {
                    // Arriving on own land makes it the knight's home. If that land has a redirect
                    // target, the knight continues there at a point jittered by up to 4 pixels;
                    // otherwise it stops and goes idle.
                    landsol[i]=destland[i];
                    if (rp[destland[i]]>0) {
                      	xm[i] = xl[rp[destland[i]]]+(float) (Math.random()*8)-4;
                        ym[i] = yl[rp[destland[i]]]+(float) (Math.random()*8)-4;
                        destland[i] = rp[destland[i]];
                    } else {
                        destland[i] = landsol[i];
                        xm[i]=-1;
                    }
                }
            } else {
            	xm[i]=-1; 
            }    
        }
    }
	
    /**
     * Takes a free pool slot and places the knight at the land centre; if the pool is full nothing
     * is created. With a redirect set on the land it at once marches to that land's exact centre.
     */
    public void newsol(int land) {
        zoekleeg();
        if (ileeg > -1) {
            xsol[ileeg] = xl[land];
            ysol[ileeg] = yl[land];
            csol[ileeg] = isofclan[land];
            landsol[ileeg] = land;
            if (rp[land]==0) {
                destland[ileeg] = land;
                xm[ileeg] = -1;
            } else {
            	xm[ileeg] = xl[rp[land]];
                ym[ileeg] = yl[rp[land]];
            	destland[ileeg] = rp[land];
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
		canvas.drawBitmap(solBitmap,0,0,null);
		canvas.drawRoundRect(credshad,10,10,shadowpaint);
		canvas.drawRoundRect(credrect,10,10,mespaint);
		canvas.drawText("Gold: "+cred[1],xscrsiz-85,12+4,tpaint);
        if(showrpon) {showallrp(canvas);dotos-=2;if(dotos<0){dotos=30;}}
        if (isel>-1) {
        	if (hascast[isel]>0) {
        		showcaststr(canvas);
        		showlandinfo(canvas);
        	}
        	if(rp[isel]>0) {showrp(canvas,isel);}
            if (isel2==-1) {
            	if(ordering) {showorderbuttons(canvas);}
            	if(building) {showbuildbuttons(canvas);} else {showbuttonisel(canvas);}
            } else {            	
                drawDotLine(xl[isel],yl[isel],xl[isel2],yl[isel2],canvas);
                showbuttons(canvas);
            }                    
        } else {
			canvas.drawText("Knights&Peasants",xscrsiz-100,yscrsiz+55,ypaint);
		}
        if (actmes) {
            if(showcon) {showcon(canvas);}
            showmes(canvas);
        }
        if (helping) {
            showhelp(canvas);
        }
    }
   
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a selection, then zooms fully out; only with no selection and zoom 1
		// is the key passed on to the default View handling. sethelp(2) moves the tutorial from
		// step 1 to the large help panel.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			sethelp(2);
	        if (isel>-1) {
				undrawsel(isel);
				isel=-1;
				isel2=-1;		
				ordering=false;
				building=false;		
	        } else {
		        if (zfact<1) {
		            calconetouchzoom(0,0,1);
		            dozoom();
		        } else {
		        	return super.onKeyDown(keyCode,event);
		        }        	
	        }       
		    return true;
		} else { 
			return super.onKeyDown(keyCode,event);
		}        
    }
    
    /**
     * A tap is a release within 10 screen pixels of the press; anything else pans or pinches. A
     * second finger clears panmode, so the last lift after a pinch is no tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				panmode=true;
				xold = event.getX();
		        yold = event.getY();
		        xstart=xold;
		        ystart=yold;
				break;
            case MotionEvent.ACTION_POINTER_DOWN:
                zoommode = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                olddist=-1;
                x1=0;x2=0;
                zoommode=false;panmode=false;
                break;
            case MotionEvent.ACTION_UP:
                x1=event.getX();
                y1=event.getY();
                // Taps below yscrsiz hit the bottom button strip. On the map, with one-touch zoom
                // enabled at full zoom-out, the tap zooms to 0.5 around the tapped board point.
                // Otherwise an open send dialog takes the tap, then the train dialog, then the
                // build dialog; only with none open does the tap select a land, and land 0 and
                // border pixels are ignored.
                if (panmode && Math.abs(x1-xstart)<10 && Math.abs(y1-ystart)<10) {
	                if (y1 > yscrsiz) {
	                    touchbutton();
	                    
	                } else {
	                    if (zfact == 1 && OTZ) {
	                        sethelp(0);
	                        calconetouchzoom(x1*begzfact,y1*begzfact,0.5f);
	                        dozoom();
	                    } else {
	                        if (isel2 == -1) {
                                if (ordering) {
                                    doOrder(x1,y1);
                                } else {
                                    if (building) {
                                        build(x1);
                                    } else {                                    
                                        getxy();
                                        if (gid((int) x1,(int) y1)>0 && gid((int) x1,(int) y1)<nolands) {
                                            selland(gid((int) x1,(int) y1));
                                        }                       
                                    }                                    
                                }
	                		} else {
	                			usersendsols(x1,y1);
	                			undrawsel(isel);
	                			isel2=-1;
	                			isel=-1;
	                		}
	                    }                
	                }
        		} 
                olddist=-1;
                x1=0;x2=0;
                zoommode=false;panmode=false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoommode) {
                    x1=event.getX(0);
                    x2=event.getX(1);
                    y1=event.getY(0);
                    y2=event.getY(1);
                    float xdif=(x1-x2);
                    float ydif=(y1-y2);
                    float dist = (float) Math.sqrt((xdif*xdif)+(ydif*ydif));
                    // Both finger spans must exceed 50 pixels, and olddist is -1 after any lift,
                    // so the first move only records the span. Spreading the fingers lowers zfact:
                    // a span of 200 growing to 250 at zoom 1 gives 0.8. The range is 0.2 to 1.
                    if (olddist > 50 && dist > 50) {
                        float oldzfact = zfact;                
                        zfact = (float) Math.min(Math.max(zfact*(olddist/dist),0.2),1);
                        olddist = dist;
                        xfocus = (x1+x2)/2;
                        yfocus = (y1+y2)/2;
                        calczoom(xfocus,yfocus,oldzfact);                
                        dozoom();
                    }              
                    olddist = dist;
                } else {
	                if (panmode) {
						x1=event.getX();
						y1=event.getY();
						// Panning starts once the finger is more than 10 pixels from the press
						// point, then moves the offset by each finger step in board units; moving
						// the finger left raises xos, so the map follows the finger.
						if (Math.abs(xstart-x1)>10 || Math.abs(ystart-y1)>10) {
							xos = (int) Math.min(Math.max(xos + (xold-x1)*zfact*begzfact,0),xbosiz-xcropsiz);
	                    	yos = (int) Math.min(Math.max(yos + (yold-y1)*zfact*begzfact,0),ybosiz-ycropsiz);		                    	
	                    	xold = x1;
	                    	yold = y1;
							dozoom();
						}
	                }
                }
                break;
        }
        invalidate();
        return true;
    }
    
    /**
     * Opens the train dialog with as many buttons as the gold affords, capped by nobut; 70 gold
     * gives 3.
     */
    public void ordersols() {
    	if (cred[1] >= solpric) {
            ordering=true;            
            nobuttot = (int) Math.min(Math.floor(cred[1]/solpric),nobut);
            sethelp(6);
    	} else {
            setmes("A knight costs " + solpric + " gold.");    		
    	}
    }

    public void pid(int x,int y,byte id) {
        this.id[x*ybosiz+y] = id;
    }
	
    /**
     * Boxes start inverted so the minimums can only shrink. Each pixel whose right or lower
     * neighbour is a different land becomes a border pixel, and its coordinates widen the boxes:
     * the maxima of its own land and the minima of the neighbour's land. Boxes therefore come only
     * from border pixels.
     */
    public void postdesign1() {
        for(int i=0;i<nolands;i++){
            xlmin[i]=xbosiz;
            ylmin[i]=ybosiz;
        }
        // border pixels get the id nolands
        byte id2 = (byte) nolands;
        for (int x2 = 0;x2<xbosiz-1;x2++) {
            for (int y2 = 0;y2<ybosiz-1;y2++) {
                byte id = gid(x2,y2);
                if (check(x2+1,y2,id) || check(x2,y2+1,id)) {
                    xlmax[id] = Math.max(xlmax[id], x2);
                    ylmax[id] = Math.max(ylmax[id], y2);                    
                    xlmin[gid(x2+1,y2)] = Math.min(xlmin[gid(x2+1,y2)], x2);
                    ylmin[gid(x2,y2+1)] = Math.min(ylmin[gid(x2,y2+1)], y2);
                    pid(x2,y2,id2);
                }
            }                
        }
        // connect unreachable lands to their nearest reachable land until all are connected
        boolean[] in = new boolean[nolands];
        boolean done;
        do {
            for (int i2 = 1; i2 < nolands; i2++) {
                if (landcon[nolands+i2]==1) {
                    in[i2] = true;
                } else {
                    in[i2] = false;
                }
            }
            in[1]=true;
            for (int i2 = 1; i2 < nolands; i2++) {
                for (int j2 = 1; j2 < nolands; j2++) {
                    if (in[j2]) {
                        for (int k2 = 1; k2 < nolands; k2++) {
                            if (landcon[j2*nolands+k2]==1) {
                                in[k2] = true;
                            }
                        }
                    }
                }
            }
            done=true;
            float smdst = 10000000;
            int i1close = -1,i2close = -1;
            for (int j2 = 1; j2 < nolands; j2++) {
                if (in[j2]==false) {
                    done=false;
                    for (int j3 = 1; j3 < nolands; j3++) {
                        if (j2!=j3 && in [j3]==true) {
                            float x3 = xl[j2]-xl[j3];
                            float y3 = yl[j2]-yl[j3];
                            if (smdst > (x3*x3) + (y3*y3)) {
                                smdst = (x3*x3) + (y3*y3);
                                i1close=j2;
                                i2close=j3;
                            }
                        }
                    }
                }
            }
            if (done==false&&i1close>-1) {
                landcon[i1close*nolands+i2close] = 1;
                landcon[i2close*nolands+i1close] = 1;
            }
        } while (done==false);        
		// Every clan starts with 25 gold per land, 1250 for 50 lands.
		for (int i2=1;i2<noclans+1;i2++) {
			cred[i2] = 25*nolands;
		}
    }
	
    /**
     * Replaces landcon, dropping any old adjacency, and empties the soldier pool.
     */
    public void predesign() {
        mapdens = (float) (Math.random()*0.55+0.4);
        mapfill = 0;
        nosol=0;
        landcon = new int[maxnolands*maxnolands];
		// Each land gets a random clan from 1 to noclans and a centre at least 15 pixels from the
		// edges. Centres are redrawn until the squared distance to every earlier centre is at
		// least minlanddist; the closest distance starts at 1000, so the first land is accepted at
		// once. A 16x16 seed square and 1 to 5 knights follow.
		for (byte i=1;i<nolands;i++) {
			isofclan[i]=(int) (Math.random()*noclans)+1;	
			boolean valid=false;
			while (!valid) {
				int x1 = (int) (Math.random()*(xbosiz-30) + 15);
				int y1 = (int) (Math.random()*(ybosiz-30) + 15);
				int sm = 1000;
				for (int j=1;j<i;j++) {
					int xdif = x1-xl[j];
					int ydif = y1-yl[j];
					if (xdif*xdif+ydif*ydif < sm) {
						sm = xdif*xdif+ydif*ydif;
					}
				}
				if (sm>=minlanddist) {
					valid=true;
					xl[i]=x1;
					yl[i]=y1;
					hascast[i]=0;
                    order[i]=0;
                    ordcounter[i]=0;
					for (int i1=-beginsize;i1<beginsize;i1++) {
						for (int j1=-beginsize;j1<beginsize;j1++) {
							grow(xl[i]+i1,yl[i]+j1,i);
						}
					}
					int som = (int) (Math.random()*5+1);
					for (int j=0; j < som; j++) {
						newsol(i);
					}						
				}                
			}
		}
        // The border id nolands gets clan noclans+1, so border pixels take the last clancol entry.
        isofclan[nolands]=noclans+1;
    }

    /**
     * Three random hotspots; every land whose centre is within a fifth of the board width and
     * height of one grows ten times with a budget of xbosiz*ybosiz/300 rounds, 533 for a 400x400
     * board.
     */
    public void predesign2() {
        for (int i = 0; i < 3; i++) {
            int x1 = (int) (Math.random()*xbosiz);
            int y1 = (int) (Math.random()*ybosiz);
            for (int i2=0; i2 < 10; i2++) {
                for (int id=1; id < nolands; id++) {
                    if (Math.abs(xl[id]-x1)<xbosiz/5&&Math.abs(yl[id]-y1)<ybosiz/5) {
                        dogrowthing(xl[id],yl[id],xbosiz*ybosiz/300);
                    }
                }                
            }
        }        
    }

    /**
     * An idle knight picks a new point with chance 0.03 per call, within 5 pixels of its position,
     * and keeps it only if that pixel is inside its own land, so borders and other lands are
     * rejected.
     */
    public void ranmovsol(int i) {
        if (Math.random()>0.97) {
            float x2 = Math.max(Math.min(xsol[i]+(float) Math.random()*10-5,xbosiz-1),0);
            float y2 = Math.max(Math.min(ysol[i]+(float) Math.random()*10-5,ybosiz-1),0);
            if (gid((int) Math.floor(x2),(int) Math.floor(y2))==landsol[i]) {
                xm[i] = x2;
                ym[i] = y2;
            }            
        }
    }	
   
    /**
     * The mask goes over the map, so hidden lands appear black and visible ones show through the
     * holes.
     */
    public void redrawfow() {
        fowCanvasMap.drawBitmap(mBitmap,0,0, mBitmapPaint);
		fowCanvasMap.drawBitmap(fowBitmapMask,0,0, mBitmapPaint);
	}

    /**
     * true means hidden: the player's lands and their direct neighbours are visible, and the
     * border id is hidden. The mask is filled opaque black, then a transparent colour drawn with
     * SRC_OUT clears each visible land's circle, blurred at the edge. The circle uses the box
     * centre and half the larger side: a box of x 20 to 60 and y 30 to 50 gives centre (40,40) and
     * radius 20.
     */
    public void resetfow() {
        fow[nolands] = true;
        for (int i=1;i<nolands;i++) {
            fow[i] = true;
        }
        for (int i=1;i<nolands;i++) {
            if (isofclan[i] == 1) {
                fow[i] = false;
                for (int i2 = 1; i2 < nolands; i2++) {
                    if (landcon[i*nolands+i2]==1) {
                        fow[i2] = false;
                    }
                }
            }
        }
        fowCanvas.drawColor(0xFF000000);    
        fowpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        fowpaint.setColor(0x00000000);
        fowpaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        for (int i=1;i<nolands;i++) {
            if (fow[i]==false) {
                float cx = (xlmax[i]+xlmin[i])/2;
                float cy = (ylmax[i]+ylmin[i])/2;
                float rad = Math.max((xlmax[i]-xlmin[i])/2,(ylmax[i]-ylmin[i])/2);
                fowCanvas.drawCircle(cx,cy,rad,fowpaint);
            }
        }                          
    }

	/**
	 * With nothing selected, only a player land can be selected. Tapping the selected land again
	 * opens the train dialog if it has a castle. Tapping a connected land opens the send dialog,
	 * with one button fewer than its idle knights so one can stay.
	 */
	public void selland(int selectedland) {
        if (isel > -1) {
            if (isel==selectedland) {
            	if (hascast[isel]>0) {
                    ordersols();
                    sethelp(12);
            	}
            } else {
	            if (landcon[isel*nolands+selectedland]==1) {
	                isel2 = selectedland;
	                countnonmovingsols(isel);
                    nobuttot = Math.min(solsinland-1,nobut);
                    sethelp(3);
	            } else {
					setmes("Not connected");
					showcon=true;
	            }
            }
        } else {
            if (isofclan[selectedland]==1) {
                isel = selectedland;
                drawsel(selectedland);
                sethelp(1);
            } else {
				setmes("Your clan is yellow");	
            }            
        }
    }
	
	/**
	 * The amount is capped at idle knights minus one, so the land keeps one; a zero or negative
	 * amount sends none. The lowest-indexed idle knights go, each to a point within 4 pixels of
	 * the target centre. Example: 5 idle and amount 100 send 4.
	 */
	public void sendsols(int landfrom,int landto,int amount) {
        countnonmovingsols(landfrom);
        int soldalready=0;
        amount = Math.min(solsinland-1,amount);
        for (int i = 0; i < nosol; i++) {
            if (amount > 0 && amount > soldalready && landsol[i]==landfrom && csol[i]>0 && landsol[i]==destland[i]) {
                xm[i] = xl[landto]+(float) (Math.random()*8)-4;
                ym[i] = yl[landto]+(float) (Math.random()*8)-4;
                destland[i] = landto;
                soldalready++;
            }
        }
	}

    // advances the tutorial when the expected step is done
    public void sethelp(int step) {
        // Checks run in sequence within one call, so their order decides chained steps. At step 5
        // with a castle already present, one call moves 5 to 7 and on to 8. The test for 18 comes
        // before the one for 17, so reaching 18 does not end the tutorial in the same call.
        if (helping) {
            if (step==0 && hnum==0) {
                hnum=0;
                hstr="Select a yellow territory.";
            }
            if (step==0 && hnum==-1) {
                hnum=0;
                hstr="Tap map to zoom.";
            }
            if (step==2 && hnum==1) {
                hnum=100;
                yh=yscrsiz-150;
                hrect = new RectF(0, yh, xscrsiz-10, yh+140);
                hshad = new RectF(5, yh+5, xscrsiz-5, yh+145);
            }
            if (step==1 && hnum==0) {
                hnum=1;
                hstr="To deselect, click the back button";
            }
            if (step==1 && hnum==100) {
                hnum=3;
                hstr="Now select a neighbouring territory.";
                setrects();
            }
            if (step==3 && hnum==3) {
                hnum=4;
                hstr="Send some knights.";
            }
            if (step==4 && hnum==4) {
                hnum=5;
                hstr="Good! Select a yellow land once again.";
            }
            if (step==1 && hnum==5) {
                hnum=6;
                hstr="Tap the build button below.";
                if (hascast[isel]>0) {
                    hnum=7;
                }
            }
            if (step==5 && hnum==6) {
                hstr="And build a castle...";
            }
            if (step==11 && hnum==6) {
                hnum=7;
                hstr="Great! Now select the castle.";
            }
            if (step==12 && hnum==8) {
                hnum=9;
                hstr="Train some knights.";
            }
            if (step==1 && hnum==7) {
                hnum=8;
                hstr="And tap the castle once more.";
            }
            if (step==7 && hnum==9) {
                hnum=10;
                hstr="Nice, now wait till a knight is trained.";
            }
            if (step==8 && hnum==10) {
                hnum=11;
                hstr="Learn AutoSend: Select a yellow land...";
            }
            if (step==1 && hnum==11) {
                hnum=12;
                hstr="... and a connected land...";
            }
            if (step==3 && hnum==12) {
                hnum=13;
                hstr="Tap 'Set Autosend' above.";
            }
            if (step==9 && hnum==13) {
                hnum=14;
                hstr="New or arriving knights are redirected.";
            }
            if (step==1 && hnum==15) {
                hnum=16;
                hstr="And tap the cancel button below.";
            }
            if (step==1 && hnum==14) {
                hnum=15;
                hstr="To cancel autosend, select the country.";
            }
            if (step==10 && hnum==16) {
                hnum=17;
                hstr="Well done! This is the end of help.";
            }
            if (step==1 && hnum==18) {
                helping=false;
            }
            if (step==1 && hnum==17) {
                hnum=18;
                hstr="Have fun playing Knights&Peasants!";
            }
        }
    }

    /**
     * The message stays for 20 solloop calls, counted down there.
     */
    public void setmes(String messtr) {
        actmes=true;
        mescounter=20;
        this.messtr=messtr;
    }

    /**
     * Shadows sit 10 pixels right and down from their boxes. The help panel is reset to the
     * one-line strip near the bottom, undoing the large panel set at step 100.
     */
    public void setrects() {
        credrect = new RectF(xscrsiz-95, 2, xscrsiz-20, 22);
        credshad = new RectF(xscrsiz-85, 12, xscrsiz-10, 32);
        mesrect = new RectF(10, 2, xscrsiz-10, 42);
        messhad = new RectF(20, 12, xscrsiz, 52);
        yh=yscrsiz-50;
        hrect = new RectF(10, yh, xscrsiz-10, yh+40);
        hshad = new RectF(20, yh+7, xscrsiz, yh+47);
    }
	
    public void showallrp(Canvas canvas) {
        for (int i = 1; i < nolands; i++) {
            if (isofclan[i]==1) {
                if (rp[i] > 0) {
                    showrp(canvas,i);
                }
            }             
        }
    }
    
    /**
     * The dialog sits 80 pixels above the land's screen position, but never higher than 10 pixels
     * from the top; the two labels mark the halves that build splits on.
     */
    public void showbuildbuttons(Canvas canvas) {
        float y;
        float ymes = Math.max((yl[isel]-yos-8)/zfact/begzfact-80,10);                
        RectF mesrect = new RectF(10, ymes, xscrsiz-10, ymes+120);
        canvas.drawRoundRect(new RectF(20, ymes+10, xscrsiz, ymes+130),10,10,shadowpaint);
        canvas.drawRoundRect(mesrect,10,10,mespaint);
        canvas.drawText("What do you want to build?",20,ymes+20,tpaint);
        y=ymes+75;
        canvas.drawText("Castle",xscrsiz/4,y,tpaint);
        canvas.drawText("Defense",5*xscrsiz/8,y,tpaint);
    }
    
    /**
     * Drawn in the strip below the map. The left button leads to the build dialog via touchbutton,
     * and the right cancel button appears only while the land has a redirect target.
     */
    public void showbuttonisel(Canvas canvas) {
        float x=10;
        float y=yscrsiz+2;
        RectF mesrect = new RectF(x, y, x+butxsiz, y+butysiz);
        canvas.drawRoundRect(mesrect,10,10,mespaint);
        canvas.drawBitmap(bmpbutcast,x+(butxsiz/2)-16,y+9,null);
        if (rp[isel]>0) {
            x=xscrsiz/2+50;
            y=yscrsiz+2;
            RectF mesrect2 = new RectF(x, y, x+butxsiz, y+butysiz);
            canvas.drawRoundRect(mesrect2,10,10,mespaint);
            canvas.drawBitmap(bmpbutcan,x+(butxsiz/2)-16,y+9,tpaint);
        }
    }

    /**
     * The dialog is placed above the higher of the two lands. ymes1 is kept because usersendsols
     * uses ymes1+105 to tell count buttons from the lower bar. Buttons sit 50 pixels apart from
     * x=20, the spacing usersendsols divides by.
     */
    public void showbuttons(Canvas canvas) {
        ymes1 = Math.min(yl[isel],yl[isel2]);                    
        ymes1 = Math.max((ymes1-yos-8)/zfact/begzfact-145,10);                
        RectF mesrect = new RectF(10, ymes1, xscrsiz-10, ymes1+90);
        canvas.drawRoundRect(new RectF(20, ymes1+10, xscrsiz, ymes1+100),10,10,shadowpaint);
        canvas.drawRoundRect(mesrect,10,10,mespaint);
        canvas.drawText("Send how many knights?",20,ymes1+20,tpaint);
        for (int i=0;i<nobuttot;i++) {
            canvas.drawRect(20+(obutsiz+10)*i,ymes1+30,20+(obutsiz+10)*i+obutsiz,ymes1+30+obutsiz, wlpaint);
            canvas.drawText(""+(i+1),36+(obutsiz+10)*i, ymes1+55,tpaint);
        }        
        ymes2 = ymes1+105;
        RectF mesrect2 = new RectF(10, ymes2, xscrsiz-10, ymes2+30);
        canvas.drawRoundRect(new RectF(20, ymes2+10, xscrsiz, ymes2+40),10,10,shadowpaint);
        canvas.drawRoundRect(mesrect2,10,10,mespaint);                    
        canvas.drawText("Send all",20,ymes2+20,tpaint);
        canvas.drawText("Set Autosend",xscrsiz/2-40,ymes2+20,tpaint);
        canvas.drawText("Cancel",xscrsiz-60,ymes2+20,tpaint);
    }

    /**
     * The bar grows 3 board pixels per castle level, from -7 at level 0 to +9 at level 5, all
     * divided by the zoom so it tracks the land on screen.
     */
    public void showcaststr(Canvas canvas) {
        float bef2 = zfact*begzfact;        
        xcast=(xl[isel]-xos)/bef2;
        ycast=(yl[isel]-yos)/bef2;
		canvas.drawRect(xcast-8/bef2,ycast-8/bef2,xcast+10/bef2,ycast-5/bef2, bpaint);
		canvas.drawRect(xcast-7/bef2,ycast-7/bef2,xcast+(-6+(hascast[isel]*3))/bef2,ycast-6/bef2, barpaint);
    }

	/**
	 * Draws dotted lines from the selected land to all its neighbours and moves the dash phase on
	 * so they animate.
	 */
	public void showcon(Canvas canvas) {
        for (int j = 1; j < nolands; j++) {
            if (landcon[isel*nolands+j]==1) {
                drawDotLine(xl[isel],yl[isel],xl[j],yl[j],canvas);
            }
        }        
        dotos-=2;
        if(dotos<0){dotos=30;}
    }
	
    public void showhelp(Canvas canvas) {
        canvas.drawRoundRect(hshad,10,10,shadowpaint);
        canvas.drawRoundRect(hrect,10,10,hpaint);
        if (hnum ==100) {bighscreen(canvas);} else
        canvas.drawText(hstr,20,23+yh,tpaint);
    }
    
    /**
     * The training bar grows 6 pixels per counter step, filling 60 at step 10; Waiting subtracts
     * the knight already in training.
     */
    public void showlandinfo(Canvas canvas) {
        float y=yscrsiz+2;
        float x=xscrsiz/2-40;
        RectF mesrect2 = new RectF(x, y, x+80, y+60);
        canvas.drawRoundRect(mesrect2,10,10,mespaint);
        canvas.drawText("Training",x+5,15+y,tpaint);
        canvas.drawRect(x+10, y+20, x+70, y+30, bpaint);
        canvas.drawRect(x+10, y+22, x+10+ordcounter[isel]*6, y+28, barpaint);
        canvas.drawText("Waiting: "+Math.max(order[isel]-1,0),x+5,50+y,tpaint);       
    }
	
    /**
     * While loading, the bar fills by vgcount/noit of its width; otherwise the current message is
     * drawn in its box.
     */
    public void showmes(Canvas canvas) {
        if (loading) {
            float ymes = yscrsiz/2;
            float xmes = xscrsiz-42;
            float bar = xmes*vgcount/noit;
            canvas.drawText("Building map...",20,ymes-10,tpaint);
            canvas.drawRect(20, ymes, 20+xmes, ymes+10,mespaint);
            canvas.drawLine(24, ymes+5, Math.min(22+bar,xmes+15), ymes+5,barpaint);
        } else {
            canvas.drawRoundRect(messhad,10,10,shadowpaint);
            canvas.drawRoundRect(mesrect,10,10,mespaint);
            canvas.drawText(messtr,20,2+20,tpaint);
        }
    }
    
    /**
     * Placed like the build dialog; button count comes from nobuttot set by ordersols, and doOrder
     * maps the tap back to a count.
     */
    public void showorderbuttons(Canvas canvas) {
        float ymes = Math.max((yl[isel]-yos-8)/zfact/begzfact-80,10);                
        RectF mesrect = new RectF(10, ymes, xscrsiz-10, ymes+90);
        canvas.drawRoundRect(new RectF(20, ymes+10, xscrsiz, ymes+100),10,10,shadowpaint);
        canvas.drawRoundRect(mesrect,10,10,mespaint);
        canvas.drawText("Train how many knights?",20,ymes+20,tpaint);
        for (int i=0;i<nobuttot;i++) {
            canvas.drawRect(20+(obutsiz+10)*i,ymes+30,20+(obutsiz+10)*i+obutsiz,ymes+30+obutsiz, wlpaint);
            canvas.drawText(""+(i+1),36+(obutsiz+10)*i, ymes+55,tpaint);
        }
    }

	public void showrp(Canvas canvas,int land) {        
        drawDotLine(xl[land],yl[land],xl[rp[land]],yl[rp[land]],canvas);
    }
	
    /**
     * Clears the layer, then moves each live knight, wandering when idle (target x of -1) and
     * steering otherwise. A knight is drawn only if its land or target land is visible, and csol
     * is checked again because movsol can kill it. The message countdown also runs here.
     */
    public void solloop() {
        clearallsols();
		bpaint.setColor(0xFF000000);
		solshadow.setStrokeWidth(4/zfact/begzfact);
        for (int i = 0; i < nosol; i++) {
            if (csol[i] > 0) {
                if (xm[i]==-1) {
                    ranmovsol(i);
                } else {
                    movsol(i);
                }      
				if (fow[landsol[i]]==false || fow[destland[i]]==false) {
                	if(csol[i]>0) {drawsol(xsol[i],ysol[i],i);}
				}
            }
        }
        if (actmes) {
            mescounter--;
            if (mescounter<0) {
                actmes=false;
                showcon=false;
            }
        }
    }

	/**
	 * Bottom strip: the left half opens the build dialog, and the right half cancels the selected
	 * land's redirect only when one is set.
	 */
	public void touchbutton() {
	    if (isel>-1) {
	        if (x1<xscrsiz/2) {
                buysomething();
                sethelp(5);
	        } else {
	            if (rp[isel]>0) {
	                rp[isel]=0;
					setmes("Autosend canceled");
                    undrawsel(isel);
                    isel2=-1;
                    isel=-1;
                    sethelp(10);
	            }
	        }
	    }
	}
	
	/**
	 * Paints the outline drawn by drawsel back to black over the land's box and hides the
	 * connection lines.
	 */
	public void undrawsel(int land) {
		showcon=false;
		int x1,x2,y1,y2;
        x1 = Math.max(1,xlmin[land]);
        y1 = Math.max(1,ylmin[land]);
        x2 = xlmax[land];
        y2 = ylmax[land];
		for (int i = x1; i < x2; i++) {
            for (int j = y1; j < y2; j++) {
                if (gid(i,j)==nolands) {
	                frank(i,j,0xFF000000);                        
				}                    
            }
        }
		dozoom();
	}
   
	/**
	 * Adds a defense only when the land has none; buying needs at least defpric gold.
	 */
	public void useradddef() {
	    if (def[isel] == 0) {
	        if (cred[1]>=defpric) {
	            adddef(isel);
	            cred[1] -= defpric;
	        } else {
				setmes("Defenses cost "+defpric+" gold");
	        }
	    }
	}
	
	/**
	 * Above the lower bar the count is (x-20)/50+1. In the lower bar, x below 80 sends all (capped
	 * by sendsols) and the middle sets the redirect target. Taps at the right end do nothing here;
	 * the caller closes the dialog either way.
	 */
	public void usersendsols(float x1,float y1) {
	    if (y1 < ymes1+105) {
			int amount = (int) ((x1-20)/(obutsiz+10))+1;
	        sendsols(isel,isel2,amount);
	        sethelp(4);
	    } else {
	        if (x1<80) {
	            sendsols(isel,isel2,100);
	            sethelp(4);
	        }
	        if (x1>80 && x1<xscrsiz-80) {
	            rp[isel]=isel2;
	            setmes("Autosend set!");
	            sethelp(9);
	        }
	    }
	}
	
	/**
	 * Reuses the lowest free slot, else grows nosol up to maxnosol; ileeg is -1 when the pool is
	 * full.
	 */
	public void zoekleeg() {
        ileeg = -1;
        for (int i = 0; i < nosol; i++) {
            if (csol[i]==0 && ileeg==-1) {
                ileeg = i;
            }
        }
        if (ileeg == -1 && nosol < maxnosol) {
            ileeg = nosol;
            nosol++;
        }
	}
	
    /**
     * Soldier pool as parallel arrays up to nosol: csol is the clan (0 marks a free slot), landsol
     * the current land, destland the target land, xm and ym the target point, with xm -1 meaning
     * idle.
     */
    int maxnosol=500;
    int nosol=0;
    float[] xsol = new float[maxnosol];
    float[] ysol = new float[maxnosol];
    float[] xm = new float[maxnosol];
    float[] ym = new float[maxnosol];
    float[] vx = new float[maxnosol];
    float[] vy = new float[maxnosol];
    int[] csol = new int[maxnosol];
    int[] landsol = new int[maxnosol];
    int[] destland = new int[maxnosol];
    /**
     * Index 0 is never a real land; real lands are 1 to nolands-1, and nolands itself is the
     * border id.
     */
    int nolands=50;
    int maxnolands=125;
    /**
     * Compared with squared distances, so centres end up at least about 17.3 pixels apart.
     */
    int minlanddist=300;
    int beginsize=8;
    int noclans=5;
    int nores=6;
    float x1,x2,y1,y2,xold,yold,olddist,xfocus,yfocus;
    boolean ordering=false,building=false;
    boolean zoommode=false,panmode=false;
    float xstart,ystart;
    int ileeg;
    /**
     * Indexed by clan: entry 0 tints unowned land 0 and the last entry colours borders.
     */
    int clancol[]={0x770000ff,0xbbffff00,0xbbff0000,0xbb00ffff,0xbb00ff00,0xbbff00ff,0xFF000000};
    /**
     * One entry larger than the land arrays so the border id nolands can have an owner.
     */
    int[] isofclan = new int[maxnolands+1];
    int[] xl = new int[maxnolands];
    int[] yl = new int[maxnolands];
    int[] xlmax = new int[maxnolands];
    int[] ylmax = new int[maxnolands];
    int[] xlmin = new int[maxnolands];
    int[] ylmin = new int[maxnolands];
	/**
	 * Flat adjacency matrix with row stride nolands, not maxnolands; 1 means connected.
	 */
	int[] landcon = new int[maxnolands*maxnolands];
    /**
     * Castle level 0 to 5, worn down by attackers; order is the training queue, ordcounter its
     * progress, rp the redirect target (0 for none) and def the defense level.
     */
    int[] hascast = new int[maxnolands];
    int[] order = new int[maxnolands];
    int[] ordcounter = new int[maxnolands];
    int[] rp = new int[maxnolands];
    int[] def = new int[maxnolands];
	boolean[] fow = new boolean[maxnolands];
    /**
     * When true, a tap at full zoom-out zooms to 0.5 around the tap.
     */
    boolean OTZ=true;
	/**
	 * Viewport: top-left offset and crop size in board pixels, with zfact from 0.2 to 1 as the
	 * visible fraction of the board.
	 */
	int xos,yos,xcropsiz,ycropsiz;
	float zfact;
    /**
     * Board grid of land ids, indexed x*ybosiz+y through gid and pid.
     */
    byte[] id;

	/**
	 * Selected land and second land of a send; -1 when unset.
	 */
	int isel = -1,isel2=-1;
	
	final int castpric = 200;
	final int defpric = 100;
	final int solpric = 20;
	
    /**
     * The bottom 60 pixels are kept for the button strip, and the board height keeps the view's
     * aspect ratio. Example: a 480x800 view and xbosiz 400 give yscrsiz 740, ybosiz
     * 400*740/480=616 and begzfact about 0.83.
     */
    public DrawView(Context c,int xscrsiz,int yscrsiz,int xbosiz) {
        super(c);
        clanstr = new int[] {1,1,1,1,1,1,1};
        cred = new int[noclans+1];
        sil = new int[maxnolands];
        noens = new int[maxnolands];
        disttowar = new int[maxnolands];
        this.xscrsiz = xscrsiz;
        this.yscrsiz = yscrsiz-60;
        this.xbosiz = xbosiz;
        ybosiz = xbosiz*this.yscrsiz/xscrsiz;
        xos = 0;
        yos = 0;
        zfact = 1;
        begzfact = (float) this.xbosiz / (float) xscrsiz;
        xcropsiz = this.xbosiz;
        ycropsiz = ybosiz;
        olddist=-1;
        nosol=0;
        id = new byte[this.xbosiz*ybosiz];
        mBitmap = Bitmap.createBitmap(this.xbosiz, ybosiz, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);   
        solBitmap = Bitmap.createBitmap(this.xscrsiz, this.yscrsiz, Bitmap.Config.ARGB_8888);
        solCanvas = new Canvas(solBitmap);
        
        fowBitmapMask = Bitmap.createBitmap(this.xbosiz, ybosiz, Bitmap.Config.ARGB_8888);
        fowBitmapMap = Bitmap.createBitmap(this.xbosiz, ybosiz, Bitmap.Config.ARGB_8888);
        fowCanvas = new Canvas(fowBitmapMask);
		fowCanvasMap = new Canvas(fowBitmapMap);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        lpaint.setColor(0xffffffff);
        lpaint.setStrokeWidth(5);
        lpaint.setStyle(Paint.Style.STROKE);        
        lpaint.setStrokeJoin(Paint.Join.ROUND);
        lpaint.setStrokeCap(Paint.Cap.ROUND);
		mespaint.setColor(0x770000ff);
		shadowpaint.setColor(0x88000000);
		shadowpaint.setMaskFilter(new BlurMaskFilter(5,BlurMaskFilter.Blur.NORMAL));
		tpaint.setColor(0xffffffff);
		barpaint.setColor(0xff00ff00);
		barpaint.setStrokeCap(Paint.Cap.ROUND);
		barpaint.setStrokeWidth(5);
		solshadow.setColor(0x88000000);
		solshadow.setMaskFilter(new BlurMaskFilter(5,BlurMaskFilter.Blur.NORMAL));
		solshadow.setStrokeCap(Paint.Cap.ROUND);
		wlpaint.setColor(0xffffffff);
		wlpaint.setStyle(Paint.Style.STROKE);        
		wlpaint.setStrokeWidth(2);
		ypaint.setColor(0xffffff00);		
		hpaint.setColor(0x55ff0000);		
        bpaint.setColor(0xFF000000);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this); 
        requestFocus(); 
        bmp1 = BitmapFactory.decodeResource(getResources(),R.drawable.knpt3); 
        bmp2 = BitmapFactory.decodeResource(getResources(),R.drawable.knpt4);
        bmpbutcast = BitmapFactory.decodeResource(getResources(),R.drawable.knptbut);
        bmpbutsol = BitmapFactory.decodeResource(getResources(),R.drawable.knptbut2);
		bmpbutcan = BitmapFactory.decodeResource(getResources(),R.drawable.knpbut3);
		mapbg = BitmapFactory.decodeResource(getResources(),R.drawable.mapbg);
		// The background is scaled to board size and wrapped in bgcanvas so drawmap can draw the
		// connection lines into it.
		mapbg = Bitmap.createScaledBitmap(mapbg, this.xbosiz, ybosiz, true);
		bgcanvas = new Canvas(mapbg);
		sol[1] = BitmapFactory.decodeResource(getResources(),R.drawable.sol1);	
		sol[2] = BitmapFactory.decodeResource(getResources(),R.drawable.sol2);	
		sol[3] = BitmapFactory.decodeResource(getResources(),R.drawable.sol3);	
		sol[4] = BitmapFactory.decodeResource(getResources(),R.drawable.sol4);	
		sol[5] = BitmapFactory.decodeResource(getResources(),R.drawable.sol5);
		flagbmp = BitmapFactory.decodeResource(getResources(),R.drawable.flag);
        // Two bottom buttons share the width, and the count buttons fit at 50-pixel pitch with 40
        // pixels of margin: a 480 width gives 8.
        butxsiz = ((xscrsiz-80)/2)-20;
        nobut = (int) Math.floor((xscrsiz-40)/50);
        bmpbutcast = Bitmap.createScaledBitmap(bmpbutcast, 32, 32, false);
        bmpbutsol = Bitmap.createScaledBitmap(bmpbutsol, 32, 32, false);
        bmpbutcan = Bitmap.createScaledBitmap(bmpbutcan, 32, 32, false);
        setrects();
        sethelp(-1);
    }


}
