/*
 * Starts Spring Boot contexts with the MongoDB, Spring Data MongoDB and mongodao
 * auto-configurations, points them at the inherited URI and scans the
 * com.github.brarotia.mongo.dao package for DAOs. The tests check that mongodao properties reach
 * the session factory and the template, and that user-declared plugin and resource-adapter beans
 * take part. They also check that the auto-configuration steps back when the application declares
 * its own MongoSessionFactory.
 */
package com.github.brarotia.mongo;

import com.github.brarotia.mongo.autoconfigure.MongoDaoAutoConfiguration;
import com.github.brarotia.mongo.autoconfigure.MongoDaoProperties;
import com.github.brarotia.mongo.builder.resource.MongoDaoResourceBuilderAdapter;
import com.github.brarotia.mongo.command.DynamicCommandSource;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.dao.PersonDao;
import com.github.brarotia.mongo.dao.UserDao;
import com.github.brarotia.mongo.interceptor.PageInterceptor;
import com.github.brarotia.mongo.mapping.DynamicCommand;
import com.github.brarotia.mongo.pagehelper.Page;
import com.github.brarotia.mongo.pagehelper.PageHelper;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSessionFactory;
import com.github.brarotia.mongo.session.impl.DefaultMongoSessionFactory;
import com.github.brarotia.mongo.spring.MongoSessionTemplate;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.data.mongodb.core.MongoOperations;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The auto-configuration in a Spring Boot context, as listed in AutoConfiguration.imports.
 */
class AutoConfigurationTest extends MongoTestSupport {

    /**
     * The runner is immutable, so each test's with* calls derive a new runner, and each run starts
     * a fresh context.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(MongoAutoConfiguration.class, MongoDataAutoConfiguration.class,
                    MongoDaoAutoConfiguration.class))
            .withPropertyValues("spring.data.mongodb.uri=" + URI, "mongodao.mongodaos=com.github.brarotia.mongo.dao");

    @org.springframework.context.annotation.Configuration(proxyBeanMethods = false)
    static class Plugins {
        @Bean
        PageInterceptor pageInterceptor() {
            PageInterceptor pageInterceptor = new PageInterceptor();
            // The first test depends on this interceptor: with it in place, PageHelper.startPage
            // limits the next findAll and fills the page's total.
            pageInterceptor.setProcessor(new PageHelper());
            return pageInterceptor;
        }

        /**
         * Makes each resource a statement, named by the file, that counts the users.
         */
        @Bean
        MongoDaoResourceBuilderAdapter resourceBuilderAdapter(MongoDaoProperties properties) {
            // Overriding parseInternal turns any resource matched by mongodao-locations into a
            // statement, so logback-test.xml serves only as a file that exists on the test
            // classpath.
            return new MongoDaoResourceBuilderAdapter(properties.getConfiguration()) {
                public MongoDaoStatement parseInternal(Resource resource) {
                    // The id is the file name, so template.count("logback-test.xml", null) runs
                    // this statement, and the empty filter {} counts every User.
                    return new MongoDaoStatement.Builder(getConfiguration()).id(resource.getFilename())
                            .operationType(OperationType.COUNT).entityClass(User.class).paramNames(new String[0])
                            .mongoCommand(new DynamicCommandSource(getConfiguration(), new DynamicCommand("{}"))).build();
                }
            };
        }
    }

    @org.springframework.context.annotation.Configuration(proxyBeanMethods = false)
    static class OwnSessionFactory {
        @Bean
        MongoSessionFactory ownSessionFactory(MongoOperations mongoOperations) {
            // Uses a plain Configuration, whose default executor type the last test expects to
            // stay SIMPLE even though the BATCH property is set.
            return new DefaultMongoSessionFactory(new Configuration(), mongoOperations);
        }
    }

    @Test
    void buildsSessionsTemplateAndDaoBeansFromTheProperties() {
        // The configuration property sets the factory's default executor type and
        // mongodao.executor-type sets the template's own, which is why the two asserted values
        // differ.
        runner.withUserConfiguration(Plugins.class)
                .withPropertyValues("mongodao.configuration.default-executor-type=BATCH", "mongodao.executor-type=SIMPLE",
                        "mongodao.mongodao-locations=classpath*:logback-test.xml")
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    assertThat(context.getBean(MongoSessionFactory.class).getConfiguration().getDefaultExecutorType())
                            .isEqualTo(ExecutorType.BATCH);
                    MongoSessionTemplate template = context.getBean(MongoSessionTemplate.class);
                    assertThat(template.getExecutorType()).isEqualTo(ExecutorType.SIMPLE);
                    UserDao dao = context.getBean(UserDao.class);
                    // Three users are inserted, so the page total and the statement count below
                    // are both 3.
                    dao.insertAll(List.of(user("a", 1), user("b", 2), user("c", 3)));
                    assertThat(context.getBean(PersonDao.class).byName("b")).hasSize(1);
                    // Page index 1 with size 2 skips two users and leaves only c, the third
                    // inserted, while getTotal still reports all three.
                    Page<User> page = PageHelper.startPage(1, 2);
                    assertThat(dao.findAll()).extracting(User::getName).containsExactly("c");
                    assertThat(page.getTotal()).isEqualTo(3);
                    assertThat(template.count("logback-test.xml", null)).isEqualTo(3);
                });
    }

    @Test
    void theAdapterWorksWithoutConfigurationProperties() {
        runner.withUserConfiguration(Plugins.class).withPropertyValues("mongodao.mongodao-locations=classpath*:logback-test.xml")
                .run(context -> {
                    // Even without mongodao.configuration.* properties, the adapter gets a
                    // Configuration from MongoDaoProperties it can build statements into.
                    context.getBean(UserDao.class).insert(user("a", 1));
                    assertThat(context.getBean(MongoSessionTemplate.class).count("logback-test.xml", null)).isEqualTo(1);
                });
    }

    @Test
    void backsOffWhereTheApplicationDefinesItsOwn() {
        runner.withUserConfiguration(OwnSessionFactory.class)
                .withPropertyValues("mongodao.configuration.default-executor-type=BATCH")
                .run(context -> {
                    // The auto-configured factory must not be added beside the application's own
                    // one.
                    assertThat(context).hasSingleBean(MongoSessionFactory.class);
                    assertThat(context.getBean(MongoSessionFactory.class).getConfiguration().getDefaultExecutorType())
                            .isEqualTo(ExecutorType.SIMPLE);
                    // DAO beans are still scanned and wired to the application's factory; findAll
                    // finds no users in this test.
                    assertThat(context.getBean(UserDao.class).findAll()).isEmpty();
                });
    }
}
