// Stand-in for the RongCloud IM SDK: marks a message class with the type name (value) it travels
// under and its storage flags. The relay in RongIMClient finds the receiving class by value.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
	int ISPERSISTED = 1;
	int ISCOUNTED = 2;

	String value();

	int flag();
}
