package com.github.brarotia.mongo.provider.base;

/**
 * Provider named by the generic insert DAO methods; the command comes from their parameters.
 */
public class BaseInsertProvider {
}
