package net.prilatec.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void parsesNestedValuesEscapesAndNumbers() {
        Map<String, Object> o = Json.obj(Json.parse(" {\"z\":[1,-2.5e1,true,null,{\"b\":\"q\\\"\\\\\\n\\u00e9/\"}],\"a\":{}} "));
        assertEquals(Arrays.asList("z", "a"), Arrays.asList(o.keySet().toArray()));
        assertEquals(Arrays.asList(1L, -25.0, true, null, Collections.singletonMap("b", "q\"\\\né/")), o.get("z"));
        assertEquals("q\"\\\n\u0001é", Json.str(Json.parse(Json.quote("q\"\\\n\u0001é"))));
        assertEquals(0, Json.num("5"));
    }

    @Test
    void blankOrMalformedBodiesGiveNull() {
        for (String body : new String[] {"", " ", "ConnectException: Connection refused", "{\"a\":1", "{\"a\":1}x", "[1,]", "{\"a\" 1}", "\"\\x\""}) {
            assertNull(Json.parse(body), body);
        }
    }
}
