/*
 * Runs the MIDlet lifecycle for a lawn darts game. The constructor sets default options, fonts,
 * the canvas and a 400 by 450 playfield. startApp builds the asset cache and screens once,
 * restores menu settings from the "Config" record store and shows the menu screen. destroyApp
 * writes menu settings back and releases each subsystem. The running instance is published in the
 * static instance field, which exposes shared fonts, option flags and calibration values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LawnDarts extends MIDlet
{
    public final static byte[] LTLT_MAGIC = {
      (byte)'L', (byte)'T', (byte)'L', (byte)'T' };
    public final static byte[] LAWN_MAGIC = {
      (byte)'L', (byte)'A', (byte)'W', (byte)'N' };
    public final static byte[] FORMAT_VERSION = { 1,0,0,0 };
    
    /**
     * Set only after the one-time setup in startApp succeeds, so a later startApp, such as a
     * resume after pauseApp, skips that setup and only restarts the canvas.
     */
    public boolean started = false;
    
    public Display display;
    public GameCanvas canvas;
    public AssetCache assets;
    public Playfield playfield;
    public GameScreen gameScreen;
    public MenuScreen menuScreen;

    public int loadStage;
    public Random random;
    public Font titleFont;
    public Font buttonFont;
    public Font bodyFont;
    public Font mediumFont;
    public Font hudFont;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean cameraEnabled;
    public boolean hardMode;
    public boolean muted;
    public boolean autoThrow;
    public boolean inMenu;
    public boolean paused;
    public CameraSource cameraSource;
    public int calibrationLeft;
    public int calibrationRight;
    public int calibrationCenter;
    public boolean useFlash;
    public boolean cameraSupported;
    public boolean autoThrowPower;
    public boolean cameraAutoCalc;
    public boolean sharedGame;
    public boolean showIntro;
    public int hudLayout;
    
    public static LawnDarts instance;

    public LawnDarts()
    {
        random = null;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                 Font.SIZE_SMALL);
        buttonFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                  Font.SIZE_SMALL);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                 Font.SIZE_MEDIUM);
        hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                               Font.SIZE_SMALL);

        soundEnabled = true;
        vibrationEnabled = true;
        cameraEnabled = true;
        hardMode = false;
        muted = false;
        autoThrow = true;
        inMenu = false;
        paused = false;        
        cameraSource = null;
        showIntro = true;

        resetCalibration();

        display = Display.getDisplay(this);
        canvas = new GameCanvas(this, display);
        playfield = new Playfield();
        playfield.setWidth(400);
        playfield.setHeight(450);
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // Reseeded from the clock on every start, including each resume, so the random sequence
        // restarts each time.
        random = new Random(System.currentTimeMillis());

        if (!started) {
           try {
               instance = this;
               assets = new AssetCache();
               loadStage = 0;
               
               // Menu width steps up with canvas width. A 240-pixel canvas passes the 180 test and
               // gets 170, a 160-pixel canvas gets 140, and 150 or less keeps the default 120.
               int menuWidth = 120;
               {
                   if (canvas.getWidth() > 350)
                       menuWidth = 200;
                   else if (canvas.getWidth() > 180)
                       menuWidth = 170;
                   else if (canvas.getWidth() > 150)
                       menuWidth = 140;
               }
               
               Menu.setMetrics(Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD, Font.SIZE_SMALL),
                               4, menuWidth, 12);
               
               // Both screens must exist before the Config record is read, because loading hands
               // the stream to menuScreen.
               menuScreen = new MenuScreen(canvas);
               gameScreen = new GameScreen(canvas);
               
               try {
                   // Opening with create set to true means a first run finds an empty store, so
                   // defaults stay. Only the first enumerated record is read, and any read error
                   // is swallowed so a bad record cannot block startup.
                   RecordStore rs = RecordStore.openRecordStore("Config", true);
                   RecordEnumeration re = rs.enumerateRecords(null, null, false);
                   if (re.hasNextElement()) {
                       DataInputStream dis = new DataInputStream(
                               new ByteArrayInputStream(re.nextRecord()));
                       
                       // Only records written with format 3 carry menu data
                       int format = dis.readInt();
                       if (format == 3 && menuScreen != null)
                           menuScreen.load(dis);
                       
                       dis.close();
                   }
                   
                   rs.closeRecordStore();
               } catch (Exception _ex) { /* NOP */ }
               
               useFlash = !canvas.vibrate(1);
               useFlash = true;
               canvas.setScreen(menuScreen);
           } catch (Exception e) {
               // Any setup failure shows a permanent alert with the exception text and returns
               // before started is set. The canvas is then not started, and the next startApp
               // tries setup again.
               Alert a = new Alert("LawnDarts");
               a.setTimeout(Alert.FOREVER);
               a.setString(e.toString());
               display.setCurrent(a);
               e.printStackTrace();
               return;
           }
           started = true;
        }
        canvas.setFullScreenMode(true);
        canvas.start();
    }

    /**
     * Only stops the canvas. Screens and assets stay in memory so startApp can resume without
     * rebuilding them.
     */
    public final void pauseApp() { canvas.stop(); }

    public final void destroyApp(boolean uncond)
    {
        try {
            // Deleting first leaves the store holding a single record after the write. On a first
            // run there is nothing to delete, and that exception is ignored.
            RecordStore.deleteRecordStore("Config");
        } catch (Exception _ex) { /* NOP */ }
        
        try {
            RecordStore rs = RecordStore.openRecordStore("Config", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dus = new DataOutputStream(bos);
            
            // This must match the format startApp checks before calling menuScreen.load, so the
            // two values change together.
            dus.writeInt(3);           
            
            if (menuScreen != null)
                menuScreen.save(dus);
            
            dus.close();
            rs.addRecord(bos.toByteArray(), 0, bos.size());
            rs.closeRecordStore();
        } catch (Exception _ex) { /* NOP */ }
        
        // Each object is released and then nulled. The null checks cover a startApp that failed
        // before these were built, and a repeated destroy.
        if (canvas != null) {
            canvas.halt();
            canvas = null;
        }
        
        if (menuScreen != null) {
            menuScreen.releaseResources();
            menuScreen = null;
        }
        
        if (gameScreen != null) {
            gameScreen.restart();
            gameScreen = null;
        }
        
        if (playfield != null) {
            playfield.release();
            playfield = null;
        }
        
        if (assets != null) {
            assets.clearAll();
            assets = null;
        }
        
        if (cameraSource != null) {
            cameraSource.close();
            cameraSource = null;
        }
        
        display = null;
    }

    public final void exit()
    {
        // Saves and frees everything itself before notifyDestroyed, because the platform does not
        // call destroyApp when a MIDlet reports its own exit.
        destroyApp(false);
        notifyDestroyed();
    }

    public final void drawLoadingScreen(Graphics g)
    {
        // The clip size stands in for the screen size, so the clear and centring assume the clip
        // covers the whole canvas. The text's top edge sits at the vertical midpoint.
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        g.setColor(0x00000000);
        
        g.fillRect(0, 0, cw, ch);
        
        g.setFont(titleFont);
        g.setColor(0x00ffffff);
        g.drawString("Kutib turing...", cw / 2, ch / 2,
                     Graphics.HCENTER | Graphics.TOP);
    }    
    
    /**
     * Restores the default calibration. Center 90 is the midpoint of left 50 and right 130, since
     * (50 + 130) / 2 = 90.
     */
    public final void resetCalibration()
    {
        calibrationLeft = 50;
        calibrationRight = 130;
        calibrationCenter = 90;
    }
}
