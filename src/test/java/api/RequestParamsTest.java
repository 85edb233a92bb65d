/*
 * Checks that RequestParams form-encodes its values and joins the pairs with '&', and that empty
 * params give an empty string.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestParamsTest {

    @Test
    public void encodesValuesAndJoinsPairs() {
        RequestParams params = new RequestParams();
        params.set("text", "a b&c=d");
        params.set("count", 3);
        String s = params.toString();
        // The pair order is not fixed, so both orders pass. A space becomes '+', '&' becomes %26
        // and '=' becomes %3D, and the int 3 is written as "3".
        assertTrue(s, s.equals("text=a+b%26c%3Dd&count=3") || s.equals("count=3&text=a+b%26c%3Dd"));
        assertTrue(params.contains("count"));
    }

    @Test
    public void emptyParamsGiveEmptyString() {
        assertEquals("", new RequestParams().toString());
    }
}
