/*
 * Copies field values by reflection between two objects, matching fields by name. For each field
 * declared on the target class or its direct superclass, the fields intervaltype, timestamp,
 * fromDate and duration are read from the source's superclass, and every other field from the
 * source class itself. A target field with no same-named source field makes getDeclaredField
 * throw, and the copy aborts with a RuntimeException. Fields already set on the target keep their
 * new values. Fields are read and written without setAccessible, so they must be accessible to
 * this class.
 */
package io.milerix.platform.engagementmetrics.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMPOJOConvertor {

    private static final Logger LOGGER = LoggerFactory.getLogger(EMPOJOConvertor.class);


    public static <F, T> void convertor(F from, T to) {

        Class<? extends Object> fromClass = from.getClass();
        Field[] fromFields = fromClass.getDeclaredFields();
        // Superclass fields come first in the list, followed by the class's own fields.
        List<Field> fromAllFields = new ArrayList<>(Arrays.asList(fromClass.getSuperclass().getDeclaredFields()));
        fromAllFields.addAll(Arrays.asList(fromFields));

        Class<? extends Object> toClass = to.getClass();
        Field[] toFields = toClass.getDeclaredFields();
        List<Field> toAllFields = new ArrayList<>(Arrays.asList(toClass.getSuperclass().getDeclaredFields()));
        toAllFields.addAll(Arrays.asList(toFields));

        if (!fromAllFields.isEmpty() && !toAllFields.isEmpty()) {
            for (Field tooF : toAllFields) {
                try {
                    // these fields are declared on the superclass of the source object
                    if (tooF.getName().equals("intervaltype") || tooF.getName().equals("timestamp")
                            || tooF.getName().equals("fromDate") || tooF.getName().equals("duration")) {

                        Field fromF = fromClass.getSuperclass().getDeclaredField(tooF.getName());
                        if (fromF.getName().equals(tooF.getName())) {
                            // This is a plain assignment of the value reference; field objects are
                            // shared, not copied.
                            tooF.set(to, fromF.get(from));
                        }
                    } else {
                        Field fromF = fromClass.getDeclaredField(tooF.getName());
                        if (fromF.getName().equals(tooF.getName())) {
                            tooF.set(to, fromF.get(from));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("POJO Conversion failed from : {} to : {}", from.getClass(), to.getClass(),e);
                    throw new RuntimeException(e.getMessage(),e);
                }
            }
        }
    }
}
