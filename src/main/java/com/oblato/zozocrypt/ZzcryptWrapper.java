/*
 * Wraps three native byte transforms from the zozocyt library behind a lazily created shared
 * instance. Each make_ method passes a byte array and its length to its native routine and returns
 * the result as lowercase hex, as a default-charset String, or as raw bytes.
 */
package com.oblato.zozocrypt;

public class ZzcryptWrapper {
    static {
        System.loadLibrary("zozocyt");
    }

    private static ZzcryptWrapper inst;
    public static ZzcryptWrapper instance(){
        if(inst==null){
            inst=new ZzcryptWrapper();
        }
        return inst;
    }
    /**
     * Masks each byte to 0..255 and pads values under 16 with a zero, so every byte gives exactly
     * two digits: -1 becomes "ff" and 10 becomes "0a".
     */
    private static final String byte2hexString(byte[] buf)
    {
        StringBuffer hex = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            if (((int) buf[i] & 0xff) < 0x10) {
                hex.append("0");
            }
            hex.append(Long.toString((int) buf[i] & 0xff, 16));
        }
        return hex.toString();
    }
    public String make_crypt_ec_m(String inStr){
        byte[] btystr = inStr.getBytes();
        byte []bout=instance().crypt_ec_m(btystr,btystr.length);
        return byte2hexString(bout);
    }
    public String make_crypt_ec_b(byte[] inStr){
        byte []bout=instance().crypt_ec_b(inStr,inStr.length);
        return new String(bout);
    }
    public byte[] make_crypt_de_b(String inStr){
        byte[] btystr = inStr.getBytes();
        byte []bout=instance().crypt_de_b(btystr,btystr.length);
        return bout;
    }
    private native byte[] crypt_ec_m(byte[] str,int len);
    private native byte[] crypt_ec_b(byte[] str,int len);
    private native byte[] crypt_de_b(byte[] str,int len);
}
