/* Stand-in for the uni-app (Weex) page host's marker of methods that the page may call. */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
