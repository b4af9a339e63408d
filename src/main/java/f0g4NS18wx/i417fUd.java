package f0g4NS18wx;

import java.lang.reflect.Method;

public class i417fUd {

	// Invokes the method on the receiver.
	public static Object yRjBsOfpJUZ6(Method method, Object receiver, Object[] args) throws Exception {
		return ReflectionUtil.invoke(method, receiver, args);
	}
}
