/*
 * Static registry that binds each "MapUsersMonitor.*" command name to a handler object. Each
 * handler is created once, when the class initialises, and is shared by every later dispatch of
 * that name.
 */
package app.map.monitor;

import common.apkinfo.NamedHandler;

public class MapUsersCommands {
    /**
     * The eight click commands below each forward the click value to the running monitor, except
     * the map message command, which works through the request sender.
     */
    public static NamedHandler showMyLocationCommand
    = new NamedHandler("MapUsersMonitor.ShowMyLocationClick", new ShowMyLocationHandler());
    public static NamedHandler globalContactsCommand
    = new NamedHandler("MapUsersMonitor.GlobalContactsClick", new GlobalContactsHandler());
    public static NamedHandler localContactsCommand
    = new NamedHandler("MapUsersMonitor.LocalContactsClick", new LocalContactsHandler());
    public static NamedHandler singleContactCommand
    = new NamedHandler("MapUsersMonitor.SingleContactClick", new SingleContactHandler());
    public static NamedHandler globalChatUsersCommand
    = new NamedHandler("MapUsersMonitor.GlobalChatUsersClick", new GlobalChatUsersHandler());
    public static NamedHandler localChatUsersCommand
    = new NamedHandler("MapUsersMonitor.LocalChatUsersClick", new LocalChatUsersHandler());
    public static NamedHandler singleChatUserCommand
    = new NamedHandler("MapUsersMonitor.SingleChatUserClick", new SingleChatUserHandler());
    public static NamedHandler mapMsgCommand
    = new NamedHandler("MapUsersMonitor.MapMsgClick", new MapMsgHandler());

    /**
     * Start replaces any running monitor with a new one; Stop halts the current monitor and
     * unregisters it.
     */
    public static NamedHandler startCommand
    = new NamedHandler("MapUsersMonitor.Start", new StartHandler());
    public static NamedHandler stopCommand
    = new NamedHandler("MapUsersMonitor.Stop", new StopHandler());
}
