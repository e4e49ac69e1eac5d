package app.carmap;

import android.util.Log;

import app.car.CarPlayModule;
import app.car.PollingThread;

import common.apkinfo.DataResult;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.util.DoublePoint;
import common.util.GeoMath;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class TrackPlayer extends PollingThread
{
	protected long trackId=0;
	protected String filePath=null;
	protected String viewName=null;
	protected String buttonName=null;
	protected boolean playing=false;
	protected int minInterval=50, maxInterval=2000, interval=500, intervalStep=50;
	protected int scale=CarPlayModule.iconSize-1, currentScale=-1;
	protected boolean loaded=false;
	protected ArrayList points=new ArrayList(1000);//ArrayList<HistoryPoint>
	protected double startLon=0, startLat=0, endLon=0, endLat=0;
	protected double carLon=0, carLat=0;
	protected long startMillis=0, lastMillis=0;
	protected int segmentIndex=0;
	protected double heading=0;
	
	public TrackPlayer(RequestSender connection, Object target
			,String viewName, String viewPropertyName, int flags)
	{
		super(connection, target, viewName, viewPropertyName, flags);
		setIntervalMs(200);
	}
	/**
	 * 设置轨迹文件路径。
	 */
	public void setFilePath(String path)
	{
		synchronized(stateLock)
		{
			filePath=path;
		}
	}
	/**
	 * 从本地文件或服务器加载轨迹点。
	 */
	protected boolean loadPoints(long trackId, String path, ArrayList/*ArrayList<HistoryPoint>*/ list)
	{
		boolean ok=false;
		
		if((trackId==0&&(path==null||path.length()==0))||list==null)
		{
			return ok;
		}
		try
		{
			int connId=0;
			
			list.clear();
			while(true)
			{
				if(path!=null&&path.length()>0)
				{
					File file=new File(path);
					
					if(file.exists())
					{
						FileInputStream in=new FileInputStream(file);

						byte bytes[]=new byte[in.available()];
						
						in.read(bytes);
						in.close();
						
						String content=new String(bytes, "GBK");
						
						NamedValue nv[]=TextUtils.parseQuotedAttributes(content);
						
						if(nv!=null)
						{
							for(int i=0; i<nv.length; i++)
							{
								if(nv[i].matchesKey("Points"))
								{
									String s[]=TextUtils.splitByString(nv[i].value, ";");

									if(s!=null)
									{
										for(String v : s)
										{
											String s2[]=TextUtils.splitByString(v, ",");
											
											if(s2!=null&&s2.length>=5)
											{
												list.add(new HistoryPoint(s2[0], s2[3], s2[4]));
											}
										}
									}
								}
							}
							ok=list.size()>2;
						}
					}
				}
				if(ok)
				{
					break;
				}
				if(connId==0)
				{
					Result result=connection.send("RequestS0", 0, 0, null, 0, null);
					
					if(result!=null&&result.response!=null)
					{
						connId=(Integer)result.response.getAt(0);
						if(connId==0)
						{
							Log.e(this.getClass().getSimpleName(), String.format("net creation error"));
						}
					}
				}
				if(connId==0)
				{
					//未能建立连接时重试
					long waitMs;
					
					synchronized (stateLock)
					{
						if(stopRequested||isPaused())
						{
							break;
						}
						waitMs=this.intervalMs;
					}
					Thread.sleep(waitMs);
					continue;
				}
				String requestText=null;
				
				synchronized (stateLock)
				{
					requestText=String.format
					(
						"Target=\"Form.Postback::%s::%s\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"TrackId\";Version=\"%d\";%c%d%c"
						,this.requestName, this.requestGroup
						,sessionId, this.flags
						,'\u0001', trackId, '\u0001'
					);
				}
				DataResult dataResult=this.sendRequest
				(
					this.connection, connId
					, requestText
					, '\u0001'
				);
				if(dataResult==null||!dataResult.isStringTable())
				{
					break;
				}
				int i=0;
				
				for(String fieldName : dataResult.response.fieldNames)
				{
					String fieldValue=dataResult.response.strings.get(i);
					
					if(fieldName.equalsIgnoreCase("TrackPoints"))
					{
						String s[]=TextUtils.splitByString(fieldValue, ";");
						
						if(s!=null)
						{
							for(String v : s)
							{
								String s2[]=TextUtils.splitByString(v, ",");
								
								if(s2!=null&&s2.length>=3)
								{
									list.add(new HistoryPoint(s2[0], s2[1], s2[2]));
								}
							}
						}
					}
					++i;
				}
				ok=list.size()>=2;
				break;
			}
			if(connId!=0)
			{
				connection.send("RequestS1", connId, 0, null, 0, null);
				connId=0;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ok;
	}
	/**
	 * 更新地图视图控件，显示列表中的所有坐标点，去掉先前的托标图标。
	 */
	protected boolean updateMapView(ArrayList/*ArrayList<HistoryPoint>*/ list)
	{
		boolean ok=false;
		
		try
		{
			StringBuilder sb=new StringBuilder(32*1024)
			.append("<?xml version='1.0'?><params>");
			StringBuilder sb2=new StringBuilder(4*1024);
			StringBuilder sb3=new StringBuilder(1*1024);
			
			sb2.append("<drawing id='-1' type='' merge='remove'/>");
			sb3.append("<tag id='-1' type='' merge='remove'/>");
			sb2.append("<drawing id='1' type='line' mode='doubleDash' color='0x81FF00F0,0xD1000000' size='7,3' effect='10,10' level='1,2'>");
			
			int i=0, size=list.size();
			String mapPos="";
			
			for(; i<size; ++i)
			{
				HistoryPoint p=(HistoryPoint)list.get(i);
				
				if(i>0)
				{
					sb2.append(',');
				}
				else
				{
					mapPos=String.format("%f, %f", p.longitude, p.latitude);
				}
				sb2.append(String.format("%f, %f", p.longitude, p.latitude));
			}
			sb2.append("</drawing>\n");
			for(i=0; i<size; ++i)
			{
				HistoryPoint p=(HistoryPoint)list.get(i);
				boolean startPoint=(i==0||i==size-1);
				
				if(startPoint)
				{
					sb3.append
					(
						String.format
						(
							"<tag id='1' position='%f,%f' label='%s' font='%.1f' color='0xFF000000,0x80F0F0F0,0xF810FF10,0xA000FF00' level='1,2'><text>%s</text></tag>"
							, p.longitude, p.latitude, i==0?"起点":"终点"
							, UiStyle.textSizeFor(TextSize.MEDIUM)
							, String.format("经度: %.2f\n纬度: %.2f", p.longitude, p.latitude)
						)
					);
				}
			}
			if(mapPos!=null&&mapPos.length()>0)
			{
				sb.append(String.format("<map position='%s' angle='0' range='-1,-1,-1,-1' />", mapPos));
			}
			sb.append(String.format("<scale range='-1,-1' current='%d'/>", scale))
			.append(String.format("<tags>%s</tags>", sb3.toString()))
			.append(String.format("<drawings>%s</drawings>", sb2.toString()))
			.append("</params>");
			
			NamedValue nv=new NamedValue
			(
				String.format("%s::#action#view.update.params#map", this.viewName)
				,sb.toString()
			);
			connection.send("Form.SetViewValue", 0, 0, nv, 0, this.target);
			ok=true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ok;
	}

	@Override
	protected void doWork()
	{
		try
		{
			int returnCode;
			String strIcon=null;
			
			strIcon=isPlaying()?"res:icon_pause,STRETCH,0xE0,0,,,0,0":"res:icon_play,STRETCH,0xE0,0,,,0,0";
			if(connection!=null)
			{
				NamedValue nv=new NamedValue(getButtonName(), strIcon);
				
				connection.send("Form.SetViewValue", 0, 0, nv, 0, this.target);
			}
			returnCode=0;
			while(connection!=null&&returnCode==0)
			{
				long trackId;
				boolean playing, loaded;
				double carStep=0;
				
				synchronized (stateLock)
				{
					returnCode=stopRequested||isPaused()?1:0;
					trackId=this.trackId;
					playing=this.playing;
					loaded=this.loaded;
					carStep=(this.intervalMs*this.interval)*3600L/1000L*1e-5;
				}
				if(returnCode!=0)
				{
					break;
				}
				if(!loaded)
				{
					String path;
					
					synchronized (stateLock)
					{
						path=filePath;
					}
					ArrayList list=new ArrayList(1000);
					boolean ok=loadPoints(trackId, path, list);
					
					synchronized (stateLock)
					{
						this.points=list;
						this.loaded=ok;
						loaded=this.loaded;
						this.startMillis=0;
						this.segmentIndex=0;
						this.heading=0;
						if(this.loaded)
						{
							updateMapView(points);
							if(points.size()>1)
							{
								HistoryPoint p=(HistoryPoint)points.get(0);
								
								startLon=p.longitude;
								startLat=p.latitude;
								p=(HistoryPoint)points.get(points.size()-1);
								endLon=p.longitude;
								endLat=p.latitude;
								carLon=startLon;
								carLat=startLat;
							}
						}
					}
				}
				if(playing&&loaded)
				{
					synchronized (stateLock)
					{
						if(this.startMillis==0)
						{
							this.startMillis=this.lastMillis=System.currentTimeMillis();
						}
						int size=points.size();
						long passedMillis=System.currentTimeMillis()-this.startMillis
								,intervalMillis=(System.currentTimeMillis()-this.lastMillis);
						double step=passedMillis*carStep/1000.0*1e-5;

						lastMillis=System.currentTimeMillis();
						if(intervalMillis<100)
						{
							this.intervalMs=100;
						}
						else if(intervalMillis<300)
						{
							this.intervalMs=150;
						}
						else if(intervalMillis<600)
						{
							this.intervalMs=300;
						}
						else
						{
							this.intervalMs=500;
						}
						returnCode=stopRequested||isPaused()?1:0;
						boolean carOnEnd=false;
						
						if(returnCode==0)
						{
							double lon1=carLon, lat1=carLat, lon2=0, lat2=0;
							int currentSeg=segmentIndex+1;
							
							if(currentSeg<size)
							{
								HistoryPoint p=(HistoryPoint)points.get(currentSeg);
								
								lon2=p.longitude;
								lat2=p.latitude;
								while(true)
								{
									double distance=GeoMath.distance(lon1, lat1, lon2, lat2);
									
									if(!(step>=distance))
									{
										break;
									}
									currentSeg=segmentIndex+1;
									if(currentSeg>=size)
									{
										carOnEnd=true;
										break;
									}
									++segmentIndex;
									p=(HistoryPoint)points.get(segmentIndex);
									step-=distance;
									carLon=lon2;
									carLat=lat2;
									lon1=lon2;
									lat1=lat2;
									lon2=p.longitude;
									lat2=p.latitude;
								}
							}
							else
							{
								carOnEnd=true;
							}
							if(!carOnEnd)
							{
								DoublePoint dp=GeoMath.stepToward(lon1, lat1, lon2, lat2, step);
								
								carLon=dp.x;
								carLat=dp.y;
								if(lon2-lon1!=0||lat2-lat1!=0)
								{
									heading=GeoMath.bearing(new DoublePoint(lon1, lat1), new DoublePoint(lon2, lat2));
								}
							}
							else
							{
								//当车辆到达终点
								HistoryPoint p=(HistoryPoint)points.get(size-1);
								
								carLon=p.longitude;
								carLat=p.latitude;
							}
							StringBuilder sb=new StringBuilder(32*1024)
							,sb2=new StringBuilder(4*1024);
							float textSize=UiStyle.textSizeFor(TextSize.NORMAL);
							
							sb.append("<?xml version='1.0'?><params>");
							sb.append(String.format("<map position='%f,%f' angle='0' range='-1,-1,-1,-1' />", carLon, carLat));
							if(currentScale<0)
							{
								currentScale=CarPlayModule.pageCount;
								sb.append(String.format("<scale range='-1,-1' current='%d'/>", currentScale));
							}
							sb2.append("<drawing id='11' merge='remove'/>");
							sb2.append
							(
								String.format
								(
									"<drawing id='11' type='icon' icon='res:icon_car_128,BOX,0xFF,%d,%d,%.1f' level='1,2'>%f,%f</drawing>"
									,(int)(textSize*1.6F),(int)(textSize*1.6F), 90.0-heading+180
									,carLon, carLat
								)
							);
							sb.append
							(
									String.format("<drawings>%s</drawings>", sb2.toString())
							);
							sb.append("</params>");
							NamedValue nv=new NamedValue(String.format("%s::#action#view.update.params#map", this.viewName), sb.toString());
							this.connection.send("Form.SetViewValue", 0, 0, nv, 0, this.target);
						}
						if(carOnEnd)
						{
							this.playing=false;
							NamedValue nv=new NamedValue(buttonName, "res:icon_play,STRETCH,0xE0,0,,,0,0");
							this.connection.send("Form.SetViewValue", 0, 0, nv, 0, this.target);
						}
					}
				}
				long t=System.currentTimeMillis(), intervalMs=0;
				
				synchronized (stateLock)
				{
					intervalMs=this.intervalMs;
				}
				while(System.currentTimeMillis()-t<intervalMs)
				{
					synchronized (stateLock)
					{
						returnCode=stopRequested||isPaused()?1:0;
					}
					if(returnCode!=0)
					{
						break;
					}
					Thread.sleep(this.intervalMs/10);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * 设置轨迹ID。
	 */
	public void setTrackId(long id)
	{
		synchronized(stateLock)
		{
			this.trackId=id;
		}
	}
	/**
	 * 设置地图视图控件的名称。
	 */
	public void setViewName(String name)
	{
		synchronized(stateLock)
		{
			this.viewName=name;
		}
	}
	/**
	 * 设置播放/停止按钮控件的名称。
	 */
	public void setButtonName(String name)
	{
		synchronized(stateLock)
		{
			this.buttonName=name;
		}
	}
	/**
	 * 设置标志，使线程开始播放。
	 */
	public void play()
	{
		synchronized(stateLock)
		{
			playing=true;
			if(points.size()>0&&segmentIndex==points.size()-1)
			{
				startMillis=0;
				segmentIndex=0;
				heading=0;
				HistoryPoint p=(HistoryPoint)points.get(0);

				startLon=p.longitude;
				startLat=p.latitude;
				p=(HistoryPoint)points.get(points.size()-1);
				endLon=p.longitude;
				endLat=p.latitude;
				carLon=startLon;
				carLat=startLat;
			}
		}
	}
	/**
	 * 设置标志，使线程停止播放。
	 */
	public void pause()
	{
		synchronized(stateLock)
		{
			playing=false;
		}
	}
	/**
	 * 线程中的标志是否为开始播放。
	 */
	public boolean isPlaying()
	{
		synchronized(stateLock)
		{
			return this.playing;
		}
	}
	/**
	 * 返回播放/停止按钮控件的名字。
	 */
	public String getButtonName()
	{
		synchronized(stateLock)
		{
			return buttonName;
		}
	}
	/**
	 * 加快播放速度。
	 */
	public void zoomIn()
	{
		synchronized(stateLock)
		{
			this.interval+=this.intervalStep;
			if(this.interval>this.maxInterval)
			{
				this.interval=this.maxInterval;
			}
		}
	}
	/**
	 * 减小播放速度。
	 */
	public void zoomOut()
	{
		synchronized(stateLock)
		{
			this.interval-=this.intervalStep;
			if(this.interval<this.minInterval)
			{
				this.interval=this.minInterval;
			}
		}
	}
}
