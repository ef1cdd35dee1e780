/*
 * Maps numeric printer status and error codes to fixed Chinese messages for display; the constants
 * are the codes, and GetLastPrintErr turns one into text, handling the 0x20 to 0x28 status group
 * in a nested switch.
 */
package com.dorvinix;

public final class JmError 
{
	/**
	 * 未知错误
	 */
	public static final int ER_UNKOWN = 0x0F;
	/**
	 * 打开打印机失败
	 */
	public static final int ER_PR_OPEN = 0x10;
	/**
	 * 发送数据到打印机失败
	 */
	public static final int ER_PR_SEND = 0x11;
	/**
	 * 打印机无响应
	 */
	public static final int ER_PR_READ = 0x12;
	
	/**
	 * 打印数据指针为空
	 */
	public static final int ER_PR_DATA_NULL = 0x15;
	
	/**
	 * 无错误 - 正常状态
	 */
	public static final int PRINTER_OK= 0x00;
	
	/**
	 * 接收缓存不足
	 */
	public static final int ER_PR_RecvBuf = 0x1E;
	
	/**
	 * 参数错误，超出范围
	 */
	public static final int ER_PR_PARM = 0x1F;
	

	/**
	 * Codes 0x20 through 0x28 share one outer case group in GetLastPrintErr and get their text
	 * from its inner switch, apart from the lower-range errors above.
	 */
	public static final int ER_PR_OK = 0x20;
	public static final int ER_PR_ERROR = 0x21;
	public static final int ER_PR_TOOHOT = 0x22;
	public static final int ER_PR_BLACKCHK = 0x23;
	public static final int ER_PR_CONTINUE = 0x24;
	public static final int ER_PR_RECEIVE = 0x25;
	public static final int ER_PR_NOTPAPER = 0x26;
	public static final int ER_PR_RESET_FAIL = 0x27;
	public static final int ER_PR_RESPONSE_FAIL = 0x28;
	
	
	/**
	 * Catch-all code with its own message instead of falling to the unknown-error default.
	 */
	public static final int ER_GS_OTHER = 0xFF;
	
	/**
	 * Every path assigns a literal, so the result is never null; any unlisted code, for example
	 * 0x13, reaches the outer default and yields the unknown-error text.
	 */
	public static String GetLastPrintErr(int ER_Code)
	{
		String errStr = "";
		
		switch(ER_Code)
		{
			case PRINTER_OK:
				errStr = "打印机操作成功";
				break;
			case ER_PR_OPEN:
				errStr = "打开打印机失败!";
				break;
			case ER_PR_SEND:
				errStr = "发送数据到打印机失败!";
				break;
			case ER_PR_READ:
				errStr = "打印机无响应，请检查是否缺纸!";
				break;
			case ER_PR_DATA_NULL:
				errStr = "打印数据指针为空!";
				break;
			case ER_PR_RecvBuf:
				errStr = "接收缓存不足!";
				break;
			case ER_PR_PARM:
				errStr = "参数错误，超出范围!";
				break;
			case ER_PR_ERROR:
				// reported with the same message as a black mark error
				ER_Code = ER_PR_BLACKCHK;		
			case ER_PR_OK:
			case ER_PR_BLACKCHK:
			case ER_PR_TOOHOT:
			case ER_PR_CONTINUE:
			case ER_PR_RECEIVE:
			case ER_PR_NOTPAPER:
			case ER_PR_RESET_FAIL:
			case ER_PR_RESPONSE_FAIL:
				// Second dispatch over the same code picks the message; for 0x21 the code was
				// rewritten to 0x23 just above, so it lands on the black mark case.
				switch(ER_Code)
				{
					case ER_PR_OK:
						errStr = "打印机正常";
						break;
					case ER_PR_BLACKCHK:
						errStr = "黑标检测错误";
						break;
					case ER_PR_TOOHOT:
						errStr = "打印头过热";
						break;
					case ER_PR_CONTINUE:
						errStr = "上电续打请求";
						break;
					case ER_PR_RECEIVE:
						errStr = "接收数据有错误";
						break;
					case ER_PR_NOTPAPER:
						errStr = "打印机缺纸";
						break;
					case ER_PR_RESET_FAIL:
						errStr = "打印机复位异常";
						break;
					case ER_PR_RESPONSE_FAIL:
						errStr = "打印机无响应";
						break;
					default:
						errStr = "未知错误!";
						break;
				}
				break;
			case ER_GS_OTHER:
				errStr = "其它错误";
				break;
			default:
				errStr = "未知错误!";
				break;
		}
		return errStr;
	}
}
