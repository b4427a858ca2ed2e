/*
 * Converts between a Token and a JSON object using LoganSquare's Jackson-based mapper. parse walks
 * the object's fields and hands each one to parseField, which keeps only "jwt"; serialize writes
 * that field back out. Input that is not an object yields null rather than an empty Token.
 */
package com.common.upgrade.jwt.token.core;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Token$$JsonObjectMapper extends JsonMapper<Token> {

  @Override
  public Token parse(JsonParser jsonParser) throws IOException {
    Token instance = new Token();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a field name and advances to its value. skipChildren then steps over any
    // nested object or array the handler left unread, so an unknown field such as "x":{...} is
    // passed over.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Token instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("jwt".equals(fieldName)) {
      instance.setJwt(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(Token object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    if (object.getJwt() != null) {
      jsonGenerator.writeStringField("jwt", object.getJwt());
    } else {
      jsonGenerator.writeFieldName("jwt");
      jsonGenerator.writeNull();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
