/*
 * Tests the Spring integration in plain contexts and direct bean calls. It covers factory beans
 * that apply plugins and parse statement resources, a factory bean that registers a whole package
 * of DAOs, and MongoSessionTemplate keeping one session per Spring transaction and turning driver
 * errors into Spring DataAccessExceptions. It also covers both DaoSupport base classes and
 * MongoDaoScannerConfigurer filtering by marker interface or annotation. Every factory and context
 * is built on the shared mongoTemplate, so data written through one is visible to the others
 * within a test.
 */
package com.github.brarotia.mongo;

import com.github.brarotia.mongo.builder.resource.MongoDaoResourceBuilderAdapter;
import com.github.brarotia.mongo.command.DynamicCommandSource;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.common.MongoDao;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.dao.PersonDao;
import com.github.brarotia.mongo.dao.TaggedDao;
import com.github.brarotia.mongo.dao.TaggedUserDao;
import com.github.brarotia.mongo.dao.UserDao;
import com.github.brarotia.mongo.exception.RegistryException;
import com.github.brarotia.mongo.interceptor.PageInterceptor;
import com.github.brarotia.mongo.mapping.DynamicCommand;
import com.github.brarotia.mongo.pagehelper.Page;
import com.github.brarotia.mongo.pagehelper.PageHelper;
import com.github.brarotia.mongo.plugin.Interceptor;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.MongoSessionFactory;
import com.github.brarotia.mongo.spring.MongoSessionFactoryBean;
import com.github.brarotia.mongo.spring.MongoSessionHolder;
import com.github.brarotia.mongo.spring.MongoSessionTemplate;
import com.github.brarotia.mongo.spring.MongoSessionUtils;
import com.github.brarotia.mongo.spring.mongodao.MongoDaoScannerConfigurer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The Spring wiring: session factory beans, MongoSessionTemplate with transactions, DAO support and
 * scanning, in plain Spring contexts.
 */
class SpringTest extends MongoTestSupport {

    /**
     * Every bean count and name the scanner tests expect comes from the interfaces in this
     * package.
     */
    private static final String DAO_PACKAGE = "com.github.brarotia.mongo.dao";

    /**
     * A transaction manager that synchronizes and holds no resource of its own.
     */
    static class SynchronizingTransactionManager extends AbstractPlatformTransactionManager {
        /**
         * AbstractPlatformTransactionManager needs a non-null transaction object. With no resource
         * to manage, begin, commit and rollback do nothing, and only the default transaction
         * synchronization runs, which is what the session template binds its holder to.
         */
        protected Object doGetTransaction() {
            return new Object();
        }

        protected void doBegin(Object transaction, TransactionDefinition definition) {
        }

        protected void doCommit(DefaultTransactionStatus status) {
        }

        protected void doRollback(DefaultTransactionStatus status) {
        }
    }

    /**
     * Calling getObject directly builds the factory without a container. No Configuration is set,
     * so the bean supplies its own, which each caller fetches to register DAOs.
     */
    private MongoSessionFactory factory(Interceptor... plugins) throws Exception {
        MongoSessionFactoryBean factoryBean = new MongoSessionFactoryBean();
        factoryBean.setMongoOperations(mongoTemplate);
        factoryBean.setPlugins(plugins);
        return factoryBean.getObject();
    }

    /**
     * The scanner's base package string names two packages separated by "; ". The settings
     * callback runs last, so it can override any default, and refresh is what makes the scanner
     * define the DAO beans.
     */
    private AnnotationConfigApplicationContext context(Consumer<MongoDaoScannerConfigurer> settings) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(MongoTemplate.class, () -> mongoTemplate);
        context.registerBean("mongoSessionFactory", MongoSessionFactoryBean.class,
                bean -> bean.getPropertyValues().add("mongoOperations", mongoTemplate));
        context.registerBean(MongoDaoScannerConfigurer.class, () -> {
            MongoDaoScannerConfigurer configurer = new MongoDaoScannerConfigurer();
            configurer.setBasePackage("com.github.brarotia.mongo.nothing; " + DAO_PACKAGE);
            settings.accept(configurer);
            return configurer;
        });
        context.refresh();
        return context;
    }

    @Test
    void factoryBeanSessionsRunThroughPluginsAndParsedLocations() throws Exception {
        PageInterceptor pageInterceptor = new PageInterceptor();
        pageInterceptor.setProcessor(new PageHelper());
        Configuration configuration = new Configuration();
        MongoSessionFactoryBean factoryBean = new MongoSessionFactoryBean();
        factoryBean.setMongoOperations(mongoTemplate);
        factoryBean.setConfiguration(configuration);
        factoryBean.setPlugins(new Interceptor[]{pageInterceptor});
        // The resource body is a find filter with an #{age} placeholder, bound by the parameter
        // name that the adapter declares.
        factoryBean.setMongodaoLocations(new Resource[]{new ByteArrayResource(
                "{'age': {'$gte': #{age}}}".getBytes(StandardCharsets.UTF_8))});
        // Overriding parseInternal turns that resource into a FIND statement with the id
        // resource.fromAge, so the session can look the statement up by id.
        factoryBean.setMongoDaoResourceBuilderAdapter(new MongoDaoResourceBuilderAdapter(configuration) {
            public MongoDaoStatement parseInternal(Resource resource) {
                try {
                    String command = resource.getContentAsString(StandardCharsets.UTF_8);
                    return new MongoDaoStatement.Builder(getConfiguration()).id("resource.fromAge")
                            .operationType(OperationType.FIND).entityClass(User.class).paramNames(new String[]{"age"})
                            .mongoCommand(new DynamicCommandSource(getConfiguration(), new DynamicCommand(command))).build();
                } catch (java.io.IOException e) {
                    // Resource.getContentAsString declares IOException, which parseInternal cannot
                    // throw, so it is wrapped unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        // UserDao is registered only after the factory exists, which works because the factory
        // keeps this Configuration.
        MongoSession session = factoryBean.getObject().getMongoSession();
        configuration.buildMongoDaoStatement(UserDao.class);
        session.getMongoDao(UserDao.class).insertAll(List.of(user("a", 1), user("b", 2), user("c", 3)));
        // For age >= 2, b and c match. Page 0 of size 1 returns b, and the total of 2 shows that
        // the plugin set on the factory bean also pages resource statements.
        Page<User> page = PageHelper.startPage(0, 1);
        assertThat(session.<User>find("resource.fromAge", 2)).extracting(User::getName).containsExactly("b");
        assertThat(page.getTotal()).isEqualTo(2);
    }

    @Test
    void sessionFactoryBeanRegistersTheDaosOfItsBasePackage() throws Exception {
        // This is the session package's factory bean, not the spring package's, and it registers
        // DAOs by scanning a package.
        com.github.brarotia.mongo.session.MongoSessionFactoryBean factoryBean = new com.github.brarotia.mongo.session.MongoSessionFactoryBean();
        factoryBean.setMongoOperations(mongoTemplate);
        factoryBean.setBasePackage(DAO_PACKAGE);
        MongoSession session = factoryBean.getObject().getMongoSession();
        session.getMongoDao(UserDao.class).insert(user("a", 1));
        assertThat(session.getMongoDao(PersonDao.class).byName("a")).hasSize(1);
        // The generic base interface is not registered even though its subtypes are.
        assertThatThrownBy(() -> session.getMongoDao(MongoDao.class)).isInstanceOf(RegistryException.class);
    }

    /**
     * Outside a transaction, every getMongoSession call opens a new session. Inside one, the first
     * DAO call binds a holder under the factory key, and later calls reuse its session. A BATCH
     * template in the same transaction fails because it does not match the SIMPLE session already
     * bound. After the transaction ends, the holder is unbound, and both inserts are there.
     */
    @Test
    void templateSharesOneSessionPerTransactionAndTranslatesErrors() throws Exception {
        MongoSessionFactory factory = factory();
        factory.getConfiguration().buildMongoDaoStatement(UserDao.class);
        MongoSessionTemplate template = new MongoSessionTemplate(factory);
        UserDao dao = template.getMongoDao(UserDao.class);
        User bob = dao.insert(user("bob", 30));
        // Inserting bob again reuses his id, and the driver's duplicate-key error surfaces as
        // Spring's DuplicateKeyException.
        assertThatThrownBy(() -> dao.insert(bob)).isInstanceOf(DuplicateKeyException.class);
        assertThat(MongoSessionUtils.getMongoSession(factory)).isNotSameAs(MongoSessionUtils.getMongoSession(factory));

        new TransactionTemplate(new SynchronizingTransactionManager()).executeWithoutResult(status -> {
            assertThat(dao.findAll()).hasSize(1);
            MongoSessionHolder holder = (MongoSessionHolder) TransactionSynchronizationManager.getResource(factory);
            dao.insert(user("ann", 20));
            assertThat(TransactionSynchronizationManager.getResource(factory)).isSameAs(holder);
            assertThat(MongoSessionUtils.getMongoSession(factory)).isSameAs(holder.getMongoSession());
            MongoSessionTemplate batch = new MongoSessionTemplate(factory, ExecutorType.BATCH);
            assertThatThrownBy(() -> batch.getMongoDao(UserDao.class).findAll())
                    .isInstanceOf(TransientDataAccessResourceException.class);
        });
        assertThat(TransactionSynchronizationManager.getResource(factory)).isNull();
        assertThat(dao.findAll()).hasSize(2);
    }

    /**
     * Extends the support class from the support package, which takes a session factory.
     */
    static class FactoryUserDao extends com.github.brarotia.mongo.support.MongoDaoSupport {
        List<User> all() {
            return getMongoSession().getMongoDao(UserDao.class).findAll();
        }
    }

    /**
     * Extends the support class from the spring.support package, which is also configured here
     * with a session factory.
     */
    static class TemplateUserDao extends com.github.brarotia.mongo.spring.support.MongoDaoSupport {
        User add(User user) {
            return getMongoSession().getMongoDao(UserDao.class).insert(user);
        }
    }

    @Test
    void daoSupportClassesGiveAWorkingSession() throws Exception {
        MongoSessionFactory factory = factory();
        factory.getConfiguration().buildMongoDaoStatement(UserDao.class);
        TemplateUserDao templateDao = new TemplateUserDao();
        templateDao.setMongoSessionFactory(factory);
        // There is no container here, so afterPropertiesSet is called by hand after the factory is
        // set and before getMongoSession is used.
        templateDao.afterPropertiesSet();
        templateDao.add(user("a", 1));
        FactoryUserDao factoryDao = new FactoryUserDao();
        factoryDao.setMongoSessionFactory(factory);
        factoryDao.afterPropertiesSet();
        // The row written through one support class is read back through the other, so both reach
        // the same database.
        assertThat(factoryDao.all()).extracting(User::getName).containsExactly("a");
    }

    @Test
    void scannerDefinesADaoBeanPerInterface() {
        try (AnnotationConfigApplicationContext context = context(configurer -> { })) {
            UserDao dao = context.getBean(UserDao.class);
            dao.insert(user("a", 1));
            assertThat(context.getBean(PersonDao.class).byName("a")).hasSize(1);
            assertThat(context.getBeanNamesForType(MongoDao.class)).hasSize(3);
            assertThat(context.getBeanNamesForType(TaggedDao.class)).containsExactlyInAnyOrder("taggedDao", "taggedUserDao");
        }
        try (AnnotationConfigApplicationContext context = context(configurer -> {
            configurer.setMarkerInterface(TaggedDao.class);
            configurer.setMongoSessionFactoryBeanName("mongoSessionFactory");
        })) {
            assertThat(context.getBeanNamesForType(MongoDao.class)).containsExactly("taggedUserDao");
            assertThat(context.getBean(TaggedUserDao.class).findAll()).hasSize(1);
        }
        try (AnnotationConfigApplicationContext context = context(configurer -> configurer.setAnnotationClass(Repository.class))) {
            assertThat(context.getBeanNamesForType(MongoDao.class)).containsExactly("taggedUserDao");
        }
    }
}
