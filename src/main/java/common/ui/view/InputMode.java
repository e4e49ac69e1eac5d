/*
 * Values that EditField compares its mode string against; PASSWORD hashes the looked-up value.
 */
package common.ui.view;

public enum InputMode {

	// 普通输入
	TEXT,

	// 密码
	PASSWORD,

	// 数字
	NUMBER

}
