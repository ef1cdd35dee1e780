/*
 * Draws onto an in-memory white ARGB bitmap through a Canvas (lines, text, image files, or a
 * copied source bitmap) and turns that bitmap into monochrome printer data. A pixel counts as a
 * dark dot when its packed RGB value is at most 0xE0E0E0. The save methods write banded command
 * streams, 24 or 8 rows per band, to a file or a caller's stream and record the byte count in
 * DataLength. The GetPrintData methods return column-packed byte arrays instead. Drawing must come
 * before conversion, since every converter reads MyBitmap, and nothing works after Destroy.
 */
package com.dorvinix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Data_Bmp {
	/**
	 * Width and Height start at 900x720, and the bitmap constructor overwrites them.
	 * GetPrintData78MII can lower Width to 420, and the later save calls then use that narrower
	 * width.
	 */
	private int Width = 900;
	private int Height = 720;
	public static  boolean tmpVVV=true;
	public static  boolean JmPrinterEnabled=false;
	/**
	 * Stays 0 until one of the save methods sets it to the number of bytes its DataOutputStream
	 * counted.
	 */
	private int DataLength = 0;
	private Canvas MyCanvas;
	private Bitmap MyBitmap;

	public Data_Bmp() {
		MyBitmap = Bitmap.createBitmap(Width, Height,
				Bitmap.Config.ARGB_8888);
		//把位图变成一块画布  
		MyCanvas = new Canvas(MyBitmap);
		//在画布上画上一块白色的背景图  
		MyCanvas.drawColor(Color.WHITE);
	}

	/**
	 * Copies surbmp's size and paints it at the origin over a white fill, so transparent areas of
	 * the source come out white. Later drawing changes only the copy, never surbmp.
	 */
	public Data_Bmp(Bitmap surbmp) {
		Width = surbmp.getWidth();
		Height = surbmp.getHeight();
		
		MyBitmap = Bitmap.createBitmap(Width, Height,
				Bitmap.Config.ARGB_8888);
		//把位图变成一块画布  
		MyCanvas = new Canvas(MyBitmap);
		//在画布上画上一块白色的背景图  
		MyCanvas.drawColor(Color.WHITE);
		MyCanvas.drawBitmap(surbmp, 0, 0, null);
	}

	/**
	 * Both references become null, so any later draw or conversion call throws
	 * NullPointerException.
	 */
	public void Destroy() {
		MyBitmap = null;
		MyCanvas = null;
	}

	protected void finalize() throws Throwable
	{
		this.Destroy();
		super.finalize();
	}
	
	public int getWidth() {
		return Width;
	}

	public int getHeight() {
		return Height;
	}

	public int getDataLength() {
		return DataLength;
	}

	/**
	 * The decoded image's top-left corner lands at (PosX, PosY). Any failure, such as a missing
	 * file, is printed and swallowed, and 1 is returned either way.
	 */
	public int DrawPic(String filename, float PosX, float PosY) {
		try {
			FileInputStream FileStream = new FileInputStream(filename);
			//从文件流创建位图资源  
			BitmapDrawable bmpDraw = new BitmapDrawable(FileStream);
			FileStream.close();
			//把文件赋值为一个位图  
			Bitmap bmp = bmpDraw.getBitmap();
			//向画布上画这张图片  
			MyCanvas.drawBitmap(bmp, PosX, PosY, null); 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * The line is drawn in black with the default stroke width; the typeface and text size set
	 * here do not affect the line.
	 */
	public int DrawLine(float StartX, float StartY, float EndX, float EndY) {
		//获得一个画笔  
		Paint aPaint = new Paint();
		Typeface Font = Typeface.create("\u5b8b\u4f53", Typeface.NORMAL);
		//使用宋体
		aPaint.setTypeface(Font);
		//设置字体大小为22 其余属性默认   
		aPaint.setTextSize(22);
		//设置字体的颜色   
		aPaint.setColor(Color.BLACK);
		//设置字体的风格   
		aPaint.setStyle(Paint.Style.STROKE);
		MyCanvas.drawLine(StartX, StartY, EndX, EndY, aPaint);
		
		return 1;
	}

	//在画布上写字    
	public int DrawText(String aText, float PosX, float PosY) {
		//获得一个画笔  
		Paint aPaint = new Paint();
		Typeface Font = Typeface.create("\u5b8b\u4f53", Typeface.NORMAL);
		//使用宋体
		aPaint.setTypeface(Font);
		//设置字体大小为22 其余属性默认   
		aPaint.setTextSize(22);
		//设置字体的颜色   
		aPaint.setColor(Color.BLACK);
		//设置字体的风格   
		aPaint.setStyle(Paint.Style.STROKE);
		// PosY is the text baseline, not its top, so text drawn at PosY 0 sits mostly above the
		// bitmap.
		MyCanvas.drawText(aText,0,aText.length(), PosX, PosY, aPaint);
		return 1;

	}
	/**
	 * Same as DrawText, except the caller supplies the typeface.
	 */
	public int DrawTextI(Typeface Font,String aText,float  PosX, float PosY) {
		//获得一个画笔  
		Paint aPaint = new Paint();
		//使用传入的字体
		aPaint.setTypeface(Font);
		//设置字体大小为22 其余属性默认
		aPaint.setTextSize(22);
		//设置字体的颜色
		aPaint.setColor(Color.BLACK);
		//设置字体的风格   
		aPaint.setStyle(Paint.Style.STROKE);
		MyCanvas.drawText(aText,0,aText.length(),PosX, PosY, aPaint);
		return 1;
	}
	
	/**
	 * Packs a 0/1 dot matrix into column bytes with rows interleaved: every 16 input rows fill two
	 * output rows, the even rows into data[j] and the odd rows into data[j+1], with the first of
	 * each pair in bit 7.
	 */
	byte[][] DotToByte(byte [][] Dot)
	{
		int Height=Dot.length;
		// Taking the width mod 421 leaves widths up to 420 unchanged, which matches the fixed
		// 420-column output.
		int Width=Dot[0].length%421;
		int BHeight;
		if (Height%16>0)
		{
			// For example, Height 20 gives 20/16*2 + min(4,2) = 4 output rows; Height 720 takes
			// the else branch and gives 90.
			BHeight=Height/16*2+Math.min(Height%16,2);
		}else
		{
			BHeight=Height/16*2;
		}
		
		// Columns at or beyond Width stay zero, because only k < Width is written.
		byte[][] data= new byte[BHeight][420];
		int i,j,k;
		
		for (i=0;i<BHeight;i++)
			for (j=0;j<420;j++)
				data[i][j]=0;
		
		for (k=0;k<Width;k++)
		{
			// Each column is scanned from the top again, starting at output row 0.
			j=0;i=0;
			while (i<Height)
			{
				// even rows go to data[j], odd rows to data[j+1]
				for (int n=0;n<8;n++)
				{
					// Trace for one column: i=0 sets data[0] bit 7, i=1 sets data[1] bit 7, i=2
					// sets data[0] bit 6, and so on until i=15 sets data[1] bit 0. Then j moves to
					// 2.
					if ((Dot[i][k]==1))
					data[j][k]=(byte)(data[j][k]|(1<<(7-n)));
					i++;
					if (i>=Height)
						break;
					if ((Dot[i][k]==1))
					data[j+1][k]=(byte)(data[j+1][k]|(1<<(7-n)));
					i++;
					if (i>=Height)
						break;
				}
				if (i>=Height)
					break;
				j=j+2;
			}
		}
		
		return data;
	}	
	
	
	/**
	 * Gives one output row per 16 input rows, and only the even input rows are sampled. BHeight is
	 * the ceiling of Height/16, so 720 rows give 45.
	 */
	byte[][] DotToByte3(byte [][] Dot)
	{
		int Height=Dot.length;
		int Width=Dot[0].length%421;
		int BHeight;
		if (Height%16>0)
		{
			BHeight=Height/16+1;
		}else
		{
			BHeight=Height/16;
		}
		
		byte[][] data= new byte[BHeight][420];
		int i,j,k;
		
		for (i=0;i<BHeight;i++)
			for (j=0;j<420;j++)
				data[i][j]=0;
		
		for (k=0;k<Width;k++)
		{
			j=0;i=0;
			while (i<Height)
			{
				// only every second row is used
				for (int n=0;n<8;n++)
				{
					// The two increments skip the odd rows: i=0 goes to bit 7, i=2 to bit 6, and
					// i=14 to bit 0, then j advances.
					if ((Dot[i][k]==1))
					data[j][k]=(byte)(data[j][k]|(1<<(7-n)));
					i++;
					i++;
					if (i>=Height)
						break;
				}
				if (i>=Height)
					break;
				
				j++;
			}
		}
	
		return data;
	}
	/**
	 * Reads the bitmap directly, without a dot matrix. The output has the same layout as
	 * DotToByte3: one byte per column per 16 rows, built from the even rows only.
	 */
	public byte[][] GetPrintData78MII()
	{
		int SetWidth;
		SetWidth=1;
		// With SetWidth 1, this permanently clamps the Width field to 420 for this object.
		if (Width>420/(SetWidth))
			Width = 420/(SetWidth);
		//Create Print Data
		int EndH=(Height +15)/16;
		
		// Each output row packs 8 of every second pixel row. Height 720 gives 735/16 = 45 rows,
		// and row h1 samples y from 16*h1 to 16*h1+14.
		byte[][] data = new byte[EndH][Width*SetWidth]; 
		
		int y,x;
		int h1,h3;
		int ColorInt,ColorValue;
		for (h1=0;h1<=EndH-1;h1++)
		{	
			for (x=0;x<= Width-1 ;x++)
			{
				ColorValue=0;
				for (h3=0;h3<=7;h3++)
				{
					// only every second pixel row is used
					y=(h1*8+h3)*2;
					{
						// Rows past the bottom edge are treated as white, so a partial last group
						// is padded with 0 bits.
						if (y >= Height) {
							ColorInt = 0xFFFFFF;
						} else {

							ColorInt = (MyBitmap.getPixel(x, y)) & 0xFFFFFF;
						}
						ColorValue=ColorValue<<1;
						// This compares the whole packed RGB value, so red dominates. For example,
						// 0xDFFFFF counts as dark, while 0xE0FFFF does not.
						if ((ColorInt <= 0x00E0E0E0)) {
							ColorValue=ColorValue+1;
						}
					}
				}
				// With SetWidth 1, x*SetWidth is just x.
				data[h1][x*SetWidth]=(byte)ColorValue;
			}
		}
		
		return data;
	}

	/**
	 * Writes one record per 24-row band: 27, '*', 39, a little-endian width, three bytes per
	 * column (top 8 rows first, top row in bit 7), then 13 and 27, 'J', 24. For Width 900, the
	 * buffer has 923*3+1024 = 3793 bytes, which covers the 5 + 2700 + 4 bytes a full band needs.
	 */
	public int SavePrintDataToFile(String filename) {
		//Create Print Data
		byte[] buffer = new byte[(Width + 23) * 24 / 8+1024];

		FileOutputStream FileStream=null;
		
		DataOutputStream Ds = null;
		// If the file cannot be opened, Ds stays null. The bands are still computed but nothing is
		// written, and 1 is still returned.
		try {
			FileStream = new FileOutputStream(filename,false);
			Ds = new DataOutputStream(FileStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int PosBuf;
		int x, y;

		int h1, h2, h3;
		int ColorInt,ColorValue;
		int tmpPos;
		int LineTailBlankNum;
		boolean LineBlankFlag;
		boolean DotBlankFlag;
		
		
		// Rounds up to whole bands: Height 720 gives 743/24 = 30 bands.
		int EndH=(Height +23)/24;
		for (h1 = 0; h1 <= EndH - 1; h1++) {
			LineBlankFlag = true;
			LineTailBlankNum = 0;
			//Set Graphic Command
			PosBuf = 0;

			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('*');
				buffer[PosBuf++] = (byte) (39);
			}
			// Remembers where the width bytes sit, so they can be rewritten once the trailing
			// blank columns are known.
			tmpPos=PosBuf;
			//Set Width Data L H
			{
				
				buffer[PosBuf++] = (byte) (Width & 0x0ff);
				buffer[PosBuf++] = (byte) (Width >> 8);
			}
			//Get Buf Color Data

		
			for (x = 0; x <= Width - 1; x++) {

				DotBlankFlag = true;

				for (h2 = 0; h2 <= 2; h2++)

				{
					ColorValue = 0;

					for (h3 = 0; h3 <= 7; h3++) {
						// For example, h1=1, h2=2, h3=7 samples y = 24 + 16 + 7 = 47.
						y = h1 * 24 + h2 * 8 + h3;

						if (y >= Height) {
							ColorInt = 0xFFFFFF;

						} else {
							ColorInt = (MyBitmap.getPixel(x, y)) & 0xFFFFFF;
						}
						ColorValue = ColorValue << 1;
						if (ColorInt <= 0x00E0E0E0) {
							ColorValue = ColorValue + 1;
							LineBlankFlag = false;
							LineTailBlankNum = 0;
						}
					}
					buffer[PosBuf++] = (byte) (ColorValue);

					if (ColorValue != 0) {
						DotBlankFlag = false;
					}
				}
				// Counts the run of fully blank columns at the current right end; any non-blank
				// column resets it.
				if (DotBlankFlag)
				{
					LineTailBlankNum++;
				} else {
					LineTailBlankNum = 0;
				}

			}
			if (!LineBlankFlag) {
				if (LineTailBlankNum > 0) {
					// drop trailing blank columns and patch the width
					PosBuf = PosBuf - 3 * LineTailBlankNum;
					// For example, Width 900 with the last 100 columns blank drops 300 bytes and
					// patches the width to 800 = 0x320, giving low byte 0x20 and high byte 0x03.
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum)
							& 0x0ff);
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum) >> 8);
				}
			}

			buffer[PosBuf++] = (byte) (13);

			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('J');
				buffer[PosBuf++] = (byte) (24);
			}

			if (Ds != null) {
				try {
					// An all-blank band sends only the three feed bytes and skips the image
					// command entirely.
					if (LineBlankFlag) {
						Ds.writeByte(27);
						Ds.writeByte('J');
						Ds.writeByte( 24);
					} else {
						Ds.write(buffer,0,PosBuf);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (Ds != null) {
			try {
				// The size is read before closing. It counts every byte written through Ds,
				// including the feed-only bands.
				DataLength = Ds.size();
				Ds.flush();
				Ds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (FileStream != null) {
			try {
				FileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		buffer=null;

		return 1;
	}

	/**
	 * Same band scheme as SavePrintDataToFile, but each band is 8 rows high with one byte per
	 * column. The command is 27, '*', 1 and the feed is 27, 'J', 8.
	 */
	public int SavePrintDataToFile9(String filename) {
		
		//Create Print Data
		byte[] buffer = new byte[(Width + 23) * 24 / 8+1024];

		FileOutputStream FileStream=null;
		
		DataOutputStream Ds = null;
		try {
			FileStream = new FileOutputStream(filename,false);
			Ds = new DataOutputStream(FileStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int PosBuf;
		int x, y;
		
		int h1, h2, h3;
		int ColorInt,ColorValue;

		int tmpPos;
	
		boolean LineBlankFlag;
		int LineTailBlankNum;
		boolean DotBlankFlag;
		// Height 720 gives 727/8 = 90 bands.
		int EndH=(Height +7)/8;
		for (h1 = 0; h1 <= EndH - 1; h1++) {
			LineBlankFlag = true;
			LineTailBlankNum = 0;
			//Set Graphic Command
			PosBuf = 0;


			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('*');
				buffer[PosBuf++] = (byte) (1);
			}
			tmpPos=PosBuf;
			//Set Width Data L H
			{
				buffer[PosBuf++] = (byte) (Width & 0x0ff);
				buffer[PosBuf++] = (byte) (Width >> 8);
			}
			//Get Buf Color Data

			for (x = 0; x <= Width - 1; x++) {

				DotBlankFlag = true;

				for (h2 = 0; h2 <= 0; h2++)

				{
					ColorValue = 0;

					for (h3 = 0; h3 <= 7; h3++) {
						// h2 is always 0 here, so y reduces to h1*8 + h3.
						y = h1 * 8 + h2 * 8 + h3;

						if (y >= Height) {
							ColorInt = 0xFFFFFF;

						} else {
							ColorInt = (MyBitmap.getPixel(x, y)) & 0xFFFFFF;
						}
						ColorValue = ColorValue << 1;
						if (ColorInt <= 0x00E0E0E0) {
							ColorValue = ColorValue + 1;
							LineBlankFlag = false;
							LineTailBlankNum = 0;
						}
					}
					buffer[PosBuf++] = (byte) (ColorValue);

					if (ColorValue != 0) {
						DotBlankFlag = false;
					}
				}
				if (DotBlankFlag)
				{
					LineTailBlankNum++;
				} else {
					LineTailBlankNum = 0;
				}

			}
			if (!LineBlankFlag) {
				if (LineTailBlankNum > 0) {
					// With one byte per column, trimming removes exactly LineTailBlankNum bytes.
					PosBuf = PosBuf - LineTailBlankNum;
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum)
							& 0x0ff);
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum) >> 8);
				}
			}

			buffer[PosBuf++] = (byte) (13);

			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('J');
				buffer[PosBuf++] = (byte) (8);
			}

			if (Ds != null) {
				try {
					if (LineBlankFlag) {
						Ds.writeByte(27);
						Ds.writeByte('J');
						Ds.writeByte( 8);
					} else {
						Ds.write(buffer,0,PosBuf);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (Ds != null) {
			try {
				DataLength = Ds.size();
				Ds.flush();
				Ds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (FileStream != null) {
			try {
				FileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		buffer=null;

		return 1;
	}

	/**
	 * Produces the same output as SavePrintDataToFile9 but writes to the caller's stream. Closing
	 * Ds at the end also closes that stream.
	 */
	public int SavePrintDataToStream9(OutputStream fileStream) {
		//Create Print Data
		byte[] buffer = new byte[(Width + 23) * 24 / 8+1024];

		DataOutputStream Ds = null;
		try {
			Ds = new DataOutputStream(fileStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int PosBuf;
		int x, y;
		
		int h1, h2, h3;
		int ColorInt,ColorValue;
		
		int tmpPos;
	
		boolean LineBlankFlag;
		int LineTailBlankNum;
		boolean DotBlankFlag;
		int EndH=(Height +7)/8;
		for (h1 = 0; h1 <= EndH - 1; h1++) {
			LineBlankFlag = true;
			LineTailBlankNum = 0;
			//Set Graphic Command
			PosBuf = 0;


			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('*');
				buffer[PosBuf++] = (byte) (1);
			}
			tmpPos=PosBuf;
			//Set Width Data L H
			{
				buffer[PosBuf++] = (byte) (Width & 0x0ff);
				buffer[PosBuf++] = (byte) (Width >> 8);
			}
			//Get Buf Color Data

			for (x = 0; x <= Width - 1; x++) {

				DotBlankFlag = true;

				for (h2 = 0; h2 <= 0; h2++)

				{
					ColorValue = 0;

					for (h3 = 0; h3 <= 7; h3++) {
						y = h1 * 8 + h2 * 8 + h3;

						if (y >= Height) {
							ColorInt = 0xFFFFFF;

						} else {
							ColorInt = (MyBitmap.getPixel(x, y)) & 0xFFFFFF;
						}
						ColorValue = ColorValue << 1;
						if (ColorInt <= 0x00E0E0E0) {
							ColorValue = ColorValue + 1;
							LineBlankFlag = false;
							LineTailBlankNum = 0;
						}
					}
					buffer[PosBuf++] = (byte) (ColorValue);

					if (ColorValue != 0) {
						DotBlankFlag = false;
					}
				}
				if (DotBlankFlag)
				{
					LineTailBlankNum++;
				} else {
					LineTailBlankNum = 0;
				}

			}
			if (!LineBlankFlag) {
				if (LineTailBlankNum > 0) {
					PosBuf = PosBuf - LineTailBlankNum;
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum)
							& 0x0ff);
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum) >> 8);
				}

			}

			buffer[PosBuf++] = (byte) (13);

			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('J');
				buffer[PosBuf++] = (byte) (8);
			}

			if (Ds != null) {
				try {
					if (LineBlankFlag) {
						Ds.writeByte(27);
                        Ds.writeByte('J');
                        Ds.writeByte( 8);
					} else {
						Ds.write(buffer,0,PosBuf);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (Ds != null) {
			try {
				DataLength = Ds.size();
				Ds.flush();
				Ds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return 1;
	}


	/**
	 * Thresholds the whole bitmap into a dot matrix and passes it to DotToByte. The width is
	 * clamped to 420 only locally, so unlike GetPrintData78MII the Width field is not changed.
	 */
	public byte[][] GetPrintData78M()
	{
		int tmpWidth=MyBitmap.getWidth();
		int tmpHeight=MyBitmap.getHeight();
		
		//Create Print Data
		if (tmpWidth >420)
			tmpWidth = 420;
		
		byte[][] Dot = new byte[tmpHeight][tmpWidth]; 
		
		int x,y;
		int ColorInt;
		for (y = 0; y<= tmpHeight -1; y++)
		{
			for (x = 0; x<= tmpWidth-1; x++)
			{
				ColorInt = (MyBitmap.getPixel(x, y))&0xFFFFFF;
				
				if (ColorInt <= 0x00E0E0E0)
					Dot[y][x] = 1;
				else
					Dot[y][x] = 0;
			}
		}		
		return DotToByte(Dot);
	}
	
	
	/**
	 * Produces the same 24-row band output as SavePrintDataToFile but writes to the caller's
	 * stream, which is closed when Ds is closed.
	 */
	public int SavePrintDataToStream(OutputStream fileStream) {
		//Create Print Data
		byte[] buffer = new byte[(Width + 23) * 24 / 8+1024];

		DataOutputStream Ds = null;
		try {
			Ds = new DataOutputStream(fileStream);

		} catch (Exception e) {
			e.printStackTrace();
		}

		int PosBuf;
		int x, y;
		
		int h1, h2, h3;
		int ColorInt,ColorValue;
		int tmpPos;
		int LineTailBlankNum;
		boolean LineBlankFlag;
		boolean DotBlankFlag;
		
		int EndH=(Height +23)/24;
		for (h1 = 0; h1 <= EndH - 1; h1++) {
			LineBlankFlag = true;
			LineTailBlankNum = 0;
			//Set Graphic Command
			PosBuf = 0;

			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('*');
				buffer[PosBuf++] = (byte) (39);
			}
			tmpPos=PosBuf;
			//Set Width Data L H
			{
				buffer[PosBuf++] = (byte) (Width & 0x0ff);
				buffer[PosBuf++] = (byte) (Width >> 8);
			}
			//Get Buf Color Data

		
			for (x = 0; x <= Width - 1; x++) {

				DotBlankFlag = true;

				for (h2 = 0; h2 <= 2; h2++)

				{
					ColorValue = 0;

					for (h3 = 0; h3 <= 7; h3++) {
						y = h1 * 24 + h2 * 8 + h3;

						if (y >= Height) {
							ColorInt = 0xFFFFFF;

						} else {
							ColorInt = (MyBitmap.getPixel(x, y)) & 0xFFFFFF;
						}
						ColorValue = ColorValue << 1;
						if (ColorInt <= 0x00E0E0E0) {
							ColorValue = ColorValue + 1;
							LineBlankFlag = false;
							LineTailBlankNum = 0;
						}
					}
					buffer[PosBuf++] = (byte) (ColorValue);

					if (ColorValue != 0) {
						DotBlankFlag = false;
					}
				}
				if (DotBlankFlag)
				{
					LineTailBlankNum++;
				} else {
					LineTailBlankNum = 0;
				}

			}
			if (!LineBlankFlag) {
				if (LineTailBlankNum > 0) {
					// drop trailing blank columns and patch the width
					PosBuf = PosBuf - 3 * LineTailBlankNum;
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum)
							& 0x0ff);
					buffer[tmpPos++] = (byte) ((Width - LineTailBlankNum) >> 8);
				}
			}

			buffer[PosBuf++] = (byte) (13);

			{
				buffer[PosBuf++] = (byte) (27);
				buffer[PosBuf++] = (byte) ('J');
				buffer[PosBuf++] = (byte) (24);
			}

			if (Ds != null) {
				try {
					if (LineBlankFlag) {
						Ds.writeByte(27); Ds.writeByte('J');
						Ds.writeByte( 24);
					} else {
						Ds.write(buffer,0,PosBuf);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// DataLength is updated only when the DataOutputStream was created.
		if (Ds != null) {
			try {
				DataLength = Ds.size();
				Ds.flush();
				Ds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 1;
	}


	/**
	 * Encodes the bitmap as PNG through a buffer. Closing that buffer also closes fileStream, so
	 * the caller cannot write to it afterwards.
	 */
	public int SaveToStream(OutputStream fileStream) {
		OutputStream out = new BufferedOutputStream(fileStream);
		try {
			this.MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		catch(Exception e){
			e.printStackTrace();
		}finally {
			try{
			out.close();
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return 1;
	}

	/**
	 * Overwrites any existing file with a PNG of the bitmap. Errors at any step are printed, and
	 * the method still returns 1.
	 */
	public int SaveToFile(String filename) {
		OutputStream out = null;

		try
		{
			out = new BufferedOutputStream(new FileOutputStream(filename,false));
			this.MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		return 1;
	}
	public String GetData() {
		String tmpData = "";
		for (int i = 0; i <= Width - 1; i++)
		{
			for (int j = 0; j <= Height - 1; j++)
			{
				 for (int k=0;k<=24;k++)
				 {
				 }
			}
		}
		return tmpData;
	}

}
