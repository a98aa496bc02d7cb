package com.github.brarotia.mongo.parsing;

/**
 * Replaces each token, e.g. #{name}, by what the handler returns for its content. An open token
 * inside a token nests: the token ends at the close token that closes the outer one, and the
 * handler is told how many open tokens the token held.
 */
public class GenericTokenParser {

    private final String openToken;
    private final String closeToken;
    private final TokenHandler handler;

    public GenericTokenParser(String openToken, String closeToken, TokenHandler handler) {
        this.openToken = openToken;
        this.closeToken = closeToken;
        this.handler = handler;
    }

    public String parse(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int offset = 0;
        int start = text.indexOf(openToken);
        while (start > -1) {
            builder.append(text, offset, start);
            int depth = 1;
            int openTokenCount = 1;
            int end = start + openToken.length();
            while (end < text.length() && depth > 0) {
                if (text.startsWith(openToken, end)) {
                    depth++;
                    openTokenCount++;
                    end += openToken.length();
                } else if (text.startsWith(closeToken, end)) {
                    if (--depth > 0) {
                        end += closeToken.length();
                    }
                } else {
                    end++;
                }
            }
            if (depth > 0) {
                // no close token: the rest is kept as it is
                offset = start;
                break;
            }
            builder.append(handler.handleToken(text.substring(start + openToken.length(), end), openTokenCount));
            offset = end + closeToken.length();
            start = text.indexOf(openToken, offset);
        }
        builder.append(text.substring(offset));
        return builder.toString();
    }
}
