/*
 * Decodes a server reply made of a text header that ends at the first zero byte, followed by a
 * body. parse() resets every field and splits the header into key="value"; pairs with
 * TextUtils.parseAttributeList. It copies the known keys into the public fields. It then keeps the
 * body either as raw bytes, when DataFormat is binary, or as a list of zero-terminated strings.
 * Callers read the fields directly, and isParsed() reports whether the last parse finished without
 * an exception.
 */
package common.apkinfo;

import java.util.ArrayList;

public class ApiResponse
{
    /**
     * Stays UNKNOWN unless the header has an Error or ErrorType key; when both appear, whichever
     * comes later in the header wins.
     */
    public ErrorCode status = ErrorCode.UNKNOWN;

    /**
     * Decoded header; when a zero byte ends it, that byte is decoded too and stays as the last
     * character.
     */
    public String text = null;

    public String target = null;

    public String postField = null;

    public String errorString = null;

    public String title = null;

    public String dataFormat = null;

    public String dataFolder = null;

    public boolean isTempPath = false;

    public String serviceAddress = null;

    public String serviceInfo = null;

    public String redirect = null;

    public String redirectParams = null;

    public String action = null;

    public String[] fieldNames = null;

    public int[] fieldFlags = null;

    public int dataKey = 0;

    public long sessionId = 0;

    public boolean repostback = false;

    /**
     * parse() replaces this with the list of NamedValue pairs from the header, in header order,
     * including keys that map to no field.
     */
    public ArrayList entries = new ArrayList(16);

    /**
     * Body strings, one per zero-terminated segment, filled only when the data format is not
     * binary.
     */
    public ArrayList<String> strings = new ArrayList<String>(4);

    public byte[] binaryData = null;

    private boolean parsed = false;


    public ApiResponse()
    {
    }

    /**
     * Parses at once; a constructor cannot report failure, so check isParsed() afterwards.
     */
    public ApiResponse(byte[] data, String encoding)
    {
        parse(data, encoding);
    }

    /**
     * entries and strings are cleared in place, so a list obtained earlier from those fields is
     * emptied too.
     */
    public void reset()
    {
        status = ErrorCode.UNKNOWN;
        text = null;
        target = null;
        postField = null;
        errorString = null;
        title = null;
        dataFormat = null;
        dataFolder = null;
        serviceAddress = null;
        serviceInfo = null;
        isTempPath = false;
        redirect = null;
        redirectParams = null;
        action = null;
        dataKey = 0;
        sessionId = 0;
        entries.clear();
        strings.clear();
        binaryData = null;
        repostback = false;
        fieldNames = null;
        fieldFlags = null;
        parsed = false;
    }

    /**
     * Returns true and sets parsed only when decoding completes. Null data returns false. An
     * unsupported encoding name throws inside and is caught, returning false with whatever fields
     * were set before the failure.
     */
    public boolean parse(byte[] data, String encoding)
    {
        boolean isOK = false;
        try
        {
            reset();
            if (data == null)
                return false;
            if (encoding == null)
                encoding = "GB2312";

            int dataLen = data.length;
            int i;
            // Finds the first zero byte. For bytes 'A','=','"','1','"',0,'x',0 the loop stops at i
            // = 5, text covers bytes 0..5, and i becomes 6, the first body byte.
            for (i = 0; i < dataLen; i++)
            {
                if (data[i] == '\0')
                {
                    byte[] buffer = new byte[i + 1];
                    for (int m = 0; m <= i; m++)
                    {
                        buffer[m] = data[m];
                    }
                    text = new String(buffer, encoding);
                    i++;
                    break;
                }
            }
            // With no zero byte, the whole input is header and the body is empty. A zero byte as
            // the very last byte also leads here, decoding the same bytes again.
            if (i == dataLen)
            {
                text = new String(data, encoding);
            }
            // The header ends right after the first zero byte
            int headerLen = i;
            // Keys are matched case-insensitively, unknown keys are skipped, and a repeated key
            // overwrites the earlier value. Malformed header text ends the pair list at the last
            // complete pair.
            if (text != null && text.length() > 0)
            {
                entries = TextUtils.parseAttributeList(text, '=', '"', ';', new char[]{' ', '\t', '\r', '\n'});
                for (NamedValue pair: (ArrayList<NamedValue>) entries)
                {
                    if (pair.key.compareToIgnoreCase("Target") == 0)
                    {
                        target = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("Error") == 0)
                    {
                        try
                        {
                            // A numeric code from 0 to 11 maps to a fixed status and any other
                            // number maps to OTHER. A non-numeric value throws here and is looked
                            // up by name instead.
                            int errCode = Integer.valueOf(pair.value);
                            switch (errCode)
                            {
                                case 0: status = ErrorCode.OK; break;
                                case 1: status = ErrorCode.NETWORK; break;
                                case 2: status = ErrorCode.TIMEOUT; break;
                                case 3: status = ErrorCode.INVALID_INPUT; break;
                                case 4: status = ErrorCode.INVALID_RESULT; break;
                                case 5: status = ErrorCode.INVALID_PERMISSION; break;
                                case 6: status = ErrorCode.INVALID_SESSION; break;
                                case 7: status = ErrorCode.INVALID_TYPE; break;
                                case 8: status = ErrorCode.INVALID_USER; break;
                                case 9: status = ErrorCode.INVALID_LICENSE; break;
                                case 10: status = ErrorCode.INVALID_SERVER; break;
                                case 11: status = ErrorCode.INVALID_VERSION; break;
                                default: status = ErrorCode.OTHER; break;
                            }
                        }
                        catch (Exception ex)
                        {
                            status = ErrorMessages.fromName(pair.value);
                        }
                    }
                    else if (pair.key.compareToIgnoreCase("ErrorType") == 0)
                    {
                        status = ErrorMessages.fromName(pair.value);
                    }
                    else if (pair.key.compareToIgnoreCase("ErrorString") == 0)
                    {
                        errorString = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("Title") == 0)
                    {
                        title = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("PostField") == 0)
                    {
                        postField = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("DataFormat") == 0)
                    {
                        dataFormat = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("DataFolder") == 0)
                    {
                        dataFolder = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("IsTempPath") == 0)
                    {
                        isTempPath = ValueParser.parseBoolean(pair.value, isTempPath);
                    }
                    else if (pair.key.compareToIgnoreCase("DataKey") == 0)
                    {
                        // A value that fails to parse leaves the field at its reset value of 0;
                        // hex with a 0x prefix is accepted.
                        dataKey = ValueParser.parseInt(pair.value, dataKey);
                    }
                    else if (pair.key.compareToIgnoreCase("SessionId") == 0)
                    {
                        sessionId = ValueParser.parseLong(pair.value, sessionId);
                    }
                    else if (pair.key.compareToIgnoreCase("ServiceAddress") == 0)
                    {
                        serviceAddress = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("ServiceInfo") == 0)
                    {
                        serviceInfo = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("Redirect") == 0)
                    {
                        redirect = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("RedirectParams") == 0)
                    {
                        redirectParams = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("Action") == 0)
                    {
                        action = pair.value;
                    }
                    else if (pair.key.compareToIgnoreCase("Repostback") == 0)
                    {
                        repostback = ValueParser.parseBoolean(pair.value, repostback);
                    }
                    else if (pair.key.compareToIgnoreCase("FieldNames") == 0)
                    {
                        // splitByString returns null for an empty value, leaving fieldNames null;
                        // empty items between commas are kept as empty names.
                        String[] sv = TextUtils.splitByString(pair.value, ",");
                        if (sv != null)
                        {
                            int n = sv.length;
                            fieldNames = new String[n];
                            for (int m = 0; m < n; m++)
                            {
                                fieldNames[m] = sv[m];
                            }
                        }
                    }
                    else if (pair.key.compareToIgnoreCase("FieldFlags") == 0)
                    {
                        String[] sv = TextUtils.splitByString(pair.value, ",");
                        if (sv != null)
                        {
                            int n = sv.length;
                            fieldFlags = new int[n];
                            for (int m = 0; m < n; m++)
                            {
                                // Items are not trimmed, so "1, 2" gives flags 1 and 0 because "
                                // 2" fails to parse.
                                fieldFlags[m] = ValueParser.parseInt(sv[m], 0);
                            }
                        }
                    }
                }
            }

            // The body starts right after the header's zero byte; with no zero byte it is empty.
            int bodyLen = dataLen - headerLen;
            if (bodyLen < 0)
                return false;
            // Binary format keeps the whole body verbatim, including any zero bytes.
            if (dataFormat != null && dataFormat.compareToIgnoreCase("binary") == 0)
            {
                binaryData = new byte[bodyLen];
                System.arraycopy(data, headerLen, binaryData, 0, bodyLen);
            }

            else
            {
                int segStart, segLen;
                // headerLen is reused as the start of the current segment and moves past each zero
                // byte. Body bytes 'a','b',0,0,'c' yield "ab" and "", and the trailing "c" has no
                // terminator, so it is not added.
                int k = headerLen;
                while (k < dataLen)
                {
                    if (data[k] == 0)
                    {
                        segStart = headerLen;
                        segLen = k - segStart;
                        byte[] buffer = new byte[segLen];
                        for (int m = segStart; m < k; m++)
                        {
                            buffer[m - segStart] = data[m];
                        }
                        String str = new String(buffer, encoding);
                        strings.add(str);
                        headerLen += segLen + 1;
                    }
                    k++;
                }
            }
            // Reached only if nothing threw; isOK then becomes the parsed flag.
            isOK = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        parsed = isOK;
        return isOK;
    }

    public boolean isParsed()
    {
        return parsed;
    }
}
