/*
 * Carries an ErrorCode with an optional message and data; getMessage returns the message, or the
 * ErrorMessages text for the code when the message is null or empty.
 */
package common.apkinfo;

// 操作返回状态:错误码与文本

public class Status {
	// 状态码
	public ErrorCode type;

	// 错误详细文本
	public String message;

	// 用户数据
	public Object data;

	public Status() {
		type = ErrorCode.UNKNOWN;
		message = null;
		data = null;
	}

	// 用指定的错误码创建 状态
	public Status(ErrorCode ncode) {
		type = ErrorCode.UNKNOWN;
		message = null;
		data = null;
		type = ncode;
	}

	// 获取消息文本: 优先使用自带的消息文本,其次使用系统消息文本
	public String getMessage() {
		String s = this.message;
		if (s == null || s.length() == 0)
			s = ErrorMessages.messageFor(this.type);
		return s;
	}
}
