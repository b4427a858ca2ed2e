/*
 * Converts between a UUID bean and a JSON object. parse loops over the object's fields and passes
 * each one to parseField, which recognises "sessionId" and "uuid" and ignores the rest; serialize
 * writes both fields. Input that is not an object parses to null.
 */
package com.common.upgrade.jwt.token.core;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UUID$$JsonObjectMapper extends JsonMapper<UUID> {

  @Override
  public UUID parse(JsonParser jsonParser) throws IOException {
    UUID instance = new UUID();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(UUID instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("sessionId".equals(fieldName)) {
      // getValueAsString(null) yields null for non-scalar values such as a nested object, leaving
      // the bean field null; a number comes back as its text.
      instance.setSessionId(jsonParser.getValueAsString(null));
    } else if ("uuid".equals(fieldName)) {
      instance.setUuid(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(UUID object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    // A null field is still written as an explicit JSON null, so the output always contains both
    // keys; for example, a bean with only uuid "u1" gives {"sessionId":null,"uuid":"u1"}.
    if (object.getSessionId() != null) {
      jsonGenerator.writeStringField("sessionId", object.getSessionId());
    } else {
      jsonGenerator.writeFieldName("sessionId");
      jsonGenerator.writeNull();
    }

    if (object.getUuid() != null) {
      jsonGenerator.writeStringField("uuid", object.getUuid());
    } else {
      jsonGenerator.writeFieldName("uuid");
      jsonGenerator.writeNull();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
