/*
 * Stand-in for the vendor's full-screen canvas shim, which no registry serves: a plain MIDP 2.0
 * Canvas whose key events hand the raw key code on to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	public FullCn() {
	}

	public void KEYPRESSED(int keyCode) {
	}

	public void KEYRELEASED(int keyCode) {
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}
}
