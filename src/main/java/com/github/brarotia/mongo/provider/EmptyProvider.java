package com.github.brarotia.mongo.provider;

/**
 * Default type of the provider annotations: no provider. Provider types only name where a command
 * comes from; nothing calls their members.
 */
public class EmptyProvider {
}
