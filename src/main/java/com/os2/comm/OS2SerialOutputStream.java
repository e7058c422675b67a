/*
 * Sends bytes to the serial port through the shared native wrapper and turns any negative native
 * result into an IOException.
 */
package com.os2.comm;

import java.io.IOException;
import java.io.OutputStream;

class OS2SerialOutputStream extends OutputStream { 
   OS2SerialNative port;
   byte[] buff;

   public OS2SerialOutputStream(OS2SerialNative port) {
      this.port = port;
      buff = new byte[4];
   } 

   /**
    * For example 200 is stored as the byte -56, since values of 128 and up have 256 subtracted;
    * only the first slot of buff is used.
    */
   public void write(int b) throws IOException {
      /** We pass it as a signed byte */
      buff[0] = (b<128)?(byte)b:(byte)(b-256); 

      if(port.spwriteArray(buff, 0, 1) < 0) {
         throw new IOException("Could not write to serial port");
      }
   } 

   public void write(byte b[]) throws IOException {
      if(port.spwriteArray(b, 0, b.length) < 0) {
         throw new IOException("Could not write to serial port");
      }
   } 

   public void write(byte b[], int off, int len) throws IOException {
      // Rejects a range that runs past the end of the array before it reaches native code.
      if(off+len > b.length) {
         throw new IOException("Length too long");
      }

      if(port.spwriteArray(b, off, len) < 0) {
         throw new IOException("Could not write to serial port");
      }
   } 

   public void flush() throws IOException {
      if(port.spflush() < 0) {
         throw new IOException("Could not flush serial port");
      }
   } 
}
