/*
 * Static helpers for the game: reading a resource into bytes and splitting it into text lines,
 * integer sine from a quarter-wave table, mm:ss time formatting and literal string replacement.
 * readLines depends on readResource; the other methods stand alone.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public final class GameUtil {
	public static final int[] sineTable = new int[] { 0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000 };

	/**
	 * Copies the whole resource in 64-byte chunks; any exception, including a missing resource,
	 * yields null.
	 */
	private static byte[] readResource(String cName) {
		byte[] temp = new byte[64];
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataInputStream in = new DataInputStream(out.getClass().getResourceAsStream(cName));
        	for (int j = 0; (j = in.read(temp)) != -1; out.write(temp, 0, j));
        	temp = out.toByteArray();

        	in.close();
        	out.close();
        } catch (Exception err) { return null; }

        return temp;
	}

	/**
	 * Folds any angle in degrees onto the table: for example -30 becomes 330, giving
	 * -sineTable[30], and 120 gives sineTable[60].
	 */
	public static int sine(int angle) {
		angle %= 360; if (angle < 0) angle += 360;

		if (angle <= 90) return sineTable[angle];
		else if (angle > 90 && angle <= 180) return sineTable[90-(angle-90)];
		else if (angle > 180 && angle <= 270) return -sineTable[angle-180];
		else return -sineTable[360-angle];
	}

	public final static String[] readLines(String cName) {
		byte data[] = readResource(cName);

		int nl = 1;
		// a break at the very end starts no line
		for (int j=0; j < data.length - 1; j++) if (data[j]=='\n') nl++;

		String[] line = new String[nl];
		// Trace for bytes "ab\r\ncd\n": one break before the last byte gives two lines; the first
		// stops at '\r', the extra skip below moves start past the following '\n', so the second
		// line is "cd".
		for (int i=0, start=0; i < line.length; i++) {
			int j = start;
  			while (j < data.length && data[j]!='\n' && data[j]!='\r') {
  				// 0xAC marks an embedded line break inside a line
  				if ((data[j]&0xFF)==0xAC) data[j] = '\n';
  				j++;
  			}

  			line[i] = new String(data, start, j - start);

  			start = j + 1;

  			if (j < data.length && data[j]=='\r') start++;
		} return line;
	}

	public static String formatTime(long time) {
		StringBuffer tStr = new StringBuffer();
		// For 125000 ms: 125 seconds, 2 minutes and 5 seconds remain, so the result is "02:05";
		// minutes are never wrapped into hours.
		int secs = (int)(time/1000L);
		int mins = secs/60;
		secs -= (mins*60);

		if (mins<10) tStr.append("0");
		tStr.append(mins);

		tStr.append(':');

		if (secs<10) tStr.append("0");
		tStr.append(secs);
		return tStr.toString();
	}

	public static String replaceAll(String origStr, String lookup, String replWith) {
		if (origStr.length() == 0) return origStr;
		int lkLength = lookup.length();
		// An empty lookup would match at index 0 forever, so the text is returned as is.
		if (lkLength == 0) return origStr;

		StringBuffer newStr = new StringBuffer();
		int tPos = 0;

		while ((tPos = origStr.indexOf(lookup)) != -1) {
			if (tPos != 0) newStr.append(origStr.substring(0, tPos) + replWith);
			else newStr.append(replWith);
			origStr = origStr.substring(tPos + lkLength);
		} newStr.append(origStr);

		return newStr.toString();
	}
}
