package com.fennodor.warpspeed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Pong3SpeedReplayBtn {
	
	// x and y: position of the button
	int x;
	int y;
	
	float ry;
	float rx;
	
	// x and y and w and h : dimensions of the button
	int w;
	int h;
	int outX;
	int outY;
	int outW;
	int outH;
	int num;
	int replaycount;
	
	int textX;
	int textY;
	String text;
	
	boolean selected;
	
	// CONSTRUCTOR
	public Pong3SpeedReplayBtn(int n, int rc, int sx, int sy)
	{
		if (n == 0) {
			selected = true;
		} else {
			selected = false;
		}
		
		
		num = n;
		replaycount = rc;
		
		float relativeSize = sy / 35f;
		
		// initialize button dimensions from display dimensions
		w = sx / (rc+2);
		x = (n+1) * w;
		y = sy * 3 / 4;
		h = sy / 14;
				
		rx = relativeSize / 2;
		ry = rx;

		// outline dimensions same as button dimensions
		outX = x;
		outY = y;
		outW = w;
		outH = h;
		
		// center text on button
		if (Math.pow(2, n) < 10) {
			textX = x + w/4 + ((int)relativeSize)/6;
		} else {
			textX = x + w/8 + ((int)relativeSize)/6;
		}
		textY = y + sy/24 + ((int)relativeSize)/6;
		text = Integer.toString((int)Math.pow(2, n)) + "x";
	}
	
	public void draw(Canvas canvas, Paint paint)
	{
		if (selected) {
			paint.setARGB(255, 0, 136, 227);
		} else {
			paint.setARGB(128, 0, 136, 227);
		}
		canvas.drawRoundRect(new RectF(x, y, x+w, y+h), rx, ry, paint);
		paint.setARGB(255, 255, 255 ,255);
		canvas.drawText(text, textX, textY, paint);
    }
	
	
}
