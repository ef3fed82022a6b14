/*
 * Runs the game's Android activity. It switches between menu layouts and the DrawView game canvas,
 * builds new maps in timed steps, and saves and restores a game through five private files. A new
 * game starts in newgame, where SetupTask ticks every 50 ms until the map is finished. Then
 * startsoltimer runs SolTask every 200 ms, and its ticks drive play and end it through defeat or
 * victory. Both timers post their work to the UI thread, so drawView is changed only there. onStop
 * saves and closes the activity, and onCreate calls loadgame, which either rebuilds the last game
 * from the files or shows the main menu.
 */
package com.mycompany.KnightsAndPeasants;

import android.app.Activity;
import android.content.Context;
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

/**
 * Holds the state the methods below hand to each other. timer runs map setup and timer2 runs the
 * soldier loop; each is replaced by a new Timer when restarted, because a cancelled
 * java.util.Timer cannot schedule again. count and noit track setup progress, and maxx, maxy and
 * scale go to every new DrawView. gameon marks that a built map exists. firstgame is set when no
 * save is found and makes the next built game open with help.
 */
public class MainActivity extends Activity {
	// the most important class - sets up the menus, makes new games/saves/loads games and transfers data between draw and main classes
    //VARIABLES
	//global variables
	//timers for loading games
	Timer    timer=new Timer();
	
	//timers for control
	Timer    timer2=new Timer();
	
	//the canvas
	DrawView drawView;
	
	//control boolean
	boolean gameon=false;
	
	//control variables
	int      maxx,maxy,count,noit;
	
	//screen density, passed on to the canvas
	float    scale;
	
	//is this the first game?
	boolean firstgame;
    
	//METHODS
    
	//changes the view to the defeat screen
	
	public void defeat()
	{
		
		// The soldier loop stops first, so no later tick runs the end checks again on this
		// finished game.
		stoptimer();
		// The game is over, so neither Resume nor the next launch brings it back.
		gameon=false;
		// Only OTHER2 is removed: loadgame fails when opening it and shows the main menu, without
		// reading the other four files.
		deleteFile("OTHER2");
		setContentView(R.layout.defeat);
		Button b=(Button)findViewById(R.id.button0);
        
        b.setOnClickListener(new ReturnHomeFromDefeatListener());
		
		
	}
	
	//changes the view to go to the main menu
	
	public void gohome()
	{
		
		// The defeat, victory and sub-screens all return through here. Stopping the soldier loop
		// keeps the game paused while menus show, and Resume restarts it.
		stoptimer();
		// A map that is still being generated is dropped with its setup timer.
		timer.cancel();
		setContentView(R.layout.main);
		
		// Buttons 0 to 3 lead to new game, about, more help and resume. setContentView inflates
		// new buttons, so the listeners are attached again on every visit.
		Button b=(Button)findViewById(R.id.button0);
        
        b.setOnClickListener(new OpenNewGameListener());
        
        b=(Button)findViewById(R.id.button1);
        
        b.setOnClickListener(new OpenAboutListener());
        
        b=(Button)findViewById(R.id.button2);
        
        b.setOnClickListener(new OpenMoreHelpListener());
        
        b=(Button)findViewById(R.id.button3);
        
        b.setOnClickListener(new ResumeGameListener());
		
		
	}
	
	//loads the saved game - goes to the main menu if no save game file is available
	
public void loadgame()
	
	{
		//other values
		byte[] otdata=new byte[30];
		
		// Every number was saved as a high part v>>7 and a low part v&127, and is rebuilt as
		// (hi<<7)|lo. For example, 300 was stored as 2 and 44 and comes back as 256+44=300.
		try {
	    	   // A missing OTHER2, as on a first run or after a finished game, throws here. The
	    	   // catch at the end then marks the next game as the first and shows the main menu.
	    	   FileInputStream fis = openFileInput("OTHER2");
	    	   fis.read(otdata);
	    	   fis.close();
	    	   
	    	   //get level parameters - values are stored as two 7-bit halves
	    	   int size          = (otdata[0]<<7)|otdata[1];
	    	   
	    	   // Only the x size pair is read and used as the map size. With a size of zero no
	    	   // view is set and gameon stays false.
	    	   if (size>0) { 
	    	   drawView          = new DrawView(this,maxx,maxy,size,scale);
	    	   setContentView(drawView); 
	    	   
	    	   // These counts size the buffers and loops below, so they must be set before any
	    	   // other file is read.
	    	   drawView.nosol      = (otdata[4]<<7)|otdata[5];
	    	   drawView.nolands    = (otdata[6]<<7)|otdata[7];
	    	   drawView.OTZ        = otdata[8]>0;
	    	   drawView.dif        = otdata[10];
	    	   
	    	   //player and AI credits
	    	   for (int i=0;i<drawView.noclans;i++)
	    	   {
	    		   // The buffer is 30 bytes, so the credit slots at 20..29 hold clans 1..5.
	    		   drawView.cred[i+1] = (otdata[20+i*2]<<7)|otdata[21+i*2];
	    	   }
	    	   
	    	   //read in the map tiles
	    	   
	    	   byte[] txdata=new byte[drawView.sidxbosiz*drawView.sidybosiz*2];
	    	   // Each of the four data files is read in its own try. If one is missing, its buffer
	    	   // stays all zeros and the fields it feeds are filled from zeros.
	    	   try {
	    		   FileInputStream fs = openFileInput("MAP2");
	    		   fs.read(txdata);
	    		   fs.close();
	    	   }
	    	   catch (IOException ioe) {
	    	   }
	    	   for (int i=0;i<drawView.sidxbosiz*drawView.sidybosiz;i++)
	    	   {
	    		   // Each tile takes two bytes, so tile i sits at bytes 2i and 2i+1.
	    		   drawView.sid[i] = (short)((txdata[i*2]<<7)|txdata[i*2+1]);
	    	   }
	    	   
	    	   //read in the land paths
	    	   
	    	   byte[] ptdata=new byte[drawView.nolands*4096];
	    	   try {
	    		   FileInputStream fs = openFileInput("PATH2");
	    		   fs.read(ptdata);
	    		   fs.close();
	    	   }
	    	   catch (IOException ioe) {
	    	   }
	    	   // prepmap runs once the tiles are in place and before the lands are built from the
	    	   // paths below.
	    	   drawView.prepmap();
	    	   // Land 0 is never filled; lands are numbered 1 to nolands-1 in every file and loop
	    	   // here.
	    	   for (int i=1;i<drawView.nolands;i++)
	    	   {
	    		   drawView.l[i]=new Land();
	    		   for (int j=0;j<1024;j++)
	    		   {
	    			   // Each land owns a 4096-byte block holding 1024 points of four bytes each.
	    			   // Point 3 of land 2 therefore starts at 2*4096+3*4=8204.
	    			   drawView.l[i].xtot[j] = (ptdata[i*4096+j*4]<<7)|ptdata[i*4096+j*4+1];
	    			   drawView.l[i].ytot[j] = (ptdata[i*4096+j*4+2]<<7)|ptdata[i*4096+j*4+3];
	    		   }
	    	   }
	    	   
	    	   //get information on the lands and their connections
	    	   
	    	   byte[] lndata=new byte[drawView.maxnolands*20+drawView.maxnolands*drawView.maxnolands];
	    	   try {
	    		   FileInputStream fs = openFileInput("LANDS2");
	    		   fs.read(lndata);
	    		   fs.close();
	    	   }
	    	   catch (IOException ioe) {
	    	   }
	    	   for (int i=1;i<drawView.nolands;i++)
	    	   {
	    		   // Each land record is 20 bytes at offset i*20. This loop must follow the path
	    		   // loop because it writes lsiz into the Land objects made there.
	    		   drawView.xl[i]         = (lndata[i*20]<<7)|lndata[i*20+1];
	    		   drawView.yl[i]         = (lndata[i*20+2]<<7)|lndata[i*20+3];
	    		   drawView.isofclan[i]   = lndata[i*20+4];
	    		   drawView.hascast[i]    = lndata[i*20+5];
	    		   drawView.order[i]      = lndata[i*20+6];
	    		   drawView.ordcounter[i] = lndata[i*20+7];
	    		   drawView.xlmax[i]      = (lndata[i*20+8]<<7)|lndata[i*20+9];
	    		   drawView.ylmax[i]      = (lndata[i*20+10]<<7)|lndata[i*20+11];
	    		   drawView.xlmin[i]      = (lndata[i*20+12]<<7)|lndata[i*20+13];
	    		   drawView.ylmin[i]      = (lndata[i*20+14]<<7)|lndata[i*20+15];
	    		   drawView.rp[i]         = lndata[i*20+16];
	    		   drawView.def[i]        = lndata[i*20+17];
	    		   drawView.l[i].lsiz     = (lndata[i*20+18]<<7)|lndata[i*20+19];
	    	   }
	    	   
	       	   // After the records comes a maxnolands by maxnolands table with one byte per pair,
	       	   // row i then column j. It is copied whole, including land 0 and unused lands.
	       	   for (int i=0;i<drawView.maxnolands;i++) 
	    	   { for (int j=0;j<drawView.maxnolands;j++) drawView.landcon[(i*drawView.maxnolands+j)]=lndata[drawView.maxnolands*20+i*drawView.maxnolands+j]; }
	    	   
	    	   //get soldier information
	    	   
	    	   byte[] sispd=new byte[drawView.maxnosol*10];
	    	   try {
	    		   FileInputStream fs = openFileInput("SOLS2");
	    		   fs.read(sispd);
	    		   fs.close();
	    	   }
	    	   catch (IOException ioe) {
	    	   }
	    	   // Each soldier has a 10-byte slot, of which bytes 0 to 6 are used. All maxnosol
	    	   // slots are read, not only nosol of them.
	    	   for (int i=0;i<drawView.maxnosol;i++)
	    	   {
	    		   drawView.xsol[i]        = (sispd[i*10]<<7)|sispd[i*10+1];
	    		   drawView.ysol[i]        = (sispd[i*10+2]<<7)|sispd[i*10+3];
	    		   drawView.landsol[i]     = sispd[i*10+4];
	    		   drawView.destland[i]    = sispd[i*10+5];
	    		   // A soldier whose destination differs from its current land gets that land's
	    		   // centre point as its move target, which is why the land records are read
	    		   // first. An xm of -1 marks a soldier that is not moving.
	    		   if (drawView.destland[i]!=drawView.landsol[i])
	    		   {
	    			   drawView.xm[i] = drawView.xl[drawView.destland[i]];
	    			   drawView.ym[i] = drawView.yl[drawView.destland[i]];
	    		   }
	    		   else drawView.xm[i] = -1;
	    		   drawView.csol[i]        = sispd[i*10+6];
	    	   }
	    	   
	    	   // A loaded game counts as already played, so no opening help appears. The view
	    	   // state is rebuilt from the restored fields before the soldier loop starts.
	    	   firstgame=false;
	    	   drawView.prepbackground();
	    	   drawView.resetfow();
	    	   drawView.dozoom();
	    	   startsoltimer();
	    	   gameon=true;
	    	   }
	       }
	       catch(IOException e) 
	       {
	       firstgame=true;   
	       gohome();	  
	    	  	}
	       
		
	}

//start up a new game of pre-determined size
	
	
	public void newgame(int mapsize,int ulands,int dd,int it)
	    {
	    // Stop the old soldier loop before drawView is replaced, so its ticks never reach the new
	    // view. Until the new map is ready there is no game, so savegame and Resume ignore it.
	    stoptimer();
	    gameon=false;
	    // Each new game gets a new DrawView sized from the screen values taken in onCreate.
	    drawView=new DrawView(this,maxx,maxy,mapsize,scale);
	    setContentView(drawView);
	    
	    //set landcount and AI difficulty in drawview
		 
		 drawView.nolands=ulands;
		 
		 drawView.dif=dd;
		 
		 // noit is kept both here and in drawView; SetupTask compares count with this copy to pick
		 // each step.
		 drawView.noit=it;
		 
		 noit=it;
		 
		 count=0;
		 
		 // helping starts on only for the first game after a launch that found no save.
		 drawView.helping=firstgame;
	    
	    //start timer to carry out the design process
	    
	    timer.cancel();
	    timer   = new Timer();
	    // SetupTask first runs after 10 ms and then every 50 ms, one build step per tick.
	    timer.schedule(new SetupTask(), 10,50);
	    
		}
		 
		
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //get the screen dimensions
        
        maxx=getWindowManager().getDefaultDisplay().getWidth();
        maxy=getWindowManager().getDefaultDisplay().getHeight();
        scale=this.getResources().getDisplayMetrics().density;
        
    
       // Every launch starts by trying the saved game; with no save it ends on the main menu.
       loadgame();
        
        
    }
    
    //MENU STUFF
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The item ids 0 to 3 given here are the cases handled in onOptionsItemSelected.
    	menu.add(Menu.NONE, 0, 0,"Home");
    	menu.add(Menu.NONE,1,0,"AutoZoom On/Off");
    	menu.add(Menu.NONE,2,0,"Help On/Off");
    	menu.add(Menu.NONE,3,0,"Show/Hide Autosend");
    	return true;
}
    
    //handles the options menu
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean result=false;
    	// Before the first game there is no view for items 1..3 to change.
    	if (drawView==null && item.getItemId()>0) return result;
    	
	switch(item.getItemId()) {
    
    case 0: result=true; gohome(); break;
    case 1: if (drawView.OTZ) {drawView.setmes("Autozoom is Off"); drawView.OTZ=false;} 
                             else {drawView.setmes("Autozoom is On"); drawView.OTZ=true;}
            result=true;break;
    case 2: if (drawView.helping) {drawView.setmes("Help is Off"); drawView.helping=false;} 
            else {  drawView.helping=true; drawView.hnum=-1; drawView.sethelp(0); }
            result=true;break;
    case 3: if (drawView.showrpon) {drawView.setmes("Hiding Autosend"); drawView.showrpon=false;} 
                              else {drawView.setmes("Showing Autosend"); drawView.showrpon=true;} 
            result=true; break;
        }
    
	// Unknown ids return false, so the platform may handle them.
	return result; }
    
    @Override
protected void onRestart(){ 
super.onRestart();
// onStop cancels timer, and a cancelled Timer cannot schedule again, so a fresh one is made here.
timer=new Timer();
}
    
    @Override
protected void onStart(){ 
super.onStart();
}
    
    @Override
protected void onStop(){
    super.onStop();
    // Both timers stop before saving, so no more build or soldier ticks are scheduled. finish then
    // closes the activity, so the next start runs onCreate and loadgame.
    timer.cancel();
    timer.purge();
    stoptimer();
    savegame();
    finish();
    }
    
    public void savegame()
    {
    //save all the values in the game that are not easily picked up
    
	   if (gameon) 
	   {
	   
	   // Only a built, running map is written. While a new map is still being generated, the
	   // previous game's files are left as they were.
	   byte[]    sispd =new byte[drawView.maxnosol*10];
	   
	   for (int i=0;i<drawView.maxnosol;i++) 
	   {
		   // Soldier slots use the same 10-byte layout loadgame reads. The (int) cast keeps only
		   // the whole part of each position.
		   sispd[i*10]   = (byte)((int)drawView.xsol[i]>>7);
		   sispd[i*10+1] = (byte)((int)drawView.xsol[i]&127);
		   sispd[i*10+2] = (byte)((int)drawView.ysol[i]>>7);
		   sispd[i*10+3] = (byte)((int)drawView.ysol[i]&127);
		   sispd[i*10+4] = (byte)drawView.landsol[i];
		   sispd[i*10+5] = (byte)drawView.destland[i];
		   sispd[i*10+6] = (byte)drawView.csol[i];
		   
	   }
	   
	   // The 80-byte header holds both size pairs at bytes 0 to 3, the soldier and land counts at
	   // 4 to 7, the autozoom flag at 8, difficulty at 10 and two bytes per clan credit from 20.
	   // All other bytes stay zero, and loadgame reads only the first 30.
	   byte[]    otdata =new byte[80];
	   
	   otdata[0]       = (byte)(drawView.xbosiz>>7);
	   otdata[1]       = (byte)(drawView.xbosiz&127);
	   otdata[2]       = (byte)(drawView.ybosiz>>7);
	   otdata[3]       = (byte)(drawView.ybosiz&127);
	   otdata[4]       = (byte)(drawView.nosol>>7);
	   otdata[5]       = (byte)(drawView.nosol&127);
	   otdata[6]       = (byte)(drawView.nolands>>7);
	   otdata[7]       = (byte)(drawView.nolands&127);
	   if (drawView.OTZ)
	      otdata[8]       = 1;
	      else
	      otdata[8]       = 0;
	   
	   // dif is masked to 7 bits, so only values below 128 come back unchanged.
	   otdata[10]       = (byte)(drawView.dif&127);
	    
	   //store player and AI credits 
	   for (int i=0;i<drawView.noclans;i++)
	   {
	       otdata[20+i*2]    = (byte)(drawView.cred[i+1]>>7);
	       otdata[21+i*2]    = (byte)(drawView.cred[i+1]&127);
	   }
	   
	   
   
       // Land records and the connection table follow the layout loadgame expects; the record for
       // land 0 stays zeros.
       byte[]    lndata=new byte[drawView.maxnolands*20+drawView.maxnolands*drawView.maxnolands];
    
	   for (int i=1;i<drawView.nolands;i++)
	   {lndata[i*20]      = (byte)(drawView.xl[i]>>>7);
		lndata[i*20+1]    = (byte)(drawView.xl[i]&127);
		lndata[i*20+2]    = (byte)(drawView.yl[i]>>>7);
		lndata[i*20+3]    = (byte)(drawView.yl[i]&127);
		lndata[i*20+4]    = (byte)drawView.isofclan[i];
		lndata[i*20+5]    = (byte)drawView.hascast[i];
		lndata[i*20+6]    = (byte)drawView.order[i];
		lndata[i*20+7]    = (byte)drawView.ordcounter[i];
		lndata[i*20+8]    = (byte)(drawView.xlmax[i]>>>7);
		lndata[i*20+9]    = (byte)(drawView.xlmax[i]&127);
		lndata[i*20+10]   = (byte)(drawView.ylmax[i]>>>7);
		lndata[i*20+11]   = (byte)(drawView.ylmax[i]&127);
		lndata[i*20+12]   = (byte)(drawView.xlmin[i]>>>7);
		lndata[i*20+13]   = (byte)(drawView.xlmin[i]&127);
		lndata[i*20+14]   = (byte)(drawView.ylmin[i]>>>7);
		lndata[i*20+15]   = (byte)(drawView.ylmin[i]&127);
		lndata[i*20+16]   = (byte)drawView.rp[i];
		lndata[i*20+17]   = (byte)drawView.def[i];
	    lndata[i*20+18]   = (byte)(drawView.l[i].lsiz>>>7);    
	    lndata[i*20+19]   = (byte)(drawView.l[i].lsiz&127);  
	    }
	   
	   for (int i=0;i<drawView.maxnolands;i++) 
	   { for (int j=0;j<drawView.maxnolands;j++) 
	   { lndata[(drawView.maxnolands*20+i*drawView.maxnolands+j)]=(byte)drawView.landcon[(i*drawView.maxnolands+j)];}
	   }

	   byte[]    txdata=new byte[drawView.sidxbosiz*drawView.sidybosiz*2];
	   
	   for (int i=0;i<drawView.sidxbosiz*drawView.sidybosiz;i++)
	   {
	       txdata[i*2]   = (byte)(drawView.sid[i]>>>7);
	       txdata[i*2+1] = (byte)(drawView.sid[i]&127);
	   }
	   
	   int ndl=drawView.nolands;
	   // There is one 4096-byte block per land, and block 0 is unused, as in loadgame.
	   byte[]    ptdata=new byte[ndl*4096];
	   
	   for (int i=1;i<ndl;i++)
	   {for (int j=0;j<1024;j++)
		{ptdata[i*4096+j*4]=(byte)(drawView.l[i].xtot[j]>>>7);
		 ptdata[i*4096+j*4+1]=(byte)(drawView.l[i].xtot[j]&127);
		 ptdata[i*4096+j*4+2]=(byte)(drawView.l[i].ytot[j]>>>7);
		 ptdata[i*4096+j*4+3]=(byte)(drawView.l[i].ytot[j]&127);
		}
   }
	   
	   // Each file is written in its own try, so a failure on one is ignored and the rest are
	   // still written. OTHER2 is the file loadgame opens first, and it must exist for any save to
	   // load.
	   try {
		    FileOutputStream fos = openFileOutput("OTHER2", Context.MODE_PRIVATE);
		    
		    // Write the byte array to this file. 
		    fos.write(otdata);
		    fos.close();
		         
		 }
		 catch (IOException ioe) {         
		}
	   
	   
	   try {
		    FileOutputStream fos = openFileOutput("SOLS2", Context.MODE_PRIVATE);
		    
		    // Write the byte array to this file. 
		    fos.write(sispd);
		    fos.close();
		         
		 }
		 catch (IOException ioe) {         
		}
	   
	   try {
		    FileOutputStream fos = openFileOutput("LANDS2", Context.MODE_PRIVATE);
		    
		    // Write the byte array to this file. 
		    fos.write(lndata);
		    fos.close();
		         
		 }
		 catch (IOException ioe) {         
		}
	   
	
	   try {
		    FileOutputStream fos = openFileOutput("MAP2", Context.MODE_PRIVATE);
		    
		    // Write the byte array to this file. 
		    fos.write(txdata);
		    fos.close();
           
		      }
		 catch (IOException ioe) {         
		}
	
	   
	   try {
		    FileOutputStream fos = openFileOutput("PATH2", Context.MODE_PRIVATE);
		    
		    // Write the byte array to this file. 
		    fos.write(ptdata);
		    fos.close();
		         
		 }
		 catch (IOException ioe) {         
		}
	   
    }
    }
    
    public void showabout()
    {
    	setContentView(R.layout.about);

        // The about screen's only button returns to the main menu.
        Button b=(Button)findViewById(R.id.button0);
        b.setOnClickListener(new ReturnHomeFromAboutListener());
    	
    }
    
    
    public void showhelp()
    {
    	// Help is shown after a first game finishes building, while the soldier loop is stopped.
    	// Its button restarts the loop and returns to the game canvas.
    	setContentView(R.layout.help);
    	
    	Button b=(Button)findViewById(R.id.button0);
        
        b.setOnClickListener(new ResumeFromHelpListener());
        
        
    }
    
    public void showmorehelp()
    {
    	setContentView(R.layout.morehelp);

    	Button b=(Button)findViewById(R.id.button0);
        b.setOnClickListener(new ReturnHomeFromMoreHelpListener());
    }
    
    public void shownewgame() 
    {
    	setContentView(R.layout.newgame);
    	
    	// Buttons 0 to 3 start the four preset levels, button 4 starts the largest preset and
    	// button 5 returns home.
    	Button b=(Button)findViewById(R.id.button0);
        
        b.setOnClickListener(new StartLevel1Listener());
        
        
        b=(Button)findViewById(R.id.button1);
        
        b.setOnClickListener(new StartLevel2Listener());
        
        b=(Button)findViewById(R.id.button2);
        
        b.setOnClickListener(new StartLevel3Listener());
        
        b=(Button)findViewById(R.id.button3);
        
        b.setOnClickListener(new StartLevel4Listener());
        
        b=(Button)findViewById(R.id.button4);
        
        b.setOnClickListener(new StartLargestGameListener());
        
        b=(Button)findViewById(R.id.button5);
        
        b.setOnClickListener(new ReturnHomeFromNewGameListener());
        
    	
    }
    
    class SetupTask extends TimerTask {
	    public void run() {
	        // Timer threads cannot touch views, so each tick only posts one step to the UI thread.
	        runOnUiThread(new SetupStepRunnable()); 	
		}

		class SetupStepRunnable implements Runnable {
			public void run() {
				// Each step checks count and then increments it. Step 0 starts predesign, step 1
				// predesign2, steps 2 to 5 only redraw, steps 6 to noit-1 call design, step noit
				// calls postdesign1 and step noit+1 finishes. With noit 90 that is 84 design calls
				// over 92 ticks, about 4.6 seconds at 50 ms each.
				drawView.vgcount=count;
				if (count==0) {drawView.actmes=true; drawView.loading=true; drawView.predesign();}
				if (count==1) {drawView.predesign2();}
				if ((count<noit)&&(count>5)) drawView.design();
				
				
				if (count==noit) drawView.postdesign1();
				if (count==(noit+1)) {
          
					drawView.drawmap(); 
					drawView.actmes=false; 
					drawView.loading=false;
					drawView.resetfow(); 
					drawView.dozoom(); 
					timer.cancel();
					timer.purge();
					startsoltimer();
					// gameon becomes true only here, after the map is complete, so savegame and
					// Resume never see a half-built map.
					gameon=true;
					// On a first game the soldier loop is paused again while help is shown.
					// ResumeFromHelpListener restarts it. Later games start without it.
					if (firstgame) {stoptimer(); showhelp(); firstgame=false; }
				
				   } 
				// count grows after every step, including the last, so each value of count is
				// handled by exactly one tick.
				count++;
				drawView.invalidate();
			}
		}
	}
    
    
    
	 class OpenNewGameListener implements View.OnClickListener {
	        public void onClick(View v) {
	            shownewgame(); 
	               	
	        }
	    }
	
	 class OpenAboutListener implements View.OnClickListener {
 	        public void onClick(View v) {
 	        	showabout();
	}
	 }

	 class OpenMoreHelpListener implements View.OnClickListener {
	        public void onClick(View v) {
	        	showmorehelp();    
	}
	 }
	
	 class ResumeGameListener implements View.OnClickListener {
	        public void onClick(View v) {
	            // Resume does nothing until a game has been built or loaded. Then it shows the
	            // existing canvas again and restarts the soldier loop that gohome stopped.
	            if (gameon) {
	            
	            setContentView(drawView);
	            startsoltimer();
	            }	
	        }
	    }
	
	 /**
	  * The presets pass map size, land count, difficulty and setup step count. More setup steps
	  * mean more design calls before play: 84 for level 1 and 234 for the largest game.
	  */
	 class StartLevel1Listener implements View.OnClickListener {
	        public void onClick(View v) {
	            // Start the game
	         newgame(200,20,1,90);
	                
	        }
	    }
	
	 class StartLevel2Listener implements View.OnClickListener {
	        public void onClick(View v) {
	            // Start the game
	        	newgame(250,30,2,100);
	                
	        }
	    }
	
	 class StartLevel3Listener implements View.OnClickListener {
	        public void onClick(View v) {
	            // Start the game
	        	newgame(350,50,3,120);
	                
	        }
	    }
	
	 class StartLevel4Listener implements View.OnClickListener {
	        public void onClick(View v) {
	            // Start the game
	        	newgame(400,70,4,180);
	                
	        }
	    }
	
	 class StartLargestGameListener implements View.OnClickListener {
	        public void onClick(View v) {
	            // Start the game
	        	newgame(550,120,4,240);
	                
	        }
	    }
	
	 class ReturnHomeFromNewGameListener implements View.OnClickListener {
	        public void onClick(View v) {
	           	gohome();
	                
	        }
	    }
	
	 class ResumeFromHelpListener implements View.OnClickListener {
	        public void onClick(View v) {
	            // drawView is already set here, because help is only shown after a game has been
	            // built.
	            startsoltimer();
	      	    setContentView(drawView);
	        }
	    }
	
	 class ReturnHomeFromMoreHelpListener implements View.OnClickListener {
	        public void onClick(View v) {
	        	gohome();	
	        }
	    }
	

	 class ReturnHomeFromAboutListener implements View.OnClickListener {
	        public void onClick(View v) {
	        	gohome(); 
	        }
	    }
	
	 class ReturnHomeFromDefeatListener implements View.OnClickListener {
	        public void onClick(View v) {
	        	gohome();  
	        }
	    }
	 
	 class ReturnHomeFromVictoryListener implements View.OnClickListener {
	        public void onClick(View v) {
	        	gohome();      
	        }
	    }
	
	
   
    
    //changes the view to the victory screen
    
	public void victory() {
		
		// Same order as defeat: the loop stops first, gameon is cleared so the finished game is
		// neither resumed nor saved, and OTHER2 is deleted so the next launch opens on the menu.
		stoptimer();
		gameon=false;
		deleteFile("OTHER2");
		setContentView(R.layout.victory);
		Button b=(Button)findViewById(R.id.button0);
        
        b.setOnClickListener(new ReturnHomeFromVictoryListener());
		
		
	}

	public void startsoltimer()
    {
    	//start solider timer
    	timer2 = new Timer();
        // The first tick comes 500 ms after the start, then one every 200 ms. The calls after it
        // use drawView, which must already exist.
        timer2.schedule(new SolTask(), 500, 200);
        drawView.sethelp(0);
    	//set appropriate focus
   
    	drawView.requestFocus();
    }

	public void stoptimer()
    {
    	// cancel and purge work whether or not the Timer ever scheduled anything, so callers can
    	// stop the loop whether or not it is running.
    	timer2.cancel();
    	timer2.purge();
    }

	
	
	//major sol loop
	class SolTask extends TimerTask {
	    public void run() {
	        // Like SetupTask, each tick runs on the UI thread, so it never overlaps menu handlers
	        // or saving.
	        runOnUiThread(new SolTickRunnable()); 	
		}

		class SolTickRunnable implements Runnable {
			public void run() {
				drawView.landloop();
		        drawView.doAI();
		        drawView.solloop();
		        drawView.invalidate();
		        // Lands are numbered 1 to nolands-1, so holding nolands-1 of them means the player
		        // owns every land; with nolands 20 that is 19.
		        if (drawView.userlands==0) defeat();
				if (drawView.userlands==(drawView.nolands-1)) victory();
			}
		}
	}
   
}//end of class
