/*
 * Evaluates arithmetic given as pre-split string tokens. infixToRPN reorders infix tokens into
 * postfix order with an operator stack, and RPNtoDouble then evaluates that postfix array with a
 * value stack. OPERATORS maps each operator to its precedence and associativity: "+" and "-" get
 * 0, "x" and "÷" get 5, all left-associative. Any token that is not an operator or a bracket is
 * treated as a number.
 */
package com.velvivel.anycoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MathExpressionParser {

    private final static int LEFT_ASSOC = 0;
    private final static int RIGHT_ASSOC = 1;

    /**
     * Each value is {precedence, associativity}.
     */
    private final static Map<String, int[]> OPERATORS;
    static {
        OPERATORS = new HashMap<String, int[]>();
        OPERATORS.put("+", new int[]{0, LEFT_ASSOC});
        OPERATORS.put("-", new int[]{0, LEFT_ASSOC});
        OPERATORS.put("x", new int[]{5, LEFT_ASSOC});
        OPERATORS.put("÷", new int[]{5, LEFT_ASSOC});
    }

    private static boolean isOperator(String token) {
        return OPERATORS.containsKey(token);
    }

    /**
     * Throws for non-operators, so callers check isOperator first.
     */
    private static boolean isAssociative(String token, int type) {
        if (!isOperator(token))
            throw new IllegalArgumentException("Invalid token: " + token);

        if (OPERATORS.get(token)[1] == type)
            return true;
        return false;
    }

    private static final int cmpPrecedence(String token1, String token2)
    {
        if (!isOperator(token1) || !isOperator(token2))
            throw new IllegalArgumentException("Invalid tokens: " + token1 + " " + token2);

        // A positive result means token1 binds tighter. For example, cmpPrecedence("x", "+") is 5
        // - 0 = 5.
        return OPERATORS.get(token1)[0] - OPERATORS.get(token2)[0];
    }

    /**
     * For example, {"2","+","3","x","4"}: "2" goes out, "+" is pushed, "3" goes out. At "x", 5 - 0
     * > 0 stops the loop and "x" is pushed. "4" goes out, and the stack empties as "x", "+",
     * giving {"2","3","4","x","+"}.
     */
    public static String[] infixToRPN(String[] inputTokens)
    {
        ArrayList<String> out = new ArrayList<String>();
        Stack<String> stack = new Stack<String>();

        // For all the input tokens
        for (String token : inputTokens)
        {
            if (isOperator(token))
            {
                // While stack not empty AND stack top element
                // is an operator
                while (!stack.empty() && isOperator(stack.peek()))
                {
                    // A left-associative operator pops stacked operators of equal or higher
                    // precedence, so "8 - 3 - 2" groups as (8 - 3) - 2.
                    if ((isAssociative(token, LEFT_ASSOC) && cmpPrecedence(token, stack.peek()) <= 0) ||
                            (isAssociative(token, RIGHT_ASSOC) && cmpPrecedence(token, stack.peek()) < 0))
                    {
                        out.add(stack.pop());
                        continue;
                    }
                    break;
                }
                // Push the new operator on the stack
                stack.push(token);
            }
            // If the token is a left bracket (
            else if (token.equals("("))
            {
                stack.push(token);
            }
            // If the token is a right bracket )
            else if (token.equals(")"))
            {
                while (!stack.empty() && !stack.peek().equals("("))
                {
                    out.add(stack.pop());
                }
                // Discards the matching "(". A ")" with no "(" empties the stack and then throws
                // EmptyStackException.
                stack.pop();
            }
            else
            {
                out.add(token);
            }
        }
        while (!stack.empty())
            out.add(stack.pop());
        return out.toArray(new String[out.size()]);
    }

    /**
     * For example, {"2","3","4","x","+"} gives 3 * 4 = 12.0, then 2 + 12 = 14.0. A non-numeric
     * operand throws NumberFormatException, and too few operands throw EmptyStackException.
     */
    public static double RPNtoDouble(String[] tokens)
    {
        Stack<String> stack = new Stack<String>();

        // For each token
        for (String token : tokens)
        {
            // If the token is a value push it onto the stack
            if (!isOperator(token))
            {
                stack.push(token);
            }
            else
            {
                // Token is an operator: pop top two entries
                Double d2 = Double.valueOf(stack.pop());
                Double d1 = Double.valueOf(stack.pop());

                Double result = null;
                if (token.compareTo("+") == 0) {
                    result = d1 + d2;
                } else if (token.compareTo("-") == 0) {
                    result = d1 - d2;
                } else if (token.compareTo("x") == 0) {
                    result = d1 * d2;
                } else {
                    // Any operator other than the first three divides, which is "÷" given the
                    // table. Dividing by zero gives Infinity or NaN, not an exception.
                    result = d1 / d2;
                }
                // Intermediate results are stored as strings and parsed again by the next
                // operator.
                stack.push( String.valueOf(result));
            }
        }
        return Double.valueOf(stack.pop());
    }
}
