package it.evreren.bestx.controller;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Main class. Parses command line.
 */
public class Main {

  private static Options options;

  /**
   * Application entry point.
   * 
   * @param args
   * @throws IOException
   * @throws MalformedObjectNameException
   * @throws InstanceNotFoundException
   * @throws NullPointerException
   * @throws MBeanException
   * @throws ReflectionException
   * @throws IntrospectionException
   * @throws AttributeNotFoundException
   * @throws ParseException 
   */
  public static void main(String[] args) throws IOException,
      MalformedObjectNameException, InstanceNotFoundException,
      NullPointerException, MBeanException, ReflectionException,
      IntrospectionException, AttributeNotFoundException, ParseException {
    // Defaults
    String host = "localhost";
    // This port is used when -H is not given.
    int port = 9999;
    String[] hostPort = null;

    // Build command line options
    options = new Options();
    options.addOption("N", true, "specify MBean namespace");
    options.addOption("H", true, "specify hostname:port");
    options.addOption("q", true, "query MBean property");
    options.addOption("i", true, "invoke method on MBean");

    CommandLineParser parser = new PosixParser();
    // An unknown option or a missing option value throws ParseException out of main.
    CommandLine cmd = parser.parse(options, args);

    // Parse namespace option
    String namespace = cmd.getOptionValue("N");
    // Without -N, namespace stays null, and string concatenation then turns it into the domain
    // "null".

    // Parse hostname:port option
    String hostArgument = cmd.getOptionValue("H");
    if (hostArgument != null) {
      hostPort = hostArgument.split(":");
      // -H must contain exactly one colon. For example, "srv:9999" gives ["srv", "9999"]. A value
      // with no colon or with extra colons is rejected.
      if (hostPort.length != 2) {
        // usage() calls System.exit, so the indexing below never runs with the wrong length.
        usage();
      }
      host = hostPort[0];
      // A non-numeric port throws NumberFormatException.
      port = Integer.parseInt(hostPort[1]);
    }

    // The option value is the bean name; the last argument that is not an option is the command or
    // property.
    String[] rest = cmd.getArgs();
    if (cmd.hasOption("i")) {
      // -i takes precedence over -q. For example, "-i Engine stop" gives bean Engine and command
      // stop. With no trailing argument, the bean name itself is used.
      applyCommand(host, port, namespace, cmd.getOptionValue("i"),
          rest.length > 0 ? rest[rest.length - 1] : cmd.getOptionValue("i"));
    } else if (cmd.hasOption("q")) {
      printProperty(host, port, namespace, cmd.getOptionValue("q"),
          rest.length > 0 ? rest[rest.length - 1] : cmd.getOptionValue("q"));
    } else {
      // With neither -i nor -q, the tool lists the namespace's beans.
      queryBeans(host, port, namespace);
    }
  }

  /**
   * Apply the given command to given MBean.
   * 
   * @param host
   * @param port
   * @param namespace
   * @param bean
   * @param command
   * @throws MalformedObjectNameException
   * @throws InstanceNotFoundException
   * @throws NullPointerException
   * @throws MBeanException
   * @throws ReflectionException
   * @throws IOException
   */
  private static void applyCommand(String host, int port, String namespace,
      String bean, String command) throws MalformedObjectNameException,
      InstanceNotFoundException, NullPointerException, MBeanException,
      ReflectionException, IOException {
    JMXClient client;
    try {
      // Only a connection failure is reported and swallowed here. Errors from the call itself
      // propagate out of main.
      client = new JMXClient(host, port);
    } catch (IOException e) {
      System.err
          .println("Error while trying to connect MBean server at: " + host
              + ":" + port);
      return;
    }

    client.applyCommand(namespace, bean, command);
  }

  /**
   * Print the given MBean property on the console.
   * 
   * @param host
   * @param port
   * @param namespace
   * @param bean
   * @param property
   * @throws MalformedObjectNameException
   * @throws InstanceNotFoundException
   * @throws NullPointerException
   * @throws MBeanException
   * @throws ReflectionException
   * @throws IOException
   * @throws AttributeNotFoundException
   */
  private static void printProperty(String host, int port, String namespace,
      String bean, String property) throws MalformedObjectNameException,
      InstanceNotFoundException, NullPointerException, MBeanException,
      ReflectionException, IOException, AttributeNotFoundException {
    JMXClient client;
    try {
      client = new JMXClient(host, port);
    } catch (IOException e) {
      System.err
          .println("Error while trying to connect MBean server at: " + host
              + ":" + port);
      return;
    }

    // println prints the attribute's toString(), or "null" when the value is null.
    System.out.println(client.getProperty(namespace, bean, property));
  }

  /**
   * List available MBeans and actions on the console.
   * 
   * @param host
   * @param port
   * @param namespace
   * @throws IOException
   * @throws MalformedObjectNameException
   * @throws NullPointerException
   * @throws InstanceNotFoundException
   * @throws IntrospectionException
   * @throws ReflectionException
   */
  private static void queryBeans(String host, int port, String namespace)
      throws IOException, MalformedObjectNameException, NullPointerException,
      InstanceNotFoundException, IntrospectionException, ReflectionException {
    JMXClient client;
    try {
      client = new JMXClient(host, port);
    } catch (IOException e) {
      System.err
          .println("Error while trying to connect MBean server at: " + host
              + ":" + port);
      return;
    }
    // Beans are walked twice, so all command listings print before any property listing.
    ObjectName[] mBeans = client.queryBeans(namespace);
    System.out.println("Available MBean commands:");
    for (ObjectName mBean : mBeans) {
      String[] operations = client.queryVoidOperations(mBean);
      // A bean without a name key prints as "null".
      System.out.printf("\t%s", mBean.getKeyProperty("name"));
      for (int i = 0; i < operations.length; i++) {
        // Each operation is preceded by a line break, and the println below ends the last line.
        System.out.printf("%n\t\t%s", operations[i]);
      }
      System.out.println();
    }
    System.out.println("Available MBean properties:");
    for (ObjectName mBean : mBeans) {
      String[] properties = client.queryProperties(mBean);
      System.out.printf("\t%s", mBean.getKeyProperty("name"));
      for (int i = 0; i < properties.length; i++) {
        System.out.printf("%n\t\t%s", properties[i]);
      }
      System.out.println();
    }
  }

  /**
    * Print the usage message on the console.
    */
  private static void usage() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("java -jar bxcontrol.jar", options);
    // Exit status 1 marks a usage error.
    System.exit(1);
  }
}
