/*
 * Serializes objects to JSON through a Jackson JSON view, wrapping each object under its simple
 * class name. The public overloads add a fallback, logging a warning and returning an empty string
 * when Jackson fails. The no-view overload uses Views.Restricted.
 */
package portal.core.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.hibernate7.Hibernate7Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import portal.domain.Views;

public class CustomSerializer {

    final static Logger LOG = LoggerFactory.getLogger(CustomSerializer.class);

    private static String toJsonString(Class clazz, Object... objects) throws JsonProcessingException {
        // A new mapper is configured on every call, so no mapper state is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        // Objects with no serializable properties become {} instead of raising an error.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        Hibernate7Module hibernate7Module = new Hibernate7Module();
        // With this feature disabled, the Hibernate module does not skip properties just because
        // they carry @Transient.
        hibernate7Module.disable(Hibernate7Module.Feature.USE_TRANSIENT_ANNOTATION);
        mapper.registerModule(hibernate7Module);
        mapper.registerModule(new JavaTimeModule());
        List<Map<String, Object>> jsonList = new ArrayList<>(objects.length);
        for(Object object : objects) {
            HashMap<String, Object> jsonMap = new HashMap<>(1);
            // For example, one User object and one Team object give
            // [{"User":{...}},{"Team":{...}}]. A null element throws a NullPointerException here,
            // which the fallback does not catch.
            jsonMap.put(object.getClass().getSimpleName(), object);
            jsonList.add(jsonMap);
        }
        return mapper.writerWithView(clazz).writeValueAsString(jsonList);
    }

    public static String toJsonStringOrDefault(Class clazz, Object... objects) {
        try {
            return toJsonString(clazz, objects);
        } catch (JsonProcessingException e) {
            LOG.warn("Could not marshall objects '{}' : '{}'", objects, e.getMessage());
            return "";
        }
    }

    public static String toJsonStringOrDefault(Object... objects) {
        return toJsonStringOrDefault(Views.Restricted.class, objects);
    }
}
