/*
 * Spring registry post-processor that scans one or more base packages for DAO interfaces and
 * registers bean definitions for them. Its properties are gathered through setters and checked in
 * afterPropertiesSet. They are then copied into a ClassPathMongoDaoScanner during
 * postProcessBeanDefinitionRegistry, which runs before ordinary beans are created. A
 * MongoDaoRepository instance is shared with the scanner and also receives the properties and any
 * Marker-type marker interface set on this bean.
 */
package com.github.brarotia.mongo.spring.mongodao;

import com.github.brarotia.mongo.common.Marker;
import com.github.brarotia.mongo.core.MongoDaoRepository;
import com.github.brarotia.mongo.session.MongoSessionFactory;

import java.lang.annotation.Annotation;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * MongoDao 扫描器，用于扫描基础包中的MongoDao及注册
 */
public class MongoDaoScannerConfigurer
		implements BeanDefinitionRegistryPostProcessor, InitializingBean, ApplicationContextAware, BeanNameAware {

	private boolean addToConfig = true;
	private MongoSessionFactory mongoSessionFactory;
	/**
	 * Bean name of the session factory, passed to the scanner alongside any direct instance held
	 * in mongoSessionFactory.
	 */
	private String mongoSessionFactoryBeanName;
	private String basePackage;
	private Class<? extends Annotation> annotationClass;
	private Class<?> markerInterface;
	private String beanName;

	private BeanNameGenerator nameGenerator;

	private ApplicationContext applicationContext;

	/**
	 * Created eagerly so setProperties and setMarkerInterface can write to it before any scan;
	 * replacing it through setMongoDaoRepository drops whatever was written to the old instance.
	 */
	private MongoDaoRepository mongoDaoRepository = new MongoDaoRepository();

	public MongoDaoRepository getMongoDaoRepository() {
		return mongoDaoRepository;
	}

	public void setMongoDaoRepository(MongoDaoRepository mongoDaoRepository) {
		this.mongoDaoRepository = mongoDaoRepository;
	}

	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}

	public void setBeanName(String name) {
		this.beanName = name;
	}

	public void afterPropertiesSet() throws Exception {
		// Fails with IllegalArgumentException when no base package was configured, before any scan
		// can run.
		Assert.notNull(this.basePackage, "Property 'basePackage' is required");
	}

	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
		ClassPathMongoDaoScanner scanner = new ClassPathMongoDaoScanner(registry);
		scanner.setAnnotationClass(this.annotationClass);
		scanner.setMarkerInterface(this.markerInterface);
		scanner.setAddToConfig(this.addToConfig);
		scanner.setMongoSessionFactory(this.mongoSessionFactory);
		scanner.setMongoSessionFactoryBeanName(this.mongoSessionFactoryBeanName);
		// The application context serves as the scanner's resource loader.
		scanner.setResourceLoader(this.applicationContext);
		scanner.setBeanNameGenerator(this.nameGenerator);
		// Filters are registered after the annotation class and marker interface have been copied
		// over, and before the scan starts.
		scanner.registerFilters();
		scanner.setMongoDaoRepository(mongoDaoRepository);
		// The base package string is split on commas, semicolons, spaces, tabs and newlines, with
		// tokens trimmed and empty ones dropped, e.g. "a.dao; b.dao" scans a.dao and b.dao.
		scanner.scan(StringUtils.tokenizeToStringArray(this.basePackage, ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));
	}

	/**
	 * All the work happens at the registry stage; the bean factory is left unchanged here.
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// left intentionally blank
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public String getBasePackage() {
		return basePackage;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public Class<? extends Annotation> getAnnotationClass() {
		return annotationClass;
	}

	public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public Class<?> getMarkerInterface() {
		return markerInterface;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setAddToConfig(boolean addToConfig) {
		this.addToConfig = addToConfig;
	}

	public BeanNameGenerator getNameGenerator() {
		return nameGenerator;
	}

	public void setNameGenerator(BeanNameGenerator nameGenerator) {
		this.nameGenerator = nameGenerator;
	}

	public MongoSessionFactory getMongoSessionFactory() {
		return mongoSessionFactory;
	}

	public void setMongoSessionFactory(MongoSessionFactory mongoSessionFactory) {
		this.mongoSessionFactory = mongoSessionFactory;
	}

	public String getMongoSessionFactoryBeanName() {
		return mongoSessionFactoryBeanName;
	}

	public void setMongoSessionFactoryBeanName(String mongoSessionFactoryBeanName) {
		this.mongoSessionFactoryBeanName = mongoSessionFactoryBeanName;
	}

	public void setProperties(Properties properties) {
		// Forwards to the current repository, so call it after any setMongoDaoRepository.
		this.mongoDaoRepository.setProperties(properties);
	}

	public void setMarkerInterface(Class<?> markerInterface) {
		this.markerInterface = markerInterface;
		// Only Marker subtypes are registered with the repository; a null argument throws
		// NullPointerException from isAssignableFrom.
		if (Marker.class.isAssignableFrom(markerInterface)) this.mongoDaoRepository.registerMongoDao(markerInterface);
	}

}
