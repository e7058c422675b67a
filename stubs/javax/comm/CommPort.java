/* Stand-in for the Java Communications API (javax.comm), which no registry serves: only the members that com.os2.comm, its example and tests call. */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
   public abstract String getName();

   public abstract InputStream getInputStream() throws IOException;

   public abstract OutputStream getOutputStream() throws IOException;

   public abstract void enableReceiveThreshold(int thresh) throws UnsupportedCommOperationException;

   public abstract void disableReceiveThreshold();

   public abstract boolean isReceiveThresholdEnabled();

   public abstract int getReceiveThreshold();

   public abstract void enableReceiveTimeout(int time) throws UnsupportedCommOperationException;

   public abstract void disableReceiveTimeout();

   public abstract boolean isReceiveTimeoutEnabled();

   public abstract int getReceiveTimeout();

   public abstract void enableReceiveFraming(int f) throws UnsupportedCommOperationException;

   public abstract void disableReceiveFraming();

   public abstract boolean isReceiveFramingEnabled();

   public abstract int getReceiveFramingByte();

   public abstract void setInputBufferSize(int size);

   public abstract int getInputBufferSize();

   public abstract void setOutputBufferSize(int size);

   public abstract int getOutputBufferSize();

   /** The driver's close() calls this last; the identifier keeps no owner, so nothing is left to release */
   public void close() {
   }
}
