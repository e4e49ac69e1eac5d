/*
 * Pairs each car-tracking command name with the HandlerFactory that serves it, and exposes every
 * pair as a public static NamedHandler. The names use two prefixes: TrackMonitor for the three
 * click commands and CarTrack for trace, focus and playback control.
 */
package app.carmap;

import common.apkinfo.NamedHandler;

public class CarTrackCommands {
	/**
	 * The field names do not always match their handlers' actions: singleClick uses
	 * SingleClickHandler, which steps to the previous nearby car.
	 */
	public static NamedHandler globalClick = new NamedHandler("TrackMonitor.GlobalClick", new GlobalClickHandler());
	public static NamedHandler localClick = new NamedHandler("TrackMonitor.LocalClick", new LocalClickHandler());
	public static NamedHandler singleClick = new NamedHandler("TrackMonitor.SingleClick", new SingleClickHandler());
	public static NamedHandler setFocusedCar = new NamedHandler("CarTrack.SetFocusedCar", new SetFocusedCarHandler());
	public static NamedHandler traceTagShow = new NamedHandler("CarTrack.TraceMonitorShowTag", new TraceTagHandler());
	public static NamedHandler traceCtrl = new NamedHandler("CarTrack.TraceMonitorCtrl", new TraceCtrlHandler());
	/**
	 * The trace and play Start/Stop pairs work on one shared worker each, so a second Start
	 * replaces the running worker instead of adding another.
	 */
	public static NamedHandler traceStart = new NamedHandler("CarTrack.TraceMonitor.Start", new TraceStartHandler());
	public static NamedHandler traceStop = new NamedHandler("CarTrack.TraceMonitor.Stop", new TraceStopHandler());
	public static NamedHandler playToggle = new NamedHandler("CarTrack.Play.Play", new PlayToggleHandler());
	public static NamedHandler playStart = new NamedHandler("CarTrack.Play.Start", new PlayStartHandler());
	public static NamedHandler playStop = new NamedHandler("CarTrack.Play.Stop", new PlayStopHandler());
	public static NamedHandler playSpeed = new NamedHandler("CarTrack.Play.SetSpeed", new PlaySpeedHandler());
}
