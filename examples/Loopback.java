import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import com.os2.comm.OS2CommDriver;

/**
 * Does the host's part: registers the driver's ports, opens one (COM1 when no name is given),
 * writes the other arguments to it at 9600 8N1 and prints what arrives back.
 */
public class Loopback {
   public static void main(String[] args) throws Exception {
      new OS2CommDriver().initialize();

      String name = args.length > 0 ? args[0] : "COM1";
      SerialPort port = (SerialPort)CommPortIdentifier.getPortIdentifier(name).open("Loopback", 2000);

      try {
         port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
         port.enableReceiveTimeout(1000);

         OutputStream out = port.getOutputStream();
         for(int i=1; i<args.length; i++) {
            out.write((i > 1 ? " " + args[i] : args[i]).getBytes("US-ASCII"));
         }
         out.flush();

         InputStream in = port.getInputStream();
         byte[] buff = new byte[1024];
         int n = in.read(buff);
         System.out.println(new String(buff, 0, n, "US-ASCII"));
      } finally {
         port.close();
      }
   }
}
