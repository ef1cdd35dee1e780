/*
 * Sends framed commands to a printer over a serial port and turns its one-byte status replies into
 * error codes. Nearly every public operation follows the same steps. It opens the port, which
 * resets the shared error code, and builds a frame, either with GenerateStr or as a fixed 7-byte
 * array. It then passes the frame to SendPrintCMD or SendPrintRdCMD and closes the port again, so
 * each call stands on its own. SendPrintCMD stores the status byte in LastPrintERR and maps it
 * into BASE_ERR_CODE, which GetLastPrintErr and GetLastPrintErrCode read afterwards. Two static
 * helpers copy a native library out of the app assets and load it, and the two unlock methods use
 * DevGpio instead of the port.
 */
package com.dorvinix;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dorvinix.devices.DevGpio;

public class JmPrinter{
    /**
     * This is static, so every JmPrinter instance shares it. Open() resets it to PRINTER_OK, so it only
     * describes the most recent call.
     */
    static int BASE_ERR_CODE = JmError.PRINTER_OK;
    /**
     * Holds the status byte from the most recent reply that SendPrintCMD read. A failed write or a
     * missing reply leaves the previous value in place. PrintText, PrintText1, PrintText2 and
     * BlackCheck read it after their send.
     */
    byte LastPrintERR = 0;
    /**
     * Open() passes this path to SerialPort.Open and then configures the port with 57600, 8, 'N',
     * 1.
     */
    String DEVICE_NAME_PRINTER = "/dev/ttyS2";
    /**
     * Each instance owns its own port object, while BASE_ERR_CODE is shared across all instances.
     */
    SerialPort MyPrinter = new SerialPort();

    public JmPrinter(){
        // This is the default wait for every reply on this instance. PrintBID and SelfCheck raise
        // it to 28000000 for a single command and then restore it. PrintText2 replaces it with its
        // own value.
        MyPrinter.SetReadTimeOut(15000000);
    }

    /**
     * Copies the asset stream into a file in the app-private "libs" directory in 1024-byte chunks.
     * It then loads that file with System.load and deletes it afterwards.
     */
    private static void initLibs1(Context mycontext) {
        InputStream in = null;
        try {
            in = mycontext.getResources().getAssets().open("XXXXX.zip");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        File dir=mycontext.getDir("libs",Context.MODE_PRIVATE);
        File soFile=new File(dir,"XXXXX.so");
        try {
            FileOutputStream out=new FileOutputStream(soFile);
            byte[]buf=new byte[1024];
            int len;
            // Each pass writes exactly len bytes, so a final partial read of 300 bytes writes 300,
            // not 1024. read returns -1 at end of stream, and the > 0 test stops on that.
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
            in.close();
            out.close();
            // The streams are closed before loading, so the file on disk holds every copied byte
            // when System.load reads it.
            System.load(soFile.getAbsolutePath());
            soFile.delete();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Repeats the copy, load and delete steps of initLibs1 with the same asset name and the same
     * target file name.
     */
    private static void initLibs2(Context mycontext) {
        InputStream in = null;
        try {
            in = mycontext.getResources().getAssets().open("XXXXX.zip");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        File dir=mycontext.getDir("libs",Context.MODE_PRIVATE);
        File soFile=new File(dir,"XXXXX.so");
        try {
            FileOutputStream out=new FileOutputStream(soFile);
            byte[]buf=new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
            in.close();
            out.close();
            System.load(soFile.getAbsolutePath());
            soFile.delete();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
   
    /**
     * Runs initLibs1 and then initLibs2 with the given Context. All three methods are static, so
     * this can run before any JmPrinter is created.
     */
    static void initLibrarys(Context mycontext){
        initLibs1(mycontext);
        initLibs2(mycontext);
    }
    
    private void MyPerror(String Msg){
    }
    
    public String GetLastPrintErr(){
        // Translates the shared code through JmError, so the text reflects whatever the last call
        // on any instance set.
        return JmError.GetLastPrintErr(BASE_ERR_CODE);
    }
    
    public int GetLastPrintErrCode(){
    	// Read this right after the call whose result matters, because the next successful Open()
    	// resets it to PRINTER_OK.
    	return BASE_ERR_CODE;
    }
    
    /**
     * Maps printer status bits to a base error code. When several bits are set, the first match in
     * this order wins, e.g. 0x0A (bits 0x08 and 0x02) gives ER_PR_RESET_FAIL, not ER_PR_RECEIVE.
     */
    private int GetLastBaseErrCode(byte PrintErrCode){
        int ErrCode = 0;
        
        if((PrintErrCode & 0x02) != 0){
            ErrCode = JmError.ER_PR_RESET_FAIL;
        } else if((PrintErrCode & 0x08) != 0){
            ErrCode = JmError.ER_PR_RECEIVE;
        } else if((PrintErrCode & 0x04) != 0){
            ErrCode = JmError.ER_PR_NOTPAPER;
        } else if((PrintErrCode & 0x20) != 0){
            ErrCode = JmError.ER_PR_BLACKCHK;
        } else if((PrintErrCode & 0x40) != 0){
            ErrCode = JmError.ER_PR_TOOHOT;
        } else if((PrintErrCode & 0x10) != 0){
            ErrCode = JmError.ER_PR_CONTINUE;
        } else if((PrintErrCode & 0x80) != 0){
            ErrCode = JmError.ER_PR_ERROR;
        } else if((PrintErrCode) == 0){
            ErrCode = JmError.ER_PR_OK;
        } else {
            // This is reached only when bit 0x01 is the sole bit set, e.g. status 0x01 gives ER_UNKOWN.
            ErrCode = JmError.ER_UNKOWN;
        }
        
        return ErrCode;
    }
    
    /**
     * Adds the first len bytes using byte arithmetic, so the sum wraps modulo 256. For 1B 10 02 00
     * 07 00 the sum is 0x1B+0x10+0x02+0x07 = 0x34, which is the last byte of PrintBID's fixed
     * frame.
     */
    private byte CheckSum(byte[] data,int len){
        byte Sum = 0;
        
        for(int i = 0;i < len;i ++){
            Sum += data[i];
        }
        
        return Sum;
    }
    
    // Frame: ESC 0x10, command, total length (big-endian), parameters, checksum
    private byte[] GenerateStr(byte CmdStype,byte[] Param,int ParamLen){
        // The 6 extra bytes are the two header bytes, the command byte, the two length bytes and
        // the checksum. A one-byte parameter therefore gives a 7-byte frame whose length field is
        // 00 07.
        int nStrLen = ParamLen + 6;
        byte[] RtnStr = new byte[nStrLen];
        
        RtnStr[0] = 0x1B;
        RtnStr[1] = 0x10;
        RtnStr[2] = CmdStype;
        // The length is stored high byte first, and only its low 16 bits are kept. A 300-byte
        // parameter gives length 306, encoded as 0x01 0x32.
        RtnStr[3] = (byte) ((nStrLen >> 8) & 0xFF);
        RtnStr[4] = (byte) (nStrLen & 0xFF);
        for(int i = 0;i < ParamLen;i ++){
            RtnStr[i+5] = Param[i];
        }
        // The checksum covers every byte before it, header included, and goes into the final slot.
        byte nSum = CheckSum(RtnStr,ParamLen + 5);
        RtnStr[ParamLen+5] = nSum;
        
        return RtnStr;
    }
    
    // Reads one leftover byte without changing the current error code
    private boolean ReadRestChar(){
        int tmpValue = BASE_ERR_CODE;
    	int ret = 0;
    	
        byte[] rtnBuf = MyPrinter.ReadBuf(1);
        if(rtnBuf != null) {
            ret = rtnBuf.length;
        }
        
        BASE_ERR_CODE = tmpValue;
        
        // Returns true when at least one byte arrived. Every caller in this class ignores the
        // result and calls this only to take one more byte off the port after the data it read.
        return (ret > 0);
    }
    
    /**
     * An exception from the open itself returns false without setting an error code. A failed
     * open or port setup sets ER_PR_OPEN and closes what was opened.
     */
    public boolean Open(){
    	boolean ret = false;
    	// Clearing the shared code first means each operation that opens the port reports only its
    	// own outcome, not an error left by an earlier call.
    	BASE_ERR_CODE = JmError.PRINTER_OK;
    	
        try {
            ret = MyPrinter.Open(DEVICE_NAME_PRINTER);
            if(ret == true) {
                // The port is configured only after a successful open. If configuration fails, the
                // port is closed again, so a false return from this branch leaves it closed.
                ret = MyPrinter.SetOption(57600,8,'N',1);
                if(ret == false) {
                    BASE_ERR_CODE = JmError.ER_PR_OPEN;
                    MyPrinter.Close();
                }
            }
            else{
                MyPerror("打开打印机串口失败!\n");
                BASE_ERR_CODE = JmError.ER_PR_OPEN;
            }
        }
        catch (Exception e) {
            // ret is true here only when the open succeeded and the exception came afterwards,
            // which is the only case with something to close.
            if(ret == true) {
                BASE_ERR_CODE = JmError.ER_PR_OPEN;
                MyPrinter.Close();
            }
            return false;
        }
        
        return ret;
    }
    
    public boolean Close(){
    	return MyPrinter.Close();
    }
    
    /**
     * Writes len bytes and then waits for exactly one status byte under the current read timeout.
     * A write failure sets ER_PR_SEND, and a missing reply sets ER_PR_READ. Neither path changes
     * LastPrintERR.
     */
    private boolean SendPrintCMD(byte[] Buf,int len){
        boolean ret = MyPrinter.WriteBuf(Buf, len);
        if( ret == false){
            MyPerror("发送数据到打印机失败!\n");
            BASE_ERR_CODE = JmError.ER_PR_SEND;
            return ret;
        }
        byte[] RecvBuf = MyPrinter.ReadBuf(1);
        ret = (RecvBuf != null);
        if(RecvBuf != null){
            LastPrintERR = RecvBuf[0];
        }
        
        if(ret == false) {
            MyPerror("等待打印机返回数据超时!\n");
            BASE_ERR_CODE = JmError.ER_PR_READ;
            return false;
        }
        
        // A reply counted as success still overwrites the shared code: status 0x00 gives ER_PR_OK.
        // A status of 0x04 gives ER_PR_NOTPAPER, and the mask below then returns false.
        BASE_ERR_CODE = GetLastBaseErrCode(LastPrintERR);
        // Mask 0x6F ignores bits 0x10 and 0x80. A status of only those bits returns true, even
        // though BASE_ERR_CODE becomes ER_PR_CONTINUE or ER_PR_ERROR.
        ret = ((LastPrintERR & 0x6F) == 0);
        
        return ret;
    }
    
    /**
     * Writes the command and then reads outLen raw data bytes instead of a status byte. It sets
     * BASE_ERR_CODE only on failure, so after a good read the code stays at the PRINTER_OK that
     * Open() set.
     */
    private boolean SendPrintRdCMD(byte[] inBuf,int inLen,byte[] outBuf,int outLen){
        boolean ret = MyPrinter.WriteBuf(inBuf, inLen);
        if( ret == false){
            MyPerror("发送数据到打印机失败!\n");
            BASE_ERR_CODE = JmError.ER_PR_SEND;
            return false;
        }
        // This buffer check runs after the command has already been written to the port.
        if((outBuf == null) || (outLen > outBuf.length)) { 
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
            return false;
        }
        
        byte[] tmpBuf = MyPrinter.ReadBuf(outLen);
        ret = (tmpBuf != null);

        // A reply shorter than outLen is treated the same as no reply and gives ER_PR_READ.
        if((tmpBuf == null) || (tmpBuf.length < outLen)){
            MyPerror("等待打印机返回数据超时!\n");
            BASE_ERR_CODE = JmError.ER_PR_READ;
            return false;
        }

        // Copies only the first outLen bytes of the reply into outBuf. Any further bytes in the
        // caller's array are left untouched.
        for(int i = 0;i < outLen;i ++){
            outBuf[i] = tmpBuf[i];
        }
        
       
        return ret;
    }
    
	public boolean Back(int StepNum){
		byte[] Buf;
		boolean RtnValue = false;
		
		// Accepts 1 to 48. Anything else sets ER_PR_PARM before the port is opened, so nothing is
		// sent and no Close() is needed.
		if((StepNum <= 0)||(StepNum >= 49)){
            MyPerror("向后退纸超出范围!\n");
            BASE_ERR_CODE = JmError.ER_PR_PARM;
			return false;
		}

		if(Open() == false){
			return false;
		}
		
		byte[] Param = new byte[1];
		Param[0] = (byte)StepNum;
		// Command 0 with one parameter byte gives the 7-byte frame 1B 10 00 00 07 nn followed by
		// the checksum.
		Buf = GenerateStr((byte)0,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
    
	public boolean Feed(int StepNum){
		byte[] Buf;
		boolean RtnValue = false;
		
		// Accepts 1 to 254, which fits the single unsigned byte on the wire. For example, 200 goes
		// out as 0xC8 even though the Java byte is -56.
		if((StepNum <= 0)||(StepNum >= 0xFF)){
            MyPerror("向前进纸超出范围!\n");
            BASE_ERR_CODE = JmError.ER_PR_PARM;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		byte[] Param = new byte[1];
		Param[0] = (byte)StepNum;
		Buf = GenerateStr((byte)1,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	

	public boolean PrintBID(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// This fixed frame is the same as GenerateStr(2, {0}, 1), and its checksum 0x34 is worked
		// through at CheckSum.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x02;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x34;
		
		// The longer wait applies to this one command only. The old timeout is read first and
		// written back once SendPrintCMD returns, whether a reply arrived or not.
		long tmpTimeOut = MyPrinter.GetReadTimeOut();
		MyPrinter.SetReadTimeOut(28000000);
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		MyPrinter.SetReadTimeOut(tmpTimeOut);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}
	
	public boolean SetBID(int BID_Value){
		byte[] Buf;
		boolean RtnValue = false;
		
		// Accepts 0 to 20 inclusive, unlike Back and Feed, which both reject 0.
		if(BID_Value < 0 || BID_Value > 20) {
	        MyPerror("BID值设置超出范围!!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		byte[] Param = new byte[1];
		Param[0] = (byte)BID_Value;
		Buf = GenerateStr((byte)3,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
    
	public boolean SelfCheck(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Same fixed-frame pattern as PrintBID with command 4. The checksum is 0x1B+0x10+0x04+0x07
		// = 0x36.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x04;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x36;
		
		long tmpTimeOut = MyPrinter.GetReadTimeOut();
		MyPrinter.SetReadTimeOut(28000000);
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		MyPrinter.SetReadTimeOut(tmpTimeOut);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}
	
	public boolean BlackCheck(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x05;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x37;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		
		// One extra byte is drained only when the status is nonzero and bit 0x04 is clear. For
		// example, 0x20 drains one byte, while 0x04 or 0x00 drain none. This runs before Close(),
		// so it reads from the still-open port.
		if((LastPrintERR != 0) && ((LastPrintERR & 0x04) != 0x04)){
			ReadRestChar();
		}
		
		Close();
		
		return RtnValue;
	}  	
    
	public boolean GetStatus(byte[] StatusValue){
		byte[] Buf;
		boolean RtnValue = false;

		// A null or empty array is rejected with ER_PR_RecvBuf before the port is opened.
		if((StatusValue == null) || (StatusValue.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x06;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x38;
		byte[] tmpRecBuf = new byte[2];
		// Requests one data byte into a two-byte scratch array. The byte is then copied out
		// unmasked, so a reply of 0xC8 arrives in StatusValue as -56.
		RtnValue = SendPrintRdCMD(Buf,7,tmpRecBuf,1);
		if(RtnValue){
			StatusValue[0] = tmpRecBuf[0];
			// Takes one more byte off the port after the data, while the port is still open.
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}	
	
	
	public boolean PrintText2(byte[] BufStr,int millisecond){
		byte[] Buf;
		boolean RtnValue = false;

		if(BufStr == null){
            MyPerror("打印数据指针为空!\n");
            BASE_ERR_CODE = JmError.ER_PR_DATA_NULL;
			return false;
		}

		if(Open() == false){
			return false;
		}
		
		// The timeout becomes millisecond * 1000 and stays set on MyPrinter after this call, since
		// it is not restored. For example, 500 gives 500000. Values above 2147483 make the int
		// product wrap.
		int ms = millisecond*1000;
		MyPrinter.SetReadTimeOut(ms);
		
		int nStrlen = BufStr.length;
		Buf = GenerateStr((byte)7,BufStr,nStrlen);	
		// The frame length passed equals Buf.length, which is nStrlen + 6. An empty array still
		// sends a 6-byte frame.
		RtnValue = SendPrintCMD(Buf,nStrlen + 6);
		
		Buf = null;
		Close();

		// Any nonzero status fails here, which is stricter than SendPrintCMD's 0x6F mask. Status
		// 0x10 makes SendPrintCMD return true, but this method returns false. The check runs after
		// Close() on the stored status byte.
		if(LastPrintERR != 0){
			return false;
		}
		
		return RtnValue;
	}	
	
	public boolean PrintText(byte[] BufStr){
		byte[] Buf;
		boolean RtnValue = false;

		if(BufStr == null){
            MyPerror("打印数据指针为空!\n");
            BASE_ERR_CODE = JmError.ER_PR_DATA_NULL;
			return false;
		}

		if(Open() == false){
			return false;
		}
		
		// Same as PrintText2 except that it keeps whatever read timeout is currently set on
		// MyPrinter.
		int nStrlen = BufStr.length;
		Buf = GenerateStr((byte)7,BufStr,nStrlen);	
		RtnValue = SendPrintCMD(Buf,nStrlen + 6);
		
		Buf = null;
		Close();

		// Same nonzero-status rule as PrintText2.
		if(LastPrintERR != 0){
			return false;
		}
		
		return RtnValue;
	}	
	
	public boolean PrintText1(byte[] BufStr){
		byte[] Buf;
		boolean RtnValue = false;

		if(BufStr == null){
            MyPerror("打印数据指针为空!\n");
            BASE_ERR_CODE = JmError.ER_PR_DATA_NULL;
			return false;
		}
		
		// Open() is not called here, so the caller must open the port beforehand and close it
		// afterwards. BASE_ERR_CODE is not reset first, but SendPrintCMD sets it on every path it
		// takes.
		int nStrlen = BufStr.length;
		Buf = GenerateStr((byte)7,BufStr,nStrlen);	
		RtnValue = SendPrintCMD(Buf,nStrlen + 6);
		
		Buf = null;

		if(LastPrintERR != 0){
			return false;
		}		
		return RtnValue;
	}		
	
	public boolean PrintPic(byte[] BufStr){
		byte[] Buf;
		boolean RtnValue = false;

		if(BufStr == null){
            MyPerror("打印数据指针为空!\n");
            BASE_ERR_CODE = JmError.ER_PR_DATA_NULL;
			return false;
		}

		if(Open() == false){
			return false;
		}
		
		int nStrlen = BufStr.length;
		// Uses command 8. Unlike the text methods, it returns SendPrintCMD's result directly, so a
		// status of 0x80 alone still returns true.
		Buf = GenerateStr((byte)8,BufStr,nStrlen);	
		RtnValue = SendPrintCMD(Buf,nStrlen + 6);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}
	
	public boolean GetBlackValue(int[] BlackValue){
		byte[] Buf;
		boolean RtnValue = false;

		if((BlackValue == null) || (BlackValue.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x09;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x3B;
		
		byte[] tmpRecBuf = new byte[2];
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,1);
		if(RtnValue){
			// Masking with 255 turns the signed byte into 0..255, so 0xC8 becomes 200 instead of
			// -56.
			BlackValue[0] = tmpRecBuf[0] & 255;
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetBlackValue(int BlackValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		// Accepts 17 to 127 (0x11 to 0x7F), with both bounds excluded.
		if((BlackValue <= 0x10) || (BlackValue >= 0x80)){
            MyPerror("黑标调整超出范围!\n");
            BASE_ERR_CODE = JmError.ER_PR_PARM;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		byte[] Param = new byte[1];
		Param[0] = (byte)BlackValue;
		Buf = GenerateStr((byte)10,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetBlackMode(int mode){
		byte[] Buf;
		boolean RtnValue = false;

		// Only 0 and 1 pass, and other values are rejected before the port is opened.
		if((mode != 1) && (mode != 0)){
            MyPerror("参数错误!\n");
            BASE_ERR_CODE = JmError.ER_PR_PARM;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[]{0x1b, 0x1D, 0x1E, 0x05, 0x01, 0x1b, 0x1D, 0x1f, 0x1b, 0x1D, 0x1E, 0x04, 0x22, 0x01, 0x1b, 0x1D, 0x1f, 0x1b, 0x1D, 0x1E, 0x05, 0x02, 0x1b, 0x1D, 0x1f};
		// This sequence is sent as it stands, without GenerateStr's header, length or checksum.
		// Index 13 is overwritten with mode, so it is the only byte that varies between calls.
		Buf[13] = (byte)mode;
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetCharWH(byte BitValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		byte[] Param = new byte[1];
		Param[0] = BitValue;
		// The caller's byte goes out unchanged as command 11, with no range check.
		Buf = GenerateStr((byte)11,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SelectPrintRange(int SelM){
		byte[] Buf,Buf1,Buf2;
		boolean RtnValue = false;

		if(Open() == false){
			return false;
		}
		
		Buf1 = new byte[7];
		Buf1[0] = 0x1B;
		Buf1[1] = 0x10;
		Buf1[2] = 0x0C;
		Buf1[3] = 0;
		Buf1[4] = 0x07;
		Buf1[5] = 0;
		Buf1[6] = 0x3E;

		Buf2 = new byte[7];
		Buf2[0] = 0x1B;
		Buf2[1] = 0x10;
		Buf2[2] = 0x0C;
		Buf2[3] = 0;
		Buf2[4] = 0x07;
		Buf2[5] = 0x01;
		Buf2[6] = 0x3F;
		
		// Both frames are built before the selector is checked. 0 and 1 pick the frame whose
		// parameter byte is 0 or 1, which is why the checksums differ by one (0x3E and 0x3F). Any
		// other value sends nothing, sets ER_PR_PARM and still closes the port.
		switch(SelM){
		case 0:
				Buf = Buf1;
				break;
		case 1:
				Buf = Buf2;
				break;
		default:
				Buf = null;
				break;
		}
		
		if(Buf != null){
			RtnValue = SendPrintCMD(Buf,7);
		} else {
	        MyPerror("76/57mm打印范围选择超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
		}
		
		Buf2 = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetPrintSpeed(int SpeedSel){
		byte[] Buf,Buf1,Buf2;
		boolean RtnValue = false;

		if(Open() == false){
			return false;
		}
		
		Buf1 = new byte[7];
		Buf1[0] = 0x1B;
		Buf1[1] = 0x10;
		Buf1[2] = 0x0D;
		Buf1[3] = 0;
		Buf1[4] = 0x07;
		Buf1[5] = 0;
		Buf1[6] = 0x3F;

		Buf2 = new byte[7];
		Buf2[0] = 0x1B;
		Buf2[1] = 0x10;
		Buf2[2] = 0x0D;
		Buf2[3] = 0;
		Buf2[4] = 0x07;
		Buf2[5] = 0x01;
		Buf2[6] = 0x40;
		
		// Same selector pattern as SelectPrintRange, here with command 0x0D and checksums 0x3F and
		// 0x40.
		switch(SpeedSel){
		case 0:
				Buf = Buf1;
				break;
		case 1:
				Buf = Buf2;
				break;
		default:
				Buf = null;
				break;
		}
		
		if(Buf != null){
			RtnValue = SendPrintCMD(Buf,7);
		} else {
	        MyPerror("打印速度选择超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
		}
			
		Buf2 = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetStartPos(int BeginValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// The range check runs after Open(), so a rejected value has to close the port here.
		// Open() has already reset BASE_ERR_CODE, and it is then set to ER_PR_PARM.
		if((BeginValue < 0) || (BeginValue > 7)) {
	        MyPerror("打印起始位设定超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
	        Close();
            return false;
        }

		byte[] Param = new byte[1];
		Param[0] = (byte)BeginValue;
		Buf = GenerateStr((byte)14,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}		
	
	public boolean Inialize(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}

		// Fixed frame for command 0x0F with parameter 0. The checksum is 0x1B+0x10+0x0F+0x07 =
		// 0x41.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x0F;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x41;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean ContinuePrint(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Fixed frame for command 0x10, checksum 0x42.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x10;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x42;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean PrintPinTest(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Fixed frame for command 0x11, checksum 0x43.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x11;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x43;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetVolLimit(int N){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Accepts 0 to 174 and, as in SetStartPos, checks only after the port is open, so it
		// closes the port before returning.
		if((N < 0) || (N >= 175)) {
	        MyPerror("电压24V检测阀值设置超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
	        Close();
            return false;
        }
		
		byte[] Param = new byte[1];
		// 174 casts to the Java byte -82, which is still sent as the single byte 0xAE.
		Param[0] = (byte)N;
		Buf = GenerateStr((byte)18,Param,1);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}		
	
	public boolean Restet(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Fixed frame for command 0x13, checksum 0x45.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x13;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x45;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}		
	
	public boolean ClearFlag(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Fixed frame for command 0x14, checksum 0x46.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x14;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x46;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}		
	
	public boolean InializeFull(){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Fixed frame for command 0x15, checksum 0x47.
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x15;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x47;
		
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Buf = null;
		Close();
		
		return RtnValue;
	}		
	
	public boolean SetBlackOffset(int OffsetValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		if(Open() == false){
			return false;
		}
		
		// Accepts 0 to 1151, which fits in the two parameter bytes built below.
		if((OffsetValue < 0) || (OffsetValue >= 1152)) {
	        MyPerror("黑标偏移量起始位设置超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
	        Close();
            return false;
        }
		
		byte[] Param = new byte[2];
		// Writes the high byte first, matching how GetBlackOffset combines its reply. 300 becomes
		// 0x01 0x2C, and the frame grows to 8 bytes.
		Param[0] = (byte)((OffsetValue >> 8) & 255);
		Param[1] = (byte)(OffsetValue & 255);
		Buf = GenerateStr((byte)24,Param,2);	
		RtnValue = SendPrintCMD(Buf,Buf.length);
		
		Param = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean GetVolLimit(int[] N){
		byte[] Buf;
		boolean RtnValue = false;
		
		if((N == null) || (N.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x20;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x52;
		
		byte[] tmpRecBuf = new byte[2];
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,1);
		if(RtnValue){
			// The reply byte is masked to 0..255, so 0xAE reads as 174 rather than -82.
			N[0] = tmpRecBuf[0] & 255;
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}
	
	public boolean GetStartPos(int[] BeginValue){
		byte[] Buf;
		boolean RtnValue = false;

		if((BeginValue == null) || BeginValue.length < 1){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x21;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x53;
		
		byte[] tmpRecBuf = new byte[2];
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,1);
		if(RtnValue){
			// Same one-byte read and masking as GetVolLimit, using command 0x21.
			BeginValue[0] = tmpRecBuf[0] & 255;
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}
	
	public boolean GetSysInfo(byte[] InfoValue){
		byte[] Buf;
		boolean RtnValue = false;

		if((InfoValue == null) || (InfoValue.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x22;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x54;
		
		byte[] tmpRecBuf = new byte[2];
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,1);
		if(RtnValue){
			// Copies the raw signed byte, as GetStatus does, without masking.
			InfoValue[0] = tmpRecBuf[0];
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}
	
	public boolean SetBlackCheckEnabled(int Flag){
		byte[] Buf,Buf1,Buf2;
		boolean RtnValue = false;

		if(Open() == false){
			return false;
		}
		
		Buf1 = new byte[7];
		Buf1[0] = 0x1B;
		Buf1[1] = 0x10;
		Buf1[2] = 0x23;
		Buf1[3] = 0;
		Buf1[4] = 0x07;
		Buf1[5] = 0;
		Buf1[6] = 0x55;

		Buf2 = new byte[7];
		Buf2[0] = 0x1B;
		Buf2[1] = 0x10;
		Buf2[2] = 0x23;
		Buf2[3] = 0;
		Buf2[4] = 0x07;
		Buf2[5] = 0x01;
		Buf2[6] = 0x56;
		
		// Same selector pattern as SelectPrintRange, using command 0x23.
		switch(Flag){
		case 0:
				Buf = Buf1;
				break;
		case 1:
				Buf = Buf2;
				break;
		default:
				Buf = null;
				break;
		}
		
		if(Buf != null){
			RtnValue = SendPrintCMD(Buf,7);
		} else {
	        MyPerror("黑标检测功能使能选择超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
		}
		
		Buf2 = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetBlackCheckMode(int Mode){
		byte[] Buf,Buf1,Buf2;
		boolean RtnValue = false;

		if(Open() == false){
			return false;
		}
		
		Buf1 = new byte[7];
		Buf1[0] = 0x1B;
		Buf1[1] = 0x10;
		Buf1[2] = 0x24;
		Buf1[3] = 0;
		Buf1[4] = 0x07;
		Buf1[5] = 0;
		Buf1[6] = 0x56;

		Buf2 = new byte[7];
		Buf2[0] = 0x1B;
		Buf2[1] = 0x10;
		Buf2[2] = 0x24;
		Buf2[3] = 0;
		Buf2[4] = 0x07;
		Buf2[5] = 0x01;
		Buf2[6] = 0x57;
		
		// Same selector pattern, using command 0x24 and checksums 0x56 and 0x57.
		switch(Mode){
		case 0:
				Buf = Buf1;
				break;
		case 1:
				Buf = Buf2;
				break;
		default:
				Buf = null;
				break;
		}
		
		if(Buf != null){
			RtnValue = SendPrintCMD(Buf,7);
		} else {
	        MyPerror("黑标检测方法选择超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
		}
		
		Buf2 = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean SetRtnValueMode(int Flag){
		byte[] Buf,Buf1,Buf2;
		boolean RtnValue = false;

		if(Open() == false){
			return false;
		}
		
		Buf1 = new byte[7];
		Buf1[0] = 0x1B;
		Buf1[1] = 0x10;
		Buf1[2] = 0x25;
		Buf1[3] = 0;
		Buf1[4] = 0x07;
		Buf1[5] = 0;
		Buf1[6] = 0x57;

		Buf2 = new byte[7];
		Buf2[0] = 0x1B;
		Buf2[1] = 0x10;
		Buf2[2] = 0x25;
		Buf2[3] = 0;
		Buf2[4] = 0x07;
		Buf2[5] = 0x01;
		Buf2[6] = 0x58;
		
		// Same selector pattern, using command 0x25 and checksums 0x57 and 0x58.
		switch(Flag){
		case 0:
				Buf = Buf1;
				break;
		case 1:
				Buf = Buf2;
				break;
		default:
				Buf = null;
				break;
		}
		
		if(Buf != null){
			RtnValue = SendPrintCMD(Buf,7);
		} else {
	        MyPerror("返回值开关设置选择超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
		}
		
		Buf2 = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}	
	
	public boolean GetBIDValue(int[] BIDValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		if((BIDValue == null) || (BIDValue.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}

		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x27;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x59;
		
		byte[] tmpRecBuf = new byte[2];
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,1);
		if(RtnValue){
			// Masked to 0..255 like the other integer getters.
			BIDValue[0] = tmpRecBuf[0] & 255;
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}	
	
	public boolean GetBlackOffset(int[] OffsetValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		if((OffsetValue == null) || (OffsetValue.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}

		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x28;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x5A;

		byte[] tmpRecBuf = new byte[3];
		// Asks for two bytes and combines them high byte first. For example, 0x01 0x2C gives 1*256
		// + 44 = 300.
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,2);
		if(RtnValue){
			OffsetValue[0] = (tmpRecBuf[0] & 255)*256 + (tmpRecBuf[1] & 255);
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}
	
	public boolean GetControlInfo(byte[] InfoValue){
		byte[] Buf;
		boolean RtnValue = false;
		
		if((InfoValue == null) || (InfoValue.length < 1)){
            MyPerror("接收空间不足!\n");
            BASE_ERR_CODE = JmError.ER_PR_RecvBuf;
			return false;
		}
		
		if(Open() == false){
			return false;
		}
		
		Buf = new byte[7];
		Buf[0] = 0x1B;
		Buf[1] = 0x10;
		Buf[2] = 0x29;
		Buf[3] = 0;
		Buf[4] = 0x07;
		Buf[5] = 0;
		Buf[6] = 0x5B;
		
		byte[] tmpRecBuf = new byte[2];
		RtnValue = SendPrintRdCMD(Buf,Buf.length,tmpRecBuf,1);
		if(RtnValue){
			// Copies the raw signed byte without masking.
			InfoValue[0] = tmpRecBuf[0];
			ReadRestChar();
		}		
	
		Close();
		
		return RtnValue;
	}

	
    
	public boolean SetAutoFeedMode(int Flag){
		byte[] Buf,Buf1,Buf2;
		boolean RtnValue = false;

		if(Open() == false){
			return false;
		}
		
		Buf1 = new byte[7];
		Buf1[0] = 0x1B;
		Buf1[1] = 0x10;
		Buf1[2] = 0x2A;
		Buf1[3] = 0;
		Buf1[4] = 0x07;
		Buf1[5] = 0;
		Buf1[6] = 0x5C;

		Buf2 = new byte[7];
		Buf2[0] = 0x1B;
		Buf2[1] = 0x10;
		Buf2[2] = 0x2A;
		Buf2[3] = 0;
		Buf2[4] = 0x07;
		Buf2[5] = 0x01;
		Buf2[6] = 0x5D;
		
		// Same selector pattern, using command 0x2A and checksums 0x5C and 0x5D.
		switch(Flag){
		case 0:
				Buf = Buf1;
				break;
		case 1:
				Buf = Buf2;
				break;
		default:
				Buf = null;
				break;
		}
		
		if(Buf != null){
			RtnValue = SendPrintCMD(Buf,7);
		} else {
	        MyPerror("自动进纸设置选择超出范围!\n");
	        BASE_ERR_CODE = JmError.ER_PR_PARM;
		}
		
		Buf2 = null;
		Buf = null;
		Close();
		
		return RtnValue;
	}
	
	public boolean UnLock(){
		// Works through DevGpio rather than the serial port, so it neither opens the port nor
		// changes BASE_ERR_CODE. Any non-negative result counts as success.
		DevGpio dev = new DevGpio();
		
		int ret = dev.ELock_Unlock();
		
		return (ret >= 0);
	}
	
	public boolean UnLockOfCashBox(){
		DevGpio dev = new DevGpio();
		
        // Same as UnLock but calls the cash box unlock, again treating any non-negative result as
        // success.
        int ret = dev.CashBox_Unlock();
		
		return (ret >= 0);
	}
}
