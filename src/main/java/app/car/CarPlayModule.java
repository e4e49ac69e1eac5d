/*
 * Holds the state behind an interactive car view: a loaded part template, a list of per-part
 * colour and selection states, and the table of named commands this module exposes. Handlers built
 * with this instance receive it as their owner. The car-type and part-select handlers read and
 * write its prefix, template and part states. buildPageIcons composes one image per view angle by
 * placing each part's icon at its template position, choosing the icon by the part's current
 * colour and marking selected parts. It writes that image under dataDir, and the template must be
 * loaded before any page can be built.
 */
package app.car;

import app.map.monitor.MapUsersCommands;
import app.telrovel.CarStatusCommands;
import app.carmap.CarTrackCommands;
import common.apkinfo.NamedHandler;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;
import common.util.KeyedList;

import java.util.ArrayList;
import java.util.Iterator;

public class CarPlayModule {

    /**
     * Static, so it is shared by every instance; the constructor substitutes an empty 32-slot list
     * when given null.
     */
    public static KeyedList context = null;
    public static KeyedList session = null;

    public static String carModel = "";
    /**
     * Directory that part-set files are read from and composed page images are written to.
     */
    public static String dataDir = "";
    public static String baseUrl = "";

    public static int maxItems = 15;
    public static int iconSize = 12;
    public static int pageCount = 4;

    public static int mode = 0;

    protected NamedHandler[] actions = null;

    protected Object lock = new Object();

    /**
     * Car-type key that names both the parts_<prefix>.set file and every icon and page image; the
     * car-type handler replaces it with its first parameter.
     */
    protected String prefix = "dhf";

    /**
     * One PartSpec per part type, holding its current colour and selection; filled with gold,
     * unselected defaults on the first part selection and searched linearly by findPartState.
     */
    protected ArrayList partStates = new ArrayList(10);

    /**
     * Supplies each view angle's part entries with x/y positions, plus the overall width and
     * height used both to normalise those positions and as the rendered page size.
     */
    protected CarTemplate parts = new CarTemplate();

    /**
     * At most one reference is kept; the part-select handler cancels a live thread before
     * replacing it.
     */
    protected PartInvalidateThread pageRotator = null;

    public CarPlayModule(KeyedList _context, KeyedList _session, int _mode, String _carModel, String _dataDir, String _baseUrl) {
        this.context = _context;
        // Guarantees context is non-null once construction finishes.
        this.context = (this.context == null) ? new KeyedList(32, KeyedList.defaultMatcher) : this.context;

        this.session = _session;
        this.mode = _mode;

        this.carModel = _carModel;

        this.dataDir = _dataDir;
        this.baseUrl = _baseUrl;

        // Command table returned by getActions: shared commands from the map-user, track and
        // car-status modules, followed by four car-view commands whose handlers are bound to this
        // instance.
        this.actions = new NamedHandler[]{
                MapUsersCommands.startCommand,
                MapUsersCommands.stopCommand,

                MapUsersCommands.mapMsgCommand,
                MapUsersCommands.showMyLocationCommand,

                MapUsersCommands.globalContactsCommand,
                MapUsersCommands.localContactsCommand,
                MapUsersCommands.singleContactCommand,

                MapUsersCommands.globalChatUsersCommand,
                MapUsersCommands.localChatUsersCommand,
                MapUsersCommands.singleChatUserCommand,

                CarTrackCommands.playStart,
                CarTrackCommands.playStop,
                CarTrackCommands.playSpeed,
                CarTrackCommands.playToggle,

                CarTrackCommands.traceTagShow,
                CarTrackCommands.traceCtrl,
                CarTrackCommands.traceStart,
                CarTrackCommands.traceStop,

                CarTrackCommands.setFocusedCar,

                CarTrackCommands.globalClick,
                CarTrackCommands.localClick,
                CarTrackCommands.singleClick,

                CarStatusCommands.startCarStatusCommand,
                CarStatusCommands.stopCarStatusCommand,

                new NamedHandler("Car.Play.CarType.Select", new CarTypeSelectHandler(this)),
                new NamedHandler("Car.Play.Car.Select", new PageSwitchHandler(this)),

                new NamedHandler("Car.Play.Part.Select", new PartSelectHandler(this)),

                new NamedHandler("Car.Play.PartType.Select", new PartSelectionBuilder(this))
        };
    }

    /**
     * Returns the first state whose type matches exactly, or null; buildPageIcons treats null as
     * no recorded state and falls back to a gold, unhighlighted icon.
     */
    protected PartSpec findPartState(PartType partType) {
        for (Iterator iter = this.partStates.iterator(); iter.hasNext(); ) {
            PartSpec cur = (PartSpec) iter.next();
            if (cur.partType == partType) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Returns false when the view has no parts in the template or no icon is produced; otherwise
     * returns whatever renderToFile reports.
     */
    public boolean buildPageIcons(ViewAngle view) {
        boolean ret = false;

        AngleParts states = this.parts.getAngleParts(view);

        if (states != null) {
            ArrayList iconList = null;

            // Icon specs are assembled while holding the module lock; rendering and theme updates
            // run after it is released.
            synchronized (this.lock) {
                iconList = new ArrayList(states.parts.size());

                // Walks parts from last to first, so icon order is the reverse of template order;
                // for example entries [BODY, FACE] yield icons [FACE, BODY].
                for (int i = states.parts.size() - 1; i >= 0; i--) {
                    PartEntry stateEntry = (PartEntry) states.parts.get(i);
                    // Only one door variant (closed or open) is drawn, depending on the angle's toggle
                    if (states.loaded) {
                        if ((stateEntry.category == PartType.DOORL) ||
                                (stateEntry.category == PartType.DOORR)) {
                            continue;
                        }
                    } else {
                        if ((stateEntry.category == PartType.DOORLOPEN) ||
                                (stateEntry.category == PartType.DOORROPEN)) {
                            continue;
                        }
                    }

                    PartSpec stateSpec = findPartState(stateEntry.category);

                    String iconName = null;
                    boolean highlighted = false;

                    if (stateSpec != null) {
                        // Example: prefix dhf, view SIDE and a body state in GOLD give
                        // ex_car_p_dhf_side_body_gold.
                        iconName = String.format("ex_car_p_%s_%s_%s_%s", this.prefix,
                                view.toString().toLowerCase(),
                                stateSpec.partType.toString().toLowerCase(),
                                stateSpec.color.toString().toLowerCase());
                        highlighted = stateSpec.selected;
                    } else {
                        iconName = String.format("ex_car_p_%s_%s_%s_%s", this.prefix,
                                view.toString().toLowerCase(),
                                stateEntry.category.toString().toLowerCase(),
                                "gold");
                    }

                    // Positions become fractions of the template size; for example x=300 on a
                    // 600-wide template gives 0.500, printed with three decimals below.
                    float iconX = (float) stateEntry.x / this.parts.width;
                    float iconY = (float) stateEntry.y / this.parts.height;

                    // The fourth field is 0xFF for a selected part and 0x30 otherwise; the last
                    // two fields are the fractional position.
                    String spec = String.format("%s.png,POINT,%s,0,,,%.3f,%.3f", iconName, (highlighted) ? "0xFF" : "0x30", iconX, iconY);
                    iconList.add(new ImageSpec(spec));
                }
            }

            if (iconList != null && iconList.size() > 0) {
                ImageSpec[] iconSpecs = new ImageSpec[iconList.size()];
                for (int i = 0; i < iconList.size(); i++) {
                    iconSpecs[i] = (ImageSpec) iconList.get(i);
                }

                // The page is saved as ex_car_p_<prefix>_<view>.png in dataDir, the same name
                // pattern the car-type handler's page pictures refer to.
                String pageName = String.format("ex_car_p_%s_%s.png", this.prefix, view.toString().toLowerCase());
                String pageFile = String.format("%s/%s", this.dataDir, pageName);

                ret = ImageSpec.renderToFile(iconSpecs, this.parts.width, this.parts.height, 0, pageFile);

                UiStyle.defaultTheme.demote(pageName);

                for (Iterator iter = iconList.iterator(); iter.hasNext(); ) {
                    ImageSpec cur = (ImageSpec) iter.next();
                    UiStyle.defaultTheme.demote(cur.source);
                }
            }
        }

        return ret;
    }

    public NamedHandler[] getActions() {
        return this.actions;
    }
}
