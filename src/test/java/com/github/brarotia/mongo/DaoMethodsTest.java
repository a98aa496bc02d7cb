/*
 * Exercises the methods declared on PersonDao against a collection filled before each test with
 * bob 30, ann 20, joe 40 and amy 20, in that insert order. Each test covers one kind of method:
 * query binding, commands derived from the parameters, return shapes, writes, updates,
 * aggregation, converters with paging, map results, and the exceptions the library throws. Small
 * nested interfaces are built into the test's configuration to check statement building on its
 * own, including the cases that must fail.
 */
package com.github.brarotia.mongo;

import com.github.brarotia.mongo.annotation.Delete;
import com.github.brarotia.mongo.annotation.DeleteProvider;
import com.github.brarotia.mongo.annotation.Find;
import com.github.brarotia.mongo.dao.PersonDao;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.exception.MongoDaoException;
import com.github.brarotia.mongo.session.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import static com.github.brarotia.mongo.command.OperationType.AGGREGATE;
import static com.github.brarotia.mongo.command.OperationType.DELETE;
import static com.github.brarotia.mongo.command.OperationType.FIND;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * A DAO interface's own methods: @Query, commands from the parameters, the operation types, the
 * return shapes, converters, pages and maps.
 */
class DaoMethodsTest extends MongoTestSupport {

    /**
     * findMap at the end reaches a PersonDao statement by its id through this same configuration.
     */
    private final Configuration configuration = new Configuration();
    private PersonDao dao;

    @BeforeEach
    void setUp() {
        dao = newSession(configuration, PersonDao.class).getMongoDao(PersonDao.class);
        dao.insertAll(List.of(user("bob", 30), user("ann", 20), user("joe", 40), user("amy", 20)));
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getName).toList();
    }

    @Test
    void queryAnnotationBindsNamedParametersPropertiesAndSpel() {
        // bob is 30, so "older than 25" matches and "older than 30" does not; the bound comparison
        // is strict.
        assertThat(names(dao.byNameOlderThan("bob", 25))).containsExactly("bob");
        assertThat(dao.byNameOlderThan("bob", 30)).isEmpty();
        // The range 20 to 30 includes both ends, giving bob, ann and amy in insert order.
        assertThat(names(dao.between(20, 30))).containsExactly("bob", "ann", "amy");
        assertThat(dao.countSameAge(user("whoever", 20))).isEqualTo(2);
        // The argument JOE must be lower-cased during binding for the stored name joe to match.
        assertThat(dao.byLowerCasedName("JOE").getAge()).isEqualTo(40);
        // The string is bound as raw JSON, so it becomes a $lt condition rather than a literal
        // value.
        assertThat(names(dao.byAgeRange("{'$lt': 25}"))).containsExactly("ann", "amy");
        List<User> projected = dao.namesFrom(20);
        // Results come in descending age order, and the projection leaves age null on every user.
        assertThat(names(projected)).containsExactly("joe", "bob", "ann", "amy");
        assertThat(projected).extracting(User::getAge).containsOnlyNulls();
    }

    @Test
    void commandsFromTheParameters() {
        assertThat(names(dao.byName("ann"))).containsExactly("ann");
        assertThat(names(dao.byNameAndAge("amy", 20))).containsExactly("amy");
        assertThat(dao.byNameAndAge("amy", 30)).isEmpty();
        assertThat(names(dao.byAges(List.of(30, 40)))).containsExactly("bob", "joe");
        assertThat(names(dao.byNames(Set.of("ann", "joe")))).containsExactly("ann", "joe");
        // Results follow stored order, bob before amy, not the order of the array.
        assertThat(names(dao.byNameArray(new String[]{"amy", "bob"}))).containsExactly("bob", "amy");
        // Each example user is one alternative: bob by name and anyone aged 40 by age, which
        // matches bob and joe.
        assertThat(names(dao.anyOf(List.of(user("bob", null), user(null, 40))))).containsExactly("bob", "joe");
        assertThat(names(dao.byMap(Map.of("age", 20, "name", "amy")))).containsExactly("amy");
        // Null properties of the example are ignored, so only age 20 filters.
        assertThat(names(dao.byExample(user(null, 20)))).containsExactly("ann", "amy");
    }

    @Test
    void findsInEachReturnShape() {
        assertThat(dao.oneByName("joe").getAge()).isEqualTo(40);
        assertThat(dao.oneByName("nobody")).isNull();
        assertThat(dao.maybeByName("ann")).get().extracting(User::getAge).isEqualTo(20);
        assertThat(dao.maybeByName("nobody")).isEmpty();
        assertThat(dao.arrayByAge(20)).extracting(User::getName).containsExactly("ann", "amy");
        // firstByAge returns the first match in stored order, ann rather than amy.
        assertThat(dao.firstByAge(20).getName()).isEqualTo("ann");
        assertThat(dao.countByAge(20)).isEqualTo(2);
        assertThat(dao.hasName("amy")).isTrue();
        assertThat(dao.hasName("nobody")).isFalse();
    }

    @Test
    void insertsSavesAndDeletes() {
        assertThat(dao.add(user("kim", 50)).getId()).isNotNull();
        assertThat(dao.addList(List.of(user("lea", 60), user("max", 60)))).extracting(User::getId).doesNotContainNull();
        assertThat(dao.addArray(user("ned", 70), user("ola", 70))).hasSize(2).extracting(User::getId).doesNotContainNull();
        User named = dao.addNamed("pam", 80);
        assertThat(named.getName()).isEqualTo("pam");
        assertThat(dao.firstByAge(80).getId()).isEqualTo(named.getId());
        named.setAge(81);
        // store writes the changed age back to the same document, which is then found by its new
        // age.
        dao.store(named);
        assertThat(dao.firstByAge(81).getName()).isEqualTo("pam");
        assertThat(dao.removeByAge(60)).isEqualTo(2);
        assertThat(dao.removeByName("ned")).isTrue();
        // Deleting again matches nothing, so the boolean result is false.
        assertThat(dao.removeByName("ned")).isFalse();
        // 4 seeded plus 6 added makes 10; removing lea and max and then ned leaves 7.
        assertThat(dao.count(user(null, null))).isEqualTo(7);
    }

    @Test
    void updatesTheNamedFieldsAndUpserts() {
        // age is set from the argument even though it is null, so bob's age is cleared rather than
        // left alone.
        assertThat(dao.setAgeByName(user("bob", null))).isEqualTo(1);
        assertThat(dao.oneByName("bob").getAge()).isNull();
        assertThat(dao.renameByAge(user("twin", 20))).isEqualTo(2);
        assertThat(dao.byName("twin")).extracting(User::getAge).containsExactly(20, 20);
        // No zoe exists, so the first upsert inserts her; the second finds her and modifies one
        // document.
        assertThat(dao.upsertByName(user("zoe", 90)).getUpsertedId()).isNotNull();
        assertThat(dao.upsertByName(user("zoe", 91)).getModifiedCount()).isEqualTo(1);
        assertThat(dao.oneByName("zoe").getAge()).isEqualTo(91);
    }

    @Test
    void aggregatesThePipeline() {
        // Ages above 25 group into 30 and 40 with one user each; from 0 the groups are 20 with two
        // users, then 30 and 40.
        List<AgeCount> counts = dao.countsByAgeFrom(25);
        assertThat(counts).extracting(AgeCount::getId).containsExactly(30, 40);
        assertThat(counts).extracting(AgeCount::getCount).containsExactly(1, 1);
        assertThat(dao.countsByAgeFrom(0)).extracting(AgeCount::getCount).containsExactly(2, 1, 1);
        assertThat(dao.aggregateAll()).hasSize(4);
        assertThat(dao.selectAggregateAll()).hasSize(4);
    }

    @Test
    void mapsEachDocumentWithTheConverterAndPages() {
        assertThat(dao.namesByAge(20, User::getName)).containsExactly("ann", "amy");
        // Sorted by name, the age-20 users are amy then ann. Page 1 of size 1 is ann, and page 0
        // is amy, which the converter upper-cases.
        assertThat(names(dao.pageByAge(20, PageRequest.of(1, 1, Sort.by("name"))))).containsExactly("ann");
        assertThat(dao.namePageByAge(20, PageRequest.of(0, 1, Sort.by("name")), u -> u.getName().toUpperCase()))
                .containsExactly("AMY");
    }

    @Test
    void returnsMapsKeyedByTheNamedProperties() {
        User joe = dao.oneByName("joe");
        // Keyed by the id property; joe is the only user aged 40.
        assertThat(dao.mapById(40)).containsOnlyKeys(joe.getId());
        assertThat(dao.mapByIdKey(40)).containsOnlyKeys(joe.getId());
        assertThat(dao.mapByName(20)).containsOnlyKeys("ann", "amy");
        assertThat(dao.mapByName(40)).containsOnlyKeys("joe");
        // Keys join name and age with a separator; the pattern accepts either order, and there
        // must be two distinct keys.
        assertThat(dao.mapByNameAndAge(20).keySet()).allMatch(key -> key.matches("(ann|amy)-20|20-(ann|amy)")).hasSize(2);
        // The statement id is the DAO class name plus the method name and -@params followed by the
        // parameter type. The last argument names the key properties and the separator that the
        // asserted keys show as "-".
        Map<String, User> bySuffix = newSession(configuration).findMap(PersonDao.class.getName() + ".mapByName-@paramsjava.lang.Integer", 20, "name,age@separator@-");
        assertThat(bySuffix.keySet()).allMatch(key -> key.matches("(ann|amy)-20|20-(ann|amy)")).hasSize(2);
    }

    /**
     * An AGGREGATE statement with no pipeline; building it must fail with exactly
     * MongoDaoException.
     */
    interface AggregateWithoutPipelineDao {
        @Find(operationType = AGGREGATE, entityClass = User.class)
        List<User> aggregate(Integer age);
    }

    /**
     * One method carries both a command annotation and a provider, and building rejects it with
     * BindingException.
     */
    interface CommandAndProviderDao {
        @Delete(operationType = DELETE, entityClass = User.class)
        @DeleteProvider(operationType = DELETE, entityClass = User.class)
        int remove(String name);
    }

    /**
     * The interface extends nothing, so entityClass alone gives the statement its entity type.
     */
    interface EntityClassDao {
        @Find(operationType = FIND, entityClass = User.class)
        List<User> byAge(Integer age);
    }

    @Test
    void entityClassStandsInForTheDaosEntity() {
        EntityClassDao entityClassDao = newSession(configuration, EntityClassDao.class).getMongoDao(EntityClassDao.class);
        assertThat(names(entityClassDao.byAge(20))).containsExactly("ann", "amy");
    }

    @Test
    void failsWithItsOwnExceptions() {
        assertThatThrownBy(() -> dao.unresolvable("bob")).isInstanceOf(BindingException.class)
                .hasMessageStartingWith("param bind failed!");
        assertThatThrownBy(() -> configuration.buildMongoDaoStatement(AggregateWithoutPipelineDao.class))
                .isExactlyInstanceOf(MongoDaoException.class);
        assertThatThrownBy(() -> configuration.buildMongoDaoStatement(CommandAndProviderDao.class))
                .isInstanceOf(BindingException.class);
        assertThatThrownBy(() -> dao.unknownOperation()).isInstanceOf(BindingException.class);
        // Converting the arguments fails, and Spring's ConversionFailedException reaches the
        // caller unwrapped.
        assertThatThrownBy(() -> dao.addNicknamed("rex", "r")).isInstanceOf(ConversionFailedException.class);
        // No user is 99, so the array comes back empty rather than null.
        assertThat(Arrays.asList(dao.arrayByAge(99))).isEmpty();
    }
}
