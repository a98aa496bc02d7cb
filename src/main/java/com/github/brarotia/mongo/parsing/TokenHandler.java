package com.github.brarotia.mongo.parsing;

/**
 * Maps each token's content and the number of open tokens it held to the string returned for it.
 */
public interface TokenHandler {

    String handleToken(final String content, final int openTokenCount);

}
