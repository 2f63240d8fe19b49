/*
 * Response envelope holding status, errors and result, serialized by Jackson with snake_case names
 * and null fields left out. toString renders the envelope as pretty-printed JSON.
 */
package io.milerix.platform.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.vertx.core.json.Json;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ResponseContext {
  private Integer status;
  private Object errors;
  private Object result;

  public Integer getStatus() {
    return status;
  }

  public ResponseContext setStatus(Integer status) {
    this.status = status;
    return this;
  }

  public Object getErrors() {
    return errors;
  }

  /**
   * The setter name is singular, but it stores into the errors field, which getErrors and the
   * serialized "errors" property expose.
   */
  public ResponseContext setError(Object error) {
    this.errors = error;
    return this;
  }

  public Object getResult() {
    return result;
  }

  public ResponseContext setResult(Object result) {
    this.result = result;
    return this;
  }

  @Override
  public String toString() {
    // Json.encodePrettily goes through Vert.x's Jackson mapper, so the annotations above shape the
    // text. For example, setting only status 200 prints {"status" : 200}.
    return Json.encodePrettily(this);
  }
}
