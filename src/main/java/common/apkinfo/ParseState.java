/*
 * States of the TextUtils attribute parsers, in the order one key="value" pair passes through
 * them, ending at the value-end mark.
 */
package common.apkinfo;

enum ParseState {
    ReadKeywordFirstChar, ReadKeywordChar, ReadLeftQuotationMark, ReadValues, ReadPartition;
}
