/*
 * Runs each job against COM1, opened through CommPortIdentifier the way a host opens it, and
 * relies on the loopback wiring: written bytes come back on the input stream, RTS drives CTS, and
 * DTR drives DSR, CD and RI. open() registers the driver's ports and opens COM1 before every test,
 * and close() releases it after, so each test starts at 9600 8N1 with DTR high and RTS low. Event
 * tests attach events::add as the listener and poll the shared queue with timeouts.
 */
package com.os2.comm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The jobs of shared/JOBS.md on COM1 of the loopback stand-in, opened as a host opens it.
 */
public class OS2SerialPortTest {
   /**
    * Bounds every test; awaitEvent has no limit of its own and relies on this.
    */
   @Rule
   public Timeout timeout = Timeout.seconds(20);

   private SerialPort port;

   private InputStream in;

   private OutputStream out;

   /**
    * The port's event thread fills this through the listener while the test thread drains it, so
    * it must be thread-safe.
    */
   private final BlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<SerialPortEvent>();

   @Before
   public void open() throws Exception {
      new OS2CommDriver().initialize();
      port = (SerialPort)CommPortIdentifier.getPortIdentifier("COM1").open("test", 1000);
      in = port.getInputStream();
      out = port.getOutputStream();
   }

   @After
   public void close() {
      port.close();
   }

   /** What happens before the poll thread's first poll is dropped, so the cause repeats until an event comes */
   private SerialPortEvent awaitEvent(Runnable cause) throws InterruptedException {
      SerialPortEvent ev = null;
      while(ev == null) {
         cause.run();
         // Each round waits up to 500 ms before running the cause again; a cause such as
         // setDTR(!isDTR()) makes a real line change on every round.
         ev = events.poll(500, TimeUnit.MILLISECONDS);
      }
      return ev;
   }

   private void assertLevelEvent(SerialPortEvent ev, int type, boolean level) {
      assertEquals(type, ev.getEventType());
      assertEquals(!level, ev.getOldValue());
      assertEquals(level, ev.getNewValue());
   }

   @Test
   public void openHandsBackTheDriversPortWithDtrRaised() {
      assertTrue(port instanceof OS2SerialPort);
      assertEquals("COM1", port.getName());
      assertTrue(port.isDTR());
   }

   @Test
   public void openRefusesUnknownNamesPortsInUseAndOtherTypes() throws Exception {
      assertThrows(NoSuchPortException.class, () -> CommPortIdentifier.getPortIdentifier("COM9"));
      // COM1 is still held from open(), so a second open is refused.
      assertThrows(PortInUseException.class, () -> CommPortIdentifier.getPortIdentifier("COM1").open("again", 0));
      // Asked for a parallel port, the driver gives null instead of a port.
      assertNull(new OS2CommDriver().getCommPort("COM2", CommPortIdentifier.PORT_PARALLEL));
   }

   @Test
   public void sendPassesEveryWriteToTheLine() throws Exception {
      out.write(200);
      out.write(new byte[] {1, 2});
      // Offset 1 with length 2 sends only 3 and 4, so five bytes go out in all: 200, 1, 2, 3, 4.
      out.write(new byte[] {9, 3, 4, 9}, 1, 2);
      out.flush();
      byte[] b = new byte[6];
      // The six-byte buffer takes all five bytes, and its last slot keeps its initial 0.
      assertEquals(5, in.read(b));
      assertArrayEquals(new byte[] {(byte)200, 1, 2, 3, 4, 0}, b);
   }

   @Test
   public void receiveGivesUnsignedBytesAndFillsAtTheOffset() throws Exception {
      out.write(new byte[] {(byte)0xFF, 7, 8});
      assertEquals(3, in.available());
      // 0xFF comes back as 255, not -1, so it cannot be taken for end of stream.
      assertEquals(255, in.read());
      byte[] b = new byte[4];
      // Only two bytes are left, so asking for three from offset 1 fills b[1] and b[2] and returns
      // 2.
      assertEquals(2, in.read(b, 1, 3));
      assertArrayEquals(new byte[] {0, 7, 8, 0}, b);
      assertEquals(0, in.available());
   }

   @Test
   public void streamsRejectLengthsPastTheArray() {
      // Offset 2 plus length 3 is 5, past the 4-byte array; both streams report this as
      // IOException.
      assertThrows(IOException.class, () -> out.write(new byte[4], 2, 3));
      assertThrows(IOException.class, () -> in.read(new byte[4], 2, 3));
   }

   @Test
   public void lineParametersAreKeptAndMaskTheDataBits() throws Exception {
      port.setSerialPortParams(19200, SerialPort.DATABITS_7, SerialPort.STOPBITS_2, SerialPort.PARITY_EVEN);
      assertEquals(19200, port.getBaudRate());
      assertEquals(SerialPort.DATABITS_7, port.getDataBits());
      assertEquals(SerialPort.STOPBITS_2, port.getStopBits());
      assertEquals(SerialPort.PARITY_EVEN, port.getParity());
      out.write(0xC1);
      // With 7 data bits the top bit is cleared: 0xC1 & 0x7F = 0x41.
      assertEquals(0x41, in.read());
   }

   @Test
   public void refusedLineParametersLeaveTheGettersAsTheyWere() {
      // Rows are baud, data bits, stop bits, parity, each with one refused value: 9 data bits,
      // stop code 4, parity code 5, baud 0, 1.5 stop bits with 8 data bits.
      int[][] refused = {{9600, 9, 1, 0}, {9600, 8, 4, 0}, {9600, 8, 1, 5}, {0, 8, 1, 0}, {9600, 8, SerialPort.STOPBITS_1_5, 0}};
      for(int[] p : refused) {
         assertThrows(UnsupportedCommOperationException.class, () -> port.setSerialPortParams(p[0], p[1], p[2], p[3]));
         assertEquals(9600, port.getBaudRate());
         assertEquals(SerialPort.DATABITS_8, port.getDataBits());
         assertEquals(SerialPort.STOPBITS_1, port.getStopBits());
         assertEquals(SerialPort.PARITY_NONE, port.getParity());
      }
   }

   @Test
   public void outputHandshakingHoldsWritesWhileCtsIsLow() throws Exception {
      port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_OUT);
      assertEquals(SerialPort.FLOWCONTROL_RTSCTS_OUT, port.getFlowControlMode());
      out.write(1);
      // RTS is still low, so CTS is low and the byte is held.
      assertEquals(0, in.available());
      port.setRTS(true);
      out.write(2);
      // After RTS goes high, the first byte read is 2, so the byte written while CTS was low does
      // not arrive ahead of it.
      assertEquals(2, in.read());
   }

   @Test
   public void receiveTimeoutIsClampedAndEndsAnEmptyRead() throws Exception {
      port.enableReceiveTimeout(500000);
      assertEquals(300000, port.getReceiveTimeout());
      port.enableReceiveTimeout(50);
      assertTrue(port.isReceiveTimeoutEnabled());
      // Nothing was written, so the read ends with -1 once the 50 ms timeout passes.
      assertEquals(-1, in.read());
      port.disableReceiveTimeout();
      assertFalse(port.isReceiveTimeoutEnabled());
      assertEquals(0, port.getReceiveTimeout());
   }

   @Test
   public void receiveThresholdCapsEachReadUntilDisabled() throws Exception {
      port.enableReceiveThreshold(3);
      assertTrue(port.isReceiveThresholdEnabled());
      assertEquals(3, port.getReceiveThreshold());
      out.write(new byte[5]);
      // The threshold caps this read at 3 of the 5 bytes, which leaves 2 queued.
      assertEquals(3, in.read(new byte[10]));
      port.disableReceiveThreshold();
      assertFalse(port.isReceiveThresholdEnabled());
      assertEquals(0, port.getReceiveThreshold());
      out.write(new byte[5]);
      // The 2 left over and the 5 new bytes come back together: 7.
      assertEquals(7, in.read(new byte[10]));
   }

   @Test
   public void framingIsUnsupportedAndBothBuffersReport1024() {
      assertThrows(UnsupportedCommOperationException.class, () -> port.enableReceiveFraming(0));
      assertEquals(1024, port.getInputBufferSize());
      assertEquals(1024, port.getOutputBufferSize());
   }

   @Test
   public void modemLinesFollowTheLoopbackWiring() {
      port.setRTS(true);
      assertTrue(port.isRTS() && port.isCTS());
      assertTrue(port.isDSR() && port.isCD() && port.isRI());
      port.setDTR(false);
      // Lowering DTR drops DSR, CD and RI but leaves RTS as it was.
      assertFalse(port.isDTR() || port.isDSR() || port.isCD() || port.isRI());
      assertTrue(port.isRTS());
   }

   @Test
   public void sendBreakComesBackAsABreakInterrupt() throws Exception {
      port.addEventListener(events::add);
      port.notifyOnBreakInterrupt(true);
      // The break is repeated every 500 ms until the loopback reports it as a BI event.
      assertEquals(SerialPortEvent.BI, awaitEvent(() -> port.sendBreak(10)).getEventType());
   }

   @Test
   public void lineChangesReachTheListenerWithOldAndNewLevels() throws Exception {
      port.addEventListener(events::add);
      port.notifyOnDSR(true);
      port.notifyOnCarrierDetect(true);
      // Arguments are evaluated left to right, so port.isDSR() is read after awaitEvent has
      // toggled DTR. If DTR went from high to low, the event must carry old true and new false.
      assertLevelEvent(awaitEvent(() -> port.setDTR(!port.isDTR())), SerialPortEvent.DSR, port.isDSR());
      // The same DTR change also moves CD, so its event follows without another cause.
      assertLevelEvent(events.poll(5, TimeUnit.SECONDS), SerialPortEvent.CD, port.isCD());
      port.notifyOnCTS(true);
      port.setRTS(true);
      // RTS starts low, so raising it moves CTS from false to true.
      assertLevelEvent(events.poll(5, TimeUnit.SECONDS), SerialPortEvent.CTS, true);
   }

   @Test
   public void oneListenerAtATimeAndNoEventsOnceRemovedOrClosed() throws Exception {
      port.addEventListener(events::add);
      assertThrows(TooManyListenersException.class, () -> port.addEventListener(events::add));
      port.removeEventListener();
      port.notifyOnDSR(true);
      port.setDTR(false);
      // With no listener, lowering DTR must produce no event within 500 ms.
      assertNull(events.poll(500, TimeUnit.MILLISECONDS));
      port.addEventListener(events::add);
      port.notifyOnDSR(true);
      awaitEvent(() -> port.setDTR(!port.isDTR()));
      port.close();
      // After close no event arrives, although DSR notification is still enabled.
      assertNull(events.poll(500, TimeUnit.MILLISECONDS));
   }

   @Test
   public void closeRefusesWritesAndFreesTheName() throws Exception {
      port.close();
      assertThrows(IOException.class, () -> out.write(1));
      // Reassigning port lets close() in @After release this second open; the fresh port raises
      // DTR again.
      port = (SerialPort)CommPortIdentifier.getPortIdentifier("COM1").open("test", 0);
      assertTrue(port.isDTR());
   }
}
