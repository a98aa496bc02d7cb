/*
 * Spring factory bean that builds a single MongoSessionFactory. After its properties are set, it
 * requires a MongoOperations and fills in a default Configuration and resource loader if none were
 * given. It then scans class files under the base-package pattern and hands each qualifying
 * interface to Configuration.buildMongoDaoStatement before creating a DefaultMongoSessionFactory.
 * getObject builds lazily if initialisation has not run, and the built factory is kept in a field,
 * so later calls return the same instance. The scan reads the configuration field, so
 * buildMongoSessionFactory must set that field before scanning.
 */
package com.github.brarotia.mongo.session;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.session.impl.DefaultMongoSessionFactory;
import com.github.brarotia.util.StringUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * MongoDB工厂类生成Factory对象，
 * 
 * 
 */
public class MongoSessionFactoryBean implements FactoryBean<MongoSessionFactory>, InitializingBean,
		ApplicationListener<ApplicationEvent> {

	private final static Logger LOGGER = LoggerFactory.getLogger(MongoSessionFactoryBean.class);

	private ResourceLoader resourceLoader;

	private Configuration configuration;

	private MongoOperations mongoOperations;

	private MongoSessionFactory mongoSessionFactory;
	private String basePackage;

	/**
	 * Annotation name checked against class metadata during the scan; interfaces that carry it are
	 * passed over.
	 */
	private String registerMongoDaoName = RegisterMongoDao.class.getName();

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setMongoOperations(MongoOperations mongoOperations) {
		this.mongoOperations = mongoOperations;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = StringUtil.appendStrs("classpath*:", basePackage.replaceAll("\\.", "/"),
				"/**/*.class");
	}

	public void setMongoSessionFactory(MongoSessionFactory mongoSessionFactory) {
		this.mongoSessionFactory = mongoSessionFactory;
	}

	public MongoSessionFactory getObject() throws Exception {
		// Builds on first use when the container has not called afterPropertiesSet, so a
		// setter-injected instance still returns a factory.
		if (this.mongoSessionFactory == null) {
			afterPropertiesSet();
		}

		return this.mongoSessionFactory;
	}

	public Class<?> getObjectType() {
		// Before the factory is built, only the interface type is known.
		return this.mongoSessionFactory == null ? MongoSessionFactory.class : this.mongoSessionFactory.getClass();
	}

	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.mongoOperations, "Property 'mongoOperations' is required");
		this.mongoSessionFactory = buildMongoSessionFactory();
	}

	public boolean isSingleton() {
		return true;
	}

	protected MongoSessionFactory buildMongoSessionFactory() {
		final Configuration configuration;
		if (this.configuration != null) {
			configuration = this.configuration;
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Property 'configuration' not specified, using default Configuration");
			}
			configuration = new Configuration();
			// Stored back because initMongoDaoStatement registers statements through the field,
			// not through this local variable.
			this.configuration = configuration;
		}

		if (this.resourceLoader == null) {
			// A default resolver lets the scan run when no loader was injected.
			this.resourceLoader = new PathMatchingResourcePatternResolver();
		}
		try {
			initMongoDaoStatement();
		} catch (IOException | ClassNotFoundException e) {
			// A failed scan stops the build rather than hand on a factory missing some DAOs.
			throw new IllegalStateException("Failed to scan dao base packages", e);
		}

		return new DefaultMongoSessionFactory(configuration, mongoOperations);
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * 注册MongoDao
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void initMongoDaoStatement() throws IOException, ClassNotFoundException {
		ResourcePatternResolver resolver = ResourcePatternUtils.getResourcePatternResolver(this.resourceLoader);
		MetadataReaderFactory factory = new CachingMetadataReaderFactory(this.resourceLoader);
		Resource[] resources = resolver.getResources(this.basePackage);
		for (Resource r : resources) {
			MetadataReader reader = factory.getMetadataReader(r);
			String className = reader.getClassMetadata().getClassName();
			// Loads through the thread context class loader; only interfaces without the
			// RegisterMongoDao annotation get a statement built.
			Class<?> mongoDaoClass = ClassUtils.forName(className, Thread.currentThread().getContextClassLoader());
			if (mongoDaoClass != null && mongoDaoClass.isInterface()) {

				if (!reader.getAnnotationMetadata().hasAnnotation(registerMongoDaoName)) {
					configuration.buildMongoDaoStatement(mongoDaoClass);
				}
			}
		}
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		// Every event received is printed to standard output, and nothing else reacts to it.
		System.out.println(event);
	}

}
