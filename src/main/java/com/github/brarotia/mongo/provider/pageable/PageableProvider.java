package com.github.brarotia.mongo.provider.pageable;

/**
 * Provider named by the generic paging DAO methods; the command comes from their parameters.
 */
public class PageableProvider {
}
