/*
 * Binds Spring Boot properties under the "mongodao" prefix and expands the configured location
 * patterns into Spring Resources. Spring Boot calls the setters during binding, and
 * resolveMongodaoLocations then runs each pattern through one shared
 * PathMatchingResourcePatternResolver.
 */
package com.github.brarotia.mongo.autoconfigure;

import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

@ConfigurationProperties(prefix = "mongodao")
public class MongoDaoProperties {

    /**
     * Static, so every instance shares one resolver; it accepts wildcard and classpath*: patterns.
     */
    private static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
    private String[] mongodaoLocations;
    private String mongodaos;
    /**
     * Nested binding fills the fields of Configuration from keys under mongodao.configuration.
     */
    @NestedConfigurationProperty
    private Configuration configuration;

    /**
     * Stays null when no property sets it.
     */
    private ExecutorType executorType;

    public String[] getMongodaoLocations() {
        return this.mongodaoLocations;
    }

    public void setMongodaoLocations(String[] mongodaoLocations) {
        this.mongodaoLocations = mongodaoLocations;
    }

    public String getMongodaos() {
        return this.mongodaos;
    }

    public void setMongodaos(String mongodaos) {
        this.mongodaos = mongodaos;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }


    /**
     * Null locations give an empty array. Matches are concatenated in pattern order without
     * removing duplicates, so two patterns that both match one file return it twice.
     */
    public Resource[] resolveMongodaoLocations() {
        List<Resource> resources = new ArrayList<>();
        if (mongodaoLocations != null) {
            for (String mongodaoLocation : mongodaoLocations) {
                resources.addAll(Arrays.asList(getResources(mongodaoLocation)));
            }
        }
        return resources.toArray(new Resource[resources.size()]);
    }

    // Unreadable locations yield no resources instead of failing.
    private Resource[] getResources(String location) {
        // An IOException for one pattern drops only that pattern's matches; the other patterns are
        // still resolved.
        try {
            return resourceResolver.getResources(location);
        } catch (IOException e) {
            return new Resource[0];
        }
    }

    public ExecutorType getExecutorType() {
        return executorType;
    }

    public void setExecutorType(ExecutorType executorType) {
        this.executorType = executorType;
    }
}
