/*
 * Shows a black full-screen splash with a centered message and a one-shot image until the public
 * ready flag is set, then hands painting, visibility changes and key presses and releases to
 * AnimationEngine. Before ready, the only key that does anything is the center soft key, which
 * asks the midlet to quit. Once ready, raw key codes go through mapKey before they reach the
 * engine. The midlet calls loadImage to fetch the image and paint it right away.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wb.poseidon.game.EngineMIDlet;

/**
 * Splash screen canvas; forwards paint and key events to the engine once it is ready.
 */
public final class SplashCanvas extends com.nokia.mid.ui.FullCanvas {    

    /**
     * Milliseconds that the midlet adds to the current time to get the deadline it passes to the
     * engine, so 5000 gives five seconds.
     */
    public static int splashDelay = 5000;
	public final short width;
    public final short height;
    
    /**
     * Raw key codes that mapKey and isCenterKey compare against for the left, right and center
     * soft keys.
     */
    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;
    private static int softKeyCenter = -8;
    private static int keyHash = '#';
    
    public static final boolean isCenterKey(int p){      
    	boolean k = false;
    	if (p == softKeyCenter) {k = true;}
        return k;
    }
    
    private EngineMIDlet midlet;
    public  boolean ready;
    public Image splashImage;
    
    // draw offsets for the splash image
    private static int offsetX = 0;
    private static int offsetY = 0;
    
    private static String message = "";
    
    public SplashCanvas(EngineMIDlet midlet){
        this.midlet = midlet;
        // Size is read once here, and drawSplash centers on these stored values.
        width=(short)getWidth();
        height=(short)getHeight();
    }
         
    public final void hideNotify(){
        if(ready)AnimationEngine.pause();
    }
    
    public final void showNotify(){
        if(ready)AnimationEngine.startTask(null);
    }
    
    public final void paint( Graphics g){      
        if(ready){
            // Once the engine draws, the splash image is no longer needed, so its reference is
            // dropped.
            if (splashImage!= null) splashImage=null;
            AnimationEngine.render(g);
        } else {
        	drawSplash(g);
        }
    }
    
    public final void keyPressed(int keyCode){     
        if( ready ){
        	AnimationEngine.beginInput(mapKey(keyCode));
        }else if( isCenterKey(keyCode) ){
            // Before the engine is ready, every key except the center soft key is ignored.
            midlet.quit();
        }      
    }
  
    public final void keyReleased(int keyCode){
        if( ready ){
        	AnimationEngine.endInput(mapKey(keyCode));
        }
    }
    
    // translates soft keys, '#' and game action D into engine key codes
    private int mapKey( int keyCode ){
      if(      keyCode == softKeyLeft   ) return AnimationEngine.KEY_LEFT_SOFT;
      else if( keyCode == softKeyRight  ) return AnimationEngine.KEY_RIGHT_SOFT;
      else if( keyCode == softKeyCenter ) return -897646381;
      else if( keyCode == keyHash       ) return -897646380;
      else if( keyCode == 0             ) return 0;
      // Keys not matched above fall back to game actions: D maps to the same engine code as '#',
      // other actions pass through, and a key with no action keeps its raw code.
      int gameAction = getGameAction( keyCode);
      if(      gameAction == GAME_D      ) return -897646380;
      else if( gameAction != 0          ) return gameAction;

      return keyCode;
    }
    
    public final void loadImage(){ // called from the midlet, must stay public
        try{
          	// A missing or unreadable image is swallowed, leaving splashImage null so drawSplash
          	// shows only the message.
          	splashImage=Image.createImage("/b.png");         
        }catch(Exception e){} 
        repaint();
        // Blocks until the queued paint has run, so the image is on screen before the loader
        // thread continues.
        serviceRepaints();         
    }
    
    public final void drawSplash(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0XFFD90F);
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ));
		g.setColor(0XFFFFFF);
		g.drawString(message, (width>>1), (height>>1), Graphics.BOTTOM | Graphics.HCENTER);
		if (splashImage!= null) {
			// Centers the image, e.g. a 100x50 image on a 176x208 screen lands at (38, 79) plus
			// the offsets.
			g.drawImage(splashImage, offsetX + ((width>>1) -(splashImage.getWidth()>>1)), offsetY + ((height>>1) -(splashImage.getHeight()>>1)),0);
			// The image is drawn once and released, so later repaints before ready show only the
			// background and message.
			splashImage=null;
		}
    }
    
}
