/* Stand-in for the Java Communications API (javax.comm), which no registry serves: only the members that com.os2.comm, its example and tests call. */
package javax.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommPortIdentifier {
   public static final int PORT_SERIAL = 1;
   public static final int PORT_PARALLEL = 2;

   private static final Map<String, CommPortIdentifier> ports = new ConcurrentHashMap<String, CommPortIdentifier>();

   private final String name;

   private final int type;

   private final CommDriver driver;

   private CommPortIdentifier(String name, int type, CommDriver driver) {
      this.name = name;
      this.type = type;
      this.driver = driver;
   }

   public static void addPortName(String name, int type, CommDriver driver) {
      ports.put(name, new CommPortIdentifier(name, type, driver));
   }

   public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
      CommPortIdentifier id = ports.get(name);

      if(id == null)
         throw new NoSuchPortException();

      return id;
   }

   /** The driver answers null for a port it cannot open, which is taken as in use */
   public CommPort open(String owner, int timeout) throws PortInUseException {
      CommPort port = driver.getCommPort(name, type);

      if(port == null)
         throw new PortInUseException();

      return port;
   }
}
