/*
 * Renders map tiles in a polling thread and stores them as files in a shared cache directory.
 * setViewport records the view and sets dirty; isActive then takes a copy of the view under lock
 * and lists the visible cells. It queries the DataLoader for cells whose file is missing or old.
 * Each returned cell is turned into Drawing copies by parseCellData, drawn onto one shared bitmap,
 * and saved as a JPEG whose first 64 bytes are XOR-masked; loadBitmap reverses that mask when
 * reading. View fields, dirty, bitmap and drawings are guarded by lock, and tile file reads and
 * writes by bitmapLock.
 */
package map.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import cc.sync.AppClient;

import common.apkinfo.PollingThread;
import common.ui.IntOffset;
import common.ui.UiStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import map.service.CellData;
import map.service.Drawing;

public class TileRenderer extends PollingThread {
	
	/**更新瓦片*/
	protected DataLoader dataLoader = null;
	/**
	 * Holds the current scale index and gives the layer sizes and coordinate conversions that
	 * parseCellData uses.
	 */
	protected TileScaleGrid tileGrid = new TileScaleGrid();
	protected int scrollX = 0;
	protected int scrollY = 0;
	/**
	 * Set by setViewport and cleared when a render starts; set again when a render is abandoned so
	 * a later poll retries.
	 */
	protected boolean dirty = false; // 脏区标志
	
	/**视区信息*/
	protected int level = 0; // 显示等级
	/**
	 * Rounded down to a multiple of 16, e.g. 37 becomes 32; divided by 16 it becomes the scale
	 * part of the tile file name.
	 */
	protected int tileOrigin = 0; // 缩放索引，按16取整
	protected Point viewOrigin = new Point(); // 坐标原点
	protected IntOffset viewSize = new IntOffset(); // 视区大小
	
	/**视区图形*/
	protected Bitmap bitmap = null; // 视区图象
	protected Canvas canvas = null; // 图形绘制环境
	protected int clearColor = backgroundColor; // 背景填充色
	protected Paint basePaint = UiStyle.defaultPaint();
	protected Paint linePaint = UiStyle.defaultPaint(); // 线图形的画笔
	protected Paint dashPaint = UiStyle.defaultPaint(); // 虚线的画笔
	protected Paint fillPaint = UiStyle.fillPaint(0); // 填充图形的画笔
	
	/**背景图形*/
	public static int backgroundColor = 0xffe5e2cf;
	
	/**图形列表*/
	protected ArrayList drawings = new ArrayList(10000);
	
	/**缓存清理线程*/
	protected CacheCleaner cacheCleaner = null;
	
	/**位图读写锁*/
	protected Object bitmapLock = new Object();
	
	/**缓存目录*/
	protected static String cacheDir = "";
	
	/**设置缓存目录*/
	public static void setCacheDir(String cacheDir) {
		TileRenderer.cacheDir = cacheDir;
	}
	
	/**获得缓存目录*/
	public static String getCacheDir() {
		return cacheDir;
	}
	
	/**瓦片名字*/
	public static String tileName(int level, int x, int y, int scale) {
		// Example: level 1, x 12, y 345, scale 2 gives "p10012034502".
		return String.format("p%d%04d%04d%02d", level, x, y, scale);
	}
	
	/**瓦片长名字*/
	public static String tilePath(String cacheDir, int level, int x, int y, int scale) {
		// Example: the name above in directory d becomes "d/p10012034502.tmp".
		return String.format("%s/%s.tmp", cacheDir, tileName(level, x, y, scale));
	}
	
	/**装入位图*/
	public Bitmap loadBitmap(String path, boolean decrypted) {
		Bitmap bitmap = null;
		boolean error = false;
		
		synchronized (bitmapLock) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel, half of the ARGB_8888 used for the render
				// bitmap.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				
				if (decrypted == false) {
					bitmap = BitmapFactory.decodeFile(path, options);
				} else {
					FileInputStream inputStream = new FileInputStream(path);
					// available() is taken as the whole file length and read in one call.
					byte[] data = new byte[inputStream.available()];
					inputStream.read(data);
					inputStream.close();
					
					// 文件头64字节做了异或处理
					if (data.length > 64) {
						long value = 1492570930L;
						for (int i = 0; i < 64; ++i) {
							value = (value * 281L + 28411L) % 134456L;
							data[i] ^= (byte)(value % 256L);
						}
					}
					
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} catch (OutOfMemoryError error2) { // 内存不足
				int remain = AppClient.memoryCache.size();
				// Trims the shared memory cache to screenWidth*screenHeight*2, e.g. 720*1280*2 =
				// 1,843,200, before logging how much it freed.
				AppClient.memoryCache.trimTo(UiStyle.screenWidth * UiStyle.screenHeight * 2);
				error = true;
				Log.e("LoadBitmap", String.format("caches=%d(free %d), %s",
					AppClient.memoryCache.size(), remain - AppClient.memoryCache.size(), error2.toString()));
			} catch (Exception exception) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		
		// A null bitmap without a memory error means the data could not be decoded, so the file is
		// removed.
		if (bitmap == null && error == false) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
		
		return bitmap;
	}
	
	/**设置视区*/
	public void setViewport(int level, int tileOrigin, int viewOriginX, int viewOriginY,
			int viewSizeX, int viewSizeY) {
		// All view fields change together under lock so isActive never copies a half-updated view.
		synchronized (lock) {
			this.level = level;
			this.tileOrigin = tileOrigin / 16 * 16; // 小缩放等级取整
			this.viewOrigin.x = viewOriginX;
			this.viewOrigin.y = viewOriginY;
			this.viewSize.offsetX = viewSizeX;
			this.viewSize.offsetY = viewSizeY;
			
			tileGrid.setCurrentIndex(this.tileOrigin);
			dirty = true;
			// Sets the inherited wakeRequested flag along with dirty.
			wakeRequested = true; // 可能需要更新了
		}
	}
	
	/**设置数据装载器*/
	public void setDataLoader(DataLoader dataLoader) {
		synchronized (lock) {
			this.dataLoader = dataLoader;
		}
	}
	
	/**是否活跃*/
	@Override
	protected boolean isActive() {
		try {
			int currentLevel = 0;
			int minRank = 0;
			int viewOriginX = 0;
			int viewOriginY = 0;
			int viewSizeX = 0;
			int viewSizeY = 0;
			int tileOrigin = 0;
			int level = 0;
			boolean dirty = false;
			
			// 同步可视情况
			synchronized (lock) {
				viewOriginX = this.viewOrigin.x;
				viewOriginY = this.viewOrigin.y;
				viewSizeX = this.viewSize.offsetX;
				viewSizeY = this.viewSize.offsetY;
				level = this.level;
				tileOrigin = this.tileOrigin;
				// Renders only when dirty and all four view values are positive; otherwise the
				// field dirty stays set for a later poll.
				dirty = this.dirty && viewOriginX > 0 && viewOriginY > 0 && viewSizeX > 0 && viewSizeY > 0;
				
				if (dirty) {
					tileGrid.setCurrentIndex(tileOrigin);
					RouteSegment currentLevel2 = tileGrid.getCurrentLevel();
					// The segment's maxX and level act as bitmap width and height and as the clip
					// bounds in parseCellData.
					currentLevel = currentLevel2.maxX;
					minRank = currentLevel2.level;
				}
			}
			
			if (dirty) { // 需要重新绘制
				synchronized (lock) { // 正准备绘制，真的没必要更新了
					// Cleared before querying so a setViewport that arrives during the render sets
					// it again, which the check inside the drawing loop then sees.
					this.dirty = false;
				}
				
				// 选出没有在缓存目录的瓦片
				CellCoord[] cellCoords = new CellCoord[128];
				int count = TileScaleGrid.fillTiles(viewOriginX, viewOriginY, viewSizeX, viewSizeY, level, cellCoords);
				CellData[] cellDatas = new CellData[count];
				int j = 0;
				
				// 获得瓦片的状态信息
				for (int i = 0; i < count; ++i) {
					CellCoord cellCoord = cellCoords[i];
					// cellCoord.tileY goes in as x and cellCoord.zoom as y; CellData.Column and
					// Row use the same mapping, so the save path further down names the same file.
					String tilePath = tilePath(cacheDir, level, cellCoord.tileY, cellCoord.zoom, tileOrigin / 16);
					
					// 创建查询该瓦片的查询数据结构
					File tileFile = new File(tilePath);
					// The file age is compared with 24*3600 = 86,400, counted in the millisecond
					// values that currentTimeMillis and lastModified return.
					if (tileFile.exists() == false || System.currentTimeMillis() - tileFile.lastModified() >= 24 * 3600) {
						CellData cellData = new CellData();
						cellData.Clear();
						cellData.QueryType = 1;
						cellData.Level = level;
						cellData.Column = cellCoord.tileY;
						cellData.Row = cellCoord.zoom;
						cellData.UnitFlag = 0;
						cellData.POIMask = 0;
						
						// Level-dependent UnitFlag; for level 2, 0x1018 is added only when
						// tileOrigin differs from TileScaleGrid.lastIndex.
						switch (cellData.Level) {
							case 0:
								cellData.UnitFlag = 7288;
								break;
							case 1:
								cellData.UnitFlag = 6168;
								break;
							case 2:
								cellData.UnitFlag = 256;
								if (tileOrigin != TileScaleGrid.lastIndex) {
									cellData.UnitFlag |= 0x1018;
								}
								break;
						}
						cellDatas[j] = cellData;
						
						++j;
					}
				}
				
				// 请求数据服务
				if (dataLoader != null && j > 0) {
					int returned = 0, requested = 0;
					long startTime = System.currentTimeMillis();
					boolean changed = false;
					// Retries until all j cells are drawn or 15 seconds have passed since the
					// first query.
					for (; returned < j && System.currentTimeMillis() - startTime < 15000; ) {
						// 查询，一次性所有瓦片数据查询更新
						requested = dataLoader.queryCells(0, cellDatas, j, 0);
						
						// Nothing returned after 3 seconds: re-mark dirty and give up so a later
						// poll tries again.
						if (requested == 0 && System.currentTimeMillis() - startTime > 3000) {
							synchronized (lock) {
								this.dirty = true;
							}
							break;
						}
						
						// 准备画布
						boolean prepared;
						synchronized (lock) {
							// The bitmap must match currentLevel by minRank; if it can't be
							// allocated, the render is abandoned and dirty is set again.
							prepared = prepareBitmap(currentLevel, minRank);
							if (prepared == false) {
								this.dirty = true;
							}
						}
						
						if (prepared == false) {
							break;
						}
						
						// 更新位图
						for (int i = 0; i < j; ++i) {
							CellData cellData = cellDatas[i];
							
							// parseCellData marks the cell parsed, so later passes over the same
							// array do not draw it twice.
							if (cellData.IsDataGot() && cellData.IsDataParsed() == false) {
								// 准备坐标转换数据
								Point mapOrigin = TileScaleGrid.cellToPoint(level, cellData.Column, cellData.Row);
								
								// 处理和更新视图
								synchronized (lock) {
									if (this.dirty) {
										// Only a change of level or tileOrigin aborts the render;
										// a new origin or size at the same scale lets the render
										// finish.
										changed = level != this.level || tileOrigin != this.tileOrigin;
										if (changed) {
											Log.w(getClass().getSimpleName(), String.format("render : changed!"));
											wakeRequested = true; // 视图变化，马上需要更新
										}
									}
									if (changed == false) {
										drawings.clear();
										
										if (parseCellData(cellData, mapOrigin, currentLevel, minRank) == true) {
											//【记日志
											Log.w(getClass().getSimpleName(), String.format("render : (%d, %d, %d), %d", level, cellData.Column, cellData.Row, tileOrigin));
											
											//【画图
											++returned;
											// The one shared bitmap is cleared, drawn and saved
											// once per cell, so each file holds exactly one cell.
											canvas.drawColor(clearColor); // 清空
											int drawingCount = drawings.size();
											for (int k = 0; k < drawingCount; ++k) {
												Drawing drawing = (Drawing)drawings.get(k);
												drawDrawing(canvas, level, drawing, 0, 0, currentLevel, minRank);
											}
											
											//【存位图
											String tilePath = tilePath(cacheDir, level, cellData.Column, cellData.Row, tileOrigin / 16);
											synchronized (bitmapLock) {
												try {
													File file = new File(tilePath);
													// An empty file is created even when there is
													// nothing to draw, so the cell counts as cached;
													// loadBitmap deletes it later when it fails to
													// decode.
													file.createNewFile();
													
													if (drawingCount > 0) {
														FileOutputStream outputStream = new FileOutputStream(file);
														// Saved as JPEG at quality 96, then read back,
														// masked in its first 64 bytes and written again;
														// loadBitmap(path, true) reverses this.
														bitmap.compress(Bitmap.CompressFormat.JPEG, 96, outputStream);
														outputStream.flush();
														outputStream.close();
														
														File file2 = new File(tilePath);
														FileInputStream inputStream = new FileInputStream(file2);
														byte[] data = new byte[inputStream.available()];
														inputStream.read(data);
														inputStream.close();
														if (data.length > 64) {
															long value = 1492570930L;
															for (int i2 = 0; i2 < 64; ++i2) {
																value = (value * 281L + 28411L) % 134456L;
																data[i2] ^= (byte)(value % 256L);
															}
														}
														
														FileOutputStream outputStream2 = new FileOutputStream(file2);
														outputStream2.write(data);
														outputStream2.flush();
														outputStream2.close();
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									}
									if (changed) {
										break;
									}
								}
							}
						}
						
						// returned counts cells drawn in this call; when it is below the count
						// queryCells reported, the loop waits 10 ms and queries again.
						if (returned == requested || changed) {
							break;
						} else {
							Thread.sleep(10); // 让出时间片
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**准备画布，不使用时得回收！*/
	public boolean prepareBitmap(int screenW, int screenH) {
		boolean result = false;
		
		synchronized (lock) {
			// 测试
			if (bitmap != null) {
				boolean difference = bitmap.getWidth() != screenW || bitmap.getHeight() != screenH;
				result = difference == false;
				if (difference) { // 大小不合适
					releaseBitmap();
				}
			}
			
			// 分配
			if (bitmap == null && screenW > 0 && screenH > 0) {
				try {
					// ARGB_8888 takes 4 bytes per pixel; on failure the memory cache is trimmed to
					// w*h*2 and false is returned.
					bitmap = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888);
					if (bitmap != null) { // 成功得配置和合成类
						canvas = new Canvas(bitmap);
					} else { // 内存不足
						AppClient.memoryCache.trimTo(screenW * screenH * 2);
					}
					return bitmap != null;
				} catch (OutOfMemoryError error) { // 内存不足
					int remain = AppClient.memoryCache.size();
					AppClient.memoryCache.trimTo(screenW * screenH * 2);
					Log.e(getClass().getSimpleName(), String.format("caches=%d(free %d), %s", AppClient.memoryCache.size(), remain - AppClient.memoryCache.size(), error.toString()));
				}
			}
		}
		
		return result;
	}
	
	/**转换图形数据*/
	public boolean parseCellData(CellData cellData, Point cellOrigin, int currentLevel, int minRank) {
		boolean result = false;
		
		if (cellData == null) { // 没有瓦片数据
			result = false;
		} else if (cellData.Drawings != null) { // 保留视图范围内的图元
			Tile tile = tileGrid.getCurrentLayer();
			int tileIndex = tileGrid.getCurrentIndex();
			
			// 清除之前的组合列表
			drawings.clear();
			
			// 接收新的组合数据
			cellData.SetDataParsed(true);
			for (int d = 0; d < cellData.Drawings.length; ++d) {
				Drawing drawing = cellData.Drawings[d].Copy();
				boolean keep = false;
				
				if (drawing.PointsX != null && drawing.PointsY != null && drawing.PointsX.length == drawing.PointsY.length) {
					int count = drawing.PointsX.length;
					int outside = 0;
					
					for (int i = 0; i < count; ++i) {
						int px = drawing.PointsX[i];
						
						// An x of -1 marks a segment break and is left unconverted for drawDrawing
						// to recognise.
						if (px == -1) { // 分段标记
							continue;
						}
						
						int py = drawing.PointsY[i];
						
						px = tileGrid.xDeltaToUnits(px, cellOrigin.x); // 坐标转换
						py = tileGrid.yDeltaToUnits(py, cellOrigin.y);
						
						drawing.PointsX[i] = px;
						drawing.PointsY[i] = py;
						if (px < 0 || px >= currentLevel || py < 0 || py >= minRank) {
							++outside;
						}
					}
					
					// Dropped only when every counted point is outside the bounds; a copy with
					// null or unequal point arrays keeps keep false.
					keep = outside != count;
				}
				
				if (keep || tileIndex < 48) { // 添加到组合列表
					switch (drawing.UnitType) {
					case 1:
						drawing.TextSize = tile.smallTextSize;
						break;
					case 2:
						drawing.TextSize = tile.textSize;
						drawing.LineSize = tile.lineSize;
						break;
					case 8:
						drawing.LineSize = tile.thinLineSize;
						break;
					case 16:
						drawing.LineSize = tile.lineSize;
						break;
					case 32:
						drawing.LineSize = tile.wideLineSize;
						break;
					case 64:
						drawing.LineSize = tile.thickLineSize;
						break;
					case 128:
						drawing.TextSize = tile.textSize;
						break;
					case 256:
					case 512:
					case 1024:
					case 2048:
						drawing.LineSize = 3;
						break;
					case 4096:
						drawing.LineSize = tile.thickLineSize;
						if (drawing.LineSize > 12) {
							drawing.LineSize = 12;
						}
						// Others holds mode, on length, off length, phase and border size, as
						// drawDrawing reads them.
						drawing.Others = new int[] {0, 0, 0, 0, 0}; // mode, on, off, phase, size
						drawing.Others[0] = 2;
						// Example: LineSize 5 gives 28 for on and off; LineSize 7 gives 36, capped
						// to 32 below.
						drawing.Others[1] = drawing.Others[2] = drawing.LineSize * 4 + 8; // 线宽越宽，虚线分段越长
						if (drawing.Others[1] > 32) {
							drawing.Others[1] = drawing.Others[2] = 32;
						}
						drawing.Others[3] = 0;
						drawing.Others[4] = 1;
						break;
					default:
						drawing.LineSize = tile.thickLineSize;
						drawing.TextSize = tile.textSize;
						break;
					}
					
					drawings.add(drawing);
				}
			}
			result = true;
		} else { // 无图形元素
			cellData.SetDataParsed(true);
			result = true;
		}
		
		return result;
	}
	
	/**绘制几何元素*/
	private boolean drawDrawing(Canvas canvas, int level, Drawing drawing, int movedX, int movedY, int minX, int minY) {
		boolean result = true;
		int curX = 0, curY = 0; // 上一个点
		tileGrid.getCurrentIndex();
		
		switch (drawing.Type) {
		case Drawing.LINES: // 线段
			if (drawing.PointsX != null && drawing.PointsY != null) {
				boolean dashed = drawing.Others != null && drawing.Others.length >= 5;
				linePaint.setAntiAlias(true);
				
				// 只画一条路径
				{
					int count = drawing.PointsX.length, skipped = 0;
					Path path = new Path();
					boolean first = true;
					
					for (int i = 0; i < count; ++i) {
						int px = drawing.PointsX[i];
						int py = drawing.PointsY[i];
						
						if (px == -1) { // 分段标记
							// A segment with only one point gets a lineTo onto itself, or one
							// pixel off when dashed, so a dot is still drawn.
							if (skipped == 1) { // 只有一个点时补一小段
								if (dashed == true) {
									path.lineTo(movedX + curX + 1, movedY + curY + 1);
								} else {
									path.lineTo(movedX + curX, movedY + curY);
								}
							}
							
							first = true;
							skipped = 0;
							continue;
						}
						
						// Consecutive duplicate points are skipped. curX and curY hold the last
						// point taken in the current segment.
						if (first == false && px == curX && py == curY) {
							continue;
						}
						
						if (first) {
							path.moveTo(movedX + px, movedY + py);
							first = false;
						} else {
							path.lineTo(px + movedX, py + movedY);
						}
						curX = px;
						curY = py;
						++skipped;
					}
					
					if (dashed) {
						dashPaint.setColor(drawing.LineColor);
						dashPaint.setStrokeWidth(drawing.LineSize);
						// Dash and gap lengths come from Others[1] and Others[2], and the phase
						// from Others[3].
						DashPathEffect effect = new DashPathEffect(new float[] {drawing.Others[1], drawing.Others[2]}, drawing.Others[3]);
						dashPaint.setPathEffect(effect);
						
						switch (drawing.Others[0]) {
						case 0: // 虚线
							canvas.drawPath(path, dashPaint);
							break;
						case 1:
							linePaint.setStrokeWidth(drawing.LineSize);
							linePaint.setColor(drawing.FaceColor);
							canvas.drawPath(path, linePaint);
							canvas.drawPath(path, dashPaint);
							break;
						case 2:
							// Draws a wider solid stroke in FaceColor under the dashes, e.g.
							// LineSize 5 with Others[4] = 1 gives width 7, a 1-pixel border on
							// each side.
							linePaint.setStrokeWidth(drawing.LineSize + drawing.Others[4] * 2);
							linePaint.setColor(drawing.FaceColor);
							canvas.drawPath(path, linePaint);
							canvas.drawPath(path, dashPaint);
							break;
						default:
							break;
						}
					} else { // 普通线
						linePaint.setStrokeWidth(drawing.LineSize);
						linePaint.setColor(drawing.LineColor);
						canvas.drawPath(path, linePaint);
					}
				}
			}
			break;
		case Drawing.POLYGON: // 图形
			if (drawing.PointsX != null && drawing.PointsY != null) {
				int count = drawing.PointsX.length;
				Path path = new Path();
				
				if (level == 2) { // 只画轮廓，相距过远的点断开
					// Example: minX 480 gives 32; a point more than 32 from the previous one on
					// either axis is dropped and the next point starts a new subpath.
					int minDistance = minX / 15;
					int currentX = 0, currentY = 0;
					boolean started = false;
					
					for (int curIndex = 0; curIndex < count; ++curIndex) {
						int x = drawing.PointsX[curIndex];
						int y = drawing.PointsY[curIndex];
						
						boolean jumped = curIndex > 0 && Math.max(Math.abs(x - currentX), Math.abs(y - currentY)) > minDistance;
						if (jumped) { // 丢弃此点，串不起来了
							started = false;
						} else if (started == false) {
							path.moveTo(movedX + x, movedY + y);
							started = true;
						} else { // 连接上一个点
							path.lineTo(movedX + x, movedY + y);
						}
						
						currentX = x;
						currentY = y;
					}
					
					if (drawing.LineColor != 0) {
						// At level 2 the outline uses a fixed translucent grey of width 2;
						// LineColor only decides whether it is drawn.
						linePaint.setColor(0xa0a0a0a0);
						linePaint.setStrokeWidth(2);
						linePaint.setAntiAlias(true);
						canvas.drawPath(path, linePaint);
					}
				} else { // 普通模式
					for (int i = 0; i < count; ++i) {
						int px = drawing.PointsX[i];
						int py = drawing.PointsY[i];
						
						if (i == 0) {
							path.moveTo(px + movedX, py + movedY);
						} else {
							path.lineTo(px + movedX, py + movedY);
						}
					}
					
					// Closed so the fill covers the whole ring; the fill is drawn first and the
					// outline on top.
					path.close();
					
					if (drawing.FaceColor != 0) {
						fillPaint.setColor(drawing.FaceColor);
						fillPaint.setAntiAlias(false);
						canvas.drawPath(path, fillPaint);
					}
					
					if (drawing.LineColor != 0) {
						linePaint.setColor(drawing.LineColor);
						linePaint.setStrokeWidth(drawing.LineSize);
						linePaint.setAntiAlias(true);
						canvas.drawPath(path, linePaint);
					}
				}
			}
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**启动缓存线程*/
	public void startCacheCleaner() {
		// Starts the cleaner at most once; it stops only when the owner sets stopRequested under
		// lock.
		if (cacheCleaner == null) {
			cacheCleaner = new CacheCleaner(this);
			cacheCleaner.start();
		}
	}
	
	/**释放图片*/
	public void releaseBitmap() {
		synchronized (lock) {
			// 释放图形环境
			if (canvas != null) {
				// The canvas is detached before the bitmap is recycled so it no longer refers to
				// the recycled bitmap.
				canvas.setBitmap(null);
				canvas = null;
			}
			
			// 释放图片
			if (bitmap != null && bitmap.isRecycled() == false) {
				bitmap.recycle();
			}
			bitmap = null;
		}
		
		System.gc();
	}
}
