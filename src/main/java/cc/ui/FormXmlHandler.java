/*
 * Builds a form from a parsed XML configuration, one node at a time, by matching each node's full
 * path against a fixed set of element paths. Named values, event handlers and the form name come
 * from the form given to the constructor, while the title and the view slots go to the form passed
 * as the visit parameter. Color entries write into the shared global default style, so they affect
 * every user of that style, not just this form. A nested view action is attached to the most
 * recently added slot, so its view must have been visited before it.
 */
package cc.ui;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.ObjectPair;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.apkinfo.XmlNode;
import common.apkinfo.XmlNodeVisitor;
import common.ui.Background;
import common.ui.Border;
import common.ui.Margin;
import common.ui.UiStyle;
import common.ui.view.Dimension;

import java.util.ArrayList;

/**
 * Visitor that turns configuration nodes into form values, global style colors, event handlers and
 * view slots; it keeps no state of its own beyond the form it was built with.
 */
class FormXmlHandler implements XmlNodeVisitor {

    /**
     * Receives values and handlers and supplies token expansion and the owner name; it can differ
     * from the form passed to visit.
     */
    final FormLayout form;

    FormXmlHandler(final FormLayout form) {
        this.form = form;
    }


    /**
     * Every branch returns true, including nodes that are ignored, nodes that are null and nodes
     * without attributes.
     */
    @Override
    public boolean visit(XmlNode node, Object param) {
        // A null node or parameter is skipped without any effect.
        if (node == null || param == null) {
            return true;
        }

        // The parameter must be a FormLayout or this cast throws; it receives the title and the
        // view slots.
        FormLayout target = (FormLayout) param;
        // Paths are compared ignoring case, and a node whose path matches none of the branches
        // below changes nothing.
        String path = node.getFullPath();

        //------/ <value id=..>text</value>
        if (path.equalsIgnoreCase("/configuration/form/values/value")) {
            // An element without attributes falls through to the final return, so its text is
            // never stored.
            final NamedValue attrs[] = node.attributes;
            if (attrs != null) {
                String id = null;
                for (NamedValue a : attrs) {
                    // If id appears more than once, the last one wins; the element text is stored
                    // as it is, without trimming.
                    if (a.matchesKey("id")) {
                        id = a.value;
                    }
                }
                // Without an id the text is dropped.
                if (id != null) {
                    form.addValue(id, node.text);
                }
                return true;
            }

            //------/ <color id=.. value=..
        } else if (path.equalsIgnoreCase("/configuration/form/colors/color")) {
            final NamedValue attrs[] = node.attributes;
            if (attrs != null) {
                String id = null;
                // A color with no value attribute, or one the parser rejects, sets the entry to 0.
                int val = 0;
                for (NamedValue a : attrs) {
                    if (a.matchesKey("id")) {
                        // The id is trimmed but matched ignoring case, so " textshadow " sets
                        // textShadow.
                        id = (a.value == null ? null : a.value.trim());
                    } else if (a.matchesKey("value")) {
                        val = ValueParser.parseIntOrColor(a.value, 0);
                    }
                }
                // Matching happens after the loop, so value may come before or after id; an
                // unknown id leaves the style unchanged.
                if (id != null) {
                    if (id.equalsIgnoreCase("Background")) {
                        // This writes the static default style, shared across forms, and a later
                        // color with the same id overwrites it.
                        UiStyle.defaultStyle.background = val;
                    } else if (id.equalsIgnoreCase("BackgroundSelected")) {
                        UiStyle.defaultStyle.backgroundSelected = val;
                    } else if (id.equalsIgnoreCase("Border")) {
                        UiStyle.defaultStyle.border = val;
                    } else if (id.equalsIgnoreCase("Text")) {
                        UiStyle.defaultStyle.text = val;
                    } else if (id.equalsIgnoreCase("TextSelected")) {
                        UiStyle.defaultStyle.textSelected = val;
                    } else if (id.equalsIgnoreCase("TextSelectedShadow")) {
                        UiStyle.defaultStyle.textSelectedShadow = val;
                    } else if (id.equalsIgnoreCase("TextShadow")) {
                        UiStyle.defaultStyle.textShadow = val;
                    } else if (id.equalsIgnoreCase("TextMain")) {
                        UiStyle.defaultStyle.textMain = val;
                    } else if (id.equalsIgnoreCase("TextMainShadow")) {
                        UiStyle.defaultStyle.textMainShadow = val;
                    } else if (id.equalsIgnoreCase("TitleBegin")) {
                        UiStyle.defaultStyle.titleBegin = val;
                    } else if (id.equalsIgnoreCase("TitleEnd")) {
                        UiStyle.defaultStyle.titleEnd = val;
                    } else if (id.equalsIgnoreCase("TitleText")) {
                        UiStyle.defaultStyle.titleText = val;
                    } else if (id.equalsIgnoreCase("TitleTextShadow")) {
                        UiStyle.defaultStyle.titleTextShadow = val;
                    } else if (id.equalsIgnoreCase("PanelBegin")) {
                        UiStyle.defaultStyle.panelBegin = val;
                    } else if (id.equalsIgnoreCase("PanelEnd")) {
                        UiStyle.defaultStyle.panelEnd = val;
                    } else if (id.equalsIgnoreCase("PanelFace")) {
                        UiStyle.defaultStyle.panelFace = val;
                    } else if (id.equalsIgnoreCase("PanelMask")) {
                        UiStyle.defaultStyle.panelMask = val;
                    } else if (id.equalsIgnoreCase("PanelText")) {
                        UiStyle.defaultStyle.panelText = val;
                    } else if (id.equalsIgnoreCase("PanelTextShadow")) {
                        UiStyle.defaultStyle.panelTextShadow = val;
                    } else if (id.equalsIgnoreCase("ButtonBegin")) {
                        UiStyle.defaultStyle.buttonBegin = val;
                    } else if (id.equalsIgnoreCase("ButtonEnd")) {
                        UiStyle.defaultStyle.buttonEnd = val;
                    } else if (id.equalsIgnoreCase("ButtonText")) {
                        UiStyle.defaultStyle.buttonText = val;
                    } else if (id.equalsIgnoreCase("ButtonTextShadow")) {
                        UiStyle.defaultStyle.buttonTextShadow = val;
                    } else if (id.equalsIgnoreCase("ButtonBorder")) {
                        UiStyle.defaultStyle.buttonBorder = val;

                    } else if (id.equalsIgnoreCase("ButtonPressedBegin")) {
                        UiStyle.defaultStyle.buttonPressedBegin = val;
                    } else if (id.equalsIgnoreCase("ButtonPressedEnd")) {
                        UiStyle.defaultStyle.buttonPressedEnd = val;
                    } else if (id.equalsIgnoreCase("ButtonPressedText")) {
                        UiStyle.defaultStyle.buttonPressedText = val;
                    } else if (id.equalsIgnoreCase("ButtonPressedTextShadow")) {
                        UiStyle.defaultStyle.buttonPressedTextShadow = val;
                    } else if (id.equalsIgnoreCase("EditBegin")) {
                        UiStyle.defaultStyle.editBegin = val;
                    } else if (id.equalsIgnoreCase("EditEnd")) {
                        UiStyle.defaultStyle.editEnd = val;
                    } else if (id.equalsIgnoreCase("EditFace")) {
                        UiStyle.defaultStyle.editFace = val;
                    } else if (id.equalsIgnoreCase("EditFaceFocusBegin")) {
                        UiStyle.defaultStyle.editFaceFocusBegin = val;
                    } else if (id.equalsIgnoreCase("EditFaceFocusEnd")) {
                        UiStyle.defaultStyle.editFaceFocusEnd = val;
                    } else if (id.equalsIgnoreCase("EditText")) {
                        UiStyle.defaultStyle.editText = val;
                    } else if (id.equalsIgnoreCase("EditTextShadow")) {
                        UiStyle.defaultStyle.editTextShadow = val;
                    } else if (id.equalsIgnoreCase("FocusBox")) {
                        UiStyle.defaultStyle.focusBox = val;
                    } else if (id.equalsIgnoreCase("MenuBorder")) {
                        UiStyle.defaultStyle.menuBorder = val;
                    } else if (id.equalsIgnoreCase("MenuFace")) {
                        UiStyle.defaultStyle.menuFace = val;
                    } else if (id.equalsIgnoreCase("MenuSelected")) {
                        UiStyle.defaultStyle.menuSelected = val;
                    } else if (id.equalsIgnoreCase("MenuText")) {
                        UiStyle.defaultStyle.menuText = val;
                    } else if (id.equalsIgnoreCase("MenuTextDisable")) {
                        UiStyle.defaultStyle.menuTextDisable = val;
                    } else if (id.equalsIgnoreCase("MenuTextShadow")) {
                        UiStyle.defaultStyle.menuTextShadow = val;
                    } else if (id.equalsIgnoreCase("ScrollLine")) {
                        UiStyle.defaultStyle.scrollLine = val;
                    } else if (id.equalsIgnoreCase("ScrollLineBk")) {
                        UiStyle.defaultStyle.scrollLineBk = val;
                    } else if (id.equalsIgnoreCase("ScrollLineFace")) {
                        UiStyle.defaultStyle.scrollLineFace = val;
                    }
                }
                return true;
            }

            //------/ <form title=..
        } else if (path.equalsIgnoreCase("/configuration/form")) {
            // Only the title attribute is used; tokens are expanded in every attribute value
            // before the key is checked.
            final NamedValue attrs[] = node.attributes;
            if (attrs != null) {
                String a_text;
                for (NamedValue a : attrs) {
                    a_text = form.expandTokens(a.value);
                    if (a.matchesKey("title")) {
                        // The expanded title is stored as the target form's sourcePath.
                        target.sourcePath = a_text;
                    }
                }
            }

            // <action event=.. id=.. name=.. styles=.. type=.. target=.. progress=..
        } else if (path.equalsIgnoreCase("/configuration/form/actions/action")) {
            final NamedValue attrs[] = node.attributes;
            if (attrs != null) {
                ActionItem action = new ActionItem();
                // Stays Null unless an event attribute is given, and Null keeps the handler from
                // being registered.
                EventType event_type = EventType.Null;

                for (NamedValue a : attrs) {
                    // The value is trimmed here and again below; a missing value stays null.
                    String a_text = (a.value == null ? null : a.value.trim());
                    if (a_text != null) {
                        a_text = a_text.trim();
                    }
                    if (a.matchesKey("event")) {
                        // FormLayout.parseMode maps the event text to an EventType.
                        event_type = FormLayout.parseMode(a_text);
                    } else if (a.matchesKey("id")) {
                        action.id = a_text;
                    } else if (a.matchesKey("name")) {
                        action.value = a_text;
                    } else if (a.matchesKey("styles")) {
                        action.attrText = a_text;
                        // The styles text is parsed at once, so a repeated styles attribute parses
                        // again and replaces it.
                        action.initAttributes();
                    } else if (a.matchesKey("type")) {
                        action.tag = a_text;
                    } else if (a.matchesKey("target")) {
                        action.target = a_text;
                    } else if (a.matchesKey("progress")) {
                        // The progress attribute is kept in the action's label field.
                        action.label = a_text;
                    }
                }

                // The element text is the body; it replaces target only when non-empty.
                if (node.text != null && node.text.trim().length() > 0)
                    action.target = node.text.trim();
                // ownerId is taken from the constructor's form, not from the param target.
                action.ownerId = form.name;

                // A handler needs both a known event and a non-empty type; otherwise the action is
                // built and then dropped without any message.
                if (event_type != EventType.Null && action.tag != null && action.tag.length() > 0) {
                    // Stored as an event and action pair in the constructor's form, in document
                    // order, so several handlers may share one event.
                    form.handlers.add(new ObjectPair(event_type, action));
                }
                return true;
            }

            // <view id=.. type=.. left=.. top=.. width=.. height=.. layout=..
        } else if (path.equalsIgnoreCase("/configuration/form/views/view")) {
            final NamedValue attrs[] = node.attributes;
            if (attrs != null) {
                // Attributes apply in document order, so a later duplicate key overrides an
                // earlier one. Unset fields keep FormElement's defaults; bkColor passes its current
                // value as the fallback on a parse failure.
                FormElement element = new FormElement(form);

                for (NamedValue a : attrs) {
                    String a_text = (a.value == null ? null : a.value.trim());
                    // Unlike top-level actions, view attributes have their tokens expanded after
                    // trimming.
                    a_text = form.expandTokens(a_text);

                    if (a.matchesKey("id")) {
                        element.name = a_text;
                    } else if (a.matchesKey("type")) {
                        element.type = a_text;
                    } else if (a.matchesKey("BkColor")) {
                        // The current color is the fallback, so an unparsable BkColor keeps the
                        // earlier value.
                        element.bkColor = ValueParser.parseIntOrColor(a_text, element.bkColor);
                    } else if (a.matchesKey("BkFace")) {
                        // The BkFace text becomes a Background stored in font, and below the
                        // BkBorder text becomes a Border in shape.
                        element.font = new Background(a_text);
                    } else if (a.matchesKey("BkBorder")) {
                        element.shape = new Border(a_text);
                    } else if (a.matchesKey("Margin")) {
                        element.padding = new Margin(a_text);
                    } else if (a.matchesKey("Styles")) {
                        // "key=value;key=value" pairs
                        final String[] mapped = TextUtils.splitByString(a_text, ";");
                        // Collects the valid key=value pieces before they are copied into a sized
                        // array.
                        final ArrayList act = new ArrayList(10);
                        int pos;
                        if (mapped != null) {
                            for (String st : mapped) {
                                // Each piece is split at its first '=', so "a=b=c" gives key "a"
                                // and value "b=c"; a piece without '=' is skipped.
                                pos = st.indexOf('=');
                                if (pos >= 0) {
                                    // Only the key is trimmed; " size = 4" gives key "size" and
                                    // value " 4" with its leading space. A piece starting with '='
                                    // gives an empty key.
                                    act.add(new NamedValue(st.substring(0, pos).trim(),
                                            st.substring(++pos, st.length())));
                                }
                            }
                            // styles is left unchanged when no pair parses, so an empty or
                            // all-invalid Styles attribute keeps whatever element.actions already
                            // held.
                            pos = act.size();
                            if (pos > 0) {
                                // A new array replaces the old one whole, so two Styles attributes
                                // do not merge.
                                element.actions = new NamedValue[pos];
                                for (int i = 0; i < pos; i++) {
                                    element.actions[i] = (NamedValue) act.get(i);
                                }
                            }
                        }
                    } else if (a.matchesKey("layout")) {
                        // "anchor" or "anchor:target"
                        int ax = a_text.lastIndexOf(':');
                        // Without a colon the whole text is the anchor and any earlier format is
                        // cleared.
                        if (ax < 0) {
                            element.layoutMode = UiStyle.parseAnchor(a_text);
                            element.format = null;
                        } else {
                            // The split is at the last colon, so "a:b:c" parses anchor "a:b" and
                            // keeps format "c".
                            element.layoutMode = UiStyle.parseAnchor(a_text.substring(0, ax));
                            element.format = a_text.substring(++ax, a_text.length());
                        }

                    } else if (a.matchesKey("left")) {
                        // Missing or invalid left or top values become 0.
                        element.x = ValueParser.parseInt(a_text, 0);
                    } else if (a.matchesKey("top")) {
                        element.y = ValueParser.parseInt(a_text, 0);
                    } else if (a.matchesKey("width")) {
                        // Width and height text are kept as Dimension specs, not parsed to plain
                        // numbers here.
                        element.widthSpec = new Dimension(a_text);
                    } else if (a.matchesKey("height")) {
                        element.heightSpec = new Dimension(a_text);
                    }
                }
                // The slot goes to the target form's list, in document order; nested actions rely
                // on it being last.
                target.slots.add(new ElementHolder(form, element));
                return true;
            }

            // <action type=.. target=.. name=.. styles=.. inside the last view
        } else if (path.equalsIgnoreCase("/configuration/form/views/view/action")) {
            final NamedValue attrs[] = node.attributes;
            if (attrs != null) {
                // A nested action has no event and reads no id or progress attribute; it is
                // attached whatever its type.
                ActionItem action = new ActionItem();

                for (NamedValue a : attrs) {
                    String a_text = (a.value == null ? null : a.value.trim());
                    if (a_text != null) {
                        a_text = a_text.trim();
                    }
                    if (a.matchesKey("type")) {
                        action.tag = a_text;
                    } else if (a.matchesKey("target")) {
                        action.target = a_text;
                    } else if (a.matchesKey("name")) {
                        action.value = a_text;
                    } else if (a.matchesKey("styles")) {
                        action.attrText = a_text;
                        action.initAttributes();
                    }
                }
                // As with top-level actions, non-empty element text replaces the target attribute.
                if (node.text != null && node.text.trim().length() > 0)
                    action.target = node.text.trim();

                // Requires at least one slot in the target form; the action joins the most
                // recently added view, not one chosen by id.
                ElementHolder element = (ElementHolder) target.slots.get(target.slots.size() - 1);
                // The owner is the constructor's form name, even when the slot belongs to a
                // different target form.
                action.ownerId = form.name;
                // Children keep document order within their view.
                element.children.add(action);
                return true;
            }
        }
        return true;
    }

}
