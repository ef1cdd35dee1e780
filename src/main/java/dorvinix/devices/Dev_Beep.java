/*
 * Beeps for the given time through a new DevGpio, treating any non-negative native result as
 * success.
 */
package dorvinix.devices;

public class Dev_Beep {
	
	/********************************************************************
	* 功能：打开蜂鸣器,蜂鸣
	* 参数：ms 蜂鸣延时
	* 返回值：true 成功；
	* false 失败
	********************************************************************/

	public boolean Beep(long mstime){
		
		DevGpio dev = new DevGpio();
		int ret = dev.Beep(mstime);
		
		return ret>=0?true:false;	
	}

}
