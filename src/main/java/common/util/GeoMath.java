/*
 * Static helpers for plane geometry on double coordinates, and for reading and writing big-endian
 * 32-bit ints in byte arrays. writeInt and readInt use the same byte order, so a value written at
 * an offset reads back unchanged.
 */
package common.util;

import java.nio.ByteBuffer;

/**
 * 几何计算工具类(仅提供静态方法).<br/>
 */
public class GeoMath {

	/**
	 * 返回两点距离
	 * @param sx 起点横坐标
	 * @param sy 起点纵坐标
	 * @param dx 终点横坐标
	 * @param dy 终点纵坐标
	 * @return 距离
	 */
	public static double distance(double sx, double sy, double dx, double dy){
		double xDelta = dx - sx;
		double yDelta = dy - sy;
		return Math.sqrt(xDelta * xDelta + yDelta * yDelta);
	}

	/**
	 * 返回两点相对X轴的方位夹角(返回角度值)
	 * @param p1 一号点
	 * @param p2 二号点
	 * @return 夹角
	 */
	public static double bearing(DoublePoint p1, DoublePoint p2){
		// Gives the angle in degrees from p1 to p2, measured from the positive x axis, in -180 to
		// 180; (0,0) to (0,1) gives 90.
		return Math.atan2(p2.y - p1.y, p2.x - p1.x) * 180 / Math.PI;
	}

    /**
	 * 读取字节构造一个Int数值
     * @param data 数据对象
     * @param startIdx 起始位置
     * @param errValue 错误时返回值
     * @return 若错误则返回errValue
     */
    public static int readInt(byte[] data, int startIdx, int errValue){
	    // ByteBuffer reads big-endian by default. errValue is returned when the array is null,
	    // startIdx is negative or fewer than 4 bytes remain.
	    return (data != null && startIdx >= 0 && startIdx + 4 <= data.length) ?
		    ByteBuffer.wrap(data, startIdx, 4).getInt() : errValue;
    }

	/**
	 * 返回点朝向目标方向直线移动一段距离之后的坐标
	 * @param sx 起点横坐标
	 * @param sy 起点纵坐标
	 * @param dx 目标点横坐标
	 * @param dy 目标点纵坐标
	 * @param distance 移动距离
	 * @return 移动后点坐标(如果间距为0则返回原始坐标)
	 */
	public static DoublePoint stepToward(
		double sx, double sy, double dx, double dy, double distance)
	{
		DoublePoint newPoint = new DoublePoint(sx, sy);
		// The step is not limited by the gap, so moving from (0,0) toward (3,4) by 10 gives (6,8),
		// past the target. When start and target coincide, the vertical branch runs and the point
		// moves to sy - distance.
		if (distance == 0) {return newPoint;}

		double xOffset = dx - sx;
		double yOffset = dy - sy;

		if(xOffset == 0){// 目标在竖直方向
			newPoint.x = sx;
			newPoint.y = (sy < dy)? sy + distance : sy - distance; // 向上或者向下
		}
		else if(yOffset == 0){ // 目标在水平方向
			newPoint.y = sy;
			newPoint.x = (sx < dx)? sx + distance : sx - distance; // 向左或向右
		}
		else{
			double dAngle = Math.atan2(yOffset, xOffset);
			newPoint.x = sx + distance * Math.cos(dAngle);
			newPoint.y = sy + distance * Math.sin(dAngle);
		}
		return newPoint;
	}

	/**
	 * 写入Int数据到输出字节流
	 * @param num 数值
	 * @param dst 数据对象
	 * @param startIdx 起始位置
	 * @return 若错误则返回false
	 */
	public static boolean writeInt(int num, byte[] dst, int startIdx){
		if(dst == null || startIdx < 0 || startIdx + 4 > dst.length) return false;
		// Java 按照大端模式(高位先输出)
		dst[3 + startIdx] = (byte)(num & 0xFF);
		dst[2 + startIdx] = (byte)((num >> 8) & 0xFF);
		dst[1 + startIdx] = (byte)((num >> 16) & 0xFF);
		dst[0 + startIdx] = (byte)((num >> 24) & 0xFF);
		return true;
	}

}
