/*
 * Implements a javax.comm serial port over native calls. The constructor opens the device through
 * an OS2SerialNative wrapper and raises DTR, and both stream classes reuse that same wrapper.
 * setSerialPortParams translates javax.comm constants into native codes and caches them only after
 * the native call accepts them. Adding a listener starts a thread that polls the native notify
 * state every 100 ms and forwards each change whose bit is enabled in notifymask. close or
 * removeEventListener interrupts that thread to stop polling.
 */
package com.os2.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

class OS2SerialPort extends SerialPort implements Runnable { 

   private OS2SerialNative sn;

   private String portname;

   /**
    * Cached line settings returned by the getters; they start at 9600 baud, 8 data bits, one stop
    * bit and no parity, but the constructor does not send them to the native side.
    */
   private int baudrate=9600; 

   private int databits=SerialPort.DATABITS_8; 

   private int stopbits=SerialPort.STOPBITS_1; 

   private int parity=SerialPort.PARITY_NONE; 

   /**
    * Bit masks tested against the value of spgetState by the isDTR, isCTS, isDSR, isCD, isRI and
    * isRTS methods.
    */
   private final int SP_DTR = 0x01;

   private final int SP_CTS = 0x10;

   private final int SP_DSR = 0x20;

   private final int SP_CD = 0x80;

   private final int SP_RI = 0x40;

   private final int SP_RTS = 0x02; 

   /**
    * Bit masks tested against the native notify state; the notifyOn methods set the same bits in
    * notifymask, so one value both selects and detects an event kind.
    */
   private final int NM_DATAVAILABLE = 0x01;

   private final int NM_OUTPUTEMPTY = 0x04;

   private final int NM_CTSCHANGED = 0x08;

   private final int NM_DSRCHANGED = 0x10;

   private final int NM_RICHANGED = 0x100;

   private final int NM_CDCHANGED = 0x20;

   private final int NM_OVERRUNERROR = 0x1000;

   private final int NM_PARITYERROR = 0x4000;

   private final int NM_FRAMINGERROR = 0x8000;

   private final int NM_BREAKINTR = 0x40; 

   /**
    * Bits of the notify state that carry a line's current level, used to fill in the old and new
    * values of CTS, DSR and CD change events.
    */
   private final int NS_CTS = 0x100000;

   private final int NS_DSR = 0x200000;

   private final int NS_RI = 0x400000;

   private final int NS_CD = 0x800000; 

   /**
    * Holds the javax.comm mode exactly as passed, not the native code built from it.
    */
   private int flowmode = 0; 

   /**
    * Zero means no receive timeout; isReceiveTimeoutEnabled tests for a positive value.
    */
   private int rcvtimeout;

   /**
    * Zero means no threshold; isReceiveThresholdEnabled tests for a positive value.
    */
   private int rcvthreshold; 

   /**
    * Event kinds the listener wants; setNotifyMask writes it under this object's lock, and the
    * polling thread copies it under the same lock.
    */
   private int notifymask;

   /**
    * Notify state from the latest poll and from the poll before it; only the polling thread writes
    * them.
    */
   private int notifystate;

   private int lastnotifystate; 

   private SerialPortEventListener SPEventListener; 

   /**
    * Polling thread started by addEventListener; removeEventListener and close interrupt it and
    * then clear this field.
    */
   private Thread monThread; 

   private InputStream inputstream;

   private OutputStream outputstream; 

   static {
      // Loads the native library when this class is initialized, before the constructor makes its
      // first native call.
      System.loadLibrary("os2serpt");
   } 

   public OS2SerialPort(String name) throws IOException {
      portname = name;
      sn = new OS2SerialNative();

      // Stores the native handle in the shared wrapper; a negative result means the open failed,
      // and no port object is returned.
      if((sn.fd = sn.spopen(name)) < 0) {
         throw new IOException("Could not Open Port "+name);
      }

      // DTR is raised on open, and close lowers it again.
      setDTR(true);
   } 

   public String getName() {
      return portname;
   } 

   public OutputStream getOutputStream() throws IOException {
      // The lock makes concurrent first calls share one stream instead of each creating its own.
      synchronized(this) {
         /** Create only if null, else return old object */
         if(outputstream == null)
            outputstream = new OS2SerialOutputStream(sn);
      }

      return outputstream;
   } 

   public InputStream getInputStream() throws IOException {
      synchronized(this) {
         /** Create only if null, else return old object */
         if(inputstream == null)
            inputstream = new OS2SerialInputStream(sn);
      }

      return inputstream;
   } 

   /**
    * Checks all three constants before touching the device, so an unsupported value throws without
    * changing anything; the baud rate is passed through unchecked.
    */
   public void setSerialPortParams(int b, 
      int d, 
      int s, 
      int p) throws UnsupportedCommOperationException {
      int db, sb, pa;
      
		switch(d) {
			case DATABITS_5:
				db = 5;
				break;

			case DATABITS_6:
				db = 6;
				break;

			case DATABITS_7:
				db = 7;
				break;

			case DATABITS_8:
				db = 8;
				break;

			default:
				throw new UnsupportedCommOperationException("Unsupported Data Bits");
		}
      
		// Native stop-bit codes are 0 for one, 1 for one and a half and 2 for two stop bits.
		switch(s) {
			case STOPBITS_1:
				sb = 0;
				break;

			case STOPBITS_2:
				sb = 2;
				break;

			case STOPBITS_1_5:
				sb = 1;
				break;

			default:
				throw new UnsupportedCommOperationException("Unsupported Stop Bits");
		}
      
		// Native parity codes run from 0 to 4 in the order none, odd, even, mark, space.
		switch(p) {
			case PARITY_NONE:
				pa = 0;
				break;

			case PARITY_ODD:
				pa = 1;
				break;

			case PARITY_EVEN:
				pa = 2;
				break;

			case PARITY_MARK:
				pa = 3;
				break;

			case PARITY_SPACE:
				pa = 4;
				break;

			default:
				throw new UnsupportedCommOperationException("Unsupported Parity");
		}

      // Any nonzero native result rejects the settings and leaves the cached fields, and so the
      // getters, at their previous values.
      if(sn.spsetSerialPortParams(b, db, sb, pa) != 0)
         throw new UnsupportedCommOperationException();
      
      baudrate = b;
		databits = d;
		stopbits = s;
		parity = p;
   } 

   public int getBaudRate() {
      return baudrate;
   } 

   public int getDataBits() {
      return databits;
   } 

   public int getStopBits() {
      return stopbits;
   } 

   public int getParity() {
      return parity;
   } 

   /**
    * Builds the native flow-control bits from the javax.comm flags; for example RTSCTS_IN with
    * XONXOFF_OUT gives 0x01 | 0x08 = 0x09. Other flags add nothing to cmode but are still stored
    * in flowmode.
    */
   public void setFlowControlMode(int mode) throws 
      UnsupportedCommOperationException {
      int cmode = 0;

      if((mode & FLOWCONTROL_RTSCTS_IN) != 0)
         cmode |= 0x01;
      if((mode & FLOWCONTROL_RTSCTS_OUT) != 0)
         cmode |= 0x02;
      if((mode & FLOWCONTROL_XONXOFF_IN) != 0)
         cmode |= 0x04;
      if((mode & FLOWCONTROL_XONXOFF_OUT) != 0)
         cmode |= 0x08;

      sn.spsetFlowMode(cmode);
      flowmode = mode;
   } 

   public int getFlowControlMode() {
      return flowmode;
   } 

   public void enableReceiveFraming(int f) throws 
      UnsupportedCommOperationException {
      /** Not supported */
      throw new UnsupportedCommOperationException("Not supported");
   } 

   public void disableReceiveFraming() {
   } 

   public boolean isReceiveFramingEnabled() {
      return false;
   } 

   public int getReceiveFramingByte() {
      return 0;
   } 

   /**
    * A request of 600000 is cut to 300000, and getReceiveTimeout then reports 300000; zero or less
    * is stored as given and counts as disabled.
    */
   public void enableReceiveTimeout(int time) throws 
      UnsupportedCommOperationException {
      /** Max timeout allowed is 300000 */
      if(time > 300000) {
         time = 300000;
      }

      /** Use low level timeouts in read */
      sn.spsetReceiveTimeout(time);
      rcvtimeout = time;
   } 

   public void disableReceiveTimeout() {
      /** Set timeout to 0, blocking case */
      sn.spsetReceiveTimeout(0);
      rcvtimeout = 0;
   } 

   public boolean isReceiveTimeoutEnabled() {
      if(rcvtimeout > 0) {
         return true;
      }

      return false;
   } 

   public int getReceiveTimeout() {
      return rcvtimeout;
   } 

   /**
    * The stream's read calls ask the native side for at most the threshold; with a threshold of
    * 10, reading into a 64-byte array requests 10 bytes.
    */
   public void enableReceiveThreshold(int thresh) 
      throws UnsupportedCommOperationException {
      /** Pass to the native side and limit reads to the threshold */
      sn.spsetReceiveThreshold(thresh);
      sn.readthreshold = thresh;
      rcvthreshold = thresh;
   } 

   public void disableReceiveThreshold() {
      /** Set threshhold to the max for the user space 
       * infinite not needed
       */
      sn.spsetReceiveThreshold(0);
      // Restoring the large cap makes Math.min in the input stream fall back to the caller's
      // length.
      sn.readthreshold = 50000000;
      rcvthreshold = 0;
   } 

   public boolean isReceiveThresholdEnabled() {
      if(rcvthreshold > 0)
         return true;

      return false;
   } 

   public int getReceiveThreshold() {
      return rcvthreshold;
   } 

   public void setInputBufferSize(int size) {
   } 

   /**
    * Buffer sizes are fixed: the setters ignore their argument, and both getters report 1024.
    */
   public int getInputBufferSize() {
      return 1024;
   } 

   public void setOutputBufferSize(int size) {
   } 

   public int getOutputBufferSize() {
      return 1024;
   } 

   /**
    * Each line-status getter makes a fresh native query, so two calls in a row can disagree.
    */
   public boolean isDTR() {
      if((sn.spgetState() & SP_DTR) != 0) {
         return true;
      }

      return false;
   } 

   public boolean isCTS() {
      if((sn.spgetState() & SP_CTS) != 0) {
         return true;
      }

      return false;
   } 

   public boolean isDSR() {
      if((sn.spgetState() & SP_DSR) != 0) {
         return true;
      }

      return false;
   } 

   public boolean isCD() {
      if((sn.spgetState() & SP_CD) != 0) {
         return true;
      }

      return false;
   } 

   public boolean isRI() {
      if((sn.spgetState() & SP_RI) != 0) {
         return true;
      }

      return false;
   } 

   public boolean isRTS() {
      if((sn.spgetState() & SP_RTS) != 0) {
         return true;
      }

      return false;
   } 

   public void setDTR(boolean state) {
      sn.spsetDTR(state);
   } 

   public void setRTS(boolean state) {
      sn.spsetRTS(state);
   } 

   public void sendBreak(int duration) {
      sn.spsendBreak(duration);
   } 

   /**
    * Stops event delivery first, then lowers DTR while the native handle is still open, and only
    * then closes the handle.
    */
   public void close() {
      synchronized(this) {
         /** Remove listener, reset events and kill thread of execution */
         SPEventListener = null;

         if(monThread != null) {
            monThread.interrupt();
            monThread = null;
         }

         notifymask = 0;
      }

      /** Disable DTR pin on port close */
      setDTR(false);
      sn.spclose();
      super.close();

      /** Set both these for GC */
      inputstream = null; 
      // With both fields cleared, a later getInputStream or getOutputStream builds new stream
      // objects.
      outputstream = null; 
   } 

   /**
    * Runs the full close sequence when the object is finalized.
    */
   protected void finalize() {
      close();
   } 

   /**
    * Sets or clears the given bits; it is synchronized so it cannot interleave with the polling
    * thread's copy of the mask.
    */
   private synchronized void setNotifyMask(int mask, boolean state) {
      if(state)
         notifymask |= mask;
      else
         notifymask &= (~mask);
   } 

   /**
    * Fires an event when the kind's bit is set both in the latest notify state and in notifymask.
    * It copies the listener and mask under the lock and calls the listener outside it. Events sent
    * this way always report old value false and new value true.
    */
   private void eventNotify(int mask, int type) {
      int msk;
      SerialPortEventListener listener;

      /** Check if this condition is in the notify state */
      if((mask & notifystate) != 0) {
         synchronized(this) {
            msk = notifymask;
            listener = SPEventListener;
         }

         if((mask & msk) != 0) {
            listener.serialEvent(new SerialPortEvent(this, type, false, true));
         }
      }
   } 

   /**
    * Like the two-argument form, but it reports the line's level: if NS_CTS (0x100000) was set in
    * the previous poll and is clear now, a CTS event carries old value true and new value false.
    */
   private void eventNotify(int mask, int type, int statemsk) {
      boolean oval, nval;
      int msk;
      SerialPortEventListener listener;

      /** Check if this condition is in the notify state */
      if((mask & notifystate) != 0) {
         synchronized(this) {
            msk = notifymask;
            listener = SPEventListener;
         }

         if((mask & msk) != 0) {
            /** Calculate state change as boolean */
            oval = ((lastnotifystate & statemsk) != 0)?true:false;
            nval = ((notifystate & statemsk) != 0)?true:false;
            listener.serialEvent(new SerialPortEvent(this, type, oval, nval));
         }
      }
   } 

   /**
    * The snapshot taken before the loop gives the first change event a previous level to compare
    * with.
    */
   private void eventLoop() {
      /** Grab current notify state */
      lastnotifystate = sn.spgetNotifyState();

      while(true) {
         /** Wait for 100ms */
         try {
            Thread.sleep(100);
         } catch(InterruptedException e) {
            // An interrupt from close or removeEventListener ends the loop; one that arrives
            // outside the sleep leaves the interrupt flag set, so the next sleep throws at once.
            break;
         }

         /** Get new Notify state */
         notifystate = sn.spgetNotifyState();

         /** Send Notification of interesting changes */
         eventNotify(NM_DATAVAILABLE, SerialPortEvent.DATA_AVAILABLE);
         eventNotify(NM_OUTPUTEMPTY, SerialPortEvent.OUTPUT_BUFFER_EMPTY);
         eventNotify(NM_CTSCHANGED, SerialPortEvent.CTS, NS_CTS);
         eventNotify(NM_DSRCHANGED, SerialPortEvent.DSR, NS_DSR);
         // RI, the three error kinds and break use the two-argument form, so they carry no line
         // level.
         eventNotify(NM_RICHANGED, SerialPortEvent.RI);
         eventNotify(NM_CDCHANGED, SerialPortEvent.CD, NS_CD);
         eventNotify(NM_OVERRUNERROR, SerialPortEvent.OE);
         eventNotify(NM_PARITYERROR, SerialPortEvent.PE);
         eventNotify(NM_FRAMINGERROR, SerialPortEvent.FE);
         eventNotify(NM_BREAKINTR, SerialPortEvent.BI);

         /** Current state now becomes old state */
         lastnotifystate = notifystate;
      }
   } 

   public void run() {
      eventLoop();
   } 

   /**
    * Only one listener is allowed; a second call before removeEventListener or close throws. Each
    * successful call starts a new polling thread, and events flow only for kinds enabled by the
    * notifyOn methods.
    */
   public void addEventListener(SerialPortEventListener listener) 
      throws TooManyListenersException {
      if(SPEventListener != null)
         throw new TooManyListenersException();

      SPEventListener = listener;
      monThread = new Thread(this);
      monThread.start();
   } 

   public void removeEventListener() {
      synchronized(this) {
         SPEventListener = null;
         if(monThread != null) {
            monThread.interrupt();
            monThread = null;
         }

         // Because the mask is cleared, a listener added later must enable each event kind again.
         notifymask = 0;
      }
   } 

   /**
    * Each notifyOn method only flips one bit in notifymask; it takes effect once a listener's
    * polling thread is running.
    */
   public void notifyOnDataAvailable(boolean state) {
      setNotifyMask(NM_DATAVAILABLE, state);
   } 

   public void notifyOnOutputEmpty(boolean state) {
      setNotifyMask(NM_OUTPUTEMPTY, state);
   } 

   public void notifyOnCTS(boolean state) {
      setNotifyMask(NM_CTSCHANGED, state);
   } 

   public void notifyOnDSR(boolean state) {
      setNotifyMask(NM_DSRCHANGED, state);
   } 

   public void notifyOnRingIndicator(boolean state) {
      setNotifyMask(NM_RICHANGED, state);
   } 

   public void notifyOnCarrierDetect(boolean state) {
      setNotifyMask(NM_CDCHANGED, state);
   } 

   public void notifyOnOverrunError(boolean state) {
      setNotifyMask(NM_OVERRUNERROR, state);
   } 

   public void notifyOnParityError(boolean state) {
      setNotifyMask(NM_PARITYERROR, state);
   } 

   public void notifyOnFramingError(boolean state) {
      setNotifyMask(NM_FRAMINGERROR, state);
   } 

   public void notifyOnBreakInterrupt(boolean state) {
      setNotifyMask(NM_BREAKINTR, state);
   }
}
