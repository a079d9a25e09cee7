package com.selsatec.epc.common.util;

import java.lang.reflect.Method;

/**
 * 反射调用工具.
 */
public class ReflectHelper
{
	/**
	 * 调用clazz中声明的方法（可以是非public的方法）.
	 *
	 * @param clazz 声明该方法的类
	 * @param target 被调用的对象（静态方法时为null）
	 * @param methodName 方法名
	 * @param paramTypes 参数类型
	 * @param args 参数值
	 * @param accessible true表示先取消访问检查（调用protected、private方法时需要）
	 * @return 方法的返回值
	 * @throws IllegalStateException 方法不存在或调用失败时
	 */
	public static Object invokeMethod(Class<?> clazz, Object target, String methodName
			, Class<?>[] paramTypes, Object[] args, boolean accessible)
	{
		try
		{
			Method m = clazz.getDeclaredMethod(methodName, paramTypes);
			if(accessible)
				m.setAccessible(true);
			return m.invoke(target, args);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Invoking " + clazz.getName() + "." + methodName + " failed", e);
		}
	}
}
