package common.ui;

/** Background 背景图的样式 */
public enum BackgroundType {
	/** 透明 */
	TRANSPARENT,
	/** 填充背景颜色 */
	FILL,
	/** 线性渐变色，从起点到偏移点 */
	GRADIENT,
	/** 线性渐变色，从上到下，只上部 1/4 才渐变色 */
	GRADIENT1,
	/** 线性渐变色，从上到下，上部 3/4 渐变色 */
	GRADIENT2,
	/** 沿起点镜像重复的线性渐变色  */
	MIRROR,
	/** 沿起点重复的线性渐变色 */
	REPEAT,
	/** 以指定点为圆心的圆形渐变色  */
	RADIAL,
	/** 以指定点为圆心的镜像重复圆环渐变色 */
	RADIAL_MIRROR,
	/** 以指定点为圆心的重复圆环渐变色 */
	RADIAL_REPEAT,
	/** 以指定点为中心的扫描渐变色 */
	SWEEP
}
