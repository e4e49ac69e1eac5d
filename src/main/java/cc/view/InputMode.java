/*
 * Content mode of the input bar, switched by the Voice and Text buttons in InputEventHandler.
 */
package cc.view;

// 输入栏的内容模式.
public enum InputMode {
	TEXT, VOICE
}
