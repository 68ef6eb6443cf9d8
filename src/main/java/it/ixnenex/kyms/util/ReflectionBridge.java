package it.ixnenex.kyms.util;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import it.ixnenex.kyms.app.MainActivity;

/**
 * Reflective calls for the licence check. Class and member names come from StringDecoder tables,
 * decoded only at the moment of use. Every call fails quietly: a missing class, member or service
 * gives null (or false for a verification) instead of an exception.
 */
public class ReflectionBridge {
	private static final String TAG = "ReflectionBridge";

	/**
	 * Callback of the service connection proxy: onEvent when connected (args[1] is the binder),
	 * onAlternateEvent for any other notice.
	 */
	public static abstract class ProxyHandler {
		public ProxyHandler() {
		}

		public abstract void onEvent(Object proxy, Object[] args);

		public abstract void onAlternateEvent(Object proxy, Object[] args);
	}

	private static String name(Object table) {
		return String.valueOf(StringDecoder.decodeXor(table));
	}

	/**
	 * Calls the public method of target's class (or a static one of cls) with the given name whose
	 * parameters take args. Null when there is none or the call fails.
	 */
	private static Object callIn(Class<?> cls, Object target, String name, Object... args) {
		if (cls == null) {
			return null;
		}
		try {
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)
						&& (target != null || Modifier.isStatic(m.getModifiers()))) {
					return m.invoke(target, args);
				}
			}
		} catch (Exception e) {
			reportException(e);
		} catch (LinkageError e) {
			Log.w(TAG, e.getClass().getName());
		}
		return null;
	}

	private static Object call(Object target, String name, Object... args) {
		return target == null ? null : callIn(target.getClass(), target, name, args);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (args[i] == null) {
				if (type.isPrimitive()) {
					return false;
				}
			} else if (type == int.class) {
				if (!(args[i] instanceof Integer)) {
					return false;
				}
			} else if (!type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> classFor(Object table) {
		try {
			return Class.forName(name(table));
		} catch (Exception e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	/**
	 * Ends the service connection given by handle.
	 */
	public static void invokeWithClassArg(Object context, Object handle) {
		call(context, name(StringDecoder.XorConstant18.getEncodedBytes()), handle);
	}

	/**
	 * The payload of a result.
	 */
	public static Object invokeNoArgs(Object data) {
		return call(data, name(StringDecoder.XorConstant19.getEncodedBytes()));
	}

	/**
	 * The value stored under key in a payload.
	 */
	public static Object invokeBinaryAlt(Object target, Object key) {
		return call(target, name(StringDecoder.XorConstant20.getEncodedBytes()), key);
	}

	/**
	 * A new instance of the class named className, made with its no-argument constructor.
	 */
	public static Object wrapInConstructed(Object className) {
		try {
			return Class.forName(String.valueOf(className)).newInstance();
		} catch (Exception e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	/**
	 * Asks the verifier engine whether signature a fits b. Anything but a Boolean answer counts
	 * as false.
	 */
	public static Object buildAndInvoke(Object engine, Object a, Object b) {
		Object result = call(engine, name(StringDecoder.XorConstant21.getEncodedBytes()), a, b);
		return result instanceof Boolean ? result : Boolean.FALSE;
	}

	/**
	 * The class that parses a token.
	 */
	public static Class<?> resolveClass() {
		return classFor(StringDecoder.XorConstant22.getEncodedBytes());
	}

	/**
	 * The type the token parser is built from.
	 */
	public static Class<?> getBiClass() {
		return classFor(StringDecoder.XorConstant23.getEncodedBytes());
	}

	public static Method findMethod(Class<?> cls, Object methodName, Class[] params) {
		try {
			return cls.getMethod(String.valueOf(methodName), params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only the kind of failure is logged, never its message.
	 */
	public static void reportException(Exception e) {
		Log.w(TAG, e.getClass().getName());
	}

	/**
	 * Binds the activity to the store service through connection.
	 */
	public static void invokeQuadStatic(MainActivity activity, Object request, Object connection, Integer flags) {
		call(activity, name(StringDecoder.XorConstant24.getEncodedBytes()), request, connection, flags);
	}

	/**
	 * The request that names the store service.
	 */
	public static Object newInstanceWithArg() {
		Class<?> cls = classFor(StringDecoder.XorConstant25.getEncodedBytes());
		try {
			return cls.getConstructor(String.class).newInstance(name(StringDecoder.XorConstant26.getEncodedBytes()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A service connection that reports to handler.
	 */
	public static Object createProxy(final ProxyHandler handler) {
		Class<?> connectionType = classFor(StringDecoder.XorConstant27.getEncodedBytes());
		if (connectionType == null || !connectionType.isInterface()) {
			return null;
		}
		return Proxy.newProxyInstance(ReflectionBridge.class.getClassLoader(), new Class[] { connectionType },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							if (method.getName().equals("equals")) {
								return proxy == args[0];
							}
							if (method.getName().equals("hashCode")) {
								return System.identityHashCode(proxy);
							}
							return "ProxyHandler@" + Integer.toHexString(System.identityHashCode(proxy));
						}
						if (args != null && args.length == 2) {
							handler.onEvent(proxy, args);
						} else {
							handler.onAlternateEvent(proxy, args);
						}
						return null;
					}
				});
	}

	/**
	 * The store service interface over binder.
	 */
	public static Object invokeStaticByName(Object binder) {
		return callIn(classFor(StringDecoder.XorConstant28.getEncodedBytes()), null,
				name(StringDecoder.XorConstant29.getEncodedBytes()), binder);
	}

	/**
	 * The name the activity's app is known by to the store.
	 */
	public static Object invokeUnary(Object activity) {
		return call(activity, name(StringDecoder.XorConstant30.getEncodedBytes()));
	}

	public static Object invokeSextic(Object service, Integer version, Object handle, Object localKey,
			Object instanceKey, Object extra) {
		return call(service, name(StringDecoder.XorConstant31.getEncodedBytes()), version, handle, localKey,
				instanceKey, extra);
	}

	public static Object invokeBinary(Object data, Object key) {
		return call(data, name(StringDecoder.XorConstant32.getEncodedBytes()), key);
	}

	/**
	 * Starts the flow carried by token for a result with requestCode.
	 */
	public static void invokeVoidTriple(MainActivity activity, Object token, Integer requestCode) {
		Object sender = call(token, name(StringDecoder.XorConstant33.getEncodedBytes()));
		if (sender != null) {
			call(activity, name(StringDecoder.XorConstant34.getEncodedBytes()), sender, requestCode, null, 0, 0, 0);
		}
	}

	public static Object invokeQuad(Object service, Integer version, Object handle, Object instanceKey) {
		return call(service, name(StringDecoder.XorConstant35.getEncodedBytes()), version, handle, instanceKey);
	}

	public static Object invokeQuadWithNull(Object service, Integer version, Object handle, Object instanceKey) {
		return call(service, name(StringDecoder.XorConstant36.getEncodedBytes()), version, handle, instanceKey,
				null);
	}
}
