/*
 * Binds the two car status monitor command names to their start and stop handlers.
 */
package app.telrovel;

import common.apkinfo.NamedHandler;

public class CarStatusCommands {
    public static NamedHandler startCarStatusCommand
    = new NamedHandler("Car.CarStatus.Monitor.Start", new StartCarStatusHandler());
    public static NamedHandler stopCarStatusCommand
    = new NamedHandler("Car.CarStatus.Monitor.Stop", new StopCarStatusHandler());
}
