package com.github.brarotia.mongo;

import com.github.brarotia.mongo.dao.UserDao;
import com.github.brarotia.mongo.session.Configuration;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MongoDaoTest extends MongoTestSupport {

    @Test
    void smoke() {
        UserDao dao = newSession(new Configuration(), UserDao.class).getMongoDao(UserDao.class);
        User bob = dao.insert(user("bob", 30));
        assertThat(bob.getId()).isNotNull();
        dao.insertAll(List.of(user("ann", 20), user("joe", 40)));
        assertThat(dao.findAll()).hasSize(3);
        assertThat(dao.find(user("ann", null))).extracting(User::getName).containsExactly("ann");
        assertThat(dao.count(user(null, 40))).isEqualTo(1);
        assertThat(dao.findOne(user("bob", null)).getAge()).isEqualTo(30);
        assertThat(dao.deleteById(bob.getId())).isEqualTo(1);
        assertThat(dao.selectAll()).hasSize(2);
    }
}
