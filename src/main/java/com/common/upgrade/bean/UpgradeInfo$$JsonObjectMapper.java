/*
 * Reads and writes an upgrade offer as a JSON object through the LoganSquare and Jackson streaming
 * API. parse walks the object one field at a time and hands each value to parseField, which fills
 * only the five known fields and ignores the rest. serialize writes the same five fields under the
 * same names, so an object it writes parses back into equal values.
 */
package com.common.upgrade.bean;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UpgradeInfo$$JsonObjectMapper extends JsonMapper<UpgradeInfo> {

  @Override
  public UpgradeInfo parse(JsonParser jsonParser) throws IOException {
    UpgradeInfo instance = new UpgradeInfo();
    // A parser that has not been advanced yet has no current token, so it is moved onto the first
    // one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not an object, such as an array or a bare number, is skipped as a whole and
    // gives null instead of an empty offer.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name onto its value, which parseField then reads.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // For an unknown field whose value is an object or array this skips its contents, so the
      // next loop step lands on the following field name; for a scalar it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(UpgradeInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("key".equals(fieldName)) {
      instance.setKey(jsonParser.getValueAsString(null));
    } else if ("originVersion".equals(fieldName)) {
      // A value Jackson cannot turn into a number, or a null, reads as 0.
      instance.setOriginVersion(jsonParser.getValueAsLong());
    } else if ("version".equals(fieldName)) {
      instance.setVersion(jsonParser.getValueAsLong());
    } else if ("versionName".equals(fieldName)) {
      instance.setVersionName(jsonParser.getValueAsString(null));
    } else if ("url".equals(fieldName)) {
      instance.setUrl(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(UpgradeInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With writeStartAndEnd false only the fields are written, for a caller that opened the object
    // itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null key, name or URL is written as JSON null.
    jsonGenerator.writeStringField("key", object.getKey());
    jsonGenerator.writeNumberField("originVersion", object.getOriginVersion());
    jsonGenerator.writeNumberField("version", object.getVersion());
    jsonGenerator.writeStringField("versionName", object.getVersionName());
    jsonGenerator.writeStringField("url", object.getUrl());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
