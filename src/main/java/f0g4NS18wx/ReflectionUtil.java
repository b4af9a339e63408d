/*
 * Invokes the reflected method on the receiver with the arguments, throwing failures onward.
 */
package f0g4NS18wx;

import java.lang.reflect.Method;

public class ReflectionUtil {

	public static Object invoke(Method method, Object receiver, Object[] args) throws Exception {
		return method.invoke(receiver, args);
	}
}
