/*
 * Stand-in for the JFormula (com.japisoft.formula.lib) standard functions. A small set of common
 * math and text functions; not the vendor's code.
 */
package com.japisoft.formula.lib;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

/**
 * The default library: abs, min, max, round, floor, ceil, sqrt, pow, exp, log, if, len, upper,
 * lower, trim, substring, contains. More functions are installed by the application.
 */
public class StandardLib extends AbstractLib {

	public StandardLib() {
		String[] names = { "abs", "min", "max", "round", "floor", "ceil", "sqrt", "pow", "exp", "log", "if", "len",
				"upper", "lower", "trim", "substring", "contains" };
		for (int i = 0; i < names.length; i++) {
			install(new StandardFunction(names[i]));
		}
	}

	static class StandardFunction extends AbstractFunction {
		StandardFunction(String name) {
			super(name, 1);
			anyArguments = true;
		}

		Variant arg(ListOfArgument args, int i) {
			if (i >= args.getArgumentCount())
				throw new FunctionResolverException(name + " missing arguments");
			return args.getArgumentAt(i);
		}

		public Variant evaluate(ListOfArgument args) {
			if ("abs".equals(name))
				return new Variant(Math.abs(arg(args, 0).getDoubleValue()));
			if ("min".equals(name) || "max".equals(name)) {
				double result = arg(args, 0).getDoubleValue();
				for (int i = 1; i < args.getArgumentCount(); i++) {
					double v = args.getArgumentAt(i).getDoubleValue();
					result = "min".equals(name) ? Math.min(result, v) : Math.max(result, v);
				}
				return new Variant(result);
			}
			if ("round".equals(name)) {
				double v = arg(args, 0).getDoubleValue();
				if (args.getArgumentCount() > 1) {
					double scale = Math.pow(10, args.getArgumentAt(1).getDoubleValue());
					return new Variant(Math.round(v * scale) / scale);
				}
				return new Variant((double) Math.round(v));
			}
			if ("floor".equals(name))
				return new Variant(Math.floor(arg(args, 0).getDoubleValue()));
			if ("ceil".equals(name))
				return new Variant(Math.ceil(arg(args, 0).getDoubleValue()));
			if ("sqrt".equals(name))
				return new Variant(Math.sqrt(arg(args, 0).getDoubleValue()));
			if ("pow".equals(name))
				return new Variant(Math.pow(arg(args, 0).getDoubleValue(), arg(args, 1).getDoubleValue()));
			if ("exp".equals(name))
				return new Variant(Math.exp(arg(args, 0).getDoubleValue()));
			if ("log".equals(name))
				return new Variant(Math.log(arg(args, 0).getDoubleValue()));
			if ("if".equals(name))
				return arg(args, 0).getBooleanValue() ? arg(args, 1)
						: (args.getArgumentCount() > 2 ? args.getArgumentAt(2) : Variant.EMPTY);
			if ("len".equals(name))
				return new Variant((double) arg(args, 0).getStringValue().length());
			if ("upper".equals(name))
				return new Variant(arg(args, 0).getStringValue().toUpperCase());
			if ("lower".equals(name))
				return new Variant(arg(args, 0).getStringValue().toLowerCase());
			if ("trim".equals(name))
				return new Variant(arg(args, 0).getStringValue().trim());
			if ("substring".equals(name)) {
				String s = arg(args, 0).getStringValue();
				int start = Math.max(0, Math.min(s.length(), (int) arg(args, 1).getDoubleValue()));
				int end = args.getArgumentCount() > 2 ? (int) args.getArgumentAt(2).getDoubleValue() : s.length();
				end = Math.max(start, Math.min(s.length(), end));
				return new Variant(s.substring(start, end));
			}
			if ("contains".equals(name))
				return new Variant(arg(args, 0).getStringValue().indexOf(arg(args, 1).getStringValue()) >= 0);
			throw new FunctionResolverException("Unknown function " + name);
		}
	}
}
