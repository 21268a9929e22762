/*
 * Drives the MIDlet lifecycle around AnimationEngine. The first start shows the splash canvas and
 * starts a loader thread that loads the splash image and starts the engine with a deadline. Later
 * starts resume the engine task, and pause and destroy are forwarded only while engineStarted is
 * true.
 */
package wb.poseidon.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AnimationEngine;
import unnamed.SplashCanvas;

public class EngineMIDlet extends MIDlet implements Runnable {
  
  private SplashCanvas splash;
  private Thread thread;
  public boolean engineStarted;
  
  public static String version;
  
  public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException{
	version = this.getAppProperty("MIDlet-Version");
	this.getAppProperty("MIDlet-KlearLogo");
    if(engineStarted) {AnimationEngine.startTask(null);return;}
    // Locking on the midlet keeps overlapping startApp calls from both seeing a null thread.
    synchronized(this){
    	// show the splash canvas and start the loader thread once
	    if(thread==null){
	      splash=new SplashCanvas(this);
	      Display.getDisplay(this).setCurrent(splash);
	      thread=new Thread(this);
	      thread.start();  
	    }
    }
  }
  
  public final void pauseApp(){
    if(engineStarted) AnimationEngine.pause();
  }
  
  public final void destroyApp(boolean unconditional){
    if(engineStarted) AnimationEngine.stopTimer(unconditional);  
  }
  
  public final void quit(){
    // The engine is stopped first because the platform does not call destroyApp after
    // notifyDestroyed.
    destroyApp(true);
    Thread.yield();
    notifyDestroyed();
  }
  
  public final void run(){
    Thread.yield();
    System.gc(); // gc before animation engine loads 
    splash.loadImage();
    // The deadline is taken after the image is painted, so the delay counts from when the splash
    // appears.
    long splashEnd=System.currentTimeMillis() + SplashCanvas.splashDelay;
    Thread.yield();
    AnimationEngine.inputState=0;
    AnimationEngine.start(this, splash, splashEnd);
  }
	  
}
