/*
 * Drives the game from a background thread that loops about every 10 ms. Each pass moves key
 * events, queued by the platform's key callbacks, to the current screen, updates that screen with
 * the elapsed time and repaints it. setScreen swaps the current Component with onHide and onShow
 * calls. A per-screen flags value goes 0, 1, 2 and back to 0 across beginFrame, advanceTime and
 * endFrame, so update runs at most once per pass. The running field set by start and cleared by
 * stop or halt controls the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public Component currentScreen;
    public Display display;
    public boolean running;
    public long lastTick;
    public int[] pressedKeys;
    public int pressedCount;
    public int[] releasedKeys;
    public int releasedCount;
    /** Suppresses painting until the first frame has been updated. */
    public boolean starting;
    
    public GameCanvas(MIDlet midlet, Display display)
    {
    	currentScreen = null;
		this.display = null;
        running = false;
        lastTick = 0;
        pressedKeys = new int[10];
        pressedCount = 0;
        releasedKeys = new int[10];
        releasedCount = 0;
        starting = false;

        this.display = display;

        //Init canvas
        lastTick = 0;
        running = false;
    }

    /**
     * Hides the old screen and paints it once more before the swap, then collects garbage and
     * pauses 100 ms before calling onShow on the new screen; passing null leaves no current screen
     * and skips onShow.
     */
    public final void setScreen(Component screen)
    {
        if (currentScreen != null)
        {
            currentScreen.onHide();
        }

        repaint();
        serviceRepaints();

        currentScreen = screen;

        // Clear old objects
        System.gc();

        // Yield
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ex)
        {
        }

        if (currentScreen != null)
        {
            currentScreen.onShow();
        }
    }

    /**
     * Returns at once if already running. Setting starting suppresses paint until the loop thread
     * has finished its first advanceTime.
     */
    public final void start()
    {
        if (running)
        {
            return;
        }
        lastTick = 0;
        running = true;
        starting = true;
        
        display.setCurrent(this); //Attempt to bind input to display
        Thread thread = new Thread(this); //Run this canvas in a thread
        thread.start(); //Start canvas thread!
    }
    public final void stop()
    {
        if (!running)
        {
            return;
        }
        running = false;

        // Release resources
        if (currentScreen != null)
        {
            currentScreen.onHide();
        }
    }
    /**
     * Unlike stop, drops the current screen without calling onHide; the loop exits after its
     * current pass.
     */
    public final void halt()
    {
        running = false;
        currentScreen = null;
    }
    /******************************************************************/
    /* Loop ***********************************************************/
    /******************************************************************/
    public final void run() //Main loop
    {
        try { Thread.sleep(10); } catch (InterruptedException ex) { } // Wait the canvas to get in place
        if (currentScreen != null) { currentScreen.onShow(); } // Run first screen.
        int[] presses = new int[pressedKeys.length]; // Presses taken out of the queue, handled outside its lock
        while (running)
        {
            try { Thread.sleep(10); } catch (InterruptedException ex) { } // Throttle the canvas.
            
            beginFrame();
            
            advanceTime();
            starting = false;
            /* Input ******************************************************/
            if (currentScreen != null)
            {
                int count;
                // Copying presses out under the lock lets keyPressed keep queueing while the
                // screen handles them; releases below are dispatched while their lock is held, so
                // keyReleased waits until they are done.
                synchronized (pressedKeys)
                {
                    count = pressedCount;
                    System.arraycopy(pressedKeys, 0, presses, 0, count);
                    pressedCount = 0; // All keys handled!
                }
                for (int i = 0; i < count; i++)
                {
                    currentScreen.onPress(presses[i]); // Send key presses
                }
                synchronized (releasedKeys)
                {
                    for (int i = 0; i < releasedCount; i++)
                    {
                        currentScreen.onKeyReleased(releasedKeys[i]); // Send key releases
                    }
                    releasedCount = 0; //All keys handled!
                }
            }
            /* Render *****************************************************/
            repaint();
            serviceRepaints();

            endFrame();
        }
    }
    /**
     * Changes flags 0 to 1 so one update is allowed this pass; any other value is left as it is.
     */
    private void beginFrame()
    {
        if (currentScreen != null)
        {
            if (currentScreen.flags == 0) { currentScreen.flags = 1; }
        }
    }
    /**
     * Puts a screen that was updated this pass (flags 2) back to 0 for the next pass.
     */
    private void endFrame()
    {
        if (currentScreen != null)
        {
            if (currentScreen.flags == 2) { currentScreen.flags = 0; }
        }
    }
    public final void paint(Graphics g)
    {
        if (starting) 
        {        	
            return;
        }

        if (currentScreen != null)
        {
            currentScreen.paint(g);
        }
    }
    private void advanceTime()
    {
        if (currentScreen == null) { return;}
        
        // On the first pass lastTick is set to now, which gives a delta of 0, so no update happens
        // then.
        if (lastTick == 0) { lastTick = System.currentTimeMillis(); }
        
        long newTick = System.currentTimeMillis();
        int delta = (int)(newTick - lastTick);
        
        // Only deltas from 1 to 999 ms are applied; a longer gap is skipped, and lastTick still
        // moves on, so the gap is not replayed. Example: ticks at 1000 and 1016 give update(16).
        if (delta > 0 && delta < 1000 && currentScreen.flags == 1)
        {
            currentScreen.update(delta);
            // update may replace or clear the current screen, hence the second null check; a
            // screen installed during update is the one that gets flags 2 here.
            if (currentScreen != null) { currentScreen.flags = 2; }
        }
        
        lastTick = newTick;
    }
    
    public final boolean vibrate(int millis)
    {
        // Short-circuits: when vibration is disabled the display is not asked, and false is
        // returned.
        return LawnDarts.instance.vibrationEnabled && display.vibrate(millis);
    }

    public final void keyPressed(int keyCode)
    {
        int mappedKey = mapKey(keyCode);

        synchronized (pressedKeys)
        {
            // The queue holds up to 10 keys per pass; further presses made before the loop drains
            // it are dropped.
            if (pressedCount < pressedKeys.length)
            {
                pressedKeys[pressedCount] = mappedKey;
                pressedCount++;
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        int mappedKey = mapKey(keyCode);

        synchronized (releasedKeys)
        {
            if (releasedCount < releasedKeys.length)
            {
                releasedKeys[releasedCount] = mappedKey;
                releasedCount++;
            }
        }
    }

    /**
     * Translates platform key codes: -23 becomes FIRE only when its key name is OK, and otherwise
     * falls through to the checks below; -6, -7 and -11 become 1000, 1001 and 1002; digits, star
     * and hash keep their character code; anything else becomes its game action, or its raw code
     * when it has none.
     */
    private int mapKey(int keyCode)
    {
        if (keyCode == -23)
        {
            String keyName = getKeyName(keyCode);
            if (keyName.compareTo("OK") == 0)
            {
                return FIRE;
            }
        }
        else if (keyCode == -6)
        {
            return 1000;
        }
        else if (keyCode == -7)
        {
            return 1001;
        }
        else if (keyCode == -11)
        {
            return 1002;
        }

        if (keyCode == '*' || keyCode == '#' || (keyCode >= '0' && keyCode <= '9'))
        {
            return keyCode;
        }

        int action = getGameAction(keyCode);
        if (action != 0)
        {
            return action;
        }
        else
        {
            return keyCode;
        }
    }
}
