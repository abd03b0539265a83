// Stand-in for the handset maker's canvas class, which can't be had: a plain Canvas, since every
// member GameCanvas uses is Canvas's own.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
