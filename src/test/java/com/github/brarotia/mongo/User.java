/*
 * Holds one user document for the tests. The @Id field is the document key, and name and age are
 * plain properties read and written through the accessors.
 */
package com.github.brarotia.mongo;

import org.springframework.data.annotation.Id;

public class User {
    @Id
    private String id;
    private String name;
    private Integer age;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    @Override
    public String toString() {
        // Prints the name followed by the age in brackets, for example "Ann(30)". A null age
        // prints as "Ann(null)".
        return name + "(" + age + ")";
    }
}
