/*
 * Scans base packages for interfaces and turns each one into a bean definition of
 * MongoDaoFactoryBean, with the interface's class name as its constructor argument. The setters
 * must be called before registerFilters, because it reads annotationClass and markerInterface
 * once. The repository exclude filter instead reads mongoDaoRepository each time a class is
 * checked during the scan. doScan then changes each registered definition in place and wires the
 * session factory by bean name, else by instance, else by autowiring by type.
 */
package com.github.brarotia.mongo.spring.mongodao;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.core.MongoDaoRepository;
import com.github.brarotia.mongo.session.MongoSessionFactory;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.StringUtils;

/**
 * Finds the DAO interfaces under the base packages and defines a MongoDaoFactoryBean for each.
 * Interfaces carrying @RegisterMongoDao and the generic DAOs of the MongoDaoRepository are left out.
 */
public class ClassPathMongoDaoScanner extends ClassPathBeanDefinitionScanner {

    private boolean addToConfig = true;
    private Class<? extends Annotation> annotationClass;
    private Class<?> markerInterface;
    private MongoSessionFactory mongoSessionFactory;
    private String mongoSessionFactoryBeanName;
    private MongoDaoRepository mongoDaoRepository;

    public ClassPathMongoDaoScanner(BeanDefinitionRegistry registry) {
        // Passing false turns off the default @Component include filters, so only the filters
        // added in registerFilters decide what is found.
        super(registry, false);
    }

    /**
     * Without an annotation class or marker interface every interface is a candidate.
     */
    public void registerFilters() {
        boolean acceptAllInterfaces = true;
        if (annotationClass != null) {
            addIncludeFilter(new AnnotationTypeFilter(annotationClass));
            acceptAllInterfaces = false;
        }
        // When both an annotation and a marker interface are set, both include filters are added,
        // and a type that matches either one is picked up.
        if (markerInterface != null) {
            addIncludeFilter(new AssignableTypeFilter(markerInterface));
            acceptAllInterfaces = false;
        }
        if (acceptAllInterfaces) {
            // Matches every type; isCandidateComponent still keeps only independent interfaces.
            addIncludeFilter((metadataReader, metadataReaderFactory) -> true);
        }
        // The two false flags match only an annotation declared directly on the type, not
        // meta-annotations or annotations on its interfaces. Exclude filters win over include
        // filters.
        addExcludeFilter(new AnnotationTypeFilter(RegisterMongoDao.class, false, false));
        // With no repository set, nothing is excluded here.
        addExcludeFilter((metadataReader, metadataReaderFactory) -> mongoDaoRepository != null
                && mongoDaoRepository.isRegisteredMongoDao(metadataReader.getClassMetadata().getClassName()));
    }

    @Override
    protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
        // super.doScan has already registered these definitions, and the loop changes the same
        // definition objects, so they need no second registration.
        Set<BeanDefinitionHolder> holders = super.doScan(basePackages);
        for (BeanDefinitionHolder holder : holders) {
            // The cast holds because scanned definitions are ScannedGenericBeanDefinition, a
            // subclass of GenericBeanDefinition.
            GenericBeanDefinition definition = (GenericBeanDefinition) holder.getBeanDefinition();
            // This must be read before setBeanClass below, which would replace the interface name
            // with the factory bean class.
            String daoInterface = definition.getBeanClassName();
            // The name is passed as a String; Spring converts it to a Class when it calls the
            // MongoDaoFactoryBean(Class) constructor.
            definition.getConstructorArgumentValues().addGenericArgumentValue(daoInterface);
            definition.setBeanClass(MongoDaoFactoryBean.class);
            definition.getPropertyValues().add("addToConfig", addToConfig);
            // A bean name wins over a factory instance. The RuntimeBeanReference is resolved only
            // when the bean is created, so the factory bean need not exist yet during scanning.
            if (StringUtils.hasText(mongoSessionFactoryBeanName)) {
                definition.getPropertyValues().add("mongoSessionFactory", new RuntimeBeanReference(mongoSessionFactoryBeanName));
            } else if (mongoSessionFactory != null) {
                definition.getPropertyValues().add("mongoSessionFactory", mongoSessionFactory);
            } else {
                // the context's MongoSessionTemplate or MongoSessionFactory
                definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
            }
        }
        return holders;
    }

    @Override
    protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        // isIndependent rejects non-static inner types, so only top-level or static nested
        // interfaces qualify, and classes never do.
        return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
    }

    public void setAddToConfig(boolean addToConfig) {
        this.addToConfig = addToConfig;
    }

    public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
        this.annotationClass = annotationClass;
    }

    public void setMarkerInterface(Class<?> markerInterface) {
        this.markerInterface = markerInterface;
    }

    public void setMongoSessionFactory(MongoSessionFactory mongoSessionFactory) {
        this.mongoSessionFactory = mongoSessionFactory;
    }

    public void setMongoSessionFactoryBeanName(String mongoSessionFactoryBeanName) {
        this.mongoSessionFactoryBeanName = mongoSessionFactoryBeanName;
    }

    public void setMongoDaoRepository(MongoDaoRepository mongoDaoRepository) {
        this.mongoDaoRepository = mongoDaoRepository;
    }
}
