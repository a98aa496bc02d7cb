/*
 * The session factory comes from a MongoSessionFactoryBean filled with the MongoOperations, the
 * bound Configuration, the interceptor beans and an optional resource builder adapter. The
 * template then wraps that factory. The two static beans are created before ordinary beans, so the
 * properties get a Configuration and the scanner registers DAO definitions ahead of the beans that
 * use them.
 */
package com.github.brarotia.mongo.autoconfigure;

import com.github.brarotia.mongo.builder.resource.MongoDaoResourceBuilderAdapter;
import com.github.brarotia.mongo.plugin.Interceptor;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.MongoSessionFactory;
import com.github.brarotia.mongo.spring.MongoSessionFactoryBean;
import com.github.brarotia.mongo.spring.MongoSessionTemplate;
import com.github.brarotia.mongo.spring.mongodao.MongoDaoScannerConfigurer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;

/**
 * Builds the MongoSessionFactory, the MongoSessionTemplate and the DAO beans of the packages in
 * "mongodao.mongodaos" from the MongoOperations of Spring Boot's MongoDB auto-configuration and the
 * "mongodao" properties. Each backs off where the application defines its own.
 */
@AutoConfiguration(after = MongoDataAutoConfiguration.class)
@ConditionalOnBean(MongoOperations.class)
@EnableConfigurationProperties(MongoDaoProperties.class)
public class MongoDaoAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public MongoSessionFactory mongoSessionFactory(MongoOperations mongoOperations, MongoDaoProperties properties,
                                                   ObjectProvider<Interceptor> interceptors,
                                                   ObjectProvider<MongoDaoResourceBuilderAdapter> resourceBuilderAdapter) throws Exception {
        MongoSessionFactoryBean factoryBean = new MongoSessionFactoryBean();
        factoryBean.setMongoOperations(mongoOperations);
        factoryBean.setConfiguration(properties.getConfiguration());
        // orderedStream sorts the interceptor beans by Ordered and @Order, so plugins are applied
        // in that order; with no interceptor beans the array is empty.
        factoryBean.setPlugins(interceptors.orderedStream().toArray(Interceptor[]::new));
        factoryBean.setMongodaoLocations(properties.resolveMongodaoLocations());
        // getIfAvailable gives null when no adapter bean exists, so the factory bean must accept a
        // null adapter.
        factoryBean.setMongoDaoResourceBuilderAdapter(resourceBuilderAdapter.getIfAvailable());
        // getObject builds the factory right here, and any exception from that build fails the
        // bean's creation.
        return factoryBean.getObject();
    }

    @Bean
    @ConditionalOnMissingBean
    public MongoSessionTemplate mongoSessionTemplate(MongoSessionFactory mongoSessionFactory, MongoDaoProperties properties) {
        // With no executor type set, the one-argument constructor picks the template's own
        // default.
        if (properties.getExecutorType() != null) {
            return new MongoSessionTemplate(mongoSessionFactory, properties.getExecutorType());
        }
        return new MongoSessionTemplate(mongoSessionFactory);
    }

    /**
     * Static, as it post-processes beans: the properties get a new Configuration when none was
     * bound, before a MongoDaoResourceBuilderAdapter bean is built on it.
     */
    @Bean
    public static BeanPostProcessor mongoDaoPropertiesConfiguration() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Only an unbound configuration is replaced, so a Configuration that was bound
                // from the properties is kept.
                if (bean instanceof MongoDaoProperties properties && properties.getConfiguration() == null) {
                    properties.setConfiguration(new Configuration());
                }
                return bean;
            }
        };
    }

    /**
     * Static, as it post-processes the bean definitions; its DAO beans take the template by type.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "mongodao", name = "mongodaos")
    public static MongoDaoScannerConfigurer mongoDaoScannerConfigurer(Environment environment) {
        MongoDaoScannerConfigurer configurer = new MongoDaoScannerConfigurer();
        // The condition above creates this bean only when mongodao.mongodaos is set and isn't
        // false, so the value passed on here is not null.
        configurer.setBasePackage(environment.getProperty("mongodao.mongodaos"));
        return configurer;
    }
}
