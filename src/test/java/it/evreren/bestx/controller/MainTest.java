/*
 * Runs Main.main end to end against a separate JVM running stubs/MBeanServerStub.java, whose first
 * output line must contain "ready" before any test runs. startServer picks a free port, launches
 * the stub there and records hostPort, which each test passes with -N demo -H. The run helper
 * swaps System.out and System.err for in-memory buffers around Main.main so tests can assert on
 * printed text. The stub keeps its MBean state for the whole class, so tests that change it
 * compare against values read first.
 */
package it.evreren.bestx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the tool's jobs through Main.main against the stand-in server, started as the README starts
 * it.
 */
public class MainTest {

  private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java")
      .toString();

  private static Process server;
  private static String hostPort;

  @BeforeAll
  static void startServer() throws Exception {
    int port = freePort();
    hostPort = "localhost:" + port;
    server = new ProcessBuilder(JAVA, "stubs/MBeanServerStub.java", String.valueOf(port))
        .redirectErrorStream(true).start();
    // This blocks until the stub prints; because error output is merged, a startup failure's first
    // line lands here and shows in the assertion message.
    String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    assertTrue(line != null && line.contains("ready"), "stand-in did not start: " + line);
  }

  @AfterAll
  static void stopServer() {
    // The stub otherwise waits forever on its own thread join, so it must be killed here.
    server.destroy();
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Runs Main.main and returns what it printed on standard output and standard error. */
  private static String[] run(String... args) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(outBytes, true));
      System.setErr(new PrintStream(errBytes, true));
      Main.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // Carriage returns are stripped from standard output so the "\n"-based section checks also
    // match Windows line endings; standard error is trimmed by its caller instead.
    return new String[] {outBytes.toString().replace("\r", ""), errBytes.toString()};
  }

  private static String query(String bean, String property) throws Exception {
    return run("-N", "demo", "-H", hostPort, "-q", bean, property)[0].trim();
  }

  @Test
  void listsVoidNoArgumentOperationsThenAttributes() throws Exception {
    String out = run("-N", "demo", "-H", hostPort)[0];
    // With the properties header printed once, the split gives exactly two parts, the first
    // holding the commands listing.
    String[] sections = out.split("Available MBean properties:\n");
    assertEquals(2, sections.length, out);
    String commands = sections[0];
    String properties = sections[1];
    assertTrue(commands.startsWith("Available MBean commands:\n"), out);
    assertTrue(commands.contains("\tCounter\n\t\tincrement\n\t\treset\n"), out);
    assertTrue(commands.contains("\tEngine\n\t\tstart\n\t\tstop\n"), out);
    // In the stub, add takes a parameter and status returns a String, so only void no-argument
    // operations should be listed.
    assertFalse(commands.contains("add") || commands.contains("status"), out);
    assertTrue(properties.contains("\tCounter\n\t\tCount\n"), out);
    assertTrue(properties.contains("\tEngine\n\t\tRunning\n\t\tStarts\n"), out);
  }

  @Test
  void queryPrintsAttributeValue() throws Exception {
    assertEquals("false", query("Engine", "Running"));
    // The same query with the options reordered must give the same value.
    assertEquals("false", run("-q", "Engine", "Running", "-N", "demo", "-H", hostPort)[0].trim());
  }

  @Test
  void invokeRunsOperation() throws Exception {
    // The count is read first because state survives between tests: starting at 3, two increments
    // must give 5.
    int before = Integer.parseInt(query("Counter", "Count"));
    run("-N", "demo", "-H", hostPort, "-i", "Counter", "increment");
    run("-i", "Counter", "increment", "-N", "demo", "-H", hostPort);
    assertEquals(String.valueOf(before + 2), query("Counter", "Count"));
  }

  @Test
  void hostWithoutExactlyOneColonPrintsUsageAndExits1() throws Exception {
    // Main runs in a child JVM on this test's classpath, so its exit status can be read with
    // waitFor.
    Process tool = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
        Main.class.getName(), "-N", "demo", "-H", "localhost").redirectErrorStream(true).start();
    String out = new String(tool.getInputStream().readAllBytes());
    assertEquals(1, tool.waitFor());
    assertTrue(out.contains("usage: java -jar bxcontrol.jar"), out);
  }

  @Test
  void absentServerIsReportedOnStandardError() throws Exception {
    // The port freePort released has no listener, so the connection attempt fails.
    String absent = "localhost:" + freePort();
    String[] printed = run("-N", "demo", "-H", absent);
    assertEquals("Error while trying to connect MBean server at: " + absent,
        printed[1].trim());
    assertEquals("", printed[0]);
  }
}
