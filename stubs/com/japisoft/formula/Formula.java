/*
 * Stand-in for the JFormula (com.japisoft.formula) formula engine: a small expression evaluator
 * written from the calls and the syntax this product's expression code feeds it. Not the
 * vendor's code.
 */
package com.japisoft.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.japisoft.formula.lib.AbstractFunction;
import com.japisoft.formula.lib.LibManager;

/**
 * A formula: one or more statements (separated by new lines or ';'); its value is the value of
 * the last one.
 * <ul>
 * <li>values: numbers, "texts" or 'texts', true, false, symbols, lists (a, b, c)</li>
 * <li>operators: + - * / % ^, == != &lt;&gt; &lt; &gt; &lt;= &gt;= (a single = compares too
 * inside an expression), and or xor not (&amp;&amp; || !), in (a list or a text), [x] (abs),
 * if c then a else b</li>
 * <li>statements: symbol = expression (the symbol keeps its value between evaluations)</li>
 * <li>function calls name(args): the formula's resolvers are asked in turn, then the library
 * (LibManager)</li>
 * </ul>
 * Symbol names may hold letters, digits, '_', '.', and '#' followed by a name, a number or a
 * quoted text (filter#12, filter#"My filter").
 */
public class Formula {

	/** the symbols and resolvers; shared with other formulas by setShareFormulaContext */
	protected Context context = new Context();

	protected String expression;
	protected boolean aggregate;
	protected List statements;
	protected Set symbols = new LinkedHashSet();

	public Formula(String expression) throws Exception {
		this(expression, false);
	}

	/**
	 * @param expression the formula text
	 * @param aggregate whether the formula is the aggregate part of an expression
	 */
	public Formula(String expression, boolean aggregate) throws Exception {
		this.expression = expression == null ? "" : expression;
		this.aggregate = aggregate;
		Parser parser = new Parser(tokenize(this.expression));
		statements = parser.parseProgram();
		collectSymbols();
	}

	public String getExpression() {
		return expression;
	}

	public boolean isAggregate() {
		return aggregate;
	}

	/**
	 * @return the value of the last statement
	 */
	public Variant evaluate() throws Exception {
		Variant result = Variant.EMPTY;
		for (int i = 0; i < statements.size(); i++) {
			result = ((Node) statements.get(i)).eval(this);
			if (result == null)
				result = Variant.EMPTY;
		}
		return result;
	}

	public void setSymbolValue(String symbol, double value) {
		setSymbolValue(symbol, new Variant(value));
	}

	public void setSymbolValue(String symbol, boolean value) {
		setSymbolValue(symbol, new Variant(value));
	}

	public void setSymbolValue(String symbol, String value) {
		setSymbolValue(symbol, new Variant(value));
	}

	public void setSymbolValue(String symbol, Variant value) {
		synchronized (context) {
			context.symbols.put(symbol, value);
		}
	}

	/**
	 * @throws FunctionResolverException for a symbol that has no value
	 */
	public Variant getValueForSymbol(String symbol) throws Exception {
		synchronized (context) {
			if (!context.symbols.containsKey(symbol))
				throw new FunctionResolverException("Unknown symbol " + symbol);
			return (Variant) context.symbols.get(symbol);
		}
	}

	public void removeSymbolValue(String symbol) {
		synchronized (context) {
			context.symbols.remove(symbol);
		}
	}

	/**
	 * @return the symbol names used in the formula text (not the function names), in order
	 */
	public Enumeration getSymbolsFromExpression() throws Exception {
		return Collections.enumeration(new ArrayList(symbols));
	}

	public void addFunctionResolver(FunctionResolver resolver) {
		synchronized (context) {
			if (resolver != null && !context.resolvers.contains(resolver))
				context.resolvers.add(resolver);
		}
	}

	/**
	 * makes this formula use the symbols and function resolvers of the passed formula; what this
	 * formula had is added to them
	 */
	public void setShareFormulaContext(Formula formula) {
		if (formula == null || formula.context == context)
			return;
		Context shared = formula.context;
		synchronized (shared) {
			synchronized (context) {
				java.util.Iterator iter = context.symbols.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					if (!shared.symbols.containsKey(entry.getKey()))
						shared.symbols.put(entry.getKey(), entry.getValue());
				}
				for (int i = 0; i < context.resolvers.size(); i++) {
					if (!shared.resolvers.contains(context.resolvers.get(i)))
						shared.resolvers.add(context.resolvers.get(i));
				}
			}
		}
		context = shared;
	}

	protected Variant callFunction(String name, ListOfArgument args) {
		List resolvers;
		synchronized (context) {
			resolvers = new ArrayList(context.resolvers);
		}
		FunctionResolverException last = null;
		for (int i = 0; i < resolvers.size(); i++) {
			try {
				Variant v = ((FunctionResolver) resolvers.get(i)).getValue(name, args);
				return v == null ? Variant.EMPTY : v;
			} catch (FunctionResolverException e) {
				last = e;
			}
		}
		AbstractFunction function = LibManager.getLib().getFunction(name);
		if (function != null) {
			if (!function.isAnyArguments() && function.getArgumentCount() != args.getArgumentCount())
				throw new FunctionResolverException("Wrong arguments count for " + name);
			Variant v = function.evaluate(args);
			return v == null ? Variant.EMPTY : v;
		}
		if (last != null && resolvers.size() > 0 && last.getMessage() != null
				&& last.getMessage().indexOf("syntax error") >= 0)
			throw last;
		throw new FunctionResolverException("Unknown function " + name);
	}

	protected void collectSymbols() {
		for (int i = 0; i < statements.size(); i++) {
			((Node) statements.get(i)).collectSymbols(symbols);
		}
	}

	/** the symbols and function resolvers of one or more formulas */
	static class Context {
		Map symbols = new HashMap();
		List resolvers = new ArrayList();
	}

	// ---------------------------------------------------------------- tokens

	static final int T_NUMBER = 0;
	static final int T_STRING = 1;
	static final int T_IDENT = 2;
	static final int T_OP = 3;
	static final int T_SEP = 4;
	static final int T_END = 5;

	static class Token {
		int type;
		String text;
		double number;
		int pos;

		Token(int type, String text, int pos) {
			this.type = type;
			this.text = text;
			this.pos = pos;
		}

		boolean isOp(String op) {
			return type == T_OP && text.equals(op);
		}

		boolean isWord(String word) {
			return type == T_IDENT && text.equalsIgnoreCase(word);
		}

		public String toString() {
			return text;
		}
	}

	static Exception syntaxError(String message, int pos) {
		return new FunctionResolverException("syntax error at " + pos + ": " + message);
	}

	static boolean isIdentStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '$';
	}

	static boolean isIdentPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}

	static List tokenize(String text) throws Exception {
		List tokens = new ArrayList();
		int i = 0;
		int n = text.length();
		int depth = 0;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\n' || c == ';') {
				if (depth == 0)
					tokens.add(new Token(T_SEP, "\n", i));
				i++;
				continue;
			}
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
				int start = i;
				while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-'))
						j++;
					if (j < n && Character.isDigit(text.charAt(j))) {
						i = j;
						while (i < n && Character.isDigit(text.charAt(i)))
							i++;
					}
				}
				Token t = new Token(T_NUMBER, text.substring(start, i), start);
				try {
					t.number = Double.parseDouble(t.text);
				} catch (NumberFormatException e) {
					throw syntaxError("bad number " + t.text, start);
				}
				tokens.add(t);
				continue;
			}
			if (c == '"' || c == '\'') {
				int start = i;
				StringBuffer buf = new StringBuffer();
				i++;
				boolean closed = false;
				while (i < n) {
					char ch = text.charAt(i);
					if (ch == '\\' && i + 1 < n) {
						char next = text.charAt(i + 1);
						buf.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
						i += 2;
						continue;
					}
					if (ch == c) {
						closed = true;
						i++;
						break;
					}
					buf.append(ch);
					i++;
				}
				if (!closed)
					throw syntaxError("unclosed text", start);
				tokens.add(new Token(T_STRING, buf.toString(), start));
				continue;
			}
			if (isIdentStart(c)) {
				int start = i;
				while (i < n) {
					char ch = text.charAt(i);
					if (isIdentPart(ch)) {
						i++;
					} else if (ch == '#') {
						i++;
						if (i < n && text.charAt(i) == '"') {
							int end = text.indexOf('"', i + 1);
							if (end < 0)
								throw syntaxError("unclosed text", i);
							i = end + 1;
						} else if (i < n && text.charAt(i) == '-') {
							i++;
						}
					} else {
						break;
					}
				}
				tokens.add(new Token(T_IDENT, text.substring(start, i), start));
				continue;
			}
			String two = i + 1 < n ? text.substring(i, i + 2) : "";
			if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")
					|| two.equals("&&") || two.equals("||")) {
				tokens.add(new Token(T_OP, two, i));
				i += 2;
				continue;
			}
			if ("+-*/%^()[],<>=!~".indexOf(c) >= 0) {
				if (c == '(' || c == '[')
					depth++;
				if ((c == ')' || c == ']') && depth > 0)
					depth--;
				tokens.add(new Token(T_OP, String.valueOf(c), i));
				i++;
				continue;
			}
			throw syntaxError("unexpected character '" + c + "'", i);
		}
		tokens.add(new Token(T_END, "", n));
		return tokens;
	}

	// ---------------------------------------------------------------- parser

	static class Parser {
		List tokens;
		int index = 0;

		Parser(List tokens) {
			this.tokens = tokens;
		}

		Token peek() {
			return (Token) tokens.get(index);
		}

		Token peek(int ahead) {
			int i = Math.min(index + ahead, tokens.size() - 1);
			return (Token) tokens.get(i);
		}

		Token next() {
			Token t = (Token) tokens.get(index);
			if (t.type != T_END)
				index++;
			return t;
		}

		void expectOp(String op) throws Exception {
			Token t = next();
			if (!t.isOp(op))
				throw syntaxError("'" + op + "' expected instead of '" + t.text + "'", t.pos);
		}

		List parseProgram() throws Exception {
			List result = new ArrayList();
			while (true) {
				while (peek().type == T_SEP)
					next();
				if (peek().type == T_END)
					break;
				result.add(parseStatement());
				Token t = peek();
				if (t.type != T_SEP && t.type != T_END)
					throw syntaxError("unexpected '" + t.text + "'", t.pos);
			}
			return result;
		}

		Node parseStatement() throws Exception {
			Token t = peek();
			if (t.type == T_IDENT && !isKeyword(t.text) && peek(1).isOp("=")) {
				next();
				next();
				return new AssignNode(t.text, parseExpression());
			}
			return parseExpression();
		}

		Node parseExpression() throws Exception {
			if (peek().isWord("if")) {
				int start = index;
				next();
				Node cond = parseExpression();
				if (!peek().isWord("then")) {
					if (peek(-1).isOp(")") && ((Token) tokens.get(start + 1)).isOp("(")) {
						// if(condition, value, otherValue): the library function
						index = start;
						return parseOr();
					}
					throw syntaxError("'then' expected", peek().pos);
				}
				next();
				Node then = parseExpression();
				Node otherwise = null;
				if (peek().isWord("else")) {
					next();
					otherwise = parseExpression();
				}
				return new IfNode(cond, then, otherwise);
			}
			return parseOr();
		}

		Node parseOr() throws Exception {
			Node left = parseXor();
			while (peek().isWord("or") || peek().isOp("||")) {
				next();
				left = new BinaryNode("or", left, parseXor());
			}
			return left;
		}

		Node parseXor() throws Exception {
			Node left = parseAnd();
			while (peek().isWord("xor")) {
				next();
				left = new BinaryNode("xor", left, parseAnd());
			}
			return left;
		}

		Node parseAnd() throws Exception {
			Node left = parseNot();
			while (peek().isWord("and") || peek().isOp("&&")) {
				next();
				left = new BinaryNode("and", left, parseNot());
			}
			return left;
		}

		Node parseNot() throws Exception {
			if (peek().isWord("not") || peek().isOp("!") || peek().isOp("~")) {
				next();
				return new UnaryNode("not", parseNot());
			}
			return parseComparison();
		}

		Node parseComparison() throws Exception {
			Node left = parseAdditive();
			while (true) {
				Token t = peek();
				String op = null;
				if (t.type == T_OP && ("==".equals(t.text) || "=".equals(t.text)))
					op = "==";
				else if (t.type == T_OP && ("!=".equals(t.text) || "<>".equals(t.text)))
					op = "!=";
				else if (t.type == T_OP && ("<".equals(t.text) || ">".equals(t.text) || "<=".equals(t.text)
						|| ">=".equals(t.text)))
					op = t.text;
				else if (t.isWord("in"))
					op = "in";
				if (op == null)
					return left;
				next();
				left = new BinaryNode(op, left, parseAdditive());
			}
		}

		Node parseAdditive() throws Exception {
			Node left = parseMultiplicative();
			while (peek().isOp("+") || peek().isOp("-")) {
				String op = next().text;
				left = new BinaryNode(op, left, parseMultiplicative());
			}
			return left;
		}

		Node parseMultiplicative() throws Exception {
			Node left = parsePower();
			while (peek().isOp("*") || peek().isOp("/") || peek().isOp("%")) {
				String op = next().text;
				left = new BinaryNode(op, left, parsePower());
			}
			return left;
		}

		Node parsePower() throws Exception {
			Node left = parseUnary();
			if (peek().isOp("^")) {
				next();
				return new BinaryNode("^", left, parsePower());
			}
			return left;
		}

		Node parseUnary() throws Exception {
			if (peek().isOp("-")) {
				next();
				return new UnaryNode("-", parseUnary());
			}
			if (peek().isOp("+")) {
				next();
				return parseUnary();
			}
			if (peek().isOp("!")) {
				next();
				return new UnaryNode("not", parseUnary());
			}
			return parsePrimary();
		}

		Node parsePrimary() throws Exception {
			Token t = next();
			switch (t.type) {
			case T_NUMBER:
				return new ValueNode(new Variant(t.number));
			case T_STRING:
				return new ValueNode(new Variant(t.text));
			case T_IDENT:
				if (t.text.equalsIgnoreCase("true"))
					return new ValueNode(new Variant(true));
				if (t.text.equalsIgnoreCase("false"))
					return new ValueNode(new Variant(false));
				if (isKeyword(t.text) && !(t.text.equalsIgnoreCase("if") && peek().isOp("(")))
					throw syntaxError("unexpected '" + t.text + "'", t.pos);
				if (peek().isOp("(")) {
					next();
					List args = new ArrayList();
					if (!peek().isOp(")")) {
						args.add(parseExpression());
						while (peek().isOp(",")) {
							next();
							args.add(parseExpression());
						}
					}
					expectOp(")");
					return new CallNode(t.text, args);
				}
				return new SymbolNode(t.text);
			case T_OP:
				if (t.text.equals("(")) {
					Node first = parseExpression();
					if (peek().isOp(",")) {
						List items = new ArrayList();
						items.add(first);
						while (peek().isOp(",")) {
							next();
							items.add(parseExpression());
						}
						expectOp(")");
						return new ListNode(items);
					}
					expectOp(")");
					return first;
				}
				if (t.text.equals("[")) {
					Node inner = parseExpression();
					expectOp("]");
					return new UnaryNode("abs", inner);
				}
				break;
			default:
				break;
			}
			throw syntaxError("unexpected '" + t.text + "'", t.pos);
		}

		static boolean isKeyword(String word) {
			String w = word.toLowerCase();
			return w.equals("and") || w.equals("or") || w.equals("xor") || w.equals("not") || w.equals("if")
					|| w.equals("then") || w.equals("else") || w.equals("in");
		}
	}

	// ---------------------------------------------------------------- nodes

	abstract static class Node {
		abstract Variant eval(Formula f) throws Exception;

		void collectSymbols(Set set) {
		}
	}

	static class ValueNode extends Node {
		Variant value;

		ValueNode(Variant value) {
			this.value = value;
		}

		Variant eval(Formula f) {
			return value;
		}
	}

	static class SymbolNode extends Node {
		String name;

		SymbolNode(String name) {
			this.name = name;
		}

		Variant eval(Formula f) throws Exception {
			return f.getValueForSymbol(name);
		}

		void collectSymbols(Set set) {
			set.add(name);
		}
	}

	static class AssignNode extends Node {
		String name;
		Node value;

		AssignNode(String name, Node value) {
			this.name = name;
			this.value = value;
		}

		Variant eval(Formula f) throws Exception {
			Variant v = value.eval(f);
			f.setSymbolValue(name, v);
			return v;
		}

		void collectSymbols(Set set) {
			set.add(name);
			value.collectSymbols(set);
		}
	}

	static class ListNode extends Node {
		List items;

		ListNode(List items) {
			this.items = items;
		}

		Variant eval(Formula f) throws Exception {
			List list = new ArrayList();
			for (int i = 0; i < items.size(); i++)
				list.add(((Node) items.get(i)).eval(f));
			return new Variant((Object) list);
		}

		void collectSymbols(Set set) {
			for (int i = 0; i < items.size(); i++)
				((Node) items.get(i)).collectSymbols(set);
		}
	}

	static class CallNode extends Node {
		String name;
		List args;

		CallNode(String name, List args) {
			this.name = name;
			this.args = args;
		}

		Variant eval(Formula f) throws Exception {
			ListOfArgument list = new ListOfArgument();
			for (int i = 0; i < args.size(); i++)
				list.addArgument(((Node) args.get(i)).eval(f));
			return f.callFunction(name, list);
		}

		void collectSymbols(Set set) {
			for (int i = 0; i < args.size(); i++)
				((Node) args.get(i)).collectSymbols(set);
		}
	}

	static class IfNode extends Node {
		Node cond;
		Node then;
		Node otherwise;

		IfNode(Node cond, Node then, Node otherwise) {
			this.cond = cond;
			this.then = then;
			this.otherwise = otherwise;
		}

		Variant eval(Formula f) throws Exception {
			if (cond.eval(f).getBooleanValue())
				return then.eval(f);
			return otherwise == null ? Variant.EMPTY : otherwise.eval(f);
		}

		void collectSymbols(Set set) {
			cond.collectSymbols(set);
			then.collectSymbols(set);
			if (otherwise != null)
				otherwise.collectSymbols(set);
		}
	}

	static class UnaryNode extends Node {
		String op;
		Node operand;

		UnaryNode(String op, Node operand) {
			this.op = op;
			this.operand = operand;
		}

		Variant eval(Formula f) throws Exception {
			Variant v = operand.eval(f);
			if (op.equals("-"))
				return new Variant(-v.getDoubleValue());
			if (op.equals("abs"))
				return new Variant(Math.abs(v.getDoubleValue()));
			return new Variant(!v.getBooleanValue());
		}

		void collectSymbols(Set set) {
			operand.collectSymbols(set);
		}
	}

	static class BinaryNode extends Node {
		String op;
		Node left;
		Node right;

		BinaryNode(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		void collectSymbols(Set set) {
			left.collectSymbols(set);
			right.collectSymbols(set);
		}

		Variant eval(Formula f) throws Exception {
			if (op.equals("and")) {
				if (!left.eval(f).getBooleanValue())
					return new Variant(false);
				return new Variant(right.eval(f).getBooleanValue());
			}
			if (op.equals("or")) {
				if (left.eval(f).getBooleanValue())
					return new Variant(true);
				return new Variant(right.eval(f).getBooleanValue());
			}
			Variant a = left.eval(f);
			Variant b = right.eval(f);
			if (op.equals("xor"))
				return new Variant(a.getBooleanValue() != b.getBooleanValue());
			if (op.equals("+")) {
				if (isText(a) || isText(b))
					return new Variant(a.getStringValue() + b.getStringValue());
				return new Variant(a.getDoubleValue() + b.getDoubleValue());
			}
			if (op.equals("-"))
				return new Variant(a.getDoubleValue() - b.getDoubleValue());
			if (op.equals("*"))
				return new Variant(a.getDoubleValue() * b.getDoubleValue());
			if (op.equals("/"))
				return new Variant(a.getDoubleValue() / b.getDoubleValue());
			if (op.equals("%"))
				return new Variant(a.getDoubleValue() % b.getDoubleValue());
			if (op.equals("^"))
				return new Variant(Math.pow(a.getDoubleValue(), b.getDoubleValue()));
			if (op.equals("=="))
				return new Variant(same(a, b));
			if (op.equals("!="))
				return new Variant(!same(a, b));
			if (op.equals("in"))
				return new Variant(contains(b, a));
			int c = compare(a, b);
			if (op.equals("<"))
				return new Variant(c < 0);
			if (op.equals(">"))
				return new Variant(c > 0);
			if (op.equals("<="))
				return new Variant(c <= 0);
			return new Variant(c >= 0);
		}

		static boolean isText(Variant v) {
			return v.isString() || v.isNull() || (v.getObjectResult() != null && !v.isDouble() && !v.isBoolean());
		}

		static boolean isNumeric(Variant v) {
			return v.isDouble() || v.isBoolean();
		}

		static boolean same(Variant a, Variant b) {
			if (a.isNull() || b.isNull())
				return a.isNull() && b.isNull();
			if (isNumeric(a) && isNumeric(b))
				return a.getDoubleValue() == b.getDoubleValue();
			if (a.isString() && b.isString())
				return a.getStringValue().equals(b.getStringValue());
			if (isNumeric(a) || isNumeric(b)) {
				Variant text = isNumeric(a) ? b : a;
				Variant number = isNumeric(a) ? a : b;
				try {
					return Double.parseDouble(text.getStringValue().trim()) == number.getDoubleValue();
				} catch (NumberFormatException e) {
					return text.getStringValue().equals(number.getStringValue());
				}
			}
			return a.equals(b);
		}

		static int compare(Variant a, Variant b) {
			if (isNumeric(a) && isNumeric(b))
				return Double.compare(a.getDoubleValue(), b.getDoubleValue());
			if (isNumeric(a) || isNumeric(b)) {
				try {
					double da = isNumeric(a) ? a.getDoubleValue() : Double.parseDouble(a.getStringValue().trim());
					double db = isNumeric(b) ? b.getDoubleValue() : Double.parseDouble(b.getStringValue().trim());
					return Double.compare(da, db);
				} catch (NumberFormatException e) {
					// compared as texts
				}
			}
			return a.getStringValue().compareTo(b.getStringValue());
		}

		static boolean contains(Variant container, Variant item) {
			Object obj = container.getObjectResult();
			if (obj instanceof List) {
				List list = (List) obj;
				for (int i = 0; i < list.size(); i++) {
					Object element = list.get(i);
					Variant v = element instanceof Variant ? (Variant) element : new Variant(element);
					if (same(v, item))
						return true;
				}
				return false;
			}
			if (obj instanceof Map)
				return ((Map) obj).containsKey(item.getObjectResult());
			return container.getStringValue().indexOf(item.getStringValue()) >= 0;
		}
	}
}
