/*
 * Runtime-retained annotation for types that carries one required table name string, which code
 * can read through reflection at run time.
 */
package io.milerix.platform.metadb.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StoreTable {
    String name();
}
