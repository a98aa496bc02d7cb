package com.github.brarotia.mongo.parsing;

/**
 * Maps each token's content and its index to the string returned for it.
 */
public interface TokenHandler {

    String handleToken(final String content, final int index);

}
