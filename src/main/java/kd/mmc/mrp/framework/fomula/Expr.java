/*
 * A parsed condition or value formula, as carried by priority settings (pentryfruncondition) and
 * field mappings. The constructor parses the text once and throws ParseException on bad text;
 * evaluate computes the value against an ExprContext.
 *
 * Grammar (keywords in any case):
 *   expr    := or
 *   or      := and { ("or" | "||") and }
 *   and     := not { ("and" | "&&") not }
 *   not     := ("not" | "!") not | compare
 *   compare := sum [ ("=" | "==" | "!=" | "<>" | "<" | "<=" | ">" | ">=") sum ]
 *   sum     := product { ("+" | "-") product }
 *   product := unary { ("*" | "/" | "%") unary }
 *   unary   := "-" unary | "+" unary | primary
 *   primary := number | 'text' | "text" | true | false | null | identifier | "(" expr ")"
 * An identifier may contain dots (bill.material). It is resolved in the context by its full name;
 * otherwise its first part names a value whose field the rest names; otherwise a plain name is
 * looked up as a field of the row or map values in the context. An unknown name gives null.
 * Numbers compute as BigDecimal; a number and numeric text compare and add as numbers, other text
 * is joined by "+"; dates compare by time; "= null" tests for null.
 */
package kd.mmc.mrp.framework.fomula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class Expr {

    private final String formula;
    private final Node root;

    public Expr(String formula) throws ParseException {
        if (formula == null || formula.trim().isEmpty()) {
            throw new ParseException("empty formula");
        }
        this.formula = formula;
        Parser parser = new Parser(tokenize(formula));
        this.root = parser.parseExpr();
        if (!parser.atEnd()) {
            throw new ParseException("unexpected '" + parser.peek().text + "' at " + parser.peek().pos);
        }
    }

    public String getFormula() {
        return formula;
    }

    public Object evaluate(ExprContext ctx) {
        return root.eval(ctx == null ? new ExprContext() : ctx);
    }

    @Override
    public String toString() {
        return formula;
    }

    /* ---------------- tokens ---------------- */

    private enum TokenType { NUMBER, STRING, IDENT, OP, LPAREN, RPAREN }

    private static final class Token {
        final TokenType type;
        final String text;
        final int pos;

        Token(TokenType type, String text, int pos) {
            this.type = type;
            this.text = text;
            this.pos = pos;
        }
    }

    private static List<Token> tokenize(String s) throws ParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String text = s.substring(start, i);
                try {
                    new BigDecimal(text);
                } catch (NumberFormatException e) {
                    throw new ParseException("bad number '" + text + "' at " + start);
                }
                tokens.add(new Token(TokenType.NUMBER, text, start));
            } else if (c == '\'' || c == '"') {
                int start = i;
                StringBuilder sb = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        sb.append(s.charAt(i + 1));
                        i += 2;
                    } else if (d == c) {
                        if (i + 1 < n && s.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                        } else {
                            i++;
                            closed = true;
                            break;
                        }
                    } else {
                        sb.append(d);
                        i++;
                    }
                }
                if (!closed) {
                    throw new ParseException("unterminated text at " + start);
                }
                tokens.add(new Token(TokenType.STRING, sb.toString(), start));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                        || s.charAt(i) == '$' || s.charAt(i) == '.')) {
                    i++;
                }
                String text = s.substring(start, i);
                if (text.endsWith(".") || text.contains("..")) {
                    throw new ParseException("bad name '" + text + "' at " + start);
                }
                tokens.add(new Token(TokenType.IDENT, text, start));
            } else if (c == '(') {
                tokens.add(new Token(TokenType.LPAREN, "(", i++));
            } else if (c == ')') {
                tokens.add(new Token(TokenType.RPAREN, ")", i++));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two)
                        || ">=".equals(two) || "&&".equals(two) || "||".equals(two)) {
                    tokens.add(new Token(TokenType.OP, two, i));
                    i += 2;
                } else if ("+-*/%=<>!".indexOf(c) >= 0) {
                    tokens.add(new Token(TokenType.OP, String.valueOf(c), i++));
                } else {
                    throw new ParseException("unexpected character '" + c + "' at " + i);
                }
            }
        }
        return tokens;
    }

    /* ---------------- parser ---------------- */

    private static final class Parser {
        private final List<Token> tokens;
        private int idx = 0;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        boolean atEnd() {
            return idx >= tokens.size();
        }

        Token peek() {
            return tokens.get(idx);
        }

        private boolean isOp(String... ops) {
            if (atEnd()) {
                return false;
            }
            Token t = peek();
            for (String op : ops) {
                if (t.type == TokenType.OP && t.text.equals(op)) {
                    return true;
                }
                if (t.type == TokenType.IDENT && t.text.equalsIgnoreCase(op)) {
                    return true;
                }
            }
            return false;
        }

        Node parseExpr() throws ParseException {
            return parseOr();
        }

        private Node parseOr() throws ParseException {
            Node left = parseAnd();
            while (isOp("or", "||")) {
                idx++;
                Node l = left;
                Node r = parseAnd();
                left = ctx -> truth(l.eval(ctx)) || truth(r.eval(ctx));
            }
            return left;
        }

        private Node parseAnd() throws ParseException {
            Node left = parseNot();
            while (isOp("and", "&&")) {
                idx++;
                Node l = left;
                Node r = parseNot();
                left = ctx -> truth(l.eval(ctx)) && truth(r.eval(ctx));
            }
            return left;
        }

        private Node parseNot() throws ParseException {
            if (isOp("not", "!")) {
                idx++;
                Node inner = parseNot();
                return ctx -> !truth(inner.eval(ctx));
            }
            return parseCompare();
        }

        private Node parseCompare() throws ParseException {
            Node left = parseSum();
            if (isOp("=", "==", "!=", "<>", "<", "<=", ">", ">=")) {
                String op = tokens.get(idx++).text;
                Node l = left;
                Node r = parseSum();
                return ctx -> compareOp(op, l.eval(ctx), r.eval(ctx));
            }
            return left;
        }

        private Node parseSum() throws ParseException {
            Node left = parseProduct();
            while (isOp("+", "-")) {
                String op = tokens.get(idx++).text;
                Node l = left;
                Node r = parseProduct();
                left = ctx -> arithmetic(op, l.eval(ctx), r.eval(ctx));
            }
            return left;
        }

        private Node parseProduct() throws ParseException {
            Node left = parseUnary();
            while (isOp("*", "/", "%")) {
                String op = tokens.get(idx++).text;
                Node l = left;
                Node r = parseUnary();
                left = ctx -> arithmetic(op, l.eval(ctx), r.eval(ctx));
            }
            return left;
        }

        private Node parseUnary() throws ParseException {
            if (isOp("-")) {
                idx++;
                Node inner = parseUnary();
                return ctx -> {
                    BigDecimal v = MRPUtil.toNumber(inner.eval(ctx));
                    return v == null ? null : v.negate();
                };
            }
            if (isOp("+")) {
                idx++;
                return parseUnary();
            }
            return parsePrimary();
        }

        private Node parsePrimary() throws ParseException {
            if (atEnd()) {
                throw new ParseException("unexpected end of formula");
            }
            Token t = tokens.get(idx++);
            switch (t.type) {
                case NUMBER: {
                    BigDecimal v = new BigDecimal(t.text);
                    return ctx -> v;
                }
                case STRING: {
                    String v = t.text;
                    return ctx -> v;
                }
                case LPAREN: {
                    Node inner = parseExpr();
                    if (atEnd() || peek().type != TokenType.RPAREN) {
                        throw new ParseException("missing ')' for '(' at " + t.pos);
                    }
                    idx++;
                    return inner;
                }
                case IDENT: {
                    String lower = t.text.toLowerCase(Locale.ENGLISH);
                    if ("true".equals(lower)) {
                        return ctx -> Boolean.TRUE;
                    }
                    if ("false".equals(lower)) {
                        return ctx -> Boolean.FALSE;
                    }
                    if ("null".equals(lower)) {
                        return ctx -> null;
                    }
                    if ("and".equals(lower) || "or".equals(lower) || "not".equals(lower)) {
                        throw new ParseException("unexpected '" + t.text + "' at " + t.pos);
                    }
                    String name = t.text;
                    return ctx -> resolve(ctx, name);
                }
                default:
                    throw new ParseException("unexpected '" + t.text + "' at " + t.pos);
            }
        }
    }

    private interface Node {
        Object eval(ExprContext ctx);
    }

    /* ---------------- evaluation ---------------- */

    private static Object resolve(ExprContext ctx, String name) {
        if (ctx.containsParam(name)) {
            return ctx.getParam(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            if (ctx.containsParam(head)) {
                Object value = ctx.getParam(head);
                for (String part : name.substring(dot + 1).split("\\.")) {
                    value = field(value, part);
                }
                return value;
            }
        }
        for (Object value : ctx.values()) {
            if (hasField(value, name)) {
                return field(value, name);
            }
        }
        return null;
    }

    private static boolean hasField(Object holder, String name) {
        if (holder instanceof Map) {
            return ((Map<?, ?>) holder).containsKey(name);
        }
        if (holder instanceof DynamicObject) {
            return ((DynamicObject) holder).containsProperty(name);
        }
        if (holder instanceof RowData) {
            return ((RowData) holder).getValue(name) != null;
        }
        return false;
    }

    private static Object field(Object holder, String name) {
        if (holder instanceof Map) {
            return ((Map<?, ?>) holder).get(name);
        }
        if (holder instanceof DynamicObject) {
            return ((DynamicObject) holder).get(name);
        }
        if (holder instanceof RowData) {
            return ((RowData) holder).getValue(name);
        }
        return null;
    }

    private static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }


    private static boolean isNumeric(Object v) {
        return v instanceof Number || v instanceof Date || (v instanceof String && MRPUtil.toNumber(v) != null);
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)
                && !(isNumeric(a) && isNumeric(b))) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = MRPUtil.toNumber(a);
        BigDecimal y = MRPUtil.toNumber(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            case "/":
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
            default:
                return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    private static Object compareOp(String op, Object a, Object b) {
        if ("=".equals(op) || "==".equals(op)) {
            return valueEquals(a, b);
        }
        if ("!=".equals(op) || "<>".equals(op)) {
            return !valueEquals(a, b);
        }
        if (a == null || b == null) {
            return Boolean.FALSE;
        }
        int c = compare(a, b);
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (isNumeric(a) && isNumeric(b)) {
            return MRPUtil.toNumber(a).compareTo(MRPUtil.toNumber(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }
}
