/*
 * Polls the app in a background loop and keeps its map views filled with the session user's
 * contacts, their user and car positions, chat groups and new-message previews. Each round of
 * doWork asks the connection for the session user, the app context, the temp directory and the top
 * form. It then calls updateUserView when the main or contact map form is on top, or
 * updateChatView when the chat map form is on top. Both rebuild location records with
 * loadUserLocations or loadContactLocations, derive a nearby subset with computeNearbyChats or
 * computeNearbyContacts, and send page strings built with buildIconGroup and buildMessageItem
 * through Form.SetViewValue. Apart from the first switchUserView call made by updateUserView, the
 * public switch, step and show methods are not called here; each moves an index through the shared
 * location lists under stateLock, re-centres the map and sets refreshPending so the loop's wait
 * ends early.
 */
package app.map.monitor;

import app.car.CarPlayModule;
import app.car.PollingThread;

import android.content.Context;
import android.util.Log;

import common.apkinfo.DataResult;
import common.apkinfo.DateTime;
import common.apkinfo.ErrorCode;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.ui.Emoji;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.util.Base64Codec;
import common.util.DoublePoint;
import common.util.GeoMath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Runs as a PollingThread whose doWork loop is the only caller of updateUserView and
 * updateChatView here. All state below is per instance except the four map centres, and the lists,
 * indexes, view modes and flags are changed under stateLock.
 */
public class MapUsersMonitor extends PollingThread {
    /**
     * Static, so the four centres are shared by every instance of this class. Each is the midpoint
     * of a bounding box: contactCenter comes from loadContactLocations, nearbyContactCenter from
     * computeNearbyContacts, userCenter from loadUserLocations and nearbyChatCenter from
     * computeNearbyChats. The switch methods treat a centre with a zero x or zero y as unset and
     * then leave the map position out of the params they send.
     */
    protected static DoublePoint contactCenter=new DoublePoint();
    protected static DoublePoint nearbyContactCenter=new DoublePoint();
    protected static DoublePoint userCenter=new DoublePoint();
    protected static DoublePoint nearbyChatCenter=new DoublePoint();

    /**
     * Set once doWork has sent the click-space action and the three map buttons to mainView; until
     * then the main form alone is enough to enter doWork's update branch.
     */
    protected boolean viewInitialized=false;
    /**
     * contactsPending and mapPending make updateUserView call switchUserView once for mainView and
     * once for the contact map view, the first time user locations exist while that view is shown.
     */
    protected boolean contactsPending=true;
    protected boolean mapPending=true;
    /**
     * Name under which main-form map values are sent; unlike the contact and chat views it is used
     * as the whole NamedValue name, with no action suffix appended.
     */
    protected String mainView="";
    /**
     * The map view ids join a form id and its MapView with '::', and action suffixes such as
     * '::#action#view.update.params' are appended to them; the plain form ids are what doWork
     * compares with the top form id.
     */
    protected String contactMapView="form_map_contact::MapView";
    protected String contactForm="form_map_contact";
    protected String chatMapView="form_map_chat::MapView";
    protected String chatForm="form_map_chat";

    /**
     * Chat records from Chat.GetChatFilesList. doWork reloads them every five minutes, and the
     * update methods load them on demand when the array is null or empty; both update methods read
     * them under stateLock.
     */
    protected RecordStore[] chatFiles=null;
    /**
     * Comma-separated new message ids. doWork stores each non-blank fetch in both fields, and each
     * branch consumes and clears only its own copy, so ids fetched while one form is on top are
     * still handed to the other form later unless a newer non-blank fetch replaces them.
     */
    protected String contactMsgIds=null;
    protected String chatMsgIds=null;

    /**
     * Lists for the chat map: contactLocations holds one record per chat member that has a first
     * point, in descending user id, and nearbyLocations holds the subset close to the record at
     * contactIndex.
     */
    protected ArrayList contactLocations=new ArrayList(100);
    protected ArrayList nearbyLocations=new ArrayList(100);
    /**
     * Selection indexes into contactLocations and nearbyLocations; -1 means nothing is selected
     * yet, and the methods that read them clamp them into range first.
     */
    protected int contactIndex=-1;
    protected int nearbyIndex=-1;
    protected int contactViewMode=0; // 0 - global view, 1 - nearby view, 2 - full view
    /**
     * Scale values start from CarPlayModule constants. contactScale and nearbyScale are replaced
     * by Map.GetBetterScale results, with the same constants acting as lower bounds;
     * nearbyFullScale is not reassigned in this class.
     */
    protected int contactScale=CarPlayModule.maxItems;
    protected int nearbyScale=CarPlayModule.iconSize;
    protected int nearbyFullScale=CarPlayModule.pageCount;
    /**
     * User id of the nearby record last selected; computeNearbyContacts uses it to keep the same
     * person selected after the nearby list is rebuilt.
     */
    protected long nearbyUserId=0;
    /**
     * Position string last sent to the chat map; updateChatView re-centres only when the position
     * it found first differs from it.
     */
    protected String lastChatPosition=null;

    /**
     * Lists for the main and contact maps: userLocations comes from loadUserLocations in
     * descending user id, and chatLocations is the subset close to userLocations[userIndex], built
     * by computeNearbyChats.
     */
    protected ArrayList userLocations=new ArrayList(100);
    protected ArrayList chatLocations=new ArrayList(100);
    protected int userIndex=-1;
    protected int chatIndex=-1;
    protected int viewMode=0; // 0-global view, 1- nearby view, 2 - full view
    /**
     * Zoom values for the scale element: contactZoom for the whole user set (at least 36 once the
     * server answers), chatZoom for the nearby subset (at least 24), and userZoom, fixed, for
     * stepChatView.
     */
    protected int contactZoom=35;
    protected int chatZoom=26;
    protected int userZoom=8;
    /**
     * Plays the role of nearbyUserId for chatLocations, so computeNearbyChats can find the same
     * user again after a rebuild.
     */
    protected long chatUserId=0;
    protected String lastUserPosition=null;

    /**
     * Written by doWork from the top form id; decides whether the switch methods address the given
     * form's view or mainView, and which view updateViewFlags updates.
     */
    protected boolean contactFormActive=false;
    /**
     * Time the view was first initialised; ten seconds later doWork raises intervalMs to 1500 and
     * zeroes this, so the change happens once.
     */
    protected long initTime=0;
    /**
     * Local copy of the server-side view flags; updateViewFlags toggles it, and updateUserView
     * refreshes it every three minutes.
     */
    protected int viewFlags=0;
    /**
     * Record whether the visibility button reflecting viewFlags was last sent to mainView or to
     * the contact map view; both are cleared when the flags change, so each view gets the button
     * again when it is next shown.
     */
    protected boolean mainViewSet=false;
    protected boolean contactViewSet=false;
    /**
     * Time of the last User.SyncUserFlags exchange; starting at 0 makes the first updateUserView
     * call sync at once.
     */
    protected long lastSyncTime=0;

    /**
     * Set by the switch methods to end doWork's current wait, so the next round redraws for the
     * new selection without waiting out the interval; the wait loop clears it.
     */
    protected boolean refreshPending=false;

    /**
     * Starts with a one-second wait between rounds; doWork lengthens it to 1500 ms ten seconds
     * after the view is initialised.
     */
    public MapUsersMonitor(RequestSender sender,Object target,String serverName,String sessionId,int port)
    {
        super(sender,target,serverName,sessionId,port);
        setIntervalMs(1000);
    }

    /**
     * Builds the entity string for a chat's avatar group inside layoutName: two framing rects
     * scaled from size, then a layout chosen by the member count (itemId first, then itemIds),
     * capped at nine. For two members only the first id that differs from userId gets a large
     * picture; for three to nine, cells are laid out and each gets that id's thumbnail or the
     * default icon. Returns an empty string when itemIds is null, and whatever was built so far if
     * formatting throws.
     */
    public static String buildIconGroup(long userId,long itemId,String itemIds,String layoutName,float size)
    {
        String ret="";

        if(itemIds==null)
            return ret;

        StringBuilder sb=new StringBuilder(1024*32);

        try
        {
            // Outer frame at 98% and inner frame at 92% of size; the inner rect IconGroupRc0
            // anchors every cell below. Example: size 3.1 gives 3.0 and 2.9 units after the %.1f
            // rounding.
            sb.append(String.format("type='Rect';id='IconGroupRcS%d';layout='CENTER_MIDDLE:%s';width='UNIT,%.1f';height='UNIT,%.1f';Colors='0xE0E0E0E0,0x90000000';sizes='1,4';[!entity!]",0,layoutName,size*0.98,size*0.98));
            sb.append(String.format("type='Rect';id='IconGroupRc%d';layout='CENTER_MIDDLE:IconGroupRcS%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,size*0.92,size*0.92));
            // The owner id is prepended, so for itemId 7 and itemIds '3,5' the list is 7,3,5 and
            // the count is three.
            String[] userIds=TextUtils.splitByString(String.format("%d,",itemId)+itemIds,",");
            // With no parsed ids a single default icon fills 60% of the inner frame.
            if(userIds==null || userIds.length<=0)
                sb.append(String.format("type='Picture';id='Icon';layout='CENTER_MIDDLE:IconGroupRc%d';width='PERCENT:IconGroupRc%d,60';height='PERCENT:IconGroupRc%d,60';picture='res:icon_user_icon,BOX,0xA0,0,,,0,0';[!entity!]",0,0,0));
            else
            {
                int iconCount=userIds.length;
                // A group with more than nine ids still shows only the first nine, the capacity of
                // the largest grid below.
                if(iconCount>9)
                    iconCount=9;
                if(iconCount==1)
                {
                }
                else if(iconCount==2)
                {
                    // Picks the first id that is not the viewing user: with itemId 7, itemIds '3'
                    // and userId 3 the picture is 7's, while for userId 7 it is 3's; if both ids
                    // equal userId, n stays -1 and nothing is drawn.
                    int n=-1;
                    for(int i=0;i<iconCount;i++)
                    {
                        if(userId!=ValueParser.parseLongValue(userIds[i]))
                        {
                            n=i;
                            break;
                        }
                    }
                    if(n>=0)
                    {
                        boolean hasThumb=hasThumb(userIds[n]);
                        sb.append(String.format("type='Picture';layout='CENTER_MIDDLE:IconGroupRc%d';width='PERCENT:IconGroupRc%d,95';height='PERCENT:IconGroupRc%d,95';picture='%s,BOX,0xF0,0,,,0,0,,';[!entity!]",0,0,0,(hasThumb?String.format("%s.thumb",userIds[n]):"res:icon_user_icon")));
                    }
                }
                else if(iconCount==3)
                {
                    // Three cells of size/2.1: one centred at the top and two side by side below
                    // it; at size 3.1 each is 1.5 units after rounding.
                    float iconSize=size/2.1f;
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='CENTER_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='LEFT_BOTTOM:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }
                else if(iconCount==4)
                {
                    // Two-by-two grid of size/2.2 cells; two cells span 2/2.2, about 0.91 of size,
                    // which fits inside the 0.92 inner frame.
                    float iconSize=size/2.2f;
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='BELOW_LEFT:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }
                else if(iconCount==5)
                {
                    // Five: a larger L0 cell of size/2.1 at the top left positions the smaller
                    // size/3.34 cells around it; the picture loop below fills the cells named
                    // Icon0_0 to Icon0_4.
                    float iconSize=size/3.34f;
                    float lIconSize=size/2.1f;
                    sb.append(String.format("type='Rect';id='Icon%d_L0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,lIconSize,lIconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='RIGHT_BOTTOM:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='BELOW_LEFT:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }
                else if(iconCount==6)
                {
                    float iconSize=size/3.34f;
                    float lIconSize=size/2.1f;
                    sb.append(String.format("type='Rect';id='Icon%d_L0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,lIconSize,lIconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='LEFT_BOTTOM:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_3';layout='BELOW_LEFT:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_5';layout='TO_RIGHT_TOP:Icon%d_4';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }
                else if(iconCount==7)
                {
                    // Seven: one cell centred at the top, then two rows of three starting from the
                    // left middle, all size/3.34.
                    float iconSize=size/3.34f;
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='CENTER_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='LEFT_MIDDLE:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_4';layout='BELOW_LEFT:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_5';layout='TO_RIGHT_TOP:Icon%d_4';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_6';layout='TO_RIGHT_TOP:Icon%d_5';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }
                else if(iconCount==8)
                {
                    // Eight: an L0 strip half the size wide and one cell high pushes two cells to
                    // the top right, and two rows of three follow.
                    float iconSize=size/3.34f;
                    sb.append(String.format("type='Rect';id='Icon%d_L0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,size/2.0f,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='RIGHT_TOP:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='LEFT_MIDDLE:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_5';layout='BELOW_LEFT:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_6';layout='TO_RIGHT_TOP:Icon%d_5';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_7';layout='TO_RIGHT_TOP:Icon%d_6';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }
                else if(iconCount==9)
                {
                    // Nine: a 3x3 grid of size/3.34 cells, so three cells span about 0.9 of size
                    // and sit inside the 0.92 inner frame; at size 3.1 each cell is 0.93 units
                    // before rounding.
                    float iconSize=size/3.34f;
                    sb.append(String.format("type='Rect';id='Icon%d_0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_3';layout='BELOW_LEFT:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_5';layout='TO_RIGHT_TOP:Icon%d_4';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_6';layout='BELOW_LEFT:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_7';layout='TO_RIGHT_TOP:Icon%d_6';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                    sb.append(String.format("type='Rect';id='Icon%d_8';layout='TO_RIGHT_TOP:Icon%d_7';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]",0,0,iconSize,iconSize));
                }

                // Counts three to nine share this picture loop, which relies on each case above
                // having created cells Icon0_0 to Icon0_(count-1); a thumbnail gets a different
                // box value from the default icon.
                if(iconCount>2)
                {
                    for(int i=0;i<iconCount;i++)
                    {
                        boolean hasThumb=hasThumb(userIds[i]);
                        sb.append(String.format("type='Picture';layout='CENTER_MIDDLE:Icon%d_%d';width='PERCENT:Icon%d_%d,95';height='PERCENT:Icon%d_%d,95';picture='%s,BOX,%d,0,,,0,0,,,';[!entity!]",0,i,0,i,0,i,
                                (hasThumb?String.format("%s.thumb",userIds[i]):"res:icon_user_icon"),
                                (hasThumb?0xF0:0xA0)));
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        ret=sb.toString();

        return ret;
    }

    /**
     * True when CarPlayModule.dataDir holds '<userId>.thumb', the same file name the picture
     * attributes refer to as '<id>.thumb'.
     */
    public static boolean hasThumb(String userId)
    {
        String fileName=String.format("%s/%s.thumb",CarPlayModule.dataDir,userId);
        File file=new File(fileName);
        return file.exists();
    }

    /**
     * Rebuilds userLocations for the main and contact maps. It asks for the session user's contact
     * ids, then requests the user and car location of each id, caching them as 'lat,lng' strings
     * in a per-contact record store under threadDir. Only records with a first point are kept, in
     * descending user id, and their bounding box sets userCenter and contactZoom. Returns the
     * first location string found in request order, the user location before the car location for
     * each id, or null when none was found.
     */
    protected String loadUserLocations(long userId,String threadDir,String packageName)
    {
        String ret=null;
        // Cleared up front, so a failed contact-id request leaves the list empty and the bounds
        // step is skipped.
        userLocations.clear();

        // read contact ids
        Result userResult=connection.send("User.GetUserContactsIds",0,0,null,0,target);
        if(userResult!=null && userResult.response!=null)
        {
            String usersIds=(String)userResult.response.get("ContactsIds");
            // When the request answers, the session user's id is put first, so their own position
            // is loaded even when they have no contacts.
            if(usersIds==null)
                usersIds=String.format("%d",userId);
            else
                usersIds=String.format("%d,%s",userId,usersIds);
            String[] userIds=TextUtils.splitByString(usersIds,",");
            if(userIds!=null)
            {
                // save contact locations
                for(String sUId:userIds)
                {
                    // Ids that parse to 0, including any that fail to parse since 0 is the
                    // default, are skipped.
                    long uId=ValueParser.parseLong(sUId,0);
                    if(uId==0)
                        continue;

                    String fileName=String.format("%s/contact_%d.dat",threadDir,uId);
                    // The store is per contact under threadDir; each key is removed before its
                    // request, so the store only holds values returned this round.
                    RecordStore uStore=new RecordStore(fileName,packageName);

                    MapUserRecord uRec=new MapUserRecord();
                    uRec.userId=uId;

                    // read user location
                    String userLocation=null;
                    uStore.remove("UserLocation");
                    // The contact id goes in the third argument of the request; a null result or
                    // response leaves the first point unset and the key removed.
                    Result userResult2=connection.send("User.GetUserLocation",0,uId,null,0,target);
                    if(userResult2!=null && userResult2.response!=null)
                    {
                        Object val=userResult2.response.get("utc");
                        if(val!=null)
                            uRec.firstPoint=(DateTime)val;
                        val=userResult2.response.get("Longitude");
                        if(val!=null)
                            uRec.firstLat=(Double)val;
                        val=userResult2.response.get("Latitude");
                        if(val!=null)
                            uRec.firstLng=(Double)val;

                        // hasFirstPoint decides whether the position counts; the first such string
                        // becomes the return value that updateUserView uses to re-centre the map.
                        if(uRec.hasFirstPoint())
                        {
                            userLocation=String.format("%f,%f",uRec.firstLat,uRec.firstLng);
                            if(ret==null)
                                ret=userLocation;
                            uStore.put("UserLocation",userLocation);
                        }
                    }

                    // read car location
                    uStore.remove("CarLocation");
                    // The car request fills the second point the same way and also carries the
                    // vehicle's category, name and TargetId.
                    userResult2=connection.send("User.GetCarLocation",0,uId,null,0,target);
                    if(userResult2!=null && userResult2.response!=null)
                    {
                        Object val=userResult2.response.get("utc");
                        if(val!=null)
                            uRec.secondPoint=(DateTime)val;
                        val=userResult2.response.get("Longitude");
                        if(val!=null)
                            uRec.secondLat=(Double)val;
                        val=userResult2.response.get("Latitude");
                        if(val!=null)
                            uRec.secondLng=(Double)val;
                        // TargetId is kept as chatId; the car icon's click later passes it as
                        // CarId to form_car_detail.
                        val=userResult2.response.get("TargetId");
                        if(val!=null)
                            uRec.chatId=(Long)val;
                        // Category becomes title, which selects the car icon when the location
                        // pages are built.
                        uRec.title=(String)userResult2.response.get("Category");
                        uRec.detail=(String)userResult2.response.get("Name");

                        if(uRec.hasSecondPoint())
                        {
                            String carLocation=String.format("%f,%f",uRec.secondLat,uRec.secondLng);
                            if(ret==null)
                                ret=carLocation;
                            uStore.put("CarLocation",carLocation);
                        }
                    }

                    // The second operand requires a first point, so together they admit only
                    // records with one; a contact that has only a car location is not added, and
                    // its car is not drawn on this map.
                    if((uRec.hasFirstPoint() || uRec.hasSecondPoint()) &&
                        uRec.hasFirstPoint())
                    {
                        boolean userInserted=false;
                        // Insertion keeps descending user id: scanning from the end, the record
                        // goes right after the last entry with a larger id, or at the front if
                        // none is larger. Example: inserting 3 and then 7 into [5] gives [5,3] and
                        // then [7,5,3].
                        for(int i=userLocations.size()-1;i>=0;i--)
                        {
                            if(uId>=((MapUserRecord)userLocations.get(i)).userId)
                                continue;
                            userLocations.add(i+1,uRec);
                            userInserted=true;
                            break;
                        }
                        if(!userInserted)
                            userLocations.add(0,uRec);
                    }
                }
            }
        }

        // compute contact boundaries
        int count=userLocations.size();
        if(count>0)
        {
            DoublePoint corner1=new DoublePoint();
            DoublePoint corner2=new DoublePoint();
            // Bounding box over first points; the else-if is enough because both corners start at
            // the first record, so a value can never be below the minimum and above the maximum at
            // once.
            for(int i=0;i<count;i++)
            {
                MapUserRecord uRec=(MapUserRecord) userLocations.get(i);

                if(i==0)
                {
                    corner1.x=uRec.firstLat;
                    corner1.y=uRec.firstLng;
                    corner2.x=uRec.firstLat;
                    corner2.y=uRec.firstLng;
                }
                else
                {
                    if(uRec.firstLat<corner1.x)
                        corner1.x=uRec.firstLat;
                    else if(uRec.firstLat>corner2.x)
                        corner2.x=uRec.firstLat;
                    if(uRec.firstLng<corner1.y)
                        corner1.y=uRec.firstLng;
                    else if(uRec.firstLng>corner2.y)
                        corner2.y=uRec.firstLng;
                }
            }

            // Midpoint of the box. Example: first points at 10.0 and 10.02 give a centre x of
            // 10.01.
            userCenter.x=(corner1.x+corner2.x)/2;
            userCenter.y=(corner1.y+corner2.y)/2;

            // Degree spans are multiplied by 100000 and truncated, and the larger one gets a 20%
            // margin. Example: spans of 0.02 and 0.01 give 2000 and 1000, so 2400 is sent to
            // Map.GetBetterScale.
            int lat=(int)Math.abs((corner2.x-corner1.x)*100000);
            int lng=(int)Math.abs((corner2.y-corner1.y)*100000);
            float km=(float)Math.max(lat,lng)*1.2f;
            Result scaleResult=connection.send("Map.GetBetterScale",(int)km,0,null,0,target);
            if(scaleResult!=null && scaleResult.response!=null)
            {
                // A returned scale below 36 is raised to 36; with no answer contactZoom keeps its
                // previous value.
                contactZoom=(int)scaleResult.response.get("Scale");
                if(contactZoom<36)
                    contactZoom=36;
            }
        }

        return ret;
    }

    /**
     * Turns one stored message record into a 'Message' entity string for a map page, placed by
     * userLayout. Text messages have emoji tags replaced by icon markup; media messages are
     * described from the 'info' field, get a thumbnail and a size, and, when the media file exists
     * locally, a base64-encoded click action. The colour depends on the sender and on whether the
     * content is ready. Returns an empty string for deleted messages, and whatever was built if an
     * exception occurs.
     */
    protected String buildMessageItem(RecordStore cFile,String chatTitle,long userId,
                                      String userLayout,boolean isUnread)
    {
        StringBuilder sb=new StringBuilder(1024*32);
        try
        {
            int flags=ValueParser.parseInt(cFile.getValue("flags"),0);
            String message=cFile.getValue("text");
            long chatId=ValueParser.parseLong(cFile.getValue("chatId"),0);
            long msgSender=ValueParser.parseLong(cFile.getValue("sender"),0);
            long msgContent=ValueParser.parseLong(cFile.getValue("content"),0);
            boolean fromMe=msgSender==userId;

            // Bit 0 of flags marks a deleted message, which produces no entity; callers still
            // store the empty result but skip it because they test its length.
            boolean isDeleted=((flags&1)!=0);
            if(isDeleted)
                return "";

            String contentInfo=cFile.getValue("info");

            // Text wins over content: a message with both is drawn as text only.
            boolean hasText=message!=null && message.length()>0;
            boolean hasContent=msgContent!=0 && contentInfo!=null;

            // Sizes derive from the NORMAL text size: for textHeight 20 they are width 50,
            // iconSize 24 and height 40, before the branches below adjust them.
            float textHeight=UiStyle.textSizeFor(TextSize.NORMAL);
            int width=(int)(textHeight*2.5f);
            int iconSize=(int)(textHeight*1.2f);
            int height=(int)(textHeight*2.0f);
            String action=null;
            // false when the message content file is missing
            boolean contentReady=true;

            String boxWidth="PERCENT,35";
            if(hasText)
            {
                String alt="";
                int altCount=0;
                // Each emoji's tag, label and alias are counted separately. A zero-length one is
                // skipped, because indexOf would return the same index for it and the loop would
                // not advance.
                for(int i=0;i< Emoji.emojis.length;i++)
                {
                    Emoji emoji= Emoji.emojis[i];
                    int count=0;

                    boolean hasTag=false;
                    boolean hasLabel=false;
                    boolean hasAlias=false;
                    if(emoji.tag.length()>0)
                    {
                        int n=0;
                        // The scan restarts just after each match, so count ends as the number of
                        // non-overlapping occurrences.
                        while(n>=0)
                        {
                            n=message.indexOf(emoji.tag,n);
                            if(n>=0)
                            {
                                n+=emoji.tag.length();
                                hasTag=true;
                                count++;
                            }
                        }
                    }
                    if(emoji.label.length()>0)
                    {
                        int n=0;
                        while(n>=0)
                        {
                            n=message.indexOf(emoji.label,n);
                            if(n>=0)
                            {
                                n+=emoji.label.length();
                                hasLabel=true;
                                count++;
                            }
                        }
                    }
                    if(emoji.alias.length()>0)
                    {
                        int n=0;
                        while(n>=0)
                        {
                            n=message.indexOf(emoji.alias,n);
                            if(n>=0)
                            {
                                n+=emoji.alias.length();
                                hasAlias=true;
                                count++;
                            }
                        }
                    }

                    if(count>0)
                    {
                        // Matches are first replaced with an index placeholder and only turned
                        // into icon markup in the second loop, so later emojis are matched against
                        // placeholders rather than against resource names already inserted.
                        String emojiIx=String.format("{!emoji %d!}",i);
                        if(hasTag && emoji.tag.length()>0)
                        {
                            message=message.replace(emoji.tag,emojiIx);
                            alt=alt.replace(emoji.tag,"");
                        }
                        if(hasLabel && emoji.label.length()>0)
                        {
                            message=message.replace(emoji.label,emojiIx);
                            alt=alt.replace(emoji.label,"");
                        }
                        if(hasAlias && emoji.alias.length()>0)
                        {
                            message=message.replace(emoji.alias,emojiIx);
                            alt=alt.replace(emoji.alias,"");
                        }
                        altCount+=count;
                    }
                }
                // Second pass: each placeholder becomes a style icon naming that emoji's resource.
                for(int i=0;i< Emoji.emojis.length;i++)
                {
                    Emoji emoji= Emoji.emojis[i];
                    message=message.replace(String.format("{!emoji %d!}",i),String.format("{!style icon:res:%s; !}",emoji.resourceName));
                }
                // A single quote would end the text='...' attribute, so quotes are turned into
                // backticks.
                message=message.replace('\'','`');
                // Messages containing emojis get a taller box, 2.3 times the text size instead of
                // 2.0.
                if(altCount>0)
                {
                    boxWidth="PERCENT,35";
                    height=(int)(textHeight*2.3f);
                }
            }
            else if(hasContent)
            {
                // A media message starts with empty text and 2.5 times the text height; hasFile
                // tells whether '<content>.res' is in dataDir, which gates the click action and
                // the ready colours.
                height=(int)(textHeight*2.5f);
                String fileName=String.format("%s/%d.res",CarPlayModule.dataDir,msgContent);
                File resFile=new File(fileName);
                boolean hasFile=resFile.exists();

                message="";
                // parse content info
                String resType=null;
                int duration=0;
                int thumbWidth=1;
                int thumbHeight=1;
                String thumbData=null;
                // The info field is ';'-separated 'name:value' entries split at the first colon,
                // with names compared without case. Example: 'type:VOICE;time:12' sets resType to
                // VOICE and duration to 12. Entries with no colon, or with one at the start, are
                // ignored.
                String[] infoNames=TextUtils.splitByString(contentInfo,";");
                if(infoNames!=null)
                {
                    for(String infoName:infoNames)
                    {
                        String name=null;
                        String value=null;

                        int ix=infoName.indexOf(":");
                        if(ix>0)
                        {
                            name=infoName.substring(0,ix);
                            value=infoName.substring(ix+1);

                            if(name.equalsIgnoreCase("type"))
                            {
                                resType=value;
                            }
                            else if(name.equalsIgnoreCase("time"))
                            {
                                duration=ValueParser.parseInt(value,0);
                            }
                            else if(name.equalsIgnoreCase("thumbWidth"))
                            {
                                thumbWidth=ValueParser.parseInt(value,0);
                            }
                            else if(name.equalsIgnoreCase("thumbHeight"))
                            {
                                thumbHeight=ValueParser.parseInt(value,0);
                            }
                            else if(name.equalsIgnoreCase("thumbData"))
                            {
                                try
                                {
                                    thumbData=value;
                                    // The thumbnail is decoded from base64 and written once to
                                    // '<content>.thumb', and an existing file is kept; a failure
                                    // here is only logged and the remaining entries are still
                                    // parsed.
                                    String thumbFileName=String.format("%s/%d.thumb",CarPlayModule.dataDir,msgContent);
                                    File thumbFile=new File(thumbFileName);
                                    if(!thumbFile.exists())
                                    {
                                        byte[] bytes=Base64Codec.decodeBytes(value,"gb2312");
                                        if(bytes!=null)
                                        {
                                            FileOutputStream fos=new FileOutputStream(thumbFileName);
                                            fos.write(bytes);
                                            fos.flush();
                                            fos.close();
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if(resType!=null)
                {
                    // Voice: four text sizes wide, with the icon and the seconds swapping sides
                    // depending on whether the session user sent it. Example: textHeight 20 gives
                    // a box of 80, or 128 when unread, since two icon widths are added.
                    if(resType.equalsIgnoreCase("VOICE"))
                    {
                        width=(int)(textHeight*4.0f);
                        if(fromMe)
                            message=String.format("%d\" {!style icon:res:icon_sound; !}",duration);
                        else
                            message=String.format("{!style icon:res:icon_sound; !} %d\"",duration);
                        boxWidth=String.format("%d",(isUnread?width+iconSize*2:width));
                        if(hasFile)
                        {
                            action=String.format("[!action!][!action!]Voice.Play[!action!]%d[!action!][!action!][!action!]",
                                    msgContent);
                        }
                    }
                    else if(resType.equalsIgnoreCase("PICTURE")||resType.equalsIgnoreCase("VIDEO"))
                    {
                        boolean isPicture=resType.equalsIgnoreCase("PICTURE");
                        boolean isVideo=resType.equalsIgnoreCase("VIDEO");
                        boxWidth="PERCENT,20";
                        // With thumbnail data and nonzero sizes, the longer side is fitted to
                        // width and the other kept in ratio; a zero size would make the ratio
                        // infinite or undefined, so that case keeps the 20% box and the sizes as
                        // parsed.
                        if(thumbData!=null && thumbData.length()!=0)
                        {
                            if(thumbWidth!=0 && thumbHeight!=0)
                            {
                                // Example with width 50: a 300x200 thumbnail gives ratio 1.5 and
                                // becomes 50x33, while 200x300 gives ratio 0.667 and becomes
                                // 33x50.
                                float koef=(float)thumbWidth/(float)thumbHeight;
                                if(thumbWidth<thumbHeight)
                                {
                                    thumbWidth=(int)(koef*width);
                                    thumbHeight=width;
                                }
                                else
                                {
                                    thumbHeight=(int)(width/koef);
                                    thumbWidth=width;
                                }

                                // The box adds three MIN text sizes of margin to the fitted
                                // thumbnail width, plus two icon widths when unread.
                                width=thumbWidth+(int)(UiStyle.textSizeFor(TextSize.MIN)*3.0f);
                                boxWidth=String.format("%d",(isUnread?width+iconSize*2:width));
                            }
                            message=String.format("{!style icon:%d.thumb,0xE0,%d,%d; !}",msgContent,thumbWidth,thumbHeight);
                        }
                        else
                        {
                            // Without thumbnail data a generic image or video icon stands in for
                            // the picture.
                            if(isPicture)
                                message=String.format("{!style icon:res:icon_image; !}");
                            else if(isVideo)
                                message=String.format("{!style icon:res:icon_video_128; !}");
                        }
                        // Picture and video clicks open a viewer action with the content id, but
                        // only once the file is present.
                        if(hasFile)
                        {
                            if(isPicture)
                            {
                                action=String.format("[!action!][!action!]Picture.View[!action!]%d[!action!][!action!][!action!]",
                                        msgContent);
                            }
                            else if(isVideo)
                            {
                                action=String.format("[!action!][!action!]Video.ExView[!action!]%d[!action!][!action!][!action!]",
                                        msgContent);
                            }
                        }
                    }
                    else if(resType.equalsIgnoreCase("TRACK"))
                    {
                        // Track: a picture as wide as width with a 4:3 height, in a box two MEDIUM
                        // text sizes wider; unread adds one icon width. Example: width 50 gives a
                        // 50x37 picture.
                        float trackSize=1.0f*width;
                        int trackWidth=(int)(UiStyle.textSizeFor(TextSize.MEDIUM)*2.0f+trackSize);
                        boxWidth=String.format("%d",(isUnread?trackWidth+iconSize:trackWidth));
                        message=String.format("{!style icon:res:icon_track_map,0xE0,%d,%d; !}",(int)trackSize,(int)(trackSize*0.75f));
                        if(hasFile)
                        {
                            action=String.format("[!action!][!action!]Track.View[!action!]%d[!action!][!action!][!action!]",
                                    msgContent);
                        }
                    }
                }
                // Requires info to have split into entries, so an info that yields no entries
                // keeps the ready colours even when the file is absent.
                if(infoNames!=null && !hasFile)
                    contentReady=false;
            }

            // build data
            int color=(fromMe?(contentReady?0xD0FFFFFF:0xA0C0C0C0):(contentReady?0xD080F0E0:0xA040A090));

            // Unread previews start with the sender's avatar from '<sender>.thumb' when present,
            // else the default icon.
            if(isUnread)
            {
                String sIcon=null;
                String avatarFileName=String.format("%s/%d.thumb",CarPlayModule.dataDir,msgSender);
                File avatarFile=new File(avatarFileName);
                if(!avatarFile.exists())
                    sIcon=String.format("{!style icon:res:icon_user_icon; !} ");
                else
                    sIcon=String.format("{!style icon:%d.thumb,0xA0,%d,%d; !} ",msgSender,iconSize,iconSize);
                message=sIcon+message;
            }

            // The message entity: layout and box width from above, height in pixels and a colour
            // picked by sender and readiness; the message text is inserted unescaped, which is why
            // single quotes were replaced earlier.
            sb.append(String.format("type='Message';id='Msg';layout='%s';width='%s';height='%d';" +
                            "Sizes='1,MEDIUM:30,MEDIUM';"+
                            "Lengths='MEDIUM,MEDIUM:50,MEDIUM:80';" +
                            "focusdir='%s';" +
                            "Colors='0x%X,0xA0000000,0xD0101010,0x80909090';" +
                            "shadow='0x20000000,4,4';" +
                            "textmargin='Min:80,Min:80,Min:80,Min:80,Min:50,Min:200';" +
                            "text='%s';",
                    userLayout,
                    boxWidth,
                    height,
                    "ToRight",
                    color,
                    message
                    ));
            // A read preview with an action carries it base64-encoded as an extra 'action' item
            // for MapMsgClick; in this branch isUnread is false, so mode is 'message'. Otherwise a
            // click still opens the message form when chatId is nonzero. String.valueOf turns a
            // null title into the text 'null'.
            if(!isUnread && action!=null && action.length()>0)
            {
                String sAction=Base64Codec.encode(action,"gb2312");
                sb.append(String.format("OnClicked='[!action!][!action!]MapUsersMonitor.MapMsgClick[!action!]form_message[!action!]SuperId[!attr!]%d[!item!]ChatTitle[!attr!]%s[!item!]SenderId[!attr!]%d[!item!]mode[!attr!]%s[!item!]action[!attr!]%s[!action!][!action!]';",
                        chatId,String.valueOf(chatTitle).replace('\'','`'),msgSender,(isUnread?"notify":"message"),sAction));
            }
            else if(chatId!=0)
            {
                sb.append(String.format("OnClicked='[!action!][!action!]MapUsersMonitor.MapMsgClick[!action!]form_message[!action!]SuperId[!attr!]%d[!item!]ChatTitle[!attr!]%s[!item!]SenderId[!attr!]%d[!item!]mode[!attr!]%s[!action!][!action!]';",
                        chatId,String.valueOf(chatTitle).replace('\'','`'),msgSender,(isUnread?"notify":"message")));
            }
            sb.append("[!entity!]");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Rebuilds contactLocations for the chat map from the given member records, each carrying an
     * 'id'. For each member it requests the user and car locations, writes 'UserLocation' and
     * 'CarLocation' into the record and saves it, then keeps members with a first point in
     * descending user id. The bounding box of those points sets contactCenter and contactScale.
     * Returns the first location string found in the given order, or null.
     */
    protected String loadContactLocations(ArrayList contactIds)
    {
        String ret=null;
        contactLocations.clear();

        for(Object cFileObj:contactIds)
        {
            RecordStore cFile=(RecordStore)cFileObj;
            long uId=ValueParser.parseLong(cFile.getValue("id"),0);

            // read user location
            String userLocation=null;
            String carLocation=null;

            // Old positions are removed before the requests, so the saved record holds only what
            // this round returned.
            cFile.remove("UserLocation");
            cFile.remove("CarLocation");

            MapUserRecord uRec=new MapUserRecord();
            uRec.userId=uId;

            // Same user-location request as in loadUserLocations, but the result is written into
            // the caller's member record instead of a separate store.
            Result userResult=connection.send("User.GetUserLocation",0,uId,null,0,target);
            if(userResult!=null && userResult.response!=null)
            {
                Object val=userResult.response.get("utc");
                if(val!=null)
                    uRec.firstPoint=(DateTime)val;
                val=userResult.response.get("Longitude");
                if(val!=null)
                    uRec.firstLat=(Double)val;
                val=userResult.response.get("Latitude");
                if(val!=null)
                    uRec.firstLng=(Double)val;

                if(uRec.hasFirstPoint())
                {
                    userLocation=String.format("%f,%f",uRec.firstLat,uRec.firstLng);
                    if(ret==null)
                        ret=userLocation;
                    cFile.put("UserLocation",userLocation);
                }
            }

            // The car request also supplies the TargetId and category that updateChatView needs
            // for the car icon.
            userResult=connection.send("User.GetCarLocation",0,uId,null,0,target);
            if(userResult!=null && userResult.response!=null)
            {
                Object val=userResult.response.get("utc");
                if(val!=null)
                    uRec.secondPoint=(DateTime)val;
                val=userResult.response.get("Longitude");
                if(val!=null)
                    uRec.secondLat=(Double)val;
                val=userResult.response.get("Latitude");
                if(val!=null)
                    uRec.secondLng=(Double)val;
                val=userResult.response.get("TargetId");
                if(val!=null)
                    uRec.chatId=(Long)val;
                uRec.title=(String)userResult.response.get("Category");
                uRec.detail=(String)userResult.response.get("Name");

                if(uRec.hasSecondPoint())
                {
                    carLocation=String.format("%f,%f",uRec.secondLat,uRec.secondLng);
                    if(ret==null)
                        ret=carLocation;

                    // show the user at the car when both are close together
                    if(!uRec.hasFirstPoint() ||
                        Math.max(Math.abs(uRec.secondLat-uRec.firstLat),Math.abs(uRec.secondLng-uRec.firstLng))<0.005)
                    {
                        // Example: a user at 10.0000,20.0000 and a car at 10.0030,20.0010 differ
                        // by at most 0.003 degrees, under 0.005, so the user is drawn at the car;
                        // a 0.01 gap keeps them apart. A member with only a car position also
                        // takes the car point as its first point.
                        uRec.firstPoint=uRec.secondPoint;
                        uRec.firstLat=uRec.secondLat;
                        uRec.firstLng=uRec.secondLng;
                        cFile.put("UserLocation",carLocation);
                    }

                    cFile.put("CarLocation",carLocation);
                }
            }
            // Saved even when both requests fail; the record then holds neither key.
            cFile.save();

            // Same descending-id insertion as in loadUserLocations.
            if(uRec.hasFirstPoint())
            {
                boolean userInserted=false;
                for(int i=contactLocations.size()-1;i>=0;i--)
                {
                    if(uId>=((MapUserRecord)contactLocations.get(i)).userId)
                        continue;
                    contactLocations.add(i+1,uRec);
                    userInserted=true;
                    break;
                }
                if(!userInserted)
                    contactLocations.add(0,uRec);
            }
        }

        // compute contact boundaries
        int count=contactLocations.size();
        if(count>0)
        {
            DoublePoint corner1=new DoublePoint();
            DoublePoint corner2=new DoublePoint();
            for(int i=0;i<count;i++)
            {
                MapUserRecord uRec=(MapUserRecord)contactLocations.get(i);

                if(i==0)
                {
                    corner1.x=uRec.firstLat;
                    corner1.y=uRec.firstLng;
                    corner2.x=uRec.firstLat;
                    corner2.y=uRec.firstLng;
                }
                else
                {
                    if(uRec.firstLat<corner1.x)
                        corner1.x=uRec.firstLat;
                    else if(uRec.firstLat>corner2.x)
                        corner2.x=uRec.firstLat;
                    if(uRec.firstLng<corner1.y)
                        corner1.y=uRec.firstLng;
                    else if(uRec.firstLng>corner2.y)
                        corner2.y=uRec.firstLng;
                }
            }

            contactCenter.x=(corner1.x+corner2.x)/2;
            contactCenter.y=(corner1.y+corner2.y)/2;

            // Same 20% margin as loadUserLocations, but the result goes to contactScale and is
            // floored at CarPlayModule.maxItems.
            int lat=(int)Math.abs((corner2.x-corner1.x)*100000);
            int lng=(int)Math.abs((corner2.y-corner1.y)*100000);
            float km=(float)Math.max(lat,lng)*1.2f;
            Result scaleResult=connection.send("Map.GetBetterScale",(int)km,0,null,0,target);
            if(scaleResult!=null && scaleResult.response!=null)
            {
                contactScale=(int)scaleResult.response.get("Scale");
                if(contactScale<CarPlayModule.maxItems)
                    contactScale=CarPlayModule.maxItems;
            }
        }

        return ret;
    }

    /**
     * Toggles the server-side view flag and redraws the map's visibility button. The new value is
     * 1 when the current flags are 0, else 0; it is sent as a User.SetViewFlags postback over a
     * net opened with RequestS0 and closed with RequestS1, and viewFlags changes only on an OK
     * status. The button is sent in any case, to the contact map view when the contact form is
     * active, else to mainView, and mainViewSet and contactViewSet record which one received it.
     */
    public void updateViewFlags(String mapPage)
    {
        try
        {
            int fPostback=0;
            boolean cView=false;
            // Flags and the active form are copied under stateLock, so the network calls below run
            // without holding it.
            synchronized(stateLock)
            {
                fPostback=viewFlags;
                cView=contactFormActive;
            }
            // Example: viewFlags 0 gives 1, and any nonzero value, such as 2, gives 0.
            int newFlags=(fPostback==0?1:0);

            int net=0;
            // break postback leaves only this try block: when net creation fails the postback is
            // skipped, but closing the net and the button update below still run.
            postback:
            try
            {
                // create user net
                boolean ret=false;
                // With no connection nothing is sent and viewFlags is left as it was.
                if(connection!=null)
                {
                    Result netResult=connection.send("RequestS0",0,0,null,0,null);
                    if(netResult!=null && netResult.response!=null)
                    {
                        net=(int)netResult.response.getAt(0);
                        if(net==0)
                        {
                            Log.e(getClass().getSimpleName(),String.format("net creation error"));
                            break postback;
                        }
                    }

                    // create postback request
                    String mmUsersRequest=String.format("Target=\"Form.Postback::MMU::User.SetViewFlags\";" +
                                    "SessionId64=\"%d\";" +
                                    "DataFormat=\"StringTable\";"+
                                    "FieldNames=\"ViewFlags\";"+
                                    "Version=\"%d\";%c%d%c",
                            sessionId,
                            flags,
                            (char)1,
                            newFlags,
                            (char)1
                    );

                    // The request is a header of key="value"; pairs followed by values separated
                    // by char 1; here the single field ViewFlags carries newFlags. Success
                    // requires a response with status ErrorCode.OK.
                    DataResult dataResult=sendRequest(connection,net,mmUsersRequest,(char)1);
                    ret=dataResult!=null &&
                            dataResult.response!=null &&
                            dataResult.response.status== ErrorCode.OK;

                    // update view
                    if(ret)
                    {
                        synchronized(stateLock)
                        {
                            viewFlags=newFlags;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // The net is closed whenever one was opened, even if the postback threw.
            if(net!=0)
                connection.send("RequestS1",net,0,null,0,null);

            // set visibility button
            String mapText=String.format("<?xml version='1.0'?><params><buttons>" +
                            "<button id='2000' pic='res:icon_map_location,STRETCH,%d,0,,,0,0' layout='left'>[!action!][!action!]MapUsersMonitor.ShowMyLocationClick[!action!]%s[!action!][!action!][!action!]</button>"+
                            "</buttons></params>",
                    (newFlags!=0?240:80),
                    mapPage
            );

            NamedValue nvView;
            if(cView)
            {
                // Marks the contact view as holding the current button and mainView as stale, so
                // updateUserView sends the button to mainView when the main form is next shown.
                nvView=new NamedValue(String.format("%s::#action#view.update.params",contactMapView),mapText);
                synchronized(stateLock)
                {
                    contactViewSet=true;
                    mainViewSet=false;
                }
            }
            else
            {
                // Mirror case: mainView now holds the button and the contact view is marked stale.
                nvView=new NamedValue(mainView,""+mapText);
                synchronized(stateLock)
                {
                    mainViewSet=true;
                    contactViewSet=false;
                }
            }
            // The button's first picture value is 240 when the new flags are nonzero, else 80,
            // whether or not the postback succeeded.
            connection.send("Form.SetViewValue",0,0,nvView,0,target);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the chat map for one chat: members' positions and car icons on the location pages,
     * and one content page per member with their latest new-message preview. With myContactId 0 it
     * only sends empty pages and a removal params block and returns true. Otherwise, under
     * stateLock, it loads the members' records from threadDir, puts the owner first, attaches
     * previews from myContacts, sorts members by last message time, reloads locations and the
     * nearby subset, sends both page sets and re-centres on change. It returns false on every
     * other path, including a full redraw.
     */
    protected boolean updateChatView(long chatId,long myContactId,
                                     ArrayList myContacts,String[] newMessageIds,
                                     String packageName,String threadDir)
    {
        try
        {
            if(myContactId==0)
            {
                // The params block is sent after the two empty 'KEYWORDS' pages have replaced the
                // location and content pages.
                String mapText=String.format("<?xml version='1.0'?><params><tags><tag id='-1' merge='remove' /></tags><drawings><drawing id='-1' merge='remove' /></drawings></params>");
                NamedValue nvView=new NamedValue(String.format("%s::#action#view.set.page#typed",chatMapView),
                        "type='KEYWORDS';"+
                                "PageType='Location';"+
                                "PageId='Contact';"+
                                "[!entity!]"
                );
                connection.send("Form.SetViewValue",0,0,nvView,0,target);
                nvView=new NamedValue(String.format("%s::#action#view.set.page",chatMapView),
                        "type='KEYWORDS';"+
                                "PageType='Content';"+
                                "PageId='Contact';"+
                                "[!entity!]"
                );
                connection.send("Form.SetViewValue",0,0,nvView,0,target);
                nvView=new NamedValue(String.format("%s::#action#view.update.params",chatMapView),mapText);
                connection.send("Form.SetViewValue",0,0,nvView,0,target);

                return true;
            }

            synchronized(stateLock)
            {
                // myContactId is known nonzero here; a null threadDir skips the redraw and returns
                // false.
                if(myContactId!=0 && threadDir!=null)
                {
                    StringBuilder location=new StringBuilder(1024*8);
                    StringBuilder content=new StringBuilder(1024*4);

                    // load chat files
                    if(chatFiles==null || chatFiles.length==0)
                        loadChatFiles();
                    // loadChatFiles takes stateLock again, which Java allows because monitors are
                    // reentrant; if the list is still empty, nothing is sent and false is
                    // returned.
                    if(chatFiles!=null && chatFiles.length!=0)
                    {
                        ArrayList chatContacts=new ArrayList(50);

                        // find selected chat
                        RecordStore cFile=null;
                        // Finds the chat whose 'id' equals chatId and loads one record per listed
                        // user from '<threadDir>/user_<chatId>_<userId>.dat', setting its 'id' so
                        // loadContactLocations can read it.
                        for(RecordStore lFile:chatFiles)
                        {
                            long lChatId=ValueParser.parseLong(lFile.getValue("id"),0);
                            if(chatId!=lChatId)
                                continue;

                            cFile=lFile;
                            String chatUsersId=lFile.getValue("users");
                            String[] userIds=TextUtils.splitByString(chatUsersId,",");
                            if(userIds!=null)
                            {
                                for(String chatUserId:userIds)
                                {
                                    String contactName=String.format("%s/user_%d_%s.dat",threadDir,chatId,chatUserId);
                                    RecordStore uFile=new RecordStore(contactName,packageName);
                                    uFile.load();
                                    uFile.put("id",chatUserId);
                                    chatContacts.add(uFile);
                                }
                            }
                            break;
                        }
                        // A chat missing from the list, or one with no parsable 'users', ends the
                        // redraw with false.
                        if(cFile==null || chatContacts.size()==0)
                            return false;
                        // The owner gets a record of the same kind and is inserted at the front of
                        // the member list.
                        long groupOwnerId=ValueParser.parseLong(cFile.getValue("owner"),0);
                        String groupOwnerName=String.format("%s/user_%d_%d.dat",threadDir,chatId,groupOwnerId);
                        RecordStore ownerFile=new RecordStore(groupOwnerName,packageName);
                        ownerFile.load();
                        ownerFile.put("id",""+groupOwnerId);
                        chatContacts.add(0,ownerFile);

                        // The chat title travels into each preview's click action.
                        String chatTitle=cFile.getValue("title");

                        // find chat messages
                        if(newMessageIds!=null)
                        {
                            // find my new message
                            for(Object uFileObj:chatContacts)
                            {
                                RecordStore uFile=(RecordStore)uFileObj;
                                long senderId=ValueParser.parseLong(uFile.getValue("id"),0);

                                boolean hasNewMessages=false;
                                // Each pass over newMessageIds takes at most one matching message
                                // from myContacts for this member and removes it, so the caller's
                                // list shrinks and each message is used once; with several matches
                                // the preview and time kept are those of the last one taken, in
                                // myContacts order. The index i only sets how many passes are
                                // made.
                                for(int i=0;i<newMessageIds.length;i++)
                                {
                                    for(int k=0;k<myContacts.size();k++)
                                    {
                                        RecordStore cFile2=(RecordStore)myContacts.get(k);
                                        long sender2Id=ValueParser.parseLong(cFile2.getValue("sender"),0);
                                        long chatId2=ValueParser.parseLong(cFile2.getValue("chatId"),0);
                                        if(chatId!=chatId2 ||
                                                senderId!=sender2Id)
                                            continue;

                                        // Read-style preview (isUnread false) placed to the left
                                        // of the member's IconRc; the message's 'sent' time
                                        // becomes MapMsg.Time, which drives the sort below.
                                        String chartsPage=buildMessageItem(cFile2,chatTitle,myContactId,"TO_LEFT_TOP:IconRc",false);
                                        uFile.put("MapMsg.ChartsPage",chartsPage);
                                        DateTime msgSent=DateTime.fromString(cFile2.getValue("sent"));
                                        if(msgSent!=null)
                                            uFile.put("MapMsg.Time",msgSent.formatDateTime());

                                        myContacts.remove(k);
                                        k--;
                                        hasNewMessages=true;
                                        break;
                                    }
                                }

                                // Only records that received a preview are saved.
                                if(hasNewMessages)
                                    uFile.save();
                            }
                        }

                        // sort contacts
                        int count=chatContacts.size();
                        ArrayList sortedContacts=new ArrayList(count);
                        // Insertion sort, newest MapMsg.Time first: scanning from the end, a
                        // record goes right after the last entry that is newer, and records whose
                        // time does not parse go to the end. Example: times 5, 3 and 7 in that
                        // order come out as 7, 5, 3.
                        for(int i=0;i<count;i++)
                        {
                            RecordStore cFile2=(RecordStore)chatContacts.get(i);

                            DateTime contactTime=DateTime.fromString(cFile2.getValue("MapMsg.Time"));
                            boolean inserted=false;
                            for(int k=sortedContacts.size()-1;k>=0;k--)
                            {
                                RecordStore cFile3=(RecordStore)sortedContacts.get(k);
                                DateTime contactTime2=DateTime.fromString(cFile3.getValue("MapMsg.Time"));
                                if(contactTime!=null && (
                                        contactTime2==null || contactTime.toMillis()>=contactTime2.toMillis()))
                                    continue;
                                sortedContacts.add(k+1,cFile2);
                                inserted=true;
                                break;
                            }
                            if(!inserted)
                                sortedContacts.add(0,cFile2);
                        }

                        // read chat user locations
                        String locationUserId=loadContactLocations(sortedContacts);

                        // update nearby contacts
                        computeNearbyContacts();

                        // update view
                        boolean changePosition=(locationUserId!=null && !locationUserId.equalsIgnoreCase(lastChatPosition));

                        // add other user locations
                        for(Object uRecObj:sortedContacts)
                        {
                            // Because loadContactLocations walked sortedContacts, the position
                            // used for re-centring belongs to the first member, in newest-message
                            // order, that has any location. Each member below adds up to three
                            // location pages and one content page.
                            RecordStore uRec=(RecordStore)uRecObj;

                            long uId=ValueParser.parseLong(uRec.getValue("id"),0);
                            String uLocation=uRec.getValue("UserLocation");
                            String cLocation=uRec.getValue("CarLocation");

                            // The avatar thumbnail is looked up by user id in dataDir, as hasThumb
                            // does.
                            String thumbFileName=String.format("%s/%d.thumb",CarPlayModule.dataDir,uId);
                            File thumbFile=new File(thumbFileName);
                            boolean hasThumb=thumbFile.exists();

                            String chartsPage=uRec.getValue("MapMsg.ChartsPage");

                            // set user icon
                            if(cLocation!=null)
                            {
                                // The car page needs this member's MapUserRecord from
                                // contactLocations for its category and TargetId; the click opens
                                // form_car_detail with that TargetId as CarId.
                                for(Object mapUserObj:contactLocations)
                                {
                                    MapUserRecord mapUsers=(MapUserRecord)mapUserObj;
                                    if(mapUsers==null || mapUsers.userId!=uId)
                                        continue;

                                    String carIcon="res:icon_car";
                                    if(mapUsers.title!=null)
                                    {
                                        if(mapUsers.title.equalsIgnoreCase(""))
                                            carIcon="res:icon_truck";
                                        else if(mapUsers.title.equalsIgnoreCase(""))
                                            carIcon="res:icon_moto";
                                    }
                                    String sUserItem=String.format("type='KEYWORDS';"+
                                            "PageType='Location';"+
                                            "PageId='ChatUser';"+
                                            "Value='%s';"+
                                            "[!entity!]",
                                            cLocation
                                    );
                                    sUserItem+=String.format("type='Picture';" +
                                                    "id='IconRc';" +
                                                    "layout='LEFT_TOP';" +
                                                    "width='UNIT,2.5';" +
                                                    "height='UNIT,2.5';" +
                                                    "picture='%s,BOX,0xE0,0,,,0,0';"+
                                                    "OnClicked='[!action!][!action!]Form.Popup[!action!]form_car_detail[!action!]CarId[!attr!]%d[!action!][!action!]';"+
                                                    "[!entity!]",
                                            carIcon,
                                            mapUsers.chatId
                                    );
                                    // '[!page!]' separates pages, so it is only added between
                                    // entries.
                                    if(location.length()>0)
                                        location.append("[!page!]");
                                    location.append(sUserItem);
                                    break;
                                }
                            }

                            // A user page: a tall LocRc rect with a bubble holding the avatar at
                            // its top; a click opens form_mine for the session user and
                            // form_user_detail for anyone else.
                            if(uLocation!=null)
                            {
                                String sUserItem=String.format("type='KEYWORDS';" +
                                                "PageType='Location';" +
                                                "PageId='ChatUser';" +
                                                "Value='%s';" +
                                                "[!entity!]",
                                        uLocation
                                );
                                sUserItem+="type='Rect';" +
                                        "id='LocRc';"+
                                        "layout='LEFT_TOP';" +
                                        "width='UNIT,2.6';" +
                                        "height='UNIT,6.6';" +
                                        "[!entity!]"
                                ;
                                // The cast binds before the multiplication: the text size is
                                // truncated to an int and then doubled, so 20.7 gives 40.
                                int iconSize=(int)UiStyle.textSizeFor(TextSize.NORMAL)*2;
                                sUserItem+=String.format("type='Message';" +
                                                "id='IconRc';" +
                                                "layout='CENTER_TOP:LocRc';" +
                                                "width='UNIT,2.6';" +
                                                "height='UNIT,3.3';" +
                                                "Sizes='1,MEDIUM:50,MEDIUM';"+
                                                "Lengths='NORMAL:130,MEDIUM:50,MEDIUM:80';" +
                                                "focusdir='ToBottom';" +
                                                "Colors='0x0xE0F0F0F0,0xA0000000,0xD0101010,0x80909090';" +
                                                "shadow='0x20000000,4,4';" +
                                                "textmargin='Min:50,Min:50,Min:50,Min:50,0,0';" +
                                                "text='%s';"+
                                                "OnClicked='[!action!][!action!]Form.Popup[!action!]%s[!action!]UserId[!attr!]%d[!action!][!action!]';"+
                                                "[!entity!]",
                                        (hasThumb?String.format("{!style icon:%d.thumb,0xE0,%d,%d; !} ",uId,iconSize,iconSize):
                                                String.format("{!style icon:res:icon_user_icon,0xA0,%d,%d; !} ",iconSize,iconSize)),
                                        (uId==myContactId?"form_mine":"form_user_detail"),
                                        uId
                                );
                                if(location.length()>0)
                                    location.append("[!page!]");
                                location.append(sUserItem);

                                // In the nearby or full views (contactViewMode not 0), a member
                                // with a stored preview also gets a wider page at the same
                                // location that places the preview beside an empty IconRc rect.
                                if(chartsPage!=null&&chartsPage.length()!=0 && contactViewMode!=0)
                                {
                                    // location
                                    String sChartsPage=String.format("type='KEYWORDS';" +
                                                    "PageType='Location';" +
                                                    "PageId='ChatUser';" +
                                                    "Value='%s';" +
                                                    "[!entity!]",
                                            uLocation
                                    );
                                    sChartsPage+="type='Rect';" +
                                            "id='LocRc';"+
                                            "layout='LEFT_TOP';" +
                                            "width='UNIT,25';" +
                                            "height='UNIT,6.6';" +
                                            "[!entity!]"
                                    ;
                                    // icon
                                    sChartsPage+="type='Rect';" +
                                            "id='IconRc';"+
                                            "layout='CENTER_TOP:LocRc';" +
                                            "width='UNIT,2.6';" +
                                            "height='UNIT,3.3';" +
                                            "[!entity!]"
                                    ;
                                    // page
                                    sChartsPage+=chartsPage;
                                    // add page
                                    location.append("[!page!]");
                                    location.append(sChartsPage);
                                }
                            }

                            // Each member also gets one content page: a clickable icon frame, the
                            // avatar or the default icon, a location marker when a user position
                            // exists, and the preview if there is one.
                            String sChatItem=String.format("type='KEYWORDS';" +
                                            "PageType='Content';" +
                                            "PageId='ChatUser';" +
                                            "[!entity!]"
                            );
                            sChatItem+=String.format("type='Rect';" +
                                            "id='IconRc';" +
                                            "layout='%s';" +
                                            "width='UNIT,2.6';" +
                                            "height='UNIT,2.6';" +
                                            "Colors='0xE0E0E0E0,0';" +
                                            "OnClicked='[!action!][!action!]Form.Popup[!action!]%s[!action!]UserId[!attr!]%d[!action!][!action!]';"+
                                            "[!entity!]",
                                    "RIGHT_TOP",
                                    (uId==myContactId?"form_mine":"form_user_detail"),
                                    uId
                            );
                            if(hasThumb)
                            {
                                sChatItem+=String.format("type='Picture';" +
                                                "id='Icon';" +
                                                "layout='CENTER_MIDDLE:IconRc';" +
                                                "width='PERCENT:IconRc,90';" +
                                                "height='PERCENT:IconRc,90';" +
                                                "picture='%d.thumb,BOX,0xF0,0,,,0,0,,CACHE';"+
                                                "[!entity!]",
                                        uId
                                );
                            }
                            else
                            {
                                sChatItem+="type='Picture';" +
                                        "id='Icon';" +
                                        "layout='CENTER_MIDDLE:IconRc';" +
                                        "width='PERCENT:IconRc,60';" +
                                        "height='PERCENT:IconRc,60';" +
                                        "picture='res:icon_user_icon,BOX,0xA0,0,,,0,0';"+
                                        "[!entity!]"
                                ;
                            }

                            if(uLocation!=null)
                            {
                                sChatItem+="type='Picture';" +
                                        "layout='RIGHT_TOP:IconRc';" +
                                        "width='UNIT,1.5';" +
                                        "height='UNIT,1.5';" +
                                        "picture='res:icon_location,BOX,0xF0,0,,,0,0';"+
                                        "[!entity!]";
                            }

                            if(chartsPage!=null && chartsPage.length()!=0)
                                sChatItem+=chartsPage;

                            if(content.length()>0)
                                content.append("[!page!]");
                            content.append(sChatItem);
                        }

                        // Location pages go with the '#typed' variant and content pages without
                        // it, matching the empty pages sent when myContactId is 0.
                        NamedValue locationView=new NamedValue(String.format("%s::#action#view.set.page#typed",chatMapView),location.toString());
                        connection.send("Form.SetViewValue",0,0,locationView,0,target);

                        locationView=new NamedValue(String.format("%s::#action#view.set.page",chatMapView),content.toString());
                        connection.send("Form.SetViewValue",0,0,locationView,0,target);

                        // Without this check the map would be re-centred on every round; the
                        // position strings are compared without case.
                        if(changePosition && locationUserId!=null)
                        {
                            String mapText=String.format("<?xml version='1.0'?><params><map position='%s' angle='0' /></params>",
                                    locationUserId
                            );
                            locationView=new NamedValue(String.format("%s::#action#view.update.params",chatMapView),mapText);
                            connection.send("Form.SetViewValue",0,0,locationView,0,target);

                            lastChatPosition=locationUserId;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Redraws the main map or the contact map (cView chooses which) for the session user userId.
     * With userId 0 it clears both page sets and returns true. Otherwise it makes the first
     * switchUserView call per view, syncs viewFlags every three minutes and resends the visibility
     * button when needed. Then, under stateLock, it refreshes per-chat records from chatFiles,
     * attaches unread previews, reloads user locations and nearby chats, sends location pages
     * (users and cars) and content pages (one per chat, newest first), and re-centres on change;
     * it returns false after such a redraw.
     */
    protected boolean updateUserView(long userId,ArrayList myContacts,String[] newMessageIds,
                                     boolean cView,String packageName,String threadDir)
    {
        try
        {
            if(userId==0)
            {
                String mapText=String.format("<?xml version='1.0'?><params><tags><tag id='-1' merge='remove' /></tags><drawings><drawing id='-1' merge='remove' /></drawings></params>");
                if(cView)
                {
                    NamedValue nvView=new NamedValue(String.format("%s::#action#view.set.page#typed",contactMapView),
                            "type='KEYWORDS';"+
                                    "PageType='Location';"+
                                    "PageId='Contact';"+
                                    "[!entity!]"
                    );
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    nvView=new NamedValue(String.format("%s::#action#view.set.page",contactMapView),
                            "type='KEYWORDS';"+
                                    "PageType='Content';"+
                                    "PageId='Contact';"+
                                    "[!entity!]"
                    );
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    nvView=new NamedValue(String.format("%s::#action#view.update.params",contactMapView),mapText);
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);
                }
                else
                {
                    // For mainView the two page strings and the params block are sent as three
                    // values under the same name, with no action suffixes.
                    NamedValue nvView=new NamedValue(mainView,
                            ""+
                                    "type='KEYWORDS';"+
                                    "PageType='Location';"+
                                    "PageId='Contact';"+
                                    "[!entity!]"
                    );
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    nvView=new NamedValue(mainView,
                            ""+
                                    "type='KEYWORDS';"+
                                    "PageType='Content';"+
                                    "PageId='Contact';"+
                                    "[!entity!]"
                    );
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    nvView=new NamedValue(mainView,""+mapText);
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);
                }

                return true;
            }

            // load locations
            int count=0;
            synchronized(stateLock)
            {
                count=userLocations.size();
            }
            // Runs switchUserView once per view kind, the first time locations are known; on a
            // fresh instance, with viewMode 0 and userIndex -1, that call moves to index 0 and
            // centres on the first record.
            if(count>0)
            {
                if(cView)
                {
                    if(mapPending)
                    {
                        switchUserView(contactMapView);

                        mapPending=false;
                    }
                }
                else
                {
                    if(contactsPending)
                    {
                        switchUserView(mainView);

                        contactsPending=false;
                    }
                }
            }

            // check state changing
            boolean changeState=false;
            long currentTime=System.currentTimeMillis();
            // The flags are pulled from the server at most every 180000 ms (three minutes), and on
            // the first call because lastSyncTime starts at 0.
            if(currentTime-lastSyncTime>180000)
            {
                int net=0;
                Result netResult=connection.send("RequestS0",0,0,null,0,null);
                if(netResult!=null && netResult.response!=null)
                {
                    net=(int)netResult.response.getAt(0);
                    // A zero net is only logged; the request below is still sent with it.
                    if(net==0)
                    {
                        Log.e(getClass().getSimpleName(),String.format("net creation error"));
                    }
                }

                // create postback request
                String mmUsersRequest=String.format("Target=\"Form.Postback::MMU::User.SyncUserFlags\";" +
                                "SessionId64=\"%d\";" +
                                "Version=\"%d\";%c",
                        sessionId,
                        flags,
                        (char)1
                );

                DataResult dataResult=sendRequest(connection,net,mmUsersRequest,(char)1);
                // The reply is read as a string table whose field names and strings line up by
                // index; only ViewFlags is used, and a changed value sets changeState.
                if(dataResult!=null && dataResult.isStringTable())
                {
                    for(int i=0;i<dataResult.response.fieldNames.length;i++)
                    {
                        String name=dataResult.response.fieldNames[i];
                        String value=dataResult.response.strings.get(i);

                        if(name.equalsIgnoreCase("ViewFlags"))
                        {
                            int nFlags=ValueParser.parseInt(value,0);
                            synchronized(stateLock)
                            {
                                changeState=(viewFlags!=nFlags);
                                viewFlags=nFlags;
                            }
                        }
                    }
                }

                // The net is closed when one was opened; lastSyncTime is set even if the sync
                // failed, so the next attempt waits another three minutes.
                if(net!=0)
                    connection.send("RequestS1",net,0,null,0,null);

                lastSyncTime=System.currentTimeMillis();
            }

            // set visibility button
            synchronized(stateLock)
            {
                // The button is resent when the flags changed or when either view lacks the
                // current button; changeState clears both marks first, so each view gets it when
                // next shown. Its first picture value is 255 with flags set, else 80.
                if(changeState ||
                        !mainViewSet ||
                        !contactViewSet)
                {
                    String mapText=String.format("<?xml version='1.0'?><params><buttons>" +
                                    "<button id='2000' pic='res:icon_map_location,STRETCH,%d,0,,,0,0' layout='left'>[!action!][!action!]MapUsersMonitor.ShowMyLocationClick[!action!]%s[!action!][!action!][!action!]</button>"+
                                    "</buttons></params>",
                            (viewFlags!=0?255:80),
                            (cView?contactMapView:mainView)
                    );

                    if(changeState)
                    {
                        mainViewSet=false;
                        contactViewSet=false;
                    }
                    if(cView)
                    {
                        if(!contactViewSet)
                        {
                            NamedValue nvView=new NamedValue(String.format("%s::#action#view.update.params",contactMapView),mapText);
                            connection.send("Form.SetViewValue",0,0,nvView,0,target);

                            contactViewSet=true;
                        }
                    }
                    else
                    {
                        if(!mainViewSet)
                        {
                            NamedValue nvView=new NamedValue(mainView,""+mapText);
                            connection.send("Form.SetViewValue",0,0,nvView,0,target);

                            mainViewSet=true;
                        }
                    }
                }
            }

            synchronized(stateLock)
            {
                // userId is known nonzero here; a null myContacts or threadDir skips the redraw.
                if(userId!=0 && myContacts!=null && threadDir!=null)
                {
                    // load chat files
                    if(chatFiles==null || chatFiles.length==0)
                        loadChatFiles();

                    // save contacts
                    ArrayList contacts=new ArrayList(100);
                    if(chatFiles!=null && chatFiles.length!=0)
                    {
                        count=chatFiles.length;
                        // Each chat gets a record at '<threadDir>/chat_n_<chatId>.dat' refreshed
                        // from the chat list. 'time' is copied only when the record is new,
                        // because later rounds set it to the latest message time and that value
                        // has to survive the refresh.
                        for(int i=0;i<count;i++)
                        {
                            // read current chat
                            RecordStore cFile=chatFiles[i];
                            long cChatId=ValueParser.parseLongValue(cFile.getValue("id"));

                            // save contact record
                            String fileName=String.format("%s/chat_n_%d.dat",threadDir,cChatId);
                            RecordStore uFile=new RecordStore(fileName,packageName);
                            boolean recordFound=uFile.load();

                            // save new user fields
                            uFile.put("id",String.valueOf(cChatId));
                            uFile.put("title",cFile.getValue("title"));
                            uFile.put("users",cFile.getValue("users"));
                            uFile.put("owner",cFile.getValue("owner"));
                            if(!recordFound)
                                uFile.put("time",cFile.getValue("time"));

                            // Insertion sort, newest time first with ties in ascending chat id; a
                            // record whose time does not parse goes to the front. Example: times
                            // 5, 3 and 7 give 7, 5, 3, and two chats at the same time with ids 4
                            // and 2 come out as 2, 4.
                            DateTime uTime=DateTime.fromString(uFile.getValue("time"));
                            boolean contactInserted=false;
                            for(int k=contacts.size()-1;k>=0;k--)
                            {
                                RecordStore uFile2=(RecordStore)contacts.get(k);
                                DateTime uTime2=DateTime.fromString(uFile2.getValue("time"));

                                long uid=ValueParser.parseLongValue(uFile2.getValue("id"));
                                if(uTime!=null && uTime2!=null)
                                {
                                    long uTime1Ms=uTime.toMillis();
                                    long uTime2Ms=uTime2.toMillis();
                                    if(uTime1Ms<uTime2Ms || (uTime1Ms==uTime2Ms && cChatId>uid))
                                    {
                                        contacts.add(k+1,uFile);
                                        contactInserted=true;
                                        break;
                                    }
                                }
                            }
                            if(!contactInserted)
                                contacts.add(0,uFile);

                            // Saved every round, so a chat seen for the first time keeps its
                            // initial time from then on.
                            uFile.save();
                        }

                        // Per chat, each pass over newMessageIds takes at most one message of that
                        // chat from myContacts and removes it. The last one taken supplies the
                        // unread preview and moves the chat's 'time' to its sent time; the sort
                        // above has already run, so this only orders the chats from the next round
                        // on.
                        if(newMessageIds!=null)
                        {
                            // find my new message
                            for(Object o:contacts)
                            {
                                RecordStore cFile=(RecordStore)o;

                                long chatId=ValueParser.parseLong(cFile.getValue("id"),0);
                                String chatTitle=cFile.getValue("title");

                                boolean hasNewMessages=false;
                                for(int i=0;i<newMessageIds.length;i++)
                                {
                                    for(int k=0;k<myContacts.size();k++)
                                    {
                                        RecordStore cFile2=(RecordStore)myContacts.get(k);
                                        long chatId2=ValueParser.parseLong(cFile2.getValue("chatId"),0);

                                        if(chatId!=chatId2)
                                            continue;

                                        // message found
                                        cFile.put("MapNotify.UnreadMsg",String.valueOf(chatId2));

                                        // Unread-style preview: the sender's avatar in front, and
                                        // a click in 'notify' mode without the base64 action.
                                        String chartsPage=buildMessageItem(cFile2,chatTitle,userId,"TO_LEFT_TOP:IconRc",true);
                                        cFile.put("MapNotify.ChartsPage",chartsPage);
                                        DateTime msgSent=DateTime.fromString(cFile2.getValue("sent"));
                                        if(msgSent!=null)
                                            cFile.put("time",msgSent.formatDateTime());

                                        myContacts.remove(k);
                                        k--;
                                        hasNewMessages=true;
                                        break;
                                    }
                                }

                                if(hasNewMessages)
                                    cFile.save();
                            }
                        }
                    }

                    // Content pages list chats and location pages list users and cars; both start
                    // empty and are filled below.
                    StringBuilder content=new StringBuilder(1024*8);
                    StringBuilder location=new StringBuilder(1024*4);

                    // read other user locations
                    String locationUserId=loadUserLocations(userId,threadDir,packageName);

                    // update nearby chats
                    computeNearbyChats();

                    // update view
                    boolean changePosition=(locationUserId!=null && !locationUserId.equalsIgnoreCase(lastUserPosition));

                    UiStyle.textSizeFor(TextSize.NORMAL);

                    // move current user to the end
                    count=userLocations.size();
                    // The selected record (userIndex in view 0, else chatIndex) is appended and
                    // its slot set to null, so it is emitted last among the location pages; count
                    // keeps the old size so the restore below can tell whether the move happened.
                    if(viewMode==0)
                    {
                        if(userIndex>=0 && userIndex<count)
                        {
                            MapUserRecord uRec=(MapUserRecord) userLocations.get(userIndex);
                            userLocations.add(uRec);
                            userLocations.set(userIndex,null);
                        }
                    }
                    else
                    {
                        if(chatIndex>=0 && chatIndex<count)
                        {
                            MapUserRecord uRec=(MapUserRecord) userLocations.get(chatIndex);
                            userLocations.add(uRec);
                            userLocations.set(chatIndex,null);
                        }
                    }

                    // add other user locations
                    for(Object uRecObj:userLocations)
                    {
                        // The null slot left by the move is skipped.
                        MapUserRecord uRec=(MapUserRecord)uRecObj;
                        if(uRec==null)
                            continue;

                        String uLocation=null;
                        String cLocation=null;

                        // Both points are formatted afresh from the record; the strings cached by
                        // loadUserLocations are not read here.
                        if(uRec.hasFirstPoint())
                            uLocation=String.format("%f,%f",uRec.firstLat,uRec.firstLng);
                        if(uRec.hasSecondPoint())
                            cLocation=String.format("%f,%f",uRec.secondLat,uRec.secondLng);

                        String thumbFileName=String.format("%s/%d.thumb",CarPlayModule.dataDir,uRec.userId);
                        File thumbFile=new File(thumbFileName);
                        boolean hasThumb=thumbFile.exists();

                        // set user icon
                        if(uLocation!=null)
                        {
                            String sUserItem=String.format("type='KEYWORDS';" +
                                            "PageType='Location';" +
                                            "PageId='Contact';" +
                                            "Value='%s';" +
                                            "[!entity!]",
                                    uLocation
                            );
                            sUserItem+="type='Rect';" +
                                    "id='LocRc';"+
                                    "layout='LEFT_TOP';" +
                                    "width='UNIT,2.6';" +
                                    "height='UNIT,6.6';" +
                                    "[!entity!]"
                            ;
                            int iconSize=(int)UiStyle.textSizeFor(TextSize.NORMAL)*2;
                            sUserItem+=String.format("type='Message';" +
                                            "id='IconRc';" +
                                            "layout='CENTER_TOP:LocRc';" +
                                            "width='UNIT,2.6';" +
                                            "height='UNIT,3.3';" +
                                            "Sizes='1,MEDIUM:50,MEDIUM';"+
                                            "Lengths='NORMAL:130,MEDIUM:50,MEDIUM:80';" +
                                            "focusdir='ToBottom';" +
                                            "Colors='0x0xE0F0F0F0,0xA0000000,0xD0101010,0x80909090';" +
                                            "shadow='0x20000000,4,4';" +
                                            "textmargin='Min:50,Min:50,Min:50,Min:50,0,0';" +
                                            "text='%s';"+
                                            "OnClicked='[!action!][!action!]Form.Popup[!action!]%s[!action!]UserId[!attr!]%d[!action!][!action!]';"+
                                            "[!entity!]",
                                    (hasThumb?String.format("{!style icon:%d.thumb,0xE0,%d,%d; !} ",uRec.userId,iconSize,iconSize):
                                            String.format("{!style icon:res:icon_user_icon,0xA0,%d,%d; !} ",iconSize,iconSize)),
                                    (uRec.userId==userId?"form_mine":"form_user_detail"),
                                    uRec.userId
                            );
                            if(location.length()>0)
                                location.append("[!page!]");
                            location.append(sUserItem);
                        }

                        // Car pages follow the owner's user page; the click passes the car
                        // request's TargetId as CarId.
                        if(cLocation!=null)
                        {
                            String carIcon="res:icon_car";
                            if(uRec.title!=null)
                            {
                                if(uRec.title.equalsIgnoreCase(""))
                                    carIcon="res:icon_truck";
                                else if(uRec.title.equalsIgnoreCase(""))
                                    carIcon="res:icon_moto";
                            }
                            String sUserItem=String.format("type='KEYWORDS';" +
                                            "PageType='Location';" +
                                            "PageId='Contact';" +
                                            "Value='%s';" +
                                            "[!entity!]",
                                    cLocation
                            );
                            sUserItem+=String.format("type='Picture';" +
                                    "id='IconRc';" +
                                    "layout='LEFT_TOP';" +
                                    "width='UNIT,2.5';" +
                                    "height='UNIT,2.5';" +
                                    "picture='%s,BOX,0xE0,0,,,0,0';"+
                                    "OnClicked='[!action!][!action!]Form.Popup[!action!]form_car_detail[!action!]CarId[!attr!]%d[!action!][!action!]';"+
                                    "[!entity!]",
                                    carIcon,
                                    uRec.chatId
                            );
                            if(location.length()>0)
                                location.append("[!page!]");
                            location.append(sUserItem);
                        }
                    }

                    // restore current user position
                    if(viewMode==0)
                    {
                        // Restore: the appended record returns to its slot and the extra tail
                        // entry is removed, so userLocations keeps its descending-id order for the
                        // switch methods.
                        if(userIndex>=0 && userIndex<count)
                        {
                            MapUserRecord uRec=(MapUserRecord) userLocations.get(userLocations.size()-1);
                            userLocations.set(userIndex,uRec);
                            userLocations.remove(userLocations.size()-1);
                        }
                    }
                    else
                    {
                        if(chatIndex>=0 && chatIndex<count)
                        {
                            MapUserRecord uRec=(MapUserRecord) userLocations.get(userLocations.size()-1);
                            userLocations.set(chatIndex,uRec);
                            userLocations.remove(userLocations.size()-1);
                        }
                    }

                    // add contacts
                    for(int i=0;i<contacts.size();i++)
                    {
                        // One content page per chat, in the sorted order: a clickable IconRc frame
                        // that opens form_map_chat with the chat id and title, the member icon
                        // group, and the stored unread preview if any.
                        RecordStore uFile=(RecordStore)contacts.get(i);

                        String contactIds=uFile.getValue("users");
                        long groupOwnerId=ValueParser.parseLong(uFile.getValue("owner"),0);

                        String chatLayout=String.format("type='KEYWORDS';" +
                                "PageType='Content';" +
                                "PageId='Contact';" +
                                "[!entity!]"+
                                "type='Rect';" +
                                "id='IconRc';" +
                                "layout='RIGHT_TOP';" +
                                "width='UNIT,3.1';" +
                                "height='UNIT,3.1';" +
                                "Colors='0,0';" +
                                "sizes='0,0';"+
                                "OnClicked='[!action!][!action!]Form.Popup[!action!]form_map_chat[!action!]SuperId[!attr!]%s[!item!]" +
                                "ChatTitle[!attr!]%s[!action!][!action!]';" +
                                "[!entity!]",
                                uFile.getValue("id"),String.valueOf(uFile.getValue("title")).replace('\'','`')
                        );
                        // The owner id leads the icon group, and userId decides which member is
                        // shown in a two-person chat.
                        String sChatItem=chatLayout+buildIconGroup(userId,groupOwnerId,contactIds,"IconRc",3.1f);

                        String chartsPage=uFile.getValue("MapNotify.ChartsPage");
                        if(chartsPage!=null && chartsPage.length()>0)
                            sChatItem+=chartsPage;

                        if(content.length()>0)
                            content.append("[!page!]");
                        content.append(sChatItem);
                    }

                    // An empty page set is replaced by a single empty 'KEYWORDS' page of the right
                    // type, the same strings sent when userId is 0.
                    if(location.length()==0)
                        location.append("type='KEYWORDS';" +
                                "PageType='Location';" +
                                "PageId='Contact';" +
                                "[!entity!]");
                    if(content.length()==0)
                        content.append("type='KEYWORDS';" +
                                "PageType='Content';" +
                                "PageId='Contact';" +
                                "[!entity!]");

                    NamedValue nvView;
                    // cView picks the target: the contact map view with set.page actions, or
                    // mainView taking the raw strings.
                    if(cView)
                    {
                        nvView=new NamedValue(String.format("%s::#action#view.set.page#typed",contactMapView),location.toString());
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);

                        nvView=new NamedValue(String.format("%s::#action#view.set.page",contactMapView),content.toString());
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    }
                    else
                    {
                        nvView=new NamedValue(mainView,""+location.toString());
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);

                        nvView=new NamedValue(mainView,""+content.toString());
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    }

                    // Re-centres on the first found position only when it differs from
                    // lastUserPosition, compared without case.
                    if(changePosition && locationUserId!=null)
                    {
                        String mapText=String.format("<?xml version='1.0'?><params><map position='%s' angle='0' /></params>",
                                locationUserId
                        );
                        if(cView)
                            nvView=new NamedValue(String.format("%s::#action#view.update.params",contactMapView),mapText);
                        else
                            nvView=new NamedValue(mainView,""+mapText);
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);

                        lastUserPosition=locationUserId;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The polling loop: each round refreshes the session data, decides from the top form whether
     * to redraw, runs updateUserView or updateChatView, then waits intervalMs while checking for
     * stop, pause and refreshPending. The loop ends on a stop request, a pause, a missing
     * connection or any exception, including an interrupted sleep.
     */
    @Override
    protected void doWork() {
        // iTimer holds the time of the last chat-list reload; starting at 0 makes the first
        // qualifying round reload it.
        long iTimer=0;
        long sessionId64=0;
        String contactDir=null;
        Context appContext=null;

        for(;;)
        {
            try
            {
                boolean td=false;
                synchronized(stateLock)
                {
                    td=(stopRequested || isPaused() || connection==null);
                }
                if(td)
                    break;

                // The session user id is parsed from the 'user_guid' session data; unparsable data
                // gives 0, which makes both update methods send empty pages.
                Result sessionResult=connection.send("Session.GetData",0,0,"user_guid",0,target);
                if(sessionResult!=null && sessionResult.response!=null)
                {
                    String sessionData=(String)sessionResult.response.get("SessionData");
                    sessionId64=ValueParser.parseLong(sessionData,0);
                }
                // The context and the temp path keep their previous values when a request returns
                // nothing, since they are declared outside the loop.
                Result appContextResult=connection.send("GetContext",0,0,null,0,target);
                if(appContextResult!=null && appContextResult.response!=null)
                {
                    Object val=appContextResult.response.get("Context");
                    if(val!=null)
                        appContext=(Context)val;
                }
                Result contactsDirResult=connection.send("Chat.GetTempPath",0,0,null,0,target);
                if(contactsDirResult!=null && contactsDirResult.response!=null)
                {
                    contactDir=(String)contactsDirResult.response.get("UserTempPath");
                }

                boolean topMMU=false;
                boolean mainForm=false;
                boolean chatActive=false;
                boolean cView=false;
                // The top form decides the branch: form_main sets mainForm and derives topMMU from
                // its page id, the contact map form sets topMMU and cView, and the chat map form
                // sets chatActive; contactFormActive is written only in the first two cases.
                Result topFormResult=connection.send("Form.GetTopFormId",0,0,null,0,target);
                if(topFormResult!=null && topFormResult.response!=null)
                {
                    String topForm=(String)topFormResult.response.get("TopFormId");
                    if(topForm!=null)
                    {
                        if(topForm.equalsIgnoreCase("form_main"))
                        {
                            String formPage=(String)topFormResult.response.get("TopFormPageId");
                            topMMU=(formPage!=null && formPage.equalsIgnoreCase(""));
                            contactFormActive=false;
                            mainForm=true;
                        }
                        else if(topForm.equalsIgnoreCase(contactForm))
                        {
                            contactFormActive=true;
                            topMMU=true;
                            cView=true;
                        }
                        else if(topForm.equalsIgnoreCase(chatForm))
                        {
                            chatActive=true;
                        }
                    }
                }

                // without the app's context (no activity yet) this round is skipped, and the next asks again
                if(appContext!=null && (topMMU ||
                        chatActive ||
                        (mainForm && !viewInitialized)))
                {
                    // First qualifying round only: after a one-second pause it gives mainView a
                    // click-space action that activates the contact form, and adds three buttons
                    // whose actions carry mainView's name.
                    if(!viewInitialized)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(Exception e)
                        {

                        }

                        NamedValue nvValue=new NamedValue(mainView,
                                String.format("#action#view.set.ClickSpaceAction[!attr!][!action!][!action!]Form.Activate[!action!]%s[!action!][!action!][!action!]",
                                        contactForm
                                ));
                        connection.send("Form.SetViewValue",0,0,nvValue,0,target);

                        String buttons=String.format("<?xml version='1.0'?><params><buttons>" +
                                        "<button id='1000' pic='res:icon_global,STRETCH,0xC0,0,,,0,0' layout='left'>[!action!][!action!]MapUsersMonitor.GlobalContactsClick[!action!]%s[!action!][!action!][!action!]</button>"+
                                        "<button id='1001' pic='res:icon_local,STRETCH,0xC0,0,,,0,0' layout='left'>[!action!][!action!]MapUsersMonitor.LocalContactsClick[!action!]%s[!action!][!action!][!action!]</button>"+
                                        "<button id='1002' pic='res:icon_user,STRETCH,0xC0,0,,,0,0' layout='left'>[!action!][!action!]MapUsersMonitor.SingleContactClick[!action!]%s[!action!][!action!][!action!]</button>"+
                                        "</buttons></params>",
                                mainView,
                                mainView,
                                mainView
                        );
                        buttons="#action#view.update.params[!attr!]"+buttons;
                        nvValue=new NamedValue(mainView,buttons);
                        connection.send("Form.SetViewValue",0,0,nvValue,0,target);

                        viewInitialized=true;
                        initTime=System.currentTimeMillis();
                    }

                    // Reloads the chat list every 300000 ms (five minutes), apart from the
                    // on-demand loads in the update methods.
                    if(System.currentTimeMillis()-iTimer>300000)
                    {
                        loadChatFiles();
                        iTimer=System.currentTimeMillis();
                    }

                    // Ten seconds after initialisation the wait grows from 1000 to 1500 ms;
                    // zeroing initTime makes this happen once.
                    if(initTime!=0 &&
                            System.currentTimeMillis()-initTime>10000)
                    {
                        intervalMs=1500;
                        initTime=0;
                    }

                    ArrayList myContacts=new ArrayList(32);
                    String packageName=appContext.getPackageName();

                    // A non-blank id list is stored for both branches; a blank or missing one
                    // leaves earlier unconsumed ids in place.
                    Result msgResult=connection.send("Sync.GetNewMsgsIds",1,0,null,0,target);
                    if(msgResult!=null && msgResult.response!=null)
                    {
                        String msgIds=(String)msgResult.response.get("NewMsgsIds");
                        td=(msgIds==null || msgIds.trim().length()==0);
                        if(!td)
                        {
                            contactMsgIds=msgIds;
                            chatMsgIds=msgIds;
                        }
                    }

                    if(topMMU)
                    {
                        // The ids are consumed here: each names '<contactDir>/msg_<id>.dat', and
                        // only records that load are passed on, while newMessageIds still holds
                        // every id.
                        String[] newMessageIds=TextUtils.splitByString(contactMsgIds,",");
                        contactMsgIds=null;
                        int count=(newMessageIds==null?0:newMessageIds.length);
                        if(newMessageIds!=null && count>0)
                        {
                            for(int i=0;i<count;i++)
                            {
                                String fileName=String.format("%s/msg_%s.dat",contactDir,newMessageIds[i]);
                                RecordStore cFile=new RecordStore(fileName,packageName);
                                boolean hasMessage=cFile.load();
                                if(hasMessage)
                                    myContacts.add(cFile);
                            }
                        }

                        updateUserView(sessionId64,myContacts,newMessageIds,cView,packageName,contactDir);
                    }
                    else if(chatActive)
                    {
                        // Same loading as the branch above, from the chat branch's own copy of the
                        // ids.
                        String[] newMessageIds=TextUtils.splitByString(chatMsgIds,",");
                        chatMsgIds=null;
                        int count=(newMessageIds==null?0:newMessageIds.length);
                        if(newMessageIds!=null && count>0)
                        {
                            for(int i=0;i<count;i++)
                            {
                                String fileName=String.format("%s/msg_%s.dat",contactDir,newMessageIds[i]);
                                RecordStore cFile=new RecordStore(fileName,packageName);
                                boolean hasMessage=cFile.load();
                                if(hasMessage)
                                    myContacts.add(cFile);
                            }
                        }

                        // The chat to draw is the SuperId value of the chat form; a value of 0 or
                        // no answer skips the redraw.
                        Result targetResult=connection.send("Form.GetFormValue",0,0,String.format("%s::SuperId",chatForm),0,target);
                        if(targetResult!=null && targetResult.response!=null)
                        {
                            long targetId=ValueParser.parseLong((String)targetResult.response.getAt(0),0);
                            if(targetId!=0)
                            {
                                updateChatView(targetId,sessionId64,myContacts,newMessageIds,packageName,contactDir);
                            }
                        }
                    }
                }

                // wait
                long startTime=System.currentTimeMillis();
                long timeout=0;
                synchronized(stateLock)
                {
                    timeout=intervalMs;
                }
                // Sleeps in steps of intervalMs/20+1 ms (51 ms at 1000, 76 ms at 1500), so stop,
                // pause and refreshPending are noticed quickly; a pending refresh is cleared and
                // ends the wait at once.
                while(System.currentTimeMillis()-startTime<timeout)
                {
                    synchronized(stateLock)
                    {
                        td=(stopRequested || isPaused());
                        if(refreshPending)
                        {
                            refreshPending=false;
                            break;
                        }
                    }
                    if(td)
                        break;
                    Thread.sleep(intervalMs/20+1);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Cycles the main or contact map between the whole user set and single users. From another
     * view mode it switches to mode 0 and shows userCenter at contactZoom; already in mode 0, each
     * call advances userIndex with wraparound, recomputes the nearby chats around that user and
     * centres on them. Example: with three users, userIndex 2 moves to 0. Does nothing while
     * userLocations is empty.
     */
    public void switchUserView(String form)
    {
        synchronized(stateLock)
        {
            try
            {
                int count=userLocations.size();
                if(count>0)
                {
                    String mapText;
                    if(viewMode!=0)
                    {
                        viewMode=0;

                        if(userIndex<0)
                            userIndex=0;
                        else if(userIndex>=count)
                            userIndex=0;

                        // The map position is left out when either centre coordinate is 0, so then
                        // only the scale changes.
                        mapText=String.format("<?xml version='1.0'?><params>%s<scale range='-1,-1' current='%d'/></params>",
                                ((userCenter.x!=0 && userCenter.y!=0)?String.format("<map position='%f,%f' angle='0'/>",userCenter.x,userCenter.y):""),
                                contactZoom
                        );
                    }
                    else
                    {
                        userIndex++;
                        if(userIndex<0)
                            userIndex=0;
                        else if(userIndex>=count)
                            userIndex=0;
                        MapUserRecord uRec=(MapUserRecord) userLocations.get(userIndex);

                        // Recomputed before centring, so switchChatView and stepChatView then work
                        // from the users near the new selection.
                        computeNearbyChats();
                        String location=String.format("%f,%f",uRec.firstLat,uRec.firstLng);
                        mapText=String.format("<?xml version='1.0'?><params>" +
                                        "<map position='%s' angle='0' />" +
                                        "<scale range='-1,-1' current='%d'/>" +
                                        "</params>",
                                location,
                                contactZoom
                        );
                    }

                    NamedValue nvView;
                    // With the contact form active the params go to the given form's view,
                    // otherwise to mainView.
                    if(contactFormActive)
                        nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                    else
                        nvView=new NamedValue(mainView,""+mapText);
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);

                    // Ends doWork's current wait, so the pages are rebuilt for the new selection
                    // in the next round.
                    refreshPending=true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same cycle as switchUserView over chatLocations, the users near the selected one: the first
     * call from another mode shows nearbyChatCenter at chatZoom as mode 1, and later calls step
     * chatIndex with wraparound and record chatUserId, so computeNearbyChats can find the same
     * user again.
     */
    public void switchChatView(String form)
    {
        synchronized(stateLock)
        {
            try
            {
                int count=chatLocations.size();
                if(count>0)
                {
                    String mapText;
                    if(viewMode!=1)
                    {
                        viewMode=1;

                        if(chatIndex<0)
                            chatIndex=0;
                        else if(chatIndex>=count)
                            chatIndex=0;

                        mapText=String.format("<?xml version='1.0'?><params>%s<scale range='-1,-1' current='%d'/></params>",
                                ((nearbyChatCenter.x!=0 && nearbyChatCenter.y!=0)?String.format("<map position='%f,%f' angle='0'/>",nearbyChatCenter.x,nearbyChatCenter.y):""),
                                chatZoom
                        );
                    }
                    else
                    {
                        chatIndex++;
                        if(chatIndex<0)
                            chatIndex=0;
                        else if(chatIndex>=count)
                            chatIndex=0;
                        MapUserRecord uRec=(MapUserRecord) chatLocations.get(chatIndex);
                        chatUserId=uRec.userId;

                        String location=String.format("%f,%f",uRec.firstLat,uRec.firstLng);
                        mapText=String.format("<?xml version='1.0'?><params>" +
                                        "<map position='%s' angle='0' />" +
                                        "<scale range='-1,-1' current='%d'/>" +
                                        "</params>",
                                location,
                                chatZoom
                        );
                    }

                    NamedValue nvView;
                    if(contactFormActive)
                        nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                    else
                        nvView=new NamedValue(mainView,""+mapText);
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);

                    refreshPending=true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 2, a close-up on single nearby users at userZoom: entering the mode shows the current
     * chatIndex, clamped, and each further call advances it with wraparound. Example: with two
     * nearby users and chatIndex 1, the next call wraps to 0.
     */
    public void stepChatView(String form)
    {
        synchronized(stateLock)
        {
            try
            {
                int count=chatLocations.size();
                if(count>0)
                {
                    if(viewMode!=2)
                    {
                        viewMode=2;
                    }
                    else
                    {
                        chatIndex++;
                    }

                    if(chatIndex<0)
                        chatIndex=0;
                    else if(chatIndex>=count)
                        chatIndex=0;
                    MapUserRecord uRec=(MapUserRecord) chatLocations.get(chatIndex);
                    chatUserId=uRec.userId;

                    String location=String.format("%f,%f",uRec.firstLat,uRec.firstLng);
                    String mapText=String.format("<?xml version='1.0'?><params>" +
                                    "<map position='%s' angle='0' />" +
                                    "<scale range='-1,-1' current='%d'/>" +
                                    "</params>",
                            location,
                            userZoom
                    );

                    NamedValue nvView;
                    if(contactFormActive)
                        nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                    else
                        nvView=new NamedValue(mainView,""+mapText);
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);

                    refreshPending=true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds nearbyLocations as the contacts whose GeoMath.distance from the record at
     * contactIndex is below 1.0, in contactLocations order. It then sets nearbyContactCenter and
     * nearbyScale from their bounding box and moves nearbyIndex to nearbyUserId, or to the first
     * entry when that user is no longer there. Callers hold stateLock; an empty contactLocations
     * leaves nearbyLocations empty and the indexes unchanged.
     */
    protected void computeNearbyContacts()
    {
        int count=contactLocations.size();
        int oldCount=nearbyLocations.size();
        nearbyLocations.clear();

        // Unlike the switch methods, which wrap an out-of-range index to 0, this clamps
        // contactIndex to the last entry.
        if(count==0)
            return;

        // find index by id
        if(contactIndex<0)
            contactIndex=0;
        else if(contactIndex>=count)
            contactIndex=count-1;
        MapUserRecord uRec=(MapUserRecord) contactLocations.get(contactIndex);
        double oldLat=uRec.firstLat;
        double oldLng=uRec.firstLng;
        double distance=1.0;

        for(int i=0;i<count;i++)
        {
            uRec=(MapUserRecord)contactLocations.get(i);
            double km=GeoMath.distance(oldLat,oldLng,uRec.firstLat,uRec.firstLng);
            if(km<distance)
                nearbyLocations.add(uRec);
        }

        count=nearbyLocations.size();
        if(count>0)
        {
            // compute boundaries
            DoublePoint corner1=new DoublePoint();
            DoublePoint corner2=new DoublePoint();
            for(int i=0;i<nearbyLocations.size();i++)
            {
                uRec=(MapUserRecord)nearbyLocations.get(i);

                if(i==0)
                {
                    corner1.x=uRec.firstLat;
                    corner1.y=uRec.firstLng;
                    corner2.x=uRec.firstLat;
                    corner2.y=uRec.firstLng;
                }
                else
                {
                    if(uRec.firstLat<corner1.x)
                        corner1.x=uRec.firstLat;
                    else if(uRec.firstLat>corner2.x)
                        corner2.x=uRec.firstLat;
                    if(uRec.firstLng<corner1.y)
                        corner1.y=uRec.firstLng;
                    else if(uRec.firstLng>corner2.y)
                        corner2.y=uRec.firstLng;
                }
            }

            nearbyContactCenter.x=(corner1.x+corner2.x)/2;
            nearbyContactCenter.y=(corner1.y+corner2.y)/2;

            // compute scale
            int lat=(int)Math.abs((corner2.x-corner1.x)*100000);
            int lng=(int)Math.abs((corner2.y-corner1.y)*100000);
            // A 1.5 margin, wider than the 1.2 used for all contacts. Example: spans of 0.004 and
            // 0.002 degrees give 400 and 200, so 600 is sent.
            float km=(float)Math.max(lat,lng)*1.5f;
            Result scaleResult=connection.send("Map.GetBetterScale",(int)km,0,null,0,target);
            if(scaleResult!=null && scaleResult.response!=null)
            {
                nearbyScale=(int)scaleResult.response.get("Scale");
                if(nearbyScale<CarPlayModule.iconSize)
                    nearbyScale=CarPlayModule.iconSize;
            }

            // update nearby index
            boolean findCurrent=false;
            // Keeps the same person selected across rebuilds; if nearbyUserId is 0 or no longer
            // nearby, the selection resets to the first entry and that user's id.
            if(nearbyUserId!=0)
            {
                for(int i=0;i<count;i++)
                {
                    MapUserRecord nRec=(MapUserRecord)nearbyLocations.get(i);
                    if(nRec.userId!=nearbyUserId)
                        continue;
                    nearbyIndex=i;
                    findCurrent=true;
                    break;
                }
            }
            if(!findCurrent)
            {
                nearbyIndex=0;
                nearbyUserId=((MapUserRecord)nearbyLocations.get(0)).userId;
            }

            if(nearbyIndex<0)
                nearbyIndex=0;
            else if(nearbyIndex>=count)
                nearbyIndex=count-1;
        }
    }

    /**
     * Chat-map counterpart of switchUserView over contactLocations, using contactViewMode,
     * contactCenter and contactScale; both branches address the given form's view rather than
     * mainView.
     */
    public void switchContactView(String form)
    {
        synchronized(stateLock)
        {
            try
            {
                int count=contactLocations.size();
                if(count>0)
                {
                    String mapText;
                    if(contactViewMode!=0)
                    {
                        contactViewMode=0;

                        if(contactIndex<0)
                            contactIndex=0;
                        else if(contactIndex>=count)
                            contactIndex=0;

                        mapText=String.format("<?xml version='1.0'?><params>%s<scale range='-1,-1' current='%d'/></params>",
                                ((contactCenter.x!=0 && contactCenter.y!=0)?String.format("<map position='%f,%f' angle='0'/>",contactCenter.x,contactCenter.y):""),
                                contactScale
                        );

                        NamedValue nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    }
                    else
                    {
                        contactIndex++;
                        if(contactIndex<0)
                            contactIndex=0;
                        else if(contactIndex>=count)
                            contactIndex=0;
                        MapUserRecord uRec=(MapUserRecord) contactLocations.get(contactIndex);

                        // Recomputes the nearby subset around the newly selected contact, so
                        // switchNearbyView and showNearbyFull work from it.
                        computeNearbyContacts();
                        mapText=String.format("<?xml version='1.0'?><params>" +
                                        "<map position='%s' angle='0' />" +
                                        "<scale range='-1,-1' current='%d'/>" +
                                        "</params>",
                                String.format("%f,%f",uRec.firstLat,uRec.firstLng),
                                contactScale
                        );

                        NamedValue nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    }

                    refreshPending=true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main-map counterpart of computeNearbyContacts: chatLocations is taken from userLocations
     * around userIndex, and it sets nearbyChatCenter, chatZoom with a floor of 24, and chatIndex
     * kept on chatUserId. It is called from updateUserView and switchUserView, both under
     * stateLock.
     */
    protected void computeNearbyChats()
    {
        int count=userLocations.size();
        int oldCount=chatLocations.size();
        chatLocations.clear();

        if(count==0)
            return;

        // find index by id
        if(userIndex<0)
            userIndex=0;
        else if(userIndex>=count)
            userIndex=count-1;
        MapUserRecord uRec=(MapUserRecord) userLocations.get(userIndex);
        double oldLat=uRec.firstLat;
        double oldLng=uRec.firstLng;
        double distance=1.0;

        for(int i=0;i<count;i++)
        {
            uRec=(MapUserRecord)userLocations.get(i);
            double km=GeoMath.distance(oldLat,oldLng,uRec.firstLat,uRec.firstLng);
            if(km<distance)
                chatLocations.add(uRec);
        }

        count=chatLocations.size();
        if(count>0)
        {
            // compute boundaries
            DoublePoint corner1=new DoublePoint();
            DoublePoint corner2=new DoublePoint();
            for(int i=0;i<chatLocations.size();i++)
            {
                uRec=(MapUserRecord)chatLocations.get(i);

                if(i==0)
                {
                    corner1.x=uRec.firstLat;
                    corner1.y=uRec.firstLng;
                    corner2.x=uRec.firstLat;
                    corner2.y=uRec.firstLng;
                }
                else
                {
                    if(uRec.firstLat<corner1.x)
                        corner1.x=uRec.firstLat;
                    else if(uRec.firstLat>corner2.x)
                        corner2.x=uRec.firstLat;
                    if(uRec.firstLng<corner1.y)
                        corner1.y=uRec.firstLng;
                    else if(uRec.firstLng>corner2.y)
                        corner2.y=uRec.firstLng;
                }
            }

            nearbyChatCenter.x=(corner1.x+corner2.x)/2;
            nearbyChatCenter.y=(corner1.y+corner2.y)/2;

            // compute scale
            int lat=(int)Math.abs((corner2.x-corner1.x)*100000);
            int lng=(int)Math.abs((corner2.y-corner1.y)*100000);
            float km=(float)Math.max(lat,lng)*1.5f;
            Result scaleResult=connection.send("Map.GetBetterScale",(int)km,0,null,0,target);
            if(scaleResult!=null && scaleResult.response!=null)
            {
                chatZoom=(int)scaleResult.response.get("Scale");
                if(chatZoom<24)
                    chatZoom=24;
            }

            // update chat index
            boolean findCurrent=false;
            if(chatUserId!=0)
            {
                for(int i=0;i<count;i++)
                {
                    MapUserRecord nRec=(MapUserRecord)chatLocations.get(i);
                    if(nRec.userId!=chatUserId)
                        continue;
                    chatIndex=i;
                    findCurrent=true;
                    break;
                }
            }
            if(!findCurrent)
            {
                chatIndex=0;
                chatUserId=((MapUserRecord)chatLocations.get(0)).userId;
            }

            if(chatIndex<0)
                chatIndex=0;
            else if(chatIndex>=count)
                chatIndex=count-1;
        }
    }

    /**
     * Mode 1 of the chat map: the first call shows the nearby group at nearbyContactCenter and
     * nearbyScale, and later calls step nearbyIndex with wraparound and record nearbyUserId. Does
     * nothing while nearbyLocations is empty.
     */
    public void switchNearbyView(String form)
    {
        synchronized(stateLock)
        {
            try
            {
                int count=nearbyLocations.size();
                if(count>0)
                {
                    String mapText;
                    if(contactViewMode!=1)
                    {
                        contactViewMode=1;

                        if(nearbyIndex<0)
                            nearbyIndex=0;
                        else if(nearbyIndex>=count)
                            nearbyIndex=0;

                        mapText=String.format("<?xml version='1.0'?><params>%s<scale range='-1,-1' current='%d'/></params>",
                                ((nearbyContactCenter.x!=0 && nearbyContactCenter.y!=0)?String.format("<map position='%f,%f' angle='0'/>",nearbyContactCenter.x,nearbyContactCenter.y):""),
                                nearbyScale
                        );

                        NamedValue nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    }
                    else
                    {
                        nearbyIndex++;
                        if(nearbyIndex<0)
                            nearbyIndex=0;
                        else if(nearbyIndex>=count)
                            nearbyIndex=0;
                        MapUserRecord uRec=(MapUserRecord) nearbyLocations.get(nearbyIndex);
                        nearbyUserId=uRec.userId;

                        mapText=String.format("<?xml version='1.0'?><params>" +
                                        "<map position='%s' angle='0' />" +
                                        "<scale range='-1,-1' current='%d'/>" +
                                        "</params>",
                                String.format("%f,%f",uRec.firstLat,uRec.firstLng),
                                nearbyScale
                        );

                        NamedValue nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                        connection.send("Form.SetViewValue",0,0,nvView,0,target);
                    }

                    refreshPending=true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 2 of the chat map: centres on one nearby contact at the fixed nearbyFullScale; entering
     * the mode keeps the current nearbyIndex, and each further call advances it and wraps to 0.
     */
    public void showNearbyFull(String form)
    {
        synchronized(stateLock)
        {
            try
            {
                int count=nearbyLocations.size();
                if(count>0)
                {
                    if(contactViewMode!=2)
                    {
                        contactViewMode=2;
                    }
                    else
                    {
                        nearbyIndex++;
                    }

                    if(nearbyIndex<0)
                        nearbyIndex=0;
                    else if(nearbyIndex>=count)
                        nearbyIndex=0;
                    MapUserRecord uRec=(MapUserRecord) nearbyLocations.get(nearbyIndex);
                    nearbyUserId=uRec.userId;

                    String mapText=String.format("<?xml version='1.0'?><params>" +
                                    "<map position='%s' angle='0' />" +
                                    "<scale range='-1,-1' current='%d'/>" +
                                    "</params>",
                            String.format("%f,%f",uRec.firstLat,uRec.firstLng),
                            nearbyFullScale
                    );

                    NamedValue nvView=new NamedValue(String.format("%s::#action#view.update.params",form),mapText);
                    connection.send("Form.SetViewValue",0,0,nvView,0,target);

                    refreshPending=true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces chatFiles with the 'ChatFiles' array from Chat.GetChatFilesList under stateLock and
     * returns true when a response arrived. A response without that key sets chatFiles to null,
     * which makes the update methods request the list again on their next round. Returns false
     * when the request gives nothing or throws.
     */
    protected boolean loadChatFiles()
    {
        try
        {
            Result targetResult=connection.send("Chat.GetChatFilesList",0,0,"user_guid",0,target);
            if(targetResult!=null && targetResult.response!=null)
            {
                synchronized(stateLock)
                {
                    RecordStore[] newChatFiles=(RecordStore[])targetResult.response.get("ChatFiles");
                    if(newChatFiles!=null && chatFiles!=null)
                    {
                        RecordStore[] pchats=chatFiles;
                        for(RecordStore cFile:pchats)
                        {
                            long cChatId=ValueParser.parseLong(cFile.getValue("id"),0);
                            for(RecordStore ncFile:newChatFiles)
                            {
                                long cChatId2=ValueParser.parseLong(ncFile.getValue("id"),0);
                                if(cChatId==cChatId2)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    chatFiles=newChatFiles;

                    return true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
