/*
 * Builds a location request preset from a precision name. The name is parsed to a LocateMode, and
 * then priority, accuracy, timeout and max age are filled in for that mode.
 */
package map.view;

/**
 * Location request options.
 *
 */
public class LocationOptions {

    public String provider = "";
    public LocateMode precision = LocateMode.FINE;
    public int priority = 1;
    public int accuracy = 1;
    public int timeoutSec = -1;
    public int maxAge = -1;

    /**
     * Create location options from precision (mode) name
     * @param precisionName precision name to decode (e.g. 'FINE')
     */
    public static LocationOptions create(String precisionName)
    {
        LocationOptions opt = new LocationOptions();

        // For example "coarse" becomes COARSE, giving priority 2, timeoutSec 30 and maxAge 500.
        opt.precision = parsePrecision(precisionName);

        switch (opt.precision)
        {
            case COARSE:
                opt.priority = 2;
                opt.accuracy = 1;
                opt.timeoutSec = 30;
                opt.maxAge = 500;
                break;
            case FINE:
                opt.priority = 1;
                opt.accuracy = 1;
                opt.timeoutSec = 10;
                opt.maxAge = 10;
                break;
            case NAVIGATION:
                opt.priority = 1;
                opt.accuracy = 2;
                opt.timeoutSec = 1;
                opt.maxAge = 3;
                break;
            // A mode without a case keeps the field initialisers, including -1 for timeoutSec and
            // maxAge.
            default:
                break;
        }
        return opt;
    }

    public static LocateMode parsePrecision(String s) {
        LocateMode result = LocateMode.FINE;
        try
        {
            // Matching ignores case; a null or unknown name throws, the exception is printed, and
            // FINE is returned.
            result = LocateMode.valueOf(s.toUpperCase());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

}
