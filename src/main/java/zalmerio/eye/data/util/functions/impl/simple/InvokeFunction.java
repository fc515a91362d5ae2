/*
 * Lets formulas call Java methods by reflection as invoke(target, methodName, params...). evaluate
 * gathers the parameter objects and their runtime classes and first tries an exact public method
 * lookup. If that lookup fails it falls back to findMethod, which matches by name, arity and
 * instance compatibility. The return value is wrapped in a Variant; a missing method or any lookup
 * or invocation exception yields NULL_VAR.
 */
package zalmerio.eye.data.util.functions.impl.simple;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class InvokeFunction extends ZalmerioFunction implements FunctionResolver {
	long id = System.currentTimeMillis();

	public InvokeFunction() {
		super("invoke", 1);
		anyArguments = true;
	}

	@Override
	public Variant evaluate(ListOfArgument args) {
		// At least target and method name are needed; invoke(s, "length") gives count - 2 = 0
		// parameters.
		if (args.getArgumentCount() > 1) {
			// arguments: target object, method name, then the method parameters
			Variant mV = args.getArgumentAt(1);
			String methodName = mV.getStringValue();

			mV = args.getArgumentAt(0);
			Object obj = mV.getObjectResult();

			Object[] objects = new Object[args.getArgumentCount() - 2];
			Class[] types = new Class[objects.length];
			// A null argument is typed as Object.class, so the exact lookup for it matches only
			// Object parameters and other cases go to findMethod.
			for (int i = 0; i < objects.length; i++) {
				objects[i] = args.getArgumentAt(i + 2).getObjectResult();

				if (objects[i] != null)
					types[i] = objects[i].getClass();
				else
					types[i] = Object.class;
			}

			try {

				Method m;
				try {
					// getMethod needs exact classes, so an Integer argument will not find a method
					// declared with int or Number. A null target throws here and is caught below.
					m = obj.getClass().getMethod(methodName, types);
				} catch (NoSuchMethodException nsme) {
					m = findMethod(obj.getClass(), methodName, objects);
				}
				if (m != null) {
					obj = m.invoke(obj, objects);
					// A void method returns null, so the result then wraps null.
					return new Variant(obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ZalmeRioFunctionConstants.NULL_VAR;
		}
		throw new FunctionResolverException(
				"invoke missing arguments - invoke(object,args)");
	}

	private static Method findMethod(Class<?> cls, String name, Object[] args) {
		// The first compatible method in getMethods order wins, and that order is unspecified, so
		// overloads that both fit may resolve either way.
		for (Method m : cls.getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (!m.getName().equals(name) || p.length != args.length)
				continue;
			boolean ok = true;
			for (int i = 0; ok && i < p.length; i++) {
				// For a primitive parameter, reading element 0 of a new one-element array yields a
				// boxed default value, whose class is the wrapper, e.g. int gives Integer.
				Class<?> t = p[i].isPrimitive() ? Array.get(
						Array.newInstance(p[i], 1), 0).getClass() : p[i];
				// null is accepted only for reference parameters, never for primitives.
				ok = args[i] == null ? !p[i].isPrimitive() : t.isInstance(args[i]);
			}
			if (ok)
				return m;
		}
		return null;
	}

	@Override
	public Variant getValue(String function, ListOfArgument args) {
		if (function.equals("invoke"))
			return evaluate(args);
		else
			throw new FunctionResolverException("invoke function error");
	}
}
