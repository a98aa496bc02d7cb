/*
 * Declares query methods on User documents, and each method's annotations alone describe its
 * command: an operation type, plus an optional @Query or @Pipeline template. Placeholders of the
 * form #{...} in a template refer to @Param names, parameter names or fields of a User argument.
 * Methods without a template draw the filter from their parameters. One operation type such as
 * FIND appears with many return shapes: lists, single values, Optional, arrays, maps and converted
 * values.
 */
package com.github.brarotia.mongo.dao;

import com.github.brarotia.mongo.AgeCount;
import com.github.brarotia.mongo.User;
import com.github.brarotia.mongo.annotation.Delete;
import com.github.brarotia.mongo.annotation.DeleteProvider;
import com.github.brarotia.mongo.annotation.Find;
import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.Insert;
import com.github.brarotia.mongo.annotation.InsertProvider;
import com.github.brarotia.mongo.annotation.MapKey;
import com.github.brarotia.mongo.annotation.Pipeline;
import com.github.brarotia.mongo.annotation.Select;
import com.github.brarotia.mongo.annotation.Update;
import com.github.brarotia.mongo.annotation.UpdateProvider;
import com.github.brarotia.mongo.common.MongoDao;
import com.mongodb.client.result.UpdateResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

import static com.github.brarotia.mongo.command.OperationType.AGGREGATE;
import static com.github.brarotia.mongo.command.OperationType.COUNT;
import static com.github.brarotia.mongo.command.OperationType.DELETE;
import static com.github.brarotia.mongo.command.OperationType.EXISTS;
import static com.github.brarotia.mongo.command.OperationType.FIND;
import static com.github.brarotia.mongo.command.OperationType.FINDONE;
import static com.github.brarotia.mongo.command.OperationType.INSERT;
import static com.github.brarotia.mongo.command.OperationType.SAVE;
import static com.github.brarotia.mongo.command.OperationType.UPDATEMULTI;
import static com.github.brarotia.mongo.command.OperationType.UPDATEONE;
import static com.github.brarotia.mongo.command.OperationType.UPSERT;

/**
 * A DAO's own methods, one or more for each kind of statement.
 */
public interface PersonDao extends MongoDao<User, String> {

    // @Query

    @Query("{'name': #{name}, 'age': {'$gt': #{age}}}")
    @Find(operationType = FIND)
    List<User> byNameOlderThan(@Param("name") String name, @Param("age") int age);

    /**
     * The range is closed, so between(20, 30) matches users aged 20 and 30.
     */
    @Query("{'age': {'$gte': #{min}, '$lte': #{max}}}")
    @FindProvider(operationType = FIND)
    List<User> between(int min, int max);

    /**
     * The only parameter is a User, so #{age} reads that user's age, and every document with an
     * equal age is counted.
     */
    @Query("{'age': #{age}}")
    @Find(operationType = COUNT)
    long countSameAge(User user);

    /**
     * The placeholder is an expression on the parameter, so "ANN" matches a stored name of "ann"
     * only.
     */
    @Query("{'name': #{#name.toLowerCase()}}")
    @Find(operationType = FINDONE)
    User byLowerCasedName(String name);

    @Query("{'age': #{#{range}}}")
    @Find(operationType = FIND)
    List<User> byAgeRange(@Param("range") String range);

    /**
     * Keeps name in the projection (MongoDB also returns _id unless it is excluded) and sorts by
     * name, descending.
     */
    @Query(value = "{'age': {'$gte': #{age}}}", fields = "{'name': 1}", sort = "{'name': -1}")
    @Find(operationType = FIND)
    List<User> namesFrom(Integer age);

    @Query("{'name': #{owner.name}}")
    @Find(operationType = FIND)
    List<User> unresolvable(@Param("name") String name);

    // commands from the parameters

    @Select(operationType = FIND)
    List<User> byName(String name);

    /**
     * Both plain parameters share names with User fields and both enter the filter.
     */
    @Find(operationType = FIND)
    List<User> byNameAndAge(String name, Integer age);

    @Find(operationType = FIND)
    List<User> byAges(List<Integer> age);

    @Find(operationType = FIND)
    List<User> byNames(Set<String> name);

    @Find(operationType = FIND)
    List<User> byNameArray(String[] name);

    @Find(operationType = FIND)
    List<User> anyOf(List<User> examples);

    @Find(operationType = FIND)
    List<User> byMap(Map<String, Object> filter);

    @Find(operationType = FIND)
    List<User> byExample(User example);

    // return shapes and operation types

    @Find(operationType = FIND)
    User oneByName(String name);

    /**
     * Runs the same FIND as oneByName, and only the declared shape differs: an absent match can be
     * expressed as empty.
     */
    @Find(operationType = FIND)
    Optional<User> maybeByName(String name);

    @Find(operationType = FIND)
    User[] arrayByAge(Integer age);

    /**
     * FINDONE rather than FIND, so one User comes back even when several share the age.
     */
    @Find(operationType = FINDONE)
    User firstByAge(Integer age);

    @Find(operationType = COUNT)
    int countByAge(Integer age);

    @Find(operationType = EXISTS)
    boolean hasName(String name);

    @Insert(operationType = INSERT)
    User add(User user);

    @InsertProvider(operationType = INSERT)
    List<User> addList(List<User> users);

    @Insert(operationType = INSERT)
    User[] addArray(User... users);

    @Insert(operationType = INSERT)
    User addNamed(@Param("name") String name, @Param("age") Integer age);

    /**
     * "nick" matches no field of User.
     */
    @Insert(operationType = INSERT)
    User addNicknamed(@Param("name") String name, @Param("nick") String nick);

    @Insert(operationType = SAVE)
    User store(User user);

    @Delete(operationType = DELETE)
    int removeByAge(Integer age);

    @DeleteProvider(operationType = DELETE)
    boolean removeByName(String name);

    /**
     * Filters on the user's name and updates the field named in value, age, with nullable set to
     * true.
     */
    @Query("{'name': #{name}}")
    @Update(operationType = UPDATEONE, value = "age", nullable = true)
    long setAgeByName(User user);

    /**
     * UPDATEMULTI touches every document with the user's age, so all users aged 30 get the new
     * name, not just the first.
     */
    @Query("{'age': #{age}}")
    @UpdateProvider(operationType = UPDATEMULTI, value = "name")
    long renameByAge(User user);

    @Query("{'name': #{name}}")
    @Update(operationType = UPSERT)
    UpdateResult upsertByName(User user);

    /**
     * With stored ages 20, 30 and 30 and age=25, the match keeps the two 30s, the group yields _id
     * 30 with count 2, and each group becomes an AgeCount.
     */
    @Pipeline("[{'$match': {'age': {'$gte': #{age}}}}, {'$group': {'_id': '$age', 'count': {'$sum': 1}}}, {'$sort': {'_id': 1}}]")
    @Find(operationType = AGGREGATE, outputType = AgeCount.class, options = "{'allowDiskUse': true}")
    List<AgeCount> countsByAgeFrom(int age);

    @Find(operationType = AGGREGATE)
    List<User> aggregateAll();

    @Select(operationType = AGGREGATE)
    List<User> selectAggregateAll();

    // converters and pages

    @Find(operationType = FIND)
    List<String> namesByAge(Integer age, Function<User, String> converter);

    @Find(operationType = FIND)
    List<User> pageByAge(Integer age, Pageable pageable);

    /**
     * Combines the paging of pageByAge with the converter of namesByAge.
     */
    @Find(operationType = FIND)
    List<String> namePageByAge(Integer age, Pageable pageable, Function<User, String> converter);

    // maps

    @Find(operationType = FIND)
    Map<String, User> mapById(Integer age);

    @MapKey("name")
    @Find(operationType = FIND)
    Map<String, User> mapByName(Integer age);

    @MapKey("id")
    @Find(operationType = FIND)
    Map<String, User> mapByIdKey(Integer age);

    /**
     * Names two fields, name and age, and gives "-" as the separator for the key.
     */
    @MapKey(value = "name,age", separator = "-")
    @Find(operationType = FIND)
    Map<String, User> mapByNameAndAge(Integer age);

    /**
     * The operationType is omitted, so it takes the annotation's default.
     */
    @Find
    List<User> unknownOperation();
}
