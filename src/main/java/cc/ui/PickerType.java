/*
 * Chooses which pickers DateTimeDialog creates: a date picker, a time picker, or both stacked.
 * parseType matches these names without regard to case.
 */
package cc.ui;

////////////////////////////////////////////////////////
//
/**
 * 日期时间选择类型
 */
public enum PickerType
{
    DATE,
    TIME,
    DATETIME,
}
