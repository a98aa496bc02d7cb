/*
 * Registers a PageInterceptor bean, plus a CommandLineRunner that exercises BookDao end to end.
 * The runner clears the collection, inserts four books, finds by example, updates one book by id,
 * counts, pages the results two ways and deletes by id, printing each result. main then ends the
 * JVM with the context's exit code.
 */
package com.github.brarotia.example;

import com.github.brarotia.mongo.interceptor.PageInterceptor;
import com.github.brarotia.mongo.pagehelper.Page;
import com.github.brarotia.mongo.pagehelper.PageHelper;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Runs a few BookDao calls against the MongoDB of application.properties, prints each result and exits.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // SpringApplication.exit closes the context after the runner has returned, and its exit
        // code becomes the process status.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    /**
     * Makes PageHelper.startPage page the next find on the thread.
     */
    @Bean
    public PageInterceptor pageInterceptor() {
        PageInterceptor interceptor = new PageInterceptor();
        // A PageHelper is set as the processor, so the interceptor leaves the page work to it.
        interceptor.setProcessor(new PageHelper());
        return interceptor;
    }

    @Bean
    public CommandLineRunner run(BookDao bookDao) {
        return args -> {
            // An empty Query matches every document, so leftovers from an earlier run are removed
            // first.
            System.out.println("deleted leftovers: " + bookDao.delete(new Query()));
            // The returned Book's id is read later to update and delete this same document.
            Book dune = bookDao.insert(new Book("Dune", 412));
            bookDao.insertAll(List.of(new Book("Emma", 474), new Book("Ulysses", 730), new Book("Walden", 352)));
            System.out.println("all: " + bookDao.findAll());

            System.out.println("find by example: " + bookDao.find(new Book("Emma", null)));
            System.out.println("findOne by example: " + bookDao.findOne(new Book(null, 730)));

            // Only the id and pages are set, so title stays null in the change that
            // updateByIdSelective receives.
            Book change = new Book();
            change.setId(dune.getId());
            change.setPages(896);
            System.out.println("updated: " + bookDao.updateByIdSelective(change));
            System.out.println("after update: " + bookDao.findOne(new Book("Dune", null)));
            System.out.println("count: " + bookDao.count(new Query()));

            // startPage has to come before the find it pages; the Page it returns is filled in by
            // that next findAll on the same thread.
            Page<Book> page = PageHelper.startPage(0, 2);
            bookDao.findAll();
            System.out.println("startPage(0, 2): " + page.getResult()
                    + ", total " + page.getTotal() + ", pages " + page.getPages());
            // PageRequest pages are zero-based, so page 1 of size 2 skips two books and returns up
            // to two more.
            System.out.println("findByPageable(page 1, size 2): " + bookDao.findByPageable(new Query(), PageRequest.of(1, 2)));

            System.out.println("deleted by id: " + bookDao.deleteById(dune.getId()));
            System.out.println("count: " + bookDao.count(new Query()));
        };
    }
}
