/* Stand-in for the Java Communications API (javax.comm), which no registry serves: only the members that com.os2.comm, its example and tests call. */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * Abstract serial-port contract that the tests open ports through. It holds codes for data bits,
 * stop bits, parity and flow control, where the flow-control codes are single bits (1, 2, 4, 8)
 * that combine by OR, plus modem-line and event calls.
 */
public abstract class SerialPort extends CommPort {
   public static final int DATABITS_5 = 5;
   public static final int DATABITS_6 = 6;
   public static final int DATABITS_7 = 7;
   public static final int DATABITS_8 = 8;

   public static final int STOPBITS_1 = 1;
   public static final int STOPBITS_2 = 2;
   public static final int STOPBITS_1_5 = 3;

   public static final int PARITY_NONE = 0;
   public static final int PARITY_ODD = 1;
   public static final int PARITY_EVEN = 2;
   public static final int PARITY_MARK = 3;
   public static final int PARITY_SPACE = 4;

   public static final int FLOWCONTROL_NONE = 0;
   public static final int FLOWCONTROL_RTSCTS_IN = 1;
   public static final int FLOWCONTROL_RTSCTS_OUT = 2;
   public static final int FLOWCONTROL_XONXOFF_IN = 4;
   public static final int FLOWCONTROL_XONXOFF_OUT = 8;

   public abstract void setSerialPortParams(int b, int d, int s, int p) throws UnsupportedCommOperationException;

   public abstract int getBaudRate();

   public abstract int getDataBits();

   public abstract int getStopBits();

   public abstract int getParity();

   public abstract void setFlowControlMode(int mode) throws UnsupportedCommOperationException;

   public abstract int getFlowControlMode();

   public abstract boolean isDTR();

   public abstract void setDTR(boolean state);

   public abstract boolean isRTS();

   public abstract void setRTS(boolean state);

   public abstract boolean isCTS();

   public abstract boolean isDSR();

   public abstract boolean isCD();

   public abstract boolean isRI();

   public abstract void sendBreak(int duration);

   public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;

   public abstract void removeEventListener();

   public abstract void notifyOnDataAvailable(boolean state);

   public abstract void notifyOnOutputEmpty(boolean state);

   public abstract void notifyOnCTS(boolean state);

   public abstract void notifyOnDSR(boolean state);

   public abstract void notifyOnRingIndicator(boolean state);

   public abstract void notifyOnCarrierDetect(boolean state);

   public abstract void notifyOnOverrunError(boolean state);

   public abstract void notifyOnParityError(boolean state);

   public abstract void notifyOnFramingError(boolean state);

   public abstract void notifyOnBreakInterrupt(boolean state);
}
