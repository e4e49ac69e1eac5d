/*
 * Applies a colour choice given in param1 as <part>.<color>, then rebuilds the active page's image
 * and starts a background thread for the other angles. It loads the template from the current
 * prefix on demand. On first use it seeds the module's part states with thirteen gold, unselected
 * entries. Choosing the colour a selected part already has returns it to gold and unselected,
 * while any other choice sets that colour and selects it. DOOR and WHEEL affect several states,
 * other types the first exact match, and an unmatched type is appended as a new selected state.
 */
package app.car;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;

import java.util.Iterator;

class PartSelectHandler implements HandlerFactory {
    final CarPlayModule owner;

    PartSelectHandler(CarPlayModule owner) {
        this.owner = owner;
    }

    @Override
    public Status create(String action, String param1, String param2, int flags, char delim, DelayedHandler nextSegment, RequestSender taskSender, Object context) {
        Status result = new Status(ErrorCode.UNKNOWN);

        if ((param1 != null) && (taskSender != null)) {
            // Uses the current prefix, initially dhf, so a part can be chosen before any car type;
            // returns UNKNOWN if the load still leaves the template incomplete.
            if (!this.owner.parts.isComplete()) {
                String dataFile = String.format("%s/parts_%s.set", this.owner.dataDir, this.owner.prefix);
                this.owner.parts.load(dataFile);
                if (!this.owner.parts.isComplete()) {
                    return result;
                }
            }

            // Gold is both the seeded colour and the colour a deselected part returns to.
            Color modelColor = Color.GOLD;

            // Seeding happens only while the list is empty, so states persist across later calls.
            if (this.owner.partStates.size() == 0) {
                this.owner.partStates.add(new PartSpec(this.owner, PartType.BODY, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.DOORL, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.DOORLOPEN, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.DOORR, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.DOORROPEN, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.FACE, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.INSIDE, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.PAN, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.TAIL, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.WHEELBL, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.WHEELBR, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.WHEELFL, modelColor, false));
                this.owner.partStates.add(new PartSpec(this.owner, PartType.WHEELFR, modelColor, false));
            }

            PartType targetType = PartType.UNKNOWN;
            Color targetColor = Color.UNKNOWN;

            // Splits at the first dot: BODY.GOLD gives type BODY and colour GOLD; a param with no
            // dot changes nothing and returns UNKNOWN.
            int colorPos = param1.indexOf('.');

            if (colorPos >= 0) {
                targetType = EnumParser.parsePartType(param1.substring(0, colorPos));
                targetColor = EnumParser.parseColor(param1.substring(colorPos + 1, param1.length()));

                boolean found = false;

                switch (targetType) {
                    case DOOR:
                    case WHEEL:
                        for (Iterator iter = this.owner.partStates.iterator(); iter.hasNext(); ) {
                            PartSpec cur = (PartSpec) iter.next();
                            // Matches by the start of the type's string form, so one DOOR or WHEEL
                            // choice can update several states at once.
                            if (cur.partType.toString().startsWith(targetType.toString()) == false) {
                                continue;
                            }

                            // Each matching state toggles independently: if the left door is
                            // already selected in the chosen colour and the right is not, the same
                            // choice deselects the left and selects the right.
                            if ((cur.selected) && (cur.color == targetColor)) {
                                cur.color = modelColor;
                                cur.selected = false;
                            } else {
                                cur.color = targetColor;
                                cur.selected = true;
                            }

                            found = true;
                        }
                        break;
                    default:
                        for (Iterator iter = this.owner.partStates.iterator(); iter.hasNext(); ) {
                            PartSpec cur = (PartSpec) iter.next();
                            if (cur.partType == targetType) {
                                if ((cur.selected) && (cur.color == targetColor)) {
                                    cur.color = modelColor;
                                    cur.selected = false;
                                } else {
                                    cur.color = targetColor;
                                    cur.selected = true;
                                }

                                found = true;
                                break;
                            }
                        }
                }

                if (!found) {
                    this.owner.partStates.add(new PartSpec(this.owner, targetType, targetColor, true));
                }

                Result pageResult = taskSender.send("Form.GetViewValue", 0, 0L, "ActivatedPage", 0L, context);
                String pageName = (pageResult != null) ? (String) pageResult.response.get("ActivatedPage") : null;

                if (pageName != null) {
                    // A live rotator is cancelled first so only the thread for the newest
                    // selection keeps updating pages.
                    if ((this.owner.pageRotator != null) && (this.owner.pageRotator.isAlive())) {
                        this.owner.pageRotator.cancel();
                    }

                    // The active angle is rebuilt here synchronously; the thread receives the
                    // remaining four angles.
                    if (pageName.equalsIgnoreCase("SIDE")) {
                        this.owner.buildPageIcons(ViewAngle.SIDE);
                        this.owner.pageRotator = new PartInvalidateThread(this.owner, new ViewAngle[]{ViewAngle.TOP, ViewAngle.FRONT, ViewAngle.BACK, ViewAngle.STEREO}, taskSender, context);
                    } else if (pageName.equalsIgnoreCase("TOP")) {
                        this.owner.buildPageIcons(ViewAngle.TOP);
                        this.owner.pageRotator = new PartInvalidateThread(this.owner, new ViewAngle[]{ViewAngle.SIDE, ViewAngle.FRONT, ViewAngle.BACK, ViewAngle.STEREO}, taskSender, context);
                    } else if (pageName.equalsIgnoreCase("FRONT")) {
                        this.owner.buildPageIcons(ViewAngle.FRONT);
                        this.owner.pageRotator = new PartInvalidateThread(this.owner, new ViewAngle[]{ViewAngle.SIDE, ViewAngle.TOP, ViewAngle.BACK, ViewAngle.STEREO}, taskSender, context);
                    } else if (pageName.equalsIgnoreCase("BACK")) {
                        this.owner.buildPageIcons(ViewAngle.BACK);
                        this.owner.pageRotator = new PartInvalidateThread(this.owner, new ViewAngle[]{ViewAngle.SIDE, ViewAngle.FRONT, ViewAngle.TOP, ViewAngle.STEREO}, taskSender, context);
                    } else if (pageName.equalsIgnoreCase("STEREO")) {
                        this.owner.buildPageIcons(ViewAngle.STEREO);
                        this.owner.pageRotator = new PartInvalidateThread(this.owner, new ViewAngle[]{ViewAngle.SIDE, ViewAngle.FRONT, ViewAngle.TOP, ViewAngle.BACK}, taskSender, context);
                    }

                    if (this.owner.pageRotator != null) {
                        // Priority 4 is one below Thread.NORM_PRIORITY.
                        this.owner.pageRotator.setPriority(4);
                        this.owner.pageRotator.start();
                    }
                }

                // Runs whether or not the active page name could be read.
                if (taskSender != null) {
                    taskSender.send("Form.Invalidate", 0, 0L, null, 0L, context);
                }

                result.type = ErrorCode.OK;
            }
        }

        return result;
    }
}
