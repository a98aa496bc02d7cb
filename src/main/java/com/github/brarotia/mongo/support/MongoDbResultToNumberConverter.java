/*
 * Converts the MongoDB driver's DeleteResult, UpdateResult and BulkWriteResult into an
 * affected-document count as Integer or Long, or into a Boolean telling whether any document was
 * affected. getConvertibleTypes lists the pairs a Spring conversion service may offer. matches
 * then checks the source against the result types and the target against the supported types.
 * convert reads the count from the source and passes it to rowCountResult to shape it for the
 * target.
 */
package com.github.brarotia.mongo.support;

import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

public class MongoDbResultToNumberConverter implements ConditionalGenericConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbResultToNumberConverter.class);
    /**
     * Types a source may be; all three also appear in TARGET_TYPES.
     */
    private static Set<Class<?>> MONGODB_RESULT_TYPES = new HashSet<>();
    /**
     * Targets accepted by matches: the three result types plus int, long and boolean in boxed and
     * primitive form.
     */
    private static Set<Class<?>> TARGET_TYPES = new HashSet<>();

    static {
        MONGODB_RESULT_TYPES.add(DeleteResult.class);
        MONGODB_RESULT_TYPES.add(UpdateResult.class);
        MONGODB_RESULT_TYPES.add(BulkWriteResult.class);
        TARGET_TYPES.add(DeleteResult.class);
        TARGET_TYPES.add(UpdateResult.class);
        TARGET_TYPES.add(BulkWriteResult.class);
        TARGET_TYPES.add(Integer.class);
        TARGET_TYPES.add(int.class);
        TARGET_TYPES.add(Long.class);
        TARGET_TYPES.add(long.class);
        TARGET_TYPES.add(Boolean.class);
        TARGET_TYPES.add(boolean.class);
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        // the source must be a MongoDB result and the target one of the supported types
        boolean sourceMatches = false;
        // isAssignableFrom lets subclasses and implementations of the result types match too.
        for (Class source : MONGODB_RESULT_TYPES) {
            if (source.isAssignableFrom(sourceType.getObjectType())) {
                sourceMatches = true;
                break;
            }
        }

        boolean targetMatches = false;
        for (Class target : TARGET_TYPES) {
            if (target.isAssignableFrom(targetType.getObjectType())) {
                targetMatches = true;
                break;
            }
        }
        return sourceMatches && targetMatches;
    }

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        // A GenericConversionService asks a converter only about the pairs listed here.
        Set<ConvertiblePair> convertiblePairs = new HashSet<>();
        convertiblePairs.add(new ConvertiblePair(DeleteResult.class, Integer.class));
        convertiblePairs.add(new ConvertiblePair(DeleteResult.class, int.class));
        convertiblePairs.add(new ConvertiblePair(DeleteResult.class, Long.class));
        convertiblePairs.add(new ConvertiblePair(DeleteResult.class, long.class));

        convertiblePairs.add(new ConvertiblePair(UpdateResult.class, Integer.class));
        convertiblePairs.add(new ConvertiblePair(UpdateResult.class, int.class));
        convertiblePairs.add(new ConvertiblePair(UpdateResult.class, Long.class));
        convertiblePairs.add(new ConvertiblePair(UpdateResult.class, long.class));

        convertiblePairs.add(new ConvertiblePair(BulkWriteResult.class, Integer.class));
        convertiblePairs.add(new ConvertiblePair(BulkWriteResult.class, int.class));
        convertiblePairs.add(new ConvertiblePair(BulkWriteResult.class, Long.class));
        convertiblePairs.add(new ConvertiblePair(BulkWriteResult.class, long.class));

        // Boolean pairs come from MONGODB_RESULT_TYPES, the same three sources as the numeric
        // pairs above; no pair names a result type as its target.
        for (Class<?> source : MONGODB_RESULT_TYPES) {
            convertiblePairs.add(new ConvertiblePair(source, Boolean.class));
            convertiblePairs.add(new ConvertiblePair(source, boolean.class));
        }
        return convertiblePairs;
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        // Starts as the source, so a target that is the source's own result type gets the source
        // back unchanged.
        Object result = source;
        try {
            if (source instanceof DeleteResult && !DeleteResult.class.isAssignableFrom(targetType.getObjectType())) {
                //DeleteResult
                result = rowCountResult(((DeleteResult) source).getDeletedCount(), targetType.getObjectType());
            } else if (source instanceof UpdateResult && !UpdateResult.class.isAssignableFrom(targetType.getObjectType())) {
                //UpdateResult
                result = rowCountResult(((UpdateResult) source).getModifiedCount(), targetType.getObjectType());

            } else if (source instanceof BulkWriteResult && !BulkWriteResult.class.isAssignableFrom(targetType.getObjectType())) {
                //BulkWriteResult
                result = rowCountResult(((BulkWriteResult) source).getInsertedCount() +
                        ((BulkWriteResult) source).getModifiedCount() +
                        ((BulkWriteResult) source).getDeletedCount(), targetType.getObjectType());
            }
        } catch (Exception e) {
            // A count that cannot be read or narrowed to the target fails the conversion; the
            // conversion service reports it as a ConversionFailedException.
            LOGGER.info("e:[{}]", e);
            throw new IllegalArgumentException(e.toString(), e);
        }
        return result;
    }

    /**
     * Integer is made by parsing the count's decimal text, so a count of 3000000000 throws
     * NumberFormatException, which convert turns into IllegalArgumentException. Long keeps the
     * count as is, and Boolean is count > 0, so 0 gives false. Any other target gets the Integer
     * -1.
     */
    private Object rowCountResult(long rowCount, Class targetType) {
        Object result = -1;
        if (Integer.class.equals(targetType) || int.class.equals(targetType)) {
            result = Integer.valueOf(rowCount + "");
        } else if (Long.class.equals(targetType) || long.class.equals(targetType)) {
            result = rowCount;
        } else if (Boolean.class.equals(targetType) || boolean.class.equals(targetType)) {
            result = rowCount > 0;
        }
        return result;
    }
}
