// Stand-in for the host platform's algo expression language (where / select expressions on a DataSet).
package stubs.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses and evaluates the expressions the code gives to {@code DataSet.where} and {@code DataSet.select}:
 * fields (dotted names allowed), numbers, 'strings', null/true/false, arithmetic, comparisons
 * (= == != <> > < >= <=), is [not] null, [not] like, [not] in (...), [not] between, and/or/not,
 * parentheses and {@code case [x] when .. then .. else .. end}. Comparisons follow SQL's three-valued
 * logic, except that a comparison against the literal null ({@code x != null}) tests for null.
 */
final class DataSetExpr {

    /** Resolves a field name to its value in the current row; throws for an unknown field. */
    interface Fields {
        Object get(String name);
    }

    abstract static class Node {
        abstract Object eval(Fields row);
    }

    /** A parsed select item: the expression and the name of the resulting field. */
    static final class Item {
        final Node node;
        final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    private DataSetExpr() {
    }

    static Node parse(String text) {
        Parser p = new Parser(text);
        Node n = p.expr();
        p.expectEnd();
        return n;
    }

    /** One select item: {@code expr [as] alias} or a bare field (named after the field). */
    static Item parseItem(String text) {
        Parser p = new Parser(text);
        Node n = p.expr();
        String alias = null;
        if (p.acceptKeyword("as")) {
            alias = p.identifier();
        } else if (p.peekType() == T_IDENT) {
            alias = p.identifier();
        }
        p.expectEnd();
        if (alias == null) {
            alias = n instanceof FieldRef ? ((FieldRef) n).name : text.trim();
        }
        return new Item(n, alias);
    }

    /** Splits a comma separated list at top level (not inside quotes or parentheses). */
    static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty() || !parts.isEmpty()) {
            parts.add(last);
        }
        return parts;
    }

    static boolean isTrue(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        return false;
    }

    // ---------------------------------------------------------------- values

    static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /** SQL-style compare; null when either side is null. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return a.toString() + b.toString();
        }
        if (isIntegral(a) && isIntegral(b) && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                default: return x % y;
            }
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '%': return x.remainder(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private static Boolean and(Boolean a, Boolean b) {
        if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) {
            return Boolean.FALSE;
        }
        if (a == null || b == null) {
            return null;
        }
        return Boolean.TRUE;
    }

    private static Boolean or(Boolean a, Boolean b) {
        if (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) {
            return Boolean.TRUE;
        }
        if (a == null || b == null) {
            return null;
        }
        return Boolean.FALSE;
    }

    private static Boolean bool(Object v) {
        if (v == null) {
            return null;
        }
        return isTrue(v);
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    // ---------------------------------------------------------------- nodes

    static final class Literal extends Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        Object eval(Fields row) {
            return value;
        }
    }

    static final class FieldRef extends Node {
        final String name;

        FieldRef(String name) {
            this.name = name;
        }

        @Override
        Object eval(Fields row) {
            return row.get(name);
        }
    }

    private static final class Binary extends Node {
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Fields row) {
            switch (op) {
                case "and":
                    return and(bool(left.eval(row)), bool(right.eval(row)));
                case "or":
                    return or(bool(left.eval(row)), bool(right.eval(row)));
                case "+":
                case "-":
                case "*":
                case "/":
                case "%":
                    return arith(op.charAt(0), left.eval(row), right.eval(row));
                default:
                    Integer c = compare(left.eval(row), right.eval(row));
                    if (c == null) {
                        return null;
                    }
                    switch (op) {
                        case "=": return c == 0;
                        case "!=": return c != 0;
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case ">=": return c >= 0;
                        default: return c <= 0;
                    }
            }
        }
    }

    private static final class Not extends Node {
        final Node inner;

        Not(Node inner) {
            this.inner = inner;
        }

        @Override
        Object eval(Fields row) {
            Boolean b = bool(inner.eval(row));
            return b == null ? null : !b;
        }
    }

    private static final class Negate extends Node {
        final Node inner;

        Negate(Node inner) {
            this.inner = inner;
        }

        @Override
        Object eval(Fields row) {
            return arith('*', inner.eval(row), -1L);
        }
    }

    private static final class IsNull extends Node {
        final Node inner;
        final boolean negated;

        IsNull(Node inner, boolean negated) {
            this.inner = inner;
            this.negated = negated;
        }

        @Override
        Object eval(Fields row) {
            return (inner.eval(row) == null) != negated;
        }
    }

    private static final class Like extends Node {
        final Node inner;
        final Node pattern;
        final boolean negated;

        Like(Node inner, Node pattern, boolean negated) {
            this.inner = inner;
            this.pattern = pattern;
            this.negated = negated;
        }

        @Override
        Object eval(Fields row) {
            Object v = inner.eval(row);
            Object p = pattern.eval(row);
            if (v == null || p == null) {
                return null;
            }
            return likePattern(p.toString()).matcher(v.toString()).matches() != negated;
        }
    }

    private static final class In extends Node {
        final Node inner;
        final List<Node> values;
        final boolean negated;

        In(Node inner, List<Node> values, boolean negated) {
            this.inner = inner;
            this.values = values;
            this.negated = negated;
        }

        @Override
        Object eval(Fields row) {
            Object v = inner.eval(row);
            if (v == null) {
                return null;
            }
            boolean unknown = false;
            for (Node n : values) {
                Integer c = compare(v, n.eval(row));
                if (c == null) {
                    unknown = true;
                } else if (c == 0) {
                    return !negated;
                }
            }
            return unknown ? null : negated;
        }
    }

    private static final class Case extends Node {
        final Node operand;
        final List<Node[]> whens;
        final Node otherwise;

        Case(Node operand, List<Node[]> whens, Node otherwise) {
            this.operand = operand;
            this.whens = whens;
            this.otherwise = otherwise;
        }

        @Override
        Object eval(Fields row) {
            Object base = operand == null ? null : operand.eval(row);
            for (Node[] w : whens) {
                boolean hit;
                if (operand == null) {
                    hit = isTrue(w[0].eval(row));
                } else {
                    Integer c = compare(base, w[0].eval(row));
                    hit = c != null && c == 0;
                }
                if (hit) {
                    return w[1].eval(row);
                }
            }
            return otherwise == null ? null : otherwise.eval(row);
        }
    }

    // ---------------------------------------------------------------- parser

    private static final int T_END = 0;
    private static final int T_IDENT = 1;
    private static final int T_NUMBER = 2;
    private static final int T_STRING = 3;
    private static final int T_OP = 4;

    private static final String[] KEYWORDS = {"and", "or", "not", "is", "null", "like", "in", "between", "case",
            "when", "then", "else", "end", "as", "true", "false"};

    private static final class Token {
        final int type;
        final String text;

        Token(int type, String text) {
            this.type = type;
            this.text = text;
        }

        boolean isKeyword(String k) {
            return type == T_IDENT && text.equalsIgnoreCase(k);
        }

        boolean isOp(String o) {
            return type == T_OP && text.equals(o);
        }
    }

    private static final class Parser {
        private final String source;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;

        Parser(String source) {
            this.source = source;
            tokenize(source);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= s.length()) {
                            throw error("unterminated string");
                        }
                        char d = s.charAt(j);
                        if (d == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    tokens.add(new Token(T_STRING, sb.toString()));
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token(T_NUMBER, s.substring(i, j)));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                            || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                        j++;
                    }
                    tokens.add(new Token(T_IDENT, s.substring(i, j)));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if ("!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two) || "==".equals(two)) {
                        tokens.add(new Token(T_OP, two));
                        i += 2;
                    } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                        tokens.add(new Token(T_OP, String.valueOf(c)));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("DataSet expression: " + msg + " in: " + source);
        }

        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : new Token(T_END, "");
        }

        int peekType() {
            Token t = peek();
            if (t.type == T_IDENT && isKeyword(t.text)) {
                return T_OP;
            }
            return t.type;
        }

        private static boolean isKeyword(String text) {
            for (String k : KEYWORDS) {
                if (k.equalsIgnoreCase(text)) {
                    return true;
                }
            }
            return false;
        }

        boolean acceptKeyword(String k) {
            if (peek().isKeyword(k)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean acceptOp(String o) {
            if (peek().isOp(o)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectKeyword(String k) {
            if (!acceptKeyword(k)) {
                throw error("expected '" + k + "' at '" + peek().text + "'");
            }
        }

        private void expectOp(String o) {
            if (!acceptOp(o)) {
                throw error("expected '" + o + "' at '" + peek().text + "'");
            }
        }

        String identifier() {
            Token t = peek();
            if (t.type != T_IDENT || isKeyword(t.text)) {
                throw error("expected a name at '" + t.text + "'");
            }
            pos++;
            return t.text;
        }

        void expectEnd() {
            if (peek().type != T_END) {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        Node expr() {
            Node n = andExpr();
            while (acceptKeyword("or")) {
                n = new Binary("or", n, andExpr());
            }
            return n;
        }

        private Node andExpr() {
            Node n = notExpr();
            while (acceptKeyword("and")) {
                n = new Binary("and", n, notExpr());
            }
            return n;
        }

        private Node notExpr() {
            if (acceptKeyword("not")) {
                return new Not(notExpr());
            }
            return comparison();
        }

        private Node comparison() {
            Node left = additive();
            Token t = peek();
            if (t.type == T_OP && (t.text.equals("=") || t.text.equals("==") || t.text.equals("!=") || t.text.equals("<>")
                    || t.text.equals(">") || t.text.equals("<") || t.text.equals(">=") || t.text.equals("<="))) {
                pos++;
                String op = t.text.equals("==") ? "=" : t.text.equals("<>") ? "!=" : t.text;
                Node right = additive();
                if (right instanceof Literal && ((Literal) right).value == null && (op.equals("=") || op.equals("!="))) {
                    return new IsNull(left, op.equals("!="));
                }
                return new Binary(op, left, right);
            }
            if (acceptKeyword("is")) {
                boolean negated = acceptKeyword("not");
                expectKeyword("null");
                return new IsNull(left, negated);
            }
            boolean negated = false;
            if (peek().isKeyword("not")) {
                pos++;
                negated = true;
            }
            if (acceptKeyword("like")) {
                return new Like(left, additive(), negated);
            }
            if (acceptKeyword("in")) {
                expectOp("(");
                List<Node> values = new ArrayList<>();
                if (!peek().isOp(")")) {
                    do {
                        values.add(additive());
                    } while (acceptOp(","));
                }
                expectOp(")");
                return new In(left, values, negated);
            }
            if (acceptKeyword("between")) {
                Node low = additive();
                expectKeyword("and");
                Node high = additive();
                Node range = new Binary("and", new Binary(">=", left, low), new Binary("<=", left, high));
                return negated ? new Not(range) : range;
            }
            if (negated) {
                throw error("expected like, in or between after not");
            }
            return left;
        }

        private Node additive() {
            Node n = multiplicative();
            while (true) {
                if (acceptOp("+")) {
                    n = new Binary("+", n, multiplicative());
                } else if (acceptOp("-")) {
                    n = new Binary("-", n, multiplicative());
                } else {
                    return n;
                }
            }
        }

        private Node multiplicative() {
            Node n = unary();
            while (true) {
                if (acceptOp("*")) {
                    n = new Binary("*", n, unary());
                } else if (acceptOp("/")) {
                    n = new Binary("/", n, unary());
                } else if (acceptOp("%")) {
                    n = new Binary("%", n, unary());
                } else {
                    return n;
                }
            }
        }

        private Node unary() {
            if (acceptOp("-")) {
                return new Negate(unary());
            }
            return primary();
        }

        private Node primary() {
            Token t = peek();
            if (t.type == T_NUMBER) {
                pos++;
                return new Literal(number(t.text));
            }
            if (t.type == T_STRING) {
                pos++;
                return new Literal(t.text);
            }
            if (acceptOp("(")) {
                Node n = expr();
                expectOp(")");
                return n;
            }
            if (acceptKeyword("null")) {
                return new Literal(null);
            }
            if (acceptKeyword("true")) {
                return new Literal(Boolean.TRUE);
            }
            if (acceptKeyword("false")) {
                return new Literal(Boolean.FALSE);
            }
            if (acceptKeyword("case")) {
                Node operand = peek().isKeyword("when") ? null : expr();
                List<Node[]> whens = new ArrayList<>();
                while (acceptKeyword("when")) {
                    Node cond = expr();
                    expectKeyword("then");
                    whens.add(new Node[]{cond, expr()});
                }
                if (whens.isEmpty()) {
                    throw error("case without when");
                }
                Node otherwise = acceptKeyword("else") ? expr() : null;
                expectKeyword("end");
                return new Case(operand, whens, otherwise);
            }
            if (t.type == T_IDENT && !isKeyword(t.text)) {
                pos++;
                if (peek().isOp("(")) {
                    throw error("function " + t.text.toLowerCase(Locale.ROOT) + " is not supported");
                }
                return new FieldRef(t.text);
            }
            throw error("unexpected '" + t.text + "'");
        }

        private static Object number(String text) {
            if (text.indexOf('.') >= 0) {
                return new BigDecimal(text);
            }
            long v = Long.parseLong(text);
            if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                return (int) v;
            }
            return v;
        }
    }
}
