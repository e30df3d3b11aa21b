/**
 * Runs a step-driven camera calibration dialog. After opening it shows an intro, checks the
 * camera's result for an area that is too bright or too dim, then asks for three throws each to
 * the left, right and center, storing one camera sample per throw. Each page is rebuilt in place
 * with allocate, addItem and open, and the integer step records which page is showing, so select
 * and tick both branch on it. Camera results arrive through onCameraDone, which only raises
 * pendingInput; tick consumes that flag and moves to the next step.
 */
public final class CalibrationScreen extends Menu implements CameraListener
{
    /** Whether the camera already existed when this screen was opened. */
	public boolean reusedSession = false;
    /** The calibration step. */
    public int step;
    /** The parent menu. */
    public MenuScreen owner;
    /** Set when the camera has a result ready. */
    public boolean pendingInput;
    /** Readings for throws to the left. */
    public int[] leftSamples;
    /** Readings for throws to the right. */
    public int[] rightSamples;
    /** Readings for throws to the center. */
    public int[] centerSamples;
    
    /**
     * Shows the loading page until onOpened and the next tick replace it with the intro; step
     * stays 0, so tick does nothing step-specific before onOpened sets step 1.
     */
    public CalibrationScreen(MenuScreen owner)
    {
        super(owner);
        pendingInput = false;
        step = 0;
        leftSamples   = new int[3];
        rightSamples  = new int[3];
        centerSamples = new int[3];
        showLoading();
        this.owner = owner;
    }

    /**
     * Resets to step 0 and the loading page each time the screen opens, so a reopened screen goes
     * through the intro again rather than resuming an earlier run; old samples are overwritten as
     * new ones arrive.
     */
    public final void startOpening()
    {
        step = 0;
        showLoading();
        super.startOpening();
    }
    public final void onOpened()
    {
    	// Creates the shared camera only if none exists and records whether one was reused, which
    	// decides in onClosed whether this screen closes it.
    	if (LawnDarts.instance.cameraSource == null)
    	{
        	// Initialize the camera
            LawnDarts.instance.cameraSource = new CameraSource();
            reusedSession = false;
        }
        else
        {
            reusedSession = true;
        }
        // Routes the camera's completion callbacks to this screen; step 1 tells the next tick to
        // build the intro page.
        LawnDarts.instance.cameraSource.callback = this;
        step = 1;
    }
    public final void onClosed()
    {
        // Closes and clears the shared camera only if this screen created it; a camera that
        // existed before opening is left open.
        if (!reusedSession && LawnDarts.instance.cameraSource != null)
        {
            LawnDarts.instance.cameraSource.close();
            LawnDarts.instance.cameraSource = null;
        }
    }

    /** Signals the player to start the throw, by flash or by vibration. */
    public final void onDelayElapsed()
    {
        // With flash feedback the owner menu's fade is the signal and there is no vibration;
        // otherwise the canvas is asked for a 200 ms vibration, which it performs only when
        // vibration is enabled.
        if (LawnDarts.instance.useFlash)
        {
            owner.startFade();
            return;
        }
        LawnDarts.instance.canvas.vibrate(200);
    }

    /**
     * Each prompt method sets its step (left 4 to 6, right 7 to 9, center 10 to 12) and builds a
     * seven-item page: six text lines, the fifth naming the flash or the vibration as the start
     * signal, then one selectable OK.
     */
    private void promptLeftThrow1()
    {
        step = 4;
        allocate(7);
        addItem("Make a throwing", false);
        addItem("motion forward and", false);
        addItem("to the left", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);
        open(false);
        height = fullHeight;
    }

    /**
     * Second left throw, step 5; same page as the first but worded as a repeat.
     */
    private void promptLeftThrow2()
    {
        step = 5;
        
        allocate(7);
        addItem("Repeat the same", false);
        addItem("motion forward and", false);
        addItem("to the left", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    /**
     * Third left throw, step 6; its sample leads on to the right-hand prompts.
     */
    private void promptLeftThrow3()
    {
        step = 6;
        
        allocate(7);
        addItem("Repeat the same", false);
        addItem("motion forward and", false);
        addItem("to the left", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    /**
     * First right throw, step 7.
     */
    private void promptRightThrow1()
    {
        step = 7;
        
        allocate(7);
        addItem("Make a throwing", false);
        addItem("motion forward and", false);
        addItem("to the right", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    private void promptRightThrow2()
    {
        step = 8;
        
        allocate(7);
        addItem("Repeat the same", false);
        addItem("motion forward and", false);
        addItem("to the right", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    /**
     * Third right throw, step 9; its sample leads on to the center prompts.
     */
    private void promptRightThrow3()
    {
        step = 9;
        
        allocate(7);
        addItem("Repeat the same", false);
        addItem("motion forward and", false);
        addItem("to the right", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    private void promptCenterThrow1()
    {
        step = 10;
        
        allocate(7);
        addItem("Make a throwing", false);
        addItem("motion forward and", false);
        addItem("to the center", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    private void promptCenterThrow2()
    {
        step = 11;
         
        allocate(7);
        addItem("Repeat the same", false);
        addItem("motion forward and", false);
        addItem("to the center", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }

    /**
     * Third center throw, step 12; its sample triggers computeCalibration.
     */
    private void promptCenterThrow3()
    {
        step = 12;
         
        allocate(7);
        addItem("Repeat the same", false);
        addItem("motion forward and", false);
        addItem("to the center", false);
        addItem("Begin once you",false);

        // Take feedback method into account
        // Of course Vibe is below...
        if (LawnDarts.instance.useFlash)
        {
            addItem("see the flash", false);
        }
        else
        {
            addItem("feel the vibration", false);
        }

        addItem("after hitting OK", false);
        addItem("OK", true);

        open(false);
        height = fullHeight;
    }
    /**
     * Replaces the current page with a single non-selectable line and leaves step unchanged;
     * callers set step themselves where it must change.
     */
    private void showLoading()
    {
        allocate(1);
        addItem("Kuting....", false);
        open(false);
        height = fullHeight;
    }
    
    /**
     * Branches on step, not on the page contents. At step 2, choice 0 advances to step 3 and
     * starts the camera, choice 1 restores default calibration and returns to the calibration
     * menu, and any other choice returns to the main menu. At step 13 any choice returns to the
     * main menu. At steps 4 to 12 any choice shows the loading page and asks the camera for one
     * sample, whose result comes back through onCameraDone and tick.
     */
    public final void select(int choice)
    {
        if (step == 2)
        {
            if (choice == 0)
            {
                // "OK"
                step = 3;
                showLoading();
                // Starting the camera produces the result that tick inspects at step 3.
                LawnDarts.instance.cameraSource.start();
            }
            else if (choice == 1)
            {
                // "Default" - Copy default values
                LawnDarts.instance.resetCalibration();

                // Back to menu
                owner.switchMenu(owner.calibrationMenu);
            }
            else
            {
                // "Cancel"
                owner.switchMenu(owner.mainMenu);
            } 
        }
        else if (step == 13)
        {
            owner.switchMenu(owner.mainMenu);
        }
        else if (step == 4)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 5)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 6)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 7)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 8)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 9)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 10)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 11)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
        else if (step == 12)
        {
            showLoading();
            LawnDarts.instance.cameraSource.requestSample();
        }
    }
    
    /**
     * Only raises a flag; the result is read on the next tick, so the menu is rebuilt from tick
     * rather than from inside the camera callback.
     */
    public final void onCameraDone()
    {
        pendingInput = true;
    }
    
    public final void tick(int delta)
    {
        // Step 1 lasts a single tick: capture is stopped and the intro page sets step 2.
        if (step == 1)
        {
            LawnDarts.instance.cameraSource.stopCapture();
            showCalibrationIntro();
        }

        super.tick(delta);

        if (pendingInput)
        {
            pendingInput = false;
            
            int error = LawnDarts.instance.cameraSource.getError();

            // A nonzero error is reported through the owner menu, and the result is still handled
            // for the current step below.
            if (error != 0)
            {
                owner.showCameraError(error);
            }

            // Act on the step the result belongs to.
            if (step == 3)
            {
                // resultType 1 and 2 end calibration on a warning page at step 13; any other value
                // starts the first left throw.
                switch (LawnDarts.instance.cameraSource.resultType)
                {
                   case 1:
                   {
                       showAreaTooBright();
                       break;
                   }
                   case 2:
                   {
                       showAreaTooDim();
                       break;
                   }
                   default:
                   {
                       promptLeftThrow1();
                       break;
                   }
                }
            }
            else if (step == 4)
            {
                // Each sample step stores sampleValue in its slot and shows the next prompt, so
                // steps 4 to 12 fill left 0 to 2, right 0 to 2 and center 0 to 2 in that order.
                leftSamples[0] = LawnDarts.instance.cameraSource.sampleValue;
                promptLeftThrow2();
            }
            else if (step == 5)
            {
                leftSamples[1] = LawnDarts.instance.cameraSource.sampleValue;
                promptLeftThrow3();
            } 
            else if (step == 6)
            {
                leftSamples[2] = LawnDarts.instance.cameraSource.sampleValue;
                promptRightThrow1();
            } 
            else if (step == 7)
            {
                rightSamples[0] = LawnDarts.instance.cameraSource.sampleValue;
                promptRightThrow2();
            } 
            else if (step == 8)
            {
                rightSamples[1] = LawnDarts.instance.cameraSource.sampleValue;
                promptRightThrow3();
            } 
            else if (step == 9)
            {
                rightSamples[2] = LawnDarts.instance.cameraSource.sampleValue;
                promptCenterThrow1();
            } 
            else if (step == 10)
            {
                centerSamples[0] = LawnDarts.instance.cameraSource.sampleValue;
                promptCenterThrow2();
            } 
            else if (step == 11)
            {
                centerSamples[1] = LawnDarts.instance.cameraSource.sampleValue;
                promptCenterThrow3();
            }
            // end the calibration
            else if (step == 12)
            {
                centerSamples[2] = LawnDarts.instance.cameraSource.sampleValue;
                // The ninth sample completes the set; computeCalibration moves to step 13.
                computeCalibration();
            }
            
        }
    }


    /**
     * Five text lines followed by three selectable entries; select treats choice 0 as OK and
     * choice 1 as default calibration.
     */
    private void showCalibrationIntro()
    {
        step = 2;
        
        allocate(8);
        addItem("To calibrate your", false);
        addItem("camera for throwing", false);
        addItem("please begin by", false);
        addItem("pressing OK or use", false);
        addItem("default calibration", false);
        addItem("OK", true);
        addItem("Default Calibration", true);
        addItem("orqa", true);
        open(false);
        height = fullHeight;
    }

    /**
     * For each direction, picks the pair of samples with the smallest absolute difference and
     * stores their integer mean in the shared game instance, so one outlying throw is ignored.
     * Example: left samples 10, 30 and 12 give differences 20, 2 and 18; pair 0-2 wins and
     * calibrationLeft becomes (10+12)/2 = 11. Division truncates toward zero, so samples 3 and 4
     * average to 3.
     */
    private void computeCalibration()
    {
        step = 13;

        // Average the two most similar readings.
        int leftDiff01  = Math.abs(leftSamples[0] - leftSamples[1]);
        int leftDiff02  = Math.abs(leftSamples[0] - leftSamples[2]);
        int leftDiff12  = Math.abs(leftSamples[1] - leftSamples[2]);

        if (leftDiff01 <= leftDiff02 && leftDiff01 <= leftDiff12)
        {
            LawnDarts.instance.calibrationLeft = (leftSamples[0] + leftSamples[1]) / 2;
        }
        else
        {
            // Reached only when pair 0-1 is not a minimum; when pairs 0-2 and 1-2 tie, pair 0-2 is
            // used.
            if (leftDiff02 <= leftDiff12)
            {
                LawnDarts.instance.calibrationLeft = (leftSamples[0] + leftSamples[2]) / 2;
            }
            else
            {
                LawnDarts.instance.calibrationLeft = (leftSamples[1] + leftSamples[2]) / 2;
            }
        }

        // Average the two most similar readings.
        int rightDiff01  = Math.abs(rightSamples[0] - rightSamples[1]);
        int rightDiff02  = Math.abs(rightSamples[0] - rightSamples[2]);
        int rightDiff12  = Math.abs(rightSamples[1] - rightSamples[2]);

        if (rightDiff01 <= rightDiff02 && rightDiff01 <= rightDiff12)
        {
            LawnDarts.instance.calibrationRight = (rightSamples[0] + rightSamples[1]) / 2;
        }
        else
        {
            if (rightDiff02 <= rightDiff12)
            {
                LawnDarts.instance.calibrationRight = (rightSamples[0] + rightSamples[2]) / 2;
            }
            else
            {
                LawnDarts.instance.calibrationRight = (rightSamples[1] + rightSamples[2]) / 2;
            }
        }

        // Average the two most similar readings.
        int centerDiff01  = Math.abs(centerSamples[0] - centerSamples[1]);
        int centerDiff02  = Math.abs(centerSamples[0] - centerSamples[2]);
        int centerDiff12  = Math.abs(centerSamples[1] - centerSamples[2]);

        if (centerDiff01 <= centerDiff02 && centerDiff01 <= centerDiff12)
        {
            LawnDarts.instance.calibrationCenter = (centerSamples[0] + centerSamples[1]) / 2;
        }
        else
        {
            if (centerDiff02 <= centerDiff12)
            {
                // Example: center samples 5, 6 and 5 give differences 1, 0 and 1; pair 0-1 is not
                // a minimum, so pair 0-2 is chosen and the value is 5.
                LawnDarts.instance.calibrationCenter = (centerSamples[0] + centerSamples[2]) / 2;
            }
            else
            {
                LawnDarts.instance.calibrationCenter = (centerSamples[1] + centerSamples[2]) / 2;
            }
        }

        // Show that calibration finished.
        allocate(2);
        // Step 13 is already set, so any selection on this page returns to the main menu.
        addItem("Calibration finished", false);
        addItem("orqa", true);
        open(false);
        height = fullHeight;
    }

    /**
     * Both warning pages end at step 13 before any sample is taken, so the stored calibration
     * values stay as they were.
     */
    private void showAreaTooBright()
    {
        step = 13;
        allocate(3);
        addItem("Area too bright", false);
        addItem("for camera detection", false);
        addItem("orqa", true);
        open(false);
        height = fullHeight;
    }
    private void showAreaTooDim()
    {
        step = 13;
        
        allocate(3);
        addItem("Area too dim", false);
        addItem("for camera detection", false);
        addItem("orqa", true);
        open(false);
        height = fullHeight;
    }
}
