/*
 * Base class for DAOs that need a MongoSession: it holds an injected MongoSessionFactory, rejects
 * a missing one in checkDaoConfig (which DaoSupport runs during afterPropertiesSet), and obtains
 * each session from that factory.
 */
package com.github.brarotia.mongo.support;

import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.MongoSessionFactory;

import org.springframework.dao.support.DaoSupport;
import org.springframework.util.Assert;

public abstract class MongoDaoSupport extends DaoSupport {

	private MongoSessionFactory mongoSessionFactory;

	public MongoSessionFactory getMongoSessionFactory() {
		return this.mongoSessionFactory;
	}

	public void setMongoSessionFactory(MongoSessionFactory mongoSessionFactory) {
		this.mongoSessionFactory = mongoSessionFactory;
	}

	@Override
	protected void checkDaoConfig() {
		Assert.notNull(this.mongoSessionFactory, "Property 'mongoSessionFactory' are required");
	}

	protected MongoSession getMongoSession() {
		// Asks the factory on every call; nothing is cached in this class.
		return this.mongoSessionFactory.getMongoSession();
	}

}
