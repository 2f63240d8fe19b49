/*
 * Holds the ServiceType of a parent service, with a setter that returns this for chaining.
 */
package io.milerix.platform.common.model;

import io.milerix.platform.common.util.ServiceType;

public class ServiceContext {

  private ServiceType parentService;

  public ServiceType getParentService() {
    return parentService;
  }

  public ServiceContext setParentService(ServiceType parentService) {
    this.parentService = parentService;
    return this;
  }
}
