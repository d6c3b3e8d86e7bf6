// Stand-in for the host platform's open-API annotation ApiParam (kd.bos.openapi.common.custom.annotation).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
    String value() default "";

    boolean required() default false;
}
