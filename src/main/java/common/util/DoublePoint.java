/*
 * Mutable pair of double coordinates with public fields that start at the origin.
 */
package common.util;

/**
 * 双精度浮点点坐标类.<br/>
 */
public class DoublePoint {
	public double x = 0;
	public double y = 0;

	/**
	 * 构造函数
	 */
	public DoublePoint() {}

	/**
	 * 构造函数
	 * @param xValue 坐标值
	 * @param yValue 坐标值
	 */
	public DoublePoint(double xValue, double yValue) {x = xValue; y = yValue;}
}
