package com.github.brarotia.mongo;

import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.impl.DefaultMongoSessionFactory;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The in-process MongoDB stand-in (mongo-java-server on 127.0.0.1, a free port), one for all tests,
 * and a MongoTemplate on a database emptied before each test.
 */
public abstract class MongoTestSupport {

    protected static final MongoServer SERVER = new MongoServer(new MemoryBackend());
    protected static final String URI;
    protected static final MongoClient CLIENT;

    static {
        SERVER.bind("127.0.0.1", 0);
        InetSocketAddress address = SERVER.getLocalAddress();
        URI = "mongodb://127.0.0.1:" + address.getPort() + "/test";
        CLIENT = MongoClients.create(URI);
    }

    protected final MongoTemplate mongoTemplate = new MongoTemplate(CLIENT, "test");

    @BeforeEach
    void dropDatabase() {
        mongoTemplate.getDb().drop();
    }

    /**
     * The plain start: a Configuration with the DAO interfaces registered, and a session.
     */
    protected MongoSession newSession(Configuration configuration, Class<?>... daoInterfaces) {
        for (Class<?> daoInterface : daoInterfaces) {
            configuration.buildMongoDaoStatement(daoInterface);
        }
        return new DefaultMongoSessionFactory(configuration, mongoTemplate).getMongoSession();
    }

    protected static User user(String name, Integer age) {
        User user = new User();
        user.setName(name);
        user.setAge(age);
        return user;
    }
}
