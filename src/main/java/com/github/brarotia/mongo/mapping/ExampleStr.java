/*
 * Raw HashMap subclass with no added members, so it behaves like HashMap.
 */
package com.github.brarotia.mongo.mapping;

import java.util.HashMap;

public class ExampleStr extends HashMap {

}
