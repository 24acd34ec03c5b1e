/*
 * A parsed condition or value formula, as carried by priority settings (pentryfruncondition) and
 * field mappings. The constructor checks the text once against the grammar below and throws
 * ParseException on bad text.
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
 * An identifier may contain dots (bill.material).
 */
package kd.mmc.mrp.framework.fomula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks a formula's text against the grammar in the constructor and keeps nothing but that text.
 * tokenize turns the text into tokens: numbers, quoted text, names, parentheses and operators.
 * Parser then walks those tokens by recursive descent, with one method per grammar level, and all
 * the methods move the one shared index idx forward. No value or tree is built, so a formula that
 * passes here is only known to be well formed. The words and, or and not arrive as IDENT tokens,
 * and isOp matches them regardless of case.
 */
public class Expr {

    /**
     * Kept as given, without trimming, and returned unchanged by toString.
     */
    private final String formula;

    public Expr(String formula) throws ParseException {
        if (formula == null || formula.trim().isEmpty()) {
            throw new ParseException("empty formula");
        }
        this.formula = formula;
        Parser parser = new Parser(tokenize(formula));
        parser.parseExpr();
        // parseExpr stops at the first token it cannot use, so leftover tokens mean trailing text.
        // For example "a b" parses a, stops at b, and fails with "unexpected 'b' at 2".
        if (!parser.atEnd()) {
            throw new ParseException("unexpected '" + parser.peek().text + "' at " + parser.peek().pos);
        }
    }

    @Override
    public String toString() {
        return formula;
    }

    /* ---------------- tokens ---------------- */

    private enum TokenType { NUMBER, STRING, IDENT, OP, LPAREN, RPAREN }

    /**
     * pos is the index of the token's first character in the formula and is used only in error
     * messages. For a STRING token, text holds the content without its quotes and with escapes
     * already resolved.
     */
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
                    // A backslash makes the next character literal, and a doubled quote gives a
                    // single quote, so 'it''s' reads as it's. A backslash as the last character is
                    // added as plain text, and the text then ends unclosed.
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
                // Dots may join name parts, as in "bill.material", but "bill." and "a..b" are
                // rejected. A leading dot cannot occur here, because a dot followed by a digit
                // starts a number and any other dot is an unexpected character.
                if (text.endsWith(".") || text.contains("..")) {
                    throw new ParseException("bad name '" + text + "' at " + start);
                }
                tokens.add(new Token(TokenType.IDENT, text, start));
            } else if (c == '(') {
                tokens.add(new Token(TokenType.LPAREN, "(", i++));
            } else if (c == ')') {
                tokens.add(new Token(TokenType.RPAREN, ")", i++));
            } else {
                // Two-character operators are tried first so that "<=" is not split into "<" and
                // "=". A single "&" or "|" is in neither set and fails as an unexpected character.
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

        /**
         * An OP token must match exactly, while an IDENT token matches ignoring case. This lets
         * "AND" and "Or" act as operators, and a symbol such as "||" can only match an OP token.
         */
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

        void parseExpr() throws ParseException {
            parseOr();
        }

        private void parseOr() throws ParseException {
            parseAnd();
            while (isOp("or", "||")) {
                idx++;
                parseAnd();
            }
        }

        private void parseAnd() throws ParseException {
            parseNot();
            while (isOp("and", "&&")) {
                idx++;
                parseNot();
            }
        }

        private void parseNot() throws ParseException {
            // The recursion allows repeated negation, so "not not a" and "!!a" are both accepted.
            if (isOp("not", "!")) {
                idx++;
                parseNot();
                return;
            }
            parseCompare();
        }

        private void parseCompare() throws ParseException {
            parseSum();
            // At most one comparison is taken per level. In "a < b < c" the second "< c" is left
            // over, and the constructor rejects it as trailing text; "(a < b) < c" passes.
            if (isOp("=", "==", "!=", "<>", "<", "<=", ">", ">=")) {
                idx++;
                parseSum();
            }
        }

        private void parseSum() throws ParseException {
            parseProduct();
            while (isOp("+", "-")) {
                idx++;
                parseProduct();
            }
        }

        private void parseProduct() throws ParseException {
            parseUnary();
            while (isOp("*", "/", "%")) {
                idx++;
                parseUnary();
            }
        }

        private void parseUnary() throws ParseException {
            // A sign binds tighter than "*", "/" and "%", and signs can repeat: "- -1" and "-+x"
            // both pass.
            if (isOp("-", "+")) {
                idx++;
                parseUnary();
                return;
            }
            parsePrimary();
        }

        private void parsePrimary() throws ParseException {
            if (atEnd()) {
                throw new ParseException("unexpected end of formula");
            }
            // The token is consumed before the switch, so an error raised for it still reports its
            // own pos. The RPAREN case falls to default, which is how a stray ")" is rejected, for
            // example "()".
            Token t = tokens.get(idx++);
            switch (t.type) {
                case NUMBER:
                case STRING:
                    return;
                case LPAREN:
                    parseExpr();
                    // Reached after the inner expression, so "(a" fails here, while "(a b)" also
                    // fails here because b is not ")".
                    if (atEnd() || peek().type != TokenType.RPAREN) {
                        throw new ParseException("missing ')' for '(' at " + t.pos);
                    }
                    idx++;
                    return;
                case IDENT: {
                    String lower = t.text.toLowerCase(Locale.ENGLISH);
                    // The three keywords cannot stand as operands, so "and a" fails here. In "a
                    // and", the missing right side fails at the end-of-formula check instead.
                    // true, false and null need no case of their own, since any other name is
                    // accepted as an operand.
                    if ("and".equals(lower) || "or".equals(lower) || "not".equals(lower)) {
                        throw new ParseException("unexpected '" + t.text + "' at " + t.pos);
                    }
                    return;
                }
                default:
                    throw new ParseException("unexpected '" + t.text + "' at " + t.pos);
            }
        }
    }
}
