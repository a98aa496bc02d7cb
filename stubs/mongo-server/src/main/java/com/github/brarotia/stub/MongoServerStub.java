package com.github.brarotia.stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stands in for a MongoDB server: an in-memory mongo-java-server speaking the wire protocol.
 * This library's tests and example use it because MongoDB isn't installed here.
 * Listens on 127.0.0.1 at the port of the system property "mongo.port" (default 27017)
 * and runs until stopped (Ctrl-C). Data is lost when it stops.
 */
public class MongoServerStub {

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(System.getProperty("mongo.port", "27017"));
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in listening on mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
