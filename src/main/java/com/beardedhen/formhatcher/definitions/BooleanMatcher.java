/*
 * Simple XML matcher that returns a new BooleanTransform for Boolean.class and null for any other
 * type. The primitive boolean.class does not match.
 */
package com.beardedhen.formhatcher.definitions;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class BooleanMatcher implements Matcher {

    @Override
    public Transform match(Class type) throws Exception {
        Transform transform = null;

        if (type.equals(Boolean.class)) {
            transform = new BooleanTransform();
        }
        return transform;
    }
}
