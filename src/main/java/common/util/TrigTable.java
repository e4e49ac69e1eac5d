/*
 * Looks up sine and cosine for whole degrees from static 360-entry tables, and rotates integer
 * points about an origin with them.
 */
package common.util;

import android.graphics.Point;

/**
 * 正余弦数组.
 */
public class TrigTable{

	private static float[] sinTable;
	private static float[] cosTable;

	public TrigTable(){
		// The tables are shared by all instances and filled by the first constructor call. sin and
		// cos need an instance, so they never see the tables unfilled.
		if(sinTable == null){
			sinTable = new float[360];
			cosTable = new float[360];
			for(int i = 0; i < 360; i ++){
				final double rad = i * 6.283 / 360;
				sinTable[i] = (float) Math.sin(rad);
				cosTable[i] = (float) Math.cos(rad);
			}
		}
	}

	public float sin(int angle){
		// Java's remainder keeps the sign, so -90 stays -90 and is then moved to 270.
		angle = angle % 360;
		if(angle < 0){
			angle += 360;
		}
		return sinTable[angle];
	}

	public float cos(int angle){
		angle = angle % 360;
		if(angle < 0){
			angle += 360;
		}
		return cosTable[angle];
	}

	public Point rotatePoint(android.graphics.Point srcPoint, android.graphics.Point xptOrg, int angle){
		return rotatePoint(srcPoint.x, srcPoint.y, xptOrg.x, xptOrg.y, angle);
	}

	public Point rotatePoint(int x, int y, int sx, int sy, int angle){
		Point ret = new Point(x, y);
		if(angle != 0){
			int tempx = x - sx;
			int tempy = y - sy;
			// Rotates the offset from the origin with the standard rotation formula; the int casts
			// truncate toward zero.
			ret.x = (int) (cos(angle) * tempx - sin(angle) * tempy) + sx;
			ret.y = (int) (sin(angle) * tempx + cos(angle) * tempy) + sy;
		}
		return ret;
	}
}
