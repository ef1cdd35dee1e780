/*
 * Java wrapper over a native serial library: Open stores the descriptor the native side returns,
 * and the read, write, option and USB state calls pass that stored descriptor back, so Open must
 * run first.
 */
package com.dorvinix;

public class SerialPort {
	private static final String TAG = "SerialPort";
	/**
	 * Stays 0 until Open runs, then keeps whatever Open got, including a negative failure value,
	 * which later calls still pass on.
	 */
	private int Dev_fd = 0;
	
	static {
        System.loadLibrary("SerialPort");
    }
	
	public boolean Open(String Dev)
	{
		 Dev_fd = OpenSerial(Dev);
		 return Dev_fd >= 0;
	}
	
	public boolean Close()
	{
		return CloseSerial(Dev_fd) >= 0;
	}
	
	public boolean SetOption(int nSpeed, int nBits, char nEvent, int nStop)
	{
		return SetSerialOpt(Dev_fd, nSpeed, nBits, nEvent, nStop) >= 0;
	}
	
	public boolean SetBaudrate(int BaudRate)
	{
		return SetSerialBaudrate(Dev_fd, BaudRate) >= 0;
	}
	
	/**
	 * The timeout calls take no descriptor, so on the Java side they are not tied to the port
	 * opened here.
	 */
	public long GetReadTimeOut()
	{
		return GetSerialReadTimeOut();
	}
	
	public boolean SetReadTimeOut(long ReadTimeOut)
	{
		return SetSerialReadTimeOut(ReadTimeOut) >= 0;
	}
	
	public String ReadString(int readLength)
	{
		String rtnStr = null;
		
		byte[] NewBuf = new byte[readLength];
		int len = ReadSerial(Dev_fd, NewBuf, readLength);
		
		// Only the reported count of bytes is decoded, using the platform default charset; a zero
		// or negative count gives null.
		if(len > 0)
			rtnStr = new String(NewBuf, 0, Math.min(len, readLength));
		
		NewBuf = null;	
		return rtnStr;
	}
	
	public byte[] ReadBuf(int readLength)
	{
		byte[] NewBuf = new byte[readLength];
		int len = ReadSerial(Dev_fd, NewBuf, readLength);
		
		// The array is returned at its full readLength size rather than trimmed to the count read.
		if(len > 0)
			return NewBuf;
		else
			return null;
	}
	
	public boolean WriteString(String sendStr)
	{
		byte[] data = sendStr.getBytes();
        // Writes count as success only on a positive count, a stricter test than the >= 0 used by
        // Open, Close and the setters.
        return WriteSerial(Dev_fd, data, data.length) > 0;
	}
	
	public boolean WriteBuf(byte[] sendBuf, int len)
	{
        return WriteSerial(Dev_fd, sendBuf, len) > 0;
	}
	
	public int GetUsbState()
	{
		return GetUsbState(Dev_fd);
	}
	
	public boolean IsUsbDevExists(String Dev)
	{
		return CheckUsbDevExists(Dev) > 0;
	}
	
	
	private static native int OpenSerial(String dev);
	private native int CloseSerial(int fd);
	
	private native int SetSerialOpt(int fd, int speed, int bits, char event, int stop);
	private native int SetSerialBaudrate(int fd, int baudRate);
	private native long GetSerialReadTimeOut();
	private native int SetSerialReadTimeOut(long timeOut);
	
	private native int ReadSerial(int fd, byte[] buf, int length);
	private native int WriteSerial(int fd, byte[] buf, int length);
	
	private native int GetUsbState(int fd);
	private native int CheckUsbDevExists(String dev);
	
}
