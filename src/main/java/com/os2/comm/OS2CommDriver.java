/*
 * Registers eight serial port names, COM1 through COM8, with the javax.comm port registry under
 * this driver, and opens a native-backed serial port when one of them is requested.
 */
package com.os2.comm;

import java.io.IOException;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class OS2CommDriver implements CommDriver { 
   private static final String[] portname = {"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8"}; 

   public void initialize() {
      for(int i=0; i<portname.length; i++) {
         CommPortIdentifier.addPortName(portname[i], CommPortIdentifier.PORT_SERIAL, this);
      }      
   } 

   /**
    * Returns null for non-serial types or when opening fails, because the IOException is dropped.
    */
   public CommPort getCommPort(String portName, int portType) {
      CommPort port = null;

      try {
         if(portType == CommPortIdentifier.PORT_SERIAL) {
            port = new OS2SerialPort(portName);
         }
      } catch(IOException e) {
      }

      return port;
   } 
}
