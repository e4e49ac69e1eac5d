/*
 * Severity levels for MessageDialog. parseLevel matches these names without regard to case, and
 * each level selects a title icon.
 */
package cc.ui;

////////////////////////////////////////////////////////
//
/**
 * 消息级别
 */
public enum MessageLevel
{
    INFO,
    WARNING,
    ERROR,
}
