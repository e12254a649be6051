/*
 * Maps a server status from 0 to 14 to a background and a foreground color, kept in two static
 * arrays. The arrays are filled only when an instance is constructed, so one must exist before bg
 * or fg is called with a status in range.
 */
package argus;

import java.awt.Color;

/**
 * Background and foreground colors for each server status.
 */

class StatusColors {
	/**
	 * Both arrays are indexed by status and stay null until the constructor runs.
	 */
	static Color[] fg=null,bg=null;
	StatusColors() {
		fg = new Color[15];
		bg = new Color[15];
		
		// First the background colors.
		
		bg[ 0] = new Color(  0,255,  0);
		bg[ 1] = new Color(152,251,152);
		bg[ 2] = new Color( 34,139, 34);
		bg[ 3] = new Color(  0,255,255);
		bg[ 4] = new Color(135,206,235);
		bg[ 5] = new Color(238,238, 0);
		bg[ 6] = new Color(139,139, 0);
		bg[ 7] = new Color(238,154, 0);
		bg[ 8] = new Color(139, 90, 0);
		bg[ 9] = new Color(255,100,100);
		// Statuses 9 and 10 share one background, as do 0 and 12, so those pairs look the same.
		bg[10] = new Color(255,100,100);
		bg[11] = new Color(250,240,230);
		bg[12] = new Color(  0,255,  0);
		bg[13] = new Color(220,220,220);
		bg[14] = new Color(255,200,200);
		
		// Now the foreground colors, black except for the last two.
		
		fg[ 0] = new Color(  0,  0,  0);
		fg[ 1] = new Color(  0,  0,  0);
		fg[ 2] = new Color(  0,  0,  0);
		fg[ 3] = new Color(  0,  0,  0);
		fg[ 4] = new Color(  0,  0,  0);
		fg[ 5] = new Color(  0,  0,  0);
		fg[ 6] = new Color(  0,  0,  0);
		fg[ 7] = new Color(  0,  0,  0);
		fg[ 8] = new Color(  0,  0,  0);
		fg[ 9] = new Color(  0,  0,  0);
		fg[10] = new Color(  0,  0,  0);
		fg[11] = new Color(  0,  0,  0);
		fg[12] = new Color(  0,  0,  0);
		// Statuses 13 and 14 get white text; 14 is the status a new Server starts with.
		fg[13] = new Color(255,255,255);
		fg[14] = new Color(255,255,255);
	}
	static Color bg(int status) {
		// Any status outside 0 to 14 gives black instead of an out-of-bounds index; for example,
		// bg(15) returns Color.black.
		if ( status < 0 || status > 14 ) return Color.black;
		return bg[status];
	}
	static Color fg(int status) {
		if ( status < 0 || status > 14 ) return Color.black;
		return fg[status];
	}
}
