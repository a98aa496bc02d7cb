/*
 * Runs DAO methods whose statements use the BULK* operation types, and DAOs from sessions opened
 * with ExecutorType.BATCH, against the test database. BulkDao mixes bulk methods with plain INSERT
 * methods and the inherited MongoDao methods, so each test can compare both paths on the same
 * collection. The assertions fix what bulk writes return, how BulkMode changes the outcome of a
 * failing batch, and what BATCH sessions return for writes.
 */
package com.github.brarotia.mongo;

import com.github.brarotia.mongo.annotation.Delete;
import com.github.brarotia.mongo.annotation.Insert;
import com.github.brarotia.mongo.annotation.Update;
import com.github.brarotia.mongo.common.MongoDao;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.impl.DefaultMongoSessionFactory;
import com.mongodb.bulk.BulkWriteResult;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.BulkOperationException;
import org.springframework.data.mongodb.core.BulkOperations.BulkMode;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

import static com.github.brarotia.mongo.command.OperationType.BULKDELETE;
import static com.github.brarotia.mongo.command.OperationType.BULKINSERT;
import static com.github.brarotia.mongo.command.OperationType.BULKUPDATEMULTI;
import static com.github.brarotia.mongo.command.OperationType.BULKUPDATEONE;
import static com.github.brarotia.mongo.command.OperationType.BULKUPSERT;
import static com.github.brarotia.mongo.command.OperationType.INSERT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The BULK* operation types and BATCH sessions.
 */
class BulkTest extends MongoTestSupport {

    /**
     * The entity type User and the id type String come from MongoDao's type arguments.
     */
    interface BulkDao extends MongoDao<User, String> {
        @Insert(operationType = BULKINSERT)
        int bulkAdd(List<User> users);

        @Insert(operationType = BULKINSERT, bulkMode = BulkMode.UNORDERED)
        int bulkAddUnordered(List<User> users);

        @Delete(operationType = BULKDELETE)
        long bulkRemoveByAge(Integer age);

        /**
         * The filter uses the argument's age, and the update sets only the name property named in
         * value.
         */
        @Query("{'age': #{age}}")
        @Update(operationType = BULKUPDATEONE, value = "name")
        boolean bulkRenameFirst(User user);

        @Query("{'age': #{age}}")
        @Update(operationType = BULKUPDATEMULTI, value = "name")
        int bulkRenameAll(User user);

        @Query("{'age': #{age}}")
        @Update(operationType = BULKUPSERT, value = "name")
        BulkWriteResult bulkUpsert(User user);

        /**
         * Returning Object lets the BATCH test receive the raw BulkWriteResult instead of the
         * inserted users.
         */
        @Insert(operationType = INSERT)
        Object add(List<User> users);

        @Insert(operationType = INSERT)
        User addNamed(@Param("name") String name, @Param("age") Integer age);
    }

    /**
     * Fixed ids let two users share "1", so the second insert of that id fails with a duplicate
     * key.
     */
    private static User withId(String id, String name) {
        User user = user(name, 1);
        user.setId(id);
        return user;
    }

    @Test
    void bulkMethodsWriteInOneCallAndPlainMethodsStayPlain() {
        BulkDao dao = newSession(new Configuration(), BulkDao.class).getMongoDao(BulkDao.class);
        // Inserts a and b at age 1 and c at age 2. bulkRenameFirst renames one age-1 user, returns
        // false when no one is 9, bulkRenameAll renames both age-1 users, and the first upsert
        // modifies c rather than inserting.
        assertThat(dao.bulkAdd(List.of(user("a", 1), user("b", 1), user("c", 2)))).isEqualTo(3);
        assertThat(dao.bulkRenameFirst(user("first", 1))).isTrue();
        assertThat(dao.bulkRenameFirst(user("none", 9))).isFalse();
        assertThat(dao.bulkRenameAll(user("one", 1))).isEqualTo(2);
        assertThat(dao.bulkUpsert(user("two", 2)).getModifiedCount()).isEqualTo(1);
        // No user is aged 3, so this upsert inserts one document, which getUpserts reports.
        assertThat(dao.bulkUpsert(user("three", 3)).getUpserts()).hasSize(1);
        // Both age-1 users are removed, leaving two and three; later is then inserted through the
        // plain path and returned as the same instance.
        assertThat(dao.bulkRemoveByAge(1)).isEqualTo(2);
        User later = user("later", 4);
        assertThat(dao.insert(later)).isSameAs(later);
        assertThat(dao.findAll()).extracting(User::getName).containsExactlyInAnyOrder("two", "three", "later");
    }

    @Test
    void bulkModeDecidesWhetherWritesGoOnAfterAnError() {
        BulkDao dao = newSession(new Configuration(), BulkDao.class).getMongoDao(BulkDao.class);
        // All three users are aged 1. Ordered mode stops at the duplicate id, so only a is
        // written; unordered mode goes on after it and writes a and b, so the age-1 count goes
        // from 1 to 2.
        List<User> users = List.of(withId("1", "a"), withId("1", "dup"), withId("2", "b"));
        assertThatThrownBy(() -> dao.bulkAdd(users)).isInstanceOf(BulkOperationException.class);
        assertThat(dao.count(user(null, 1))).isEqualTo(1);
        dao.delete(user(null, 1));
        assertThatThrownBy(() -> dao.bulkAddUnordered(users)).isInstanceOf(BulkOperationException.class);
        assertThat(dao.count(user(null, 1))).isEqualTo(2);
    }

    @Test
    void batchSessionsRunWritesAsBulkOperations() {
        Configuration configuration = new Configuration();
        // The DAO's statements are built before any session is opened from this configuration.
        configuration.buildMongoDaoStatement(BulkDao.class);
        DefaultMongoSessionFactory factory = new DefaultMongoSessionFactory(configuration, mongoTemplate);
        BulkDao batch = factory.getMongoSession(ExecutorType.BATCH).getMongoDao(BulkDao.class);
        assertThat(batch.add(List.of(user("a", 1), user("b", 1)))).isInstanceOfSatisfying(BulkWriteResult.class,
                result -> assertThat(result.getInsertedCount()).isEqualTo(2));
        User a = batch.findOne(user("a", null));
        a.setAge(5);
        // Under BATCH, the update by id still reports a count of 1.
        assertThat(batch.updateByIdSelective(a)).isEqualTo(1);
        assertThat(batch.count(user(null, 5))).isEqualTo(1);

        // The default is changed after the factory exists; the asserts below expect sessions
        // opened later without an executor type to use BATCH.
        configuration.setDefaultExecutorType(ExecutorType.BATCH);
        BulkDao byDefault = factory.getMongoSession().getMongoDao(BulkDao.class);
        assertThat(byDefault.delete(user(null, 1))).isEqualTo(1);
        assertThat(byDefault.save(user("c", 3)).getId()).isNotNull();
        // a was moved to age 5 above, so deleting age 1 removes only b and leaves a and c.
        assertThat(byDefault.findAll()).extracting(User::getName).containsExactly("a", "c");
    }

    @Test
    void batchWritesThatReturnNoCountReturnWhatTheyWrote() {
        Configuration configuration = new Configuration();
        configuration.buildMongoDaoStatement(BulkDao.class);
        BulkDao batch = new DefaultMongoSessionFactory(configuration, mongoTemplate).getMongoSession(ExecutorType.BATCH)
                .getMongoDao(BulkDao.class);
        User a = user("a", 1);
        // BATCH writes that return no count give back what they wrote: the same instance for
        // insert, the listed users for insertAll, and a User built from the named parameters,
        // while bulkAdd still returns its count.
        assertThat(batch.insert(a)).isSameAs(a);
        assertThat(batch.insertAll(List.of(user("b", 2), user("c", 3)))).extracting(User::getName).containsExactly("b", "c");
        assertThat(batch.addNamed("d", 4)).extracting(User::getName, User::getAge).containsExactly("d", 4);
        assertThat(batch.bulkAdd(List.of(user("e", 5)))).isEqualTo(1);
        assertThat(batch.findAll()).extracting(User::getName).containsExactly("a", "b", "c", "d", "e");
    }
}
