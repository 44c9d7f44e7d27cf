/*
 * Builds and caches, per class, a tag-sorted map of field metadata by walking the class and its
 * superclasses for @TlvBodyField fields. A second map links a packed (moduleId, msgCode) key to
 * its class. addTypeMetaCache fills both maps and must run before getTlvClass can find a received
 * message's class, while getTlvFieldMeta fills the first map lazily on any call. Both maps are
 * concurrent, so lookups may come from several threads.
 */
package com.renvatec.tlv;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.transform.BasicTypeTransformer;
import com.renvatec.tlv.transform.Transformer;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the @TlvBodyField fields of each class (own and inherited) and keeps the classes that
 * carry @TlvMsg under their (moduleId, msgCode). Fields whose value or list item type is a
 * signal type of the flavour get the flavour's signal transformer, all others plain values.
 */
public class BaseTlvStore implements TlvStore {
    private final Class<?> signalType;
    private final Transformer signalTransformer;
    private final Transformer basicTransformer = new BasicTypeTransformer();
    /**
     * Values are TreeMaps, so iteration runs in ascending tag order, and that is the order in
     * which encodeBody writes elements.
     */
    private final Map<Class<?>, Map<Integer, TlvFieldMeta>> metaCache = new ConcurrentHashMap<>();
    private final Map<Long, Class<?>> typeCache = new ConcurrentHashMap<>();

    public BaseTlvStore(Class<?> signalType, Transformer signalTransformer) {
        this.signalType = signalType;
        this.signalTransformer = signalTransformer;
    }

    public void addTypeMetaCache(Class<?> type) throws Exception {
        getTlvFieldMeta(type);
        TlvMsg msg = type.getAnnotation(TlvMsg.class);
        if (msg != null) {
            typeCache.put(key(msg.moduleId(), msg.msgCode()), type);
        }
    }

    @Override
    public Class<?> getTlvClass(int moduleId, int msgCode) {
        return typeCache.get(key(moduleId, msgCode));
    }

    @Override
    public Map<Integer, TlvFieldMeta> getTlvFieldMeta(Class<?> type) {
        // If two threads miss at once, both build the map and the later put wins; the contents are
        // the same either way.
        Map<Integer, TlvFieldMeta> metas = metaCache.get(type);
        if (metas != null) {
            return metas;
        }
        metas = new TreeMap<>();
        // Subclass fields are read first, so a superclass field with the same tag replaces the
        // subclass entry in the map.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                TlvBodyField bodyField = field.getAnnotation(TlvBodyField.class);
                if (bodyField == null) {
                    continue;
                }
                // Lets TlvCodec read and set private fields through the stored Field.
                field.setAccessible(true);
                Class<?> valueType = field.getType();
                if (List.class.isAssignableFrom(valueType)) {
                    // A List field must be declared with a concrete type argument, because the
                    // item class decides which transformer it gets.
                    valueType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                }
                // With a null signalType every field, nested or not, gets the basic transformer.
                boolean signal = signalType != null && signalType.isAssignableFrom(valueType);
                metas.put(bodyField.tag(), new TlvFieldMeta(bodyField.tag(), field, signal ? signalTransformer : basicTransformer));
            }
        }
        metaCache.put(type, metas);
        return metas;
    }

    private static long key(int moduleId, int msgCode) {
        // The module goes in the upper 32 bits, keeping only its low 16 bits, and msgCode fills
        // the lower 32: (46080, 4105) gives 46080 × 2^32 + 4105.
        return ((moduleId & 0xFFFFL) << 32) | (msgCode & 0xFFFFFFFFL);
    }
}
