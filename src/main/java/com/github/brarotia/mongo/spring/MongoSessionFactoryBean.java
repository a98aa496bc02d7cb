/*
 * Builds the single MongoSessionFactory that Spring exposes as a bean. Spring fills the setters
 * first; then afterPropertiesSet checks that mongoOperations is present and calls
 * buildMongoSessionFactory. That method picks a Configuration, adds the plugins to it, hands each
 * dao location to the resource adapter, and wraps the configuration and mongoOperations in a
 * DefaultMongoSessionFactory. The result is stored in a field, and getObject returns it, building
 * it first if the field is still empty.
 */
package com.github.brarotia.mongo.spring;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.builder.resource.MongoDaoResourceBuilderAdapter;
import com.github.brarotia.mongo.plugin.Interceptor;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.MongoSessionFactory;
import com.github.brarotia.mongo.session.impl.DefaultMongoSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class MongoSessionFactoryBean implements FactoryBean<MongoSessionFactory>, InitializingBean, ApplicationListener<ApplicationEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoSessionFactoryBean.class);

    private ResourceLoader resourceLoader;

    private Configuration configuration;
    private MongoOperations mongoOperations;
    private Interceptor[] plugins;
    private MongoSessionFactory mongoSessionFactory;
    private Resource[] mongodaoLocations;

    private String registerMongoDaoName = RegisterMongoDao.class.getName();

    private MongoDaoResourceBuilderAdapter mongoDaoResourceBuilderAdapter;

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setMongoOperations(MongoOperations mongoOperations) {
        this.mongoOperations = mongoOperations;
    }

    public void setPlugins(Interceptor[] plugins) {
        this.plugins = plugins;
    }

    public void setMongodaoLocations(Resource[] mongodaoLocations) {
        this.mongodaoLocations = mongodaoLocations;
    }

    public MongoDaoResourceBuilderAdapter getMongoDaoResourceBuilderAdapter() {
        return mongoDaoResourceBuilderAdapter;
    }

    public void setMongoDaoResourceBuilderAdapter(MongoDaoResourceBuilderAdapter mongoDaoResourceBuilderAdapter) {
        this.mongoDaoResourceBuilderAdapter = mongoDaoResourceBuilderAdapter;
    }

    /**
     * A factory set here is returned by getObject only until afterPropertiesSet runs, because that
     * method always builds a new factory and overwrites this field.
     */
    public void setMongoSessionFactory(MongoSessionFactory mongoSessionFactory) {
        this.mongoSessionFactory = mongoSessionFactory;
    }

    @Override
    public MongoSessionFactory getObject() throws Exception {
        // Builds on demand when getObject is called before afterPropertiesSet has stored a
        // factory.
        if (mongoSessionFactory == null) {
            afterPropertiesSet();
        }
        return mongoSessionFactory;
    }

    @Override
    public Class<?> getObjectType() {
        // Before the build, this reports the MongoSessionFactory interface so Spring can still
        // match the bean by type; afterwards it reports the concrete class.
        return mongoSessionFactory == null ? MongoSessionFactory.class : mongoSessionFactory.getClass();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Assert.notNull throws IllegalArgumentException here, before any configuration is
        // touched, because the factory built below cannot work without mongoOperations.
        Assert.notNull(mongoOperations, "Property 'mongoOperations' is required");
        this.mongoSessionFactory = buildMongoSessionFactory();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
    }

    protected MongoSessionFactory buildMongoSessionFactory() {

        Configuration configuration;

        // The injected Configuration is changed in place, so each build calls addInterceptor on
        // the same instance again.
        if (this.configuration != null) {
            configuration = this.configuration;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Property 'configuration' not specified, using default Configuration");
            }
            configuration = new Configuration();
        }

        // isEmpty treats both a null array and a zero-length array as "no plugins". Otherwise,
        // interceptors are added in array order.
        if (!ObjectUtils.isEmpty(this.plugins)) {
            for (Interceptor plugin : this.plugins) {
                configuration.addInterceptor(plugin);
                LOGGER.debug("Registered plugin: {}", plugin);
            }
        }
        // A default pattern resolver is created only when none was injected, so an injected loader
        // is never replaced.
        if (this.resourceLoader == null) {
            this.resourceLoader = new PathMatchingResourcePatternResolver();
        }
        // Any failure while parsing dao locations stops the build, so no session factory with
        // missing dao statements is returned.
        try {
            initMongoDaoStatement();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse dao locations", e);
        }
        // Reached only after every dao location was parsed without an exception.
        return new DefaultMongoSessionFactory(configuration, mongoOperations);
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * Passes each location to the adapter in array order. A null locations array does nothing.
     * When no adapter is set, every location is skipped without an error.
     */
    protected void initMongoDaoStatement() {
        new CachingMetadataReaderFactory(this.resourceLoader);
        if (mongodaoLocations != null) {
            for (Resource r : mongodaoLocations) {
                if (mongoDaoResourceBuilderAdapter != null) {
                    mongoDaoResourceBuilderAdapter.parse(r);
                }
            }
        }

    }
}
