/*
 * Runs the game's activity: at start it restores a saved game from private files, or shows the
 * home screen with difficulty buttons when none is stored. A new game is built step by step by a
 * setup timer. When the map is done, a second timer runs the game loop until the user wins, loses,
 * goes home or the activity stops. Both timers hand each tick to the UI thread, so the shared
 * drawView is only touched there. On stop the game is saved as four files whose larger numbers are
 * split into 7-bit halves, and loadgame reads them back in the same layout.
 */
package com.mycompany.KNP;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * The game view. It is null until a game is loaded or started, and each newgame replaces it;
	 * both timer tasks read this field on every tick.
	 */
	DrawView drawView;
	/**
	 * Setup timer for map generation. It is cancelled when generation ends, on home and on stop,
	 * and newgame replaces it because a cancelled Timer cannot schedule again.
	 */
	Timer timer;
	Timer timer2;
	int count;
	/**
	 * True only when no saved game was found; newgame copies it into drawView.helping so the
	 * tutorial shows.
	 */
	boolean firstgame;
	/**
	 * True while a finished map is in play; savegame and Resume do nothing without it.
	 */
	boolean gameon;
	int maxx, maxy;
	/**
	 * Generation step count of the chosen difficulty; the steps after it finish the setup.
	 */
	int noit;
	
	public MainActivity() {
		super();
		gameon = false;
		timer = new Timer();
		timer2 = new Timer();
	}	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The screen size must be known before loadgame, which may build a DrawView straight away.
        maxx = this.getWindowManager().getDefaultDisplay().getWidth();
        maxy = this.getWindowManager().getDefaultDisplay().getHeight(); 

        // loadgame sets the content view itself, either to the restored game or to the home
        // screen.
        loadgame();		
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
   	 	menu.add(Menu.NONE, 0, 0, "Home");
   	 	menu.add(Menu.NONE, 1, 0, "AutoZoom On/Off");
   	 	menu.add(Menu.NONE, 2, 0, "Help On/Off");
   	 	menu.add(Menu.NONE, 3, 0, "Show/Hide Autosend");
        return true;
    }
	
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the first game there is no view for items 1..3 to change.
        if (drawView == null && item.getItemId() > 0) return false;
        switch (item.getItemId()) {
        case 0:
        	gohome();
        	return true;
        case 1:
        	if (drawView.OTZ) {
        		drawView.setmes("Autozoom is Off");
        		drawView.OTZ=false;
        	}
        	else {
        		drawView.setmes("Autozoom is On");
        		drawView.OTZ=true;
        	}
        	return true;
        case 2:
        	if (drawView.helping) {
        		drawView.setmes("Help is Off");
        		drawView.helping = false;
        	}
        	else {
        		drawView.helping = true;
        		drawView.hnum = -1;
        		drawView.sethelp(0);
        	}
        	return true;
        case 3:
        	if (drawView.showrpon) {
        		drawView.setmes("Hiding Autosend");
        		drawView.showrpon = false;
        	}
        	else {
        		drawView.setmes("Showing Autosend");
        		drawView.showrpon = true;
        	}
        	return true;
        }
        return false;
    }
    
    // Drives the step-by-step map generation of a new game
    class SetupTask extends TimerTask {
    	class SetupStepRunnable implements Runnable {
    	    public void run() { 
    	    	// vgcount is set before the step, so the redraw at the end sees which step just
    	    	// ran.
    	    	drawView.vgcount = count;
				if (count==0){
					drawView.actmes = true;
					drawView.loading = true;
					drawView.predesign();
				}
				if (count==1) drawView.predesign2();
				// Counts 2 to 5 run no step and only redraw. With Easy, noit is 90: design runs
				// for counts 6 to 89 (84 times), postdesign1 at 90 and the finish at 91, about 10
				// + 91*50 = 4560 ms after the start.
				if (count<noit && count > 5) {
					drawView.design();
				}
				if (count == noit) {
					drawView.postdesign1();
				}
				if (count == noit+1) {
					drawView.drawmap();
					drawView.actmes = false;
					drawView.loading = false;
					drawView.resetfow();
					drawView.dozoom();
					// The setup timer cancels itself here, so no step runs after the finish and
					// the game loop takes over.
					timer.cancel();
					timer.purge();
					startsoltimer();
					gameon = true;
					// Only the first game starts with the tutorial on.
					firstgame = false;
				}
				count++;
				drawView.invalidate();
			}
    	}
    	
    	public void run(){
            // TimerTask.run is called on the Timer's background thread, so the step is posted to
            // the UI thread, where the view lives.
            runOnUiThread(new SetupStepRunnable());
        }
    }    

    public void loadgame() {
    	byte data[] = new byte[30];
    	FileInputStream fis;
    	
    	try {
    		// A missing OTHER file throws here; the catch below sends the user home.
    		fis = openFileInput("OTHER");
    		fis.read(data);
    		fis.close();
    		
    		// Two-byte numbers are stored as 7-bit halves, high half first: 300 is saved as 2 and
    		// 44, and (2<<7)|44 gives 300 back. Values from 0 to 16383 keep both halves
    		// non-negative.
    		int size = (data[0]<<7) | (data[1]);
			if (size>0) {
				drawView = new DrawView(this, maxx, maxy, size);
				setContentView(drawView);
    		
				
				//data[2] and data[3] hold ybosiz
				drawView.nosol = (data[4]<<7) | (data[5]);
				drawView.nolands = (data[6]<<7) | (data[7]);
				
				// Any positive flag byte turns autozoom on.
				if (data[8]>0) drawView.OTZ = true;
				else drawView.OTZ = false;
				drawView.dif = data[10];
				for (int a=0; a<drawView.noclans;a++) {
					// Credits are kept per clan from index 1, two bytes each from byte 20 on;
					// index 0 is neither saved nor loaded.
					drawView.cred[a+1] = (data[a*2+20]<<7) | (data[a*2+21]);
				}
    			
				
    			//get the map ID
    			try {
	    			fis = openFileInput("MAP");
	        		fis.read(drawView.id);
	        		fis.close();
    			} catch (IOException e){
    				
    			}

    			int noland = drawView.maxnolands;
    			// LANDS holds one 20-byte record per land (bytes 18 and 19 unused), then the
    			// noland-by-noland connection matrix row by row. With 50 lands that is 1000 + 2500
    			// = 3500 bytes, and the link from land 2 to land 5 sits at 1000 + 2*50 + 5 = 1105.
    			byte landdata[] = new byte[(20+noland)*noland];
    			try {
    				fis = openFileInput("LANDS");
    				fis.read(landdata);
    				fis.close();
    			} catch (IOException e) {
    				
    			}
    			
    		
    			for (int n=0;n<noland;n++) {
    				drawView.xl[n] = ( landdata[n*20] << 7 ) | landdata[n*20+1];
    				drawView.yl[n] = (landdata[n*20+2] << 7) | landdata[n*20+3];
    				drawView.isofclan[n] = landdata[n*20+4];
    				drawView.hascast[n] = landdata[n*20+5];
    				drawView.order[n] = landdata[n*20+6];
    				drawView.ordcounter[n] = landdata[n*20+7];
    				drawView.xlmax[n] = ( landdata[n*20+8] << 7 ) | landdata[n*20+9];
    				drawView.ylmax[n] = (landdata[n*20+10] << 7) | landdata[n*20+11];
    				drawView.xlmin[n] = ( landdata[n*20+12] << 7 ) | landdata[n*20+13];
    				drawView.ylmin[n] = (landdata[n*20+14] << 7) | landdata[n*20+15];
    				drawView.rp[n] = landdata[n*20+16];
    				drawView.def[n] = landdata[n*20+17];
    			}
    			
    			//land conections
    			for (int i=0;i<noland;i++){
    				for (int j=0;j<noland;j++){
    					drawView.landcon[i*noland+j] = landdata[20*noland + i*noland+j];
    				}
    			}
    			
    			
    			
    			//get the solder data
    			byte solsdata[] = new byte[drawView.maxnosol*10];
    			try {
					fis = openFileInput("SOLS");
					fis.read(solsdata);
					fis.close();
				} catch (IOException e) {
					
				}
				
				for (int i=0;i<drawView.maxnosol;i++) {
						drawView.xsol[i] = (solsdata[i*10] << 7) | solsdata[i*10+1];
						drawView.ysol[i] = (solsdata[i*10+2] << 7) | solsdata[i*10+3];
						drawView.landsol[i] = solsdata[i*10+4];
						drawView.destland[i] = solsdata[i*10+5];
						// The move target is not saved. It is rebuilt from the destination land's
						// coordinates, and an xm of -1 marks a soldier that stays put.
						if (drawView.destland[i] != drawView.landsol[i]) {
							drawView.xm[i] = drawView.xl[drawView.destland[i]];
							drawView.ym[i] = drawView.yl[drawView.destland[i]];
						} else drawView.xm[i] = -1;
						drawView.csol[i] = solsdata[i*10+6];
					
				}
				
				
				firstgame=false;
				// A restored game needs the same final steps as the end of generation before its
				// loop starts.
				drawView.drawmap();
				drawView.resetfow();
				drawView.dozoom();
				
    			startsoltimer();
    			gameon = true;
			}
			
		} catch (IOException e ) {
			// With no saved game, the next newgame starts with help on.
			firstgame = true;
			gohome();
		}
    }
    
    
    public void savegame() {
    	// Nothing is written while no finished map is in play, so a game still generating or
    	// already ended leaves the stored files as they are.
    	if (gameon) {
    		byte soldata[] = new byte[drawView.maxnosol*10];
	    	byte data[] = new byte[80];
	    	FileOutputStream fos;
	    	for (int i=0;i<drawView.maxnosol;i++) {
					// Positions pass through (int) before the split, so any fraction is dropped on
					// save.
					soldata[i*10] = (byte) ((int)drawView.xsol[i] >> 7);
					soldata[i*10+1] = (byte) ((int)drawView.xsol[i] & 127);
					soldata[i*10+2] = (byte) ((int)drawView.ysol[i] >> 7);
					soldata[i*10+3] = (byte) ((int)drawView.ysol[i] & 127);
					soldata[i*10+4] = (byte) drawView.landsol[i];
					soldata[i*10+5] = (byte) drawView.destland[i];
    				soldata[i*10+6] = (byte) drawView.csol[i];
			}
	    	
	    	
	    	// Header bytes: 0 to 3 hold the two board sizes, 4 to 5 the soldier count, 6 to 7 the
	    	// land count, 8 the autozoom flag, 10 the difficulty, and credits start at 20.
	    	data[0] = (byte) (drawView.xbosiz >> 7);
    		data[1] = (byte) (drawView.xbosiz & 127);
    		data[2] = (byte) (drawView.ybosiz >> 7);
    		data[3] = (byte) (drawView.ybosiz & 127);
    		data[4] = (byte) (drawView.nosol >> 7);
    		data[5] = (byte) (drawView.nosol & 127);
    		data[6] = (byte) (drawView.nolands >> 7);
    		data[7] = (byte) (drawView.nolands & 127);
    		if (drawView.OTZ) data[8] = 1;
    		else data[8] = 0;
    		data[10] = (byte) (drawView.dif & 127);
    		for (int a=0; a<drawView.noclans;a++) {
    			data[a*2+20] = (byte) (drawView.cred[a+1] >> 7);
    			data[a*2+21] = (byte) (drawView.cred[a+1] & 127);
    		}
    		
    		int noland = drawView.maxnolands;
			byte landdata[] = new byte[(20+noland)*noland];
			
			for (int n=0;n<noland;n++) {
    			landdata[n*20] = (byte) ( drawView.xl[n] >>> 7 );
    			landdata[n*20+1] = (byte) ( drawView.xl[n] & 127 );
    			landdata[n*20+2] = (byte) ( drawView.yl[n] >>> 7 );
    			landdata[n*20+3] = (byte) ( drawView.yl[n] & 127 );
    			landdata[n*20+4] = (byte) drawView.isofclan[n];
    			landdata[n*20+5] = (byte) drawView.hascast[n];
    			landdata[n*20+6] = (byte) drawView.order[n];
    			landdata[n*20+7] = (byte) drawView.ordcounter[n];
    			landdata[n*20+8] = (byte) ( drawView.xlmax[n] >>> 7 );
    			landdata[n*20+9] = (byte) ( drawView.xlmax[n] & 127 );
    			landdata[n*20+10] = (byte) ( drawView.ylmax[n] >>> 7 );
    			landdata[n*20+11] = (byte) ( drawView.ylmax[n] & 127 );
    			landdata[n*20+12] = (byte) ( drawView.xlmin[n] >>> 7 );
    			landdata[n*20+13] = (byte) ( drawView.xlmin[n] & 127 );
    			landdata[n*20+14] = (byte) ( drawView.ylmin[n] >>> 7 );
    			landdata[n*20+15] = (byte) ( drawView.ylmin[n] & 127 );
    			landdata[n*20+16] = (byte) drawView.rp[n];
    			landdata[n*20+17] = (byte) drawView.def[n];
    			
			}
			
			//land conections
			for (int i=0;i<noland;i++){
				for (int j=0;j<noland;j++){
					landdata[noland*20 + i*noland+j] = (byte) drawView.landcon[i*noland+j];
				}
			}
			
			// Each file is written in its own try, so a failed write skips only that file.
			try {
	    		fos = openFileOutput("OTHER", MODE_PRIVATE);
	    		fos.write(data);
	    		fos.close();
			} catch (IOException e) {
				
			}
			
			try {
	    		fos = openFileOutput("SOLS", MODE_PRIVATE);
	    		fos.write(soldata);
	    		fos.close();
			} catch (IOException e) {
				
			}

			try {
				fos = openFileOutput("LANDS", MODE_PRIVATE);
				fos.write(landdata);
				fos.close();
			} catch (IOException e) {
				
			}
			
			try {
				fos = openFileOutput("MAP", MODE_PRIVATE);
				fos.write(drawView.id);
				fos.close();
			} catch (IOException e) {
				
			}
    	}
    }
    
    @Override
    protected void onStop() { 
    super.onStop(); 
    // Both timers stop before saving. A game still being generated has gameon false and is not
    // saved. finish ends the activity, so the next launch goes through onCreate and loadgame
    // again.
    timer.cancel();
    timer.purge();
    stoptimer();
    savegame();
    finish();
    }    
    
    
    // Runs the game loop while a game is in progress
    class SolTask extends TimerTask {
        class SolTickRunnable implements Runnable {
            /**
             * Game order per tick: lands, then AI, then soldiers, then redraw. Ticks read
             * drawView each time, so they act on whatever view is current.
             */
            public void run() {
				drawView.landloop();
				drawView.doAI();
				drawView.solloop();
				drawView.invalidate();
				// Defeat comes when the user holds no land, victory when the user holds all lands
				// but one.
				if (drawView.userlands == 0) {
					defeat();
				}
				if (drawView.userlands == drawView.nolands -1) {
					victory();
				}
			}
        }
        
        public void run(){
            runOnUiThread(new SolTickRunnable());
        }
    }
    
    public void victory() {
    	stoptimer();
    	// The game is over, so neither Resume nor the next launch brings it back.
    	gameon = false;
    	// Deleting OTHER is enough to drop the game: loadgame fails on it and goes home, though
    	// the other three files remain.
    	deleteFile("OTHER");
    	setContentView(R.layout.victory);
        Button myButton = (Button) findViewById(R.id.button0);
        myButton.setOnClickListener(new VictoryHomeListener());  
        
    }
    
    public void defeat() {
    	stoptimer();
    	gameon = false;
    	deleteFile("OTHER");
    	setContentView(R.layout.defeat);
        Button myButton = (Button) findViewById(R.id.button0);
        myButton.setOnClickListener(new DefeatHomeListener());  
        
    }
    
    public void gohome() {
    	stoptimer();
    	// A map that is still being generated is dropped with its timer.
    	timer.cancel();
    	// Buttons 0 to 4 start games of growing size, button 5 does nothing and button 6 resumes.
    	setContentView(R.layout.main);
        Button myButton = (Button) findViewById(R.id.button0);
        myButton.setOnClickListener(new StartEasyGameListener());    
        myButton = (Button) findViewById(R.id.button1);
        myButton.setOnClickListener(new StartMediumGameListener());        
        myButton = (Button) findViewById(R.id.button2);
        myButton.setOnClickListener(new StartHardGameListener());
        myButton = (Button) findViewById(R.id.button3);
        myButton.setOnClickListener(new StartExpertGameListener());
        myButton = (Button) findViewById(R.id.button4);
        myButton.setOnClickListener(new StartInsaneGameListener());  
        myButton = (Button) findViewById(R.id.button5);
        myButton.setOnClickListener(new NoOpListener());  
        myButton = (Button) findViewById(R.id.button6);
        myButton.setOnClickListener(new ResumeGameListener());          
    }
    
    /**
     * The game loop is stopped first. Its ticks read the drawView field, and would otherwise run
     * against the view created next. Until the new map is ready there is no game, so savegame and
     * Resume ignore it.
     */
    public void newgame(int mapsize, int dnolands, int ddif, int dnoit) {
    	stoptimer();
    	gameon = false;
    	noit = dnoit;
    	// nolands, dif and noit are set right after the view is made; the setup steps that run
    	// from the first tick read them.
    	drawView = new DrawView(this, maxx, maxy, mapsize);
    	setContentView(drawView);
    	drawView.nolands = dnolands;
    	drawView.dif = ddif;
    	drawView.noit = dnoit;
    	count = 0;
    	drawView.helping = firstgame;
    	// Without this, a setup timer that is still running would go on stepping alongside the new
    	// one.
    	timer.cancel();
        timer = new Timer();
        // Generation ticks every 50 ms after a 10 ms delay. See SetupStepRunnable for the step
        // schedule.
        timer.schedule(new SetupTask(), 10, 50);
    }
    
    class NoOpListener implements View.OnClickListener {
    	public void onClick(View view){
    	}
    }
    
    class ResumeGameListener implements View.OnClickListener {
    	public void onClick(View view){
    		// The view is kept while the home screen shows, so a resumed game continues where it
    		// stopped.
    		if (gameon) {
    			setContentView(drawView);
    			startsoltimer();
    		}
    	}
    }
    
    class StartEasyGameListener implements View.OnClickListener {
    	public void onClick(View view){
    		// Arguments are map size, land count, difficulty and generation steps. Insane shares
    		// difficulty 4 with Expert but has a larger map, more lands and more steps.
    		newgame(200, 20, 1, 90);
    	}
    }
    
    class StartMediumGameListener implements View.OnClickListener {
    	public void onClick(View view){
    		newgame(250, 30, 2,100);
    	}
    }
    
    class StartHardGameListener implements View.OnClickListener {
    	public void onClick(View view){
    		newgame(350, 50, 3,120);
    	}
    }
    
    class StartExpertGameListener implements View.OnClickListener {
    	public void onClick(View view){
    		newgame(400, 70, 4,180);
    	}
    }
    
    class StartInsaneGameListener implements View.OnClickListener {
    	public void onClick(View view){
    		newgame(550, 120, 4,240);
    	}
    }
    
    class DefeatHomeListener implements View.OnClickListener {
    	public void onClick(View view){
    		gohome();
    	}
    }
    
    class VictoryHomeListener implements View.OnClickListener {
    	public void onClick(View view){
    		gohome();
    	}
    }
    
   
    
    protected void onRestart(){
        super.onRestart();
        // onStop cancelled this Timer, and a cancelled Timer cannot take new tasks.
        timer = new Timer();
    }
    
    @Override
    protected void onStart(){
        super.onStart();
    }
	
	public void startsoltimer() {
		timer2 = new Timer();
    	// The loop first ticks after 500 ms, then every 200 ms. The previous Timer is dropped, not
    	// cancelled, so the old loop must be stopped before this call.
    	timer2.schedule(new SolTask(), 500, 200);
    	drawView.sethelp(0);
		
	}
	
	public void stoptimer() {
		// Cancelling an already cancelled Timer has no effect, so this can run whether or not a
		// loop is active.
		timer2.cancel();
		timer2.purge();
	}
}
