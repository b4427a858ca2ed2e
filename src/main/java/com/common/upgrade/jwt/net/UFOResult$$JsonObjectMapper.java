/*
 * LoganSquare mapper that reads and writes UFOResult as a JSON object with code, data and message
 * fields. The data field is delegated to a mapper for T, found from the type arguments given to
 * the constructor. parse walks the fields of the object and hands each one to parseField, while
 * serialize writes all three fields.
 */
package com.common.upgrade.jwt.net;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.bluelinelabs.logansquare.util.SimpleArrayMap;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UFOResult$$JsonObjectMapper<T> extends JsonMapper<UFOResult<T>> {
    private final JsonMapper<T> m84ClassJsonMapper;

    public UFOResult$$JsonObjectMapper(ParameterizedType type, ParameterizedType classType, SimpleArrayMap<ParameterizedType, JsonMapper> mappers) {
        // Registering itself before looking up the mapper for T lets any lookup of this same type
        // during that call reuse this instance.
        mappers.put(type, this);
        m84ClassJsonMapper = LoganSquare.mapperFor(classType, mappers);
    }

    @Override
    public UFOResult<T> parse(JsonParser jsonparser) throws IOException {
        UFOResult<T> instance = new UFOResult<T>();
        if (jsonparser.getCurrentToken() == null) {
            jsonparser.nextToken();
        }
        if (jsonparser.getCurrentToken() != JsonToken.START_OBJECT) {
            // A body that is not an object is skipped and parsing yields null, which ApiCall
            // reports as -102.
            jsonparser.skipChildren();
            return null;
        }
        while (jsonparser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonparser.getCurrentName();
            jsonparser.nextToken();
            parseField(instance, fieldName, jsonparser);
            // Skips any array or object value left unread, such as one under an unknown field, so
            // the loop resumes at the next field name.
            jsonparser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(UFOResult<T> instance, String fieldName, JsonParser jsonparser) throws IOException {
        if ("code".equals(fieldName)) {
            instance.setCode(jsonparser.getValueAsInt());
        } else if ("data".equals(fieldName)) {
            instance.setData(m84ClassJsonMapper.parse(jsonparser));
        } else if ("message".equals(fieldName)) {
            instance.setMessage(jsonparser.getValueAsString(null));
        }

    }

    @Override
    public void serialize(UFOResult<T> object, JsonGenerator jsongenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsongenerator.writeStartObject();
        }
        jsongenerator.writeNumberField("code", object.getCode());
        T value = object.getData();
        jsongenerator.writeFieldName("data");
        // A missing data or message is written as an explicit JSON null rather than left out.
        if (value != null) {
            m84ClassJsonMapper.serialize(object.getData(), jsongenerator, true);
        } else {
            jsongenerator.writeNull();
        }
        if (object.getMessage() != null) {
            jsongenerator.writeStringField("message", object.getMessage());
        } else {
            jsongenerator.writeFieldName("message");
            jsongenerator.writeNull();
        }
        if (writeStartAndEnd) {
            jsongenerator.writeEndObject();
        }
    }
}
