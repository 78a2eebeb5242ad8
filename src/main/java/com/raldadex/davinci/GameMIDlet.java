/*
 * Starts the game: the constructor shows the puzzle canvas and starts a thread that calls its
 * runLoop until running turns false.
 */
package com.raldadex.davinci;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PuzzleCanvas;

public class GameMIDlet extends MIDlet implements Runnable {
    public boolean running;
    private Thread gameThread;
    private PuzzleCanvas gameScreen = new PuzzleCanvas(this);
    
    public GameMIDlet(){
        Display.getDisplay(this).setCurrent(gameScreen);

        gameThread = new Thread(this);
        gameThread.start();
    }

    public void startApp() {
        
    }

    public void pauseApp() {
        
    }

    public void destroyApp(boolean unconditional) {
        // the platform ends the game: its loop stops, and run() doesn't tell the platform back
        gameThread = null;
        running = gameScreen.running = false;
    }

    public void run() {
        running = true;
        while (running){
            gameScreen.runLoop();
        }
        // A null thread means destroyApp already ran, so only a loop that stopped on its own asks
        // the platform to exit.
        if (gameThread != null) notifyDestroyed();
    }
}
