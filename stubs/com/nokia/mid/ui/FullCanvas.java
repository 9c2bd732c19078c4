// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a canvas that owns the whole
// screen, built on MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    // The phone gave a FullCanvas the whole screen, with no title or soft-key labels.
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
