/*
 * Holds one book document: the id field maps to the MongoDB _id through the Id annotation, and
 * title and pages are boxed types, so either one can be left null.
 */
package com.github.brarotia.example;

import org.springframework.data.annotation.Id;

/**
 * A book, stored in the "book" collection.
 */
public class Book {
    @Id
    private String id;
    private String title;
    private Integer pages;

    /**
     * The no-argument constructor leaves every field null, which lets the runner build a change
     * that sets only an id and a page count.
     */
    public Book() {
    }

    public Book(String title, Integer pages) {
        this.title = title;
        this.pages = pages;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPages() {
        return pages;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        return "Book{title=" + title + ", pages=" + pages + "}";
    }
}
