/*
 * Part of the stand-in for the platform's DataSet engine: the expression language of where,
 * filter, select, updateField and addField. A tokenizer and a recursive-descent parser turn the
 * text into a tree of nodes bound to column positions, which is then evaluated row by row.
 *
 * Grammar (keywords in any letter case):
 *   or      := and ('or' and)*
 *   and     := not ('and' not)*
 *   not     := 'not' not | pred
 *   pred    := sum [ cmp sum | ['not'] 'like' sum | ['not'] 'in' '(' [sum (',' sum)*] ')'
 *                    | 'is' ['not'] 'null' ]            cmp: = != <> < > <= >=
 *   sum     := unary (('+' | '-') unary)*
 *   unary   := '-' unary | primary
 *   primary := number | 'text' | null | true | false | '(' or ')' | column (may contain dots)
 *            | 'case' ('when' or 'then' or)+ ['else' or] 'end'
 *            | NullToZero(x) | abs(x) | cast(x as String|Timestamp|Integer|Long|BigDecimal)
 * A select list is  item (',' item)*  with  item := or [['as'] alias].
 *
 * Comparisons are loose (see Values) and false when an operand is null; "x = null" means
 * "x is null" and "x != null" / "x <> null" mean "x is not null". A predicate that is null counts
 * as false, so "not" of it is true and "null not like ..." is true.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

final class Expression {

    /** A compiled expression, evaluated on the values of one row. */
    interface Node {
        Object eval(Object[] row);
    }

    /** One item of a select list: the expression and its column name. */
    static final class Item {
        final Node node;
        final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    private static final int NUM = 0, STR = 1, ID = 2, OP = 3, EOF = 4;

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "like",
            "in", "is", "null", "true", "false", "case", "when", "then", "else", "end", "as"));

    private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList("=", "!=", "<>", "<", ">", "<=",
            ">="));

    private static final class Tok {
        int type;
        String text;
        Object value;
        int start;
        int end;
    }

    private final String src;
    private final List<Tok> toks;
    private final ToIntFunction<String> columns;
    private int pos;

    private Expression(String src, ToIntFunction<String> columns) {
        this.src = src;
        this.toks = tokenize(src);
        this.columns = columns;
    }

    /** Compiles one expression against the columns of meta. */
    static Node parse(String src, RowMeta meta) {
        Expression p = new Expression(src, name -> meta.getFieldIndex(name));
        Node n = p.or();
        p.expectEnd();
        return n;
    }

    /** Compiles a comma-separated select list against the columns of meta. */
    static List<Item> parseList(String src, RowMeta meta) {
        return new Expression(src, name -> meta.getFieldIndex(name)).list();
    }

    // ---- tokenizer ----

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int len = s.length();
        int i = 0;
        while (true) {
            while (i < len && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            Tok t = new Tok();
            t.start = i;
            if (i >= len) {
                t.type = EOF;
                t.text = "";
                t.end = i;
                out.add(t);
                return out;
            }
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '.' && i + 1 < len && Character.isDigit(s.charAt(i + 1))) {
                while (i < len && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                t.type = NUM;
                t.value = number(s.substring(t.start, i));
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= len) {
                        throw new IllegalArgumentException("Unterminated text in expression: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < len && s.charAt(i) == '\'') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    sb.append(d);
                }
                t.type = STR;
                t.value = sb.toString();
            } else if (Character.isLetter(c) || c == '_') {
                while (i < len && (Character.isLetterOrDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                t.type = ID;
            } else {
                String two = s.substring(i, Math.min(i + 2, len));
                if (two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                    i += 2;
                } else if ("=<>+-(),".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in expression: " + s);
                }
                t.type = OP;
            }
            t.end = i;
            t.text = s.substring(t.start, i);
            out.add(t);
        }
    }

    private static Object number(String n) {
        if (n.indexOf('.') >= 0) {
            return new BigDecimal(n);
        }
        try {
            return Integer.valueOf(n);
        } catch (NumberFormatException e) {
            try {
                return Long.valueOf(n);
            } catch (NumberFormatException e2) {
                return new BigDecimal(n);
            }
        }
    }

    // ---- parser helpers ----

    private Tok cur() {
        return toks.get(pos);
    }

    private Tok next() {
        return toks.get(pos++);
    }

    private boolean kw(String k) {
        return cur().type == ID && cur().text.equalsIgnoreCase(k);
    }

    private boolean kwAt(int offset, String k) {
        int i = Math.min(pos + offset, toks.size() - 1);
        return toks.get(i).type == ID && toks.get(i).text.equalsIgnoreCase(k);
    }

    private boolean op(String o) {
        return cur().type == OP && cur().text.equals(o);
    }

    private static boolean isKeyword(Tok t) {
        return t.type == ID && KEYWORDS.contains(t.text.toLowerCase(Locale.ROOT));
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot parse expression at position " + cur().start + ": " + src);
    }

    private void expectKw(String k) {
        if (!kw(k)) {
            throw error();
        }
        pos++;
    }

    private void expectOp(String o) {
        if (!op(o)) {
            throw error();
        }
        pos++;
    }

    private Tok expectName() {
        if (cur().type != ID || isKeyword(cur())) {
            throw error();
        }
        return next();
    }

    private void expectEnd() {
        if (cur().type != EOF) {
            throw error();
        }
    }

    // ---- grammar ----

    private List<Item> list() {
        List<Item> items = new ArrayList<>();
        if (cur().type == EOF) {
            return items;
        }
        while (true) {
            int start = cur().start;
            Node n = or();
            int end = toks.get(pos - 1).end;
            String name;
            if (kw("as")) {
                pos++;
                name = expectName().text;
            } else if (cur().type == ID && !isKeyword(cur())) {
                name = next().text;
            } else {
                name = src.substring(start, end).trim();
            }
            items.add(new Item(n, name));
            if (!op(",")) {
                break;
            }
            pos++;
        }
        expectEnd();
        return items;
    }

    private Node or() {
        Node left = and();
        while (kw("or")) {
            pos++;
            Node a = left;
            Node b = and();
            left = row -> Values.truth(a.eval(row)) || Values.truth(b.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (kw("and")) {
            pos++;
            Node a = left;
            Node b = not();
            left = row -> Values.truth(a.eval(row)) && Values.truth(b.eval(row));
        }
        return left;
    }

    private Node not() {
        if (kw("not")) {
            pos++;
            Node n = not();
            return row -> !Values.truth(n.eval(row));
        }
        return predicate();
    }

    private Node predicate() {
        Node left = sum();
        if (kw("is")) {
            pos++;
            boolean negate = kw("not");
            if (negate) {
                pos++;
            }
            expectKw("null");
            return row -> (left.eval(row) == null) != negate;
        }
        boolean negate = kw("not") && (kwAt(1, "like") || kwAt(1, "in"));
        if (negate) {
            pos++;
        }
        if (kw("like")) {
            pos++;
            Node pattern = sum();
            Object[] cache = new Object[2];
            return row -> {
                Object v = left.eval(row);
                Object p = pattern.eval(row);
                boolean match = v != null && p != null && like(Values.text(v), Values.text(p), cache);
                return match != negate;
            };
        }
        if (kw("in")) {
            pos++;
            expectOp("(");
            List<Node> values = new ArrayList<>();
            if (!op(")")) {
                values.add(sum());
                while (op(",")) {
                    pos++;
                    values.add(sum());
                }
            }
            expectOp(")");
            return row -> {
                Object v = left.eval(row);
                boolean match = false;
                for (int i = 0; v != null && i < values.size() && !match; i++) {
                    match = Values.looseEquals(v, values.get(i).eval(row));
                }
                return match != negate;
            };
        }
        if (cur().type == OP && COMPARISONS.contains(cur().text)) {
            String o = next().text;
            if (kw("null")) {
                pos++;
                if (o.equals("=")) {
                    return row -> left.eval(row) == null;
                }
                if (o.equals("!=") || o.equals("<>")) {
                    return row -> left.eval(row) != null;
                }
                return row -> false;
            }
            Node right = sum();
            return row -> {
                Object a = left.eval(row);
                Object b = right.eval(row);
                if (a == null || b == null) {
                    return false;
                }
                int c = Values.compare(a, b);
                switch (o) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    default:
                        return c >= 0;
                }
            };
        }
        return left;
    }

    private Node sum() {
        Node left = unary();
        while (op("+") || op("-")) {
            boolean minus = next().text.equals("-");
            Node a = left;
            Node b = unary();
            left = row -> arithmetic(a.eval(row), b.eval(row), minus);
        }
        return left;
    }

    private Node unary() {
        if (op("-")) {
            pos++;
            Node n = unary();
            return row -> negate(n.eval(row));
        }
        return primary();
    }

    private Node primary() {
        Tok t = cur();
        if (t.type == NUM || t.type == STR) {
            pos++;
            Object v = t.value;
            return row -> v;
        }
        if (op("(")) {
            pos++;
            Node n = or();
            expectOp(")");
            return n;
        }
        if (t.type != ID) {
            throw error();
        }
        if (kw("null")) {
            pos++;
            return row -> null;
        }
        if (kw("true") || kw("false")) {
            pos++;
            Boolean v = Boolean.valueOf(t.text.toLowerCase(Locale.ROOT));
            return row -> v;
        }
        if (kw("case")) {
            return caseWhen();
        }
        if (toks.get(pos + 1).type == OP && toks.get(pos + 1).text.equals("(")) {
            return function();
        }
        String name = expectName().text;
        int idx = columns.applyAsInt(name);
        return row -> row[idx];
    }

    private Node caseWhen() {
        expectKw("case");
        List<Node[]> whens = new ArrayList<>();
        while (kw("when")) {
            pos++;
            Node cond = or();
            expectKw("then");
            whens.add(new Node[]{cond, or()});
        }
        if (whens.isEmpty()) {
            throw error();
        }
        Node otherwise = null;
        if (kw("else")) {
            pos++;
            otherwise = or();
        }
        expectKw("end");
        Node elseNode = otherwise;
        return row -> {
            for (Node[] w : whens) {
                if (Values.truth(w[0].eval(row))) {
                    return w[1].eval(row);
                }
            }
            return elseNode == null ? null : elseNode.eval(row);
        };
    }

    private Node function() {
        String f = next().text.toLowerCase(Locale.ROOT);
        expectOp("(");
        Node arg = or();
        if (f.equals("cast")) {
            expectKw("as");
            String type = expectName().text.toLowerCase(Locale.ROOT);
            expectOp(")");
            switch (type) {
                case "string":
                    return row -> Values.text(arg.eval(row));
                case "timestamp":
                    return row -> Values.toTimestamp(arg.eval(row));
                case "integer":
                    return row -> {
                        Long v = Values.toLong(arg.eval(row));
                        return v == null ? null : v.intValue();
                    };
                case "long":
                    return row -> Values.toLong(arg.eval(row));
                case "bigdecimal":
                    return row -> Values.toBig(arg.eval(row));
                default:
                    throw new IllegalArgumentException("Unsupported cast type '" + type + "' in: " + src);
            }
        }
        expectOp(")");
        switch (f) {
            case "nulltozero":
                return row -> {
                    Object v = arg.eval(row);
                    return v == null ? (Object) 0 : v;
                };
            case "abs":
                return row -> abs(arg.eval(row));
            default:
                throw new IllegalArgumentException("Unknown function '" + f + "' in: " + src);
        }
    }

    // ---- evaluation helpers ----

    private static Object arithmetic(Object a, Object b, boolean minus) {
        if (a == null || b == null) {
            return null;
        }
        if (Values.isIntegral(a) && Values.isIntegral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return minus ? x - y : x + y;
        }
        BigDecimal x = Values.toBig(a);
        BigDecimal y = Values.toBig(b);
        return minus ? x.subtract(y) : x.add(y);
    }

    private static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return -(Integer) v;
        }
        if (Values.isIntegral(v)) {
            return -((Number) v).longValue();
        }
        return Values.toBig(v).negate();
    }

    private static Object abs(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return Math.abs((Integer) v);
        }
        if (Values.isIntegral(v)) {
            return Math.abs(((Number) v).longValue());
        }
        return Values.toBig(v).abs();
    }

    /** SQL like: % is any text, _ any one character; cache holds the last pattern compiled. */
    private static boolean like(String value, String pattern, Object[] cache) {
        if (!pattern.equals(cache[0])) {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '%' || c == '_') {
                    if (literal.length() > 0) {
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '%' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
            cache[0] = pattern;
            cache[1] = Pattern.compile(regex.toString(), Pattern.DOTALL);
        }
        return ((Pattern) cache[1]).matcher(value).matches();
    }
}
