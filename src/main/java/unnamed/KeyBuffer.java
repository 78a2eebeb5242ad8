/*
 * Queues key presses and releases for a game loop to read later: keyPressed and keyReleased map a
 * key code to a character and push it with kind 0 or 1 into a 50-slot ring, and poll hands entries
 * back in order, leaving the kind in lastType. Polling, clearing and both key callbacks are
 * synchronized, so the key event thread and the game loop can share one buffer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyBuffer {
	private byte[] kinds;
	private char[] chars;

	private int readPos, writePos;

	public int lastType;
	private char lastChar;

	public boolean hasData;

	public KeyBuffer() {
		chars = new char[50];
		kinds = new byte[50];

		readPos = 0;
		writePos = 0;

		hasData = false;
	}

	/**
	 * Returns 65535 when empty; otherwise hasData stays true until readPos catches up with
	 * writePos.
	 */
	public final synchronized char poll() {
		if (hasData == false) return 65535;
		lastType = kinds[readPos];
		lastChar = chars[readPos];

		readPos++;
		if (readPos == chars.length) readPos = 0;

		hasData = readPos != writePos;
		return lastChar;
	}

	public final synchronized void clear() {
		readPos = writePos;
		hasData = false;
	}

	private void push(byte kind, char ch) {
		chars[writePos] = ch;
		kinds[writePos] = kind;
		writePos++;
		if (writePos == chars.length) writePos = 0;
		hasData = true;
	}

	public final synchronized void keyPressed(int keyCode) {
		int keyDigit = keyToDigit(keyCode);
		// Digit index 10 maps to '*' and 11 to '#'; keys with neither mapping are dropped.
		if (keyDigit != -1) push((byte)0, "0123456789*#".charAt(keyDigit));
		else {
	    	char keySpec = keyToSpecial(keyCode);
	    	if (keySpec != 65535) push((byte)0, keySpec);
		}
	}

	public final synchronized void keyReleased(int keyCode) {
		int keyDigit = keyToDigit(keyCode);
		if (keyDigit != -1) push((byte)1, "0123456789*#".charAt(keyDigit));
		else {
	    	char keySpec = keyToSpecial(keyCode);
	    	if (keySpec != 65535) push((byte)1, keySpec);
		}
	}

	private final static int keyToDigit(int keyCode) {
	    switch (keyCode) {
	    	case Canvas.KEY_STAR: return 10;
	    	case Canvas.KEY_NUM0: return 0;
	    	case Canvas.KEY_POUND: return 11;
	    	case Canvas.KEY_NUM1: return 1;
	    	case Canvas.KEY_NUM2: return 2;
	    	case Canvas.KEY_NUM3: return 3;
	    	case Canvas.KEY_NUM4: return 4;
	    	case Canvas.KEY_NUM5: return 5;
	    	case Canvas.KEY_NUM6: return 6;
	    	case Canvas.KEY_NUM7: return 7;
	    	case Canvas.KEY_NUM8: return 8;
	    	case Canvas.KEY_NUM9: return 9;
	    } return -1;
	}

	// device-specific key codes (navigation and soft keys)
	private final static char keyToSpecial(int keyCode) {
	    // Returns a control value from 0 to 6; 65535 means unmapped.
	    switch (keyCode) {
	    	case (-7): return 1;
	    	case (-6): return 0;
	    	case (-5): return 2;
	    	case (-4): return 4;
	    	case (-3): return 3;
	    	case (-2): return 6;
	    	case (-1): return 5;
	    } return 65535;
	}
}
