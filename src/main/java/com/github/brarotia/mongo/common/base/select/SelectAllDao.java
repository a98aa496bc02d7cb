/*
 * Declares a no-argument selectAll that BaseSelectProvider serves as a FIND operation with no
 * criteria passed, returning the matches as a list of T.
 */
package com.github.brarotia.mongo.common.base.select;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseSelectProvider;

import java.util.List;

@RegisterMongoDao
public interface SelectAllDao<T> {

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FIND)
    List<T> selectAll();

}
