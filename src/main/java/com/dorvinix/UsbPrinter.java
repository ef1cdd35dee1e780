/*
 * Drives a USB printer through SerialPort: Open picks the device path and records the outcome in
 * the shared error code, and each read or write first polls the USB state through IsPrinterReady,
 * which records why it refused.
 */
package com.dorvinix;

import dorvinix.devices.DevGpio;

public class UsbPrinter {
	String DEVICE_NAME_PRINTER_4C = "/dev/lp0";
	String DEVICE_NAME_PRINTER = "/dev/usb/lp0";
	
	SerialPort MyPrinter  =new SerialPort();
	/**
	 * Static, so every instance shares one last-error code; a passing readiness check does not
	 * reset it.
	 */
	static int BASE_ERR_CODE = JmError.PRINTER_OK;
	
	public boolean Open()
	{
		// Holds ER_PR_OK while opening, then PRINTER_OK when the open succeeds or ER_PR_OPEN when it fails.
		BASE_ERR_CODE = JmError.ER_PR_OK;
		
		// Must run before the open so that /dev/usb/lp0 replaces the default path when that device
		// exists.
		oldMainBoard();
		boolean ret = false;
		
		try
		{
			ret = MyPrinter.Open(DEVICE_NAME_PRINTER_4C);
		}
		catch(Exception e)
		{
			// An exception returns false without setting ER_PR_OPEN, leaving the code at ER_PR_OK.
			return false;
		}
		
		if (ret)
			BASE_ERR_CODE = JmError.PRINTER_OK;
		else
			BASE_ERR_CODE = JmError.ER_PR_OPEN;
		
		return ret;	
	}
	
	public boolean Close()
	{
		return MyPrinter.Close();
	}
	
	public String ReadString(int readLength)
	{
		 if(!IsPrinterReady())
		 return null;
		  
		return MyPrinter.ReadString(readLength);
	}
	
	public byte[] ReadBuf(int readLength)
	{
		 if(!IsPrinterReady())
		 return null;
		 
		return MyPrinter.ReadBuf(readLength);
	}
	
	public boolean WriteString(String sendStr)
	{
		boolean rtnValue = false;
		
		if(IsPrinterReady())		
			rtnValue = MyPrinter.WriteString(sendStr);
	 
		return rtnValue;
	}
	
	public boolean WriteBuf(byte[] sendBuf, int len)
	{
		 if(!IsPrinterReady())
			  return false;
		  
		return MyPrinter.WriteBuf(sendBuf, len);
	}
	
	public boolean IsPrinterReady()
	{  
		int mState = 0;

		// Polls up to three times; a low byte of 0xff counts as no answer, and three such answers
		// set ER_PR_RESPONSE_FAIL.
		for (int i = 0; i < 3; i++)
		{
			mState =  MyPrinter.GetUsbState();
			if ((mState & 0xff) != 0xff)
				break;
			if (i == 2)
			{		
				BASE_ERR_CODE = JmError.ER_PR_RESPONSE_FAIL;
				return false;	
			}
		}		
        // Both bits of 0x18 must be set: a state of 0x18 or 0x1C passes, while 0x08 sets
        // ER_PR_NOTPAPER.
        if ((mState & 0x18) == 0x18)
        
        	 return true;	           
    	
    	  BASE_ERR_CODE = JmError.ER_PR_NOTPAPER;
        return false; 
	} 
	
	
	public void oldMainBoard()
	{		 
		if(MyPrinter.IsUsbDevExists(DEVICE_NAME_PRINTER))
		{
			DEVICE_NAME_PRINTER_4C = DEVICE_NAME_PRINTER;
		}
	}  
		 	
	public boolean UnLock()
	{
		boolean ret = false;
		// A new DevGpio is built on each call, and any non-negative return counts as success.
		DevGpio dev = new DevGpio();
		ret = dev.ELock_Unlock() >=0;		
		return ret;
	}
	
	public boolean UnLockOfCashBox()
	{
		boolean ret = false;
		DevGpio dev = new DevGpio();
		ret = dev.CashBox_Unlock() >=0;		
		return ret;
	}
		
	public String GetLastPrintErr()
	{		
		return JmError.GetLastPrintErr(BASE_ERR_CODE);
	}
	
	public int GetLastPrintErrCode()
	{		
		return BASE_ERR_CODE;
	}
	
	
	
}
