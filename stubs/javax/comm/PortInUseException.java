/* Stand-in for the Java Communications API (javax.comm), which no registry serves: only the members that com.os2.comm, its example and tests call. */
package javax.comm;

public class PortInUseException extends Exception {
   public PortInUseException() {
   }
}
