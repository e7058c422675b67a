package com.os2.comm;

import java.io.IOException;
import java.io.InputStream;

class OS2SerialInputStream extends InputStream { 
   OS2SerialNative port;

   byte[] buff;

   public OS2SerialInputStream(OS2SerialNative port) {
      this.port = port;
      buff = new byte[4];
   } 

   /**
    * Returns one byte as 0..255; for example, byte -1 gives 255. A read that returns zero bytes is
    * reported as end of stream (-1).
    */
   public int read() throws IOException {
      int n;

      /** Wait for data */
      n = port.spreadArray(buff, 0, 1);

      if(n<0) 
         throw new IOException("Could not read from serial port");
      else
      if(n==0)
         return -1;

      /** We convert the signed byte to an unsigned byte */
      if(buff[0]<0) 
         return (256+buff[0]);
      else
         return buff[0];
   } 

   /**
    * Reads at most min(b.length, readthreshold) bytes and may return 0. Only a negative native
    * count throws.
    */
   public int read(byte b[]) throws IOException {
      int n;
      /** Read no. of bytes that can fit, len(b) OR readthreshold */
      n = port.spreadArray(b, 0, Math.min(b.length, port.readthreshold));

      if(n<0) 
         throw new IOException("Could not read from serial port");

      return n;
   } 

   /**
    * For example, len 100 with a threshold of 10 reads at most 10 bytes.
    */
   public int read(byte b[], int off, int len) throws IOException {
      int n;

      if(off+len > b.length) {
         throw new IOException("Length too long or buffer too small");
      }

      /** Read no. of bytes that can fit, len OR readthreshold */
      n = port.spreadArray(b, off, Math.min(len, port.readthreshold));

      if(n<0) 
         throw new IOException("Could not read from serial port");

      return n;
   } 

   public int available() throws IOException {
      int n;

      n = port.spavailable();

      if(n<0) 
         throw new IOException("Could not query available bytes");

      return n;
   } 
}
