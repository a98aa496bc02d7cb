package com.github.brarotia.mongo.spring.mongodao;

import com.github.brarotia.mongo.spring.support.MongoDaoSupport;

import org.springframework.beans.factory.FactoryBean;

/**
 * Hands out the proxy of one DAO interface, running through a MongoSessionTemplate; with
 * addToConfig the interface is registered in the Configuration first.
 */
public class MongoDaoFactoryBean<T> extends MongoDaoSupport implements FactoryBean<T> {

    private final Class<T> mongoDaoInterface;
    private boolean addToConfig = true;

    public MongoDaoFactoryBean(Class<T> mongoDaoInterface) {
        this.mongoDaoInterface = mongoDaoInterface;
    }

    @Override
    protected void checkDaoConfig() {
        super.checkDaoConfig();
        if (addToConfig) {
            getMongoSession().getConfiguration().buildMongoDaoStatement(mongoDaoInterface);
        }
    }

    @Override
    public T getObject() {
        return getMongoSession().getMongoDao(mongoDaoInterface);
    }

    @Override
    public Class<T> getObjectType() {
        return mongoDaoInterface;
    }

    public void setAddToConfig(boolean addToConfig) {
        this.addToConfig = addToConfig;
    }
}
