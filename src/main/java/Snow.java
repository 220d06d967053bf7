/*
 * Animates snow falling over a background image, with flakes that pile up on the opaque parts of a
 * foreground image and on the bottom edge. The opaque foreground pixels are copied into
 * backScreen, which serves both as the collision map and as the layer of settled snow. A worker
 * thread calls repaint in a loop, which drives update, paint and xpaint; xpaint advances the
 * flakes with moveP, copies backScreen into Screen and draws the moving flakes on top. The image
 * built on Screen is then drawn over the background image. init must run first, and run waits for
 * both images before newScreen places the flakes.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

public final class Snow extends Applet implements Runnable
{
	private URL link=null, homelink=null;
    private String mouseLink;
    private Thread kicker = null;

    private int height, width;
    private MediaTracker tracker;
    private long firstFrame, frames, fps;

    private String imgName = null;
	private String backImgName = null;
	private Image pixelImg = null;
    private Image img = null, backImg = null;
	/**
	 * ARGB pixels for the frame being shown, indexed x + y*width; rebuilt from backScreen on every
	 * frame.
	 */
	private int[] Screen = null;
	/**
	 * Persistent ARGB layer holding the foreground picture and the settled flakes; any pixel with
	 * nonzero alpha blocks a falling flake.
	 */
	private int[] backScreen = null;
    /**
     * sinusTable holds per-swirl sideways steps, sinusWind one wind offset per screen row, and
     * wind is a frame counter that shifts the wind pattern.
     */
    private int sinusTable[], sinusWind[], wind, windStrength;

    private DirectColorModel model = null;
    private final String regUser = "Example User";
    private final String regURL = "www.snow.example";
    private final String regFile = "/";
	
	
    public final String getAppletInfo()
    	{
    	return ("\n" +
    			"Snow Applet Version 1.0 \n\n" +
    			"Copyright 1998 by Example Author.\n"+
    			"http://www.snow.example");
    	}
    
    boolean notStart;

    public final void init() {
    	System.out.println(getAppletInfo());
    	notStart = false;
    	
       
    	String s;
    	s = getParameter("flakes");
  	   	// A missing parameter falls back to 100 flakes (and 40 for windStrength); a non-numeric
  	   	// value makes Integer.valueOf throw.
  	   	maxParticles = (s==null) ? 100:Integer.valueOf(s).intValue();
  	  	
  	  	s = getParameter("windStrength");
  	   	windStrength = (s==null) ? 40:Integer.valueOf(s).intValue();

  	   		   	
      	// Each entry is the difference between two successive samples of a 16-step sine of
      	// amplitude 4, e.g. index 0 gives 0 - 1 = -1 and index 4 gives 4 - 3 = 1, so flakes sway a
      	// pixel left or right.
      	sinusTable = new int [16];
      	for (int s2=0;s2<16;s2++) {
      		sinusTable[s2]=(int)(4*Math.sin(2*s2*Math.PI/(16.0)))-
        					(int)(4*Math.sin(2*(s2+1)*Math.PI/(16.0)));}
       	
        // The applet size is read once here and fixes the size of every pixel buffer below.
        width  = size().width;
		height = size().height;
		
		sinusWind = new int [height];
		wind = 0;
		wind = 2;
		
		backScreen = new int [width*height];
		Screen = new int [width*height];
		
		particle = new Particle[maxParticles];
    	for (int j=0;j<maxParticles;j++)
    		particle[j]= new Particle();
    		
        imgName = getParameter("foreground");
       	backImgName = getParameter("background");
 		tracker = new MediaTracker(this);
		
        try { pixelImg = getImage(new URL(getDocumentBase(), imgName)); }
		 catch(java.net.MalformedURLException u) {    
			 System.out.println("image not found " + imgName);
		 }
        try { backImg = getImage(new URL(getDocumentBase(), backImgName)); }
		 catch(java.net.MalformedURLException u) {    
			 System.out.println("image not found " + backImgName);
		 }
		tracker.addImage(pixelImg,1);
        tracker.addImage(backImg,2);
        
		// Masks lay pixels out as 0xAARRGGBB, the same layout PixelGrabber delivers and the flake
		// colours use.
		model  = new DirectColorModel(32,0x00ff0000,0x0000ff00,0x000000ff,0xff000000);
        img = createImage(new MemoryImageSource(width,height,model,Screen,0,width));
	    img.flush();
	
		mouseLink = getParameter("link");
        if ( mouseLink != null)
	        {
	        try {   link = new URL(mouseLink);}
	        catch(java.net.MalformedURLException u) {    
			 System.out.println("url failed:" + mouseLink);
			};
		   }
		else { 	
			System.out.println("no mouse link!"); 
	        };
		try {    homelink = new URL("http://www.snow.example");}
	        catch(java.net.MalformedURLException u) {    };
	
		 
      }
     

   	/**
   	 * A meta click opens the fixed home page, a plain click opens the link parameter, and with no
   	 * link the scene is reset.
   	 */
   	public boolean mouseDown(Event evt, int x, int y) {
			// meta (right) click opens the home page
			if ((evt.modifiers & Event.META_MASK)==Event.META_MASK){
				getAppletContext().showDocument(homelink);
				return true;}
			if (link != null)
	   	   	   {
		   		getAppletContext().showDocument(link);
		   		return true;
		    	}
	   	   
	   	 // The reset rescans the foreground over its own area, so settled snow there is
	   	 // overwritten while snow outside that area stays, and every flake is respawned.
	   	 ready = false; newScreen(); return true;}
	
	
	
    public boolean mouseEnter(Event evt, int x, int y) {
	if (mouseLink != null)
		showStatus(mouseLink);
	return true;
	}

    public boolean mouseExit(Event evt, int x, int y) {
	showStatus("");
	return true;
	}
    /**
     * One flake: position, opaque grey colour c, a swirl phase into sinusTable, and stop, the
     * count of consecutive frames it has been blocked.
     */
    private class Particle 
    	{
		public int x, y, c, swirl, stop;
			void init()
				{
				x = y = c = swirl = stop = 0;
				}
			private final void setParticle()
		    	{
		    	// x spans from -width/2 up to 3*width/2, so with width 200 it lies in -100..299
		    	// and wind can carry off-screen flakes in; y starts up to one height above the top
		    	// to stagger the entry. Grey level px is 224..255.
		    	x =  (int)(2.0 * width * Math.random()) -width/2 ;
		    	y = 0 - (int)(1.0 * height * Math.random());
		    	int px = 255 - (int)(32 * Math.random()) ;
		    	c = 0xff000000 + (px<<16) + (px<<8) + (px);  
		    	swirl = (int) (16.0 * Math.random());
		    	stop = 0;
		    	}
		    	
	    	private final void restart()
		    	{
		    	x =  (int)(2.0 * width * Math.random()) -width/2 ;
		    	// A respawned flake starts just above the top row, so it enters on the next frame.
		    	y = - 1;
		    	int px = 255 - (int)(32 * Math.random()) ;
			    c = 0xff000000 + (px<<16) + (px<<8) + (px);  
			    swirl = (int) (16.0 * Math.random());
			    stop = 0;
		    	};
    	};
    
		Particle particle[];
		boolean ready = false;
		int maxParticles;
		
	/**
	 * Moves each flake by at most one pixel sideways and one down per frame, freezing it into
	 * backScreen once it has been blocked long enough.
	 */
	private final void moveP() {
		wind++;
		int sn = wind;	
    	int sn2 = wind;
    	// horizontal wind offset per row
    	for (int i=0;i<height;i++) {
    		// sn advances two per row and sn2 one; each row gets the difference of two
    		// neighbouring samples of a sine whose amplitude is itself a slow sine scaled by
    		// windStrength, and because wind grows every frame the pattern shifts between frames.
    		sn++; int bc = sn++;  sn2++;
    		bc = bc& 0xff;
    		int wi1 = (int) (windStrength * Math.sin( sn2 * Math.PI/(412)));
    		int wi2 = (int) (windStrength * Math.sin( (sn2+1) * Math.PI/(412)));
    		sinusWind[i] = (int) (wi1 * Math.sin(2 * (sn2)*Math.PI/(200+sn))) 
    				-(int) (wi2 * Math.sin(2 * (sn2+1) *Math.PI/(200+bc)));
    		}

    	for (int p=0;p<maxParticles;p++) {
		    	// Flakes above the screen just count down their delay one row per frame.
		    	if (particle[p].y<0) {
		    		particle[p].y++;
		    		continue;
		    		}
		    	// Swirl and row wind are summed and clamped to -1..1; y is always in 0..height-1
		    	// here, since a flake only moves when the row below is inside the screen.
		    	int gefall = sinusTable[particle[p].swirl & 0xf];
		    	gefall = gefall + sinusWind[particle[p].y];
		    	if (gefall < -1 ) gefall = -1;
		    	if (gefall >  1 ) gefall =  1;
	       	    int xneu=particle[p].x + (gefall);
	      	    int yneu=particle[p].y + 1;
	      	    particle[p].swirl++;
		    	// a non-transparent backScreen pixel (foreground or settled snow, or the bottom edge) stops the flake
		    	int pixel;
		    	// Beside the picture is open air, so flakes stop only at the bottom edge.
		    	if (xneu >= 0 && xneu < width && yneu < height) pixel = backScreen[xneu+ width * yneu   ] & 0xff000000;
		    	            else pixel = 0;
		    	if (yneu >= height ) pixel = 1;
	      		if (pixel != 0)  {  //hit
	      			particle[p].stop++;
	      			// After 49 blocked frames in a row the flake is stamped into backScreen, where
	      			// it becomes an obstacle for later flakes, unless it is off-screen sideways.
	      			if (particle[p].stop > (48)) {
					    if ( particle[p].x >=0 && particle[p].x <width) backScreen[particle[p].x+width*particle[p].y] = 
					      														particle[p].c;
					    particle[p].restart();
	      				}
	      			}
	      		else { particle[p].y=yneu; particle[p].x=xneu; particle[p].stop=0; };
	     }
	     
	}

    private final void newScreen()
    	{
    	scanImage();
    	for (int j=0;j<maxParticles;j++)
    		particle[j].setParticle();
    	ready = true;

    	}

    private Image offScreenImage;
    public synchronized final void paint(Graphics g) {    
    	xpaint();
    	// Flushing drops the cached image, so the next draw rebuilds it from the current Screen
    	// array.
    	img.flush();
    	g.drawImage(backImg,0,0,width,height,null);
    	g.drawImage(img,0,0,width,height,null);
       }

     	public void run() {
	 	  if (notStart) return;
		  
        	firstFrame = System.currentTimeMillis();
        	frames = 0;
			// Waiting for both images lets scanImage read real sizes, which are unknown until
			// loading finishes.
			try { tracker.waitForID(1); tracker.waitForID(2); } catch (InterruptedException e) {}
        	newScreen();
        	// stop clears kicker, which ends this loop at its next check.
        	while(kicker != null) {
        		repaint();
        	try{ Thread.sleep(10);} catch (Exception dummy) {}
        	} 

        }
    
    
  
   private final void scanImage()
		 {
		 // With no foreground parameter there is no picture to scan, so snow settles on the bottom edge only.
		 if (pixelImg == null) return;
		 int w=pixelImg.getWidth(null),h=pixelImg.getHeight(null);
		 int	pix[] = new int[w*h];
		 PixelGrabber pg = new PixelGrabber(pixelImg, 0, 0, w, h, pix, 0, w);
	 			
	     try {
    	       pg.grabPixels();
	          }
    	 catch (InterruptedException e) {
    	    	System.out.println("interrupted  waiting  for  pixels!");
      			return;
    	 		}
	     if ((pg.status() & ImageObserver.ABORT) != 0) {
    	    	System.out.println("image  fetch  aborted  or  errored");
      			return;
    	 		}
		 // Copies the picture into the top-left corner, using width as the row stride of
		 // backScreen.
		 for (int y=0;y<h;y++)
			 for (int x=0;x<w;x++)
				 backScreen[x + y*width] = pix[x + y*w];
         }    
    
    public void start() {
		kicker = new Thread(this);
		kicker.start();
        } 

    public void stop() {
	 	kicker = null;
	 	}
	 	
	 
    /**
     * Overridden so the applet is not cleared between frames; the offscreen buffer is reused and
     * rebuilt only when the applet size changes.
     */
    public final synchronized void update(Graphics g)
      {
 	  	Dimension d = size();	
 	  	if(offScreenImage==null ||
       	  (d.width != offScreenSize.width || d.height != offScreenSize.height)) {
		     offScreenImage = createImage(d.width, d.height);
		     offScreenSize = d;
	    	 offScreenGraphics = offScreenImage.getGraphics();
		     offScreenGraphics.setFont(getFont());
		   }
 	  	offScreenGraphics.fillRect(0, 0, d.width, d.height);
	 	paint(offScreenGraphics);
	 	g.drawImage(offScreenImage, 0, 0, null);
      }
      private  Graphics offScreenGraphics;
      private  Dimension offScreenSize;
    
    private final void xpaint()
    	{

	    frames++;
	    long now = System.currentTimeMillis();
		// Ten times the average frame rate since run began; 50 frames in 2000 ms give 250.
		fps = (frames * 10000)/ (now-firstFrame);
	    moveP();
        // Starting each frame from backScreen keeps moving flakes from leaving trails.
        System.arraycopy(backScreen,0, Screen,0,width*height);
		if (ready)
    	for (int p=0;p<maxParticles;p++)
	    	{
		    // Flakes above the top or beside the screen are not drawn.
		    if (particle[p].y<0 || particle[p].x<0 || particle[p].x>=width) continue;
    			Screen[particle[p].x + width * particle[p].y ] = particle[p].c;
    		}
		int cnt2 =0;
		for (int k=0;k<height-1;k++) cnt2+=sinusWind[k]; 
	    }
}
