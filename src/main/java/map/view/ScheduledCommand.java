package map.view;

import java.util.Timer;

import org.w3c.dom.Element;

import common.apkinfo.ValueParser;

/**
 * delay and period are -1 when absent.
 */
public class ScheduledCommand {

    public ActionItem action = null;
    public long delay = -1;
    public long period = -1;
    /**
     * Every instance creates a Timer, including instances that fromXml discards when parsing
     * fails.
     */
    public Timer timer = new Timer();
    public boolean scheduled = false;

    /**
     * load scheduled command data from an XML element
     * @param xml data node to load data from
     * @return new command instance constructed from the data node, or null on error
     */
    public static ScheduledCommand fromXml(Element xml)
    {
        ScheduledCommand result = new ScheduledCommand();
        try
        {
            result.action = ActionItem.fromElement(xml);
            // Parsed as int, so values above Integer.MAX_VALUE milliseconds cannot be expressed.
            result.delay = ValueParser.parseInt(xml.getAttribute("delay"), -1);
            result.period = ValueParser.parseInt(xml.getAttribute("interval"), -1);
        }
        catch (Exception e)
        {
            result = null;
            e.printStackTrace();
        }
        return result;
    }
}
