/*
 * Tests the paging plugin over 25 users, u00 to u24, each with an age equal to its number.
 * PageHelper binds a Page to the current thread, and the next intercepted find consumes it: the
 * find returns only that page, fills in the result and total, and clears the binding. Page numbers
 * start at zero, so page 2 of size 10 holds u20 to u24. CountCalls sits in the same configuration
 * as PageInterceptor and counts every count query that reaches the executor, including those that
 * paging issues.
 */
package com.github.brarotia.mongo;

import com.github.brarotia.mongo.annotation.Intercepts;
import com.github.brarotia.mongo.annotation.Signature;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.dao.PersonDao;
import com.github.brarotia.mongo.executor.Executor;
import com.github.brarotia.mongo.interceptor.PageInterceptor;
import com.github.brarotia.mongo.pagehelper.ExecutorUtil;
import com.github.brarotia.mongo.pagehelper.Page;
import com.github.brarotia.mongo.pagehelper.PageHelper;
import com.github.brarotia.mongo.pagehelper.PageObject;
import com.github.brarotia.mongo.plugin.Interceptor;
import com.github.brarotia.mongo.plugin.Invocation;
import com.github.brarotia.mongo.plugin.Plugin;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The paging plugin over 25 documents u00..u24 (age = number).
 */
class PageTest extends MongoTestSupport {

    /**
     * Counts the executor's count calls that reach it.
     */
    @Intercepts(@Signature(type = Executor.class, method = "count", args = {MongoDaoStatement.class, Object.class}))
    static class CountCalls implements Interceptor {
        // Holds the count calls seen so far. JUnit creates a new test instance for each test, so
        // each test starts from zero.
        int calls;

        // Counts the call and then invokes the real method with the unchanged arguments, so
        // results are unaffected.
        public Object intercept(Invocation invocation) throws Throwable {
            calls++;
            return invocation.getMethod().invoke(invocation.getTarget(), invocation.getArgs());
        }

        // Lets Plugin.wrap apply this interceptor to the target, as the @Intercepts signature
        // above declares.
        public Object plugin(Object target) {
            return Plugin.wrap(target, this);
        }
    }

    private final CountCalls countCalls = new CountCalls();
    /**
     * Kept as a field so one test can change the helper's properties after setup.
     */
    private final PageHelper pageHelper = new PageHelper();
    private final Configuration configuration = new Configuration();
    private PersonDao dao;

    @BeforeEach
    void setUp() {
        PageInterceptor pageInterceptor = new PageInterceptor();
        pageInterceptor.setProcessor(pageHelper);
        // Both interceptors go into one configuration, so the count queries that paging runs also
        // reach CountCalls.
        configuration.addInterceptor(countCalls);
        configuration.addInterceptor(pageInterceptor);
        dao = newSession(configuration, PersonDao.class).getMongoDao(PersonDao.class);
        // The %02d padding makes name order match age order, so sorted and unsorted expectations
        // agree.
        dao.insertAll(IntStream.range(0, 25).mapToObj(i -> user(String.format("u%02d", i), i)).toList());
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getName).toList();
    }

    /**
     * With 25 documents and size 10, pages 0 to 2 hold 10, 10 and 5 users, and getPages is
     * ceil(25/10) = 3. After each find, getLocalPage is null, and once the binding is gone,
     * findAll returns all 25 again.
     */
    @Test
    void startPageBindsOnePageForTheNextFind() {
        List<Integer> sizes = new ArrayList<>();
        for (int pageNum = 0; pageNum < 3; pageNum++) {
            Page<User> page = PageHelper.startPage(pageNum, 10);
            List<User> users = dao.findAll();
            assertThat(page.getResult()).isEqualTo(users);
            assertThat(page.getTotal()).isEqualTo(25);
            assertThat(page.getPages()).isEqualTo(3);
            assertThat(PageHelper.getLocalPage()).isNull();
            sizes.add(users.size());
        }
        assertThat(sizes).containsExactly(10, 10, 5);
        Page<User> last = PageHelper.startPage(2, 10);
        assertThat(names(dao.findAll())).startsWith("u20").endsWith("u24");
        org.springframework.data.domain.Page<User> info = last.toPageInfo();
        assertThat(info.getTotalElements()).isEqualTo(25);
        assertThat(info.getTotalPages()).isEqualTo(3);
        assertThat(info.getContent()).hasSize(5);
        assertThat(dao.findAll()).hasSize(25);
    }

    /**
     * With counting off, the total is -1, pages is 1, and no count reaches the executor. An empty
     * match gives a total and page count of 0. offsetPage takes a row offset, so offset 20 with
     * size 10 yields u20 to u24.
     */
    @Test
    void countOffEmptyTotalsAndOffsets() {
        Page<User> uncounted = PageHelper.startPage(1, 10, false);
        assertThat(dao.findAll()).hasSize(10);
        assertThat(uncounted.getTotal()).isEqualTo(-1);
        assertThat(uncounted.getPages()).isEqualTo(1);
        assertThat(countCalls.calls).isZero();

        Page<User> empty = PageHelper.startPage(0, 10);
        assertThat(dao.byName("nobody")).isEmpty();
        assertThat(empty.getTotal()).isZero();
        assertThat(empty.getPages()).isZero();

        PageHelper.offsetPage(20, 10);
        assertThat(names(dao.findAll())).containsExactly("u20", "u21", "u22", "u23", "u24");
    }

    /**
     * After u09's id, page 1 of size 10 gives u10 to u19, not u20 onward, so a last-id bound
     * replaces the skip that the page number would add. With setID_NAME("age") and bound 17, the
     * next five are u18 to u22.
     */
    @Test
    void pagesAfterTheLastId() {
        List<User> first = dao.findAll().subList(0, 10);
        Page<User> second = PageHelper.startPage(1, 10, first.get(9).getId());
        List<User> users = dao.findAll();
        assertThat(names(users)).hasSize(10).startsWith("u10").endsWith("u19");
        assertThat(second.getTotal()).isEqualTo(25);
        PageHelper.startPage(2, 10, users.get(9).getId());
        assertThat(names(dao.findAll())).containsExactly("u20", "u21", "u22", "u23", "u24");

        assertThat(names(dao.findByPageable(new Query(), Page.of(1, 10, first.get(9).getId()))))
                .hasSize(10).startsWith("u10");
        Page<User> byAge = Page.of(1, 5, 17);
        assertThat(names(dao.findByPageable(new Query(), byAge.setID_NAME("age"))))
                .containsExactly("u18", "u19", "u20", "u21", "u22");
    }

    /**
     * Page 2 of size 10 from a Pageable yields u20 to u24 and runs one count. Once
     * pageableWithCount is false, the next Pageable find is still paged but runs no count, so the
     * number of calls stays at 1.
     */
    @Test
    void pageableMethodsArePagedAndCountedAsConfigured() {
        assertThat(names(dao.findByPageable(new Query(), PageRequest.of(2, 10)))).hasSize(5).startsWith("u20");
        assertThat(countCalls.calls).isEqualTo(1);
        Properties properties = new Properties();
        properties.setProperty("pageableWithCount", "false");
        pageHelper.setProperties(properties);
        assertThat(dao.findByPageable(new Query(), PageRequest.of(0, 10))).hasSize(10);
        assertThat(countCalls.calls).isEqualTo(1);
    }

    /**
     * age >= 16 matches u16 to u24, a total of 9, and item 3 is u19. Paging by page 1 of size 4,
     * by the last id u19, and by a PageRequest all give u20 to u23. Running the loop twice shows
     * that paging leaves the caller's Query unchanged, since any added skip or criteria would
     * shift the second round.
     */
    @Test
    void aQueryArgumentIsLeftAsItWasGiven() {
        Query query = new Query(Criteria.where("age").gte(16));
        String lastId = dao.find(query).get(3).getId();
        for (int call = 0; call < 2; call++) {
            Page<User> page = PageHelper.startPage(1, 4);
            assertThat(names(dao.find(query))).containsExactly("u20", "u21", "u22", "u23");
            assertThat(page.getTotal()).isEqualTo(9);
            PageHelper.startPage(1, 4, lastId);
            assertThat(names(dao.find(query))).containsExactly("u20", "u21", "u22", "u23");
            assertThat(names(dao.findByPageable(query, PageRequest.of(1, 4)))).containsExactly("u20", "u21", "u22", "u23");
        }
    }

    @Test
    void pageQueryWithoutABoundPageReturnsTheFind() {
        // The statement id takes the form the configuration registered for byName(String).
        MongoDaoStatement ms = configuration.getMongoDaoStatement(PersonDao.class.getName() + ".byName-@paramsjava.lang.String");
        Executor executor = configuration.newExecutor(mongoTemplate, ExecutorType.SIMPLE);
        // With null as the last argument, pageQuery still returns a Page, and its result is the
        // unpaged find for "u03".
        Page<User> page = ExecutorUtil.pageQuery(executor, ms, "u03", null);
        assertThat(names(page.getResult())).containsExactly("u03");
    }

    /**
     * A PageObject turns any argument into a Page. Here {4, 5} means page 4 of size 5, which skips
     * 20 rows, yields u20 to u24, and gives 25 / 5 = 5 pages.
     */
    @Test
    void pageObjectBuildsThePage() {
        PageObject fromParams = new PageObject() {
            public <T> Page<T> getPageFromObject(Object paramObject) {
                int[] params = (int[]) paramObject;
                return Page.of(params[0], params[1]);
            }
        };
        Page<User> page = PageHelper.startPage(fromParams, new int[]{4, 5});
        assertThat(names(dao.findAll())).containsExactly("u20", "u21", "u22", "u23", "u24");
        assertThat(page.getPages()).isEqualTo(5);
    }

    /**
     * count and insert leave the bound page in place until the next find uses it. When an
     * intercepted call fails, the page is still cleared, so it cannot page a later find on this
     * thread.
     */
    @Test
    void onlyFindsAreInterceptedAndThePageIsClearedOnFailure() {
        PageHelper.startPage(0, 10);
        assertThat(dao.count(new Query())).isEqualTo(25);
        assertThat(dao.insert(user("u25", 25)).getId()).isNotNull();
        assertThat(PageHelper.getLocalPage()).isNotNull();
        assertThat(dao.findAll()).hasSize(10);
        PageHelper.startPage(0, 10);
        assertThatThrownBy(() -> dao.unresolvable("u01")).isInstanceOf(RuntimeException.class);
        assertThat(PageHelper.getLocalPage()).isNull();
    }
}
