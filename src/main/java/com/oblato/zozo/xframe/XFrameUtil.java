/*
 * Converts a 32-bit value to and from five bytes. The first four bytes keep 7 bits each, and their
 * four top bits are gathered in the fifth byte.
 */
package com.oblato.zozo.xframe;

public class XFrameUtil 
{
	/**
	 * packed needs at least five bytes. Example: 0x80 packs to {0,0,0,0,1}, because the low byte's
	 * top bit becomes bit 0 of packed[4].
	 */
	public static void PACKDATA(long value, byte[] packed)
	{
		byte tempv = 0;
		
		packed[0] = (byte)((value >>> 24) &0xFF);
		tempv |= ((packed[0] >>> 4) & 8);
		
		packed[1] = (byte)((value >>> 16) &0xFF);
		tempv |= ((packed[1] >>> 5) & 4);
		
		packed[2] = (byte)((value >>> 8) &0xFF);
		tempv |= ((packed[2] >>> 6) & 2);
		
		packed[3] = (byte)(value &0xFF);
		tempv |= ((packed[3] >>> 7) & 1);
		
		packed[4] = tempv;
		
		packed[0] &= 0x7F;
		packed[1] &= 0x7F;
		packed[2] &= 0x7F;
		packed[3] &= 0x7F;
	}
	
	/**
	 * Each top bit is restored from packed[4], so {0,0,0,0,1} returns 0x80.
	 */
	public static long UNPACKDATA(byte[] packed)
	{
		long value = 0;
		long tempv = 0;
		
		tempv |= (packed[0] | (packed[4] << 4) & 0x80);
		value |= (tempv) << 24;
		
		tempv = 0;
		tempv |= (packed[1] | ((packed[4] << 5) & 0x80));
		value |= (tempv) << 16;
		
		tempv = 0;
		tempv |= (packed[2] | ((packed[4] << 6) & 0x80));
		value |= (tempv) << 8;
		
		tempv = 0;
		tempv |= (packed[3] | ((packed[4] << 7) & 0x80));
		value |= (tempv);
		
		return value;
	}
}
