/*
 * Result codes for the client; ErrorMessages maps each one to display text and finds them by
 * case-insensitive name.
 */
package common.apkinfo;

public enum ErrorCode {

    OK,
    UNKNOWN,
    UNIMPLEMENTED,

    NETWORK,
    TIMEOUT,
    MEMORY,
    STORAGE,
    FILE,
    OS,

    INVALID_VERSION,
    INVALID_ACTION,
    INVALID_INPUT,
    INVALID_RESULT,
    INVALID_TYPE,
    INVALID_DATA,

    INVALID_USER,
    INVALID_USER_PSD,
    INVALID_SESSION,
    INVALID_PERMISSION,
    INVALID_LICENSE,
    INVALID_SERVER,
    INVALID_CLIENT,
    OTHER
}
