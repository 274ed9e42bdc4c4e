// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves: a
// Canvas in full-screen mode, so that CommandCanvas and the game run on MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
