// Stand-in for the managed server that bxcontrol controls, which can't be had here. It serves two
// small standard MBeans in the domain "demo" over the JDK's own JMX/RMI connector, on loopback only.
// Start it with: java stubs/MBeanServerStub.java [port]   (the port defaults to 9999)

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class MBeanServerStub {

  public interface CounterMBean {
    int getCount();

    void increment();

    void reset();

    // Takes a parameter, so the tool's listing leaves it out.
    void add(int amount);
  }

  public static class Counter implements CounterMBean {
    private int count;

    public synchronized int getCount() {
      return count;
    }

    public synchronized void increment() {
      count++;
    }

    public synchronized void reset() {
      count = 0;
    }

    public synchronized void add(int amount) {
      count += amount;
    }
  }

  public interface EngineMBean {
    boolean isRunning();

    int getStarts();

    void start();

    void stop();

    // Returns a value, so the tool's listing leaves it out.
    String status();
  }

  public static class Engine implements EngineMBean {
    private boolean running;
    private int starts;

    public synchronized boolean isRunning() {
      return running;
    }

    public synchronized int getStarts() {
      return starts;
    }

    public synchronized void start() {
      if (!running) {
        running = true;
        starts++;
      }
    }

    public synchronized void stop() {
      running = false;
    }

    public synchronized String status() {
      return (running ? "running" : "stopped") + ", started " + starts + " times";
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    InetAddress loopback = InetAddress.getLoopbackAddress();
    RMIServerSocketFactory loopbackSockets = p -> new ServerSocket(p, 0, loopback);

    MBeanServer server = MBeanServerFactory.createMBeanServer();
    server.registerMBean(new Counter(), new ObjectName("demo:name=Counter"));
    server.registerMBean(new Engine(), new ObjectName("demo:name=Engine"));

    LocateRegistry.createRegistry(port, null, loopbackSockets);
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
    JMXConnectorServerFactory.newJMXConnectorServer(url,
        Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopbackSockets), server).start();
    System.out.println("MBean server stand-in ready at " + url);
    Thread.currentThread().join();
  }
}
