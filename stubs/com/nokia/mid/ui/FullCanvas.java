// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0
// Canvas that turns full-screen mode on, all this game needs of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
