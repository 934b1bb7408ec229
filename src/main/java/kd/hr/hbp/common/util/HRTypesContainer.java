/*
 * Instantiates a class by name through its no-argument constructor and rethrows any reflection
 * failure as IllegalArgumentException; because of the unchecked cast, a wrong target type fails
 * only where the result is used.
 */
package kd.hr.hbp.common.util;

/**
 * 按类名创建实例。
 */
public class HRTypesContainer {

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className, e);
		}
	}
}
