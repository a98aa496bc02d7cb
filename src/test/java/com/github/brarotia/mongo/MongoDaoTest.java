/*
 * Runs each generic DAO operation and its select variant against four users inserted in a fixed
 * order: bob 30, ann 20, joe 40, amy 20. Filters come in three forms, and the tests expect them to
 * agree: an entity whose non-null fields become criteria, a Spring Data Query, and an ExampleStr
 * or Bson map. The base class drops the database before setUp runs, so every count and order below
 * starts from these four documents.
 */
package com.github.brarotia.mongo;

import com.github.brarotia.mongo.common.MongoDao;
import com.github.brarotia.mongo.dao.UserDao;
import com.github.brarotia.mongo.entity.Bson;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.exception.InvalidParamException;
import com.github.brarotia.mongo.exception.RegistryException;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.MongoSession;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Every method of MongoDao and of the select DAOs, through the plain start.
 */
class MongoDaoTest extends MongoTestSupport {

    /**
     * Kept so the last test can reach the session's Configuration and register another DAO on it
     * after the session exists.
     */
    private MongoSession session;
    private UserDao dao;
    private User bob;

    @BeforeEach
    void setUp() {
        session = newSession(new Configuration(), UserDao.class);
        dao = session.getMongoDao(UserDao.class);
        // Keeps the returned instance, which carries the generated id that the save, update and
        // delete tests need.
        bob = dao.insert(user("bob", 30));
        // The insertion order matters, because unsorted results are expected in this order, for
        // example bob, ann, joe, amy from findAll.
        dao.insertAll(List.of(user("ann", 20), user("joe", 40), user("amy", 20)));
    }

    /**
     * Builds a one-entry ExampleStr, the map form of a filter, so each test can compare it with
     * the entity and Query forms.
     */
    private static ExampleStr example(String key, Object value) {
        ExampleStr example = new ExampleStr();
        example.put(key, value);
        return example;
    }

    private static Query ageQuery(int age) {
        return new Query(Criteria.where("age").is(age));
    }

    /**
     * There are six documents at the end: four from setUp, plus kim and liz. So saving bob, who
     * already has an id, must update him rather than add a copy, and user("bob", null) finds him
     * by name alone because his null age is not a criterion.
     */
    @Test
    void insertsAndSaves() {
        assertThat(bob.getId()).isNotNull();
        assertThat(dao.insertAll(List.of(user("kim", 50)))).extracting(User::getId).doesNotContainNull();
        bob.setAge(31);
        assertThat(dao.save(bob)).isSameAs(bob);
        User liz = dao.save(user("liz", 60));
        assertThat(liz.getId()).isNotNull();
        assertThat(dao.findAll()).hasSize(6);
        assertThat(dao.findOne(user("bob", null)).getAge()).isEqualTo(31);
    }

    /**
     * user(null, 20) filters on age only and matches ann and amy. A findOne with no match returns
     * null instead of throwing, and an empty Query counts all four documents.
     */
    @Test
    void findsCountsAndExistsByEntityQueryAndExample() {
        assertThat(dao.findAll()).extracting(User::getName).containsExactly("bob", "ann", "joe", "amy");
        assertThat(dao.find(user(null, 20))).extracting(User::getName).containsExactly("ann", "amy");
        assertThat(dao.find(ageQuery(40))).extracting(User::getName).containsExactly("joe");
        assertThat(dao.find(example("name", "amy"))).extracting(User::getAge).containsExactly(20);
        assertThat(dao.findOne(user("joe", null)).getId()).isNotNull();
        assertThat(dao.findOne(ageQuery(30)).getName()).isEqualTo("bob");
        assertThat(dao.findOne(example("age", 99))).isNull();
        assertThat(dao.count(user(null, 20))).isEqualTo(2);
        assertThat(dao.count(new Query())).isEqualTo(4);
        assertThat(dao.count(example("name", "bob"))).isEqualTo(1);
        assertThat(dao.exists(user("ann", 20))).isTrue();
        assertThat(dao.exists(ageQuery(99))).isFalse();
        assertThat(dao.exists(example("name", "zed"))).isFalse();
    }

    /**
     * The selective update writes only non-null fields, so bob's age 30 survives the rename. The
     * full update then writes the null age too. Both report one modified document, and the count
     * of four shows that neither update inserts.
     */
    @Test
    void updatesByIdWithAndWithoutNulls() {
        User change = new User();
        change.setId(bob.getId());
        change.setName("rob");
        assertThat(dao.updateByIdSelective(change)).isEqualTo(1);
        assertThat(dao.findOne(user("rob", null)).getAge()).isEqualTo(30);
        assertThat(dao.updateById(change)).isEqualTo(1);
        assertThat(dao.findOne(user("rob", null)).getAge()).isNull();
        assertThat(dao.count(new Query())).isEqualTo(4);
    }

    /**
     * The deletes trace down to an empty collection: age 20 removes ann and amy (2), age 40
     * removes joe (1), "nobody" removes 0, and bob's id removes 1. Then three new users go in,
     * deleteByIds removes a and c, and the example removes b.
     */
    @Test
    void deletesReturnTheRemovedCount() {
        assertThat(dao.delete(user(null, 20))).isEqualTo(2);
        assertThat(dao.delete(ageQuery(40))).isEqualTo(1);
        assertThat(dao.delete(example("name", "nobody"))).isZero();
        assertThat(dao.deleteById(bob.getId())).isEqualTo(1);
        assertThat(dao.findAll()).isEmpty();
        // The cast gives typed access to the ids that insertAll assigned.
        List<User> users = (List<User>) dao.insertAll(List.of(user("a", 1), user("b", 2), user("c", 3)));
        assertThat(dao.deleteByIds(users.get(0).getId(), users.get(2).getId())).isEqualTo(2);
        assertThat(dao.delete(example("name", "b"))).isEqualTo(1);
    }

    /**
     * Sorted by name, the users are amy, ann, bob, joe. With size 2, page 0 is amy and ann, and
     * page 1 is bob and joe. Among the age-20 users sorted by name, page 1 of size 1 is ann, and a
     * descending sort turns amy, ann into ann, amy.
     */
    @Test
    void findsByPageableInItsSort() {
        Pageable byName = PageRequest.of(0, 2, Sort.by("name"));
        assertThat(dao.findByPageable(new Query(), byName)).extracting(User::getName).containsExactly("amy", "ann");
        assertThat(dao.findByPageable(new Query(), PageRequest.of(1, 2, Sort.by("name"))))
                .extracting(User::getName).containsExactly("bob", "joe");
        assertThat(dao.findByPageable(user(null, 20), PageRequest.of(1, 1, Sort.by("name"))))
                .extracting(User::getName).containsExactly("ann");
        assertThat(dao.findByPageable(example("age", 20), PageRequest.of(0, 5, Sort.by(Sort.Direction.DESC, "name"))))
                .extracting(User::getName).containsExactly("ann", "amy");
    }

    /**
     * selectOne(age20) yields ann, the first age-20 user in insertion order. Sorting by age and
     * then name gives amy, ann, bob, joe, and the first page of three stops at bob.
     */
    @Test
    void selectDaosBehaveLikeTheirFindTwins() {
        Bson age20 = new Bson();
        age20.put("age", 20);
        assertThat(dao.selectAll()).hasSize(4);
        assertThat(dao.select(user("bob", null))).extracting(User::getAge).containsExactly(30);
        assertThat(dao.select(ageQuery(40))).extracting(User::getName).containsExactly("joe");
        assertThat(dao.select(age20)).extracting(User::getName).containsExactly("ann", "amy");
        assertThat(dao.selectOne(age20).getName()).isEqualTo("ann");
        assertThat(dao.selectOne(user("joe", null)).getAge()).isEqualTo(40);
        assertThat(dao.selectOne(ageQuery(30)).getName()).isEqualTo("bob");
        assertThat(dao.selectCount(age20)).isEqualTo(2);
        assertThat(dao.selectCount(user(null, 40))).isEqualTo(1);
        assertThat(dao.selectCount(new Query())).isEqualTo(4);
        assertThat(dao.exists(age20)).isTrue();
        assertThat(dao.selectByPageable(age20, PageRequest.of(0, 1, Sort.by("name"))))
                .extracting(User::getName).containsExactly("amy");
        assertThat(dao.selectByPageable(user(null, 20), PageRequest.of(1, 1, Sort.by("name"))))
                .extracting(User::getName).containsExactly("ann");
        assertThat(dao.selectByPageable(new Query(), PageRequest.of(0, 3, Sort.by("age", "name"))))
                .extracting(User::getName).containsExactly("amy", "ann", "bob");
    }

    /**
     * This interface is never passed to buildMongoDaoStatement, so getMongoDao must reject it.
     */
    interface UnregisteredDao extends MongoDao<User, String> {
    }

    /**
     * Declares two Pageable parameters on one method, a binding that calls to this DAO are
     * expected to reject.
     */
    interface TwoPageablesDao extends MongoDao<User, String> {
        List<User> twoPages(Pageable first, Pageable second);
    }

    @Test
    void failsWithItsOwnExceptions() {
        assertThatThrownBy(() -> session.getMongoDao(UnregisteredDao.class)).isInstanceOf(RegistryException.class);
        // Registering this DAO after the session was built still makes getMongoDao succeed,
        // because the session reads the same Configuration.
        session.getConfiguration().buildMongoDaoStatement(TwoPageablesDao.class);
        TwoPageablesDao twoPages = session.getMongoDao(TwoPageablesDao.class);
        assertThatThrownBy(() -> twoPages.twoPages(PageRequest.of(0, 1), PageRequest.of(0, 1)))
                .isInstanceOf(BindingException.class);
        UserDao raw = dao;
        // The raw MongoDao type lets a String through where a User is required, and the test
        // expects InvalidParamException rather than a ClassCastException.
        assertThatThrownBy(() -> ((MongoDao) raw).updateById("not a user")).isInstanceOf(InvalidParamException.class);
    }
}
