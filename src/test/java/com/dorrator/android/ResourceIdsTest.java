/*
 * Walks every int field of every nested class of R by reflection and asks the Robolectric
 * resources for that id's name, which must read package:type/field. Fields of any other type are
 * skipped.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** R.java is hand-written with non-final ids, so a drifted id would still compile. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyHandWrittenIdNamesItsResource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != int.class) continue;
                String expected = "com.dorrator.android:" + type.getSimpleName() + "/" + field.getName();
                assertEquals(expected, context.getResources().getResourceName(field.getInt(null)));
                checked++;
            }
        }
        // The count pins how many ids exist, so adding or removing a field fails here until the
        // number is updated.
        assertEquals(53, checked);
    }
}
