/*
 * Compresses a byte array as a stream of 16-bit pairs and restores it. Each pair is either stored
 * raw or replaced by a 4-bit reference to an equal pair 4, 8, ... or 64 pairs back. One key byte
 * tells, per bit, whether each of the next eight pairs is raw (0) or a reference (1). References
 * are packed two per byte. compress() writes an 8-byte header before this body, and the three
 * decoders read it back: to a new array while checking every pair against expected data, into a
 * caller's array, or from a stream.
 */
package com.brivorio.android.lepton;

import java.io.IOException;
import java.io.InputStream;

public class CTFC {
	
	private boolean LOG = false;
	private boolean CHECK = true;
	
	/**
	 * Works in one pass: key bytes and reference bytes get their slots reserved in the output when
	 * first needed, then the body is copied behind the 8-byte header.
	 */
	public byte[] compress(byte[] data) {
		int dataStart = 8;
		int indexStored = -1;
		int indexRef = 0;
		int count = 0;
		int keybits = 0;
		// Slot 0 is held for the first group's key byte, so body output starts at 1.
		int compressedIndex = 1;
		boolean refFound=false, refStored=false;
		int ref=0;
		
		// Room for every pair raw plus one key byte per eight pairs, as incompressible data needs.
		byte[] compressed = new byte[data.length+data.length/16+1];
		for (int i=0; i<data.length/2; i++) { // Loop amplitudes
			if (LOG) System.out.println();
			if (LOG) System.out.println("Read data "+(i*2)+": "+hexByte(data[i*2])+" "+hexByte(data[i*2+1]));
			// On reaching the ninth pair, the finished key byte is written and the next slot is
			// reserved for the new group. The slot comes before that group's data, which is where
			// the decoder expects to read it.
			if (count>=8) {
				compressed[indexRef] = (byte) keybits;
				if (LOG) System.out.println("*****" + (" "+indexRef+": keybits="+hexByte(keybits)));
				indexRef=compressedIndex++;
				count=0;
				keybits=0;
				
			}
			int bitPos=1;
			int w=0;
			// Candidates are 4, 8, ... 64 pairs back, nearest first, with bitPos counting them
			// from 1 to 16. For example, pair 10 equal to pair 2 fails at w=6 and matches at w=2
			// with bitPos 2, which is stored as the nibble 1.
			w = i-4;
			while (w>=0 && (i-w)<=64)  {
				if ((data[w*2+0]==data[i*2+0]) && (data[w*2+1]==data[i*2+1])) {
					refFound=true;
					break;
				}
				w-=4;
				bitPos++;
			}
			int keybit;
			if (refFound==false) {
				if (LOG) System.out.println(compressedIndex+": raw "+hexByte(data[i*2+0])+" "+hexByte(data[i*2+1]));
				compressed[compressedIndex++] = data[i*2+0];
				compressed[compressedIndex++] = data[i*2+1];
				keybit = 0;
			} 
			else {
				if (LOG) System.out.println("refFound");
				// The first reference of a couple reserves a byte and keeps its nibble in the low
				// half. The next reference fills the high half. The decoder takes the nibbles in
				// the same order.
				if (refStored) {
					ref = (byte) ((--bitPos << 4 | ref));
					compressed[indexStored] = (byte) ref;
					if (LOG) System.out.println(indexStored+": stored ref "+hexByte(compressed[indexStored]));
					refStored=false;
				} else {
					indexStored=compressedIndex++;
					refStored=true;
					ref = (byte)--bitPos;
					if (LOG) System.out.println(indexStored+": kept ref "+hexByte((byte) bitPos));
				}
				keybit = 1;
			}
			
			if (count>=0) {
				keybits |= keybit<<count;
			}
			refFound=false;
			count++;
		}
		if (count>0) {
			if (refStored) keybits |= 1<<count;
			compressed[indexRef] = (byte) keybits;
			if (LOG) System.out.println(""+indexRef+": final keybits="+ hexByte(keybits));
		}
		// Writes a reference byte still holding only its low nibble; its high half stays 0.
		if (indexStored>=0) compressed[indexStored] = (byte) ref;
		if (LOG) System.out.println(""+indexStored+": final stored ref "+hexByte((byte) ref));
		
		// Header layout: bytes 0 and 1 hold 0xAD, byte 2 holds 0, byte 3 holds the step, and bytes
		// 4 to 7 hold the input length, high byte first.
		byte[] compressedExact = new byte[dataStart+compressedIndex];
		
//////////////////////////////////   HEADER /////////////////////////////////////

		compressedExact[0] = (byte) (0xAD & 0xff); 
		compressedExact[1] = (byte) (0xAD & 0xff); 
		compressedExact[2] = (byte) (0); 
		compressedExact[3] = (byte) (4); // step

		// 4 bytes uncompressed length
		compressedExact[4] = (byte)(data.length>>24 & 0xff);
		compressedExact[5] = (byte)(data.length>>16 & 0xff);
		compressedExact[6] = (byte)(data.length>>8 & 0xff);
		compressedExact[7] = (byte)(data.length & 0xff);
		

		System.arraycopy(compressed, 0, compressedExact, dataStart, compressedIndex);
		
		System.out.println("Compressed CTFC compressed.length="+compressedExact.length);
		return compressedExact;
	}
	
	/**
	 * Rebuilds the data from a byte array. With CHECK on, it compares each decoded pair with
	 * shouldBe and returns null at the first mismatch, so shouldBe must hold at least the decoded
	 * length.
	 */
	public byte[] decompress(byte[] compressed, byte[] shouldBe) {
		// Copies shouldBe only to print how long a plain copy takes.
		double t1 = Lepton.getTime();
		byte[] shouldBe1 = new byte[shouldBe.length];
		System.arraycopy(shouldBe, 0, shouldBe1, 0, shouldBe.length);
		System.out.println("Just copy time="+ (Lepton.getTime()-t1));
		
		int dataStart = 8;
		// Only byte 0 of the magic is checked.
		if (compressed[0]!=(byte)0xAD) {
			System.err.println("Wrong magic number!");
			return null;
		}
		// header
		int step = compressed[3];
		
		// Joins the four length bytes high byte first. The masks drop the sign bits that negative
		// bytes bring in: byte 0xFF at position 5 gives 0x00FF0000, not 0xFFFF0000.
		int l0 = ((int)compressed[4]<<24) &0xff000000;
		int l1 = ((int)compressed[5]<<16) &0xff0000;
		int l2 = ((int)compressed[6]<<8) &0xff00;
		int l3 = (int)compressed[7]&0xff;  
		
		int length = l0|l1|l2|l3;
		System.out.println("decompress "+length+" bytes step="+step);
		
		byte[] data = new byte[length];
		int compressedIndex = dataStart; 
		// Starting at 0x100 makes the first pass read a key byte. After eight shifts the flag is
		// back at 0x100, so one key byte is read per eight pairs.
		int flag = 0x100;
		int dataIndex = 0;
		boolean refStored=false;
		byte refByte=0;
		int keyBits=0;
		while (dataIndex<length) {
			if (flag==0x100) {
				keyBits=(int)compressed[compressedIndex++] & 0xFF;
				if (LOG) System.out.println("\n***** Read keybits "+(compressedIndex-dataStart-1)+": "+hexByte((byte)keyBits));
				flag=1;
			}
			if ((keyBits & flag)==0) { // Raw bytes
				if (LOG) System.out.println("\nWrite data "+dataIndex+": "+
						hexByte(compressed[compressedIndex-dataStart])+" "+hexByte(compressed[compressedIndex-dataStart+1]));
				data[dataIndex++] = compressed[compressedIndex++];
				data[dataIndex++] = compressed[compressedIndex++];
				if (CHECK) if (data[dataIndex-2] != shouldBe[dataIndex-2] || data[dataIndex-1] != shouldBe[dataIndex-1]) {
					System.out.println("Error "+(dataIndex-2)+": "+hexByte(data[dataIndex-2])+" "+hexByte(data[dataIndex-1])+"   "+
							hexByte(shouldBe[dataIndex-2])+" "+hexByte(shouldBe[dataIndex-1]));
					return null;
				}
			}
			else { // Reference to earlier data
				int ref=0;
				if (!refStored) {
					refByte = compressed[compressedIndex++];
					ref = (refByte&0xf) + 1; // 4 lowest bits
					refStored=true;
					if (LOG) System.out.println("\nRead refByte "+(compressedIndex-dataStart-1)+": "+hexByte(refByte));
				} else {
					ref = (refByte>>4&0xf) + 1; // 4 highest bits
					refStored=false;
				}
				// Turns the stored nibble into a byte offset. Nibble 1 gives ref 2, so 8 pairs or
				// 16 bytes back: at dataIndex 20 it copies bytes 4 and 5, which is pair 2.
				int offset = ref*step;  // this is exact index
				int refIndex = dataIndex-(offset<<1);
				
				if (LOG) System.out.println("\nRead ref="+ref+" refIndex= "+refIndex);
				if (LOG) System.out.println("\nWrite data "+dataIndex+": "+
						hexByte(data[refIndex])+" "+hexByte(data[refIndex+1]));
				data[dataIndex++] = data[refIndex++];
				data[dataIndex++] = data[refIndex];
				if (CHECK) if (data[dataIndex-2] != shouldBe[dataIndex-2] || data[dataIndex-1] != shouldBe[dataIndex-1]) {
					System.out.println("Error "+(dataIndex-2)+": "+hexByte(data[dataIndex-2])+" "+hexByte(data[dataIndex-1])+"   "+
							hexByte(shouldBe[dataIndex-2])+" "+hexByte(shouldBe[dataIndex-1]));
					return null;
				}
			}
			flag<<=1;
		}
		// With an even length, dataIndex ends equal to length, so ans is a copy of the same size.
		byte[] ans = new byte[dataIndex];
		System.arraycopy(data, 0, ans, 0, dataIndex);
		return ans;
	}
	
	/**
	 * Same decoding as above, but with no check and no logging, written straight into orgData,
	 * which must hold at least the encoded length. Returns that length, or 0 on a wrong magic
	 * byte.
	 */
	public int decompressInPlace(byte[] compressed, byte[] orgData) { 
		int dataStart = 8;
		if (compressed[0]!=(byte)0xAD) {
			System.err.println("Wrong magic number!");
			return 0;
		}
		// header
		int step = compressed[3];
		
		int l0 = ((int)compressed[4]<<24) &0xff000000;
		int l1 = ((int)compressed[5]<<16) &0xff0000;
		int l2 = ((int)compressed[6]<<8) &0xff00;
		int l3 = (int)compressed[7]&0xff;  
		
		int length = l0|l1|l2|l3;
		
		int compressedIndex = dataStart; 
		int flag = 0x100;
		int dataIndex = 0;
		boolean refStored=false;
		byte refByte=0;
		int keyBits=0;
		while (dataIndex<length) {
			if (flag==0x100) {
				keyBits=(int)compressed[compressedIndex++] & 0xFF;
				flag=1;
			}
			if ((keyBits & flag)==0) { // Raw bytes
				orgData[dataIndex++] = compressed[compressedIndex++];
				orgData[dataIndex++] = compressed[compressedIndex++];
			}
			else { // Reference to earlier data
				int ref=0;
				if (!refStored) {
					refByte = compressed[compressedIndex++];
					ref = (refByte&0xf) + 1; // 4 lowest bits
					refStored=true;
				} else {
					ref = (refByte>>4&0xf) + 1; // 4 highest bits
					refStored=false;
				}
				int offset = ref*step;  // this is exact index
				int refIndex = dataIndex-(offset<<1);
				
				orgData[dataIndex++] = orgData[refIndex++];
				orgData[dataIndex++] = orgData[refIndex];
			}
			flag<<=1;
		}
		return length;
	}
	
	// Only stream decompress
	public byte[] decompress(InputStream compressed, byte[] shouldBe) throws IOException {
		// Decodes the same format from a stream one byte at a time, with the same check against
		// shouldBe.
		if (compressed.read()!=0xAD) {
			System.err.println("Wrong magic number!");
			return null;
		}
		// Skips the second magic byte and the zero byte.
		compressed.read();
		compressed.read();

		// header
		int step = compressed.read();
		
		int l0 = (compressed.read()&0xff) <<24 &0xff000000;
		int l1 = (compressed.read()&0xff) <<16 &0xff0000;
		int l2 = (compressed.read()&0xff) <<8 &0xff00;
		int l3 = compressed.read()&0xff;  
		int length = l0|l1|l2|l3;
		
		System.out.println("decompress "+length+" bytes step="+step);
		
		byte[] data = new byte[length];
		 
		int flag = 0x100;
		int dataIndex = 0;
		boolean refStored=false;
		byte refByte=0;
		int keyBits=0;
		while (dataIndex<length) {
			if (flag==0x100) {
				keyBits=compressed.read() & 0xFF;
				flag=1;
			}
			if ((keyBits & flag)==0) { // Raw bytes
				data[dataIndex++] = (byte)compressed.read();
				data[dataIndex++] = (byte)compressed.read();
				if (CHECK) if (data[dataIndex-2] != shouldBe[dataIndex-2] || data[dataIndex-1] != shouldBe[dataIndex-1]) {
					System.out.println("Error "+(dataIndex-2)+": "+hexByte(data[dataIndex-2])+" "+hexByte(data[dataIndex-1])+"   "+
							hexByte(shouldBe[dataIndex-2])+" "+hexByte(shouldBe[dataIndex-1]));
					return null;
				}
			}
			else { // Reference to earlier data
				int ref=0;
				if (!refStored) {
					refByte = (byte)compressed.read();
					ref = (refByte&0xf) + 1; // 4 lowest bits
					refStored=true;
				} else {
					ref = (refByte>>4&0xf) + 1; // 4 highest bits
					refStored=false;
				}
				int offset = ref*step;  // this is exact index
				int refIndex = dataIndex-(offset<<1);
				
				if (LOG) System.out.println("\nRead ref="+ref+" refIndex= "+refIndex);
				if (LOG) System.out.println("\nWrite data "+dataIndex+": "+
						hexByte(data[refIndex])+" "+hexByte(data[refIndex+1]));
				data[dataIndex++] = data[refIndex++];
				data[dataIndex++] = data[refIndex];
				if (CHECK) if (data[dataIndex-2] != shouldBe[dataIndex-2] || data[dataIndex-1] != shouldBe[dataIndex-1]) {
					System.out.println("Error "+(dataIndex-2)+": "+hexByte(data[dataIndex-2])+" "+hexByte(data[dataIndex-1])+"   "+
							hexByte(shouldBe[dataIndex-2])+" "+hexByte(shouldBe[dataIndex-1]));
					return null;
				}
			}
			flag<<=1;
		}
		byte[] ans = new byte[dataIndex];
		System.arraycopy(data, 0, ans, 0, dataIndex);
		return ans;
	}
	
	/**
	 * Keeps the last two hex digits of the low byte, so -1 gives "0xff" and 5 gives "0x05".
	 */
	private String hexByte(int b) {
		String ans= "00000000"+Integer.toHexString(b&0xFF);
		return "0x"+ans.substring(ans.length()-2);
	}

}
