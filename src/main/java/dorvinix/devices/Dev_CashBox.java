/*
 * Opens the cash box through a new DevGpio, mapping a non-negative native result to true and a
 * negative one to false.
 */
package dorvinix.devices;

public class Dev_CashBox {
	/********************************************************************
	* 功能：打开钱箱
	* 参数：无
	* 返回值：true 成功；
	* false 失败
	********************************************************************/

	public boolean UnLock(){
		DevGpio dev = new DevGpio();
		int ret = dev.CashBox_Unlock();
		return ret>=0?true:false;
	}

}
