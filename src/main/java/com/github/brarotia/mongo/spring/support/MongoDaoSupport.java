package com.github.brarotia.mongo.spring.support;

import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.MongoSessionFactory;
import com.github.brarotia.mongo.spring.MongoSessionTemplate;

import org.springframework.dao.support.DaoSupport;
import org.springframework.util.Assert;

/**
 * Super class for {@link MongoSession} users. Make sure that properly initialized {@link MongoSession} or
 * {@link MongoSessionTemplate} instance
 * are provided.
 */
public abstract class MongoDaoSupport extends DaoSupport {

    private MongoSession mongoSession;

    private boolean externalMongoSession;

    /**
     * Set the {@link MongoSessionFactory} to be used by this DAO. Will automatically create a {@link MongoSessionTemplate}
     * for the given {@link MongoSessionFactory}, unless a template has already been set.
     *
     * @param mongoSessionFactory the factory to create the session template from
     */
    public void setMongoSessionFactory(MongoSessionFactory mongoSessionFactory) {
        // A template set earlier wins, so the two setters may run in either order; repeated
        // factory calls each replace the session with a new template.
        if (!this.externalMongoSession) {
            this.mongoSession = new MongoSessionTemplate(mongoSessionFactory);
        }
    }

    /**
     * Set the {@link MongoSessionTemplate} to be used by this DAO. Will be used as-is, with the specified mongoSessionFactory ignored.
     *
     * @param mongoSessionTemplate the template to use
     */
    public void setMongoSessionTemplate(MongoSessionTemplate mongoSessionTemplate) {
        this.mongoSession = mongoSessionTemplate;
        // Any later factory call is now ignored; passing null still sets this flag and leaves the
        // session null.
        this.externalMongoSession = true;
    }

    @Override
    protected void checkDaoConfig() {
        // DaoSupport runs this from afterPropertiesSet, so a DAO with neither setter called fails
        // at initialization.
        Assert.notNull(this.mongoSession, "Property 'mongoSession' are required");
    }

    /**
     * Users should use this method to get a {@link MongoSession} to call its DB operation methods.
     *
     * @return the mongo session
     */
    protected MongoSession getMongoSession() {
        return mongoSession;
    }

}
