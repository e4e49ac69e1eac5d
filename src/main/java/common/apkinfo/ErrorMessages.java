/*
 * Maps error codes to Chinese display text and parses codes from their names; both lookups are
 * linear scans over small fixed tables.
 */
package common.apkinfo;

public class ErrorMessages {

    /**
     * Pairs of ErrorCode and message; messageFor casts second to String, so every entry needs a
     * String there. OK maps to an empty message.
     */
    protected static ObjectPair[] messages = new ObjectPair[] {
            new ObjectPair(ErrorCode.OK, ""),
            new ObjectPair(ErrorCode.UNKNOWN, "未知错误"),
            new ObjectPair(ErrorCode.UNIMPLEMENTED, "未实现或部属"),

            new ObjectPair(ErrorCode.NETWORK, "网络错误"),
            new ObjectPair(ErrorCode.TIMEOUT, "超时错误"),
            new ObjectPair(ErrorCode.MEMORY, "内存错误"),
            new ObjectPair(ErrorCode.STORAGE, "储存器错误"),
            new ObjectPair(ErrorCode.FILE, "文件错误"),
            new ObjectPair(ErrorCode.OS, "操作系统错误"),

            new ObjectPair(ErrorCode.INVALID_VERSION, "无效的版本"),
            new ObjectPair(ErrorCode.INVALID_ACTION, "无效的操作"),
            new ObjectPair(ErrorCode.INVALID_INPUT, "无效的输入"),
            new ObjectPair(ErrorCode.INVALID_RESULT, "无效的结果"),
            new ObjectPair(ErrorCode.INVALID_TYPE, "无效的类型"),
            new ObjectPair(ErrorCode.INVALID_DATA, "无效的数据"),

            new ObjectPair(ErrorCode.INVALID_USER, "无效的用户"),
            new ObjectPair(ErrorCode.INVALID_USER_PSD, "无效的用户或密码"),
            new ObjectPair(ErrorCode.INVALID_SESSION, "无效的会话"),
            new ObjectPair(ErrorCode.INVALID_PERMISSION, "无效的授权"),
            new ObjectPair(ErrorCode.INVALID_LICENSE, "无效的许可"),
            new ObjectPair(ErrorCode.INVALID_SERVER, "无效的服务器"),
            new ObjectPair(ErrorCode.INVALID_CLIENT, "无效的客户端"),
            new ObjectPair(ErrorCode.OTHER, "其它错误")
    };

    public ErrorMessages() {

    }

    /**
     * Matches the enum constant names ignoring case, so "timeout" gives TIMEOUT; null or an
     * unknown name gives UNKNOWN rather than null.
     */
    public static ErrorCode fromName(String name) {
        ErrorCode code = ErrorCode.UNKNOWN;
        if (name != null) {
            for (ErrorCode item : ErrorCode.values()) {
                if (name.equalsIgnoreCase(item.name())) {
                    code = item;
                    break;
                }
            }
        }

        return code;
    }

    /**
     * Compares by identity, which is enough for enum constants; a code with no entry, or null,
     * gives an empty string.
     */
    public static String messageFor(ErrorCode code) {

        String msg = "";
        for (ObjectPair item : messages) {
            if (item.first == code) {
                msg = (String) item.second;
                break;
            }
        }

        return msg;
    }
}
