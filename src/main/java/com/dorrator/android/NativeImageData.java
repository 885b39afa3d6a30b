/*
 * Checks that a byte array is a complete, well-formed WebP, PNG or JPEG of at most 2 MiB that
 * matches an expected MIME type. cache then wraps it with a header of an eight-byte magic, a
 * SHA-256 digest and a big-endian length. restore reverses cache, checking the magic, length and
 * digest before running validate again. Data coming out of the cache therefore passes the same
 * checks as data going in.
 */
package com.dorrator.android;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Verifies binary product images and packs them for the local cache.
 *
 * <p>The parser accepts only WebP, JPEG and PNG and rejects truncated or
 * internally inconsistent containers. This is a malformed-file gate, not a
 * malware scanner.</p>
 */
final class NativeImageData {
	static final int MAX_BYTES=2*1024*1024;
	/** Magic prefix, SHA-256 of the image, and a 32-bit length. */
	static final int HEADER_BYTES=44;
	private static final byte[] MAGIC={'U','D','3','6','0','I','1','\n'};

	static void validate(byte[] data,String mime,long declaredSize)throws IOException{
		if(data==null||data.length<4)throw new IOException("image_empty");
		if(data.length>MAX_BYTES)throw new IOException("image_too_large");
		// A negative declared size skips the length comparison.
		if(declaredSize>=0&&declaredSize!=data.length)throw new IOException("image_length_mismatch");
		String actual;
		if(data.length>=12&&ascii(data,0,"RIFF")&&ascii(data,8,"WEBP")){
			actual="image/webp";
			long declared=le(data,4);
			// The RIFF size counts everything after its 8-byte header.
			if(declared!=data.length-8)throw new IOException("webp_incomplete");
			boolean image=false;
			for(int position=12;position<data.length;){
				if(position>data.length-8)throw new IOException("webp_incomplete");
				long size=le(data,position+4);
				if(size>data.length-position-8)throw new IOException("webp_incomplete");
				// At least one of these image-bearing chunks must appear, or the file is rejected
				// after the walk.
				image|=ascii(data,position,"VP8 ")||ascii(data,position,"VP8L")||ascii(data,position,"ANMF");
				// Each chunk is an 8-byte header plus data padded to even length; e.g. size 5 at
				// position 12 puts the next chunk at 26.
				long next=position+8L+size+(size&1);
				if(next>data.length)throw new IOException("webp_incomplete");
				position=(int)next;
			}
			if(!image)throw new IOException("webp_missing_image");
		}else if(data.length>=8&&(data[0]&255)==0x89&&ascii(data,1,"PNG\r\n\u001a\n")){
			actual="image/png";
			int position=8;
			boolean first=true;
			boolean end=false;
			while(position<data.length){
				// Each PNG chunk has a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so
				// 12 bytes of overhead.
				if(position>data.length-12)throw new IOException("png_incomplete");
				long size=be(data,position);
				if(size>data.length-position-12)throw new IOException("png_incomplete");
				if(first&&(!ascii(data,position+4,"IHDR")||size!=13))throw new IOException("png_invalid");
				first=false;
				CRC32 crc=new CRC32();
				crc.update(data,position+4,(int)size+4);
				// The CRC covers the type and data, not the length field.
				if(crc.getValue()!=be(data,position+8+(int)size))throw new IOException("png_integrity");
				boolean last=ascii(data,position+4,"IEND");
				position+=12+(int)size;
				if(last){
					// IEND must be empty and end exactly at the last byte, so trailing data is
					// rejected.
					if(size!=0||position!=data.length)throw new IOException("png_invalid");
					end=true;
					break;
				}
			}
			if(!end)throw new IOException("png_incomplete");
		}else if((data[0]&255)==0xff&&(data[1]&255)==0xd8&&(data[data.length-2]&255)==0xff&&(data[data.length-1]&255)==0xd9){
			actual="image/jpeg";
		}else throw new IOException("format_invalid");
		// A null mime skips the type comparison.
		if(mime!=null&&!actual.equals(mime))throw new IOException("mime_mismatch");
	}

	static byte[] cache(byte[] data)throws Exception{
		validate(data,null,-1);
		byte[] image=new byte[HEADER_BYTES+data.length];
		System.arraycopy(MAGIC,0,image,0,MAGIC.length);
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(data),0,image,8,32);
		int length=data.length;
		// The length is written big-endian; e.g. 1000 gives bytes 00 00 03 E8, which be() reads
		// back in restore.
		for(int i=0;i<4;i++)image[40+i]=(byte)(length>>>(24-i*8));
		System.arraycopy(data,0,image,HEADER_BYTES,data.length);
		return image;
	}

	static byte[] restore(byte[] image)throws Exception{
		if(image==null||image.length<HEADER_BYTES||image.length>MAX_BYTES+HEADER_BYTES)throw new IOException("Cache image invalide");
		for(int i=0;i<MAGIC.length;i++)if(image[i]!=MAGIC[i])throw new IOException("Ancien cache image");
		// The length field must equal the payload size, so truncated or padded entries fail.
		if(be(image,40)!=image.length-HEADER_BYTES)throw new IOException("Cache image incomplet");
		byte[] data=Arrays.copyOfRange(image,HEADER_BYTES,image.length);
		if(!MessageDigest.isEqual(Arrays.copyOfRange(image,8,40),
				MessageDigest.getInstance("SHA-256").digest(data)))throw new IOException("Cache image altéré");
		validate(data,null,-1);
		return data;
	}

	private static boolean ascii(byte[] data,int position,String value){
		if(position<0||position>data.length-value.length())return false;
		for(int i=0;i<value.length();i++)if((data[position+i]&255)!=value.charAt(i))return false;
		return true;
	}

	/**
	 * Returns a long so a size with the top bit set stays positive; e.g. FF FF FF FF reads as
	 * 4294967295 and fails the remaining-length checks instead of turning negative.
	 */
	private static long le(byte[] data,int position){
		return (data[position]&255L)|((data[position+1]&255L)<<8)|((data[position+2]&255L)<<16)|((data[position+3]&255L)<<24);
	}

	private static long be(byte[] data,int position){
		return ((data[position]&255L)<<24)|((data[position+1]&255L)<<16)|((data[position+2]&255L)<<8)|(data[position+3]&255L);
	}
}
