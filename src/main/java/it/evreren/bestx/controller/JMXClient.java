package it.evreren.bestx.controller;

import java.io.IOException;
import java.util.ArrayList;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A trivial class to connect to an MBean Server over JMX.
 */
public class JMXClient {

  private MBeanServerConnection mbsc;

  /**
   * Connect to given host and port.
   * 
   * @param host
   * @param port
   * @throws IOException
   */
  public JMXClient(String host, int port) throws IOException {
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host
        + ":" + port + "/jmxrmi");

    // A null environment sends no credentials. An unreachable server throws IOException here, and
    // Main reports that as a connection error.
    JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
    mbsc = jmxc.getMBeanServerConnection();
  }

  /**
   * Apply the given method to the given MBean.
   * 
   * @param namespace
   * @param bean
   * @param command
   * @throws MalformedObjectNameException
   * @throws NullPointerException
   * @throws InstanceNotFoundException
   * @throws MBeanException
   * @throws ReflectionException
   * @throws IOException
   */
  public void applyCommand(String namespace, String bean, String command)
      throws MalformedObjectNameException, NullPointerException,
      InstanceNotFoundException, MBeanException, ReflectionException,
      IOException {
    // Beans are addressed only by a single name key. For example, namespace "bestx" and bean
    // "Engine" give "bestx:name=Engine".
    ObjectName mBeanName = new ObjectName(namespace + ":name=" + bean);
    // Empty argument and signature arrays mean only no-argument operations can be invoked, which
    // matches what queryVoidOperations lists. Any return value is discarded.
    mbsc.invoke(mBeanName, command, new Object[] {}, new String[] {});
  }

  /**
   * Read the given property value.
   * 
   * @param namespace
   * @param bean
   * @param property
   * @throws MalformedObjectNameException
   * @throws NullPointerException
   * @throws InstanceNotFoundException
   * @throws MBeanException
   * @throws ReflectionException
   * @throws IOException
   * @throws AttributeNotFoundException
   */
  public Object getProperty(String namespace, String bean, String property)
      throws MalformedObjectNameException, NullPointerException,
      InstanceNotFoundException, MBeanException, ReflectionException,
      IOException, AttributeNotFoundException {
    ObjectName mBeanName = new ObjectName(namespace + ":name=" + bean);
    return mbsc.getAttribute(mBeanName, property);
  }

  /**
   * Start scanning the MBeans namespace.
   * 
   * @param namespace
   * @throws MalformedObjectNameException
   * @throws NullPointerException
   * @throws IOException
   */
  public ObjectName[] queryBeans(String namespace)
      throws MalformedObjectNameException, NullPointerException, IOException {
    // The pattern "<namespace>:*" matches every bean in that domain. The null query adds no
    // further filter.
    ObjectName filterMBeanName = new ObjectName(namespace + ":*");
    // Names come from a set, so their order is unspecified. When nothing matches, the array is
    // empty.
    return mbsc.queryNames(filterMBeanName, null).toArray(new ObjectName[] {});
  }

  /**
   * Query properties associated with a given MBean.
   * 
   * @param mBean MBean to be scanned
   * @return An array with MBean's property names.
   * @throws MalformedObjectNameException
   * @throws NullPointerException
   * @throws IOException
   * @throws InstanceNotFoundException
   * @throws IntrospectionException
   * @throws ReflectionException
   */
  public String[] queryProperties(ObjectName mBean)
      throws MalformedObjectNameException, NullPointerException, IOException,
      InstanceNotFoundException, IntrospectionException, ReflectionException {
    MBeanInfo info = mbsc.getMBeanInfo(mBean);
    MBeanAttributeInfo[] attributeInfos = info.getAttributes();
    // Names keep the length and order of the MBean's attribute list.
    String[] attributeNames = new String[attributeInfos.length];
    for (int i = 0; i < attributeInfos.length; i++) {
      attributeNames[i] = attributeInfos[i].getName();
    }
    return attributeNames;
  }

  /**
   * Select void operations available on given MBean.
   * 
   * @param mBean
   * @return Names of the void operations without parameters.
   * @throws InstanceNotFoundException
   * @throws IntrospectionException
   * @throws ReflectionException
   * @throws IOException
   */
  public String[] queryVoidOperations(ObjectName mBean)
      throws InstanceNotFoundException, IntrospectionException,
      ReflectionException, IOException {
    MBeanInfo info = mbsc.getMBeanInfo(mBean);
    MBeanOperationInfo[] operations = info.getOperations();

    ArrayList<String> operationNameList = new ArrayList<String>();
    for (MBeanOperationInfo operation : operations) {
      // The return type is compared as the string "void". Operations that take parameters or
      // return a value are left out, so every listed name can be passed to applyCommand.
      if (operation.getReturnType().equals("void")
          && operation.getSignature().length == 0) {
        operationNameList.add(operation.getName());
      }
    }

    return operationNameList.toArray(new String[] {});
  }
}
