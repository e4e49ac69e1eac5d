package app.telrovel;

import app.car.PollingThread;

import android.util.Log;

import common.apkinfo.ActionItem;
import common.apkinfo.DataResult;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

public class TelroVelTask extends PollingThread
{
	protected long carId = 0;
	protected long lastMonitorTime = 0;
	protected long lastMarkTime = 0;
	protected long lastLinesTime = 0;
	protected long lastMeterTime = 0;
	protected long lastSheetTime = 0;
	protected long monitorInterval = 30*60*1000;//30 minutes
	protected long markInterval = 15000;
	protected long linesInterval = 10000;
	protected long meterInterval = 5000;
	protected long sheetInterval = 8000;
	protected String formName = "form_car_monitor";

	///////////////////////////////////////////////////////////////////////
	//public constructors
	public TelroVelTask(RequestSender connection, Object target, String formName, String name, int flags)
	{
		super(connection, target, formName, name, flags);
	}
	
	@Override
	protected void doWork()
	{
		try
		{
			boolean stop = false;
			boolean pageActive;
			float compare = -1.0F;
			//pointer angles received from the server
			float currentRPMPointerAngle = compare;
			float currentSpeedPointerAngle = compare;
			float currentFuelPointerAngle = compare;
			float currentCoolantPointerAngle = 69.0F;
			float currentCoolantTPointerAngle = compare;
			//pointer angles shown on the meters, moved towards the received ones in steps
			float shownFuelPointerAngle = -1.0F;
			float shownSpeedPointerAngle = 215.0F;
			float shownRPMPointerAngle = 210.0F;
			int netHandle = 0;

			//start my net
			String request, key;
			Result result;
			Result formResult;
			DataResult dataResult;
			String formID, formPageID;
			
			result = connection.send("RequestS0", 0, 0, null, 0, null);
			if (result != null && result.response != null)
			{
				netHandle = (Integer)result.response.getAt(0);
				if (netHandle == 0)
				{
					Log.e(this.getClass().getSimpleName(), String.format("net creation error"));
				}
			}
			while ((connection != null) && (!stop) && (netHandle != 0))
			{
				long carId;
				
				synchronized(stateLock)
				{
					stop = this.stopRequested || this.isPaused();
					carId = this.carId;
				}
				if (stop)
				{
					break;
				}
				//get top page and carId value
				formResult = connection.send("Form.GetTopFormId", 0, 0, null, 0, null);
				if (formResult == null || formResult.response == null)
				{
					formPageID = null;
					formID = null;
				}
				else
				{
					formID = (String)formResult.response.get("TopFormId");
					formPageID = (String)formResult.response.get("TopFormPageId");
				}
				if ((formID != null) && (formID.equalsIgnoreCase(formName)) && (formPageID != null))
				{
					pageActive = true;
					key = String.format("%s::TitleView::CarId", formName);
					long userId = 0;
					formResult = connection.send("Form.GetViewValue", 0, 0, key, 0, null);
					if (formResult != null && formResult.response != null)
					{
						userId = ValueParser.parseLong((String)formResult.response.get(key), 0);
					}
					if (carId == 0)
					{
						//query car list and populate car menu
						request = String.format("Target=\"WebService.Handle\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"module,target,params\";Version=\"%d\";%c%s%c%s%c%s%c", sessionId, flags, '\u0001', "Logistics", '\u0001', "Car.QueryCarCollecion", '\u0001', "", '\u0001');
						dataResult = this.sendRequest(connection, netHandle, request, '\u0001');
						if (dataResult != null && dataResult.isStringTable())
						{
							for(int i = 0; i < dataResult.response.fieldNames.length; i++)
							{
								String fieldName = dataResult.response.fieldNames[i];
								String value = dataResult.response.strings.get(i);
								if (fieldName.equalsIgnoreCase("Cars"))
								{
									String[] textItems = TextUtils.splitByString(value, ",");
									if (textItems != null)
									{
										StringBuilder textTemp = new StringBuilder(1024);
										String textName, textId;
										int commaIndex;
										long firstCarId = 0;
										for(String item : textItems)
										{
											commaIndex = item.indexOf('|');
											if (commaIndex <= 0)
											{
												continue;
											}

											if (textTemp.length() > 0)
											{
												textTemp.append(';');
											}
											textId = item.substring(0, commaIndex);
											textName = item.substring(commaIndex + 1);
											textTemp.append(String.format(",%s,%s", textName, textId));
											if (firstCarId == 0)
											{
												//remember the first car id
												firstCarId = ValueParser.parseLongValue(textId);
											}
										}
										NamedValue adapterNameValue = new NamedValue(String.format("%s#Items", key), textTemp.toString());
										//set car items
										formResult = connection.send("Form.SetViewValue", 0, 0, adapterNameValue, 0, target);
										if (userId == 0 && firstCarId != 0)
										{
											//no car selected yet, select the first one
											adapterNameValue = new NamedValue(String.format("%s#Value", key), String.valueOf(firstCarId));
											formResult = connection.send("Form.SetViewValue", 0, 0, adapterNameValue, 0, target);
											userId = firstCarId;
										}
									}
								}
							}
						}
						else
						{
							result = connection.send("RequestS2", netHandle, 0, null, 0, null);
						}
					}
					//selected car changed
					synchronized(stateLock)
					{
						if (userId != carId)
						{
							//reset query timers
							lastSheetTime = 0;
							lastMeterTime = 0;
							lastLinesTime = 0;
							lastMarkTime = 0;
							this.carId = userId;
						}
					}
					{
						long now = System.currentTimeMillis();
						if (now - lastMonitorTime >= monitorInterval)
						{
							request = String.format("Target=\"WebService.Handle\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"module,target,params\";Version=\"%d\";%c%s%c%s%c%s%c", sessionId, flags, '\u0001', "Logistics", '\u0001', "CarStatus.QueryMonitorUI", '\u0001', String.format("ResultViewId[!attr!]%s::MonitorView", formName), '\u0001');
							dataResult = this.sendRequest(connection, netHandle, request, '\u0001');
							if (dataResult != null && dataResult.isStringTable())
							{
								for(int i = 0; i < dataResult.response.fieldNames.length; i++)
								{
									key = dataResult.response.fieldNames[i];
									String value = dataResult.response.strings.get(i);
									if ((key != null) && (key.length() > 0) && (!key.equalsIgnoreCase("Values")) && (!key.equalsIgnoreCase("Target")))
									{
										NamedValue adapterNameValue = new NamedValue(key, value);
										formResult = connection.send("Form.SetViewValue", 0, 0, adapterNameValue, 0, target);
									}
								}
								//perform actions in dataResult.response.action
								if (dataResult.response.action != null && dataResult.response.action.length() > 0)
								{
									ActionItem[] actions = ActionItem.parseArray(dataResult.response.action);
									if (actions != null)
									{
										for(ActionItem action : actions)
										{
											formResult = connection.send("Action.Do", 0, 0, action, 0, target);
										}
									}
								}
							}
							else
							{
								result = connection.send("RequestS2", netHandle, 0, null, 0, null);
							}
							lastMonitorTime = System.currentTimeMillis();
						}
						//get car mark data(form data)
						if (formPageID.equalsIgnoreCase("MarkChart"))
						{
							if (now - lastMarkTime >= markInterval)
							{
								request = String.format("Target=\"WebService.Handle\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"module,target,params\";Version=\"%d\";%c%s%c%s%c%s%c", sessionId, flags, '\u0001', "Logistics", '\u0001', "CarStatus.QueryMark", '\u0001', String.format("ResultViewId[!attr!]%s::MonitorView[!item!]CarId[!attr!]%d", formName, userId), '\u0001');
								dataResult = this.sendRequest(connection, netHandle, request, '\u0001');
								if (dataResult != null && dataResult.isStringTable())
								{
									for(int i = 0; i < dataResult.response.fieldNames.length; i++)
									{
										key = dataResult.response.fieldNames[i];
										String value = dataResult.response.strings.get(i);
										if ((key != null) && (key.length() > 0) && (!key.equalsIgnoreCase("Values")) && (!key.equalsIgnoreCase("Target")))
										{
											NamedValue adapterNameValue = new NamedValue(key, value);
											formResult = connection.send("Form.SetViewValue", 0, 0, adapterNameValue, 0, target);
										}
									}
									//perform actions in dataResult.response.action
									if (dataResult.response.action != null && dataResult.response.action.length() > 0)
									{
										ActionItem[] actions = ActionItem.parseArray(dataResult.response.action);
										if (actions != null)
										{
											for(ActionItem action : actions)
											{
												formResult = connection.send("Action.Do", 0, 0, action, 0, target);
											}
										}
									}
								}
								else
								{
									result = connection.send("RequestS2", netHandle, 0, null, 0, null);
								}
								lastMarkTime = System.currentTimeMillis();
							}
						}
						else if (formPageID.equalsIgnoreCase("LinesChart"))
						{
							if (now - lastLinesTime >= linesInterval)
							{
								request = String.format("Target=\"WebService.Handle\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"module,target,params\";Version=\"%d\";%c%s%c%s%c%s%c", sessionId, flags, '\u0001', "Logistics", '\u0001', "CarStatus.QueryLines", '\u0001', String.format("ResultViewId[!attr!]%s::MonitorView[!item!]CarId[!attr!]%d", formName, userId), '\u0001');
								dataResult = this.sendRequest(connection, netHandle, request, '\u0001');
								if (dataResult != null && dataResult.isStringTable())
								{
									for(int i = 0; i < dataResult.response.fieldNames.length; i++)
									{
										key = dataResult.response.fieldNames[i];
										String value = dataResult.response.strings.get(i);
										if ((key != null) && (key.length() > 0) && (!key.equalsIgnoreCase("Values")) && (!key.equalsIgnoreCase("Target")))
										{
											NamedValue adapterNameValue = new NamedValue(key, value);
											formResult = connection.send("Form.SetViewValue", 0, 0, adapterNameValue, 0, target);
										}
									}
									//perform actions in dataResult.response.action
									if (dataResult.response.action != null && dataResult.response.action.length() > 0)
									{
										ActionItem[] actions = ActionItem.parseArray(dataResult.response.action);
										if (actions != null)
										{
											for(ActionItem action : actions)
											{
												formResult = connection.send("Action.Do", 0, 0, action, 0, target);
											}
										}
									}
								}
								else
								{
									result = connection.send("RequestS2", netHandle, 0, null, 0, null);
								}
								lastLinesTime = System.currentTimeMillis();
							}
						}
						else if (formPageID.equalsIgnoreCase("SpeedMeter") || formPageID.equalsIgnoreCase("FuelMeter"))
						{
							if (now - lastMeterTime >= meterInterval)
							{
								request = String.format("Target=\"WebService.Handle\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"module,target,params\";Version=\"%d\";%c%s%c%s%c%s%c", sessionId, flags, '\u0001', "Logistics", '\u0001', "CarStatus.QueryMeterValue", '\u0001', String.format("CarId[!attr!]%d", userId), '\u0001');
								dataResult = this.sendRequest(connection, netHandle, request, '\u0001');
								if (dataResult != null && dataResult.isStringTable())
								{
									//get meter value from items
									for(int i = 0; i < dataResult.response.fieldNames.length; i++)
									{
										key = dataResult.response.fieldNames[i];
										String value = dataResult.response.strings.get(i);
										if (key.equalsIgnoreCase("Values"))
										{
											NamedValue[] values = TextUtils.parseItems(value);
											if (values != null)
											{
												for(NamedValue namedValue : values)
												{
													if (namedValue.matchesKey("CoolantTPointer#Angle"))
													{
														currentCoolantTPointerAngle = ValueParser.parseFloat(namedValue.value, currentCoolantPointerAngle);
													}
													else if (namedValue.matchesKey("FuelLevelPointer#Angle"))
													{
														currentFuelPointerAngle = ValueParser.parseFloat(namedValue.value, currentFuelPointerAngle);
													}
													else if (namedValue.matchesKey("SpeedPointer#Angle"))
													{
														currentSpeedPointerAngle = ValueParser.parseFloat(namedValue.value, currentSpeedPointerAngle);
													}
													else if (namedValue.matchesKey("EngineRPMPointer#Angle"))
													{
														currentRPMPointerAngle = ValueParser.parseFloat(namedValue.value, currentRPMPointerAngle);
													}
												}
											}
										}
									}
								}
								else
								{
									result = connection.send("RequestS2", netHandle, 0, null, 0, null);
								}
								lastMeterTime = System.currentTimeMillis();
							}
						}
						else if (formPageID.equalsIgnoreCase("SheetChart"))
						{
							if (now - lastSheetTime >= sheetInterval)
							{
								request = String.format("Target=\"WebService.Handle\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"module,target,params\";Version=\"%d\";%c%s%c%s%c%s%c", sessionId, flags, '\u0001', "Logistics", '\u0001', "CarStatus.QuerySheet", '\u0001', String.format("ResultViewId[!attr!]%s::MonitorView[!item!]CarId[!attr!]%d", formName, userId), '\u0001');
								dataResult = this.sendRequest(connection, netHandle, request, '\u0001');
								if (dataResult != null && dataResult.isStringTable())
								{
									for(int i = 0; i < dataResult.response.fieldNames.length; i++)
									{
										key = dataResult.response.fieldNames[i];
										String value = dataResult.response.strings.get(i);
										if ((key != null) && (key.length() > 0) && (!key.equalsIgnoreCase("Values")) && (!key.equalsIgnoreCase("Target")))
										{
											NamedValue adapterNameValue = new NamedValue(key, value);
											formResult = connection.send("Form.SetViewValue", 0, 0, adapterNameValue, 0, target);
										}
									}
									//perform actions in dataResult.response.action
									if (dataResult.response.action != null && dataResult.response.action.length() > 0)
									{
										ActionItem[] actions = ActionItem.parseArray(dataResult.response.action);
										if (actions != null)
										{
											for(ActionItem action : actions)
											{
												formResult = connection.send("Action.Do", 0, 0, action, 0, target);
											}
										}
									}
								}
								else
								{
									result = connection.send("RequestS2", netHandle, 0, null, 0, null);
								}
								lastSheetTime = System.currentTimeMillis();
							}
						}
					}
				}
				else
				{
					pageActive = false;
				}
				//animate meter pointers until the next poll
				long now = System.currentTimeMillis();
				StringBuilder text = new StringBuilder(512);
				while (System.currentTimeMillis() - now < intervalMs)
				{
					synchronized(stateLock)
					{
						stop = this.stopRequested || this.isPaused();
					}
					if (stop)
					{
						break;
					}

					if (pageActive)
					{
						String viewName = String.format("%s::MonitorView", formName);

						//update ui
						float sleep;
						float value;

						text.setLength(0);
						float fDelta;
						float previousAngle;
					
						//coolantT
						if (currentCoolantTPointerAngle != -1)
						{
							fDelta = 10;
							previousAngle = currentCoolantPointerAngle;
							if (currentCoolantPointerAngle < 0)
							{
								currentCoolantPointerAngle = currentCoolantTPointerAngle;
							}
							else
							{
								value = (currentCoolantTPointerAngle - currentCoolantPointerAngle) / fDelta;
								if (Math.abs(value) > 0.02F)
								{
									currentCoolantPointerAngle += value;
								}
								else
								{
									currentCoolantPointerAngle = currentCoolantTPointerAngle;
								}
							}
							if (currentCoolantPointerAngle != previousAngle)
							{
								//set speed meter view values
								text.append(String.format("%s::SpeedMeter::%s#%s[!attr!]%.2f[!item!]", viewName, "CoolantTPointer", "Angle", currentCoolantPointerAngle));
							}
						}
						//fuel level
						if (currentFuelPointerAngle != -1)
						{
							fDelta = 10;
							previousAngle = shownFuelPointerAngle;
							if (shownFuelPointerAngle < 0)
							{
								shownFuelPointerAngle = currentFuelPointerAngle;
							}
							else
							{
								value = (currentFuelPointerAngle - shownFuelPointerAngle) / fDelta;
								if (Math.abs(value) > 0.02F)
								{
									shownFuelPointerAngle += value;
								}
								else
								{
									shownFuelPointerAngle = currentFuelPointerAngle;
								}
							}
							if (shownFuelPointerAngle != previousAngle)
							{
								//set fuel meter view values
								text.append(String.format("%s::FuelMeter::%s#%s[!attr!]%.2f[!item!]", viewName, "FuelLevelPointer", "Angle", shownFuelPointerAngle));
							}
						}
						//speed
						if (currentSpeedPointerAngle != -1)
						{
							fDelta = 10;
							previousAngle = shownSpeedPointerAngle;
							if (shownSpeedPointerAngle < 0)
							{
								shownSpeedPointerAngle = currentSpeedPointerAngle;
							}
							else
							{
								value = (currentSpeedPointerAngle - shownSpeedPointerAngle) / fDelta;
								if (Math.abs(value) > 0.02F)
								{
									shownSpeedPointerAngle += value;
								}
								else
								{
									shownSpeedPointerAngle = currentSpeedPointerAngle;
								}
							}
							if (shownSpeedPointerAngle != previousAngle)
							{
								//set speed meter view values
								text.append(String.format("%s::SpeedMeter::%s#%s[!attr!]%.2f[!item!]", viewName, "SpeedPointer", "Angle", shownSpeedPointerAngle));
							}
						}
						//rpm
						if (currentRPMPointerAngle != -1)
						{
							fDelta = 10;
							previousAngle = shownRPMPointerAngle;
							if (shownRPMPointerAngle < 0)
							{
								shownRPMPointerAngle = currentRPMPointerAngle;
							}
							else
							{
								value = (currentRPMPointerAngle - shownRPMPointerAngle) / fDelta;
								if (Math.abs(value) > 0.02F)
								{
									shownRPMPointerAngle += value;
								}
								else
								{
									shownRPMPointerAngle = currentRPMPointerAngle;
								}
							}
							if (shownRPMPointerAngle != previousAngle)
							{
								//set engine rpm meter view values
								text.append(String.format("%s::FuelMeter::%s#%s[!attr!]%.2f[!item!]", viewName, "EngineRPMPointer", "Angle", shownRPMPointerAngle));
							}
						}
						if (text.length() > 0)
						{
							ActionItem action = new ActionItem("", "Form.SetViewValues", "", text.toString());
							result = connection.send("Action.Do", 0, 0, action, 0, target);
							sleep = 50;
						}
						else
						{
							sleep = 500;
						}
						Thread.sleep((long)sleep);
					}
					else
					{
						//not in car monitor page
						float sleep = 1000;
						Thread.sleep((long)sleep);
					}
				}
			}
		
			//close net
			if (netHandle != 0)
			{
				result = connection.send("RequestS1", netHandle, 0, null, 0, null);
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}
	public void setCarId(long value)
	{
		synchronized(stateLock)
		{
			carId = value;
		}
	}
}
