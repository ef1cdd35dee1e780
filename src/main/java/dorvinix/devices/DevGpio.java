/*
 * Bridges Java to the native DevGpio library, loaded once when the class initializes; each public
 * method forwards to a native call and returns its int status.
 */
package dorvinix.devices;

public class DevGpio {
	static{
		try {
			System.loadLibrary("DevGpio");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public DevGpio(){
		
	}
	private native int ELockUnlock();
	private native int BeepOn();
	private native int BeepOff();
	private native int BeepBeep(long mtime);
	private native int CashBoxUnlock();
	
	public int ELock_Unlock(){
		return ELockUnlock();
	}
	public int Beep_On(){
		return BeepOn();
	}
	public int Beep_Off(){
		return BeepOff();	
	}
	public int Beep(long mtime){
		return BeepBeep(mtime);
	}
	public int CashBox_Unlock(){
		return CashBoxUnlock();
	}
}
