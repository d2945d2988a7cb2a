/*
 * Holds a service type and name together with the MdnsSession that owns the entry.
 */
package net.belvelio;

public final class ServiceEntry {
  public final String type;
  public final String name;
  public final MdnsSession session;
  public ServiceEntry(String serviceType, String serviceName, MdnsSession owner) {
    type = serviceType;
    name = serviceName;
    session = owner;
  }
}
