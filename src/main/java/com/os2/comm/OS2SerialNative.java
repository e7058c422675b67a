/*
 * Declares the native entry points that a port and its two stream classes share through one
 * instance; OS2SerialPort loads the library that holds them. Callers treat a negative int result
 * as failure.
 */
package com.os2.comm;

class OS2SerialNative { 
   public OS2SerialNative() {
   }

   /** Native Methods */
   protected static native void spinitialize();

   protected native int spopen(String name);

   protected native void spclose();

   protected native int spsetSerialPortParams(int b, int d, int s, int p);

   protected native void spsetFlowMode(int mode);

   protected native void spsetReceiveTimeout(int timeout);

   protected native void spsetReceiveThreshold(int threshold);

   protected native int spgetState();

   protected native int spgetNotifyState();

   protected native void spsetDTR(boolean dtr);

   protected native void spsetRTS(boolean rts);

   protected native void spsendBreak(int duration);

   protected native int spwriteByte(int b);

   protected native int spwriteArray(byte[] b, int off, int len);

   protected native int spflush();

   protected native int spavailable();

   protected native int spreadByte();

   protected native int spreadArray(byte[] b, int off, int len);

   /** Internal Data */
   public int fd=0;
   /**
    * Caps each read request made by the input stream; the port's threshold methods set and reset
    * it.
    */
   public int readthreshold = 50000000; 
   //no threshold, a.k.a. infinite
}
