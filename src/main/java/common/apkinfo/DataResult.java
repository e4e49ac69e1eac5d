/*
 * Holds a parsed ApiResponse with valid, loaded and message fields, and reports which body shape
 * the response carries; both checks require valid to be set.
 */
package common.apkinfo;

public class DataResult
{
    public boolean valid = false;

    public boolean loaded = false;

    public ApiResponse response = null;

    public String message = "";

    /**
     * True for a valid StringTable reply whose body has exactly one string per field name, for
     * example 3 FieldNames and 3 strings; the format name is compared case-insensitively.
     */
    public boolean isStringTable()
    {
        return (valid && response != null && response.dataFormat != null
                && response.dataFormat.compareToIgnoreCase("StringTable") == 0
                && response.fieldNames != null && response.strings != null
                && response.fieldNames.length == response.strings.size());
    }

    public boolean isBinary()
    {
        return (valid && response != null && response.dataFormat != null
                && response.dataFormat.compareToIgnoreCase("Binary") == 0
                && response.binaryData != null);
    }
}
